/*
 * Posts toots from bob, carol and alice, with alice following the other two, then opens alice's
 * home timeline. selectAndPick opens the toot multi-select screen from the options menu, ticks
 * rows by text, presses OK, picks items in the menus that appear, and passes the result back to
 * the main screen. The tests then check a reply to several authors, a favourite on each ticked
 * toot, and a colour label for a ticked toot's author. home() and statusRows read the home pane's
 * fragment state to tell when loading is done and how many toots it holds.
 */
package com.zenratia.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenratia.AppTestSupport;
import com.zenratia.LabelColor;
import com.zenratia.R;
import com.zenratia.ZenraTia;
import com.zenratia.ui.compose.TootComposeActivity;
import com.zenratia.ui.fragments.TimelineFragment;
import com.zenratia.ui.fragments.data.ListData;
import com.zenratia.ui.fragments.data.StatusListData;

import mastodon.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Multi-select toots (job S20): main screen's options menu → TweetSelectActivity → the timeline's reply / favourite. */
@RunWith(RobolectricTestRunner.class)
public class TweetSelectActivityTest {

    private StandInServer server;
    private ZenraTia main;
    /**
     * Toot and account ids are saved in setUp so the tests can check server state and labels by
     * id.
     */
    private long bobTootId;
    private long carolTootId;
    private long aliceTootId;
    private long bobId;
    private long carolId;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.newProcess();
        server = StandInServer.start();
        server.createAccount("alice", "pw");
        bobId = server.createAccount("bob", "pw").id;
        carolId = server.createAccount("carol", "pw").id;
        // Alice follows bob and carol so their toots appear in her home timeline.
        server.follow("alice", "bob");
        server.follow("alice", "carol");
        // The posting order fixes the ids; the reply test expects them back as alice, carol, bob.
        bobTootId = server.postStatus("bob", "bob toot", null);
        carolTootId = server.postStatus("carol", "carol toot", null);
        aliceTootId = server.postStatus("alice", "alice toot", null);
        main = Robolectric.buildActivity(ZenraTia.class, AppTestSupport.login(server, "alice", "pw")).setup().get();
        // Waits until the home fragment exists, has no load task running and lists exactly three
        // toots.
        AppTestSupport.idleUntil(() -> home() != null && home().mCurrentTask == null && statusRows(home().mStatusList) == 3);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The fragment of the current pager page, as a TimelineFragment.
     */
    private TimelineFragment home() {
        return main.getCurrentFragmentAs(TimelineFragment.class);
    }

    /**
     * Counts only STATUS rows, so other row types in the list are not counted.
     */
    private static int statusRows(Iterable<ListData> list) {
        int n = 0;
        for (ListData d : list) {
            n += d.type == ListData.Type.STATUS ? 1 : 0;
        }
        return n;
    }

    /** The user picks "Select toot" in the options menu, ticks the rows with the texts, presses OK and picks the action(s). */
    private void selectAndPick(String[] texts, int... picks) {
        // The multi-select screen is started for a result so its choice returns to the timeline.
        AppTestSupport.clickOptionsMenuItem(main, main.getString(R.string.title_activity_toot_select));
        final ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(TweetSelectActivity.class.getName(), started.intent.getComponent().getClassName());

        final TweetSelectActivity select = Robolectric.buildActivity(TweetSelectActivity.class, started.intent).setup().get();
        final RecyclerView list = select.findViewById(R.id.list);
        // Each text is matched against the visible rows; if no row has it, row stays null and
        // performClick throws.
        for (String text : texts) {
            View row = null;
            for (int i = 0; i < list.getChildCount() && row == null; i++) {
                row = AppTestSupport.texts(list.getChildAt(i)).contains(text) ? list.getChildAt(i) : null;
            }
            row.performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        select.findViewById(R.id.ok_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Each pick chooses an item in the dialog shown last, so several picks walk through nested
        // menus, e.g. 2 then 1 picks colour label and then a colour.
        for (int pick : picks) {
            final Dialog menu = ShadowDialog.getLatestDialog();
            // The menu may come from either the AndroidX or the platform AlertDialog, and each
            // exposes its list separately.
            final ListView items = menu instanceof androidx.appcompat.app.AlertDialog
                    ? ((androidx.appcompat.app.AlertDialog) menu).getListView() : ((android.app.AlertDialog) menu).getListView();
            items.performItemClick(items.getAdapter().getView(pick, null, items), pick, pick);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // After the picks the select screen must have finished, with its result set.
        assertTrue(select.isFinishing());

        // the result goes back to the timeline pane that started the screen
        shadowOf(main).receiveResult(started.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        // Runs the timeline's handling of the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void multiReplyOpensTheComposerWithTheAuthorsOfTheTickedToots() {
        // Ticks all three toots and picks item 0, the reply.
        selectAndPick(new String[]{"bob toot", "carol toot", "alice toot"}, 0);

        final Intent compose = shadowOf(main).getNextStartedActivity();
        assertEquals(TootComposeActivity.class.getName(), compose.getComponent().getClassName());
        // The reply targets follow the id order alice, carol, bob.
        assertArrayEquals(new long[]{aliceTootId, carolTootId, bobTootId}, compose.getLongArrayExtra("IN_REPLY_TO_STATUS_ID_LIST"));
        // two names or more start with "." (no reply to oneself)
        assertEquals(".@carol @bob ", compose.getStringExtra("BODY"));

        // posted, carol (the first name, written after the ".") is told of the mention
        AppTestSupport.send(Robolectric.buildActivity(TootComposeActivity.class, compose).setup().get());
        // Carol's notifications are polled until a mention appears.
        AppTestSupport.idleUntil(() -> AppTestSupport.apiGet(server, "carol", "/api/v1/notifications").toString().contains("\"mention\""));
    }

    @Test
    public void multiFavouriteFavouritesEachTickedToot() throws Exception {
        // Ticks bob's and carol's toots and picks item 1, favourite.
        selectAndPick(new String[]{"bob toot", "carol toot"}, 1);

        // The favourites run as a task, so the test waits until the pane has none running.
        AppTestSupport.idleUntil(() -> home().mCurrentTask == null);
        AppTestSupport.idleUntil(() -> favourited(bobTootId) && favourited(carolTootId));
        // Alice's own toot was not ticked and stays unfavourited.
        assertFalse(favourited(aliceTootId));
        // each liked toot's row on the pane shows as liked, not only the last one's
        AppTestSupport.idleUntil(() -> home().mCurrentTask == null && likedOnThePane(bobTootId) && likedOnThePane(carolTootId));
        assertFalse(likedOnThePane(aliceTootId));
    }

    /**
     * Reads the favourite state from the pane's own list rather than the server, returning false
     * when the id is not listed.
     */
    private boolean likedOnThePane(long id) {
        for (ListData d : home().mStatusList) {
            if (d.type == ListData.Type.STATUS && d.getId() == id) {
                return d.as(StatusListData.class).getStatus(main).isFavourited();
            }
        }
        return false;
    }

    @Test
    public void colourLabelGoesOnTheAuthorsOfTheTickedToots() {
        // colour label, then the first colour
        selectAndPick(new String[]{"bob toot"}, 2, 1);

        // Labels are kept per instance and user id, so the pane's account instance is part of the
        // lookup.
        final String instance = home().getTabAccountInstance();
        assertEquals(LabelColor.colorInfos[0].getColor(), LabelColor.getUserColor(instance, bobId));
        // Carol was not ticked, so her colour reads as black.
        assertEquals(Color.BLACK, LabelColor.getUserColor(instance, carolId));
    }

    /**
     * Asks the server, as alice, whether the toot is favourited.
     */
    private boolean favourited(long id) {
        return AppTestSupport.apiGet(server, "alice", "/api/v1/statuses/" + id).getAsJsonObject().get("favourited").getAsBoolean();
    }
}
