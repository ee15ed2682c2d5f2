// Stand-in for AdMob's MobileAds, written for this project (stubs/): AdMob can't be had here. No-op.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context) {
    }
}
