// Stand-in for AdMob's AdSize, written for this project (stubs/). `f` is the minified name the caller
// uses; here it is the 320x50 dp banner.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {

    public static final AdSize f = new AdSize(320, 50);

    private final int mWidthDp;
    private final int mHeightDp;

    private AdSize(int width, int height) {
        mWidthDp = width;
        mHeightDp = height;
    }

    public int getWidthInPixels(Context context) {
        return Math.round(mWidthDp * context.getResources().getDisplayMetrics().density);
    }

    public int getHeightInPixels(Context context) {
        return Math.round(mHeightDp * context.getResources().getDisplayMetrics().density);
    }
}
