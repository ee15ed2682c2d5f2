// Stand-in for Google Play Billing's BillingResult, written for this project (stubs/). The callers read
// the response code both as the minified field `a` and as getResponseCode().
package com.android.billingclient.api;

public final class BillingResult {

    /** The response code (BillingClient.BillingResponseCode). */
    public int a;

    BillingResult(int responseCode) {
        a = responseCode;
    }

    public int getResponseCode() {
        return a;
    }
}
