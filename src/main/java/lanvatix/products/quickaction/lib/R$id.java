package lanvatix.products.quickaction.lib;

/**
 * View IDs that the popup and item layouts must define for the findViewById lookups.
 */
public final class R$id {
    public static final int icon = 2131296490;
    public static final int my_list_divider = 2131296549;
    public static final int scroller = 2131296671;
    public static final int title = 2131296769;
    public static final int tracks = 2131296781;
}
