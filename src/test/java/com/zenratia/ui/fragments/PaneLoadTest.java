/*
 * Drives ZenraTia against a StandInServer rebuilt for each test, opens each pane type through the
 * same intents or pager moves the app uses, and reads the pane's row list and laid-out text. setUp
 * starts the server and creates alice and bob, and tearDown stops it. Each test seeds posts,
 * favourites or follows before logging in, so the pane's first load already sees them. The helpers
 * wait for the pager adapter to register a TimelineFragment, then pull ids, plain texts or
 * notifications from its mStatusList. postWithMedia goes through the HTTP API to attach a picture,
 * which the postStatus calls here do not do.
 */
package com.zenratia.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.util.Base64;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonParser;
import com.miderix.mastodon4j.api.entity.Notification;
import com.zenratia.AppTestSupport;
import com.zenratia.ZenraTia;
import com.zenratia.ZenraTiaBase;
import com.zenratia.domain.PaneType;
import com.zenratia.ui.fragments.data.ListData;
import com.zenratia.ui.fragments.data.NotificationListData;
import com.zenratia.ui.fragments.data.StatusListData;

import java.util.ArrayList;
import java.util.List;

import mastodon.standin.StandInServer;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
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

/** Each pane loaded from the stand-in server, opened as the app opens it, and its rows read. */
@RunWith(RobolectricTestRunner.class)
public class PaneLoadTest {

    /**
     * Base64 text of the PNG that postWithMedia decodes with Base64.DEFAULT and uploads as the
     * media file.
     */
    private static final String PNG_1x1 = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==";

    /**
     * A new server for each test, so no test sees another's accounts or toots.
     */
    private StandInServer server;
    /**
     * Kept because the user-page intent targets bob by id through TARGET_ACCOUNT_ID.
     */
    private long bobId;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.noCustomTabsBrowser();
        server = StandInServer.start();
        // alice is the account every test logs in as; only bob's id is needed later.
        server.createAccount("alice", "pw");
        bobId = server.createAccount("bob", "pw").id;
    }

    @After
    public void tearDown() {
        // Stopping here lets the next setUp start an empty server.
        server.stop();
    }

    /** S3: createIntent(1) as the timeline's user link opens it: the toots pane, then the media-only pane. */
    @Test
    public void userStatusesPaneShowsTheUsersTootsAndTheMediaPaneOnlyTootsWithMedia() throws Exception {
        // Plain and media toots by bob alternate, and alice posts one too. The toots pane must
        // leave out alice's toot, and the media pane must drop bob's plain ones. Expected lists
        // are newest first.
        server.postStatus("bob", "bob plain 1", null);
        final long withMedia1 = postWithMedia("bob", "bob media 1");
        server.postStatus("bob", "bob plain 2", null);
        final long withMedia2 = postWithMedia("bob", "bob media 2");
        server.postStatus("alice", "alice own toot", null);
        // The login intent is not used here; the activity is built from createIntent instead, but
        // the session must exist first.
        login();

        // Type 1 with the extras the timeline's user link sets: SHOW_PROFILE false, plus bob's id
        // and acct as the target.
        final Intent intent = ZenraTiaBase.createIntent(RuntimeEnvironment.getApplication(), 1, -1L);
        intent.putExtra("SHOW_PROFILE", false);
        intent.putExtra("TARGET_ACCOUNT_ID", bobId);
        intent.putExtra("TARGET_DATA", "bob");
        final ZenraTia activity = Robolectric.buildActivity(ZenraTia.class, intent).setup().get();

        final TimelineFragment toots = pane(activity, 1);
        // Loading is asynchronous, so the test waits for at least 4 rows; the exact-list check
        // then proves there are no extra rows, such as alice's toot.
        AppTestSupport.idleUntil(() -> contents(toots).size() >= 4);
        assertEquals(List.of("bob media 2", "bob plain 2", "bob media 1", "bob plain 1"), contents(toots));
        // Checks the laid-out row views as well as the data list.
        assertShown(toots, "bob plain 2");

        // false switches pages without a smooth scroll; the media pane is only looked up after the
        // switch.
        activity.getViewPager().setCurrentItem(2, false);
        final TimelineFragment media = pane(activity, 2);
        AppTestSupport.idleUntil(() -> contents(media).size() >= 2);
        assertEquals(List.of("bob media 2", "bob media 1"), contents(media));
        // Comparing with the ids returned by postWithMedia proves the rows are those exact
        // statuses, not just toots with the same text.
        assertEquals(List.of(withMedia2, withMedia1), ids(media));
        assertShown(media, "bob media 1");
    }

    /** S4: the default pane list's favourites tab shows the toots the user favourited. */
    @Test
    public void favouritesPaneShowsTootsTheUserFavourited() throws Exception {
        // alice favourites b1 and b2. bob also favourites b2, which must not add a second row. The
        // unfavourited toot must not appear.
        final long b1 = server.postStatus("bob", "bob fav me 1", null);
        server.postStatus("bob", "bob not faved", null);
        final long b2 = server.postStatus("bob", "bob fav me 2", null);
        server.favourite("alice", b1);
        server.favourite("alice", b2);
        server.favourite("bob", b2);
        final ZenraTia activity = Robolectric.buildActivity(ZenraTia.class, login()).setup().get();

        // Looked up by type, because the tab's position depends on the default pane list.
        final int index = paneIndex(activity, PaneType.FAVORITE);
        activity.getViewPager().setCurrentItem(index, false);
        final TimelineFragment favourites = pane(activity, index);
        AppTestSupport.idleUntil(() -> contents(favourites).size() >= 2);
        assertEquals(List.of("bob fav me 2", "bob fav me 1"), contents(favourites));
        assertShown(favourites, "bob fav me 1");
    }

    /** S5: the default pane list's notifications tab shows a favourite, a mention and a follow by bob. */
    @Test
    public void notificationsPaneShowsFavouriteMentionAndFollow() throws Exception {
        // Three notifications for alice, all caused by bob. Newest first, they are the follow,
        // then the mention, then the favourite of her toot.
        final long mine = server.postStatus("alice", "alice toot to fav", null);
        server.favourite("bob", mine);
        server.postStatus("bob", "@alice hello there", null);
        server.follow("bob", "alice");
        final ZenraTia activity = Robolectric.buildActivity(ZenraTia.class, login()).setup().get();

        final int index = paneIndex(activity, PaneType.NOTIFICATION);
        activity.getViewPager().setCurrentItem(index, false);
        final TimelineFragment notifications = pane(activity, index);
        AppTestSupport.idleUntil(() -> notifications(notifications).size() >= 3);

        final List<Notification> rows = notifications(notifications);
        assertEquals("follow", rows.get(0).getType());
        assertEquals("mention", rows.get(1).getType());
        assertEquals("favourite", rows.get(2).getType());
        for (Notification n : rows) {
            // Every row's actor must be bob.
            assertEquals("bob", n.getAccount().getAcct());
        }
        // The favourite notification carries alice's own status.
        assertEquals(mine, rows.get(2).getStatus().getId());
        // The mention's text must appear in the laid-out rows.
        assertShown(notifications, "hello there");
    }

    /** S8: createIntent(8) as "show conversation" opens it: ancestor, the status and its reply, in order. */
    @Test
    public void conversationPaneShowsAncestorStatusAndReply() throws Exception {
        // A reply chain root ← middle ← reply, plus an unrelated toot that must stay out of the
        // pane.
        final long root = server.postStatus("alice", "conv root", null);
        final long middle = server.postStatus("bob", "@alice conv middle", root);
        final long reply = server.postStatus("alice", "@bob conv reply", middle);
        server.postStatus("alice", "unrelated toot", null);
        login();

        final Intent intent = ZenraTiaBase.createIntent(RuntimeEnvironment.getApplication(), 8, -1L);
        // The conversation is opened at the middle status; its id travels as a string.
        intent.putExtra("TARGET_DATA", "" + middle);
        final ZenraTia activity = Robolectric.buildActivity(ZenraTia.class, intent).setup().get();

        // In conversation mode the single pane sits at index 0.
        final TimelineFragment conversation = pane(activity, 0);
        AppTestSupport.idleUntil(() -> ids(conversation).size() >= 3);
        // Newest first: the reply, then the opened status, then its ancestor.
        assertEquals(List.of(reply, middle, root), ids(conversation));
        assertShown(conversation, "conv middle");
    }

    //----------------------------------------------------------------------------------------------

    private Intent login() throws Exception {
        return AppTestSupport.login(server, "alice", "pw");
    }

    /**
     * Returns the first pane of that type; if there is none, the AssertionError fails the test
     * with the type named.
     */
    private static int paneIndex(ZenraTiaBase activity, PaneType type) {
        for (int i = 0; i < activity.mPaneInfoList.size(); i++) {
            if (activity.mPaneInfoList.get(i).type == type) {
                return i;
            }
        }
        throw new AssertionError("no pane " + type);
    }

    /**
     * A one-element array lets the lambda hand the fragment out. The assignment inside the
     * condition only stores it, because the instanceof check has already ruled out null, so the
     * wait ends once the index is registered with a TimelineFragment.
     */
    private static TimelineFragment pane(ZenraTiaBase activity, int index) {
        final TimelineFragment[] f = new TimelineFragment[1];
        AppTestSupport.idleUntil(() -> {
            final Fragment g = activity.getPagerAdapter().getRegisteredFragment(index);
            return g instanceof TimelineFragment && (f[0] = (TimelineFragment) g) != null;
        });
        return f[0];
    }

    /**
     * Only StatusListData rows count; rows of other ListData types are skipped.
     */
    private static List<Long> ids(TimelineFragment f) {
        final List<Long> out = new ArrayList<>();
        for (ListData d : f.mStatusList) {
            if (d instanceof StatusListData) {
                out.add(d.id);
            }
        }
        return out;
    }

    /** The toot texts of the pane's rows, in order. */
    private static List<String> contents(TimelineFragment f) {
        final List<String> out = new ArrayList<>();
        for (ListData d : f.mStatusList) {
            if (d instanceof StatusListData) {
                // Tags are stripped with a regex, so a content such as "<p>bob plain 1</p>"
                // becomes "bob plain 1".
                out.add(((StatusListData) d).getStatus(f.getContext()).getContent().replaceAll("<[^>]*>", ""));
            }
        }
        return out;
    }

    /** The pane's list shows the text (its first rows are laid out; the rows show spaces as no-break spaces). */
    private static void assertShown(TimelineFragment f, String text) {
        final List<String> shown = AppTestSupport.texts(f.getView());
        // Each U+00A0 is turned back into a space before matching. The failure message lists every
        // text that was found.
        assertTrue(text + " not shown in " + shown, shown.stream().anyMatch(s -> s.replace('\u00a0', ' ').contains(text)));
    }

    private static List<Notification> notifications(TimelineFragment f) {
        final List<Notification> out = new ArrayList<>();
        for (ListData d : f.mStatusList) {
            // Only notification rows are kept, in list order.
            if (d instanceof NotificationListData) {
                out.add(((NotificationListData) d).notification);
            }
        }
        return out;
    }

    /** Uploads a picture via POST /api/v1/media and posts a toot with it (media_ids[]). */
    private long postWithMedia(String user, String text) throws Exception {
        // Each call signs in as the given user with that user's bearer token from the server.
        final OkHttpClient client = new OkHttpClient();
        final String auth = "Bearer " + server.tokenFor(user);
        // The decoded PNG bytes become a body typed image/png.
        final RequestBody file = RequestBody.create(MediaType.parse("image/png"), Base64.decode(PNG_1x1, Base64.DEFAULT));
        // A multipart form whose "file" part carries the picture under the name a.png.
        final Request upload = new Request.Builder().url(server.baseUrl() + "/api/v1/media").header("Authorization", auth)
                .post(new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("file", "a.png", file).build()).build();
        final String mediaId;
        try (Response r = client.newCall(upload).execute()) {
            assertTrue(r.isSuccessful());
            // The media id in the upload response is what the status post names in media_ids[].
            mediaId = JsonParser.parseString(r.body().string()).getAsJsonObject().get("id").getAsString();
        }
        // A form-encoded status that carries the media id. The returned status id is the one tests
        // compare with ids(media).
        final Request post = new Request.Builder().url(server.baseUrl() + "/api/v1/statuses").header("Authorization", auth)
                .post(new FormBody.Builder().add("status", text).add("media_ids[]", mediaId).build()).build();
        try (Response r = client.newCall(post).execute()) {
            assertTrue(r.isSuccessful());
            return JsonParser.parseString(r.body().string()).getAsJsonObject().get("id").getAsLong();
        }
    }
}
