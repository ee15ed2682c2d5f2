/*
 * SwipeRefreshLayout subclass that adds no behavior; both constructors pass straight to the
 * parent, and the two-argument one is what layout inflation calls.
 */
package com.zenratia.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class CustomSwipeRefreshLayout extends SwipeRefreshLayout {

    public CustomSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomSwipeRefreshLayout(Context context) {
        super(context);
    }
}
