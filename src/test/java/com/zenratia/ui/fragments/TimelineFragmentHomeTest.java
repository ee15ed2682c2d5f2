/*
 * Drives the main screen's home pane end to end against a local Mastodon-API test server. Each
 * test seeds statuses through StandInServer and logs in with AppTestSupport.login. It then builds
 * the ZenraTia activity and polls with idleUntil until the pane's mStatusList holds enough status
 * entries. Assertions compare two readings of the same data: rows() gives the model's status texts
 * with HTML tags removed, and shown() gives the texts the RecyclerView renders. setUp calls
 * AppTestSupport.newProcess and starts a fresh server for every test. tearDown stops that server
 * unless a test has already stopped it and set the field to null.
 */
package com.zenratia.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.zenratia.AppTestSupport;
import com.zenratia.TPConfig;
import com.zenratia.ZenraTia;
import com.zenratia.domain.PaneType;
import com.zenratia.ui.fragments.data.ListData;
import com.zenratia.ui.fragments.data.StatusListData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import mastodon.standin.StandInServer;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The home pane (TimelineFragment): load, reload, paging, restore from the database, mute. */
@RunWith(RobolectricTestRunner.class)
public class TimelineFragmentHomeTest {

    /**
     * Recreated in every setUp; the restart test stops it early and nulls it, which is why
     * tearDown checks for null.
     */
    private StandInServer server;

    @Before
    public void setUp() {
        AppTestSupport.newProcess();
        server = StandInServer.start();
        // Every test logs in as this account with this password through AppTestSupport.login.
        server.createAccount("alice", "pw");
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Finds the HOME entry's index in mPaneInfoList and asks the pager adapter for the fragment
     * registered at that same index, so both lists must stay in step; the result can be null
     * before the adapter has registered the fragment.
     */
    private static TimelineFragment homePane(ZenraTia activity) {
        for (int i = 0; i < activity.mPaneInfoList.size(); i++) {
            if (activity.mPaneInfoList.get(i).type == PaneType.HOME) {
                return (TimelineFragment) activity.mSectionsPagerAdapter.getRegisteredFragment(i);
            }
        }
        // Reached only when the pane list has no HOME entry at all, not when loading is merely
        // slow.
        throw new AssertionError("no home pane");
    }

    /** The plain texts of the home pane's status rows, top to bottom. */
    private static List<String> rows(ZenraTia activity) {
        final TimelineFragment f = homePane(activity);
        final List<String> out = new ArrayList<>();
        // A null fragment yields an empty list, so idleUntil can keep polling while the pager is
        // still creating the pane.
        if (f == null) {
            return out;
        }
        for (ListData d : f.mStatusList) {
            // Only STATUS entries count; a PAGER row is skipped, so one page of N statuses plus
            // its pager gives N texts.
            if (d.type == ListData.Type.STATUS) {
                // The regex drops every tag, so content such as <p>toot 1</p> compares as toot 1.
                out.add(((StatusListData) d).getStatus(activity).getContent().replaceAll("<[^>]+>", ""));
            }
        }
        return out;
    }

    /** The texts the home pane's list shows (the app writes spaces as no-break spaces). */
    private static List<String> shown(ZenraTia activity) {
        final List<String> out = new ArrayList<>();
        // Reads the rendered rows, so only laid-out children appear; homePane must already return
        // a fragment here, which callers ensure by waiting on rows() first.
        for (String s : AppTestSupport.texts(homePane(activity).mRecyclerView)) {
            // U+00A0 becomes an ordinary space so the texts equal the posted strings.
            out.add(s.replace('\u00a0', ' '));
        }
        return out;
    }

    private ActivityController<ZenraTia> openMain(Intent main, int rowCount) {
        // setup() takes the activity through create, start and resume; the timeline loads
        // asynchronously afterwards.
        final ActivityController<ZenraTia> c = Robolectric.buildActivity(ZenraTia.class, main).setup();
        // rowCount is a minimum and the wait ends as soon as the model holds that many statuses,
        // so a test that needs the load finished also waits for mCurrentTask to be null.
        AppTestSupport.idleUntil(() -> rows(c.get()).size() >= rowCount);
        return c;
    }

    @Test
    public void homePaneShowsStatusesNewestFirst() throws Exception {
        // Posted oldest first, so the expected order is the reverse, toot 3 at the top.
        server.postStatus("alice", "toot 1", null);
        server.postStatus("alice", "toot 2", null);
        server.postStatus("alice", "toot 3", null);
        final ActivityController<ZenraTia> c = openMain(AppTestSupport.login(server, "alice", "pw"), 3);

        assertEquals(Arrays.asList("toot 3", "toot 2", "toot 1"), rows(c.get()));
        // The model can fill before the list lays out its rows, so this waits for the oldest text
        // to be rendered before comparing positions.
        AppTestSupport.idleUntil(() -> shown(c.get()).contains("toot 1"));
        final List<String> shown = shown(c.get());
        // Only relative positions are checked, because the rendered texts also include other row
        // content such as names.
        assertTrue(shown.indexOf("toot 3") < shown.indexOf("toot 2") && shown.indexOf("toot 2") < shown.indexOf("toot 1"));
    }

    @Test
    public void pullToRefreshAddsOnlyTheNewStatuses() throws Exception {
        server.postStatus("alice", "toot 1", null);
        server.postStatus("alice", "toot 2", null);
        final ActivityController<ZenraTia> c = openMain(AppTestSupport.login(server, "alice", "pw"), 2);
        // These two are posted after the first load, so the pane can only get them by refreshing.
        server.postStatus("alice", "toot 3", null);
        server.postStatus("alice", "toot 4", null);

        // the swipe of the SwipeRefreshLayout
        homePane(c.get()).onRefresh();
        // Waiting for mCurrentTask to be null as well makes sure the refresh has finished before
        // the update button starts another task.
        AppTestSupport.idleUntil(() -> rows(c.get()).size() >= 4 && homePane(c.get()).mCurrentTask == null);
        // Four entries and no duplicates: the refresh added only toot 4 and toot 3 above the rows
        // already loaded.
        assertEquals(Arrays.asList("toot 4", "toot 3", "toot 2", "toot 1"), rows(c.get()));

        // the toolbar's update button, with nothing new on the server
        homePane(c.get()).onClickToolbarUpdateButton();
        // Nothing new exists on the server, so only the task is awaited; the unchanged list shows
        // the update neither adds nor drops rows.
        AppTestSupport.idleUntil(() -> homePane(c.get()).mCurrentTask == null);
        assertEquals(Arrays.asList("toot 4", "toot 3", "toot 2", "toot 1"), rows(c.get()));
    }

    @Test
    public void scrollingToThePagerLoadsTheOlderStatuses() throws Exception {
        // The page size is read from the app settings; with a page size of 20, total is 23, the
        // first page holds toot 23 down to toot 4 and the second page toot 3 down to toot 1.
        final int pageSize = TPConfig.getTweetGetCount(RuntimeEnvironment.getApplication());
        final int total = pageSize + 3;
        for (int i = 1; i <= total; i++) {
            server.postStatus("alice", "toot " + i, null);
        }
        final ActivityController<ZenraTia> c = openMain(AppTestSupport.login(server, "alice", "pw"), pageSize);
        // The first load must finish so the pager row exists and no running task holds back the
        // next fetch.
        AppTestSupport.idleUntil(() -> homePane(c.get()).mCurrentTask == null);
        final TimelineFragment home = homePane(c.get());
        assertEquals(pageSize, rows(c.get()).size());
        // Keeps the last PAGER index found; if there is none it stays -1 and the next check fails.
        int pager = -1;
        for (int i = 0; i < home.mStatusList.size(); i++) {
            if (home.mStatusList.get(i).type == ListData.Type.PAGER) {
                pager = i;
            }
        }
        // The pager must sit after every status of the first page, at index pageSize or later.
        assertTrue("a pager row below the first page", pager >= pageSize);

        // the user scrolls to the bottom: the auto pager fires
        final RecyclerView list = home.mRecyclerView;
        // Scrolling to the last position brings the pager row into view, which is what starts the
        // fetch of the next page.
        list.scrollToPosition(home.mStatusList.size() - 1);
        AppTestSupport.idleUntil(() -> rows(c.get()).size() >= total);

        // Newest first: toot total down to toot 1.
        final List<String> expected = new ArrayList<>();
        for (int i = total; i >= 1; i--) {
            expected.add("toot " + i);
        }
        assertEquals(expected, rows(c.get()));
        // Once the server has nothing older, the pane must have removed its pager row.
        for (ListData d : home.mStatusList) {
            assertTrue("no pager left after the last page", d.type != ListData.Type.PAGER);
        }
    }

    @Test
    public void timelineComesBackFromTheDatabaseAfterARestart() throws Exception {
        server.postStatus("alice", "toot 1", null);
        server.postStatus("alice", "toot 2", null);
        // The same login intent opens both launches, so both show the same account.
        final Intent main = AppTestSupport.login(server, "alice", "pw");
        final ActivityController<ZenraTia> first = openMain(main, 2);
        AppTestSupport.idleUntil(() -> homePane(first.get()).mCurrentTask == null);
        // The first activity is taken through its full teardown while the server is still up.
        first.pause().stop().destroy();
        // With the server stopped nothing can be fetched, so the second launch must get its two
        // rows from what the first run stored.
        server.stop();
        server = null;
        AppTestSupport.newProcess();

        final ActivityController<ZenraTia> second = openMain(main, 2);
        assertEquals(Arrays.asList("toot 2", "toot 1"), rows(second.get()));
        AppTestSupport.idleUntil(() -> shown(second.get()).contains("toot 1"));
    }

    @Test
    public void mutedWordAndMutedClientHideTheirRows() throws Exception {
        // bob, whom alice follows, posts from a client of his own and from the web (her own toots are never muted)
        server.createAccount("bob", "pw");
        // Following bob puts bob's toots on alice's home timeline, where mutes apply.
        server.follow("alice", "bob");
        // The two posts below are made with a token of an app named Other Client, rather than
        // through the server's postStatus helper.
        final String token = tokenOfClient("bob", "pw", "Other Client");
        post(token, "plain toot");
        post(token, "this has a Secret inside");
        // Posted through the server helper; this is the post the Web client mute is expected to
        // hide.
        server.postStatus("bob", "from the web", null);
        final Intent main = AppTestSupport.login(server, "alice", "pw");

        // as the mute settings store them
        final Context app = RuntimeEnvironment.getApplication();
        // The mute lists are static fields of TPConfig; they are loaded, extended and saved before
        // the activity opens, so the first load of the pane already applies them.
        TPConfig.load(app);
        // The entry is lower case while the post says Secret, so hiding that row shows the word
        // match ignores case.
        TPConfig.muteWords.add("secret");
        TPConfig.muteClients.add("Web");
        TPConfig.save(app);

        // rows() must reach 3, so all three posts are in the model; the mute checks therefore look
        // at shown(), the rendered texts.
        final ActivityController<ZenraTia> c = openMain(main, 3);
        // Waiting for the unmuted post to render keeps the absence checks from passing merely
        // because layout has not happened yet.
        AppTestSupport.idleUntil(() -> shown(c.get()).contains("plain toot"));
        final List<String> shown = shown(c.get());
        assertFalse(shown.contains("this has a Secret inside"));
        assertFalse(shown.contains("from the web"));
    }

    @Test
    public void mutedUserIsHidden() throws Exception {
        server.createAccount("bob", "pw");
        server.createAccount("carol", "pw");
        server.follow("alice", "bob");
        server.follow("alice", "carol");
        server.postStatus("bob", "bob speaks", null);
        server.postStatus("carol", "carol speaks", null);
        final Intent main = AppTestSupport.login(server, "alice", "pw");

        // as the mute settings store an entry: "@" and the user name
        final Context app = RuntimeEnvironment.getApplication();
        TPConfig.load(app);
        TPConfig.muteUsers.add("@bob");
        TPConfig.save(app);

        // Both posts are in the model, and only the rendered list is checked for bob's absence.
        final ActivityController<ZenraTia> c = openMain(main, 2);
        AppTestSupport.idleUntil(() -> shown(c.get()).contains("carol speaks"));
        assertFalse(shown(c.get()).contains("bob speaks"));
    }

    /** A token of the user issued to a client app of the given name (app registration + password grant). */
    private String tokenOfClient(String user, String password, String clientName) throws Exception {
        // Registers an app under clientName with the out-of-band redirect URI, then exchanges the
        // user's password for a token via the password grant, using the client_id and
        // client_secret that the registration returned.
        final JsonObject app = call(new Request.Builder().url(server.baseUrl() + "/api/v1/apps")
                .post(new FormBody.Builder().add("client_name", clientName).add("redirect_uris", "urn:ietf:wg:oauth:2.0:oob")
                        .add("scopes", "read write follow").build()).build());
        // The same scopes are requested as at registration; the access_token field of the JSON
        // reply is returned.
        return call(new Request.Builder().url(server.baseUrl() + "/oauth/token")
                .post(new FormBody.Builder().add("grant_type", "password").add("client_id", app.get("client_id").getAsString())
                        .add("client_secret", app.get("client_secret").getAsString()).add("username", user)
                        .add("password", password).add("scope", "read write follow").build()).build())
                .get("access_token").getAsString();
    }

    private void post(String token, String text) throws Exception {
        // The status is posted as the account and app that the bearer token belongs to.
        call(new Request.Builder().url(server.baseUrl() + "/api/v1/statuses").header("Authorization", "Bearer " + token)
                .post(new FormBody.Builder().add("status", text).build()).build());
    }

    private static JsonObject call(Request request) throws Exception {
        // try-with-resources closes the response; a non-2xx reply fails the test before the body
        // is parsed, and the body must be a JSON object.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            assertTrue(response.isSuccessful());
            return JsonParser.parseString(response.body().string()).getAsJsonObject();
        }
    }
}
