/*
 * Drives the composer end to end under Robolectric against a StandInServer started fresh for each
 * test. Each test logs alice in, opens TootComposeActivity from the main screen, a share target or
 * its own createIntent, fills it in and, in most tests, sends it. Because posting runs in the
 * background, results are read back from the server by polling alice's statuses over the API until
 * enough have arrived. Local effects of sending are checked the same way, by idling until they
 * appear: drafts and recent hashtags saved in TPConfig's shared preferences, and the posting
 * notification.
 */
package com.zenratia.ui.compose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.zenratia.AppTestSupport.pressPositive;
import static com.zenratia.AppTestSupport.pressSend;
import static com.zenratia.AppTestSupport.runService;
import static com.zenratia.AppTestSupport.send;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zenratia.AppTestSupport;
import com.zenratia.R;
import com.zenratia.TPConfig;
import com.zenratia.ZenraTia;
import com.zenratia.domain.PaneType;
import com.zenratia.ui.IntentAccepterForPhoto;
import com.zenratia.ui.IntentAccepterForText;
import com.zenratia.ui.fragments.TimelineFragment;
import com.zenratia.util.DraftUtil;
import com.zenratia.util.HashTagUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import mastodon.standin.StandInServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The composer (S11/3d), the posting service (E12) and the share targets (E4, E3). */
@RunWith(RobolectricTestRunner.class)
public class TootComposeTest {

    /**
     * One server per test: started in setUp and stopped in tearDown.
     */
    private StandInServer server;
    /**
     * Server-side id of alice, used to build her statuses URL and passed to createIntent in the
     * account-picker test.
     */
    private long aliceId;

    @Before
    public void setUp() {
        AppTestSupport.newProcess();
        server = StandInServer.start();
        // Only alice exists at the start; tests that need bob create and log him in themselves.
        aliceId = server.createAccount("alice", "pw").id;
    }

    @After
    public void tearDown() {
        // JUnit runs this even when a test fails, so no running server carries over into the next
        // test.
        server.stop();
    }

    /**
     * setup() takes the activity through its start-up lifecycle; the wait then lasts until the
     * given toot's text appears anywhere in the window, which means the first timeline load has
     * been drawn.
     */
    private ZenraTia openMain(String shown) throws Exception {
        final ActivityController<ZenraTia> c = Robolectric.buildActivity(ZenraTia.class, AppTestSupport.login(server, "alice", "pw")).setup();
        AppTestSupport.idleUntil(() -> texts(c.get().getWindow().getDecorView()).contains(shown));
        return c.get();
    }

    private static List<String> texts(View v) {
        return AppTestSupport.texts(v);
    }

    /** alice's statuses as the server's API returns them, newest first, once there are {@code count}. */
    private JsonArray statusesOfAlice(int count) {
        // A one-element array lets the lambda hand out the last fetched list, since it can only
        // capture effectively final locals.
        final JsonArray[] out = new JsonArray[1];
        AppTestSupport.idleUntil(() -> {
            // Each poll fetches the whole list again, so the array returned is the first fetch
            // holding at least count statuses, with the newest at index 0.
            out[0] = AppTestSupport.apiGet(server, "alice", "/api/v1/accounts/" + aliceId + "/statuses").getAsJsonArray();
            return out[0].size() >= count;
        });
        return out[0];
    }

    private static String plain(JsonObject status) {
        // Only tags are stripped, and HTML entities stay as they are: "<p>my first toot</p>"
        // becomes "my first toot".
        return status.get("content").getAsString().replaceAll("<[^>]+>", "");
    }

    @Test
    public void newTootButtonComposesAndPostsWithVisibilityAndContentWarning() throws Exception {
        // The earlier toot gives openMain a text to wait for, so once the new one is sent alice
        // has two statuses, hence statusesOfAlice(2).
        server.postStatus("alice", "hello world 1", null);
        final ZenraTia main = openMain("hello world 1");

        // 新規トゥートボタン (ツールバーの1番目)
        main.findViewById(R.id.button1).performClick();
        // Robolectric records started activities instead of launching them, so the composer is
        // built by hand from the recorded intent.
        final Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        final TootComposeActivity compose = Robolectric.buildActivity(TootComposeActivity.class, open).setup().get();

        ((EditText) compose.findViewById(R.id.body_edit)).setText("my first toot");
        compose.findViewById(R.id.spoiler_button).performClick();
        ((EditText) compose.findViewById(R.id.spoiler_edit)).setText("spoiler ahead");
        compose.findViewById(R.id.visibility_button).performClick();
        final Dialog visibility = ShadowDialog.getLatestDialog();
        // The visibility chooser may be a framework or an AppCompat AlertDialog, and each keeps
        // its own getListView, so both are handled.
        final ListView choices = visibility instanceof android.app.AlertDialog ? ((android.app.AlertDialog) visibility).getListView()
                : ((androidx.appcompat.app.AlertDialog) visibility).getListView();
        shadowOf(choices).performItemClick(1); // unlisted
        send(compose);

        // Index 0 is the newest status, the one just sent; "hello world 1" is at index 1.
        final JsonObject posted = statusesOfAlice(2).get(0).getAsJsonObject();
        assertEquals("my first toot", plain(posted));
        assertEquals("unlisted", posted.get("visibility").getAsString());
        assertEquals("spoiler ahead", posted.get("spoiler_text").getAsString());
        // the draft saved on sending becomes an automatic draft once the toot is out
        AppTestSupport.idleUntil(() -> {
            // Exactly one saved draft is expected, and it must carry auto_save set to true.
            final JSONArray drafts = DraftUtil.loadTweetDrafts(TPConfig.getSharedPreferences(RuntimeEnvironment.getApplication()));
            return drafts.length() == 1 && drafts.optJSONObject(0).optBoolean("auto_save");
        });
    }

    @Test
    public void replyFromTheHomeTimelinePostsAReplyWithTheMention() throws Exception {
        server.createAccount("bob", "pw");
        server.follow("alice", "bob");
        final long bobsToot = server.postStatus("bob", "question from bob", null);
        final ZenraTia main = openMain("question from bob");

        // ホームのトゥートをタップしてメニューの「返信」
        TimelineFragment home = null;
        // Finds the fragment for the HOME pane by position; if more than one pane is HOME, the
        // last one is used.
        for (int i = 0; i < main.mPaneInfoList.size(); i++) {
            if (main.mPaneInfoList.get(i).type == PaneType.HOME) {
                home = (TimelineFragment) main.mSectionsPagerAdapter.getRegisteredFragment(i);
            }
        }
        final RecyclerView list = home.mRecyclerView;
        // alice follows bob and has no toots of her own, so bob's toot is the only row and sits at
        // position 0; idling afterwards lets the menu dialog show.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final ListView items = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        int reply = -1;
        for (int i = 0; i < items.getCount(); i++) {
            // The menu item is matched by its localized label, so the test does not depend on the
            // position of "reply" in the menu.
            if (items.getAdapter().getItem(i).toString().equals(main.getString(R.string.menu_reply))) {
                reply = i;
            }
        }
        // The click goes to the text1 view of a row built by the adapter, not through the
        // ListView's item click.
        items.getAdapter().getView(reply, null, items).findViewById(android.R.id.text1).performClick();
        final Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        // The default of -1 would fail the check if the extra were missing.
        assertEquals(bobsToot, open.getLongExtra("IN_REPLY_TO_STATUS_ID", -1));

        final TootComposeActivity compose = Robolectric.buildActivity(TootComposeActivity.class, open).setup().get();
        final EditText body = compose.findViewById(R.id.body_edit);
        // The body starts with the mention and a trailing space, so the answer typed next is
        // separated from it.
        assertEquals("@bob ", body.getText().toString());
        // 返信先のトゥートが返信エリアに出る
        assertTrue(texts(compose.findViewById(R.id.list)).contains("question from bob"));
        // append, not setText, keeps the prefilled mention in front of the answer.
        body.append("here is my answer");
        send(compose);

        final JsonObject posted = statusesOfAlice(1).get(0).getAsJsonObject();
        assertEquals("@bob here is my answer", plain(posted));
        // The API gives ids as strings, so the long id is turned into a string for the comparison.
        assertEquals(String.valueOf(bobsToot), posted.get("in_reply_to_id").getAsString());
    }

    @Test
    public void sharedTextOpensTheComposerWithTheText() throws Exception {
        // The returned intent is not used; the call is only made so that alice is logged in before
        // the share arrives.
        AppTestSupport.login(server, "alice", "pw");
        final Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "look at this https://example.com/page");
        final IntentAccepterForText accepter = Robolectric.buildActivity(IntentAccepterForText.class, share).setup().get();
        final Intent open = shadowOf(accepter).getNextStartedActivityForResult().intent;
        // The share target does not post by itself; it only forwards the text to the composer.
        assertEquals(TootComposeActivity.class.getName(), open.getComponent().getClassName());

        final TootComposeActivity compose = Robolectric.buildActivity(TootComposeActivity.class, open).setup().get();
        final EditText body = compose.findViewById(R.id.body_edit);
        assertEquals("look at this https://example.com/page", body.getText().toString());
        // The cursor is expected at the start of the shared text, not at its end.
        assertEquals(0, body.getSelectionStart());
    }
    @Test
    public void sharedPhotoIsAttachedAndUploadedWithTheToot() throws Exception {
        AppTestSupport.login(server, "alice", "pw");
        // A real 32×24 red PNG is written to the cache directory, so the shared Uri points to a
        // file the app can read.
        final File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shared.png");
        final Bitmap bitmap = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        final Intent share = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(png));
        final IntentAccepterForPhoto accepter = Robolectric.buildActivity(IntentAccepterForPhoto.class, share).setup().get();
        final Intent open = shadowOf(accepter).getNextStartedActivityForResult().intent;

        final TootComposeActivity compose = Robolectric.buildActivity(TootComposeActivity.class, open).setup().get();
        // Attaching happens in the background; sending before the count reaches 1 would post the
        // toot without media.
        AppTestSupport.idleUntil(() -> compose.mFileAttachDelegate.getAttachedImageCount() == 1);
        ((EditText) compose.findViewById(R.id.body_edit)).setText("a red picture");
        send(compose);

        // No toot was posted beforehand, so one status is enough.
        final JsonObject posted = statusesOfAlice(1).get(0).getAsJsonObject();
        assertEquals("a red picture", plain(posted));
        final JsonArray media = posted.getAsJsonArray("media_attachments");
        assertEquals(1, media.size());
        assertEquals("image", media.get(0).getAsJsonObject().get("type").getAsString());
    }
    @Test
    public void failedPostLeavesANotificationThatReopensTheDraftWithTheError() throws Exception {
        AppTestSupport.login(server, "alice", "pw");
        final TootComposeActivity compose = Robolectric.buildActivity(TootComposeActivity.class,
                TootComposeActivity.createIntent(RuntimeEnvironment.getApplication(), -1)).setup().get();
        ((EditText) compose.findViewById(R.id.body_edit)).setText("toot that cannot be sent");
        // pressSend gives back the service intent instead of running it, which leaves room to stop
        // the server between the press and the post.
        final Intent service = pressSend(compose);

        // the instance is unreachable when the service posts
        server.stop();
        // Running the service after the server is stopped makes the post itself fail, not the
        // compose step.
        runService(service);
        final NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 10 first shows "Sending..."; the wait ends only once it has been replaced
        // by the outcome.
        AppTestSupport.idleUntil(() -> shadowOf(nm).getNotification(10) != null
                && !"Sending...".equals(shadowOf(shadowOf(nm).getNotification(10)).getContentText().toString()));
        final Notification error = shadowOf(nm).getNotification(10);

        // tapping it reopens the composer with the draft and shows the error
        final Intent reopen = shadowOf(error.contentIntent).getSavedIntent();
        final TootComposeActivity again = Robolectric.buildActivity(TootComposeActivity.class, reopen).setup().get();
        assertEquals("toot that cannot be sent", ((EditText) again.findViewById(R.id.body_edit)).getText().toString());
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // the notification shows the message's first 100 characters, the dialog all of it
        final String shown = shadowOf(error).getContentText().toString();
        // The shown text doubles as the failure message, so a mismatch prints what the
        // notification said.
        assertTrue(shown, shown.contains("Failed to connect"));
        // The dialog's texts are joined into one string so the notification text is still found if
        // the dialog spreads it over several views.
        assertTrue(String.join("\n", texts(dialog.getWindow().getDecorView())).contains(shown));
    }

    @Test
    public void tootIsPostedFromTheAccountPickedInTheComposer() throws Exception {
        // bob's id is needed to read his statuses; both accounts are logged in, but the composer
        // is opened with aliceId, so alice starts as the active one.
        final long bobId = server.createAccount("bob", "pw").id;
        AppTestSupport.login(server, "alice", "pw");
        AppTestSupport.login(server, "bob", "pw");
        final TootComposeActivity compose = Robolectric.buildActivity(TootComposeActivity.class,
                TootComposeActivity.createIntent(RuntimeEnvironment.getApplication(), aliceId)).setup().get();

        // the account menu item lists both accounts; bob is picked
        shadowOf(compose).clickMenuItem(R.id.menu_account);
        // The account dialog appears asynchronously, so the wait lasts until it is both created
        // and showing.
        AppTestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        final ListView accounts = listOf(ShadowDialog.getLatestDialog());
        // Labels are "@name@host", and the active account is marked " (active)"; alice is listed
        // first.
        assertEquals(List.of("@alice@" + server.host() + " (active)", "@bob@" + server.host()),
                List.of(accounts.getAdapter().getItem(0).toString(), accounts.getAdapter().getItem(1).toString()));
        shadowOf(accounts).performItemClick(1);
        ((EditText) compose.findViewById(R.id.body_edit)).setText("toot from the other account");
        send(compose);

        // the toot is out (from whichever account): it is bob's, none is alice's
        final JsonArray[] posted = new JsonArray[2];
        // The wait ends once either account has a toot, so a toot wrongly posted as alice ends it
        // too and fails the assertions below instead of timing out.
        AppTestSupport.idleUntil(() -> {
            posted[0] = AppTestSupport.apiGet(server, "alice", "/api/v1/accounts/" + aliceId + "/statuses").getAsJsonArray();
            posted[1] = AppTestSupport.apiGet(server, "bob", "/api/v1/accounts/" + bobId + "/statuses").getAsJsonArray();
            return posted[0].size() + posted[1].size() > 0;
        });
        assertEquals(0, posted[0].size());
        assertEquals("toot from the other account", plain(posted[1].get(0).getAsJsonObject()));
    }

    @Test
    public void deletingARecentHashtagShowsTheListWithoutIt() throws Exception {
        AppTestSupport.login(server, "alice", "pw");
        final TootComposeActivity compose = Robolectric.buildActivity(TootComposeActivity.class,
                TootComposeActivity.createIntent(RuntimeEnvironment.getApplication(), -1)).setup().get();
        ((EditText) compose.findViewById(R.id.body_edit)).setText("tags #alpha #beta #gamma");
        send(compose);
        // The saving happens in the background, so the wait lasts until all three are stored.
        AppTestSupport.idleUntil(() -> HashTagUtil.loadHashtags(TPConfig.getSharedPreferences(RuntimeEnvironment.getApplication())).size() == 3);

        // ハッシュタグボタン → 先頭の項目を長押し → 削除
        final TootComposeActivity again = Robolectric.buildActivity(TootComposeActivity.class,
                TootComposeActivity.createIntent(RuntimeEnvironment.getApplication(), -1)).setup().get();
        // A second composer reads the saved hashtags from preferences, not from the first
        // composer's state.
        again.findViewById(R.id.hashtag_button).performClick();
        ListView list = listOf(ShadowDialog.getLatestDialog());
        assertEquals(3, list.getAdapter().getCount());
        // The long click is made by calling the listener directly, with a row view built by the
        // adapter for position 0 ("#alpha").
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
        // Confirms the deletion in the dialog the long click opened.
        pressPositive(ShadowDialog.getLatestDialog());

        // 開き直されたリストには残りの2つだけ
        list = listOf(ShadowDialog.getLatestDialog());
        final List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            shown.add(list.getAdapter().getItem(i).toString());
        }
        // The remaining tags keep their order; removing the first of "#alpha", "#beta", "#gamma"
        // leaves the last two.
        assertEquals(List.of("#beta", "#gamma"), shown);
    }

    /**
     * Same handling as the visibility chooser: the dialog may be a framework or an AppCompat
     * AlertDialog, and each has its own getListView.
     */
    private static ListView listOf(Dialog d) {
        return d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getListView()
                : ((androidx.appcompat.app.AlertDialog) d).getListView();
    }
}
