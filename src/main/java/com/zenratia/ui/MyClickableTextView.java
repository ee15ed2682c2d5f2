/*
 * A TextView that sends all of its touches through a GestureDetector, so that taps and long
 * presses react only when they land on a URLSpan in its spanned text. getTargetUrlSpan maps the
 * touch point to a character offset through the text layout. A single tap passes the URL and the
 * row's adapter position to the current TimelineFragment, or falls back to the span's own onClick.
 * A long press opens the host's URL sub-menu unless the timeline is fast scrolling. onDown claims
 * the gesture only over a URL, so touches on plain text are left to the parent.
 */
package com.zenratia.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.zenratia.ZenraTiaBase;
import com.zenratia.ui.adapter.MyRowAdapterUtil;
import com.zenratia.ui.fragments.TimelineFragment;

import jp.quasatro.util.MyLog;

@SuppressLint("AppCompatCustomView")
public class MyClickableTextView extends TextView implements GestureDetector.OnGestureListener {

    /**
     * Created in the constructor with this view as listener; onTouchEvent uses it without a null
     * check.
     */
    public GestureDetector gestureDetector;

    public MyClickableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, this);
    }

    @Nullable
    private URLSpan getTargetUrlSpan(MotionEvent event) {
        try {
            final CharSequence textCS = getText();
            if (!(textCS instanceof Spanned)) {
                MyLog.w("not instance of Spanned");
                return null;
            }
            final Spanned text = (Spanned) textCS;

            int x = (int) event.getX();
            int y = (int) event.getY();

            x -= getTotalPaddingLeft();
            y -= getTotalPaddingTop();

            x += getScrollX();
            y += getScrollY();

            Layout layout = getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            MyLog.d("treatKeyUp, xy[" + x + "," + y + "], line[" + line + "], off[" + off
                    + "]");


            // A zero-length range returns every clickable span that covers the offset; only the
            // first one is checked.
            ClickableSpan[] dra = text
                    .getSpans(off, off, ClickableSpan.class);

            if (dra.length == 0) {
                MyLog.w("length=0");
                return null;
            }

            final ClickableSpan targetSpan = dra[0];
            if (!(targetSpan instanceof URLSpan)) {
                MyLog.w("not instance of URLSpan");
                return null;
            }

            return (URLSpan) targetSpan;
        } catch (Throwable e) {
            MyLog.i(e);
            return null;
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // super.onTouchEvent is never called, so the TextView's own touch handling (selection,
        // movement methods) does not run for this view.
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        MyLog.d("single down");

        // Returning true on the down event keeps the detector's later callbacks (tap up, long
        // press) coming to this view. Returning false over plain text lets the parent row take the
        // whole gesture.
        return getTargetUrlSpan(e) != null;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        MyLog.d("long press");

        final URLSpan urlSpan = getTargetUrlSpan(e);
        if (urlSpan == null) return; // URLSpan の上でなければ何もしない

        final Context context = getContext();
        // The sub-menu is shown only when hosted by ZenraTiaBase. In any other host a long press
        // does nothing.
        if (context instanceof ZenraTiaBase) {
            ZenraTiaBase basePane = (ZenraTiaBase) context;

            final TimelineFragment timelineFragment = basePane.getCurrentFragmentAs(TimelineFragment.class);

            // 上下に高速スクロール中はURLサブメニューを表示しない
            if (timelineFragment != null) {
                if (timelineFragment.mScrollingSpeedDetector.isFastScrolling()) {
                    MyLog.trace("上下にスクロール中なのでURLサブメニューを表示しない");
                    return;
                }
            }

            // The second argument is passed as null here.
            basePane.showUrlSubMenu(urlSpan.getURL(), null);

        }
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        MyLog.d("single tap up");

        final URLSpan urlSpan = getTargetUrlSpan(e);
        if (urlSpan == null) return false;  // 処理済みにしない

        MyLog.d("UP of UrlSpan: url[" + urlSpan.getURL() + "], TwitPane?["
                + ((getContext() instanceof ZenraTiaBase)) + "]");

        if (getContext() instanceof ZenraTiaBase) {
            final TimelineFragment fragment = ((ZenraTiaBase) getContext()).getCurrentFragmentAs(TimelineFragment.class);
            if (fragment != null) {
                // The position stays -1 when the fragment has no RecyclerView, or when the row's
                // root view is not one of its children.
                int position = -1;
                // ポジションも拾っておく
                if (fragment.mRecyclerView != null) {

                    // Climbs from this TextView to the row's root view, because
                    // getChildAdapterPosition only accepts a direct child of the RecyclerView.
                    final View parentRowRelativeLayout = MyRowAdapterUtil.findRootView(this);
                    position = fragment.mRecyclerView
                            .getChildAdapterPosition(parentRowRelativeLayout);   // 親のRowRootViewの位置
                }

                // 親に処理させる
                fragment.onTextViewSingleTapURL(urlSpan.getURL(), position);
            } else {
                MyLog.d("fall back[" + urlSpan.getURL() + "]");

                urlSpan.onClick(this);
            }
        } else {
            // UrlSpan の処理を実行
            MyLog.d("fall back[" + urlSpan.getURL() + "]");

            urlSpan.onClick(this);
        }

        // A URL was found, so the tap is reported as consumed whichever branch handled it.
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        MyLog.d("show press");
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2,
                            float distanceX, float distanceY) {
        return false;
    }

}
