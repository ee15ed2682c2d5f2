/*
 * Reads the ad config that AdUtilCommon saves in default shared preferences into sAdConfig and
 * drops it once its stored expiry has passed. selectAdType loads it but returns AdMob regardless.
 * Also names AdMob error codes and, in debug mode only, lays a text label over the ad area.
 */
package jp.quasatro.util.adutil;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.json.JSONException;
import org.json.JSONObject;


import jp.quasatro.util.MyLog;
import jp.quasatro.util.TkConfig;

/**
 * 広告種別の選択と広告まわりの表示ヘルパー
 */
public class AdUtil extends AdUtilCommon {

    public enum AdType {
        AdMob,
    }

    public static AdType adType = AdType.AdMob;

    /**
     * 保存済みの広告設定 JSON (期限切れなら null)
     */
    public static JSONObject sAdConfig = null;

    /**
     * 保存済みの広告設定を読み込む。期限切れの設定は使わない。
     */
    public static void loadAdConfig(Activity activity) {
        // Cleared first, so a stale or unparsable config never survives a load that finds nothing
        // usable.
        sAdConfig = null;

        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
        final String json = pref.getString(PREF_AD_CONFIG_JSON, null);
        final long expiredAt = pref.getLong(PREF_AD_EXPIRED_AT, 0);
        if (json == null) {
            MyLog.debug("loadAdConfig: no config");
            return;
        }
        // An expiry of 0 means none was stored, so the config is kept. With expiry T, any load at
        // time T or later leaves sAdConfig null.
        if (expiredAt != 0 && System.currentTimeMillis() >= expiredAt) {
            MyLog.debug("loadAdConfig: expired[" + expiredAt + "]");
            return;
        }

        try {
            sAdConfig = new JSONObject(json);
            MyLog.debug("loadAdConfig: loaded[" + json + "]");
        } catch (JSONException e) {
            MyLog.printStackTrace(e);
        }
    }

    /**
     * 広告の種別を選ぶ (保存済みの広告設定を読み込んでおく)。
     */
    public static AdType selectAdType(Activity activity) {
        // Reloads only while sAdConfig is null, so an expired config is read again from
        // preferences on each call. The returned type does not depend on the config.
        if (sAdConfig == null) {
            loadAdConfig(activity);
        }
        return AdType.AdMob;
    }

    /**
     * AdMob の AdRequest エラーコード名
     */
    public static String getErrorCodeString(int errorCode) {
        switch (errorCode) {
            case 0:
                return "ERROR_CODE_INTERNAL_ERROR";
            case 1:
                return "ERROR_CODE_INVALID_REQUEST";
            case 2:
                return "ERROR_CODE_NETWORK_ERROR";
            case 3:
                return "ERROR_CODE_NO_FILL";
            default:
                // Codes outside 0 to 3 keep their number, so 9 gives "UNKNOWN(9)".
                return "UNKNOWN(" + errorCode + ")";
        }
    }

    /**
     * デバッグモード (TkConfig.splitTimeLogEnabled) のときだけ、広告エリアに重ねてメッセージを表示する
     * (高さ wrap_content の広告エリアで ALIGN_PARENT_BOTTOM を使うと、広告エリアが画面の残りを全部取ってしまう)
     */
    public static void showFooterIfNeeded(RelativeLayout adArea, String message, Activity activity) {
        if (!TkConfig.splitTimeLogEnabled || adArea == null || activity == null) {
            return;
        }

        final TextView footer = new TextView(activity);
        footer.setText(message);
        footer.setTextSize(10);
        footer.setTextColor(Color.WHITE);
        // ARGB black at about half opacity.
        footer.setBackgroundColor(0x80000000);
        footer.setGravity(Gravity.CENTER_HORIZONTAL);

        // No alignment rules are added, so the label sits at the top of the ad area across its
        // full width. Each call adds another label.
        final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        adArea.addView(footer, lp);
    }
}
