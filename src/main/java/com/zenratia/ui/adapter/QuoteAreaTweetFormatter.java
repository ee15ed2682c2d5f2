/*
 * Styles the quote area of a timeline row held in a MyRowAdapterForTimeline.ViewHolder. It shows
 * the border and body text, and sets the body at 85% of the list title size with the shared line
 * spacing, a theme color and the app typeface. A separate helper sets the quote body's right
 * margin based on whether the first quote photo is shown.
 */
package com.zenratia.ui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenratia.AppBase;
import com.zenratia.FontSize;
import com.zenratia.R;
import com.zenratia.ThemeColor;
import com.zenratia.ui.fragments.MyFragment;
import com.miderix.mastodon4j.api.entity.Status;

public class QuoteAreaTweetFormatter {

    ///////////////////////////////////////////////////////////////////////////
    // 引用RT
    ///////////////////////////////////////////////////////////////////////////

    /**
     * 引用ツイートを表示する
     *
     * @param f                  fragment
     * @param isListDividerColor true to use the body text color, false to use the read text color
     * @param holder             viewholder
     * @param quoteStatusId      quote status id
     */
    public static void prepareQuoteTweetArea(
            MyFragment f,
            boolean isListDividerColor,
            MyRowAdapterForTimeline.ViewHolder holder,
            long quoteStatusId) {
        // A null fragment returns before touching the holder, so the quote views keep their
        // previous state.
        if (f == null) {
            return;
        }

        holder.quoteAreaBorder.setVisibility(View.VISIBLE);

        // 本文
        {
            TextView bodyTextView = holder.quoteBodyText;
            bodyTextView.setVisibility(View.VISIBLE);
            // For example, a title size of 16 gives 13.6.
            bodyTextView.setTextSize(FontSize.listTitleSize * 0.85f);
            MyRowAdapterUtil.setBodyTextLineSpacing(bodyTextView);
            bodyTextView.setTextColor(isListDividerColor ? ThemeColor.bodyTextColor : ThemeColor.readTextColor);

            AppBase.setAppTypeface(bodyTextView);
        }
    }

    public static void prepareQuoteTweetArea(
            boolean isListDividerColor, Status quoteStatus, MyRowAdapterForTimeline.ViewHolder holder) {
    }

    public static void ___setQuoteBodyMargins(
            MyFragment f, MyRowAdapterForTimeline.ViewHolder holder) {
        View v = holder.quoteBodyText;
        ViewGroup.MarginLayoutParams vlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        // This holds a visibility constant, not a count. Only GONE selects the outer margin;
        // VISIBLE and INVISIBLE both take the inner margin.
        int imageNum = holder.quotePhotoImage1.getVisibility();
        if (imageNum == View.GONE) {
            // The fragment is dereferenced here, so callers must pass a non-null one.
            vlp.rightMargin = f.getResources().getDimensionPixelSize(R.dimen.quote_outer_margin);
        } else {
            vlp.rightMargin = f.getResources().getDimensionPixelSize(R.dimen.quote_inner_margin);
        }
        v.setLayoutParams(vlp);
    }


}
