// Small replacement for IconicDroid's IconicIcon, written for this project (stubs/): only the constants the
// app uses. The font file is a copy of DejaVu Sans, so each constant is mapped to a DejaVu Sans
// symbol that looks like the icon it names.
package com.atermenji.android.iconicdroid.icon;

public enum IconicIcon implements Icon {

    AT(0x0040),
    HASH(0x0023),
    PIN(0x2299),
    STOP(0x25A0),
    UPLOAD(0x21E7);

    private final int mIconUtfValue;

    IconicIcon(int iconUtfValue) {
        mIconUtfValue = iconUtfValue;
    }

    @Override
    public String getFontPath() {
        return "fonts/iconic_stroke.ttf";
    }

    @Override
    public int getIconUtfValue() {
        return mIconUtfValue;
    }
}
