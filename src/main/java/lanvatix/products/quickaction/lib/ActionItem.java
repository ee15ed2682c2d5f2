package lanvatix.products.quickaction.lib;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Action item, displayed as menu with icon and text.
 */
public class ActionItem {
    /**
     * show() hides the icon or text view of the row when the matching field is null.
     */
    public Drawable icon;
    public String text;
    public View.OnClickListener onClickListener;
    public View.OnLongClickListener onLongClickListener;
}
