package lanvatix.products.quickaction.lib;

/**
 * popup is the QuickAction content, and action_item_list is inflated once per ActionItem.
 */
public final class R$layout {
    public static final int action_item_list = 2131492892;
    public static final int popup = 2131492957;
}
