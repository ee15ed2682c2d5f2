/*
 * Downloads the ad configuration JSON and keeps it in the default SharedPreferences with an expiry
 * time. downloadAdConfig checks the stored expiry and, only when it has passed or no JSON is
 * stored, posts AdConfigLoaderRunnable to the handler after a delay. The runnable starts
 * AdConfigLoaderTask only if the activity's window has focus; the task downloads the text in the
 * background and onPostExecute parses and stores it.
 */
package jp.quasatro.util.adutil;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;

import androidx.preference.PreferenceManager;

import jp.quasatro.util.MyAsyncTask;
import jp.quasatro.util.MyLog;
import jp.quasatro.util.TkUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 広告設定 JSON のダウンロードと保存 (prefs: ad_config_json, ad_expired_at)
 */
public class AdUtilCommon {

    /**
     * Holds the raw downloaded JSON text.
     */
    public static final String PREF_AD_CONFIG_JSON = "ad_config_json";

    /**
     * Expiry as epoch milliseconds; a missing value reads as 0, which has always passed.
     */
    public static final String PREF_AD_EXPIRED_AT = "ad_expired_at";

    /**
     * 起動直後はウィンドウにフォーカスがないので、少し待ってから読み込む [ms]
     */
    public static final long AD_CONFIG_LOAD_DELAY_MSEC = 3000;

    /**
     * 保存済みの設定が期限切れ (または未取得) なら、handler 経由でダウンロードを開始する
     */
    public static void downloadAdConfig(Activity activity, Handler handler, String url) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
        final long expiredAt = pref.getLong(PREF_AD_EXPIRED_AT, 0);
        // Both the stored JSON and a future expiry are needed to skip; when a response had no
        // expires_sec the old expiry stays, so the download runs again each time once it has
        // passed.
        if (pref.contains(PREF_AD_CONFIG_JSON) && System.currentTimeMillis() < expiredAt) {
            MyLog.debug("ad config: not expired[" + expiredAt + "]");
            return;
        }

        handler.postDelayed(new AdConfigLoaderRunnable(activity, url), AD_CONFIG_LOAD_DELAY_MSEC);
    }

    public static final class AdConfigLoaderRunnable implements Runnable {
        public final Activity activity;
        public final String url;

        public AdConfigLoaderRunnable(Activity activity, String url) {
            this.activity = activity;
            this.url = url;
        }

        @Override
        public void run() {
            // Any exception is logged and swallowed so it does not escape the handler's run.
            try {
                // ウィンドウがフォーカスされていなければ呼び出さない
                if (!activity.hasWindowFocus()) {
                    MyLog.info("not call AdConfigLoader, through without focus");
                    return;
                }

                // params[0] in doInBackground is this URL.
                new AdConfigLoaderTask(activity).parallelExecute(new String[]{url});

            } catch (Throwable e) {
                MyLog.printStackTrace(e);
            }
        }
    }

    public static class AdConfigLoaderTask extends MyAsyncTask {
        public Activity activity;

        public AdConfigLoaderTask(Activity activity) {
            this.activity = activity;
        }

            @Override
            public Object doInBackground(Object[] obj) {
                String[] params = (String[]) obj;

                MyLog.debug("AdConfigLoaderTask start : " + params[0]);

                // A null result means no text came back; onPostExecute then stores nothing.
                String loaded = TkUtil.downloadText(params[0]);
                MyLog.debug(" AdConfigLoaderTask done");
                return loaded;
            }

            @Override
            public void onPostExecute(Object obj) {
                String json = (String) obj;

                super.onPostExecute(json);

                if (json == null) {
                    return;
                }

                try {
                    try {
                        JSONObject responseJSON = new JSONObject(json);
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                        // The JSON is saved only after it parsed, so invalid text leaves the old
                        // config and expiry untouched.
                        editor.putString("ad_config_json", json);

                        if (responseJSON.has("expires_sec")) {
                            try {
                                int expiresSeconds = responseJSON.getInt("expires_sec");
                                // Seconds are turned into milliseconds as a long, so large values
                                // do not overflow int: expires_sec 3600 gives now plus 3,600,000
                                // ms.
                                editor.putLong("ad_expired_at",
                                        System.currentTimeMillis() + (expiresSeconds * 1000L));
                            } catch (JSONException e) {
                                MyLog.printStackTrace(e);
                            }
                        }

                        // commit writes synchronously on the main thread and stores the JSON and
                        // the expiry together.
                        editor.commit();

                        MyLog.info(" ad rate config loaded:[" + json + "]");
                    } catch (JSONException e) {
                        MyLog.printStackTrace(e);
                    }
                } catch (Throwable t) {
                    MyLog.printStackTrace(t);
                }
            }
        }
}
