package lanvatix.products.quickaction.lib;

/**
 * Animation resource IDs from the Android resource build. They must match the packaged resources.
 * QuickAction loads rail as its enter animation.
 */
public final class R$anim {
    public static final int disappear = 2130771997;
    public static final int grow_from_bottom = 2130772009;
    public static final int grow_from_bottomleft_to_topright = 2130772010;
    public static final int grow_from_bottomright_to_topleft = 2130772011;
    public static final int grow_from_top = 2130772012;
    public static final int grow_from_topleft_to_bottomright = 2130772013;
    public static final int grow_from_topright_to_bottomleft = 2130772014;
    public static final int pump_bottom = 2130772015;
    public static final int pump_top = 2130772016;
    public static final int rail = 2130772017;
    public static final int shrink_from_bottom = 2130772020;
    public static final int shrink_from_bottomleft_to_topright = 2130772021;
    public static final int shrink_from_bottomright_to_topleft = 2130772022;
    public static final int shrink_from_top = 2130772023;
    public static final int shrink_from_topleft_to_bottomright = 2130772024;
    public static final int shrink_from_topright_to_bottomleft = 2130772025;
}
