/*
 * Adjusts MspStatus data into the shapes the app's Mastodon code uses: a full user@host acct,
 * image attachments built from bare URLs, and dates parsed as UTC.
 */
package com.zenratia.util;

import android.net.Uri;

import com.zenratia.ui.fragments.data.MspAccount;
import com.zenratia.ui.fragments.data.MspStatus;
import com.miderix.mastodon4j.api.entity.Attachment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import jp.quasatro.util.MyLog;

public class MspUtil {

    public static void fixMspStatus(MspStatus status) {
        // account.acct に "@domain" を付与する
        MspAccount account = status.getAccount();
        Uri uri = Uri.parse(account.getUrl());
        account.setAcct(account.getUsername() + "@" + uri.getHost());
    }

    public static List<Attachment> convertAttachments(List<String> mediaUrls) {
        ArrayList<Attachment> list = new ArrayList<>();
        for (String mediaUrl : mediaUrls) {
            // Each URL becomes an image attachment with id 0 that uses the same URL for all four
            // URL arguments, in input order.
            list.add(new Attachment(0L, "image", mediaUrl, mediaUrl, mediaUrl, mediaUrl));
        }

        return list;
    }

    /**
     * Separate from the cache in Mastodon4jUtil. It holds one formatter for the pattern below.
     */
    public static final HashMap<String, SimpleDateFormat> sFormatMap = new HashMap<>();

    public static Date parseDate(String str) {
        // Text with a space between date and time and no zone is read as UTC. A mismatch is logged
        // and gives null.
        final String keyForFormat = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat sdf = sFormatMap.get(keyForFormat);
        if (sdf == null) {
            // ASSERT: まだフォーマットが未生成なので生成する
            sdf = new SimpleDateFormat(keyForFormat, Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

            sFormatMap.put(keyForFormat, sdf);
        }

        try {
            return sdf.parse(str);
        } catch (ParseException e) {
            MyLog.logException(e);
        }

        return null;
    }
}
