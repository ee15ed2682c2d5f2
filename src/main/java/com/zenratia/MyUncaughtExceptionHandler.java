/*
 * Catches exceptions that no thread handled, logs them, and stores a preference flag for each of
 * two recognised crash messages. It then passes the exception on to the handler given at
 * construction. The context is held weakly, and if it has been collected the flags are not
 * written.
 */
package com.zenratia;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.Thread.UncaughtExceptionHandler;
import java.lang.ref.WeakReference;

import jp.quasatro.util.MyLog;

/**
 * キャッチできなかった例外をハンドリングするためのクラス
 *
 * FCを回避できないケースでの回避策用。
 */
public class MyUncaughtExceptionHandler implements java.lang.Thread.UncaughtExceptionHandler {
    public final WeakReference<Context> mContextWeakReference;
    public final UncaughtExceptionHandler mDefaultHandler;

    /**
     * pDefaultHandler may be null, in which case nothing runs after logging and flag writing.
     */
    public MyUncaughtExceptionHandler(UncaughtExceptionHandler pDefaultHandler, Context context) {
        mDefaultHandler = pDefaultHandler;
        mContextWeakReference = new WeakReference<Context>(context);
    }

    @Override
	public void uncaughtException(Thread thread, Throwable ex) {
        try {
            // エラーログの保存＆表示
            MyLog.k(thread.getName(), ex);

            // EGLが壊れた場合はハードウェアレイヤー表示をOFFに設定しておく
            if (ex instanceof RuntimeException && ex.getMessage().contains("createWindowSurface failed EGL_BAD_ALLOC")) {
                final Context context = mContextWeakReference.get();
                if (context != null) {
                    final SharedPreferences.Editor editor = TPConfig.getSharedPreferences(context).edit();
                    // The flag goes into the preferences returned by
                    // TPConfig.getSharedPreferences; apply queues the write rather than waiting
                    // for it.
                    editor.putBoolean("DisableHardwareLayer", true);
                    editor.apply();
                }
            }

            // Realmの異常を検出した場合はフラグを保存しておく
            if (ex instanceof IllegalStateException && ex.getMessage().contains("Cannot use ImplicitTransaction")) {
                final Context context = mContextWeakReference.get();
                if (context != null) {
                    final SharedPreferences.Editor editor = TPConfig.getSharedPreferences(context).edit();
                    editor.putBoolean("RealmOOMDetected", true);
                    editor.apply();
                }
            }
        } finally {
            // Runs in finally, so the previous handler still gets the exception even if logging or
            // a preference write throws.
            if (mDefaultHandler != null) {
                mDefaultHandler.uncaughtException(thread, ex);
            }
        }
    }
}
