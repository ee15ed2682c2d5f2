/*
 * Looks up one toot by its URL through the Mastodon search API and reports the first matching
 * status, or null, to a listener. The report arrives in onPostExecuteWithContext. A progress
 * dialog is shown while the lookup runs, but only when the caller asks for one.
 */
package com.zenratia.ui.fragments.task;

import android.content.Context;

import androidx.annotation.Nullable;

import com.zenratia.util.MyMastodonAsyncTaskWithInstance;
import com.miderix.mastodon4j.MastodonClient;
import com.miderix.mastodon4j.api.entity.Account;
import com.miderix.mastodon4j.api.entity.Results;
import com.miderix.mastodon4j.api.entity.Status;
import com.miderix.mastodon4j.api.method.Public;

import jp.quasatro.util.MyLog;

public class MastodonTootSearchTask extends MyMastodonAsyncTaskWithInstance<Void, Void, Results> {

    public final OnLoadedLogicListener mListener;
    public final String mTootUrl;
    public final boolean mShowProgressDialog;

    public interface OnLoadedLogicListener {
        /**
         * Receives null when the search result is null or contains no statuses.
         */
        void onLoaded(@Nullable com.miderix.mastodon4j.api.entity.Status status);
    }

    public MastodonTootSearchTask(Context context, long instanceId, String tootUrl, boolean showProgressDialog, OnLoadedLogicListener listener) {
        super(context, instanceId);
        mListener = listener;
        mTootUrl = tootUrl;
        mShowProgressDialog = showProgressDialog;
    }

    @Override
    public Results doInBackgroundWithInstance(MastodonClient client, Void... params) {
        Public mastodonPublic = new Public(client);
        return mastodonPublic.getSearch(mTootUrl, true).execute();
    }

    @Override
    public void onPreExecute() {
        if (mShowProgressDialog) {
            // The dialog opened here is closed at the start of onPostExecuteWithContext.
            myShowProgressDialog(mContextRef.get(), "Loading...");
        }
    }

    @Override
    public void onPostExecuteWithContext(Results status, @Nullable Context context) {
        // Called whether or not a dialog was shown.
        myCloseProgressDialog();

        // A null result and an empty status list both lead to onLoaded(null). Otherwise only the
        // first status is reported, and any further matches are ignored.
        if (status == null || status.getStatuses().size() == 0) {
            mListener.onLoaded(null);
        } else {
            com.miderix.mastodon4j.api.entity.Status statusArticle = status.getStatuses().get(0);
            Account account = statusArticle.getAccount();
            // The account is used only for logging, so a status without an account still reaches
            // the listener.
            if (account != null) {
                MyLog.d("results: status[" + statusArticle.getContent() + "], id[" + statusArticle.getId() + "], " + "account[" + account.getAcct() + "]");
            }
            mListener.onLoaded(statusArticle);
        }
    }
}
