/*
 * Opens ZenraTia with intents for user-list panes and compares the accounts the pane holds in
 * mStatusList, not what is drawn on screen. open waits past the pane's delayed start until no load
 * task is running and at least one user row exists, so every test needs a list that is not empty.
 * Relationships are set up on the server directly (follows, blocks over the HTTP API, reblogs,
 * favourites), and every expected order has the newest relationship first. The last test taps the
 * paging row and checks that the second page is appended and that no pager is left.
 */
package com.zenratia.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.miderix.mastodon4j.api.entity.Status;
import com.zenratia.AppBase;
import com.zenratia.AppTestSupport;
import com.zenratia.ZenraTia;
import com.zenratia.ZenraTiaBase;
import com.zenratia.ui.fragments.data.ListData;
import com.zenratia.ui.fragments.data.PagingListData;
import com.zenratia.ui.fragments.data.UserListData;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import mastodon.standin.StandInServer;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** User-list panes (follows, followers, blocks, boosted-by, favourited-by) loaded by FriendLoadTask. */
@RunWith(RobolectricTestRunner.class)
public class FriendTimelineFragmentTest {

    private StandInServer server;
    /**
     * Login intent for alice, kept for the test that opens the home timeline first.
     */
    private Intent main;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.noCustomTabsBrowser();
        server = StandInServer.start();
        server.createAccount("alice", "pw");
        main = AppTestSupport.login(server, "alice", "pw");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The pane's list as the app holds it: the acct of every user row, in order. */
    private static List<String> userRows(FriendTimelineFragment f) {
        final List<String> out = new ArrayList<>();
        // Only UserListData rows are collected; paging rows and any other entries are skipped.
        for (ListData d : f.mStatusList) {
            if (d instanceof UserListData) {
                // The acct of an account on the same server is the bare user name, which is what
                // the expected lists use.
                out.add(((UserListData) d).account.getAcct());
            }
        }
        return out;
    }

    /** Opens the intent as the app does and waits until the pane's first load is shown. */
    private FriendTimelineFragment open(Intent intent) {
        final ZenraTia activity = Robolectric.buildActivity(ZenraTia.class, intent).setup().get();
        // Fails with a cast or null error if the intent opened a different kind of pane.
        final FriendTimelineFragment f = activity.getCurrentFragmentAs(FriendTimelineFragment.class);
        // the pane starts its load 500 ms after it is created
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Both conditions are needed: the task must be finished, and rows must exist, since an
        // empty pane would also have no task.
        AppTestSupport.idleUntil(() -> f.mCurrentTask == null && !userRows(f).isEmpty());
        return f;
    }

    /**
     * The mode number is passed to createIntent unchanged; the target's acct and id travel as
     * extras.
     */
    private Intent listOf(int mode, String acct, long accountId) {
        return ZenraTiaBase.createIntent(RuntimeEnvironment.getApplication(), mode, -1L)
                .putExtra("TARGET_DATA", acct)
                .putExtra("TARGET_ACCOUNT_ID", accountId);
    }

    @Test
    public void followsAndFollowersOfAUser() {
        final long bobId = server.createAccount("bob", "pw").id;
        server.createAccount("carol", "pw");
        server.createAccount("dave", "pw");
        server.follow("bob", "carol");
        server.follow("bob", "dave");
        server.follow("carol", "bob");
        server.follow("alice", "bob");

        assertEquals(List.of("dave", "carol"), userRows(open(listOf(3, "bob", bobId))));
        assertEquals(List.of("alice", "carol"), userRows(open(listOf(4, "bob", bobId))));
    }

    @Test
    public void blockedUsers() throws Exception {
        // Blocks are made as alice through the HTTP API with her bearer token.
        final String token = server.tokenFor("alice");
        final OkHttpClient http = new OkHttpClient();
        for (String name : new String[]{"bob", "carol"}) {
            final long id = server.createAccount(name, "pw").id;
            // OkHttp needs a body for a POST, so an empty one with no media type is sent.
            final Request block = new Request.Builder()
                    .url(server.baseUrl() + "/api/v1/accounts/" + id + "/block")
                    .header("Authorization", "Bearer " + token)
                    .post(RequestBody.create(null, new byte[0]))
                    .build();
            try (Response r = http.newCall(block).execute()) {
                // Stops the test early if the server rejects a block.
                assertTrue(r.isSuccessful());
            }
        }
        // dave is never blocked and must not appear in the list.
        server.createAccount("dave", "pw");

        // This pane lists alice's own blocks, so no target extras are given.
        assertEquals(List.of("carol", "bob"),
                userRows(open(ZenraTiaBase.createIntent(RuntimeEnvironment.getApplication(), 10, -1L))));
    }

    @Test
    public void boostedByAndFavouritedByOfAStatus() {
        final long statusId = server.postStatus("alice", "popular toot", null);
        for (String name : new String[]{"bob", "carol", "dave"}) {
            server.createAccount(name, "pw");
        }
        server.reblog("bob", statusId);
        server.reblog("carol", statusId);
        server.favourite("carol", statusId);
        server.favourite("dave", statusId);

        // the status menu of the home timeline opens the lists with the status cached (the body shows spaces as no-break spaces)
        final ActivityController<ZenraTia> home = Robolectric.buildActivity(ZenraTia.class, main).setup();
        // Waits for the toot to appear; no-break spaces are turned back into plain spaces before
        // matching.
        AppTestSupport.idleUntil(() -> AppTestSupport.texts(home.get().getWindow().getDecorView()).stream()
                .anyMatch(t -> t.replace('\u00a0', ' ').contains("popular toot")));
        final TimelineFragment timeline = home.get().getCurrentFragmentAs(TimelineFragment.class);
        // The status object comes from the app's cache, which the timeline load has filled.
        final Status status = AppBase.sStatusCache.get(statusId);

        timeline.doShowRtUsers(status);
        // Each started intent is read right after its call, so it is paired with the call that
        // started it.
        final Intent rtUsers = shadowOf(home.get()).getNextStartedActivity();
        timeline.doShowFavoritedUsers(status);
        final Intent favUsers = shadowOf(home.get()).getNextStartedActivity();

        assertEquals(List.of("carol", "bob"), userRows(open(rtUsers)));
        assertEquals(List.of("dave", "carol"), userRows(open(favUsers)));
    }

    @Test
    public void nextPageRowLoadsTheRest() {
        // the app asks for 30 users a page
        final long bobId = server.createAccount("bob", "pw").id;
        // 33 followers: 30 on the first page and 3 left for the second.
        for (int i = 0; i < 33; i++) {
            server.createAccount("fan" + i, "pw");
            server.follow("fan" + i, "bob");
        }

        final FriendTimelineFragment f = open(listOf(4, "bob", bobId));
        assertEquals(30, userRows(f).size());
        // The pager row must come after the user rows, so its position is above 0.
        final int pagerPos = f.mStatusList.indexOf(lastPager(f));
        assertTrue(pagerPos > 0);

        final RecyclerView list = f.mRecyclerView;
        // Scrolling first makes sure a view holder exists for the pager row before it is clicked.
        list.scrollToPosition(pagerPos);
        AppTestSupport.idleUntil(() -> list.findViewHolderForAdapterPosition(pagerPos) != null);
        list.findViewHolderForAdapterPosition(pagerPos).itemView.performClick();
        AppTestSupport.idleUntil(() -> userRows(f).size() > 30);
        // Waits for the task to finish as well, so the list is complete and the pager row has been
        // removed before it is checked.
        AppTestSupport.idleUntil(() -> f.mCurrentTask == null);

        final List<String> expected = new ArrayList<>();
        // Newest follower first: fan32 down to fan0.
        for (int i = 32; i >= 0; i--) {
            expected.add("fan" + i);
        }
        assertEquals(expected, userRows(f));
        assertEquals(null, lastPager(f));
    }

    /**
     * Returns the last paging row in the list, or null if there is none.
     */
    private static PagingListData lastPager(FriendTimelineFragment f) {
        PagingListData pager = null;
        for (ListData d : f.mStatusList) {
            if (d instanceof PagingListData) {
                pager = (PagingListData) d;
            }
        }
        return pager;
    }
}
