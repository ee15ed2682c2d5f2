/*
 * Scans text by code point and, for each emoji run, builds a name from its code points in
 * lower-case hex joined by hyphens, asks the image getter for that PNG and covers the run with an
 * image span. The text itself is never changed; only spans are added.
 */
package com.zenratia.util;

import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

import com.zenratia.TPConfig;
import com.zenratia.ui.EmojiImageSpan;

/**
 * 文字列中の Unicode 絵文字を、Emojione の PNG 画像の EmojiImageSpan に置き換える
 */
public class Emojione {

    private static final String EMOJI_IMAGE_URL_PREFIX = "https://cdn.jsdelivr.net/emojione/assets/4.5/png/64/";

    /**
     * TPConfig.showTwitterEmoji が false (端末の絵文字を使う設定) なら何もしない。
     *
     * @param ssb          変換対象。直接書き換える
     * @param imageGetter  画像 URL から Drawable を得る
     * @param instanceName 表示中のインスタンス名 (ログ用)
     */
    public static void replaceEmojiToEmojiImageSpan(SpannableStringBuilder ssb, Html.ImageGetter imageGetter, String instanceName) {
        if (ssb == null || imageGetter == null || !TPConfig.showTwitterEmoji) {
            return;
        }

        // Spans are set on ssb while the indices come from this snapshot; setSpan leaves the
        // characters as they are, so the offsets stay aligned.
        final String text = ssb.toString();
        int i = 0;
        while (i < text.length()) {
            final int cp = text.codePointAt(i);
            if (!isEmojiStart(cp)) {
                i += Character.charCount(cp);
                continue;
            }

            // 1つの絵文字の範囲 (ZWJ 連結, 異体字セレクタ, 肌色, 国旗の2文字) を求める
            final int start = i;
            final StringBuilder hex = new StringBuilder(Integer.toHexString(cp));
            i += Character.charCount(cp);
            // A flag is two regional indicators: the hyphen check lets exactly one more be
            // appended, so three in a row give one flag and then start a new emoji.
            final boolean regional = isRegionalIndicator(cp);
            while (i < text.length()) {
                final int next = text.codePointAt(i);
                // The variation selector is consumed but left out of the name, so U+2764 U+FE0F
                // looks up 2764.png.
                if (next == 0xFE0F) {
                    i += Character.charCount(next);
                } else if (isSkinTone(next) || (regional && isRegionalIndicator(next) && hex.indexOf("-") < 0)) {
                    hex.append('-').append(Integer.toHexString(next));
                    i += Character.charCount(next);
                } else if (next == 0x200D && i + 1 < text.length()) {
                    final int joined = text.codePointAt(i + 1);
                    hex.append("-200d-").append(Integer.toHexString(joined));
                    i += 1 + Character.charCount(joined);
                } else {
                    break;
                }
            }

            final String url = EMOJI_IMAGE_URL_PREFIX + hex + ".png";
            final Drawable d = imageGetter.getDrawable(url);
            // When the getter returns no drawable, the run stays as plain text.
            if (d != null) {
                ssb.setSpan(new EmojiImageSpan(d, url), start, i, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    private static boolean isEmojiStart(int cp) {
        return (cp >= 0x1F000 && cp <= 0x1FAFF)
                || (cp >= 0x2600 && cp <= 0x27BF);
    }

    private static boolean isRegionalIndicator(int cp) {
        return cp >= 0x1F1E6 && cp <= 0x1F1FF;
    }

    private static boolean isSkinTone(int cp) {
        return cp >= 0x1F3FB && cp <= 0x1F3FF;
    }
}
