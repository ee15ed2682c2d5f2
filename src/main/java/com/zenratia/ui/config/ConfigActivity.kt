/*
 * Hosts the settings screen and starts the purchase of the "adfree" in-app item. onCreate prepares
 * the billing client only when the intent's ConfigMode extra is 1, then places the main fragment.
 * The nested fragment adds a cart preference whose click calls back into the activity. The
 * activity checks the stored purchase flag and, if the item is not bought, queries SKU details off
 * the main thread before launching the billing flow. A debug ad-config list is added only when
 * split-time logging is enabled.
 */
package com.zenratia.ui.config

import android.app.Activity
import android.os.Bundle
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceScreen
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.querySkuDetails
import com.atermenji.android.iconicdroid.icon.EntypoIcon
import com.zenratia.BillingDelegate
import com.zenratia.R
import com.zenratia.TPConfig
import jp.quasatro.util.MyLog
import jp.quasatro.util.TkConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ConfigActivity : ConfigActivityBase() {

    /**
     * The delegate is built on first access, which is either onCreate with ConfigMode 1 or the
     * first ad-free click.
     */
    private val billingDelegate by lazy { BillingDelegate(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing extra yields 1, so billing preparation runs by default.
        val configMode = intent.getIntExtra("ConfigMode", 1)
        if (configMode == 1) {
            billingDelegate.prepareBillingClient()
        }

        // メインフラグメント配置
        setupMainFragment(ConfigMainFragment::class.java)
    }

    private fun onAdfreePackClicked() {
        // Reads the purchase flag already held by the delegate, without querying the billing
        // service.
        if (billingDelegate.mPurchaseInfo.purchasedAdFreePack) {
            Toast.makeText(this, R.string.config_adfree_pack_already_bought, Toast.LENGTH_SHORT).show()
        } else {
            launchPurchaseDialog(this)
        }
    }

    private fun launchPurchaseDialog(activity: Activity) {
        MyLog.d("start")

        // The coroutine is bound to the activity's lifecycle, so it is cancelled if the activity
        // is destroyed before the query returns.
        lifecycleScope.launch(Dispatchers.Main) {

            // The suspending SKU query runs on IO, and the rest of the block resumes on Main,
            // where the Toasts and launchBillingFlow run.
            val skuDetailsResult = withContext(Dispatchers.IO) {

                val skuList = listOf("adfree")
                val params = SkuDetailsParams.newBuilder()
                        .setSkusList(skuList)
                        .setType(BillingClient.SkuType.INAPP)
                        .build()

                billingDelegate.billingClient.querySkuDetails(params)
            }

            MyLog.d("result[${skuDetailsResult.billingResult.responseCode}]")

            val skuDetailsList = skuDetailsResult.skuDetailsList
            if (skuDetailsList != null) {
                MyLog.d("skuDetailsList[${skuDetailsList.count()}]")

                // Only the entry whose sku equals "adfree" is used; a list without it ends in the
                // "SKU not found" toast.
                val skuDetails = skuDetailsList.find { it.sku == "adfree" }
                if (skuDetails != null) {
                    MyLog.d("skuDetails[${skuDetails.originalJson}]")

                    val purchaseParams = BillingFlowParams.newBuilder()
                            .setSkuDetails(skuDetails)
                            .build()

                    val responseCode = billingDelegate.billingClient.launchBillingFlow(activity, purchaseParams).responseCode
                    MyLog.b("launchPurchaseDialog[$responseCode]")

                    // Apart from ITEM_ALREADY_OWNED, the response code is only logged here.
                    if (responseCode == BillingResponseCode.ITEM_ALREADY_OWNED) {
                        // 既に購入済みの場合は購入情報を保存する
                        Toast.makeText(activity, R.string.config_adfree_pack_already_bought, Toast.LENGTH_SHORT).show()

                        billingDelegate.savePurchaseInfo(activity)
                    }
                } else {
                    Toast.makeText(activity, "SKU not found...", Toast.LENGTH_SHORT).show()
                }
            } else {
                Toast.makeText(activity, "no details...", Toast.LENGTH_SHORT).show()
            }
        }
    }

    class ConfigSubFragment_AdfreeSettings : ConfigFragmentBase() {
        override fun addPreferenceContents(activity: Activity, screen: PreferenceScreen?) {
            // 有料アドオンパック
            val pref = preferenceManager.createPreferenceScreen(activity).apply {
                setTitle(R.string.config_adfree_pack_title)
                setSummary(R.string.config_adfree_pack_summary)
                mySetIcon(this, EntypoIcon.CART, 0xffff4444.toInt())
                onPreferenceClickListener = object: Preference.OnPreferenceClickListener {
                    override fun onPreferenceClick(preference: Preference): Boolean {
                        (this@ConfigSubFragment_AdfreeSettings.activity as ConfigActivity?)!!.onAdfreePackClicked()
                        return true
                    }
                }
            }
            screen!!.addPreference(pref)


            // The debug ad setting appears only while TkConfig.splitTimeLogEnabled is true.
            if (TkConfig.splitTimeLogEnabled) {
                val listPreference = ListPreference(activity, null).apply {
                    key = "DebugAdConfig"
                    setTitle(R.string.config_debug_ads)
                    // Entries and values pair by index: the localized auto label stores "auto" and
                    // "AdMob" stores "admob".
                    val entries = arrayOf(getString(R.string.config_debug_ads_auto), "AdMob")
                    val entryValues = arrayOf("auto", "admob")
                    this.entries = entries
                    this.entryValues = entryValues
                    // "auto" is used while the DebugAdConfig key has no saved value.
                    setDefaultValue("auto")
                    mySetIcon(this, EntypoIcon.PICTURE, TPConfig.funcColorTwiccaDebug)
                }
                screen.addPreference(listPreference)

                mySetListPreferenceSummaryAndChangeListener(listPreference)
            }
        }
    }
}
