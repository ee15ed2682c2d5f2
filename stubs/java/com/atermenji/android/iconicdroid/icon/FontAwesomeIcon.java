// Small replacement for IconicDroid's FontAwesomeIcon, written for this project (stubs/): only the constants the
// app uses. The font file is a copy of DejaVu Sans, so each constant is mapped to a DejaVu Sans
// symbol that looks like the icon it names.
package com.atermenji.android.iconicdroid.icon;

public enum FontAwesomeIcon implements Icon {

    CHECK_EMPTY(0x2610),
    COPY(0x2750),
    FILE_ALT(0x2751),
    FONT(0x0041),
    HEART(0x2665),
    HEART_EMPTY(0x2661),
    LINK(0x26AD),
    PLAY_CIRCLE(0x25B6),
    REFRESH(0x27F3),
    TEXT_HEIGHT(0x2195),
    TEXT_WIDTH(0x2194);

    private final int mIconUtfValue;

    FontAwesomeIcon(int iconUtfValue) {
        mIconUtfValue = iconUtfValue;
    }

    @Override
    public String getFontPath() {
        return "fonts/fontawesome.ttf";
    }

    @Override
    public int getIconUtfValue() {
        return mIconUtfValue;
    }
}
