/*
 * Downloads an image or video from a URL in the background, saves it through
 * ImageDumpUtil.downloadAndSaveTo, and shows the returned message as a toast. The two static
 * starters prepare the arguments before launching the task: a timestamp display name, a file
 * extension taken from the URL, and a MIME type. doInBackground rewrites only the URLs that
 * TwitterImageUrlUtil recognises before downloading.
 */
package com.zenratia.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.zenratia.util.ImageDumpUtil;
import com.zenratia.util.Mastodon4jExtensionKt;
import com.zenratia.util.TwitterImageUrlUtil;
import com.miderix.mastodon4j.api.entity.Attachment;

import java.net.URLConnection;
import java.util.Date;

import jp.quasatro.util.MyAsyncTask;
import jp.quasatro.util.MyLog;

public class ImageLoadDumpTask extends MyAsyncTask<String, Void, String> {

    public final Activity mActivity;
    public final String mUrl;
    public final String mMimeType;
    public final String mDisplayName;
    public final String mFilenameExt;

    public ImageLoadDumpTask(Activity activity, String url, String mimeType, String displayName, String filenameExt) {
        mActivity = activity;
        mUrl = url;
        mMimeType = mimeType;
        mDisplayName = displayName;
        mFilenameExt = filenameExt;
    }

    @SuppressLint("DefaultLocale")
    public static void startImageLoadDumpTask(Activity activity, String url) {
        final Date hoge = new Date();
        // Date.getYear counts from 1900 and getMonth from 0, hence the offsets. The name has the
        // form yyyyMMdd-HHmmss, so a time of 9:05:03 ends in -090503.
        final String displayName = String.format("%4d%02d%02d-%02d%02d%02d",
                hoge.getYear() + 1900,
                hoge.getMonth() + 1,
                hoge.getDate(),
                hoge.getHours(),
                hoge.getMinutes(),
                hoge.getSeconds());

        String mimeType;
        String filenameExt = MimeTypeMap.getFileExtensionFromUrl(url);

        final MimeTypeMap mtm = MimeTypeMap.getSingleton();
        // A known extension selects its MIME type; a missing or unknown one falls back to
        // image/jpeg with the extension jpg.
        if (filenameExt != null && mtm.hasExtension(filenameExt)) {
            mimeType = mtm.getMimeTypeFromExtension(filenameExt);
        } else {
            // dummy
            mimeType = "image/jpeg";
            filenameExt = "jpg";
        }

        MyLog.logMessage("mimeType detected: [" + mimeType + "], [" + filenameExt + "], url[" + url + "]");

        new ImageLoadDumpTask(activity, url, mimeType, displayName, filenameExt).parallelExecute();
    }

    @SuppressLint("DefaultLocale")
    public static void startVideoLoadDumpTask(Activity activity, Attachment attachment) {
        final Date hoge = new Date();

        // The URL comes from the attachment through actualUrl. The extension is used as parsed
        // from it, and the MIME type is guessed from the name.
        String url = Mastodon4jExtensionKt.actualUrl(attachment);

        String filenameExt = MimeTypeMap.getFileExtensionFromUrl(url);
        final String displayName = String.format("%4d%02d%02d-%02d%02d%02d",
                hoge.getYear() + 1900,
                hoge.getMonth() + 1,
                hoge.getDate(),
                hoge.getHours(),
                hoge.getMinutes(),
                hoge.getSeconds());
        final String mimeType = URLConnection.guessContentTypeFromName(url);

        new ImageLoadDumpTask(activity, url, mimeType, displayName, filenameExt).parallelExecute();
    }


    @Override
    public String doInBackground(String... params) {
        String url = mUrl;

        MyLog.debug("ImageLoadDumpTask: start [" + url + "]");

        // For URLs that TwitterImageUrlUtil recognises, the URL to fetch is replaced by the one it
        // derives; other URLs are fetched unchanged.
        if (TwitterImageUrlUtil.isTwitter3rdImageUrl(url)) {
            // Twitterの3rd画像の場合は元画像のURLを抽出してそこへアクセスする
            url = TwitterImageUrlUtil.getTwitter3rdActualImageUrl(url, true);
        }

        return ImageDumpUtil.downloadAndSaveTo(mActivity, url, mMimeType, mDisplayName, mFilenameExt);
    }

    @Override
    public void onPostExecute(String result) {
        // A null result shows no toast.
        if (result != null) {
            Toast.makeText(mActivity, result, Toast.LENGTH_LONG).show();
        }

        super.onPostExecute(result);
    }
}
