/*
 * Runs the inherited cache-delete task and closes the given activity once the base class has
 * handled the result.
 */
package com.zenratia;

import android.app.Activity;

import com.zenratia.ui.config.CacheDeleteTask;

/**
 * データ管理用CacheDeleteTask.
 */
public class CacheDeleteTaskForDataManagement extends CacheDeleteTask {

    public final Activity mActivity;

    public CacheDeleteTaskForDataManagement(Activity activity) {
        super(activity);
        mActivity = activity;
    }

    @Override
    public void onPostExecute(String totalDeleteFileSizeString) {
        // super runs first so that the base class handles the result before the activity finishes.
        super.onPostExecute(totalDeleteFileSizeString);

        // 終了
        mActivity.finish();
    }

}
