/*
 * A ViewPager whose drag paging can be switched off. While mSwipeEnabled is false, both intercept
 * and touch handling return false without calling super, so pages cannot be dragged. While it is
 * true, exceptions from super are logged and treated as unhandled: any Exception on intercept, but
 * only ArrayIndexOutOfBoundsException on touch.
 */
package com.zenratia.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import jp.quasatro.util.MyLog;

public class MyViewPager extends ViewPager {

    /**
     * Swiping starts enabled; it is read on every touch, so changes take effect on the next event.
     */
    public boolean mSwipeEnabled = true;

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isSwipeEnabled() {
        return mSwipeEnabled;
    }

    /**
     * Set whether swiping should be enabled.
     *
     * @param enabled True if sliding should be enabled, false otherwise.
     */
    public void setSwipeEnabled(boolean enabled) {
        mSwipeEnabled = enabled;
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (mSwipeEnabled) {
            try {
                return super.onInterceptTouchEvent(event);
            } catch (Exception e) {

                MyLog.i(e);

                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mSwipeEnabled) {
            try {
                return super.onTouchEvent(event);
            } catch (ArrayIndexOutOfBoundsException e) {

                // タッチ処理中の例外は無視する
                MyLog.i(e);

                return false;
            }
        } else {
            return false;
        }
    }
}
