// Stand-in for Google Play Billing's BillingFlowParams, written for this project (stubs/).
package com.android.billingclient.api;

import androidx.annotation.NonNull;

/**
 * Just stores SkuDetails; launchBillingFlow here returns BILLING_UNAVAILABLE, unlike Play Billing.
 */
public class BillingFlowParams {

    private final SkuDetails mSkuDetails;

    private BillingFlowParams(SkuDetails skuDetails) {
        mSkuDetails = skuDetails;
    }

    @NonNull
    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private SkuDetails mSkuDetails;

        private Builder() {
        }

        @NonNull
        public Builder setSkuDetails(@NonNull SkuDetails skuDetails) {
            mSkuDetails = skuDetails;
            return this;
        }

        @NonNull
        public BillingFlowParams build() {
            return new BillingFlowParams(mSkuDetails);
        }
    }
}
