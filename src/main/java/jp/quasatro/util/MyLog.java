/*
 * Routes every logging call through one println that writes to logcat under a tag that becomes the
 * package name once setContext has run. When TkConfig.splitTimeLogEnabled is set and a context is
 * held, println also appends a timestamped line to a file in the app's external files directory.
 * The public methods differ only in priority and in what they add to the message. A Throwable adds
 * its stack trace, and a start time replaces "{elapsed}" with the elapsed milliseconds. File
 * output depends on setContext having run, and close stops it by dropping the context.
 */
package jp.quasatro.util;

import android.content.Context;
import android.util.Log;

import com.zenratia.CF;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * android.util.Log へ出力する static ロガー。タグは setContext() でパッケージ名になる。
 * デバッグモード (TkConfig.splitTimeLogEnabled) 中は files/log.txt (CF.EXTERNAL_LOG_FILENAME) にも追記する。
 * "{elapsed}" を含むメッセージは、startMillis からの経過ミリ秒に置き換えて出力する。
 * The one-letter names are synonyms of the named level methods.
 */
public final class MyLog {

    /**
     * Tag for every logcat line; it stays "MyLog" until setContext receives a non-null context.
     */
    private static String sTag = "MyLog";

    /**
     * Held statically and used only to find the external files directory, so while it is null
     * nothing is written to the file.
     */
    private static Context sContext = null;

    private MyLog() {
    }

    /**
     * App#onCreate から呼ばれる
     */
    public static void setContext(Context context) {
        // A null context still clears the stored context, which stops file output, but the
        // previous tag is kept.
        sContext = context;
        if (context != null) {
            sTag = context.getPackageName();
        }
    }

    /**
     * App#onTerminate から呼ばれる
     */
    public static void close() {
        // Only the context is cleared; the tag keeps the package name, so later calls still reach
        // logcat under it.
        sContext = null;
    }

    // ----------------------------------------------------------------------
    // core
    // ----------------------------------------------------------------------

    public static void println(int priority, String message) {
        // A null message is logged as the literal text "null".
        Log.println(priority, sTag, message == null ? "null" : message);

        // デバッグモード中はログファイル (files/log.txt) にも出力する
        if (TkConfig.splitTimeLogEnabled && sContext != null) {
            // The file gets the raw message; string concatenation there also turns null into
            // "null", so logcat and file agree.
            appendToLogFile(priority, message);
        }
    }

    /**
     * Synchronized on the class, so two threads appending at the same time each write a whole line
     * instead of interleaving within this process.
     */
    private static synchronized void appendToLogFile(int priority, String message) {
        // getExternalFilesDir can return null when external storage is unavailable; the line is
        // then dropped without any report.
        final File dir = sContext.getExternalFilesDir(null);
        if (dir == null) {
            return;
        }
        // The true flag appends to the end of the existing file, and try-with-resources closes the
        // writer after each line, even when write throws.
        try (FileWriter writer = new FileWriter(new File(dir, CF.EXTERNAL_LOG_FILENAME), true)) {
            // A new SimpleDateFormat on each call avoids sharing a formatter between threads, and
            // Locale.US keeps the digits ASCII. The level letter is the string indexed by
            // priority: Log.DEBUG (3) picks 'D' and Log.ERROR (6) picks 'E', so priority must lie
            // within 0 to 7.
            writer.write(new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()) + " " + "  VDIWEA".charAt(priority) + "/" + message + "\n");
        } catch (IOException e) {
            // Write failures go only to logcat, never back through println, so a failing file
            // write cannot trigger another file write.
            Log.w(sTag, e);
        }
    }

    private static void println(int priority, String message, Throwable t) {
        // With a message, the output is the message, a newline and then the stack trace; with a
        // null message only the stack trace is logged, with no blank first line.
        println(priority, (message == null ? "" : message + "\n") + Log.getStackTraceString(t));
    }

    /**
     * "{elapsed}" を (現在時刻 - startMillis) に置き換える
     */
    public static String formatElapsed(String message, long startMillis) {
        // A null message stays null, and println then logs it as "null".
        if (message == null) {
            return null;
        }
        // Every occurrence is replaced using the clock at the moment of the call. Example:
        // startMillis taken 250 ms earlier and "load {elapsed}ms" give "load 250ms". A message
        // without the placeholder is returned unchanged.
        return message.replace("{elapsed}", String.valueOf(System.currentTimeMillis() - startMillis));
    }

    // ----------------------------------------------------------------------
    // verbose
    // ----------------------------------------------------------------------

    public static void v(String message) {
        // Each String method in this section logs at VERBOSE and leaves the message unchanged.
        println(Log.VERBOSE, message);
    }

    public static void v(Throwable t) {
        // The Throwable-only overloads pass a null message, so only the stack trace is logged.
        println(Log.VERBOSE, null, t);
    }

    public static void verbose(String message) {
        println(Log.VERBOSE, message);
    }

    public static void verbose(String message, Throwable t) {
        println(Log.VERBOSE, message, t);
    }

    public static void logVerbose(String message) {
        println(Log.VERBOSE, message);
    }

    public static void debugVerbose(String message) {
        println(Log.VERBOSE, message);
    }

    // ----------------------------------------------------------------------
    // debug
    // ----------------------------------------------------------------------

    public static void d(String message) {
        // Each method in this section logs its message at DEBUG with no other change.
        println(Log.DEBUG, message);
    }

    public static void b(String message) {
        println(Log.DEBUG, message);
    }

    public static void n(String message) {
        println(Log.DEBUG, message);
    }

    public static void q(String message) {
        println(Log.DEBUG, message);
    }

    public static void dd(String message) {
        println(Log.DEBUG, message);
    }

    public static void debug(String message) {
        println(Log.DEBUG, message);
    }

    public static void debugDetail(String message) {
        println(Log.DEBUG, message);
    }

    public static void dump(String message) {
        println(Log.DEBUG, message);
    }

    public static void log(String message) {
        println(Log.DEBUG, message);
    }

    public static void logDebug(String message) {
        println(Log.DEBUG, message);
    }

    public static void logDetail(String message) {
        println(Log.DEBUG, message);
    }

    public static void logMessage(String message) {
        println(Log.DEBUG, message);
    }

    public static void logMethod(String message) {
        println(Log.DEBUG, message);
    }

    public static void logTrace(String message) {
        println(Log.DEBUG, message);
    }

    public static void trace(String message) {
        println(Log.DEBUG, message);
    }

    // ----------------------------------------------------------------------
    // debug with elapsed time
    // ----------------------------------------------------------------------

    public static void c(String message, long startMillis) {
        // Each method in this section fills in the placeholder and then logs at DEBUG. The time is
        // read when the method runs, so the figure runs up to the log call.
        println(Log.DEBUG, formatElapsed(message, startMillis));
    }

    /**
     * This e logs at DEBUG, while e(Throwable) below logs at ERROR, so the overload picked by the
     * argument types decides the level.
     */
    public static void e(String message, long startMillis) {
        println(Log.DEBUG, formatElapsed(message, startMillis));
    }

    public static void dWithElapsedTime(String message, long startMillis) {
        println(Log.DEBUG, formatElapsed(message, startMillis));
    }

    public static void debugElapsed(String message, long startMillis) {
        println(Log.DEBUG, formatElapsed(message, startMillis));
    }

    public static void debugWithElapsed(String message, long startMillis) {
        println(Log.DEBUG, formatElapsed(message, startMillis));
    }

    public static void debugWithElapsedTime(String message, long startMillis) {
        println(Log.DEBUG, formatElapsed(message, startMillis));
    }

    public static void elapsed(String message, long startMillis) {
        println(Log.DEBUG, formatElapsed(message, startMillis));
    }

    public static void logElapsed(String message, long startMillis) {
        println(Log.DEBUG, formatElapsed(message, startMillis));
    }

    public static void logWithElapsed(String message, long startMillis) {
        println(Log.DEBUG, formatElapsed(message, startMillis));
    }

    public static void logWithElapsedTime(String message, long startMillis) {
        println(Log.DEBUG, formatElapsed(message, startMillis));
    }

    public static void traceElapsed(String message, long startMillis) {
        println(Log.DEBUG, formatElapsed(message, startMillis));
    }

    // ----------------------------------------------------------------------
    // info
    // ----------------------------------------------------------------------

    public static void i(String message) {
        // INFO level; i(Throwable) logs only the stack trace.
        println(Log.INFO, message);
    }

    public static void i(Throwable t) {
        println(Log.INFO, null, t);
    }

    public static void info(String message) {
        println(Log.INFO, message);
    }

    public static void logInfo(String message) {
        println(Log.INFO, message);
    }

    public static void logEvent(String message) {
        println(Log.INFO, message);
    }

    public static void note(String message) {
        println(Log.INFO, message);
    }

    public static void notice(String message) {
        println(Log.INFO, message);
    }

    /**
     * From here to the end of the section, the elapsed-time variants log at INFO rather than
     * DEBUG.
     */
    public static void p(String message, long startMillis) {
        println(Log.INFO, formatElapsed(message, startMillis));
    }

    public static void iWithElapsedTime(String message, long startMillis) {
        println(Log.INFO, formatElapsed(message, startMillis));
    }

    public static void infoElapsed(String message, long startMillis) {
        println(Log.INFO, formatElapsed(message, startMillis));
    }

    public static void infoWithElapsed(String message, long startMillis) {
        println(Log.INFO, formatElapsed(message, startMillis));
    }

    public static void printElapsed(String message, long startMillis) {
        println(Log.INFO, formatElapsed(message, startMillis));
    }

    public static void printWithElapsed(String message, long startMillis) {
        println(Log.INFO, formatElapsed(message, startMillis));
    }

    public static void printWithElapsedTime(String message, long startMillis) {
        println(Log.INFO, formatElapsed(message, startMillis));
    }

    // ----------------------------------------------------------------------
    // warn
    // ----------------------------------------------------------------------

    public static void w(String message) {
        // Each method in this section logs at WARN, including g, t and tReport.
        println(Log.WARN, message);
    }

    public static void w(Throwable t) {
        println(Log.WARN, null, t);
    }

    public static void warn(String message) {
        println(Log.WARN, message);
    }

    public static void warn(Throwable t) {
        println(Log.WARN, null, t);
    }

    public static void warnDebug(String message) {
        println(Log.WARN, message);
    }

    public static void logWarning(String message) {
        println(Log.WARN, message);
    }

    public static void caution(String message) {
        println(Log.WARN, message);
    }

    public static void g(String message) {
        println(Log.WARN, message);
    }

    public static void t(String message) {
        println(Log.WARN, message);
    }

    public static void t(Throwable t) {
        println(Log.WARN, null, t);
    }

    public static void tReport(String message) {
        println(Log.WARN, message);
    }

    // ----------------------------------------------------------------------
    // error
    // ----------------------------------------------------------------------

    public static void e(Throwable t) {
        // Each method in this section logs at ERROR. The Throwable-only methods log only the stack
        // trace, and the two-argument ones put the message on the line above it.
        println(Log.ERROR, null, t);
    }

    public static void error(String message) {
        println(Log.ERROR, message);
    }

    public static void error(Throwable t) {
        println(Log.ERROR, null, t);
    }

    public static void errorWithMessage(String message, Throwable t) {
        println(Log.ERROR, message, t);
    }

    public static void errorWithThrowable(String message, Throwable t) {
        println(Log.ERROR, message, t);
    }

    public static void exception(Throwable t) {
        println(Log.ERROR, null, t);
    }

    public static void failure(String message) {
        println(Log.ERROR, message);
    }

    /**
     * j takes only a message, so unlike h and k no stack trace is added.
     */
    public static void j(String message) {
        println(Log.ERROR, message);
    }

    public static void h(String message, Throwable t) {
        println(Log.ERROR, message, t);
    }

    public static void k(String message, Throwable t) {
        println(Log.ERROR, message, t);
    }

    public static void l(Throwable t) {
        println(Log.ERROR, null, t);
    }

    public static void logError(String message) {
        println(Log.ERROR, message);
    }

    public static void logError(String message, Throwable t) {
        println(Log.ERROR, message, t);
    }

    public static void logException(Throwable t) {
        println(Log.ERROR, null, t);
    }

    public static void logException(String message, Throwable t) {
        println(Log.ERROR, message, t);
    }

    public static void logExceptionMessage(String message, Throwable t) {
        println(Log.ERROR, message, t);
    }

    public static void logThrowable(Throwable t) {
        println(Log.ERROR, null, t);
    }

    public static void logThrowable(String message, Throwable t) {
        println(Log.ERROR, message, t);
    }

    /**
     * Unlike Throwable.printStackTrace, the trace goes to logcat (and to the file when enabled) at
     * ERROR, not to standard error.
     */
    public static void printStackTrace(Throwable t) {
        println(Log.ERROR, null, t);
    }
}
