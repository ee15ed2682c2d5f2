/*
 * Parses ISO-style timestamps with milliseconds and a trailing Z as UTC. One SimpleDateFormat is
 * cached in a static map under its pattern and reused. Returns null after logging when the text
 * does not fit.
 */
package com.zenratia.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import jp.quasatro.util.MyLog;

public class Mastodon4jUtil {

    public static final HashMap<String, SimpleDateFormat> sFormatMap = new HashMap<>();

    public static Date parseDate(String str) {
        final String keyForFormat = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
        SimpleDateFormat sdf = sFormatMap.get(keyForFormat);
        if (sdf == null) {
            // ASSERT: まだフォーマットが未生成なので生成する
            sdf = new SimpleDateFormat(keyForFormat, Locale.US);
            // The Z is a quoted literal, not a zone field, so the zone has to be set here or the
            // formatter's default zone would apply.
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
