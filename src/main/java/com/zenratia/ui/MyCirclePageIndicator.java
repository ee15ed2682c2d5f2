/*
 * Extends the library's CirclePageIndicator only to catch a NullPointerException thrown during
 * touch handling. The exception is logged and the touch is reported as not handled, so it does not
 * propagate out of the view's event dispatch.
 */
package com.zenratia.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.viewpagerindicator.CirclePageIndicator;

import jp.quasatro.util.MyLog;

public class MyCirclePageIndicator extends CirclePageIndicator {
    public MyCirclePageIndicator(Context context) {
        super(context);
    }

    public MyCirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyCirclePageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Only NullPointerException is caught, so other exceptions still propagate. Returning false
     * for a down event means the indicator receives no further events of that gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            // NullPointerException 対策
            return super.onTouchEvent(ev);
        } catch (NullPointerException e) {
            MyLog.i(e);
        }

        return false;
    }
}
