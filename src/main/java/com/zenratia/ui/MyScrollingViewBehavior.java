/*
 * Exposes AppBarLayout's scrolling view behavior under this class name with the no-argument and
 * Context/AttributeSet constructors, adding no behavior of its own.
 */
package com.zenratia.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.appbar.AppBarLayout;

public class MyScrollingViewBehavior extends AppBarLayout.ScrollingViewBehavior {

    public MyScrollingViewBehavior() {
        super();
    }

    public MyScrollingViewBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
