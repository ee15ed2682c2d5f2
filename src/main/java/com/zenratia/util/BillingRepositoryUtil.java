package com.zenratia.util;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.json.JSONObject;

import jp.quasatro.util.MyLog;

/**
 * 購入情報の承認まわり
 */
public class BillingRepositoryUtil {

    /**
     * 購入を承認する。承認済み ("acknowledged") なら何もしない。
     * The billing client used here has no acknowledge call, so an unacknowledged purchase is only
     * logged.
     */
    public static void acknowledgedAsync(Purchase purchase, BillingClient billingClient) {
        if (purchase == null || billingClient == null) {
            MyLog.w("IAB : acknowledge: no purchase or client");
            return;
        }

        final JSONObject json = purchase.c;
        if (json != null && json.optBoolean("acknowledged", false)) {
            MyLog.d("IAB : already acknowledged[" + purchase.b() + "]");
            return;
        }

        MyLog.w("IAB : not acknowledged[" + purchase.b() + "]");
    }
}
