/*
 * Recognises links to Twitter media and third-party image and video hosts, turns them into direct
 * image addresses, and sorts them into still images or movies. isTwitter3rdImageUrl says whether a
 * link is handled. getTwitter3rdActualImageUrl rewrites it into a preview or full-size image URL.
 * getTwitter3rdMovieUrlType_NonBlocking classifies it by pattern alone.
 * startTwitter3rdMovieUrlCheckTask answers at once from that classification when it can; otherwise
 * it runs Twitter3rdMovieUrlCheckTask, which downloads pages, JSON or headers (caching some in the
 * app cache directory) to find a playable URL and reports it with its final type through
 * Twitter3rdMovieUrlCheckResultInterface. In each method the pattern checks run in a fixed order
 * and the first match decides.
 */
package com.zenratia.util;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.common.util.DeviceProperties;
import com.zenratia.AppBase;
import com.zenratia.ui.ImageLoadTaskDelegate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Locale;

import jp.quasatro.util.MyAsyncTask;
import jp.quasatro.util.MyLog;
import jp.quasatro.util.StringUtil;
import jp.quasatro.util.TkConfig;
import jp.quasatro.util.TkUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static or a nested type, so no state is shared outside each task instance.
 */
public class TwitterImageUrlUtil {

    /**
     * Twitter 3rd party パターンの画像URLか否かを判定する。
     *
     * @param str 判定対象文字列
     */
    public static boolean isTwitter3rdImageUrl(String str) {
        // A null string is treated as not an image link.
        if (str == null) {
            return false;
        }

        // http://pbs.twimg.com/media/D-qKX8uVsAA9Qbn.jpg
        if (str.contains(".twimg.com/media/")) {
            return true;
        }

        if (str.startsWith("http://p.twipple.jp/")) {    // http://p.twipple.jp/NwPeI
            return true;
        }
        if (str.startsWith("http://twitpic.com/")) {        // http://twitpic.com/bqj4e2
            return true;
        }
        if (str.contains("://moby.to/")
                && str.matches("^https?://moby.to/([0-9a-z]+)$")) { //  http://moby.to/n9oe4q
            return true;
        }
        if (str.startsWith("http://img.ly/")) {        // http://img.ly/"+targetId
            return true;
        }

        // instagram
        if (str.contains("://www.instagram.com/p/")
                || str.contains("://instagram.com/p/")
                || str.contains("://instagr.am/p/")) {  // https://www.instagram.com/p/pjiA4NKb3f/
            return true;
        }

        // photozou
        if (str.startsWith("http://photozou.jp/photo/show/")
                || str.startsWith("https://photozou.jp/photo/show/")) {  // http://photozou.jp/photo/show/545578/161252416
            return true;
        }

        if (str.contains("://gyazo.com/")
                && str.matches("^https?://gyazo.com/([0-9a-z]+)$")) { // http://gyazo.com/83178a3730b74e261dba0b8a7b78b53a
            return true;
        }

        if (str.contains("://yfrog.com/")
                && str.matches("^https?://yfrog.com/([0-9a-z]+)$")) { // http://yfrog.com/nssr3apjlert
            return true;
        }

        // dropbox
        if (str.contains("://www.dropbox.com/")
                && str.matches("^https?://www.dropbox.com/s/.*(png|jpg)$")) {
            return true;
        }

        // vine
        if (str.contains("://vine.co/")
                && str.matches("^https?://vine.co/v/([0-9a-zA-Z]+)$")) {
            return true;
        }

        // miil
        if (str.contains("://miil.me/")
                && str.matches("^https?://miil\\.me/p/[a-zA-Z0-9]+$")) {
            return true;
        }

        // movapic
        if (str.contains("://movapic.com/")
                && str.matches("^https?://movapic.com/pic/[a-zA-Z0-9]+$")) {
            return true;
        }

        // ow.ly
        if (str.contains("://ow.ly/")
                && str.matches("^https?://ow\\.ly/i/([a-zA-Z0-9]+)$")) {
            return true;
        }

        // imgur
        if (str.contains("://imgur.com/")
                && str.matches("^https?://imgur\\.com/r/aww/([a-zA-Z0-9]+)$")) {
            return true;
        }

        // youtube
        if (str.matches("^https?://(www\\.youtube\\.com/watch\\?.*v=|m\\.youtube\\.com/watch\\?.*v=|youtu\\.be/)([\\w-]+).*")) {
            return true;
        }

        // ニコニコ動画
        if (str.matches("^https?://(www\\.nicovideo\\.jp/watch|nico\\.ms)/sm(\\d+)")) {
            return true;
        }

        // *.jpg といった直リンク
        {
            String path = Uri.parse(str).getPath().toLowerCase(Locale.US);
            if (path.endsWith(".jpg")
                    || path.endsWith(".jpeg")
                    || path.endsWith(".png")
                    || path.endsWith(".gif")) {
                return true;
            }
        }

        return false;
    }

    /**
     *
     * @param str 文字列
     * @param isPreview プレビュー or 詳細
     * @return 実際の画像URL
     */
    public static String getTwitter3rdActualImageUrl(String str, boolean isPreview) {
        // Null input maps to null, the same value returned when no pattern matches.
        if (str == null) {
            return null;
        }

        MyLog.debug("getTwitter3rdActualImageUrl[" + str + "]");

        // http://pbs.twimg.com/media/D-qKX8uVsAA9Qbn.jpg:large
        if (str.contains(".twimg.com/media/")) {
            MyLog.debug("getTwitter3rdActualImageUrl: twitter.twimg");
            return (str + (isPreview ? ":small" : ":large"));
        }

        // http://p.twipple.jp/NwPeI
        {
            // The captured ID is appended to one of three show paths. Previews use "large" when
            // AppBase.sMemoryClass exceeds 128 (for example 192) and "thumb" at 128 or below; the
            // detail view always uses "orig".
            String targetId = StringUtil.findFirstGroup("^http://p\\.twipple\\.jp/([0-9a-zA-Z]+)$", str, null);
            if (targetId != null) {
                MyLog.debug("getTwitter3rdActualImageUrl: twipple.jp");
                if (isPreview) {
                    if (AppBase.sMemoryClass > 128) {
                        return "http://p.twpl.jp/show/large/"+targetId;
                    }
                    else {
                        return "http://p.twpl.jp/show/thumb/"+targetId;
                    }
                }
                else {
                    return "http://p.twpl.jp/show/orig/"+targetId;
                }
            }
        }

        // twitpic
        {
            // Twitpic here, like img.ly below, builds "show/full/<id>" for the detail view and
            // "show/thumb/<id>" for previews without any network access.
            String targetId = StringUtil.findFirstGroup("^http://twitpic.com/([0-9a-zA-Z]+)", str, null);
            if (targetId != null) {
                MyLog.debug("getTwitter3rdActualImageUrl: twitpic.com");
                StringBuilder sb = new StringBuilder();
                if (!isPreview) {
                    return sb.append("http://twitpic.com/show/full/").append(targetId).toString();
                } else {
                    return sb.append("http://twitpic.com/show/thumb/").append(targetId).toString();
                }
            }
        }

        // moby.to
        {
            // Only whether the pattern yields a group matters here; the original URL is kept and
            // gets ":thumbnail" or ":medium" appended.
            if (StringUtil.findFirstGroup("^https?://moby.to/([0-9a-z]+)$", str, null) != null) {
                MyLog.debug("getTwitter3rdActualImageUrl: moby.to");
                return (str + (isPreview? ":thumbnail" : ":medium"));
            }
        }

        // img.ly
        {
            String targetId = StringUtil.findFirstGroup("^http://img.ly/([0-9a-zA-Z]+)", str, null);
            if (targetId != null) {
                MyLog.debug("getTwitter3rdActualImageUrl: img.ly");
                StringBuilder sb = new StringBuilder();
                if (!isPreview) {
                    return sb.append("http://img.ly/show/full/").append(targetId).toString();
                } else {
                    return sb.append("http://img.ly/show/thumb/").append(targetId).toString();
                }
            }
        }

        // instagram
        if (str.contains("://www.instagram.com/p/")
                || str.contains("://instagram.com/p/")
                || str.contains("://instagr.am/p/")) {  // https://www.instagram.com/p/pjiA4NKb3f/
            MyLog.debug("getTwitter3rdActualImageUrl: instagram");
            if (!isPreview) {
                return new StringBuilder(str).append(str.endsWith("/") ? "" : "/").append("media/?size=l").toString();
            }
            return new StringBuilder(str).append(str.endsWith("/") ? "" : "/").append("media/?size=t").toString();
        }

        // photozou
        {
            // http://photozou.jp/photo/show/545578/161252416
            //  -> https://photozou.jp/p/img/544077?photo_only=1 -> 本画像
            //  -> http://photozou.jp/p/thumb/544077?photo_only=1 -> サムネ

            String targetId = StringUtil.findFirstGroup("^https?://photozou.jp/photo/show/[0-9]+/([0-9]+)$", str, null);
            if (targetId != null) {
                MyLog.debug("getTwitter3rdActualImageUrl: photozou.jp");
                StringBuilder sb = new StringBuilder();
                if (!isPreview) {
                    return sb.append("http://photozou.jp/p/img/").append(targetId).toString();
                } else {
                    return sb.append("http://photozou.jp/p/thumb/").append(targetId).toString();
                }
            }
        }

        // gyazo
        {
            String targetId = StringUtil.findFirstGroup("^https?://gyazo.com/([0-9a-z]+)$", str, null);
            if (targetId != null) {
                MyLog.debug("getTwitter3rdActualImageUrl: gyazo.com");
                StringBuilder sb = new StringBuilder();
                if (!isPreview) {
                    return sb.append("http://gyazo.com/")
                            .append(targetId)
                            .append(".png")
                            .toString();
                } else {
                    return sb.append("http://gyazo.com/")
                            .append("thumb/")
                            .append(targetId)
                            .append(".png")
                            .toString();
                }
            }
        }

        // yfrog
        {
            // http://yfrog.com/nssr3apjlert
            //  -> http://twitter.yfrog.com/nssr3apjlert:iphone -> サムネ
            //  -> http://twitter.yfrog.com/nssr3apjlert:medium -> 本画像

            if (StringUtil.findFirstGroup("^https?://yfrog.com/([0-9a-z]+)$", str, null) != null) {
                // Uses the same suffix approach as moby.to: ":iphone" for a preview and ":medium"
                // otherwise.
                MyLog.debug("getTwitter3rdActualImageUrl: yfrog.com");
                return (str + (isPreview ? ":iphone" : ":medium"));
            }
        }

        // dropbox
        {
            // http://www.dropbox.com/s/<id>/<name>.jpg
            // -> 直リンだとHTMLなのでそこからタグで置換する
            if (str.matches("^https?://www.dropbox.com/s/.*(png|jpg)$")) {
                // Unlike the branches above, this one calls TkUtil.downloadText and waits for it
                // on the calling thread; isPreview is ignored. It must precede the direct-link
                // check, because these URLs end in .png or .jpg and would otherwise come back
                // unchanged. A failed download gives null.
                String html = TkUtil.downloadText(str);
                if (html == null) {
                    return null;
                }

                // The image address is the first img src found after the preview-box div; if the
                // page lacks that markup, the result is null.
                String resultUrl = StringUtil.findFirstGroup("<div class=\"preview-box\".*?<img .*?src=\"(.*?)\"", html, null);
                return resultUrl;
            }
        }

        // vine
        {
            // http://vine.co/v/bJvmm8lRZQV
            // -> https://vine.co/v/bJvmm8lRZQV -> HTML
            // -> <meta property="og:image" content="...">
            // HTTPSにして取得し直す必要がある
            if (str.matches("^https?://vine.co/v/([0-9a-zA-Z]+)$")) {
                String html = TkUtil.downloadText(str.replaceFirst("http://", "https://"));
                if (html == null) {
                    return null;
                }
                String resultUrl = StringUtil.findFirstGroup("property=\"og:image\".*?content=\"(.*?)\"", html, null);
                if (resultUrl == null) {
                    resultUrl = StringUtil.findFirstGroup("property=og:image.*?content=(.*?)>", html, null);
                }
                return resultUrl;
            }
        }

        // miil
        {
            // http://miil.me/p/hZdI0fae9pJeqA19iYyj
            if (str.matches("^https?://miil\\.me/p/[a-zA-Z0-9]+$")) {
                if (!isPreview) {
                    // そのまま
                    return (str + ".jpg");
                }

                // 小さい方
                return (str + ".jpg" + "?" + "size=300");
            }
        }

        // movapic
        {
            // http://movapic.com/pic/201311290159478d4c030d94a4860072
            // http://image.movapic.com/pic/s_201311290159478d4c030d94a4860072.jpeg
            String targetId = StringUtil.findFirstGroup("^https?://movapic.com/pic/([a-zA-Z0-9]+)$", str, null);
            if (targetId != null) {
                MyLog.debug("getTwitter3rdActualImageUrl: movapic");
                return "http://image.movapic.com/pic/s_" + targetId + ".jpeg";
            }
        }

        // ow.ly
        {
            // http://ow.ly/i/4ntUQ
            // http://i.ow.ly/4ntUQ.jpg -> 小さい
            // http://ow.ly/i/4ntUQ/original -> 原本 ~img タグ
            // http://static.ow.ly/photos/normal/4ntUQ.jpg -> 推定

            String targetId = StringUtil.findFirstGroup("^https?://ow\\.ly/i/([a-zA-Z0-9]+)$", str, null);
            if (targetId != null) {
                MyLog.debug("getTwitter3rdActualImageUrl: ow.ly");
                StringBuilder sb = new StringBuilder();
                // Full size requires downloading the "/original" page and reading the src after
                // the imageWrapper class. A preview is built directly as
                // "static.ow.ly/photos/normal/<id>.jpg" with no network call.
                if (!isPreview) {
                    // ~imgタグが必要
                    String html = TkUtil.downloadText(sb.append("http://ow.ly/i/").append(targetId).append("/original").toString());
                    if (html == null) {
                        return null;
                    }

                    String resultUrl = StringUtil.findFirstGroup("class=\"imageWrapper\".*?src=\"(.*?)\"", html, null);
                    return resultUrl;
                } else {
                    // 推定
                    return sb.append("http://static.ow.ly/photos/normal/").append(targetId).append(".jpg").toString();
                }
            }
        }

        // imgur
        {
            // http://imgur.com/r/aww/G5tHf0b
            // http://i.imgur.com/G5tHf0bh.jpg -> 原本
            // http://i.imgur.com/G5tHf0bb.jpg -> サムネ

            String targetId = StringUtil.findFirstGroup("^https?://imgur\\.com/r/aww/([a-zA-Z0-9]+)$", str, null);
            if (targetId != null) {
                MyLog.debug("getTwitter3rdActualImageUrl: imgur.com");
                if (!isPreview) {
                    // 本画像
                    return "http://i.imgur.com/" + targetId + "h.jpg";
                }

                // サムネ
                return "http://i.imgur.com/" + targetId + "b.jpg";
            }
        }

        // Youtube
        {
            // http://www.youtube.com/watch?v=MBCR6w_oGmU
            // http://www.youtube.com/watch?v=_D5LJll-m2g&feature=share
            // http://www.youtube.com/watch?feature=player_embedded&v=2t2UiIuy_z0
            // http://m.youtube.com/watch?v=xxxxxxxxx&desktop_uri=%2Fwatch%3Fv%3Dxxxxxxxxx&gl=JP&hl=ja
            // http://youtu.be/qT74hBdGkgQ
            String targetId = StringUtil.findFirstGroup("^https?://www\\.youtube\\.com/watch\\?.*v=([\\w-]+).*", str, null);
            if (targetId == null) {
                targetId = StringUtil.findFirstGroup("^https?://m\\.youtube\\.com/watch\\?.*v=([\\w-]+).*", str, null);
            }
            if (targetId == null) {
                targetId = StringUtil.findFirstGroup("^https?://youtu\\.be/([\\w-]+).*", str, null);
            }
            if (targetId != null) {
                MyLog.debug("getTwitter3rdActualImageUrl: www.youtube.com");

                // http://i.ytimg.com/vi/<動画ID>/0.jpg
                return "http://i.ytimg.com/vi/"+targetId+"/0.jpg";
            }
        }

        // ニコニコ動画
        {
            // http://www.nicovideo.jp/watch/sm23169602
            // -> http://tn-skr3.smilevideo.jp/smile?i=23169602 -> サムネ
            // http://nico.ms/sm20172772
            String targetId = StringUtil.findFirstGroup("^https?://www\\.nicovideo\\.jp/watch/sm(\\d+)", str, null);
            if (targetId == null) targetId = StringUtil.findFirstGroup("^https?://nico\\.ms/sm(\\d+)", str, null);
            if (targetId != null) {
                MyLog.debug("getTwitter3rdActualImageUrl: www.nicovideo.jp or nico.ms");
                // サムネ
                // http://tn-skr1.smilevideo.jp/smile?i=41
                long id = Long.parseLong(targetId);
                // The server number is the ID modulo 4 plus 1, so it ranges from 1 to 4. For
                // example, 23169602 % 4 = 2, which gives "tn-skr3". The group holds only digits,
                // so parseLong receives a numeric string.
                long no = id % 4 + 1;
                return "http://tn-skr" + no + ".smilevideo.jp/smile?i=" + targetId;
            }
        }

        // *.jpg といった直リンク
        {
            // As a last resort, a link whose path ends in an image extension is already a direct
            // image and comes back unchanged for both sizes.
            String path = Uri.parse(str).getPath().toLowerCase(Locale.US);
            if (path.endsWith(".jpg")
                    || path.endsWith(".jpeg")
                    || path.endsWith(".png")
                    || path.endsWith(".gif")) {
                return str;
            }
        }

        return null;
    }

    /**
     *
     * @param url 判定対象URL
     * @return 判定したURL種別
     */
    public static Twitter3rdMovieUrlType getTwitter3rdMovieUrlType_NonBlocking(String url) {
        // Null is classified as a still image, which leads to the branch that needs no further
        // work.
        if (url == null) {
            return Twitter3rdMovieUrlType.IMAGE;
        }

        // vine 動画判定
        if (url.contains("://vine.co")) {
            // http://vine.co/v/bJvmm8lRZQV
            if (url.matches("^https?://vine.co/v/([0-9a-zA-Z]+)$")) {
                // Vine is tested first, so its page URLs are sent to the internal player path,
                // which the task resolves by scraping the page.
                return Twitter3rdMovieUrlType.MOVIE_INTERNAL_PLAYER;
            }
        }

        // Youtube
        {
            // http://www.youtube.com/watch?v=MBCR6w_oGmU
            // http://www.youtube.com/watch?v=_D5LJll-m2g&feature=share
            // http://www.youtube.com/watch?feature=player_embedded&v=2t2UiIuy_z0
            // http://m.youtube.com/watch?v=xxxxxxxxx&desktop_uri=%2Fwatch%3Fv%3Dxxxxxxxxx&gl=JP&hl=ja
            // http://youtu.be/qT74hBdGkgQ
            if (url.matches("^https?://(www\\.youtube\\.com/watch\\?.*v=|m\\.youtube\\.com/watch\\?.*v=|youtu\\.be/)([\\w-]+).*")) {
                // YouTube and Niconico links are not resolved further; the caller receives
                // EX_BROWSER together with the original URL.
                return Twitter3rdMovieUrlType.EX_BROWSER;
            }
        }

        // ニコニコ動画
        {
            // http://www.nicovideo.jp/watch/sm23169602
            // http://nico.ms/sm20172772
            if (url.matches("^https?://(www\\.nicovideo\\.jp/watch|nico\\.ms)/sm(\\d+)")) {
                return Twitter3rdMovieUrlType.EX_BROWSER;
            }
        }

        // This test runs on the whole URL, so it is case-sensitive and a query string after the
        // extension defeats it. It comes before the official-GIF and host checks.
        if (url.endsWith(".gif")) {
            return Twitter3rdMovieUrlType.MOVIE_INTERNAL_BROWSER;
        }

        // Twitter status photo pages are marked OFFICIAL_OLD_GIF, so the task downloads the page
        // and extracts its video source.
        if (isTwitterGifImageUrl(url)) {
            return Twitter3rdMovieUrlType.OFFICIAL_OLD_GIF;
        }

        // 上記以外で、アニメーションgif動画の可能性が高いもの
        if (url.startsWith("http://twitpic.com/")
                || (url.contains("://moby.to/") && url.matches("^https?://moby.to/([0-9a-z]+)$"))
                || url.contains("://instagram.com/p/")
                || url.contains("://instagr.am/p/")) {
            return Twitter3rdMovieUrlType.UNKNOWN;
        }

        // 静止画
        return Twitter3rdMovieUrlType.IMAGE;
    }

    public static boolean isTwitterGifImageUrl(String url) {
        // 旧式のGIFーMP4のURLかどうかを判定
        //    http://twitter.com/<user>/status/<id>/photo/1
        //    https://twitter.com/<user>/status/<id>/photo/1
        // ※HTTPとHTTPSの両方を受理する
        return url.contains("://twitter.com/") && url.matches("^https?://twitter\\.com/.*?/status/[0-9]+/photo.*");
    }

    // ==============================================================================
    // 3rd party URL -> MP4直リンク変換タスク -> 画像Loaderへ
    public static class Twitter3rdMovieUrlCheckTask extends MyAsyncTask<Void, Void, String> {

        /**
         * The context is used both for cache-file storage and for the progress dialog.
         */
        public final Context mContext;
        public final String mUrl;
        /**
         * Starts as UNKNOWN, is overwritten by the non-blocking classification when resolution
         * begins, and may be refined by each host helper. onPostExecute passes its final value to
         * the callback, so a helper that fails before assigning it leaves the classification in
         * place.
         */
        public Twitter3rdMovieUrlType mResult = Twitter3rdMovieUrlType.UNKNOWN;
        /**
         * May be null; onPostExecute checks it before calling it.
         */
        public final Twitter3rdMovieUrlCheckResultInterface mCallback;
        /**
         * Set only by getOfficialGifMP4Url and passed to the callback as playerRawData; it stays
         * null otherwise.
         */
        public String mMovieHtml;

        public Twitter3rdMovieUrlCheckTask(Context context, String url,
                                           Twitter3rdMovieUrlCheckResultInterface callback) {
            mContext = context;
            mUrl = url;
            mCallback = callback;
        }

        /**
         * Twitter 3rd party 動画MP4判定
         * <p>
         * Blocking しますのでバックグランドで実行すること。
         *
         * @return 変換後のMP4 URL
         */
        private String getTwitter3rdMovieUrl_Blocking(Context context, String url) {

            // The classification is repeated here rather than passed in, and its value becomes the
            // initial mResult. Types that need no lookup return at once: EX_BROWSER and
            // MOVIE_INTERNAL_BROWSER return the URL unchanged, and IMAGE returns null.
            mResult = getTwitter3rdMovieUrlType_NonBlocking(url);

            switch (mResult) {
                case EX_BROWSER:
                case MOVIE_INTERNAL_BROWSER:
                    return url;

                case OFFICIAL_OLD_GIF:
                    return getOfficialGifMP4Url(url);

                case IMAGE:
                    return null;

                case MOVIE_INTERNAL_PLAYER:
                case ANIMATED_GIF_OR_VIDEO:
                case UNKNOWN:
                    // The remaining types fall through to the host-specific lookups below, tried
                    // in order; a URL that matches none of them returns null with mResult
                    // unchanged.
                    break;
            }

            MyLog.debug("isTwitter3rdMovieUrl_Blocking[" + url + "]");

            // twitpic
            {
                String targetId = StringUtil.findFirstGroup("^http://twitpic.com/([0-9a-zA-Z]+)", url, null);
                if (targetId != null) {
                    return getTwitpicMovieUrl(targetId, url);
                }
            }

            // moby.to
            {
                if (StringUtil.findFirstGroup("^https?://moby.to/([0-9a-z]+)$", url, null) != null) {
                    return getMobytoMovieUrl(url);
                }
            }

            // instagram
            if (url.contains("://instagram.com/p/") || url.contains("://instagr.am/p/")) {
                // Only the instagram.com and instagr.am hosts are checked, the same ones the
                // classification marks UNKNOWN.
                return getInstagramMovieUrl(url);
            }

            // vine 動画判定
            if (url.contains("://vine.co")) {
                if (url.matches("^https?://vine.co/v/([0-9a-zA-Z]+)$")) {
                    // Vine URLs classified MOVIE_INTERNAL_PLAYER arrive here and are scraped for a
                    // stream URL.
                    return getVineMovieUrl(url);
                }
            }

            // 上記以外
            return null;
        }

        /**
         * TwitpicのMP4を取得する。
         *
         * @param targetId 画像ID
         * @return 存在すればMP4、なければnull
         */
        private String getTwitpicMovieUrl(String targetId, String url) {
            // Tries the local image cache first, then the Twitpic JSON API. mResult becomes
            // MOVIE_INTERNAL_BROWSER for an animated GIF and IMAGE otherwise.
            MyLog.debug("getTwitter3rdMovieUrl_Blocking: twitpic.com [" + url + "]");

            // 画像キャッシュディレクトリ内を検索する
            String cmdFilePath =
                    ImageLoadTaskDelegate.getLocalImageCacheFilePath(
                            mContext, getTwitter3rdActualImageUrl(url, false), 999);
            // The cache path is requested for the full-size Twitpic image URL with 999 passed in.
            // Only a path ending in "999" is used, and those three characters are removed to form
            // a base name; for example ".../abc999" becomes ".../abc".
            if (cmdFilePath != null && cmdFilePath.endsWith("999")) {
                String filePath = cmdFilePath.substring(0, cmdFilePath.length() - "999".length());
                MyLog.debug("getTwitter3rdMovieUrl_Blocking: url[" + url + "], path[" + filePath + "]");
                File file = new File(filePath);

                // 同名のファイル
                FilenameFilter filenameFilter = TPUtil.getFileRegexFilter(file.getName() + ".+");
                // Files in the same directory whose names start with that base name and have at
                // least one more character are matched, and the first one listed is inspected.
                File[] fl = new File(file.getParent()).listFiles(filenameFilter);
                if (fl.length >= 1) {
                    File targetFile = fl[0];
                    // A cached animated GIF returns the full Twitpic URL as playable in the
                    // internal browser. A cached still sets IMAGE and returns null without any
                    // network access.
                    boolean isAnimGif = TPUtil.isAnimationGifFile(targetFile);
                    MyLog.debug("getTwitter3rdMovieUrl_Blocking: url["+url+"], file["+targetFile.getAbsolutePath()+"], isGif["+isAnimGif+"]");
                    if (isAnimGif) {
                        mResult = Twitter3rdMovieUrlType.MOVIE_INTERNAL_BROWSER;
                        return "http://twitpic.com/show/full/" + targetId;
                    }
                    mResult = Twitter3rdMovieUrlType.IMAGE;
                    return null;
                }
                // else キャッシュがないので Twitpic API を使って取得する
            }

            // http://api.twitpic.com/2/media/show.json?id=5rhfq
            String apiUrl = "http://api.twitpic.com/2/media/show.json?id=" + targetId;
            // The API response is cached under a name derived from the API URL, so a repeat lookup
            // of the same ID reads the file instead of downloading it.
            String jsonText = loadCacheFileOrDownload("twitpic_show_" + StringUtil.toCacheFileKey(apiUrl) + ".json", apiUrl);
            if (jsonText == null) {
                return null;
            }
            try {
                JSONObject json = new JSONObject(jsonText);
                // optString yields an empty string when "type" is absent, which leads to the IMAGE
                // branch; only "gif" counts as a movie. A parse error returns null and leaves
                // mResult as the classification set it.
                String type = json.optString("type");
                if ("gif".equals(type)) {
                    mResult = Twitter3rdMovieUrlType.MOVIE_INTERNAL_BROWSER;
                    return "http://twitpic.com/show/full/" + targetId;
                }

                // gif以外の場合
                mResult = Twitter3rdMovieUrlType.IMAGE;
                return null;
            } catch (JSONException e) {
                MyLog.logException(e);
                return null;
            }
        }

        /**
         * キャッシュファイルがあれば読み込み、
         * なければURLから取得してキャッシュファイルに保存する。
         *
         * @return 読み込んだ文字列、取得できなければnull
         */
        private String loadCacheFileOrDownload(String cacheFileName, String url) {
            // キャッシュファイルの確認
            File cacheDir = StorageUtil.getInternalStorageAppCacheDirectoryAsFile(mContext);
            File cacheFile = new File(cacheDir, cacheFileName);
            String htmlText = null;
            try {
                // A cache file, once present, is returned whatever its age. Read errors, including
                // OutOfMemoryError, are logged and treated as a cache miss.
                if (cacheFile.exists()) {
                    htmlText = DeviceProperties.readStreamAsString(new FileInputStream(cacheFile));
                }
            } catch (OutOfMemoryError | FileNotFoundException e) {
                MyLog.logException(e);
            } catch (IOException e) {
                MyLog.logException(e);
            }
            if (htmlText != null) {
                MyLog.debug("loadCacheFileOrDownload: found html cache file[" + cacheFileName + "]");

                // 読み込みできた場合は何もしない

            } else {
                // On a miss, publishProgress is called before downloading, which makes
                // onProgressUpdate show the Loading dialog. The dialog therefore appears only when
                // a network fetch is actually needed.
                MyLog.debug("loadCacheFileOrDownload: html cache file not found[" + cacheFileName + "]");

                // URLから取得する
                publishProgress();
                htmlText = TkUtil.downloadText(url);
                if (htmlText == null) {
                    MyLog.debug("loadCacheFileOrDownload: load error[" + url + "]");
                    return null;
                }

                //
                //  保存
                //
                if (mContext != null) {
                    try {
                        File cacheFileDir = StorageUtil.getInternalStorageAppCacheDirectoryAsFile(mContext);
                        // Save failures are logged and ignored; the downloaded text is still
                        // returned, and the next call simply downloads again.
                        DeviceProperties.saveTextFile(cacheFileName, htmlText, System.currentTimeMillis(), cacheFileDir);
                    } catch (Exception e) {
                        MyLog.logError(e.getMessage(), e);
                    }
                }

                MyLog.debug("loadCacheFileOrDownload: dump[" + cacheFileName + "]");
            }
            return htmlText;
        }

        /**
         * MobyのMP4を取得する。
         *
         * @param url website url
         * @return 存在すればMP4、なければnull
         */
        private String getMobytoMovieUrl(String url) {
            MyLog.debug("getTwitter3rdMovieUrl_Blocking: moby.to [" + url + "]");

            // The progress dialog is shown unconditionally, because this check always goes to the
            // network.
            publishProgress();
            String mp4url = url + ":full";

            HttpURLConnection con = null;

            try {
                // A HEAD request on the ":full" variant reads only the headers. A Content-Type
                // beginning with "video/" (compared in lowercase) marks the URL as a movie, and
                // anything else as IMAGE. Any Throwable returns null, and finally disconnects
                // whenever a connection was obtained.
                con = TkUtil.openConnectionWithRedirect(mp4url, "HEAD");
                if (con == null) {
                    return null;
                }

                String type = con.getContentType();
                MyLog.debug("getTwitter3rdMovieUrl_Blocking: moby.to [" + url + "], [" + type + "]");

                if (type.toLowerCase().startsWith("video/")) {
                    // 動画
                    mResult = Twitter3rdMovieUrlType.MOVIE_INTERNAL_BROWSER;
                    return mp4url;
                }

                // 動画以外の場合
                mResult = Twitter3rdMovieUrlType.IMAGE;
                return null;
            } catch (Throwable e) {
                MyLog.logException(e);
                return null;
            } finally {
                if (con != null) {
                    con.disconnect();
                }
            }
        }

        /**
         * 旧式のGIFーMP4のURLからreal(mp4)のURLを取得する。
         *
         * @param url http://twitter.com/<user>/status/<id>/photo/1
         * @return 存在すればMP4、なければnull
         */
        private String getOfficialGifMP4Url(String url) {

            // MP4のURLを取得
            //
            // <source type=video/mp4 playerCompatibale=true preload=none loop=true src=https://amp.twimg.com/v/2d868229-3149-4672-b18b-a7fb60e366c3>
            //

            publishProgress();

            MyLog.debug("getOfficialGifMP4Url: start[" + url + "]");
            String html = TkUtil.downloadText(url);
            if (html == null) {
                MyLog.warn("getOfficialGifMP4Url: null");
                return null;
            }

            MyLog.debug("getOfficialGifMP4Url: result length[" + html.length() + "]");

            // When TkConfig.splitTimeLogEnabled is set, the downloaded page is also written to
            // "official_gif.html".
            if (TkConfig.splitTimeLogEnabled) {
                DeviceProperties.saveTextFile("official_gif.html", html, mContext);
            }

            // The page is kept before extraction, so the callback receives it even when no source
            // element is found. mResult stays OFFICIAL_OLD_GIF from the classification whatever
            // the outcome.
            mMovieHtml = html;
            // The first source element's quoted src is taken as the MP4 URL.
            String mp4url = StringUtil.findFirstGroup("<source.*?src=\"(.*?)\"", html, null);
            MyLog.debug("getOfficialGifMP4Url: mp4[" + mp4url + "]");
            return mp4url;
        }

        /**
         * InstagramのMP4を取得する。
         *
         * @param url website url
         * @return 存在すればMP4、なければnull
         */
        private String getInstagramMovieUrl(String url) {
            MyLog.debug("getTwitter3rdMovieUrl_Blocking: instagram [" + url + "]");

            // URLから取得する
            String htmlText = loadCacheFileOrDownload("instagram_cache_" + StringUtil.toCacheFileKey(url) + ".html", url);
            if (htmlText == null) {
                return null;
            }

            // 動画URLを抽出
            // <meta property="og:video" content="<VIDEO URL>">
            String videoUrl = StringUtil.findFirstGroup("<meta.*?property=\"og:video\" content=\"(.*?)\"", htmlText, null);
            MyLog.debug("getTwitter3rdMovieUrl_Blocking: instagram, video url[" + videoUrl + "]");
            // An og:video meta tag marks the post as a video; without one, mResult becomes IMAGE.
            // A failed download returns null and leaves the classification unchanged.
            if (videoUrl != null) {
                // 見つかった
                mResult = Twitter3rdMovieUrlType.MOVIE_INTERNAL_BROWSER;
                return videoUrl;
            }

            // 見つからなければ静止画
            mResult = Twitter3rdMovieUrlType.IMAGE;
            return null;
        }

        /**
         * VineのMP4を取得する。
         *
         * @param url website url
         * @return 存在すればMP4、なければnull
         */
        private String getVineMovieUrl(String url) {
            MyLog.debug("getTwitter3rdMovieUrl_Blocking: vine [" + url + "]");

            // URLから取得する
            String htmlText = loadCacheFileOrDownload("vine_cache_" + StringUtil.toCacheFileKey(url) + ".html", url);
            if (htmlText == null) {
                return null;
            }

            // 動画URLを抽出
            // <meta property="twitter:player:stream" content="<VIDEO URL>">
            String videoUrl = StringUtil.findFirstGroup("<meta.*?property=\"twitter:player:stream\" content=\"(.*?)\"", htmlText, null);
            // The second pattern handles pages whose meta attributes are unquoted, taking
            // everything up to the closing bracket.
            if (videoUrl == null) videoUrl = StringUtil.findFirstGroup("<meta.*?property=twitter:player:stream .*?content=(.*?)>", htmlText, null);
            MyLog.debug("getTwitter3rdMovieUrl_Blocking: vine, video url[" + videoUrl + "]");
            // A found stream is sent to the internal player. Otherwise mResult becomes EX_BROWSER
            // with a null URL, and the callback receives that pair.
            if (videoUrl != null) {
                // 見つかった
                mResult = Twitter3rdMovieUrlType.MOVIE_INTERNAL_PLAYER;
                return videoUrl;
            }

            // 見つからなければ外部ブラウザ
            mResult = Twitter3rdMovieUrlType.EX_BROWSER;
            return null;
        }

        @Override
        public String doInBackground(Void... params) {
            // The elapsed time is logged in finally, so it is recorded even if resolution throws.
            long startTime = System.currentTimeMillis();
            try {
                return getTwitter3rdMovieUrl_Blocking(mContext, mUrl);

            } finally {
                MyLog.debugElapsed("getTwitter3rdMovieUrl_Blocking: [{elapsed}ms]", startTime);
            }
        }

        @Override
        public void onPostExecute(String result) {
            // The dialog is closed before the callback is invoked with the URL, the final mResult
            // and any saved page.
            myCloseProgressDialog();

            if (mCallback != null) {
                mCallback.onResult(result, mResult, mMovieHtml);
            }

            super.onPostExecute(result);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public void onProgressUpdate(Void... values) {
            // Each publishProgress call from a helper lands here, and the dialog is shown with
            // mContext.
            myShowProgressDialog(mContext, "Loading...");
            super.onProgressUpdate(values);
        }

    }

    /**
     * EX_BROWSER and MOVIE_INTERNAL_BROWSER are answered with the URL at once, and IMAGE with
     * null. MOVIE_INTERNAL_PLAYER, OFFICIAL_OLD_GIF, ANIMATED_GIF_OR_VIDEO and UNKNOWN start the
     * background task, whose helpers may change the type.
     */
    public enum Twitter3rdMovieUrlType {
        EX_BROWSER,

        MOVIE_INTERNAL_BROWSER,
        MOVIE_INTERNAL_PLAYER,

        IMAGE,

        OFFICIAL_OLD_GIF,

        ANIMATED_GIF_OR_VIDEO,
        UNKNOWN,
    }

    public interface Twitter3rdMovieUrlCheckResultInterface {
        /**
         * movieUrl is null for IMAGE and whenever a lookup fails; playerRawData is non-null only
         * after the official GIF page has been downloaded.
         */
        void onResult(String movieUrl, Twitter3rdMovieUrlType type, String playerRawData);
    }

    /**
     * URL種別を判定し、必要であれば動画URL取得タスクを起動する。
     * 結果はコールバックを通じて通知される。
     *
     * @param context コンテキスト
     * @param url URL
     * @param callback 結果コールバック
     */
    public static void startTwitter3rdMovieUrlCheckTask(Context context, String url,
                                                        Twitter3rdMovieUrlCheckResultInterface callback) {

        // Pattern-only cases are reported synchronously on the calling thread with a null
        // playerRawData. Only the types that need network access start the task via
        // parallelExecute, and their result arrives later through onPostExecute.
        Twitter3rdMovieUrlType urlType = getTwitter3rdMovieUrlType_NonBlocking(url);
        MyLog.debug("startTwitter3rdMovieUrlCheckTask: NonBlocking Result=" + urlType + "[" + url + "]");
        switch (urlType) {
            case EX_BROWSER:
            case MOVIE_INTERNAL_BROWSER:
                if (callback != null) callback.onResult(url, urlType, null);
                break;

            case MOVIE_INTERNAL_PLAYER:
            case OFFICIAL_OLD_GIF:
            case ANIMATED_GIF_OR_VIDEO:
            case UNKNOWN:
                new Twitter3rdMovieUrlCheckTask(context, url, callback).parallelExecute();
                break;

            case IMAGE:
                if (callback != null) callback.onResult(null, urlType, null);
                break;
        }
    }

    public static class UrlEntityResult {
    }
}
