/*
 * Builds icon-font drawables of a given size, colour and padding, and wraps them as dialog list
 * items. Every public method ends in the five-argument createIconicFontDrawable and inherits its
 * zero-value defaults. The many overloads differ only in which arguments they fix: text comes from
 * a CharSequence or a string resource, size falls back to 32 dp, colour to the grey constant and
 * padding to 0.
 */
package jp.quasatro.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.atermenji.android.iconicdroid.IconicFontDrawable;
import com.atermenji.android.iconicdroid.icon.Icon;

import jp.quasatro.util.IconAlertDialogUtil.IconItem;

/**
 * iconicdroid の Icon から Drawable やダイアログ項目を作る。
 * size と padding は dp。size と color は 0 なら既定値 (32dp, 灰色) を使う。
 */
public class IconUtil {

    public static final int DEFAULT_ICON_SIZE_DP = 32;

    /**
     * Opaque grey in ARGB; a colour of 0 passed to any method here is replaced by this value.
     */
    public static final int DEFAULT_ICON_COLOR = 0xff909090;

    // ----------------------------------------------------------------------
    // IconicFontDrawable
    // ----------------------------------------------------------------------

    public static IconicFontDrawable createIconicFontDrawable(Context context, Icon icon) {
        return createIconicFontDrawable(context, icon, DEFAULT_ICON_SIZE_DP, DEFAULT_ICON_COLOR, 0);
    }

    public static IconicFontDrawable createIconicFontDrawable(Context context, Icon icon, int sizeDp, int color) {
        return createIconicFontDrawable(context, icon, sizeDp, color, 0);
    }

    /**
     * Width and height get the same pixel value, so the drawable is always square; padding has no
     * default, and 0 dp stays 0.
     */
    public static IconicFontDrawable createIconicFontDrawable(Context context, Icon icon, int sizeDp, int color, int paddingDp) {
        final IconicFontDrawable drawable = new IconicFontDrawable(context);
        drawable.setIcon(icon);
        // Zero means "use the default", so fully transparent black cannot be requested through
        // these methods.
        drawable.setIconColor(color == 0 ? DEFAULT_ICON_COLOR : color);

        // The size is converted after defaulting, e.g. sizeDp 0 becomes 32 dp before the pixel
        // conversion.
        final int sizePx = TkUtil.dpToPxInt(context, sizeDp == 0 ? DEFAULT_ICON_SIZE_DP : sizeDp);
        drawable.intrinsicWidth = sizePx;
        drawable.intrinsicHeight = sizePx;
        drawable.iconPadding = TkUtil.dpToPxInt(context, paddingDp);
        // Requests a redraw after the size and padding fields have been assigned directly.
        drawable.invalidateSelf();
        return drawable;
    }

    // ----------------------------------------------------------------------
    // Drawable
    // ----------------------------------------------------------------------

    public static IconicFontDrawable createIconDrawable(Context context, Icon icon) {
        return createIconicFontDrawable(context, icon);
    }

    /**
     * The colour is fixed to the default here, unlike the four-argument overload below.
     */
    public static IconicFontDrawable createIconDrawable(Context context, Icon icon, int sizeDp) {
        return createIconicFontDrawable(context, icon, sizeDp, DEFAULT_ICON_COLOR);
    }

    public static IconicFontDrawable createIconDrawable(Context context, Icon icon, int sizeDp, int color) {
        return createIconicFontDrawable(context, icon, sizeDp, color);
    }

    /**
     * Same as the five-argument createIconicFontDrawable; createIconDrawableWithDefaults below is
     * identical.
     */
    public static IconicFontDrawable createIconDrawable(Context context, Icon icon, int sizeDp, int color, int paddingDp) {
        return createIconicFontDrawable(context, icon, sizeDp, color, paddingDp);
    }

    public static IconicFontDrawable createIconDrawableWithDefaults(Context context, Icon icon, int sizeDp, int color, int paddingDp) {
        return createIconicFontDrawable(context, icon, sizeDp, color, paddingDp);
    }

    /**
     * Same as createIconDrawable(context, icon): 32 dp, default grey, no padding.
     */
    public static IconicFontDrawable createDefaultIconDrawable(Context context, Icon icon) {
        return createIconicFontDrawable(context, icon);
    }

    public static IconicFontDrawable createColoredIconDrawable(Context context, Icon icon, int sizeDp, int color) {
        return createIconicFontDrawable(context, icon, sizeDp, color);
    }

    // ----------------------------------------------------------------------
    // IconItem
    // ----------------------------------------------------------------------

    public static IconItem createIconItem(Context context, CharSequence text, Icon icon, int color) {
        // List items always get a 32 dp icon; the IconItem constructor that takes a Drawable sets
        // drawableResId to 0 and leaves out the click listener and right icon, so the adapter
        // shows this drawable.
        return new IconItem(text, createIconicFontDrawable(context, icon, DEFAULT_ICON_SIZE_DP, color));
    }

    public static IconItem createIconItem(Context context, int textResId, Icon icon, int color) {
        // The string resource is resolved before the item is built, so the item holds plain text
        // rather than the id.
        return createIconItem(context, context.getString(textResId), icon, color);
    }

    public static IconItem createIconItem(Context context, CharSequence text, Icon icon) {
        // Without a colour argument, the grey default is passed explicitly.
        return createIconItem(context, text, icon, DEFAULT_ICON_COLOR);
    }

    public static IconItem createIconItem(Context context, int textResId, Icon icon) {
        return createIconItem(context, context.getString(textResId), icon, DEFAULT_ICON_COLOR);
    }

    /**
     * Each create...Item variant from here down to the listener version passes its arguments
     * unchanged to the matching createIconItem overload.
     */
    public static IconItem createIconItemFromRes(Context context, int textResId, Icon icon, int color) {
        return createIconItem(context, textResId, icon, color);
    }

    public static IconItem createIconItemFromResource(Context context, int textResId, Icon icon) {
        return createIconItem(context, textResId, icon);
    }

    public static IconItem createIconItemFromText(Context context, CharSequence text, Icon icon, int color) {
        return createIconItem(context, text, icon, color);
    }

    public static IconItem createIconItemWithResId(Context context, int textResId, Icon icon, int color) {
        return createIconItem(context, textResId, icon, color);
    }

    public static IconItem createIconItemWithText(Context context, CharSequence text, Icon icon, int color) {
        return createIconItem(context, text, icon, color);
    }

    public static IconItem createIconItemWithTextId(Context context, int textResId, Icon icon, int color) {
        return createIconItem(context, textResId, icon, color);
    }

    public static IconItem createColoredIconItem(Context context, int textResId, Icon icon, int color) {
        return createIconItem(context, textResId, icon, color);
    }

    public static IconItem createColoredIconItem(Context context, CharSequence text, Icon icon, int color) {
        return createIconItem(context, text, icon, color);
    }

    public static IconItem createColoredIconItemFromResource(Context context, int textResId, Icon icon, int color) {
        return createIconItem(context, textResId, icon, color);
    }

    /**
     * 右アイコン付きの項目。テキストと右アイコンのクリックは listener に渡る。
     */
    public static IconItem createColoredIconItemWithListener(Context context, CharSequence text, Icon icon, int color,
                                                             IconItem.OnIconItemClickListener listener) {
        // Uses the three-argument IconItem constructor, which also stores the listener and sets a
        // small right chevron as the right icon; the adapter then shows the right button and sends
        // text clicks to onClickText and right-icon clicks to onClickRightIcon.
        return new IconItem(text, createIconicFontDrawable(context, icon, DEFAULT_ICON_SIZE_DP, color), listener);
    }
}
