// Stand-in for Google Play Billing's Purchase, written for this project (stubs/), with the minified
// member names the callers use: b() is the SKU, c the original JSON. The stand-in client creates none;
// only a test builds one, for BillingClient.setTestPurchases.
package com.android.billingclient.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class Purchase {

    /** The original purchase JSON (productId, purchaseTime, ...). */
    @NonNull
    public JSONObject c;

    public Purchase(@NonNull String jsonPurchaseInfo, @NonNull String signature) throws JSONException {
        c = new JSONObject(jsonPurchaseInfo);
    }

    /** The SKU (productId). */
    @NonNull
    public String b() {
        return c.optString("productId");
    }

    public static class PurchasesResult {

        /** The purchases (nullable). */
        @Nullable
        public List<Purchase> a;

        /** The result of the query. */
        @NonNull
        public BillingResult b;

        public PurchasesResult(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchaseList) {
            b = billingResult;
            a = purchaseList;
        }
    }
}
