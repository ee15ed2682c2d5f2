/*
 * Holds app-wide string constants: the package name, the store name and store page address, market
 * addresses for two other apps, an ad unit id, the callback URI and the external log file name.
 */
package com.zenratia;

public class CF {
    public static final String MY_PACKAGE_NAME = "com.zenratia";
    public static final String STORE_NAME = "Google Play Store";
    public static final String STORE_URL_HEAD = "https://play.google.com/store/apps/details?id=";

    /**
     * Built at class initialization from the store prefix, the package name and a referrer
     * parameter.
     */
    public static final String APP_PLAY_STORE_URL = CF.STORE_URL_HEAD
            + CF.MY_PACKAGE_NAME
            + "&referrer=tw";

    public static final String GOOGLE_TRANSLATE_APP_STORE_URL = "market://details?id=com.google.android.apps.translate";
    public static final String EMOJIONEPICKER_MARKET_URL = "market://details?id=com.zenratia.emojionepicker";

    public static final String ADMOB_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
    public static final String ZENRATIA_CALLBACK_URL = "zenratia://callback";

    // 外部ログ.
    public static final String EXTERNAL_LOG_FILENAME = "log.txt";
}
