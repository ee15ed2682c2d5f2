// Stand-in for AdMob's AdListener (the old int error-code form), written for this project (stubs/).
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}
