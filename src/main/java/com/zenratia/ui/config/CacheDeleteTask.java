/*
 * Clears the app's cached data on a background thread while a six-step horizontal progress dialog
 * is shown. onPreExecute builds the dialog on the UI thread. doInBackground then deletes matching
 * files in the app's files directory, empties the per-account id managers held in static AppBase
 * maps, removes image and other cache files through CacheDeleteTaskUtil, and clears the in-memory
 * ImageCache, publishing steps 1 to 6 as it goes. onProgressUpdate moves the bar, and
 * onPostExecute dismisses the dialog and toasts the result string; mDialog is the state these
 * callbacks share.
 */
package com.zenratia.ui.config;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.zenratia.AppBase;
import com.zenratia.ImageCache;
import com.zenratia.main.CacheDeleteTaskUtil;
import com.zenratia.util.NoRetweetsIdsManager;
import com.zenratia.util.StorageUtil;

import java.io.File;

import jp.quasatro.util.MyLog;
import jp.quasatro.util.TkUtil;

public class CacheDeleteTask extends AsyncTask<Void, Integer, String> {

    /**
     * Context used for the data directory, the storage paths, the dialog and the toast; the
     * settings screen passes its Activity here so a dialog can be shown on it.
     */
    public final Context mContext;
    /**
     * Created in onPreExecute unless a dialog was already assigned, and dismissed and set back to
     * null in onPostExecute.
     */
    public ProgressDialog mDialog = null;

    public CacheDeleteTask(Context context) {
        mContext = context;
    }

    /**
     * Walks internalDir recursively and deletes only files whose absolute path ends in .html, .txt
     * or .json, or whose name starts with friends_ or followers_; directories themselves are kept.
     * It returns the count of successful deletes: a.json, b.png and sub/c.txt give 2. A null
     * listFiles result, as for a path that is not a readable directory, yields 0.
     */
    private int deleteFiles(File internalDir) {

        int deleted = 0;

        File[] files = internalDir.listFiles();
        if (files != null) {
            MyLog.info("delete: internal files: " + files.length);
            if (files.length > 0) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        deleted += deleteFiles(file.getAbsoluteFile());
                    } else {
                        // delete only *.{json|html|txt} and friends_* / followers_*
                        String path = file.getAbsolutePath();
                        // matches() must cover the whole path, hence the leading .+; the match is
                        // case-sensitive, so x.JSON is kept.
                        if (path.matches(".+\\.(html|txt|json)") || file.getName().startsWith("friends_") || file.getName().startsWith("followers_")) {
                            MyLog.debug(" delete file:" + path);
                            // A failed delete is skipped without error and is not counted.
                            if (file.delete()) {
                                deleted++;
                            }
                        }
                    }
                }
            }
        }

        return deleted;
    }

    @Override
    public String doInBackground(Void... params) {
        long startTime = System.currentTimeMillis();

        int deleted = 0;

        // 0. delete internal files
        File internalDir = new File(mContext.getApplicationInfo().dataDir + "/files/");
        deleted += deleteFiles(internalDir);
        publishProgress(1);
        MyLog.debugWithElapsed("[{elapsed}ms] CacheDeleteTask: delete internal files: done", startTime);

        // 1. clear user cache

        // 1-1. clear friends|followers ids
        for (int i = 0; i < AppBase.sFriendFollowerIdsManagersForAccountId.size(); ++i) {
            // Only the in-memory id sets are emptied; unlike the no-retweets step below, nothing
            // is saved here.
            AppBase.sFriendFollowerIdsManagersForAccountId.valueAt(i).clear();
        }
        publishProgress(2);
        MyLog.debugWithElapsed("[{elapsed}ms] CacheDeleteTask: clear friend follower ids: done", startTime);

        // 1-2. clear no retweets ids
        for (int i = 0; i < AppBase.sNoRetweetsIdsManagersForAccountId.size(); ++i) {
            NoRetweetsIdsManager m = AppBase.sNoRetweetsIdsManagersForAccountId.valueAt(i);
            // keyAt and valueAt with the same index pair each manager with its own account id for
            // saveBlocking.
            long accountId = AppBase.sNoRetweetsIdsManagersForAccountId.keyAt(i);
            m.clear();
            // Saves the emptied list synchronously, which is acceptable because doInBackground
            // runs off the UI thread.
            m.saveBlocking(mContext, accountId);
        }
        publishProgress(3);
        MyLog.debugWithElapsed("[{elapsed}ms] CacheDeleteTask: clear no retweets ids: done", startTime);

        // 2. clear cache files

        // 2-1. image
        int deletedImageFiles = CacheDeleteTaskUtil.deleteImageCacheFiles(StorageUtil.getInternalStorageAppImageCacheDirectoryAsFile(mContext),
                0L,
                false);
        deleted += deletedImageFiles;
        MyLog.infoWithElapsed("[{elapsed}ms] external image files deleted[" + deletedImageFiles + "]", startTime);
        publishProgress(4);

        // 2-2. other files
        int deletedOtherFiles = CacheDeleteTaskUtil.deleteOtherCacheFiles(StorageUtil.getInternalStorageAppCacheDirectoryAsFile(mContext),
                0L,
                false);
        deleted += deletedOtherFiles;
        MyLog.infoWithElapsed("[{elapsed}ms] delete(2): external files deleted[" + deletedOtherFiles + "]", startTime);

        // 3. clear on-memory image cache
        publishProgress(5);
        ImageCache.clear();
        publishProgress(6);
        MyLog.debugWithElapsed("[{elapsed}ms] CacheDeleteTask: clear image cache: done", startTime);

        // The total sums the internal, image and other cache deletes; zero gives the plain message
        // instead of "0 files deleted.".
        if (deleted == 0) {
            return "Cleared";
        }
        return deleted + " files deleted.";
    }

    @Override
    public void onPostExecute(String result) {
        TkUtil.dismissDialogSafely(mDialog);
        mDialog = null;
        if (result != null) {
            Toast.makeText(mContext, result, Toast.LENGTH_SHORT).show();
        }
        super.onPostExecute(result);
    }

    @Override
    public void onPreExecute() {
        if (mDialog == null) {
            mDialog = new ProgressDialog(mContext);
            mDialog.setMessage("Cleaning...");
            mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // Max 6 matches the six publishProgress steps in doInBackground, so the bar ends full.
            mDialog.setMax(6);
            mDialog.setIndeterminate(false);
            // Not cancelable, so it stays up until onPostExecute dismisses it.
            mDialog.setCancelable(false);
            mDialog.show();
        }
        super.onPreExecute();
    }

    @Override
    public void onProgressUpdate(Integer... values) {
        // Only the first value is used, since each publishProgress call sends one step number.
        if (values.length >= 1) {
            mDialog.setProgress(values[0]);
        }
        super.onProgressUpdate(values);
    }

}
