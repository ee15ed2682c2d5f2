package jp.quasatro.util.adutil;

import android.app.Activity;

import jp.quasatro.util.MyLog;

/**
 * Starts the ad config download only while the activity window has focus. Any error while starting
 * is logged, not thrown.
 */
public final class AdUtilCommon$1 implements Runnable {
    public final Activity activity;
    public final String url;

    public AdUtilCommon$1(Activity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    @Override
    public void run() {
        try {
            // ウィンドウがフォーカスされていなければ呼び出さない
            if (!activity.hasWindowFocus()) {
                MyLog.info("not call AdConfigLoader, through without focus");
                return;
            }

            new AdUtilCommon$AdConfigLoaderTask(activity).parallelExecute(new String[]{url});

        } catch (Throwable e) {
            MyLog.printStackTrace(e);
        }
    }
}
