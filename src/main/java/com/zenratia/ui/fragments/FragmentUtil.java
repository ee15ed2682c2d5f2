/*
 * Opens the media attached to statuses. showPicture finds the status behind a list row, unwrapping
 * a reblog or, for a search result, searching once and caching the found status on the row. The
 * showImage overloads then hand the attachment at the given index to an OnShowPictureListener.
 * openImageOrMovieUrl dispatches an attachment by its actual type: video and gifv go to an MP4
 * player or browser, and images go to ImageViewerActivity through showImageUrlByImageViewer.
 * Anything the viewer does not take, and any other type, goes to the
 * OpenMovieUrlByJudgeResultListener.
 */
package com.zenratia.ui.fragments;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.zenratia.ZenraTiaBase;
import com.zenratia.ui.ImageViewerActivity;
import com.zenratia.ui.fragments.data.ListData;
import com.zenratia.ui.fragments.data.MspStatus;
import com.zenratia.ui.fragments.data.NotificationListData;
import com.zenratia.ui.fragments.data.SearchListData;
import com.zenratia.ui.fragments.data.StatusListData;
import com.zenratia.ui.fragments.task.MastodonTootSearchTask;
import com.zenratia.util.Mastodon4jExtensionKt;
import com.zenratia.util.TwitterImageUrlUtil;
import com.miderix.mastodon4j.api.entity.Attachment;
import com.miderix.mastodon4j.api.entity.Status;

import java.util.List;

import jp.quasatro.util.MyLog;

public class FragmentUtil {
    /**
     * Receives the chosen attachment together with its index and the whole attachment list, as
     * passed on by showImage.
     */
    public interface OnShowPictureListener {
        void openMovieUrlByJudgeResult(int index, Attachment attachment, List<Attachment> list);
    }


    /**
     * 添付メディアを種別に応じて開く。
     * gifv, video case is MP4 player or browser
     * image case is ImageViewerActivity, or the listener when it can't be shown there
     * other case is the listener
     *
     * @param index                             index of images
     * @param attachment                        target Attachment
     * @param attachmentList                    list of relative Attachment
     * @param openMovieUrlByJudgeResultListener called to open the url in a toot or external browser
     */
    public static void openImageOrMovieUrl(
            final FragmentActivity activity,
            final int index, final Attachment attachment, final List<Attachment> attachmentList, final OpenMovieUrlByJudgeResultListener openMovieUrlByJudgeResultListener
    ) {
        MyLog.info("openImageOrMovieUrl[" + index + "], type[" + Mastodon4jExtensionKt.actualType(attachment) + "], "
                + "[" + attachment.getPreviewUrl() + "], result[" + attachmentList.size() + "]");
        // The URL and the switch type both come from the Mastodon4jExtensionKt actual values
        // rather than from the Attachment getters.
        String url = Mastodon4jExtensionKt.actualUrl(attachment);
        switch (Mastodon4jExtensionKt.actualType(attachment)) {
            case "gifv":
            case "video":
                // The same URL is passed as both of the first two arguments, with null as the
                // last.
                ZenraTiaBase.openPlayerOrBrowserForMP4(activity, url, url, null);
                break;
            case "image":
                // A false return means the viewer was not started, because the URL was not
                // accepted or the activity was null, so the listener opens the URL instead.
                if (showImageUrlByImageViewer(activity, attachment, attachmentList)) {
                    // ImageViewerActivity に処理させた
                } else {
                    // else case open toot or external browser.
                    openMovieUrlByJudgeResultListener.openTweetOrExternalBrowser(url);
                }
                break;
            default:
                // URLの種別が分からない場合
                openMovieUrlByJudgeResultListener.openTweetOrExternalBrowser(url);
                break;
        }
    }

    /**
     * Status の添付メディアを表示する。
     *
     * @param index                index of images
     * @param status               Status
     * @param onShowPictureListener called with the selected Attachment
     */
    public static void showImage(final int index, final Status status, final OnShowPictureListener onShowPictureListener) {
        // Uses this status's media attachments; showPicture passes the reblogged status when there
        // is one.
        showImage(index, status.getMediaAttachments(), onShowPictureListener);
    }

    /**
     * 指定位置の添付メディアをリスナーに渡す。
     *
     * @param index                index of images
     * @param attachmentList       list of relative Attachment
     * @param onShowPictureListener called with the selected Attachment
     */
    public static void showImage(final int index, final List<Attachment> attachmentList, final OnShowPictureListener onShowPictureListener) {
        // Only the upper bound is checked: an index at or past the end returns without calling the
        // listener.
        if (index >= attachmentList.size()) {
            return;
        }

        final Attachment attachment = attachmentList.get(index);

        MyLog.info("showImage[" + index + "], type[" + Mastodon4jExtensionKt.actualType(attachment) + "], "
                + "preview[" + attachment.getPreviewUrl() + "], "
                + "url[" + attachment.getUrl() + "], remoteUrl[" + attachment.getRemoteUrl() + "]");

        onShowPictureListener.openMovieUrlByJudgeResult(index, attachment, attachmentList);
    }

    public static boolean showImageUrlByImageViewer(
            final FragmentActivity activity,
            final Attachment attachment,
            final List<Attachment> attachmentList
    ) {
        final String url = Mastodon4jExtensionKt.actualUrl(attachment);
        // Only URLs accepted by TwitterImageUrlUtil.isTwitter3rdImageUrl are opened in the viewer,
        // and only when an activity is available.
        if (!TwitterImageUrlUtil.isTwitter3rdImageUrl(url) || activity == null) {
            MyLog.trace("showImageUrlByImageViewer: url is not an image url[" + attachment.getUrl() + "]");
            return false;
        }

        // 全イメージURL
        final String[] allUrls = new String[attachmentList.size()];
        int newIndex = 0;
        // Collects every attachment URL so the viewer can page through all of them, and opens at
        // the last index whose URL equals the tapped one. For URLs [a, b, a] with a tapped,
        // newIndex is 2; with no match it stays 0.
        for (int i = 0; i < attachmentList.size(); i++) {
            allUrls[i] = Mastodon4jExtensionKt.actualUrl(attachmentList.get(i));

            if (url.equals(allUrls[i])) {
                newIndex = i;
            }
        }

        // ImageViewerActivity を直接起動する
        final Intent intent = ImageViewerActivity.createIntent(activity, allUrls, newIndex);
        activity.startActivity(intent);
        return true;
    }

    @SuppressWarnings("WeakerAccess")
    public interface OpenMovieUrlByJudgeResultListener {
        /**
         * openImageOrMovieUrl calls only openTweetOrExternalBrowser of these two methods.
         */
        void openTweetOrExternalBrowser(String url);
        void openInternalBrowser(String url, String mediaType);
    }

    public static void showPicture(
            final Activity activity,
            ListData listData,
            int index,
            OnShowPictureListener listener
    ) {
        Status status;
        switch (listData.type) {
            case STATUS:
                status = ((StatusListData) listData).getStatus(activity);
                if (status == null) {
                    return;
                }
                // A reblog is replaced by the reblogged status, so the index refers to that
                // status's attachments.
                status = (status.getReblog() != null) ? status.getReblog() : status;
                showImage(index, status, listener);
                break;
            case NOTIFICATION:
                status = ((NotificationListData) listData).notification.getStatus();
                // A notification without a status shows nothing.
                if (status == null) {
                    return;
                }
                status = (status.getReblog() != null) ? status.getReblog() : status;
                showImage(index, status, listener);
                break;
            case SEARCH:
                final SearchListData searchListData = listData.as(SearchListData.class);

                // すでに取得済みならそのまま表示する
                final Status localStatus = searchListData.localStatus;
                // A status found by an earlier search is reused, so a successful search runs only
                // once per row.
                if (localStatus != null) {
                    showImage(index, localStatus , listener);
                    break;
                }

                // 未取得なのでURLから検索して取得する

                final MspStatus mspStatus = searchListData.ms;

                // async loading
                MastodonTootSearchTask task = new MastodonTootSearchTask(
                        activity,
                        -1L,
                        mspStatus.getUrl(),
                        true,
                        new MastodonTootSearchTask.OnLoadedLogicListener() {
                      @Override
                      public void onLoaded(Status foundStatus) {
                          if (foundStatus == null) {
                              MyLog.warn("no result");
                              return;
                          }
                          // set found status
                          searchListData.localStatus = foundStatus;

                          showImage(index, foundStatus , listener);
                      }
                    }
                );
                task.execute();
                break;

            // Other row types are ignored.
            default:
                break;
        }
    }
}
