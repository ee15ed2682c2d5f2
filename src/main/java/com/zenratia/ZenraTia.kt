/*
 * Sets up, shows and tears down a banner ad for the activity and logs screen views to Firebase
 * Analytics. mySetAdView loads the ad configuration, picks the ad type and, when ads are enabled,
 * builds the AdMob banner inside the adArea layout. The lifecycle overrides pause, resume and
 * destroy that banner, and onStart resumes it after a delay. updateAdVisibilityByRotation decides
 * whether the ad area shows, based on the free/pro ad setting, multi-window mode and orientation.
 * mAdInitializing is set once the ad is built and cleared when the page finishes loading.
 */
package com.zenratia

import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.Surface
import android.view.View
import android.widget.RelativeLayout

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.firebase.analytics.FirebaseAnalytics
import com.zenratia.util.TPFreeUtil
import com.zenratia.util.TPUtil

import jp.quasatro.util.MyLog
import jp.quasatro.util.StringUtil
import jp.quasatro.util.adutil.AdUtil

class ZenraTia : ZenraTiaBase() {

    var mFirebaseAnalytics : FirebaseAnalytics? = null
    
    /**
     * Created on first use, which happens in onCreate when the billing client is prepared.
     */
    private val billingDelegate by lazy { BillingDelegate(this) }

    //region AdMob

    var mAdMobAdView: AdView? = null

    /**
     * True from the end of mySetAdView until onZenraTiaPageLoaded runs; stays false if AdMob setup
     * aborts.
     */
    var mAdInitializing = false

    //endregion

    override fun mySetAdView() {

        // AdConfigの情報をダウンロード
        try {
            // Local config is loaded first so selectAdType has data even if the download below has
            // not finished; any error from either call is only logged.
            AdUtil.loadAdConfig(this)
            StringUtil.downloadAdConfig(this, mHandler, "https://ad-config.example/ZenraTia_AdConfig.json?dl=1")
        } catch (ignore: Throwable) {
            MyLog.e(ignore)
        }

        // The ad type is chosen before the enable check, so the lifecycle methods still see a type
        // even when ads are disabled.
        AdUtil.adType = AdUtil.selectAdType(this)

        // 広告エリア
        val r = findViewById<View>(R.id.adArea) as RelativeLayout

        if (!TPFreeUtil.isEnableAd(this)) {
            // 広告無効の場合はadAreaをGoneにして終了
            r.visibility = View.GONE
            return
        }


        when (AdUtil.adType) {
            AdUtil.AdType.AdMob -> {
                // AdMob広告
                val result = _setupAdMob(r)
                // A true result means loadAd threw SecurityException, so the initializing flag and
                // the rotation check are both skipped.
                if (result) {
                    // SecurityException発生時は中断
                    return
                }
            }

            else -> {
            }
        }

        // 広告初期化中
        mAdInitializing = true

        // A null config makes the check read the display rotation, because no Configuration exists
        // yet at setup.
        updateAdVisibilityByRotation(null)
    }

    /**
     * Returns true only when loadAd throws SecurityException; in that case the banner reference is
     * dropped and the ad area is hidden.
     */
    private fun _setupAdMob(adArea: RelativeLayout): Boolean {

        MobileAds.initialize(this)

        // Banner
        mAdMobAdView = AdView(this)
        mAdMobAdView!!.adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
        mAdMobAdView!!.adSize = AdSize.f
        val layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
        // The banner is centred at the top of adArea and sized to its content.
        adArea.addView(mAdMobAdView, layoutParams)


        TPUtil.setViewLayerTypeToSoftware(mAdMobAdView)


        // Request
        // アプリがリクエストを行うたびに、必ず新しい AdRequest オブジェクトを作成します。
        val builder = AdRequest.Builder()
        val adRequest = builder.build()
        mAdMobAdView!!.setAdListener(object : AdListener() {
            override fun onAdFailedToLoad(errorCode: Int) {
                super.onAdFailedToLoad(errorCode)

                // For example, error code 3 gives "AdMob: onAdFailedToLoad[3][...]", with the text
                // from getErrorCodeString inside the second brackets.
                val message = "AdMob: onAdFailedToLoad[" + errorCode + "][" + AdUtil.getErrorCodeString(errorCode) + "]"
                MyLog.warn(message)

                // 必要ならエラー内容をフッタに表示する
                AdUtil.showFooterIfNeeded(adArea, message, this@ZenraTia)
            }

            override fun onAdLoaded() {
                super.onAdLoaded()

                MyLog.info("AdMob ad onAdLoaded")
            }
        })
        try {
            mAdMobAdView!!.loadAd(adRequest)
        } catch (e: SecurityException) {
            mAdMobAdView = null
            adArea.visibility = View.GONE

            return true
        }

        return false
    }

    //region AdMob: onStart / onPause / onStop / onDestroy / onConfigurationChanged

    override fun onStart() {
        super.onStart()
        MyLog.d("")

        if (TPFreeUtil.isEnableAd(this)) {
            // The resume runs 1500 ms after onStart on mHandler; if setup failed, mAdMobAdView is
            // null and nothing happens.
            mHandler.postDelayed(object : Runnable {
                override fun run() {
                    MyLog.dWithElapsedTime("startupseq[{elapsed}ms] onResume, ad setup [" + AdUtil.adType + "]", AppBase.sStartedAt)
                    when (AdUtil.adType) {
                        AdUtil.AdType.AdMob -> {
                            // AdMob
                            if (mAdMobAdView != null) {
                                MyLog.info("AdMob ad resume")
                                mAdMobAdView!!.resume()
                            }
                        }
                    }
                }
            }, 1500)
        }
    }

    override fun onStop() {
        when (AdUtil.adType) {
            // The banner is paused here and again in onPause, so pause can be called twice when
            // the activity stops.
            AdUtil.AdType.AdMob -> if (mAdMobAdView != null) {
                MyLog.info("AdMob ad pause")
                mAdMobAdView!!.pause()
            }
        }

        super.onStop()
    }

    override fun onDestroy() {
        when (AdUtil.adType) {
            AdUtil.AdType.AdMob -> if (mAdMobAdView != null) {
                MyLog.info("AdMob ad destroy")
                // Skipped when the banner was never created or setup set it back to null.
                mAdMobAdView!!.destroy()
            }
        }

        super.onDestroy()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Runs the orientation check again with the new config so the ad hides or shows on
        // rotation.
        updateAdVisibilityByRotation(newConfig)
    }

    override fun onStartSetupDelayed2() {
        MyLog.info("onStartSetupDelayed2: start")
    }

    override fun onPause() {

        if (mAdMobAdView != null) {
            mAdMobAdView!!.pause()
        }

        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        if (mAdMobAdView != null) {
            mAdMobAdView!!.resume()
        }
    }

    override fun onZenraTiaPageLoaded() {
        super.onZenraTiaPageLoaded()

        if (mAdInitializing) {
            // 初期化中フラグ解除
            mAdInitializing = false
        }
    }

    /**
     * Checks run in a fixed order: ads disabled, then multi-window on API 24+, then orientation,
     * so only an enabled, single-window, portrait screen makes the area VISIBLE.
     */
    private fun updateAdVisibilityByRotation(config: Configuration?) {
        val r = findViewById<View>(R.id.adArea) as RelativeLayout

        if (!TPFreeUtil.isEnableAd(this)) {
            // 広告無効の場合は常時Gone
            r.visibility = View.GONE
            return
        }

        // Multi-window mode 時だけ広告を消す
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInMultiWindowMode) {
            // GONEにする
            r.visibility = View.GONE
            return
        }

        var isLandscape = false
        if (config != null) {
            // Configurationが設定されている場合はそれを使う
            isLandscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE

        } else {
            val rotation = windowManager.defaultDisplay.rotation
            MyLog.info(" rotation:$rotation")
            // For example, ROTATION_270 counts as landscape and hides the area, while ROTATION_0
            // or ROTATION_180 shows it.
            isLandscape = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270
        }

        // 横向きの場合は広告を隠す
        r.visibility = if (isLandscape) View.GONE else View.VISIBLE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
        MyLog.dWithElapsedTime("startupseq[{elapsed}ms] setup FirebaseAnalytics done", AppBase.sStartedAt)

        // Runs after the analytics instance is set; this is also the first access to the lazy
        // delegate, which creates it.
        billingDelegate.prepareBillingClient()
    }

    override fun onDoneCreateTweet() {
    }

    //endregion

    //region AdMob: Free/Pro

    override fun isEnableAd(): Boolean {
        return TPFreeUtil.isEnableAd(this)
    }

    //endregion

    override fun trackPageView(screenName: String?) {

        // Each call sends a "track" event whose "value" is the screen name and whose "RawDataType"
        // names the configured raw data store.
        MyLog.d("[$screenName]")

        val bundle = Bundle()
        bundle.putString("value", screenName)
        if (TPConfig.useRawDataStoreRealm) {
            bundle.putString("RawDataType", "Realm")
        } else {
            bundle.putString("RawDataType", "SQLite")
        }
        // Calls made before onCreate sets the analytics instance are dropped without an error.
        if (mFirebaseAnalytics != null) {
            mFirebaseAnalytics!!.logEvent("track", bundle)
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        MyLog.dWithElapsedTime("TwitPane.onWindowFocusChanged[{elapsed}ms] (hasFocus=" + (if (hasFocus) "true" else "false") + ")", AppBase.sStartedAt)
        super.onWindowFocusChanged(hasFocus)
    }

}
