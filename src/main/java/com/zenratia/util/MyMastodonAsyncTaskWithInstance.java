/*
 * Adds an account-bound MastodonClient to the base task. doInBackground looks up the client for
 * mAccountId, waits for the optional delay, and passes the client to doInBackgroundWithInstance.
 * Each run is counted in the network connection stats and timed by a perf log item, and both are
 * closed in the finally block. A request exception is stored in mMastodonException for the base
 * class to display. Other expected failures return null, while unexpected throwables are logged
 * and rethrown.
 */
package com.zenratia.util;

import android.content.Context;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.zenratia.AppBase;
import com.zenratia.Stats;
import com.miderix.mastodon4j.MastodonClient;
import com.miderix.mastodon4j.api.exception.Mastodon4jRequestException;

import jp.quasatro.util.MyLog;

/**
 * Mastodon インスタンス付き AsyncTask
 */
public abstract class MyMastodonAsyncTaskWithInstance<Params, Progress, Result> extends MyMastodonAsyncTask<Params, Progress, Result> {

    public final long mAccountId;

    /**
     * Delay in milliseconds before the request. Zero or a negative value skips it.
     */
    public long mSleepTimeBeforeRun;

    public MyMastodonAsyncTaskWithInstance(@NonNull final Context context, long accountId) {
        super(context);

        mAccountId = accountId;
    }

    @Override
    public final Result doInBackground(Params... paramses) {
        MyLog.debug(getClass().getSimpleName() + ": start");
        MastodonClient client = AccountUtil.getMastodonClient(mContextRef.get(), mAccountId);
        if (client == null) {
            // A missing client returns null before anything is counted, so the open and closed
            // counters stay paired.
            return null;
        }

        PerfLogManager.LogItem logItem = AppBase.sPerfLogManager.addLogItem(getClass().getSimpleName(), "I");
        try {
            // Balanced by incClosedNetworkConnections in the finally block, which runs for every
            // outcome inside the try.
            ++Stats.sNetworkConnections;

            if (mSleepTimeBeforeRun > 0) {
                SystemClock.sleep(mSleepTimeBeforeRun);
            }

            if (logItem != null) {
                // Recorded after the optional sleep, which separates the delay from the request
                // time in the log.
                logItem.addEvent("T");
            }

            return doInBackgroundWithInstance(client, paramses);

        } catch (NullPointerException e) {
            MyLog.i(e);
            return null;

        } catch (OutOfMemoryError e) {
            MyLog.i(e);
            return null;

        } catch (IllegalStateException e) {
            MyLog.v(e);
            return null;

        } catch (Mastodon4jRequestException e) {
            MyLog.i(e);
            // Kept so the subclass's post-execute handler can report the error, for example
            // through showCommonMastodonErrorMessageToast.
            mMastodonException = e;
            return null;

        } catch (Throwable e) {
            final String message = e.getMessage();
            MyLog.w("[" + message + "]\n[" + e.getCause() + "]");
            // Only failures whose message contains the socket timeout class name are treated as an
            // ordinary null result.
            if (message != null && message.contains("java.net.SocketTimeoutException")) {
                return null;
            }

            // 想定外の exception なのでキャッチせず上に上げる
            MyLog.error(e);
            throw e;

        } finally {
            Stats.incClosedNetworkConnections();

            // ログ後処理
            if (logItem != null) {
                logItem.finish();
            }
        }
    }

    public abstract Result doInBackgroundWithInstance(MastodonClient client, Params... paramses) throws Mastodon4jRequestException;

    public void setSleepTimeBeforeRun(long sleepTimeBeforeRun) {
        mSleepTimeBeforeRun = sleepTimeBeforeRun;
    }
}
