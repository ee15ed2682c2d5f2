// Stand-in for Google Play Billing's SkuDetailsParams, written for this project (stubs/).
package com.android.billingclient.api;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Just stores the SKUs and type; querySkuDetails here ignores them and finds no details, unlike
 * Play Billing.
 */
public class SkuDetailsParams {

    private final List<String> mSkusList;
    private final String mSkuType;

    private SkuDetailsParams(List<String> skusList, String skuType) {
        mSkusList = skusList;
        mSkuType = skuType;
    }

    @NonNull
    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private List<String> mSkusList = new ArrayList<>();
        private String mSkuType;

        private Builder() {
        }

        @NonNull
        public Builder setSkusList(@NonNull List<String> skusList) {
            mSkusList = new ArrayList<>(skusList);
            return this;
        }

        @NonNull
        public Builder setType(@NonNull String type) {
            mSkuType = type;
            return this;
        }

        @NonNull
        public SkuDetailsParams build() {
            return new SkuDetailsParams(mSkusList, mSkuType);
        }
    }
}
