// Small replacement for IconicDroid's EntypoIcon, written for this project (stubs/): only the constants the
// app uses. The font file is a copy of DejaVu Sans, so each constant is mapped to a DejaVu Sans
// symbol that looks like the icon it names.
package com.atermenji.android.iconicdroid.icon;

public enum EntypoIcon implements Icon {

    ADD_USER(0x2295),
    ARROW_COMBO(0x21C5),
    ATTACH(0x2240),
    BACK(0x21A9),
    BAG(0x2294),
    BELL(0x266A),
    BLOCK(0x2298),
    CAMERA(0x25D9),
    CART(0x22BB),
    CCW(0x21BA),
    CHAT(0x275D),
    CHECK(0x2714),
    CHEVRON_LEFT(0x276E),
    CHEVRON_RIGHT(0x276F),
    CHEVRON_SMALL_RIGHT(0x203A),
    CLOCK(0x25F7),
    COG(0x2699),
    COMMENT(0x275E),
    CROSS(0x2716),
    CW(0x21BB),
    DATABASE(0x2263),
    DOC(0x274F),
    DOWN(0x2193),
    DOWNLOAD(0x21E9),
    ERASE(0x232B),
    EXPORT(0x21D7),
    FOLDER(0x25B0),
    FORWARD(0x21AA),
    GLOBE(0x2641),
    HEART(0x2665),
    HOME(0x2302),
    HOURGLASS(0x22C8),
    INFO(0x2139),
    KEYBOARD(0x2328),
    LANDSCAPE_DOC(0x25AD),
    LAYOUT(0x229E),
    LEFT(0x2190),
    LIGHT_UP(0x2600),
    LINK(0x26AD),
    LIST(0x2630),
    LOCK(0x25D8),
    LOGIN(0x21E5),
    MAIL(0x2709),
    MOBILE(0x25AF),
    MUTE(0x2297),
    NUMBERED_LIST(0x2116),
    PAPER_PLANE(0x2708),
    PAUS(0x2016),
    PENCIL(0x270F),
    PICTURE(0x25A7),
    PLAY(0x25B6),
    POPUP(0x21F1),
    PROGRESS_0(0x25CB),
    PROGRESS_2(0x25D1),
    PROGRESS_3(0x25CF),
    REPLY(0x21B6),
    RESIZE_FULL(0x21F2),
    RETWEET(0x21C4),
    RIGHT(0x2192),
    RSS(0x25DD),
    SAVE(0x25A3),
    SEARCH(0x26B2),
    SHARE(0x2197),
    STAR(0x2605),
    STAR_EMPTY(0x2606),
    STOP(0x25A0),
    TOOLS(0x2692),
    TO_START(0x21E4),
    TRASH(0x2327),
    TRIANGLE_DOWN(0x25BC),
    TRIANGLE_UP(0x25B2),
    UP(0x2191),
    USER(0x263A),
    USERS(0x2687),
    VCARD(0x25A4),
    VIDEO(0x25B7);

    private final int mIconUtfValue;

    EntypoIcon(int iconUtfValue) {
        mIconUtfValue = iconUtfValue;
    }

    @Override
    public String getFontPath() {
        return "fonts/entypo.ttf";
    }

    @Override
    public int getIconUtfValue() {
        return mIconUtfValue;
    }
}
