/*
 * Loads one emoji bitmap for a URL on a worker thread and hands the result to a listener.
 * doInBackground skips a URL that the shared static ImageLoadedUrlQueue recorded less than 2000 ms
 * ago. Otherwise it reads the file under the app's files directory in "twemoji" if that file
 * exists, or downloads the image and saves it to both ImageCache and that file. onPostExecute then
 * records the URL in the queue and calls the listener, even when the result is null. The queue is
 * one process-wide map used by every task, and its methods synchronize on the class.
 */
package com.zenratia.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;

import com.google.android.gms.common.util.DeviceProperties;
import com.zenratia.ImageCache;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedHashMap;

import jp.quasatro.util.ImageUtil.LoadImageResult;
import jp.quasatro.util.MyLog;
import jp.quasatro.util.StringUtil;

public class ImageLoadTaskForEmojiView extends MyImageLoadTaskBase {

    // 最終処理ロジック
    public interface OnAfterLoadLogicListener {
        /**
         * 画像読み込み後の最終処理
         */
        void onAfterLoad(Bitmap b);
    }

    /**
     * Held weakly so a pending task does not keep the Context alive. doInBackground and
     * doDownloadImage both return null once it has been collected.
     */
    public final WeakReference<Context> mContextRef;

    public final String mImageUrl;
    public final OnAfterLoadLogicListener mAfterLoadLogic;

    /**
     * Set at the start of doInBackground and used as the baseline for the elapsed-time logs of
     * both the download and the local-load paths.
     */
    public long mStartTime;

    public ImageLoadTaskForEmojiView(Context context, String imageUrl, OnAfterLoadLogicListener afterLoadLogic) {
        mContextRef = new WeakReference<>(context);
        mImageUrl = imageUrl;
        mAfterLoadLogic = afterLoadLogic;
    }

    private Bitmap doDownloadImage() {

        String imageUrl = mImageUrl;

        // Every download waits 100 ms on the worker thread before the request is made.
        SystemClock.sleep(100L);


        try {

            MyLog.dump(" emoji load task; download start [" + imageUrl + "]");

            // ネットから絵文字画像を取得
            Bitmap b = DeviceProperties.downloadBitmap(imageUrl);
            if (b == null) {
                MyLog.error(" emoji load task; download error [" + imageUrl + "]");
                return null;
            }

            // The context is needed only to build the local file path, so it is checked after the
            // download. If it has been collected, the downloaded bitmap is dropped and nothing is
            // cached.
            Context context = mContextRef.get();
            if (context == null) {
                return null;
            }
            saveEmojiImage(imageUrl, b, context);
            MyLog.elapsed(" emoji load task; download done [{elapsed}ms]", mStartTime);

            return b;

        } catch (FileNotFoundException e) {

            MyLog.error(" emoji load task; download error, file not found. [" + imageUrl + "][" + e.getMessage() + "]");

        } catch (Throwable e) {

            MyLog.i(e);
        }

        // Reached only after a caught exception or error, so any failure in the download path ends
        // in a null result.
        return null;
    }

    public static String getEmojiLocalFilePath(Context context, String emojiImageUrl) {
        String fileName;
        // Uses the part after the last slash as the file name, so "a/b/c.png" becomes
        // "<filesDir>/twemoji/c.png". A string with no slash is turned into "icon_" plus
        // StringUtil.toFileName of it plus ".png". Two URLs that share a last segment map to the
        // same file.
        int path_pos = emojiImageUrl.lastIndexOf("/");
        if (path_pos == -1) {
            // 無効なファイル名
            fileName = "icon_" + StringUtil.toFileName(emojiImageUrl) + ".png";
        } else {
            fileName = emojiImageUrl.substring(path_pos + 1);
        }

        return context.getFilesDir().getAbsolutePath() + "/twemoji/" + fileName;
    }

    /**
     * 絵文字画像をmemoryCache, localCacheに保存
     */
    public static void saveEmojiImage(String imageUrl, Bitmap bitmap, Context context) {
        // メモリキャッシュ
        ImageCache.setImage(imageUrl, bitmap);

        // ローカルキャッシュ
        String localFilePath = getEmojiLocalFilePath(context, imageUrl);
        // The memory cache is already set before this point, so it holds the bitmap even if the
        // file write fails. Every exception here is logged and swallowed, so callers never see a
        // save failure.
        try {
            File file = new File(localFilePath);
            File parent = file.getParentFile();
            // Creates the twemoji directory on the first save.
            if (!parent.exists()) {
                //noinspection ResultOfMethodCallIgnored
                parent.mkdirs();
            }

            FileOutputStream out = new FileOutputStream(localFilePath);
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
            } finally {
                // Closing in finally releases the stream even when compress or flush throws.
                out.close();
            }
        } catch (Exception e) {
            MyLog.i(e);
        }
    }

    @Override
    public Bitmap doInBackground(String... params) {

        mStartTime = System.currentTimeMillis();

        //
        //  isCanceled()チェックはあえて行わない。
        //

        Context context = mContextRef.get();
        if (context == null) {
            return null;
        }


        // 直近すでにロード済みならスキップする
        if (ImageLoadedUrlQueue.isRecentLoadedUrl(mImageUrl)) {
            // A null return still reaches onPostExecute, so the listener receives null and the
            // URL's timestamp is refreshed.
            return null;
        }


        // localCacheにあるか
        String localFilePath = getEmojiLocalFilePath(context, mImageUrl);
        // The existence of the local file alone decides between the local-load path and the
        // network path.
        if (new File(localFilePath).exists()) {
            // localCache からロード
            return doLoadImage(localFilePath, mStartTime);
        } else {
            // ネットからダウンロード
            return doDownloadImage();
        }
    }

    /**
     * A null result from loadLocalImageCacheFile is logged and returned as null without caching.
     * On success the bitmap goes into ImageCache under the URL, the same key the download path
     * uses.
     */
    public Bitmap doLoadImage(String localFilePath, final long start_time) {

        String imageUrl = mImageUrl;

        // 処理開始
        MyLog.dump(" emoji load task; load start : " + localFilePath);

        LoadImageResult loadResult = ImageLoadTaskDelegate.loadLocalImageCacheFile(localFilePath);

        // ビットマップ取得チェック
        if (loadResult == null) {
            MyLog.dump(" emoji load task; load error : " + localFilePath);
            return null;
        }

        Bitmap b = loadResult.bitmap;

        // メモリキャッシュに追加登録しておく
        ImageCache.setImage(imageUrl, b);

        // 処理完了
        MyLog.elapsed(" emoji load task; load done [{elapsed}ms]", start_time);

        return b;
    }

    /**
     * 直近のロード済みURLとして登録
     * <p>
     * 直近にDL済みの絵文字を処理するときにDLしない対策とするためのもの。
     */
    public static class ImageLoadedUrlQueue {
        /**
         * 保存する件数
         */
        public static final int PRESERVE_SIZE = 10;

        /**
         * 容量を超えたら先頭（最も古いデータ）から落とすMap
         */
        public static final LinkedHashMap<String, Long> sMap = new LinkedHashMap<>();

        /**
         * 直近のロード有効期限
         */
        public static final long LIMIT_TIME_MS = 2000L;

        /**
         * Example: a URL recorded at t=1000 ms gives true at t=2500, because 1500 < 2000. At
         * t=3000 it gives false, because 2000 is not below the limit.
         */
        synchronized static public boolean isRecentLoadedUrl(String imageUrl) {

            Long loaded_time = sMap.get(imageUrl);
            if (loaded_time == null) {
                return false;
            }

            long elapsed = System.currentTimeMillis() - loaded_time;
            return elapsed < LIMIT_TIME_MS;
        }

        /**
         * put on an existing key updates its time but keeps its insertion position, so eviction
         * follows first insertion. When an eleventh key arrives, the iterator removes only the
         * oldest entry and the loop then breaks.
         */
        synchronized static public void setRecentLoadedUrl(String imageUrl) {

            sMap.put(imageUrl, System.currentTimeMillis());

            // 上限を超えたら古い順に削除
            if (sMap.size() > PRESERVE_SIZE) {
                for (Iterator<String> it = sMap.keySet().iterator(); it.hasNext(); ) {
                    it.next();
                    it.remove();
                    break;
                }
            }
        }
    }

    @Override
    public void onPostExecute(Bitmap result) {
        try {

            // Recorded before the listener runs, so the URL is marked even for a null result or a
            // listener that throws. Listener exceptions are caught and logged here.
            ImageLoadedUrlQueue.setRecentLoadedUrl(mImageUrl);

            mAfterLoadLogic.onAfterLoad(result);

        } catch (Throwable e) {

            MyLog.i(e);
        }
    }
}
