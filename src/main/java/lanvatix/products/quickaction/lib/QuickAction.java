package lanvatix.products.quickaction.lib;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * QuickAction dialog, shows action list as icon and text.
 */
public class QuickAction extends PopupWindowForQuickAction {
    public final Context context;
    public final LayoutInflater inflater;

    public View contentRoot;

    public ArrayList<ActionItem> actionItems = new ArrayList<ActionItem>();
    public ScrollView scrollView;

    public int animationStyleMode;
    public Animation enterAnimation;

    public int mode;
    public ViewGroup tracksContainer;
    public int itemLayoutId;

    /**
     * Constructor, set up a QuickAction
     * 
     * @param anchor The view that the QuickAction will be displayed next to,
     *               this allows our QuickAction to be displayed next to any
     *               View
     */
    public QuickAction(View anchor) {
        super(anchor);
        context = anchor.getContext();
        inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        // デフォルトで MODE_TRACK
        final int resourceForPlayTrack = R$layout.popup;
        itemLayoutId = R$layout.action_item_list;
        inflateContent(resourceForPlayTrack, MODE_TRACK);

        // 1〜3 以外の値なので、show() ではアニメーションスタイルを設定しない
        animationStyleMode = 5;

        // アニメーションのプリロード
        int resourceId = R$anim.rail;
        // Eased curve for the enter animation.
        Interpolator interpolator = new Interpolator() {
            @Override
            public float getInterpolation(float t) {
                // A parabola that peaks at 1.2 near t = 0.71. For example, t = 0 gives -0.01 and
                // t = 1 gives 0.9975.
                float x = t*1.55f-1.1f;
                return (1.2f-x*x);
            }
        };

        enterAnimation = AnimationUtils.loadAnimation(anchorView.getContext(), resourceId);
        enterAnimation.setInterpolator(interpolator);
    }

    /**
     * Replaces the popup content with a freshly inflated layout and looks up the tracks container
     * again. The previous contentRoot, and any rows added to it, are dropped.
     */
    public void inflateContent(int contentResId, int mode) {
        this.mode = mode;

        // Inflated with a null parent, so the root's XML layout params are not applied. show()
        // sets WRAP_CONTENT explicitly.
        ViewGroup contentRoot = (ViewGroup) inflater.inflate(contentResId, null);
        this.contentRoot = contentRoot;
        this.contentView = contentRoot;

        popupWindow.setContentView(contentRoot);

        this.tracksContainer = (ViewGroup) this.contentRoot.findViewById(R$id.tracks);
        // Track mode has no scroll view, so the height clamps in show() are skipped.
        if (mode == MODE_TRACK) {
            scrollView = null;
        }
    }

    /**
     * ActionItem から UI を構成し、レイアウトする。その後に表示する。
     */
    public void show() {
        // Dirty fix for TrackMode
        if (mode != MODE_TRACK) {
            // In any mode other than MODE_TRACK, show() does nothing.
            return;
        }

        if (this.contentView == null) {
            throw new IllegalStateException("setContentView was not called with a view to display.");
        }

        if (backgroundDrawable == null) {
            // The popup always gets a non-null background, even when backgroundDrawable is null.
            this.popupWindow.setBackgroundDrawable(new BitmapDrawable());
        } else {
            this.popupWindow.setBackgroundDrawable(backgroundDrawable);
        }

        popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setTouchable(true);
        // Focusable lets the popup receive key events such as Back. Outside-touchable lets the
        // interceptor receive ACTION_OUTSIDE.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);

        popupWindow.setContentView(contentView);

        // Calculate rect of the anchor view
        int[] location = new int[2];
        // Screen coordinates. Example: an anchor at (100, 400) sized 80x40 gives Rect(100, 400,
        // 180, 440).
        anchorView.getLocationOnScreen(location);
        final Rect anchorRect =
                new Rect(location[0], location[1], location[0] + anchorView.getWidth(), location[1]
                        + anchorView.getHeight());

        // Add each ActionItem to the QuickAction
        boolean first = true;
        // Rows from an earlier call are removed first, so each show() lists the items once.
        if (mode == MODE_TRACK && tracksContainer != null) {
            tracksContainer.removeAllViews();
        }
        for (ActionItem action : actionItems) {
            // View craetion
            String title = action.text;
            Drawable icon = action.icon;
            View.OnClickListener clickListener = action.onClickListener;
            View.OnLongClickListener longClickListener = action.onLongClickListener;

            LinearLayout container =
                    (LinearLayout) inflater.inflate(itemLayoutId, null);

            ImageView img = (ImageView) container.findViewById(R$id.icon);
            TextView text = (TextView) container.findViewById(R$id.title);

            // A missing icon or title hides that view instead of leaving an empty gap.
            if (icon != null) {
                img.setImageDrawable(icon);
            } else {
                img.setVisibility(View.GONE);
            }

            if (title != null) {
                text.setText(title);
            } else {
                text.setVisibility(View.GONE);
            }

            if (clickListener != null) {
                container.setOnClickListener(clickListener);
            }

            if (longClickListener != null) {
                container.setOnLongClickListener(longClickListener);
            }

            container.setFocusable(true);
            container.setClickable(true);

            // Hide divider if first
            if (first) {
                first = false;
                View divider =
                        container.findViewById(R$id.my_list_divider);
                // The item layout must contain my_list_divider, or this line throws a
                // NullPointerException.
                divider.setVisibility(View.GONE);
            }

            // Dirty fix for ListMode
            if (mode == MODE_TRACK) {
                tracksContainer.addView(container);
            }
        }

        contentRoot.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // Measure quickaction popup
        contentRoot.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        // ポップアップウィンドウのサイズ
        int rootHeight = contentRoot.getMeasuredHeight();
        int rootWidth = contentRoot.getMeasuredWidth();

        // ディスプレイの大きさ
        int screenWidth = windowManager.getDefaultDisplay().getWidth();
        // Example for xPos: screen 1080 wide, anchor left 900 and 80 wide, popup 300 wide. Since
        // 900 + 300 > 1080, xPos = 900 - (300 - 80) = 680, and the right edges line up at 980.
        int screenHeight = windowManager.getDefaultDisplay().getHeight();

        // Calculate x/y-offset for the QuickAction, align with anchor view 
        // depends on availible space
        int xPos, yPos;

        // Automatic horizontal menu alignment
        if (anchorRect.left + rootWidth > screenWidth) {
            // Align with window's right if anchor's left + menu's width is out of the screen 
            xPos = anchorRect.left - (rootWidth - anchorView.getWidth());
        } else if (anchorView.getWidth() > rootWidth) {
            // Align center if anchor's width is larger than menu's
            xPos = anchorRect.centerX() - (rootWidth / 2);
        } else {
            // Align with anchor's left
            xPos = anchorRect.left;
        }

        // dyTop is the space above the anchor and dyBottom the space below. The popup opens on the
        // larger side, and below on a tie. Example: screen 1920 tall, anchor from 400 to 440 gives
        // 400 against 1480, so it opens below at y 440.
        int dyTop = anchorRect.top;
        int dyBottom = screenHeight - anchorRect.bottom;

        boolean onTop = (dyTop > dyBottom) ? true : false;

        if (onTop) {
            if (rootHeight > dyTop) {
                // A popup taller than the space above is pinned 15 px from the top of the screen.
                yPos = 15;

                if (scrollView != null) {
                    ViewGroup.LayoutParams l = scrollView.getLayoutParams();
                    l.height = dyTop - anchorView.getHeight();
                }
            } else {
                yPos = anchorRect.top - rootHeight;
            }
        } else {
            yPos = anchorRect.bottom;

            if (rootHeight > dyBottom) {
                if (scrollView != null) {
                    ViewGroup.LayoutParams l = scrollView.getLayoutParams();
                    l.height = dyBottom;
                }
            }
        }

        int arrowPos = anchorRect.centerX();

        // Only styles 1 to 3 set an animation. Any other value, including the default 5, keeps the
        // popup's current style.
        switch (animationStyleMode) {
            case ANIM_GROW_FROM_LEFT:
                popupWindow.setAnimationStyle((onTop) ? R$style.Animations_PopUpMenu_Left : R$style.Animations_PopDownMenu_Left);
                break;

            case ANIM_GROW_FROM_RIGHT:
                popupWindow.setAnimationStyle((onTop) ? R$style.Animations_PopUpMenu_Right : R$style.Animations_PopDownMenu_Right);
                break;

            case ANIM_GROW_FROM_CENTER:
                popupWindow.setAnimationStyle((onTop) ? R$style.Animations_PopUpMenu_Center : R$style.Animations_PopDownMenu_Center);
                break;
        }

        // With NO_GRAVITY, xPos and yPos are absolute offsets from the top-left of the screen.
        popupWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY, xPos, yPos);
    }

    /**
     * Only MODE_TRACK is handled. Any other value leaves the current content and mode unchanged.
     */
    public void setMode(int mode) {
        switch (mode) {
            case MODE_TRACK:
                inflateContent(R$layout.popup, mode);
                break;
        }
    }

    /**
     * Accepted values for animationStyleMode.
     */
    private final static int ANIM_GROW_FROM_LEFT = 1;
    private final static int ANIM_GROW_FROM_RIGHT = 2;
    private final static int ANIM_GROW_FROM_CENTER = 3;

    // Dirty fix too make interface for other class
    private final static int MODE_TRACK = 2;
}
