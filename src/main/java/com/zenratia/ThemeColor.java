/*
 * Keeps the app's current colors in static fields and fills them for a chosen theme code. A theme
 * code maps to a cached Theme that holds its bar, tab and background colors. load copies those
 * colors, applies per-theme text and accent defaults, then overrides each one from preferences
 * keyed by name plus theme code, and finally derives the CSS string of the URL color. Unknown
 * codes fall back to the Light colors at every stage. The fields are plain statics, so whichever
 * call to load runs last decides the colors every reader sees.
 */
package com.zenratia;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.SparseArray;

import jp.quasatro.util.MyLog;

public class ThemeColor {

    /**
     * テーマ情報
     * <p/>
     * テーマの種類追加時は登録のこと。
     */
    public static class Theme {
        /**
         * Fixed colors per theme code; load copies them into the static fields before applying
         * stored overrides.
         */
        public final int bgColor;
        public final int tabColor;
        public final int actionBarColor;
        public final int statusBarColor;
        public final boolean isLightTheme;

        /**
         * Every branch assigns all five final fields. An unknown code throws
         * IllegalArgumentException, which createTheme turns into null.
         */
        public Theme(int themeCode) {
            switch (themeCode) {
                case android.R.style.Theme_Black:
                    isLightTheme = false;
                    bgColor = -13619152;
                    statusBarColor = -13421773;
                    tabColor = -13388315;
                    actionBarColor = statusBarColor;
                    break;
                case android.R.style.Theme_Light:
                    isLightTheme = true;
                    bgColor = -197380;
                    statusBarColor = -13421773;
                    tabColor = -13388315;
                    actionBarColor = -1644826;
                    break;
                case 100:// Paris
                    isLightTheme = false;
                    bgColor = -13619152;
                    statusBarColor = -14728086;
                    tabColor = statusBarColor;
                    actionBarColor = statusBarColor;
                    break;
                case 110:// Green
                    isLightTheme = false;
                    bgColor = -14272456;
                    statusBarColor = -14905205;
                    tabColor = statusBarColor;
                    actionBarColor = statusBarColor;
                    break;
                case 120:// Char
                    isLightTheme = false;
                    bgColor = -14671840;
                    statusBarColor = -48060;
                    tabColor = -8972264;
                    actionBarColor = statusBarColor;
                    break;
                case 200:// Sakura
                    isLightTheme = true;
                    bgColor = -3849;
                    statusBarColor = -11047;
                    tabColor = -1728324;
                    actionBarColor = statusBarColor;
                    break;
                default:
                    // Caught in createTheme; calling this constructor directly with an unknown
                    // code throws.
                    throw new IllegalArgumentException();
            }
        }
    }

    /**
     * 選択時背景色
     */
	public static final int BG_COLOR_FOR_SELECTION = 0xff83d1ed;

    /**
     * タイトルカラー
     */
	public static int titleTextColor = Color.BLACK;

    /**
     * 日付カラー
     */
	public static int dateTextColor = Color.GRAY;

    /**
     * 既読カラー
     */
	public static int readTextColor = Color.GRAY;

    /**
     * 本文カラー
     */
	public static int bodyTextColor = Color.BLACK;

    /**
     * URLカラー
     */
	public static int urlColor = Color.rgb(36, 119, 179);
	
	/**
	 * Keeps only the low 24 bits and drops alpha: 0xff2477b3 gives red 0x24, green 0x77, blue 0xb3
	 * and the text #2477b3. Masking before the signed shift stops a negative ARGB int from
	 * carrying sign bits into red.
	 */
	public static String color2text(int color) {
		int red = (color & 0xff0000) >> 16;
		int green = (color & 0xff00) >> 8;
		int blue = color & 0xff;

		return String.format("#%02x%02x%02x", red, green, blue);
	}

	/**
	 * Filled by load from the final urlColor; null until load has run.
	 */
	public static String urlColorCss;

    /**
     * 自分宛カラー
     */
	public static int mentionTextColor = 0xff009944;

    /**
     * 自ツイートカラー
     */
	public static int mytweetTextColor = 0xff009944;

    /**
     * メイン背景色
     */
	public static int bgColor = Color.rgb(10, 12, 13);

    /**
     * 自分宛背景色
     */
	public static int bgMentionColor = Color.rgb(10, 12, 13);

    /**
     * リツイート背景色
     */
	public static int bgRtColor = Color.rgb(10, 12, 13);

	/**
	 * カスタマイズされた背景が設定済みか
	 */
	@SuppressWarnings("CanBeFinal")
	public static boolean customBg = false;

    /**
     * リストの区切り線色
     */
	public static int listDividerColor = 0xffcccccc;

    /**
     * MySelectDialogの右側アイコン色
     */
	public static int mySelectDialogItemRightIconColor = 0xff202020;

    /**
     * プレビューダイアログのテキスト色
     */
	public static int writeViewPreviewDialogTextColor = 0xff202020;

    /**
     * ステータスバー背景色
     */
	public static int statusBarColor = 0xff33b5e5;

    /**
     * アクションバー背景色
     */
	public static int actionBarColor = 0xff33b5e5;

    /**
     * タブ背景色
     */
	public static int tabColor = 0xff33b5e5;

    /**
     * コントラスト値
     */
	public static int bgGradDiffLevel = -16;

    /**
     * DEFAULT背景色
     */
	public static final int DEFAULT_BG_COLOR_FOR_WHITE = 0xfffcfcfc;

    /**
     * DEFAULT背景色
     */
	public static final int DEFAULT_BG_COLOR_FOR_BLACK = 0xff303030;

	/**
	 * テーマごとの色情報マップ
	 */
	public static final SparseArray<Theme> themeMap = new SparseArray<>();

	/**
	 * 指定したテーマの各種カラーテーマを取得する
	 * <p/>
	 * キャッシュされているCreate or get。
	 * @param theme テーマコード
	 * @return 取得したテーマ。不明なテーマの場合は Light テーマ
	 */
	public static Theme prepareTheme(final int theme) {
		// A code is cached after its first successful build, so later callers share the same Theme
		// object.
		final Theme t = themeMap.get(theme);
		if (t != null) {
			return t;
		}

		final Theme newTheme = createTheme(theme);
		// An unknown code is never stored, so every lookup of it repeats this fallback, while the
		// Light theme itself is cached under its own code. Example: prepareTheme(999) builds
		// nothing and returns the Light Theme.
		if (newTheme == null) {
			// 異常値として切り替え
			return prepareTheme(android.R.style.Theme_Light);
		}

		themeMap.put(theme, newTheme);
		return newTheme;
	}

	/**
	 * アクションバー色を取得
	 */
	public static int getActionBarColorForTheme(final int theme) {
		// Each getter below goes through prepareTheme, so an unknown code yields the Light theme's
		// color instead of an exception.
		return prepareTheme(theme).actionBarColor;
	}

	/**
	 * テーマに指定されたタブ背景色を取得する
	 */
	public static int getTabColorForTheme(final int theme) {
		return prepareTheme(theme).tabColor;
	}

	public static int getBackgroundColorForTheme(final int theme) {
		return prepareTheme(theme).bgColor;
	}

	/**
	 * 指定設定値からカラーコードを取得・文字列パースする
	 * <br/>
	 * 未定義・不正な値の場合はデフォルト色を返す。
	 *
	 * @param pref         設定情報
	 * @param key          キー値
	 * @param defaultColor デフォルト色
	 */
	public static int getColorFromSettings(final SharedPreferences pref, final String key, final int defaultColor) {
		try {
			// A missing key returns the default. A string that Color.parseColor rejects, or a
			// value stored as another type such as int, is logged and also returns the default.
			final String string = pref.getString(key, null);
			if (string == null) {
				return defaultColor;
			}
			return Color.parseColor(string);
		} catch (final IllegalArgumentException e) {
			MyLog.i(e);
		} catch (final ClassCastException e) {
			// カラー値がint型だった場合はこちらの例外にとびます。
			MyLog.i(e);
		}
		// Reached only after a caught exception, which has been logged via MyLog.i.
		return defaultColor;
	}

	/**
	 * テーマ別色設定読み込み
	 *
	 * @param activity -
	 */
	@SuppressWarnings("deprecation")
	public static void load(final Activity activity, final int theme) {
		// The base bar, tab and background colors come from the Theme first, so preferences saved
		// for this theme code can override them later in this method.
		final Theme t = prepareTheme(theme);
		bgColor = t.bgColor;
		tabColor = t.tabColor;
		statusBarColor = t.statusBarColor;
		actionBarColor = t.actionBarColor;


		// テーマ別デフォルト色設定
		loadDefaultThemeColors(theme);

		// Divider, dialog icon and preview text colors depend only on light versus dark and are
		// never read from preferences.
		if (t.isLightTheme) {
			listDividerColor = Color.rgb(204, 204, 204);
			mySelectDialogItemRightIconColor = DEFAULT_BG_COLOR_FOR_BLACK;
		} else {
			listDividerColor = Color.rgb(51, 51, 51);
			mySelectDialogItemRightIconColor = 0xffa0a0a0;
		}

		writeViewPreviewDialogTextColor = t.isLightTheme ? 0xff202020 : Color.WHITE;

		// カスタム色読み込み
		final SharedPreferences pref = TPConfig.getSharedPreferences(activity);

		// Each read here falls back to the field's current value, which loadDefaultThemeColors has
		// just reset for this theme, so no color carries over from a previous theme. Keys are name
		// plus code: with code 100, bgGradDiffLevel is read from bgGradDiffLevel100.
		bgGradDiffLevel = pref.getInt("bgGradDiffLevel" + theme, bgGradDiffLevel);

		// カスタム色設定
		titleTextColor = getColorFromSettings(pref, "titleTextColor" + theme, titleTextColor);
		dateTextColor = getColorFromSettings(pref, "dateTextColor" + theme, dateTextColor);
		bodyTextColor = getColorFromSettings(pref, "bodyTextColor" + theme, bodyTextColor);
		mentionTextColor = getColorFromSettings(pref, "mentionTextColor" + theme, mentionTextColor);
		mytweetTextColor = getColorFromSettings(pref, "mytweetTextColor" + theme, mytweetTextColor);
		readTextColor = getColorFromSettings(pref, "readTextColor" + theme, readTextColor);
		urlColor = getColorFromSettings(pref, "urlColor" + theme, urlColor);

		// Background, tab and bar colors fall back to the Theme values set at the top of this
		// method, because loadDefaultThemeColors does not touch them.
		bgColor = getColorFromSettings(pref, "bgColor" + theme, bgColor);
		bgMentionColor = getColorFromSettings(pref, "bgMentionColor" + theme, bgMentionColor);
		bgRtColor = getColorFromSettings(pref, "bgRtColor" + theme, bgRtColor);

		tabColor = getColorFromSettings(pref, "tabColor" + theme, tabColor);
		actionBarColor = getColorFromSettings(pref, "actionBarColor" + theme, actionBarColor);
		statusBarColor = getColorFromSettings(pref, "statusBarColor" + theme, statusBarColor);

		// Unlike the colors, customBg falls back to true rather than to its current value when no
		// preference is stored.
		customBg = pref.getBoolean("customBg" + theme, true);

		// URLカラー設定
		urlColorCss = color2text(urlColor);
	}

	/**
	 * Fixed default colors used by loadDefaultThemeColors for the Sakura, Paris, Char and Green
	 * theme codes.
	 */
	private static final int DEFAULT_TextColor_Sakura = 0xff66665e;
	private static final int DEFAULT_urlColor_Sakura = 0xff2477b3;
	private static final int DEFAULT_BgColor_for_Mention_Sakura = 0xfffff8f8;
	private static final int PINK_for_Mention_Sakura = 0xfff27318;

	private static final int DEFAULT_TextColor_Paris = 0xffdecfa6;
	private static final int DEFAULT_BgColor_for_Mention_Paris = 0xff343440;
	private static final int DEFAULT_BgColor_for_Rt_Paris = 0xff343440;
	private static final int DEFAULT_urlColor_Paris = 0xff14a589;
	private static final int DEFAULT_MentionColor_Paris = 0xfff94b06;
	private static final int DEFAULT_readTextColor_Paris = 0xffbaae8c;

	private static final int DEFAULT_TextColor_Char =0xffffffff;
	private static final int DEFAULT_MentionColor_Char = 0xffff4444;
	private static final int DEFAULT_urlColor_Char = 0xfff2aab2;
	private static final int DEFAULT_DateTimeColor_Char = 0xffa0a0a0;

	private static final int DEFAULT_TextColor_Green =0xffdfdfdf;
	private static final int DEFAULT_DateTimeColor_Green = 0xffb9b9b9;
	private static final int DEFAULT_BgColor_for_Mention_Green =0xff263838;
	private static final int DEFAULT_MentionColor_Green = 0xff7bb026;
	private static final int DEFAULT_readTextColor_Green = 0xffe3e3e3;
	private static final int DEFAULT_urlColor_Green = 0xff419190;


	/**
	 * Resets text, accent, mention and retweet background colors and bgGradDiffLevel for a theme
	 * code, and leaves bgColor, tabColor, actionBarColor and statusBarColor unchanged. Any code
	 * not listed, including unknown ones, takes the Light values, matching prepareTheme's
	 * fallback.
	 */
	public static void loadDefaultThemeColors(final int theme) {
		switch (theme) {
			case 100:// Paris
				bgGradDiffLevel = -16;
				titleTextColor = DEFAULT_TextColor_Paris;
				// The Paris date color reuses the Paris URL constant, so changing that constant
				// changes both.
				dateTextColor = DEFAULT_urlColor_Paris;
				bodyTextColor = DEFAULT_TextColor_Paris;
				bgMentionColor = DEFAULT_BgColor_for_Mention_Paris;
				bgRtColor = DEFAULT_BgColor_for_Rt_Paris;
				urlColor = DEFAULT_urlColor_Paris;
				readTextColor = DEFAULT_readTextColor_Paris;
				mentionTextColor = DEFAULT_MentionColor_Paris;
				// Copies the mentionTextColor just assigned, so this line must stay after that
				// assignment.
				mytweetTextColor = mentionTextColor;
				break;
			case 110:// Green
				bgGradDiffLevel = -16;
				titleTextColor = 0xff177975;
				dateTextColor = DEFAULT_DateTimeColor_Green;
				bodyTextColor = DEFAULT_TextColor_Green;
				bgMentionColor = DEFAULT_BgColor_for_Mention_Green;
				bgRtColor = DEFAULT_BgColor_for_Mention_Green;
				urlColor = DEFAULT_urlColor_Green;
				readTextColor = DEFAULT_readTextColor_Green;
				mentionTextColor = DEFAULT_MentionColor_Green;
				mytweetTextColor = DEFAULT_MentionColor_Green;
				break;
			case 120:// Char
				bgGradDiffLevel = -16;
				titleTextColor = DEFAULT_DateTimeColor_Char;
				dateTextColor = DEFAULT_DateTimeColor_Char;
				bodyTextColor = DEFAULT_TextColor_Char;
				bgMentionColor = 0xff202020;
				bgRtColor = 0xff202020;
				readTextColor = DEFAULT_DateTimeColor_Char;
				urlColor = DEFAULT_urlColor_Char;
				mentionTextColor = DEFAULT_MentionColor_Char;
				mytweetTextColor = DEFAULT_MentionColor_Char;
				break;
			case 200:// Sakura
				bgGradDiffLevel = 256;
				titleTextColor = DEFAULT_TextColor_Sakura;
				dateTextColor = 0xff9ca274;
				bodyTextColor = 0xff944855;
				bgMentionColor = DEFAULT_BgColor_for_Mention_Sakura;
				bgRtColor = 0xfff0f0ff;
				// Copies the Sakura date color set above, so it must follow that assignment.
				readTextColor = dateTextColor;
				urlColor = DEFAULT_urlColor_Sakura;
				mentionTextColor = PINK_for_Mention_Sakura;
				mytweetTextColor = PINK_for_Mention_Sakura;
				break;
			case android.R.style.Theme_Black:// Black
				bgGradDiffLevel = -16;
				titleTextColor = Color.WHITE;
				dateTextColor = Color.rgb(160, 160, 160);
				bodyTextColor = Color.WHITE;
				bgMentionColor = 0xff343440;
				bgRtColor = 0xff343440;
				urlColor = Color.rgb(65, 135, 170);
				readTextColor = Color.rgb(176, 176, 176);
				mentionTextColor = Color.rgb(155, 200, 140);
				mytweetTextColor = mentionTextColor;
				break;
			case android.R.style.Theme_Light:// Light
			default:
				bgGradDiffLevel = 256;
				titleTextColor = Color.BLACK;
				dateTextColor = Color.GRAY;
				bodyTextColor = Color.BLACK;
				bgMentionColor = 0xfff8f0f0;
				bgRtColor = 0xfff0f0ff;
				urlColor = Color.rgb(36, 119, 179);
				readTextColor = Color.rgb(80, 80, 80);
				mentionTextColor = 0xff009944;
				mytweetTextColor = mentionTextColor;
				break;
		}
	}

	/**
	 * theme must not be null, because equals is called on it. Names match case-sensitively, so any
	 * other value, such as light, returns the Light code, the same fallback that prepareTheme
	 * uses.
	 */
	public static int themeStringToThemeCode(final String theme) {
		if (theme.equals("Light")) {
			return android.R.style.Theme_Light;
		} else if (theme.equals("Paris")) {
			return 100;
		} else if (theme.equals("Green")) {
			return 110;
		} else if (theme.equals("Char")) {
			return 120;
		} else if (theme.equals("Sakura")) {
			return 200;
		} else if (theme.equals("Black")) {
			return android.R.style.Theme_Black;
		} else {
			return android.R.style.Theme_Light;
		}
	}

	/**
	 * An unknown code reports the Light theme's value, true, through prepareTheme's fallback.
	 */
	public static boolean isLightTheme(final int theme) {
		return prepareTheme(theme).isLightTheme;
	}

	/**
	 * Returns null instead of throwing for an unknown code, and prepareTheme relies on that null
	 * to choose the fallback.
	 */
	public static Theme createTheme(final int theme) {
		try {
			return new Theme(theme);
		} catch (final IllegalArgumentException e) {
			return null;
		}
	}
}
