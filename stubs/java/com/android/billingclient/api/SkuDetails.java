// Stand-in for Google Play Billing's SkuDetails, written for this project (stubs/). The stand-in client
// never returns any.
package com.android.billingclient.api;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {

    private final String mOriginalJson;
    private final JSONObject mParsedJson;

    public SkuDetails(@NonNull String jsonSkuDetails) throws JSONException {
        mOriginalJson = jsonSkuDetails;
        mParsedJson = new JSONObject(jsonSkuDetails);
    }

    @NonNull
    public String getSku() {
        return mParsedJson.optString("productId");
    }

    @NonNull
    public String getOriginalJson() {
        return mOriginalJson;
    }
}
