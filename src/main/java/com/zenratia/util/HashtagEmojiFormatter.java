/*
 * Finds hashtags made of ASCII letters and digits in a spannable. For each one in a fixed
 * name-to-image-path table, it inserts a space right after the tag and puts an EmojiImageSpan for
 * the image on that space. The table is a static map built on first lookup and reused afterwards.
 */
package com.zenratia.util;

import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

import com.zenratia.ui.EmojiImageSpan;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HashtagEmojiFormatter {

    /**
     * Null until the first lookup. Keys are matched exactly, including case.
     */
    public static HashMap<String, String> sHashtagToFilepathMap;

    public static String getEmojiPathFromHashTag(String hashName) {

        if (sHashtagToFilepathMap == null) {
            // ASSERT: ハッシュタグ→絵文字ファイルパス変換マップの生成

            sHashtagToFilepathMap = new HashMap<>();

            // スター・ウォーズ
            sHashtagToFilepathMap.put("STORMTROOPERS", "/hashflags/starwars2015/stormtrooper.png");
            // Several names share one image path, for example BB8, StarWarsCelebration and
            // TheForceAwakens.
            sHashtagToFilepathMap.put("BB8", "/hashflags/starwars2015/bb8.png");
            sHashtagToFilepathMap.put("StarWarsCelebration", "/hashflags/starwars2015/bb8.png");
            sHashtagToFilepathMap.put("TheForceAwakens", "/hashflags/starwars2015/bb8.png");
            sHashtagToFilepathMap.put("C3PO", "/hashflags/starwars2015/c3po.png");
            sHashtagToFilepathMap.put("StarWars", "/hashflags/starwars2015/c3po.png");
            sHashtagToFilepathMap.put("SWCA", "/hashflags/starwars2015/c3po.png");

            // テニス・ウィンブルドン2015
            sHashtagToFilepathMap.put("Wimbledon", "/hashflags/wimbledon2015_2/net.png");

            sHashtagToFilepathMap.put("TheQueue", "/hashflags/wimbledon2015/thequeue.png");
            sHashtagToFilepathMap.put("TheHill", "/hashflags/wimbledon2015/thehill.png");
            sHashtagToFilepathMap.put("TheWorld", "/hashflags/wimbledon2015/theworld.png");
        }

        // Returns null for any name not in the table, which makes the caller skip that tag.
        return sHashtagToFilepathMap.get(hashName);
    }

    /**
     * 文字列中にハッシュタグが含まれていれば、絵文字画像に置き替える
     *
     * @param htSpannable 変換対象の文字列。
     * @param imageGetter 画像ロードオブジェクト
     */
    public static void replaceHashtagEmojiToEmojiImageSpan(SpannableStringBuilder htSpannable, Html.ImageGetter imageGetter) {

        // Only [a-zA-Z0-9]+ after '#' is captured, so a tag with other characters matches just its
        // leading ASCII part.
        Pattern patternTag = Pattern.compile("#([a-zA-Z0-9]+)", Pattern.DOTALL);

        // Matching runs on a snapshot string while inserts change the live builder. Each inserted
        // space shifts later text by one, and tagNum adds that shift back.
        Matcher matcherHashtags = patternTag.matcher(htSpannable.toString());

        int tagNum = 0;
        while (matcherHashtags.find()) {
            String hashName = matcherHashtags.group(1);

            final String emojiPath = getEmojiPathFromHashTag(hashName);

            if (emojiPath != null) {
                // Example: in "#BB8 #C3PO" the first tag ends at 4, so a space goes in at 4. The
                // second tag ends at 10 in the snapshot and lands at 11 in the builder.
                int start = matcherHashtags.end() + tagNum;

                String emojiUrl = "https://abs.twimg.com" + emojiPath;

                // Without an imageGetter the span gets a null drawable but still keeps the URL.
                final Drawable d = imageGetter == null ? null : imageGetter.getDrawable(emojiUrl);

                htSpannable.insert(start, " ");

                final EmojiImageSpan span = new EmojiImageSpan(d, emojiUrl);
                // The span covers exactly the inserted space, and EXCLUSIVE_EXCLUSIVE keeps text
                // typed at either edge outside it.
                htSpannable.setSpan(span, start, start + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                ++tagNum;
            }
        }
    }
}
