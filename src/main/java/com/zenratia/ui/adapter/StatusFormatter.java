/*
 * Static helpers that build a status's styled text inside a SpannableStringBuilder.
 * setHtmlTextWithSpans converts HTML to spanned text, trims trailing whitespace and passes the
 * result to setTextWithEmojiSpans, which reuses or wraps it in a builder, swaps emoji for image
 * spans and sets it on the view. Other helpers replace or delete the first occurrence of a string
 * and count surrogate pairs in a range of code points.
 */
package com.zenratia.ui.adapter;

import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.zenratia.TPConfig;
import com.zenratia.ThemeColor;
import com.zenratia.util.Emojione;
import com.zenratia.util.TPUtil;

import jp.quasatro.util.MyLog;

public class StatusFormatter {
    static public void setUrlSpanWithReplacement(
            SpannableStringBuilder ssb, String text, String expanded, String urlText) {
        // Only the first occurrence is handled. If the text is absent, index is -1, so replace
        // throws and the exception is caught, leaving the builder unchanged.
        int index = ssb.toString().indexOf(text);
        int end = index + text.length();
        try {
            ssb.replace(index, end, urlText);
            // The span end is recomputed from the replacement's length. For example, index 10 with
            // a 15-character urlText gives a span of 10 to 25.
            end = index + urlText.length();
            // The link span is added only when tapping to open URLs is enabled, while the color
            // span is always applied.
            if (TPConfig.openUrlByTap) {
                ssb.setSpan(new URLSpan(expanded), index, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            ssb.setSpan(new ForegroundColorSpan(ThemeColor.urlColor), index, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (StringIndexOutOfBoundsException e) {
            MyLog.i(e);
        } catch (IndexOutOfBoundsException e) {
            MyLog.i(e);
        }
    }

    static public void deleteEntityText(SpannableStringBuilder ssb, String url) {
        int index = ssb.toString().indexOf(url);
        if (index < 0) {
            // 見つからなかった => 何もしない
            return;
        }
        ssb.delete(index, index + url.length());
    }

    /**
     * Counts the code points in the half-open range [startMine, endMine) that take two chars. For
     * example, {0x41, 0x1F600, 0x42} over 0 to 3 gives 0 + 1 + 0 = 1. Empty or out-of-range bounds
     * return 0.
     */
    public static int countSurrogatePairChar(int[] codepoints, int startMine, int endMine) {
        // 不正値チェック
        if (startMine < 0 || endMine < 0
                || startMine == endMine
                || startMine >= codepoints.length || endMine > codepoints.length) {
            return 0;
        }

        int count = 0;
        for (int i = startMine; i < endMine; ++i) {
            count += Character.charCount(codepoints[i]) - 1;
        }
        return count;
    }

    public static void setHtmlTextWithSpans(
            TextView tv, String text, Html.ImageGetter imageGetter, String emoji) {
        // A null view or text leaves the view untouched.
        if (tv == null || text == null) {
            return;
        }

        try {
            // HTML -> style enabled text
            CharSequence sequence = TPUtil.fromHtmlCompat(text, imageGetter);
            sequence = TPUtil.trimTrailingWhitespace(sequence);

            setTextWithEmojiSpans(tv, sequence, imageGetter, emoji);

        } catch (Throwable e) {
            MyLog.v(e);
        }
    }

    public static void setTextWithEmojiSpans(
            TextView textView,
            CharSequence charSequence,
            Html.ImageGetter imageGetter, String emoji) {
        textView.setLinkTextColor(ThemeColor.urlColor);

        SpannableStringBuilder ssb;
        // An existing builder is modified in place, so the caller's instance receives the emoji
        // spans.
        if (charSequence instanceof SpannableStringBuilder) {
            ssb = (SpannableStringBuilder) charSequence;
        } else {
            ssb = new SpannableStringBuilder(charSequence);
        }
        // 絵文字をImageSpanに
        Emojione.replaceEmojiToEmojiImageSpan(ssb, imageGetter, emoji);
        textView.setText(ssb);
    }
}
