package lanvatix.products.quickaction.lib;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * Base for QuickAction. It holds the anchor, a PopupWindow built from the anchor's context, and
 * the window manager.
 */
public class PopupWindowForQuickAction {
    public final View anchorView;
    public final PopupWindow popupWindow;
    public final WindowManager windowManager;
    public View contentView;
    /**
     * When this is null, show() uses an empty BitmapDrawable as the background.
     */
    public Drawable backgroundDrawable = null;

    public PopupWindowForQuickAction(View anchor) {
        anchorView = anchor;
        popupWindow = new PopupWindow(anchorView.getContext());

        // ACTION_OUTSIDE reaches this interceptor only when the popup is outside-touchable, which
        // QuickAction.show() sets.
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 外側がタッチされたら閉じる。show() で popupWindow.setOutsideTouchable(true); も呼ぶ
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    popupWindow.dismiss();
                    return true;
                }

                return false;
            }
        });

        windowManager = (WindowManager) anchor.getContext().getSystemService(
                Context.WINDOW_SERVICE);
    }
}
