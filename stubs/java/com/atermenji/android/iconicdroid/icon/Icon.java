// Small replacement for IconicDroid's Icon, written for this project (stubs/): a glyph of an icon font.
package com.atermenji.android.iconicdroid.icon;

public interface Icon {

    /** Asset path of the font file that holds the glyph. */
    String getFontPath();

    /** Character code of the glyph. */
    int getIconUtfValue();
}
