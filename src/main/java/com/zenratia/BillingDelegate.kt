/*
 * Tracks whether the "adfree" in-app item is owned and stores that as a flag in shared
 * preferences. prepareBillingClient must run first: it builds the billing client with the update
 * listener and connects, and on a successful setup it checks existing purchases. New purchases
 * arrive through the listener, which saves the flag and then acknowledges the purchase via
 * BillingRepositoryUtil. Both paths write through savePurchaseInfo, and the PurchaseInfo instance
 * is shared between them.
 */
package com.zenratia

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.zenratia.util.BillingRepositoryUtil
import com.zenratia.util.TPUtil

import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date

import jp.quasatro.util.MyLog

/**
 * 購入状況関連
 */
class BillingDelegate(private val activity: Activity) {

    /**
     * The flag starts false, and the shown code only ever sets it to true.
     */
    class PurchaseInfo {
        var purchasedAdFreePack = false
    }

    val mPurchaseInfo = PurchaseInfo()

    /**
     * This is unset until prepareBillingClient runs, so the listener or any caller touching it
     * earlier throws UninitializedPropertyAccessException.
     */
    lateinit var billingClient: BillingClient

    private var isBillingClientConnected = false

    private val mPurchasesUpdatedListener = object : PurchasesUpdatedListener {

        // The reference is weak so the listener does not keep the Activity alive; get() may
        // therefore return null when a purchase arrives.
        lateinit var activityRef: WeakReference<Activity>

        @SuppressLint("SimpleDateFormat")
        override fun onPurchasesUpdated(billingResult: BillingResult, purchaseList: MutableList<Purchase>?) {

            // 購入フローからのコールバックを処理します。
            // アイテムが正常に購入されたときに呼び出される

            MyLog.q("onPurchasesUpdated[" + billingResult.a + "], [" + purchaseList + "]")
            if (billingResult.a == BillingClient.BillingResponseCode.OK && purchaseList != null) {
                // Only the first purchase whose b() equals "adfree" is handled; other items in the
                // list are ignored.
                val purchase = purchaseList.firstOrNull { it.b() == "adfree" }

                if (purchase != null) {
                    // 購入できた

                    MyLog.q("purchased!")

                    MyLog.d("IAB : purchasedAdFreePack[" + mPurchaseInfo.purchasedAdFreePack + "]")

                    // This is read before savePurchaseInfo sets the flag, so the date is logged
                    // only when the flag was already true, for example after setup found an
                    // earlier purchase.
                    if (mPurchaseInfo.purchasedAdFreePack) {
                        // 購入日時を取得
                        val purchaseDate = Date(purchase.c.optLong("purchaseTime"))

                        val format = SimpleDateFormat("yyyy/MM/dd HH:mm:ss z")

                        MyLog.d("IAB : purchasedAdFreePack, purchaseDate[" + format.format(purchaseDate) + "]")
                    }

                    // 保存
                    savePurchaseInfo(activityRef.get())

                    // 購入を承認する
                    BillingRepositoryUtil.acknowledgedAsync(purchase, billingClient)

                }
            }
        }
    }

    fun prepareBillingClient() {

        MyLog.d("prepare billing client")

        val context = activity

        // This is assigned before build so any callback already has a reference to read.
        mPurchasesUpdatedListener.activityRef = WeakReference(activity)

        billingClient = BillingClient.newBuilder(context)
            .enablePendingPurchases()
            .setListener(mPurchasesUpdatedListener)
            .build()

        // 課金サービスに接続する
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                MyLog.d("[" + billingResult.a + "]")
                // For any non-OK result nothing is queried, and the flag keeps its current value.
                if (billingResult.a == BillingClient.BillingResponseCode.OK) {
                    isBillingClientConnected = true

                    // 購入済みアイテムを確認する
                    val purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP)
                    MyLog.b("purchasesResult, code[" + purchasesResult.b.a + "], list[" + purchasesResult.a + "]")

                    // A null list falls through to the not-purchased branch, the same as having no
                    // matching item.
                    val purchase = purchasesResult.a?.firstOrNull { it.b() == "adfree" }
                    if (purchase == null) {
                        MyLog.d("IAB: 未購入")
                    } else {
                        MyLog.d("IAB: already purchased[adfree]")
                        mPurchaseInfo.purchasedAdFreePack = true
                        MyLog.d("onBillingSetupFinished")
                        savePurchaseInfo(context)
                    }
                }
            }

            // Only the connection flag is cleared; the purchase flag stays, and nothing here
            // reconnects.
            override fun onBillingServiceDisconnected() {
                MyLog.d("onBillingServiceDisconnected")
                isBillingClientConnected = false
            }
        })
    }

    /**
     * This sets the flag to true whatever its current value, then writes it under "Subscribed";
     * TPUtil decides between apply and commit.
     */
    @SuppressLint("CommitPrefEdits")
    fun savePurchaseInfo(context: Context?) {
        mPurchaseInfo.purchasedAdFreePack = true

        // 購入フラグ保存
        val prefs = TPConfig.getSharedPreferences(context)
        val editor = prefs.edit()
        editor.putBoolean("Subscribed", mPurchaseInfo.purchasedAdFreePack)
        TPUtil.doSharedPreferencesEditorApplyOrCommit(editor)
    }

}
