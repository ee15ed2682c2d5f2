/*
 * Keeps the list title and date text sizes in sp as mutable statics, which load recomputes by
 * scaling the 14 and 12 bases by a percentage; for example, 115 gives 16.1 and 13.8.
 */
package com.zenratia;

/**
 * リストの文字サイズ [sp]。TPConfig.fontSizeList (標準 100 [%]) から計算する。
 */
public class FontSize {

    private static final float BASE_LIST_TITLE_SIZE = 14.0f;

    private static final float BASE_LIST_DATE_SIZE = 12.0f;

    /**
     * 選択できる文字サイズ [%]。先頭ほど大きい (拡大は前の要素へ移る)。
     */
    private static final int[] FONT_SIZE_LIST = {150, 130, 115, 100, 90, 80, 70};

    /**
     * Holds the 100% size until load is called.
     */
    public static float listTitleSize = BASE_LIST_TITLE_SIZE;

    public static float listDateSize = BASE_LIST_DATE_SIZE;

    public static void load(int fontSizePercent) {
        listTitleSize = BASE_LIST_TITLE_SIZE * fontSizePercent / 100.0f;
        listDateSize = BASE_LIST_DATE_SIZE * fontSizePercent / 100.0f;
    }

    public static int[] getFontSizeList() {
        return FONT_SIZE_LIST;
    }
}
