package com.zenratia.ui.fragments.task;

import com.zenratia.ui.fragments.NavigationDrawerFragment;
import com.miderix.mastodon4j.api.entity.Account;

import jp.quasatro.util.MyAsyncTask;
import jp.quasatro.util.MyLog;

/**
 * Holds the drawer fragment strongly until the task finishes.
 */
public class ProfileLoadTaskForNavigationDrawerFragment extends MyAsyncTask<String, Void, Account> {

    public NavigationDrawerFragment mNavigationDrawerFragment;
    public final String mScreenName;

    public ProfileLoadTaskForNavigationDrawerFragment(NavigationDrawerFragment navigationDrawerFragment, String screenName) {
        mNavigationDrawerFragment = navigationDrawerFragment;
        mScreenName = screenName;
    }

    @Override
    public Account doInBackground(String... params) {
        mNavigationDrawerFragment.getActivity();
        return null;
    }

    /**
     * The drawer's profile area is re-rendered only for a non-null account; a null result is only
     * logged.
     */
    @Override
    public void onPostExecute(Account account) {
        MyLog.b("NavigationDrawerFragment.ProfileLoadTaskForNavigationDrawerFragment.onPostExecute");
        if (account != null) {
            mNavigationDrawerFragment.renderProfileArea();
        }
    }
}
