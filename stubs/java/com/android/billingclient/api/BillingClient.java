// Stand-in for Google Play Billing's BillingClient, written for this project (stubs/): Play Billing can't
// be had here. It answers "not purchased": it connects at once with OK, owns no purchases and finds no
// SKU details. Only a test's own call to setTestPurchases can make it report a purchase.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    /** The test hook's purchases: null (no purchases) unless a test sets them. */
    @Nullable
    private static List<Purchase> sTestPurchases;

    /** Test hook only: the purchases queryPurchases reports from now on (null = none). */
    public static void setTestPurchases(@Nullable List<Purchase> purchases) {
        sTestPurchases = purchases == null ? null : new ArrayList<>(purchases);
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";

        private SkuType() {
        }
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_ALREADY_OWNED = 7;

        private BillingResponseCode() {
        }
    }

    public static final class Builder {
        private Builder() {
        }

        @NonNull
        public Builder enablePendingPurchases() {
            return this;
        }

        @NonNull
        public Builder setListener(@NonNull PurchasesUpdatedListener listener) {
            // the stand-in never starts a purchase flow, so the listener is never called
            return this;
        }

        @NonNull
        public BillingClient build() {
            return new BillingClient();
        }
    }

    private BillingClient() {
    }

    @NonNull
    public static Builder newBuilder(@NonNull Context context) {
        return new Builder();
    }

    public void startConnection(@NonNull BillingClientStateListener listener) {
        listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    @NonNull
    public Purchase.PurchasesResult queryPurchases(@NonNull String skuType) {
        List<Purchase> list = new ArrayList<>();
        if (sTestPurchases != null && SkuType.INAPP.equals(skuType)) {
            list.addAll(sTestPurchases);
        }
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK), list);
    }

    @NonNull
    public BillingResult launchBillingFlow(@NonNull Activity activity, @NonNull BillingFlowParams params) {
        return new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE);
    }
}
