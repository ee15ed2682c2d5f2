/*
 * Holds the default that SplitTimeLogger's no-argument constructor reads; timing starts disabled.
 */
package jp.quasatro.util;

public class TkConfig {

    /**
     * 分割ログ表示設定
     */
    public static boolean splitTimeLogEnabled = false;

}
