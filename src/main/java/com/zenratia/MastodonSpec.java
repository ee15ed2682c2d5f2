package com.zenratia;

/**
 * mastodonのスペックを定義する。
 * アプリで共通で使う定数として利用する。
 */
public class MastodonSpec {

    // Notifications
    public static int Notifications_Limit_Max = 30;

}
