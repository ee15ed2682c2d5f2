package com.zenratia.util;

/**
 * SharedPreferences のキーを作る
 */
public class KeyMaker {

    /**
     * 通知済み最終IDのキー ("notification" prefs)。host と accountId ごとに別のキー。
     */
    public static String getKeyNotifyId(String host, long accountId) {
        return "NotifyId_" + host + "_" + accountId;
    }
}
