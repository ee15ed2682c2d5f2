/*
 * Blocks or unblocks one account in the background through the Mastodon accounts API, then reports
 * the outcome on the owning fragment. The background step picks the endpoint from the menu action,
 * records request timing on the fragment, and returns the resulting relationship; any other action
 * returns null. The post step runs only while the fragment is alive for the same account and this
 * task still holds the fragment's current-task slot. It then shows an error or success toast,
 * notifies the fragment, and signals the activity that the page finished loading.
 */
package com.zenratia.ui.fragments.task;

import android.content.Context;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenratia.ZenraTiaBase;
import com.zenratia.MenuAction;
import com.zenratia.R;
import com.zenratia.ui.fragments.MyFragment;
import com.zenratia.util.MyMastodonAsyncTaskWithInstanceFragment;
import com.miderix.mastodon4j.MastodonClient;
import com.miderix.mastodon4j.api.entity.Account;
import com.miderix.mastodon4j.api.entity.Relationship;
import com.miderix.mastodon4j.api.method.Accounts;

public class CommonUserActionTask extends MyMastodonAsyncTaskWithInstanceFragment<String, Void, Relationship, MyFragment> {

    /**
     * Target account and action are fixed at construction and read on both the background and UI
     * threads.
     */
    public final Account mUser;
    public final MenuAction mAction;

    public CommonUserActionTask(@NonNull MyFragment fragment, @NonNull Account user, @NonNull MenuAction action) {
        super(fragment);

        mUser = user;
        mAction = action;
    }

    @Nullable
    @Override
    public Relationship doInBackgroundWithInstanceFragment(@NonNull MastodonClient client, @NonNull MyFragment fragment, String... params) {
        fragment.trackPageView("/twitter/" + mAction);

        String apiName;
        // Taken before the switch so the profile recorded by setLastTwitterRequestProfile covers
        // the request round trip.
        long t0 = System.currentTimeMillis();
        Relationship relationship;
        switch (mAction) {
            case BlockUser:
                relationship = new Accounts(client).postBlock(mUser.getId()).execute();
                apiName = "createBlock";
                break;

            case DestroyBlockUser:
                relationship = new Accounts(client).postUnblock(mUser.getId()).execute();
                apiName = "destroyBlock";
                break;

            // Any other action returns here, with no request and no timing record, and the post
            // step then shows the error toast.
            default:
                return null;

        }

        // Reached only after one of the two handled cases, so apiName is always assigned here.
        fragment.setLastTwitterRequestProfile(apiName, t0);
        return relationship;
    }

    @Override
    public void onPostExecuteWithContextFragment(@Nullable final Relationship result, @Nullable Context context, @NonNull MyFragment fragment) {
        if (fragment.isFragmentDeadOrTwitterUserIdChanged(this)) {
            return;
        }

        if (!fragment.unsetCurrentTask(this)) {
            // Fragmentの通信中フラグを下ろせなかったので無視
            return;
        }

        // A null result, such as from an unhandled action, shows the shared error toast and skips
        // the fragment callback.
        if (result == null) {
            showCommonMastodonErrorMessageToast();

        } else {
            // Toasts need a context, but onAfterCommonUserActionTask still runs without one.
            if (context != null) {
                switch (mAction) {
                    case BlockUser:
                        Toast.makeText(context, R.string.blocked_message, Toast.LENGTH_SHORT).show();
                        break;
                    case DestroyBlockUser:
                        Toast.makeText(context, R.string.destroy_block_message, Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        break;
                }
            }

            fragment.onAfterCommonUserActionTask(mAction);
        }

        // 画面ロード完了
        ZenraTiaBase zenraTiaActivity = fragment.getZenraTiaActivity();
        // The page-loaded signal fires for both a null and a non-null result, but not after either
        // early return above.
        if (zenraTiaActivity != null) {
            zenraTiaActivity.onZenraTiaPageLoaded();
        }
    }
}
