/*
 * Base for background tasks that call the Mastodon API and report back on the UI thread. The
 * constructor holds the context weakly and reads the stored Mastodon user id once, so
 * isMastodonUserIdChanged can later tell whether the account was switched while the task ran.
 * onPreExecute schedules a toolbar refresh. onPostExecute runs at most once and drops the result
 * if the context is gone; otherwise it hands the result to onPostExecuteWithContext and then
 * refreshes the toolbars again. Subclasses record a failed request in mMastodonException, which
 * the error helpers turn into a Toast or dialog through showErrorMessage.
 */
package com.zenratia.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.zenratia.ZenraTiaBase;
import com.zenratia.MenuAction;
import com.zenratia.R;
import com.zenratia.TPConfig;
import com.miderix.mastodon4j.api.exception.Mastodon4jRequestException;

import java.lang.ref.WeakReference;

import jp.quasatro.ui.MyAlertDialog;
import jp.quasatro.util.MyAsyncTask;
import jp.quasatro.util.MyLog;

/**
 * Mastodon API の呼び出し用非同期タスク
 */
public abstract class MyMastodonAsyncTask<Params,Progress,Result> extends MyAsyncTask<Params,Progress,Result> {

    /**
     * Held weakly so a pending task does not keep an Activity alive; each UI step fetches it again
     * and stops when get() returns null.
     */
    public final @NonNull WeakReference<Context> mContextRef;

    /**
     * Set by subclasses when a request fails, for example by the doInBackground of
     * MyMastodonAsyncTaskWithInstance. Null means no API error was recorded; both error display
     * methods read it on the UI thread.
     */
    public Mastodon4jRequestException mMastodonException = null;

    /**
     * Snapshot taken at construction; it is -1 when preferences are unavailable or the key is
     * absent.
     */
    public final long mMastodonUserId;

    /**
     * Lets onPostExecute run its body only once; any later call returns at once.
     */
    public boolean alreadyCalledOnPostExecute = false;

    /**
     * エラーをToastまたは AlertDialog で表示する
     *
     * @param context        コンテキスト
     * @param dialogMode     falseならToast、trueならAlertDialog
     * @param errorMessage   メッセージ
     */
    public static void showErrorMessage(final Context context, final String errorMessage, boolean dialogMode) {
        // A null context only logs and returns, so callers may pass a context that has already
        // been released.
        if (context == null) {
            MyLog.debug("showErrorMessage: mContext is null");
            return;
        }

        MyLog.info("showErrorMessage[" + errorMessage + "]");

        if (!dialogMode) {
            // Toast表示
            Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
        } else {
            AlertDialog.Builder builder2 = null;
            androidx.appcompat.app.AlertDialog.Builder builder1 = null;
            // Exactly one of the two builders is created, chosen by the MyAlertDialog flag; every
            // later branch tests builder2 against null to use the one that exists.
            if (MyAlertDialog.useFrameworkDialog) {
                builder2 = new AlertDialog.Builder(context);
            } else {
                builder1 = new androidx.appcompat.app.AlertDialog.Builder(context);
            }

            // (1) エラーメッセージの設定
            if (builder2 != null) {
                builder2.setMessage(errorMessage);
            } else {
                builder1.setMessage(errorMessage);
            }

            if (builder2 != null) {
                // A null listener means the OK button only dismisses the dialog.
                builder2.setPositiveButton(R.string.common_ok, null);
            } else {
                builder1.setPositiveButton(R.string.common_ok, null);
            }

            // Showing can throw BadTokenException when the window token is no longer valid, for
            // example while the Activity is finishing; that error and OutOfMemoryError are logged
            // and dropped, so no error escapes to the caller.
            try {
                // (3) 表示
                MyAlertDialog dlg;
                if (builder2 != null) {
                    dlg = new MyAlertDialog(builder2.create());
                } else {
                    dlg = new MyAlertDialog(builder1.create());
                }
                dlg.show();
            } catch (WindowManager.BadTokenException e) {
                MyLog.i(e);

            } catch (OutOfMemoryError e) {
                MyLog.i(e);
            }
        }
    }

    /**
     * Returns true only when the action is Retweet, the response code is 422 and the context is
     * still alive; it then shows the duplicate-status message itself. On false the caller can fall
     * back to showCommonMastodonErrorMessageToast.
     */
    public boolean showDuplicateRetweetErrorMessageIf422(final MenuAction selectedAction, final boolean isDialog) {
        // [再RT] 422 エラーの場合は、すでにRT済み
        if (selectedAction == MenuAction.Retweet &&
                mMastodonException != null &&
                mMastodonException.getResponse() != null &&
                mMastodonException.getResponse().code() == 422 ) {
            final Context context = mContextRef.get();
            if (context == null) {
                return false;
            }
            showErrorMessage(context, context.getString(R.string.cannot_retoot_duplicate_status), isDialog);
            return true;
        } else {
            return false;
        }
    }

    public MyMastodonAsyncTask(@NonNull final Context context) {
        super();

        mContextRef = new WeakReference<>(context);

        final SharedPreferences pref = TPConfig.getSharedPreferences(context);
        mMastodonUserId = (pref != null ? pref.getLong("MastodonUserId", -1) : -1);
    }

    /**
     * Compares the snapshot with the current preference value; for example a snapshot of 5 and a
     * stored value of 7 gives true. A released context gives false, but missing preferences give
     * true.
     */
    public boolean isMastodonUserIdChanged() {
        final String message;
        boolean changed = false;

        final Context context = mContextRef.get();
        if (context == null) {
            message = "no context";
        } else {
            final SharedPreferences pref = TPConfig.getSharedPreferences(mContextRef.get());
            if (pref == null) {
                MyLog.d("null");
                return true;
            }
            changed = mMastodonUserId != pref.getLong("MastodonUserId", -1);
            message = "" + (changed ? "CHANGED" : "NOT CHANGED");
        }
        MyLog.d(message);
        return changed;
    }

    @Override
    public final void onPostExecute(Result result) {
        if (alreadyCalledOnPostExecute) {
            return;
        }
        alreadyCalledOnPostExecute = true;

        final Context context = mContextRef.get();
        // When the context has been collected, neither super.onPostExecute nor the subclass hook
        // runs, so onPostExecuteWithContext never receives a null context.
        if (context == null) {
            // Context がクリアされているので何もしない
            return;
        }
        super.onPostExecute(result);

        // 処理は派生クラスに委譲
        onPostExecuteWithContext(result, context);

        // Runs after the subclass hook so the toolbars reflect any state that hook changed.
        if (context instanceof ZenraTiaBase) {
            final ZenraTiaBase mainActivity = (ZenraTiaBase) context;
            mainActivity.myUpdateToolbars();
        }
    }

    /**
     * Called from onPostExecute on the UI thread, only with a live context.
     */
    public abstract void onPostExecuteWithContext(final Result result, final Context context);

    // UIスレッド.
    @Override
    public void onPreExecute() {
        if (mContextRef.get() == null) {
            return;
        }
        // onPreExecute 以降のタイミングでメニュー/アクションバーを更新する
        try {
            if (mContextRef.get() instanceof ZenraTiaBase) {
                // The 10 ms postDelayed runs the refresh after this method returns, which is after
                // super.onPreExecute. The Runnable checks the reference again because the context
                // may be released during the delay.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mContextRef.get() == null) {
                            return;
                        }

                        final ZenraTiaBase mainActivity = (ZenraTiaBase) mContextRef.get();
                        mainActivity.myUpdateToolbars();
                    }
                }, 10);
            }

        } catch (RuntimeException e) {
            // A RuntimeException while scheduling is logged, and super.onPreExecute still runs.
            MyLog.i(e);
        }

        super.onPreExecute();
    }

    /**
     * 典型的な MastodonException のエラーを表示するユーティリティ関数
     */
    public void showCommonMastodonErrorMessageToast() {
        // Shows response errors by default.
        showCommonMastodonErrorMessageToast(true);
    }

    public void showCommonMastodonErrorMessageToast(boolean showResponceError) {
        if (mContextRef.get() == null) {
            MyLog.d("mContext is null");
            return;
        }

        // The converter builds both the message text and the choice between Toast and dialog from
        // mMastodonException, passing on the showResponceError flag.
        final MastodonExceptionToMessageConverter.Result result =
                new MastodonExceptionToMessageConverter()
                        .showResponceError(showResponceError)
                        .convert(mContextRef.get(), mMastodonException);

        showErrorMessage(mContextRef.get(), result.message, result.dialogMode);
    }
}
