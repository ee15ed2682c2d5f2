/*
 * Picks the image URL to show for a media attachment. It uses the preview URL when that is already
 * absolute, otherwise the remote URL reduced to its small variant, otherwise the preview path
 * joined to the instance host.
 */
package com.zenratia.util;

import com.miderix.mastodon4j.api.entity.Attachment;

import jp.quasatro.util.MyLog;

public class AttachmentUtil {
    public static String getPreviewUrlOrRemoteUrl(Attachment a, String instanceName) {
        // 画像URL
        final String previewUrl = a.getPreviewUrl();
        String imgUrl;
        if (previewUrl.startsWith("http://") || previewUrl.startsWith("https://")) {
            // PreviewUrl が http(s) のURLならそれをそのまま使う
            imgUrl = previewUrl;
            MyLog.d("local[" + previewUrl + "]");
        } else {
            // それ以外は RemoteUrl を使用する
            final String remoteUrl = a.getRemoteUrl();
            if (remoteUrl.length() == 0) {
                // RemoteUrl が無い場合には PreviewUrl にhttps://${instance}/を付与して使用する。
                imgUrl = "https://" + instanceName + "/" + previewUrl;
                MyLog.d("no remote[" + previewUrl + "]");
            } else {
                // RemoteUrl の /original/ を /small/ に変換して使用する。
                String reducedUrl = remoteUrl.replace("/original/", "/small/");
                MyLog.d("replaced["+reducedUrl+"]");
                imgUrl = reducedUrl;
            }
        }
        return imgUrl;
    }
}
