/*
 * Ties a Mastodon task to a fragment held by a weak reference. The account comes from the
 * fragment's pane unless one is passed explicitly. Both the background step and the post-execute
 * step fetch the fragment first and skip the subclass hook if it is gone, so subclasses only ever
 * receive a live fragment. Subclasses implement the two fragment-level hooks, and both bridging
 * methods are final.
 */
package com.zenratia.util;

import android.content.Context;

import androidx.annotation.NonNull;

import com.zenratia.ui.fragments.MyFragment;
import com.miderix.mastodon4j.MastodonClient;
import com.miderix.mastodon4j.api.exception.Mastodon4jRequestException;

import java.lang.ref.WeakReference;

import jp.quasatro.util.MyLog;

/**
 * Fragment付き Mastodon インスタンス付き AsyncTask
 */
public abstract class MyMastodonAsyncTaskWithInstanceFragment<Params, Progress, Result, TheFragment extends MyFragment> extends MyMastodonAsyncTaskWithInstance<Params, Progress, Result> {

    public final @NonNull WeakReference<TheFragment> mFragmentRef;

    public MyMastodonAsyncTaskWithInstanceFragment(final @NonNull TheFragment fragment) {
        // The fragment must already be attached, so that getActivity yields the context the base
        // constructor reads preferences from.
        super(fragment.getActivity(), fragment.getPaneAccountId());

        mFragmentRef = new WeakReference<>(fragment);
    }

    @SuppressWarnings("unused")
    public MyMastodonAsyncTaskWithInstanceFragment(final @NonNull TheFragment fragment, long accountId) {
        super(fragment.getActivity(), accountId);

        mFragmentRef = new WeakReference<>(fragment);
    }

    @Override
    public final Result doInBackgroundWithInstance(final MastodonClient client, final Params... params) throws Mastodon4jRequestException {
        final TheFragment fragment = mFragmentRef.get();
        if (fragment == null) {
            // Returns a null result without calling the subclass. onPostExecuteWithContext then
            // finds the fragment missing too and does nothing.
            return null;
        }

        return doInBackgroundWithInstanceFragment(client, fragment, params);
    }

    public abstract Result doInBackgroundWithInstanceFragment(final MastodonClient client, final TheFragment fragment, final Params... params) throws Mastodon4jRequestException;

    @Override
    public final void onPostExecuteWithContext(Result result, Context context) {
        final TheFragment fragment = mFragmentRef.get();
        // Runs on the UI thread after the base class has confirmed the context; a collected
        // fragment ends the task silently.
        if (fragment == null) {
            // 既に画面を閉じているので何もせず終了
            MyLog.trace("MyTwitterAsyncTaskWithInstanceFragment.onPostExecuteWithContext: no fragment");
            return;
        }

        onPostExecuteWithContextFragment(result, context, fragment);
    }

    public abstract void onPostExecuteWithContextFragment(Result result, Context context, TheFragment fragment);
}
