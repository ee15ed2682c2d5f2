/*
 * Reloads the signed-in user's own account in the background and stores it in the app-wide cache
 * under the given screen name. If the load succeeded, it asks the navigation drawer to redraw its
 * profile area. The user id comes from config, with -1 as the default when none is stored.
 */
package com.zenratia.ui.fragments.task;

import android.app.Activity;

import com.zenratia.AccountLoadTaskUtil;
import com.zenratia.AppBase;
import com.zenratia.TPConfig;
import com.zenratia.ui.fragments.NavigationDrawerFragment;
import com.zenratia.util.AccountUtil;
import com.miderix.mastodon4j.api.entity.Account;

import jp.quasatro.util.MyAsyncTask;
import jp.quasatro.util.MyLog;

public class ProfileLoadTaskForNavigationDrawerFragment extends MyAsyncTask<String, Void, Account> {

    public NavigationDrawerFragment mNavigationDrawerFragment;
    public final String mScreenName;

    public ProfileLoadTaskForNavigationDrawerFragment(NavigationDrawerFragment navigationDrawerFragment, String screenName) {
        mNavigationDrawerFragment = navigationDrawerFragment;
        mScreenName = screenName;
    }

    @Override
    public Account doInBackground(String... params) {
        final Activity activity = mNavigationDrawerFragment.getActivity();
        final long userId = TPConfig.getMyUserId(activity, -1L);
        final Account account = AccountLoadTaskUtil.loadMastodonAccountUser(activity, AccountUtil.getMastodonClient(activity, userId), userId);
        if (account != null) {
            // Only successful loads are put into the cache, so a failure leaves any earlier entry
            // for this screen name in place.
            AppBase.sUserCacheByScreenName.put(mScreenName, account);
        }
        return account;
    }

    @Override
    public void onPostExecute(Account account) {
        MyLog.b("NavigationDrawerFragment.ProfileLoadTaskForNavigationDrawerFragment.onPostExecute");
        if (account != null) {
            mNavigationDrawerFragment.renderProfileArea();
        }
    }
}
