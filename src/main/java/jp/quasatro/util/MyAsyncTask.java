/*
 * Adds to AsyncTask an optional indeterminate progress dialog, at most one per task, and a way to
 * run on the shared thread pool. myShowProgressDialog and myCloseProgressDialog share mDialog:
 * showing fails while it is set, and closing clears it so another can be shown.
 */
package jp.quasatro.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.WindowManager;

public abstract class MyAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    public ProgressDialog mDialog = null;

    public boolean myCloseProgressDialog() {
        if (mDialog != null) {

            TkUtil.dismissDialogSafely(mDialog);

            mDialog = null;

            return true;
        } else {
            return false;
        }
    }

    public boolean myShowProgressDialog(final Context context, final String message) {
        return myShowProgressDialog(context, message, true);
    }

    public boolean myShowProgressDialog(final Context context, final String message, final boolean cancelable) {
        if (context == null) {
            return false;
        }

        if (mDialog == null) {
            mDialog = new ProgressDialog(context);
            mDialog.setIndeterminate(true);
            mDialog.setMessage(message);
            mDialog.setCancelable(cancelable);

            try {
                mDialog.show();
                return true;
            } catch (final WindowManager.BadTokenException e) {
                MyLog.i(e);
                mDialog = null;
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * THREAD_POOL_EXECUTOR で並列実行する。
     */
    public AsyncTask<Params, Progress, Result> parallelExecute(final Params... params) {
        try {
            // Runs on the thread pool rather than the default serial executor; a failure, such as
            // executing the same task a second time, is logged and yields null.
            return super.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR, params);
        } catch (final Exception e) {
            MyLog.i(e);
            return null;
        }
    }
}
