/*
 * Loads a bitmap for one image URL by trying three sources in turn: the shared in-memory
 * ImageCache keyed by mImageUrl, then a local cache file keyed by the resolved raw URL and the
 * shrink size, then a download or a read from a content or file URI. exec drives that order, and
 * execOnImageLoadListener reports the outcome with the remembered original size. Both methods work
 * on one instance's fields: the raw URL, resolved lazily once and reused; the -1 size sentinels;
 * and mCanceled. When either Twitter 3rd-provider original flag is set, the in-memory cache is
 * neither read nor written for this instance.
 */
package com.zenratia.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import build.outline.strings.util.LogMessages;

import com.google.android.gms.common.util.DeviceProperties;
import com.zenratia.ImageCache;
import com.zenratia.Stats;
import com.zenratia.TPConfig;
import com.zenratia.util.PerfLogManager;
import com.zenratia.util.StorageUtil;
import com.zenratia.util.TPUtil;
import com.zenratia.util.TwitterImageUrlUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import jp.quasatro.util.ImageUtil.LoadImageResult;
import jp.quasatro.util.MyLog;
import jp.quasatro.util.StringUtil;
import jp.quasatro.util.TkUtilException;

public class ImageLoadTaskDelegate {

    /**
     * Key for the in-memory ImageCache. It is also the input that getRawImageUrl turns into
     * mRawImageUrl.
     */
    public final String mImageUrl;
    public boolean mCanceled = false;
    /**
     * Resolved URL that is actually fetched and that names the local cache file. It stays null
     * until the first resolve, and doDownloadImage may rewrite it to a _bigger variant.
     */
    public String mRawImageUrl = null;
    /**
     * A value above zero makes downloads shrink to this square bound and is part of the cache file
     * name. Zero or less keeps the size, capped at getViewableImageMaxSize on decode.
     */
    public final int mShrinkedImageSize;
    /**
     * -1 means no size is known yet. saveOriginalImageSizeIfNotSet fills it only while it is -1,
     * but the decode paths overwrite it from the decode options.
     */
    public int mOriginalWidth = -1;
    public int mOriginalHeight = -1;

    public OnImageLoadListener mOnImageLoadListener = null;
    public ImageLoadCancelChecker mImageLoadCancelChecker = null;
    public long mStartTime;

    public boolean mDownloadOriginalImageFromTwitter3rdProviders = false;
    public boolean mPreferOriginalLocalCacheImageForTwitter3rdProviders = false;
    public boolean mOriginalLocalCacheImageLoaded = false;

    public ImageLoadTaskDelegate(int shrinkedImageSize, String imageUrl) {
        mShrinkedImageSize = shrinkedImageSize;
        mImageUrl = imageUrl;
    }

    public class DownloadResult {
        public boolean savedCacheFile = false;
        public Bitmap image = null;

        private DownloadResult() {}
    }

    /**
     * Skips the lookup entirely when an original-image flag is set, so a shrunk cached bitmap
     * cannot stand in for an original.
     */
    private Bitmap getImageCache() {
        // オリジナル画像やオリジナルローカルキャッシュ画像を使う場合はキャッシュにヒットさせない
        if (!mDownloadOriginalImageFromTwitter3rdProviders && !mPreferOriginalLocalCacheImageForTwitter3rdProviders) {
            // キャッシュヒットしたので終了
            Bitmap image = ImageCache.getImage(mImageUrl);
            if (image != null) {
                LogMessages.logWarn(LogMessages.newMessage("ImageLoadTaskForListView: 遅延後のキャッシュヒット["), mImageUrl, "]");
                saveOriginalImageSizeIfNotSet(image);
                return image;
            }
        }
        return null;
    }

    /**
     * Returns null both on a miss and on failure. Only a failed URL resolve sets mCanceled, which
     * is what stops exec before it downloads.
     */
    public Bitmap loadFromLocalImage(final Context in_context) {

        // for 3rd provider.
        if (mRawImageUrl == null) {
            if (resolveRawImageUrl(in_context)) {

                // 取得成功

            } else {

                // 画像URL取得失敗。ロード中断。
                mCanceled = true;
                return null;
            }
        }

        if(mRawImageUrl.startsWith("file://")){
            //: ローカルファイルそのものなので探索しない
            MyLog.trace("ローカルファイルそのものなので探索しない(投稿画像プレビュー)");
            
        }else {
            
            // ローカルキャッシュファイルがあったら読み込んで返す
            String cacheFilePath = getLocalImageCacheFilePath(in_context, mRawImageUrl, mShrinkedImageSize);
            
            // A cache file that is missing or older than its keep time counts as a miss here; it
            // is not deleted.
            if (isLocalImageCacheFileWithInKeepSec(cacheFilePath, mRawImageUrl)) {
                Bitmap cImage = doLoadImage(cacheFilePath);
                if (cImage != null) {
                    
                    // 画像のサイズを記憶
                    saveOriginalImageSizeIfNotSet(cImage);

                    return cImage;
                } else {

                    // 画像取得エラー。壊れているのであれば削除する。
                    if (cacheFilePath != null) {
                        // Removes a cache file that exists but does not decode, so the next
                        // attempt downloads again instead of failing on the same file.
                        File file = new File(cacheFilePath);
                        file.delete();
                    }

                    return null;
                }
            }
        }
        
        return null;
    }

    private void saveOriginalImageSizeIfNotSet(final Bitmap image) {
        if (mOriginalWidth == -1) {
            mOriginalWidth = image.getWidth();
            mOriginalHeight = image.getHeight();
        }
    }

    private Bitmap doLoadImage(final String cacheFilePath) {
        MyLog.trace(" image load task; load start : " + cacheFilePath);

        // Decodes with both dimensions capped at getViewableImageMaxSize. A file that is missing
        // or unreadable yields null, because loadLocalImageCacheFile swallows every Throwable.
        LoadImageResult downloadResult = loadLocalImageCacheFile(cacheFilePath);
        if (downloadResult == null) {
            return null;
        }

        Bitmap cImage = downloadResult.bitmap;
        // 画像のサイズを記憶
        mOriginalWidth = downloadResult.options.outWidth;
        mOriginalHeight = downloadResult.options.outHeight;

        if (!mDownloadOriginalImageFromTwitter3rdProviders && !mPreferOriginalLocalCacheImageForTwitter3rdProviders) {
            // [NO-CACHE]
            // オリジナル画像を使う場合はキャッシュにヒットさせない

            // オリジナルローカルキャッシュ画像を使う場合もキャッシュにヒットさせない

            MyLog.d("set image cache (from file) [" + mOriginalWidth + "x" + mOriginalHeight + "], [" + mImageUrl + "]");
            ImageCache.setImage(mImageUrl, cImage);
        }

        MyLog.traceElapsed(" image load task; load done [{elapsed}ms]", mStartTime);

        return cImage;
    }

    /**
     * Returns null when the app image cache directory is unavailable. getLocalImageCacheFile then
     * falls back to a temp file, and isLocalImageCacheFileWithInKeepSec reports a miss.
     */
    public static String getLocalImageCacheFilePath(final Context in_context, final String in_srcImageUrl, int shrinkedSize) {
        File cacheDir = StorageUtil.getInternalStorageAppImageCacheDirectoryAsFile(in_context);
        if(cacheDir==null) {
            return null;
        }

        String cacheFileKey = TPUtil.makeLocalImageCacheFilename(in_srcImageUrl, shrinkedSize);

        return cacheDir.getAbsolutePath() + "/" + cacheFileKey;
    }

    private Bitmap loadFromContentProvider(final Context in_context, String in_uriString) {

        Bitmap image = null;

        // content provider から画像バイナリを取得
        InputStream in = null;

        try {
            final BitmapFactory.Options options = new BitmapFactory.Options();

            // 画像URL(content://...)から InputStream を生成
            Uri imageUri = Uri.parse(in_uriString);
            // A resolver failure to open the URI surfaces as FileNotFoundException and is caught
            // below. A null stream is handled separately just after.
            ContentResolver conres = in_context.getContentResolver();
            in = conres.openInputStream(imageUri);

            if (in == null) {
                MyLog.error("decode error: cannot open input stream[" + in_uriString + "]");
                return null;
            }

            // 入力ストリームを生成して Bitmap に変換
            BufferedInputStream bis = new BufferedInputStream(in);
            Bitmap stream = BitmapFactory.decodeStream(bis, null, options);

            if(stream==null) {
                MyLog.error("decode error");
                return null;
            }

            // Applies the EXIF orientation of the source URI so that photos from a gallery show
            // upright.
            image = DeviceProperties.rotateByExif(stream, in_context, imageUri, null);
            
        } catch (FileNotFoundException e) {
            MyLog.logThrowable(e);
            return null;
        } catch (NullPointerException e) {
            MyLog.logThrowable(e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // クローズに失敗した場合は画像を返さない
                    MyLog.logThrowable(e);
                    // Returning from finally discards an image already decoded, so a failed close
                    // makes the whole load fail.
                    return null;
                }
            }
        }
        
        return image;
    }

    /**
     * Caches the resolved URL in the field, so later calls reuse it and do not resolve again. A
     * null result leaves the field null, and the next call tries again.
     */
    private boolean resolveRawImageUrl(final Context in_context) {
        if (mRawImageUrl != null) {
            // 既に解決済み
            return true;
        }

        mRawImageUrl = getRawImageUrl(in_context);

        if (mRawImageUrl == null) {
            return false;
        }

        return true;
    }

    private Bitmap doDownloadImage(Context in_context) {
        if (mRawImageUrl == null) {
            if (resolveRawImageUrl(in_context)) {
                
                // 取得成功
                
            }else {
                
                // 画像URL取得失敗。ロード中断。
                mCanceled = true;
                return null;
            }
        }
        
        MyLog.d(" image load task; download start : " + mRawImageUrl);

        if (mOnImageLoadListener != null) {
            // Fires only when cache and local file both missed, just before any network or
            // provider access.
            mOnImageLoadListener.onBeforeDownload();
        }

        try {

            // インターネット接続し、ファイルの内容を Bitmap に変換する
            ++Stats.sNetworkConnections;
            DownloadResult downloadResult;
            try {
                
                downloadResult = doDownloadImageFromRawImageUrl(in_context);
                
            }catch (FileNotFoundException e) {
                
                // オリジナル解像度のプロフィールアイコンが取得できない場合は _bigger で再取得する
                if(mRawImageUrl.contains("://pbs.twimg.com/profile_images/")
                        && !mRawImageUrl.contains("_bigger.")
                        && !mRawImageUrl.contains("_mini.")) {
                    // まだ _bigger や _mini ではないので _bigger に変換
                    String rawImageUrl = twitterImageUrlToResizedURL(mRawImageUrl, "_bigger");
                    MyLog.info("Twitterオリジナル解像度アイコンの取得に失敗したので _bigger に差し替える [" + mRawImageUrl + "] -> [" + rawImageUrl + "]");
                    mRawImageUrl = rawImageUrl;
                    downloadResult = doDownloadImageFromRawImageUrl(in_context);
                    
                }else {
                    // _bigger や _mini ならそのまま例外を投げる
                    throw(e);
                }
            }

            // bitmap生成完了
            if(downloadResult==null){
                // A null here means the source gave no bitmap. Nothing is cached or saved, and
                // exec returns null.
                return null;
            }

            if(mShrinkedImageSize>0) {
                // 縮小サイズが指定されている場合はサイズを縮小する
                downloadResult.image = DeviceProperties.shrink(downloadResult.image, mShrinkedImageSize, mShrinkedImageSize);
            }

            // ----------------------------------------------------------------------
            // オンメモリキャッシュに追加
            // ----------------------------------------------------------------------
            if(!mDownloadOriginalImageFromTwitter3rdProviders && !mPreferOriginalLocalCacheImageForTwitter3rdProviders) {
                if (!mRawImageUrl.startsWith("file://")) {
                    MyLog.d("set image cache (from file) [" + mOriginalWidth + "x" + mOriginalHeight + "], [" + mImageUrl + "]");
                    ImageCache.setImage(mImageUrl, downloadResult.image);
                } else {
                    MyLog.trace("do not set image cache (local file)[" + mImageUrl + "]");
                }
            }else {
                // [NO-CACHE]
                // [NO-LOCAL-CACHE]
                // オリジナル画像を使う場合はキャッシュにヒットさせない
                // オリジナルローカルキャッシュ画像を使う場合もキャッシュにヒットさせない
                MyLog.trace("do not set image cache (original image)[" + mImageUrl + "]");
            }
            MyLog.debugElapsed(" image load task; download done [{elapsed}ms]", mStartTime);

            // ----------------------------------------------------------------------
            // キャッシュファイルとして保存
            // ----------------------------------------------------------------------
            // doDownloadImageFromRawImageUrl() で保存済みの場合はスキップ
            if(!downloadResult.savedCacheFile && !mRawImageUrl.startsWith("file://") && !mRawImageUrl.startsWith("content://")) {
                MyLog.d(" save to local cache file");
                DeviceProperties.saveBitmapToFile(TPUtil.makeLocalImageCacheFilename(mRawImageUrl, mShrinkedImageSize),
                        downloadResult.image, in_context);
                MyLog.debugElapsed(" save to local cache file done [{elapsed}ms]", mStartTime);
            }

            // Covers the paths that did not record a size while decoding, such as content URIs,
            // local files and direct downloads. It reads the size after shrinking, so those paths
            // report the shrunk size.
            saveOriginalImageSizeIfNotSet(downloadResult.image);

            MyLog.debugElapsed(" saved original size [{elapsed}ms]", mStartTime);
            
            // 完了
            return downloadResult.image;

        } catch (MalformedURLException e) {
            MyLog.errorWithThrowable(" doDownloadImage, error, MalformedURLException[" + mRawImageUrl + "]",
                    e);
            return null;
        } catch (TkUtilException e) {
            MyLog.errorWithThrowable(" doDownloadImage, error, TkUtilException[" + mRawImageUrl + "]", e);
            return null;
        } catch (IOException e) {
            MyLog.errorWithThrowable(" doDownloadImage, error, IOException[" + mRawImageUrl + "]", e);
            return null;
        } catch (Throwable e) {
            MyLog.errorWithThrowable(" doDownloadImage, error, Throwable[" + mRawImageUrl + "]", e);
            return null;
        } finally {
            Stats.incClosedNetworkConnections();
        }
    }

    /**
     * Throws only for URL construction, temp-file creation or the retry-worthy
     * FileNotFoundException. Other failures come back as null so that doDownloadImage can tell
     * them apart.
     */
    private DownloadResult doDownloadImageFromRawImageUrl(final Context context) throws IOException {
        DownloadResult result = new DownloadResult();

        // for content provider
        if (mRawImageUrl.startsWith("content://")) {
            result.image = loadFromContentProvider(context, mRawImageUrl);
            if (result.image == null) {
                return null;
            }

        } else {

            // Built before the scheme check. A malformed remote or file URL throws
            // MalformedURLException, which doDownloadImage catches.
            URL imageUrl = new URL(mRawImageUrl);
            
            if(mRawImageUrl.startsWith("file://")){
                //: ローカルファイル
                result.image = loadLocalFile(context, imageUrl.getPath());
                if (result.image == null) {
                    MyLog.warn(" downloadImage, local file load failed[" + mRawImageUrl + "]");
                    return null;
                }
                
            }else {
                //: リモートファイル
                
                // バイナリキャッシュファイルに保存されていたらそれを返す
                // 確保できなかったら一時ファイルで進める
                File localFile = getLocalImageCacheFile(context, mRawImageUrl, mShrinkedImageSize);
                if (localFile != null) {
                    // Example: with mShrinkedImageSize 0 the decode bound is 2048x2048, and with
                    // 120 it is 120x120.
                    int maxWidth = mShrinkedImageSize <= 0 ? getViewableImageMaxSize() : mShrinkedImageSize;
                    int maxHeight = mShrinkedImageSize <= 0 ? getViewableImageMaxSize() : mShrinkedImageSize;
                    // The cache file, or the temp fallback, is handed to loadImage together with
                    // the URL. A non-null result is taken as already stored there, so
                    // doDownloadImage does not save it again.
                    LoadImageResult loadImageResult = DeviceProperties.loadImage(mRawImageUrl, localFile, maxWidth, maxHeight);
                    if (loadImageResult != null) {
                        result.image = loadImageResult.bitmap;

                        // 画像のサイズを記憶
                        mOriginalWidth = loadImageResult.options.outWidth;
                        mOriginalHeight = loadImageResult.options.outHeight;
                    }
                    // ローカルファイルに保存しているので、再度保存する必要なし
                    if(loadImageResult!=null) {
                        result.savedCacheFile = true;
                    }
                } else {
                    // Reached only when there is neither a cache path nor a context for a temp
                    // file, so the bitmap is fetched without a file behind it.
                    result.image = DeviceProperties.downloadBitmap(mRawImageUrl);
                }

                if (result.image == null) {
                    MyLog.warn(" downloadImage, failed[" + mRawImageUrl + "]");
                    return null;
                }
            }
        }
        
        return result;
    }

    /**
     * Despite the name, the keep time from getKeepSec is in milliseconds. A file counts as fresh
     * when now is before lastModified plus that keep time. With a one-day duration, a hash
     * starting with '8' keeps the file exactly 86400000 ms after it was last written.
     */
    public static boolean isLocalImageCacheFileWithInKeepSec(String cacheFilePath, String imageUrl) {
        if (cacheFilePath == null) {
            return false;
        }

        File cacheFile = new File(cacheFilePath);
        final long now = System.currentTimeMillis();
        // The keep offset comes from the hex digest of the URL, so a given image always gets the
        // same keep time.
        final long keepSec = getKeepSec(StringUtil.toHexDigest(imageUrl));
        if (cacheFile.exists() && now < cacheFile.lastModified() + keepSec) {
            // ファイルがあり、keepSec 以内に更新されたとみなされるものであればOK
            MyLog.trace(" use localfile [" + now + "][" + cacheFile.lastModified() + "][" + cacheFilePath + "]");
            return true;
        }
        return false;
    }

    /**
     * Spreads expiry per image by the first hex digit of the hash, so entries cached together do
     * not all expire at once. Worked numbers: digit '0' gives 0 * 86400 / 16 - 43200 = -43200, '8'
     * gives 0, 'f' gives 81000 - 43200 = 37800. The offset is converted to milliseconds and added
     * to the day count in milliseconds. The hash must start with a hex digit, or parseInt throws.
     */
    public static long getKeepSec(final String hashString) {
        // ハッシュ値の先頭の16進数1桁を使用して案分
        // この画像の保持時間は案分した上で、基準時間を加える
        final long l = Integer.parseInt(hashString.substring(0, 1), 16) * 86400 / 16 - 43200;
        // The long literal makes the day product use long arithmetic, so a large day count does
        // not overflow int.
        return TPConfig.imageCacheDurationDay * 86400000L + l * 1000L;
    }

    private String twitterImageUrlToResizedURL(final String originalUrl, String sizeCharactor) {

        if (originalUrl != null) {
            // Inserts the suffix before the last dot, as in "a.jpg" to "a_bigger.jpg". The URL
            // must contain a dot, or substring gets -1 and throws.
            final int lastReservePos = originalUrl.lastIndexOf(".");
            final StringBuilder builder = LogMessages.newMessage(originalUrl.substring(0, lastReservePos) + sizeCharactor);
            builder.append(originalUrl.substring(lastReservePos));
            final String smallSizeImageUrl = builder.toString();
            return smallSizeImageUrl;
        }

        return null;
    }

    /**
     * Counts an open local file access and always counts it closed in finally, whether the decode
     * succeeds, returns null or throws.
     */
    public static LoadImageResult loadLocalImageCacheFile(String cacheFilePath) {
        try {
            ++Stats.sLocalAccessingFiles;

            int maxSize = getViewableImageMaxSize();
            LoadImageResult downloadResult = DeviceProperties.loadImageFile(new File(cacheFilePath), maxSize, maxSize);

            // キャッシュがみつかった
            if (downloadResult != null) {
                return downloadResult;
            }
        } catch (Throwable e) {
            MyLog.logThrowable(e);
        } finally {
            Stats.incClosedLocalAccessingFiles();
        }
        return null;
    }

    public static File getLocalImageCacheFile(final Context in_context, final String in_srcImageUrl, int shrinkedSize)
            throws IOException {
        
        String filePath = getLocalImageCacheFilePath(in_context, in_srcImageUrl, shrinkedSize);
        if (filePath != null) {
            // キャッシュファイルのパスが得られればそれを使用する
            return new File(filePath);
            
        }else if (in_context != null) {
            // 一時ファイルで対応
            return File.createTempFile("image", "", in_context.getCacheDir());
        }

        return null;
    }

    private Bitmap loadLocalFile(final Context in_context, String inLocalFilePath) {
        // ファイルパスのみが送られてくるので uri と path を構築する
        Bitmap curImage = BitmapFactory.decodeFile(inLocalFilePath);
        // Only a plain path is passed in, so the Uri is built from that path and the path is also
        // given to rotateByExif.
        Uri loadUri    = Uri.parse(inLocalFilePath);
        
        return DeviceProperties.rotateByExif(curImage, in_context, loadUri, inLocalFilePath);
    }

    public String getRawImageUrl(final Context in_context) {
        // URLs that are not Twitter 3rd-provider URLs are fetched as they are.
        if(!TwitterImageUrlUtil.isTwitter3rdImageUrl(mImageUrl)) {
            return mImageUrl;
        }

        String url = null;
        if(mPreferOriginalLocalCacheImageForTwitter3rdProviders){
            // Twitterサービスかつローカルキャッシュ画像を使う設定の場合

            // オリジナルURLを作成
            url = TwitterImageUrlUtil.getTwitter3rdActualImageUrl(mImageUrl, true);
            if(url==null) {
                url = mImageUrl;
            }

            // ローカルキャッシュ画像を確認
            final String cacheFilePath = getLocalImageCacheFilePath(in_context, url, mShrinkedImageSize);
            // Null here makes the caller set mCanceled, because without a cache directory this
            // mode cannot check for the original.
            if(cacheFilePath==null) {
                return null;
            }
            // Only checks that the file exists, not its keep time. A stale original still counts
            // as a hit and sets mOriginalLocalCacheImageLoaded.
            boolean hit = new File(cacheFilePath).exists();
            if(hit) {
                LogMessages.logInfo("use original cache[", url, "]");
                mOriginalLocalCacheImageLoaded = true;
            }else {
                LogMessages.logInfo("no original cache: use small size[", url, "]");
                url = TwitterImageUrlUtil.getTwitter3rdActualImageUrl(mImageUrl, false);
            }

        }else {
            // 通常はURLを変換する
            url = TwitterImageUrlUtil.getTwitter3rdActualImageUrl(mImageUrl, mDownloadOriginalImageFromTwitter3rdProviders);
        }

        if(url==null) {
            MyLog.error(LogMessages.newMessage("サードパーティの画像URL取得失敗 [").append(mImageUrl).append("]").toString());
            return null;
        }

        // Checked after URL conversion. A cancel at this point returns null, which the caller
        // treats as a failed resolve and so sets mCanceled.
        if (isImageLoadCanceled()) {
            MyLog.trace("ImageLoadTaskForListView: load canceled(画像URL変換後)");
            return null;
        }

        return url;
    }

    public static int getViewableImageMaxSize() {
        // One bound used for both width and height whenever no shrink size is set.
        return 2048;
    }

    public void setOnImageLoadListener(OnImageLoadListener listener) {
        mOnImageLoadListener = listener;
    }

    public interface OnImageLoadListener {
        void onBeforeDownload();

        /**
         * The sizes may still be -1 when no bitmap was decoded.
         */
        void onAfterLoaded(boolean success, int originalWidth, int originalHeight);
    }

    /**
     * The start time is stored before anything else, so that every elapsed-time log in the later
     * steps measures from startedAt.
     */
    public Bitmap exec(Context context, PerfLogManager.LogItem logItem, long startedAt) {

        mStartTime = startedAt;

        if (context == null) {
            mCanceled = true;
            return null;
        }

        /*
         * 既存のbitmapを透過的に取得
         * 他の画像タスクによるキャッシュ登録があるかもしれないので
         * タスク開始時に再チェック
         */
        Bitmap image = getImageCache();
        if (image != null) {
            return image;
        }
        
        // 途中経過を記録
        PerfLogManager.LogItem.addEvent(logItem, "F");

        // ローカルファイルがある場合は読み込む
        image = loadFromLocalImage(context);

        if (image != null) {
            return image;
        }

        // キャンセルチェック
        if (mCanceled) {
            return null;
        }
        
        // 途中経過を記録
        PerfLogManager.LogItem.addEvent(logItem, "N");

        // ネットワークアクセスする
        image = doDownloadImage(context);

        if (image != null) {
            return image;
        }

        // Clears the flag before returning null, so a caller reading mCanceled after a failed
        // download sees false, even when the URL resolve inside doDownloadImage had set it.
        mCanceled = false;
        return null;
    }

    public void execOnImageLoadListener(Bitmap image) {

        // 画像を処理してリスナーに渡す
        if (mOnImageLoadListener != null) {
            mOnImageLoadListener.onAfterLoaded(image != null, mOriginalWidth, mOriginalHeight);
        }
    }

    public interface ImageLoadCancelChecker {
        boolean isCanceled();
    }

    public boolean isImageLoadCanceled() {
        // Without a checker the load is never treated as canceled.
        return mImageLoadCancelChecker != null && mImageLoadCancelChecker.isCanceled();
    }
}
