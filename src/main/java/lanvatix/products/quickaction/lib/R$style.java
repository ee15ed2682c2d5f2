package lanvatix.products.quickaction.lib;

/**
 * Animation styles chosen in show(): PopUpMenu variants when opening above the anchor, PopDownMenu
 * variants when opening below it.
 */
public final class R$style {
    public static final int Animations = 2131820550;
    public static final int Animations_PopDownMenu = 2131820551;
    public static final int Animations_PopDownMenu_Center = 2131820552;
    public static final int Animations_PopDownMenu_Left = 2131820553;
    public static final int Animations_PopDownMenu_Reflect = 2131820554;
    public static final int Animations_PopDownMenu_Right = 2131820555;
    public static final int Animations_PopUpMenu = 2131820556;
    public static final int Animations_PopUpMenu_Center = 2131820557;
    public static final int Animations_PopUpMenu_Left = 2131820558;
    public static final int Animations_PopUpMenu_Reflect = 2131820559;
    public static final int Animations_PopUpMenu_Right = 2131820560;
}
