package jp.quasatro.util;

import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.atermenji.android.iconicdroid.icon.EntypoIcon;
import com.atermenji.android.iconicdroid.icon.Icon;

/**
 * One dialog row. siteUrl, imageUrl and labelColor are set after construction and change how the
 * adapter draws it.
 */
public class IconAlertDialogUtil$IconItem {

    public IconAlertDialogUtil$IconItem(final CharSequence text, final int drawableResId) {
        this.text = text;
        this.drawableResId = drawableResId;
        this.drawable = null;
        this.clickListener = null;
        this.icon = null;
    }

    public IconAlertDialogUtil$IconItem(final CharSequence text, final Drawable drawable) {
        this.text = text;
        // 0 means no resource, so drawable is used instead.
        this.drawableResId = 0;
        this.drawable = drawable;
        this.clickListener = null;
        this.icon = null;
    }

    public IconAlertDialogUtil$IconItem(final CharSequence text, final Drawable drawable, final OnIconItemClickListener listener) {
        this.text = text;
        this.drawableResId = 0;
        this.drawable = drawable;
        this.clickListener = listener;
        // Rows with a click listener get a small right chevron by default.
        this.icon = EntypoIcon.CHEVRON_SMALL_RIGHT;
    }

    public IconAlertDialogUtil$IconItem(final CharSequence text, final Drawable drawable, final OnIconItemClickListener listener, final Icon icon) {
        this.text = text;
        this.drawableResId = 0;
        this.drawable = drawable;
        this.clickListener = listener;
        this.icon = icon;
    }

    @Override
    public String toString() {
        // The adapter uses this as the row text, so text must not be null.
        return text.toString();
    }

    public interface OnIconItemClickListener {
        void onClickText(int index);

        void onClickRightIcon(int index);
    }

    public CharSequence text;

    public String siteUrl;

    public final int drawableResId;

    public String imageUrl;

    public Drawable drawable;

    public final OnIconItemClickListener clickListener;

    public final Icon icon;

    /**
     * Black means no colour label is shown.
     */
    public int labelColor = Color.BLACK;

    public int iconSize = 32;       // default value : 32
}
