package build.outline.strings.util;

import jp.quasatro.util.MyLog;

/**
 * ログメッセージを組み立てて出力するヘルパー
 */
public class LogMessages {

    public static StringBuilder newMessage(String s) {
        return new StringBuilder(s);
    }

    /**
     * prefix + a + b を warn で出力する
     */
    public static void logWarn(CharSequence prefix, String a, String b) {
        MyLog.w(new StringBuilder(prefix).append(a).append(b).toString());
    }

    /**
     * a + b + c を info で出力する
     */
    public static void logInfo(String a, String b, String c) {
        MyLog.info(a + b + c);
    }
}
