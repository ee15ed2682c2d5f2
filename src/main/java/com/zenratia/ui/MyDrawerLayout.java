/*
 * A DrawerLayout that logs any Exception thrown while it intercepts a touch and then reports the
 * touch as not intercepted, so the event goes on to the children. It also reports every key down
 * and key up as unhandled, which leaves all keys to other handlers.
 */
package com.zenratia.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.drawerlayout.widget.DrawerLayout;

import jp.quasatro.util.MyLog;

public class MyDrawerLayout extends DrawerLayout {

    public MyDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (Exception e) {
            MyLog.i(e);
            return false;
        }
    }

    // キーイベントは処理しない
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }
}
