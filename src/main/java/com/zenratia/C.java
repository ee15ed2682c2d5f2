package com.zenratia;

import android.graphics.Color;

/**
 * 定数
 */
public class C {

    /**
     * 自動削除対象のキャッシュファイル名の接頭辞 (TwitterImageUrlUtil のHTML/JSONキャッシュ)
     */
    public static final String[] AUTO_CACHE_DELETE_FILE_PREFIXES = {
            "twitpic_show_",
            "instagram_cache_",
            "vine_cache_",
    };

    /**
     * 投稿時の画像選択方法 ("GalleryAction")。R.array.config_gallery_actions と同じ順序。
     */
    public static final String[] PREF_GALLERY_ACTIONS = {
            "android.intent.action.PICK",
            "android.intent.action.GET_CONTENT",
    };

    /**
     * テーマ名 (ThemeColor.themeStringToThemeCode が解釈する名前)
     */
    public static final String[] PREF_THEME_ENTRIES = {
            "Paris",
            "Green",
            "Char",
            "Sakura",
            "Light",
            "Black",
    };

    /**
     * 選択可能な色 (R.array.color_names と同じ順序・10色)
     */
    public static final int[] SELECTABLE_COLORS = {
            Color.BLACK,
            0xff808080, // gray
            0xffff4444, // red
            0xfff27318, // orange
            0xfffdce10, // yellow
            0xff7bb026, // yellow green
            0xff009944, // green
            0xff1ab0d6, // light blue
            0xff1478ff, // blue
            0xffaa66cc, // purple
    };

    /**
     * 背景グラデーションの名前。SELECTABLE_GRAD_DIFF_LEVELS と同じ順序・同じ数。
     */
    public static final String[] SELECTABLE_GRAD_COLOR_NAMES = {
            "None",
            "Weak",
            "Normal",
            "Strong",
            "Very strong",
    };

    /**
     * 背景グラデーションの差分レベル (ThemeColor.bgGradDiffLevel の既定値は -16)
     */
    public static final int[] SELECTABLE_GRAD_DIFF_LEVELS = {
            0,
            -8,
            -16,
            -32,
            -48,
    };
}
