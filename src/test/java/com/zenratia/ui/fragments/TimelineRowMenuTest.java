/*
 * Exercises the tap and long-press menus of timeline rows against a local Mastodon-API test
 * server. Each test checks the outcome in the app's list data and, where relevant, in the server's
 * state through its API. setUp creates two accounts, one following the other, posts one status for
 * each, logs in as alice and waits until both rows are rendered and the pane is idle. Helpers find
 * a row by its text or by its ListData id, open its menu while respecting a one-second tap guard,
 * and pick menu items by label. They also press the positive button of the confirmation that
 * follows. The paneType field selects the pane every row helper reads, so a test switches it
 * before looking at another pane.
 */
package com.zenratia.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.miderix.mastodon4j.api.entity.Status;
import com.zenratia.AppTestSupport;
import com.zenratia.R;
import com.zenratia.TPConfig;
import com.zenratia.ZenraTia;
import com.zenratia.ZenraTiaBase;
import com.zenratia.domain.PaneType;
import com.zenratia.ui.fragments.data.ListData;
import com.zenratia.ui.fragments.data.StatusListData;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The tap menu of a toot row on the home pane (StatusClickMenuGenerator, ListItemClickMenuManager) and the
 * actions it runs through CommonActionTask / CommonUserActionTask (jobs A3, A5-A8, A13, A17).
 */
@RunWith(RobolectricTestRunner.class)
public class TimelineRowMenuTest {

    private StandInServer server;
    private ZenraTia activity;
    /**
     * Server-assigned ids returned by postStatus, used both for server queries and to find rows by
     * ListData id.
     */
    private long bobTootId;
    private long aliceTootId;
    /**
     * Time of the last accepted simulated tap in milliseconds; it starts at 0, so the first tap is
     * not delayed.
     */
    private long lastTap;
    /** The pane the rows are read from. */
    private PaneType paneType = PaneType.HOME;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.newProcess();
        server = StandInServer.start();
        server.createAccount("alice", "pw");
        server.createAccount("bob", "pw");
        server.follow("alice", "bob");
        // Posted before alice's toot, so alice toot is newer and listed above it.
        bobTootId = server.postStatus("bob", "bob toot", null);
        aliceTootId = server.postStatus("alice", "alice toot", null);
        final Intent main = AppTestSupport.login(server, "alice", "pw");
        final ActivityController<ZenraTia> c = Robolectric.buildActivity(ZenraTia.class, main).setup();
        activity = c.get();
        // Rendered row views are required, not only list data, because menus are opened by
        // clicking the view.
        AppTestSupport.idleUntil(() -> rowView("bob toot") != null && rowView("alice toot") != null
                && home().mCurrentTask == null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Pager position of the first pane of the given type, used to switch the ViewPager.
     */
    private int paneIndex(PaneType type) {
        for (int i = 0; i < activity.mPaneInfoList.size(); i++) {
            if (activity.mPaneInfoList.get(i).type == type) {
                return i;
            }
        }
        throw new AssertionError("no pane " + type);
    }

    /**
     * Returns the TimelineFragment of whatever pane paneType names, not only HOME; it can be null
     * before the adapter registers it, which the pane-switch waits allow for.
     */
    private TimelineFragment home() {
        for (int i = 0; i < activity.mPaneInfoList.size(); i++) {
            if (activity.mPaneInfoList.get(i).type == paneType) {
                return (TimelineFragment) activity.mSectionsPagerAdapter.getRegisteredFragment(i);
            }
        }
        throw new AssertionError("no home pane");
    }

    /** The row view of the home list showing the text, or null. */
    private View rowView(String text) {
        // Null-safe so it can be polled inside idleUntil while the pane is still being built.
        final TimelineFragment f = home();
        if (f == null || f.mRecyclerView == null) {
            return null;
        }
        final RecyclerView list = f.mRecyclerView;
        // Only attached children are searched, so a row scrolled out of view counts as absent.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppTestSupport.texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The row view of the home list for the list data of the given id, or null. */
    private View rowViewOf(long id) {
        final RecyclerView list = home().mRecyclerView;
        for (int i = 0; i < list.getChildCount(); i++) {
            // Maps the child back to its adapter position; a view being removed reports -1
            // (RecyclerView.NO_POSITION), hence the check.
            final int pos = list.getChildAdapterPosition(list.getChildAt(i));
            if (pos >= 0 && home().mAdapter.items.get(pos).id == id) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The status of the home list's row with the given id (a boost row has the id of its wrapper). */
    private Status rowStatus(long id) {
        // Reads mStatusList, so it reflects the model even for rows not on screen; null means no
        // STATUS entry has that id, which the delete test waits for.
        for (ListData d : home().mStatusList) {
            if (d.type == ListData.Type.STATUS && d.id == id) {
                return ((StatusListData) d).getStatus(activity);
            }
        }
        return null;
    }

    /** The user taps the row; the row guard drops a tap within a second of the last one, so the user waits that long. */
    private Dialog tapRow(String text) {
        return tapRow(rowView(text));
    }

    private Dialog tapRow(View row) {
        // With lastTap at 0 the first tap passes at once; later taps wait until strictly more than
        // 1000 ms have passed.
        AppTestSupport.idleUntil(() -> System.currentTimeMillis() - lastTap > 1000);
        // The dialog showing before the click is remembered so the wait below can tell the newly
        // opened menu apart from it.
        final Dialog before = ShadowDialog.getLatestDialog();
        row.performClick();
        // Recorded after the click, since the guard measures from the tap it accepted.
        lastTap = System.currentTimeMillis();
        AppTestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** The labels of a menu dialog's list (the tap menu's own list, or an AlertDialog's). */
    private static ListView menuList(Dialog dialog) {
        // The app's own menu layout has a list with id R.id.list; any other dialog must be one of
        // the two AlertDialog classes, or the cast fails.
        final ListView own = dialog.findViewById(R.id.list);
        if (own != null) {
            return own;
        }
        return dialog instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) dialog).getListView()
                : ((android.app.AlertDialog) dialog).getListView();
    }

    private static boolean hasItem(Dialog dialog, String label) {
        final Adapter a = menuList(dialog).getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            // Labels are matched against each adapter item's toString, so items must render as
            // their label text.
            if (a.getItem(i).toString().equals(label)) {
                return true;
            }
        }
        return false;
    }

    private String s(int id) {
        return activity.getString(id);
    }

    /** Taps the item with the label (by its position), as the list shows it. */
    private static void pick(Dialog dialog, String label) {
        // Finds the label's position and builds that row's view; if its text1 view has its own
        // click listener, that is clicked, otherwise the list gets an item click at that position.
        final ListView list = menuList(dialog);
        final Adapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            if (a.getItem(i).toString().equals(label)) {
                final View row = a.getView(i, null, list);
                final TextView text = row.findViewById(android.R.id.text1);
                if (text != null && text.hasOnClickListeners()) {
                    text.performClick();
                } else {
                    list.performItemClick(row, i, a.getItemId(i));
                }
                // Runs the main looper's pending work so the click's effects, such as a
                // confirmation dialog or a started activity, exist before the caller goes on.
                shadowOf(android.os.Looper.getMainLooper()).idle();
                return;
            }
        }
        // A missing label fails the test, so pick also asserts that the item is offered.
        throw new AssertionError("no item " + label);
    }

    /** The confirmation dialog the action shows next: the user presses its positive button. */
    private static void confirm(Dialog menu) {
        // Waits for a dialog other than the menu to show, then clicks its positive button,
        // whichever AlertDialog class it is.
        AppTestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != menu && ShadowDialog.getLatestDialog().isShowing());
        final Dialog d = ShadowDialog.getLatestDialog();
        if (d instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            ((android.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
    }

    private JsonElement get(String path) throws Exception {
        return AppTestSupport.apiGet(server, "alice", path);
    }

    private JsonObject serverStatus(long id) throws Exception {
        // The delete test expects null here once the status no longer exists on the server.
        final JsonElement e = get("/api/v1/statuses/" + id);
        return e == null ? null : e.getAsJsonObject();
    }

    @Test
    public void favouriteAndUndoFavouriteFromTheRowMenu() throws Exception {
        // Both labels go through TPConfig.favOrLike, so they follow the same wording choice as the
        // menu.
        final String fav = s(TPConfig.favOrLike(R.string.menu_create_favorite_favorite));
        final String unfav = s(TPConfig.favOrLike(R.string.menu_remove_favorite_favorite));

        Dialog menu = tapRow("bob toot");
        // The menu offers adding or removing the favourite, never both, depending on the row's
        // current state.
        assertFalse(hasItem(menu, unfav));
        pick(menu, fav);
        confirm(menu);
        // Waits for the row's own Status to show the change, so the list data has been updated and
        // not only the server.
        AppTestSupport.idleUntil(() -> home().mCurrentTask == null && rowStatus(bobTootId).isFavourited());
        assertTrue(serverStatus(bobTootId).get("favourited").getAsBoolean());
        // The count goes from 0 to 1 and back to 0, on the server and in the row alike.
        assertEquals(1, serverStatus(bobTootId).get("favourites_count").getAsInt());
        assertEquals(1, rowStatus(bobTootId).getFavouritesCount());

        menu = tapRow("bob toot");
        assertFalse(hasItem(menu, fav));
        pick(menu, unfav);
        confirm(menu);
        AppTestSupport.idleUntil(() -> home().mCurrentTask == null && !rowStatus(bobTootId).isFavourited());
        assertFalse(serverStatus(bobTootId).get("favourited").getAsBoolean());
        assertEquals(0, serverStatus(bobTootId).get("favourites_count").getAsInt());
        assertEquals(0, rowStatus(bobTootId).getFavouritesCount());
    }

    /** The message of the latest dialog (an error dialog the task shows). */
    private static String latestMessage() {
        final TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    @Test
    public void boostTwiceAndUndoBoostFromTheRowMenu() throws Exception {
        Dialog menu = tapRow("bob toot");
        pick(menu, s(R.string.menu_rt));
        confirm(menu);
        // The first boost succeeds: the server marks the toot reblogged with a count of 1.
        AppTestSupport.idleUntil(() -> home().mCurrentTask == null);
        assertTrue(serverStatus(bobTootId).get("reblogged").getAsBoolean());
        assertEquals(1, serverStatus(bobTootId).get("reblogs_count").getAsInt());

        // the original row still offers Boost: a second boost is refused by the server
        menu = tapRow("bob toot");
        pick(menu, s(R.string.menu_rt));
        confirm(menu);
        // The second boost must fail with the cannot_retoot_duplicate_status message in an error
        // dialog; the count staying at 1 confirms nothing changed.
        AppTestSupport.idleUntil(() -> home().mCurrentTask == null
                && s(R.string.cannot_retoot_duplicate_status).equals(latestMessage()));
        assertEquals(1, serverStatus(bobTootId).get("reblogs_count").getAsInt());

        // the home pane leaves out boosts of toots it shows; alice's own toots pane shows hers, whose menu undoes it
        paneType = PaneType.USER_STATUSES;
        // After switching the visible page, home() and the row helpers read the user-statuses
        // pane.
        activity.getViewPager().setCurrentItem(paneIndex(paneType));
        AppTestSupport.idleUntil(() -> home() != null && home().mCurrentTask == null && rowView("alice toot") != null);
        // Refreshing makes the pane fetch again so the boost row is in its list.
        home().onRefresh();
        // Waits until myBoostId finds the boost and its row is rendered, because the menu is
        // opened by clicking that view.
        AppTestSupport.idleUntil(() -> home().mCurrentTask == null && myBoostId() != -1 && rowViewOf(myBoostId()) != null);
        final long boostId = myBoostId();
        menu = tapRow(rowViewOf(boostId));
        // On the boost row the menu offers Undo boost in place of Boost.
        assertFalse(hasItem(menu, s(R.string.menu_rt)));
        // the boosted toot has a boost (the wrapper's own count is 0), so the menu offers its boosting users
        assertTrue(hasItem(menu, s(R.string.menu_show_rt_users)));
        pick(menu, s(R.string.menu_remove_rt));
        confirm(menu);
        // After the undo, no boost by alice remains in the list, and the server's reblogged flag
        // and count drop back.
        AppTestSupport.idleUntil(() -> home().mCurrentTask == null && myBoostId() == -1);
        assertFalse(serverStatus(bobTootId).get("reblogged").getAsBoolean());
        assertEquals(0, serverStatus(bobTootId).get("reblogs_count").getAsInt());
        // On this pane the bob toot text came only from the boost row, so it disappears while
        // alice's own toot stays.
        AppTestSupport.idleUntil(() -> rowView("bob toot") == null);
        assertNotNull(rowView("alice toot"));
    }

    /** The id of alice's boost row in the home list, or -1. */
    private long myBoostId() {
        // Returns the ListData id of the first STATUS entry whose Status wraps a reblog and whose
        // account acct is exactly alice; an acct with a domain part would not match.
        for (ListData d : home().mStatusList) {
            if (d.type == ListData.Type.STATUS) {
                final Status st = ((StatusListData) d).getStatus(activity);
                if (st != null && st.getReblog() != null && st.getAccount().getAcct().equals("alice")) {
                    return d.id;
                }
            }
        }
        return -1;
    }

    @Test
    public void deleteOwnTootFromTheRowMenu() throws Exception {
        // only one's own toot offers Delete
        Dialog menu = tapRow("bob toot");
        // Dismissed so the next tap's menu is a new dialog and this one is not left open.
        assertFalse(hasItem(menu, s(R.string.menu_remove_toot)));
        menu.dismiss();

        menu = tapRow("alice toot");
        pick(menu, s(R.string.menu_remove_toot));
        confirm(menu);
        // Once the task ends, the status must be gone from mStatusList, and the server must no
        // longer return it.
        AppTestSupport.idleUntil(() -> home().mCurrentTask == null && rowStatus(aliceTootId) == null);
        assertEquals(null, serverStatus(aliceTootId));
        // The rendered view can lag the model, so its removal is awaited separately while the
        // other row stays.
        AppTestSupport.idleUntil(() -> rowView("alice toot") == null);
        assertNotNull(rowView("bob toot"));
    }

    @Test
    public void blockTheAuthorFromTheRowsLongPressMenu() throws Exception {
        // Same tap-guard wait as tapRow, since the long press does not go through it.
        AppTestSupport.idleUntil(() -> System.currentTimeMillis() - lastTap > 1000);
        // The long press opens a different menu, whose block-and-mute item leads to a submenu with
        // Block.
        rowView("bob toot").performLongClick();
        AppTestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        final Dialog menu = ShadowDialog.getLatestDialog();
        pick(menu, s(R.string.menu_misc_block_mute));
        AppTestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != menu && ShadowDialog.getLatestDialog().isShowing());
        final Dialog sub = ShadowDialog.getLatestDialog();
        pick(sub, s(R.string.menu_block));
        confirm(sub);
        // Success shows as the blocked_message toast once the task has ended.
        AppTestSupport.idleUntil(() -> home().mCurrentTask == null
                && s(R.string.blocked_message).equals(ShadowToast.getTextOfLatestToast()));
        final long bobId = rowStatus(bobTootId).getAccount().getId();
        // The relationships endpoint takes id[] and answers an array; its single entry must show
        // blocking on and following off after the block.
        final JsonObject rel = get("/api/v1/accounts/relationships?id[]=" + bobId).getAsJsonArray().get(0).getAsJsonObject();
        assertTrue(rel.get("blocking").getAsBoolean());
        assertFalse(rel.get("following").getAsBoolean());
    }

    @Test
    public void rowMenuOpensTheConversationAndTheAuthorsTimeline() throws Exception {
        Dialog menu = tapRow("bob toot");
        pick(menu, s(R.string.menu_show_conversation));
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The started intent must carry type extra 8 and the status id as a string in TARGET_DATA;
        // picking the item also closes the menu.
        assertEquals(8, started.getIntExtra(ZenraTiaBase.EXTRA_ZENRATIA_TYPE, -1));
        assertEquals(String.valueOf(bobTootId), started.getStringExtra("TARGET_DATA"));
        assertFalse(menu.isShowing());

        // the author's item of the menu
        menu = tapRow("bob toot");
        // The author item's label is @ and the account name; it starts an intent with type 1, the
        // name in TARGET_DATA and the numeric id in TARGET_ACCOUNT_ID.
        pick(menu, "@bob");
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals(1, started.getIntExtra(ZenraTiaBase.EXTRA_ZENRATIA_TYPE, -1));
        assertEquals("bob", started.getStringExtra("TARGET_DATA"));
        final long bobId = serverStatus(bobTootId).getAsJsonObject("account").get("id").getAsLong();
        assertEquals(bobId, started.getLongExtra("TARGET_ACCOUNT_ID", -1));
        assertFalse(menu.isShowing());

        // the menu's title (the author's name)
        menu = tapRow("bob toot");
        // Clicking the menu title starts the same kind of intent as the author item.
        menu.findViewById(R.id.title).performClick();
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals(1, started.getIntExtra(ZenraTiaBase.EXTRA_ZENRATIA_TYPE, -1));
        assertEquals("bob", started.getStringExtra("TARGET_DATA"));

        // the author item's right icon opens the user menu, whose item shows the timeline
        menu = tapRow("bob toot");
        // The icon1 view of the @bob row is clicked directly, because clicking the item itself
        // starts the timeline at once.
        final ListView list = menuList(menu);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().equals("@bob")) {
                list.getAdapter().getView(i, null, list).findViewById(android.R.id.icon1).performClick();
            }
        }
        // Copied to a final variable so the lambda can use it.
        final Dialog finalMenu = menu;
        AppTestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != finalMenu && ShadowDialog.getLatestDialog().isShowing());
        pick(ShadowDialog.getLatestDialog(), s(R.string.menu_user_show_timeline));
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals(1, started.getIntExtra(ZenraTiaBase.EXTRA_ZENRATIA_TYPE, -1));
        assertEquals(bobId, started.getLongExtra("TARGET_ACCOUNT_ID", -1));
    }

    @Test
    public void unblockFromTheBlockedUsersList() throws Exception {
        final long bobId = serverStatus(bobTootId).getAsJsonObject("account").get("id").getAsLong();
        // The block is made directly through the API with an empty POST body, so the test starts
        // from an existing block.
        final Request block = new Request.Builder().url(server.baseUrl() + "/api/v1/accounts/" + bobId + "/block")
                .header("Authorization", "Bearer " + server.tokenFor("alice")).post(RequestBody.create(null, new byte[0])).build();
        try (Response response = new OkHttpClient().newCall(block).execute()) {
            assertTrue(response.isSuccessful());
        }

        // Options → Other menu → Blocked users opens the list of blocked users
        AppTestSupport.clickOptionsMenuItem(activity, s(R.string.another_menu));
        pick(ShadowDialog.getLatestDialog(), s(R.string.menu_show_block_users));
        final Intent blocks = shadowOf(activity).getNextStartedActivity();
        // A second ZenraTia is built from the started intent, and activity is replaced so every
        // helper reads the blocked users list.
        activity = Robolectric.buildActivity(ZenraTia.class, blocks).setup().get();
        // Rows of this list carry the account id as their ListData id, which is what
        // rowViewOf(bobId) finds.
        paneType = PaneType.BLOCKS;
        AppTestSupport.idleUntil(() -> home() != null && home().mCurrentTask == null && rowViewOf(bobId) != null);

        // the user's menu: the text "Unblock", then the confirmation
        final Dialog menu = tapRow(rowViewOf(bobId));
        pick(menu, s(R.string.menu_delete_from_block_list));
        confirm(menu);
        AppTestSupport.idleUntil(() -> home().mCurrentTask == null);
        // Same relationship query as the block test, now expecting blocking to be off.
        final JsonObject rel = get("/api/v1/accounts/relationships?id[]=" + bobId).getAsJsonArray().get(0).getAsJsonObject();
        assertFalse(rel.get("blocking").getAsBoolean());
    }

    @Test
    public void colorLabelShowsOnTheAuthorsRowsAtOnce() throws Exception {
        // The colour the red label must produce, compared exactly with the indicator and the name
        // span.
        final int red = 0xFFE60011;
        final Dialog menu = tapRow("bob toot");
        pick(menu, s(R.string.menu_set_color_label_dots));
        AppTestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != menu && ShadowDialog.getLatestDialog().isShowing());
        final Dialog colors = ShadowDialog.getLatestDialog();
        final ListView list = menuList(colors);
        // The colour is chosen by position through the shadow's performItemClick.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().equals(s(R.string.color_name_red))) {
                shadowOf(list).performItemClick(i);
            }
        }
        // A layout pass is requested so rows are drawn again with the label, without any reload or
        // refresh.
        home().mRecyclerView.requestLayout();
        AppTestSupport.idleUntil(() -> rowView("bob toot") != null && rowView("alice toot") != null);

        final View bobRow = rowView("bob toot");
        // The left indicator's ColorDrawable and the span on the first character of the name line
        // must both carry the label colour.
        assertEquals(red, ((ColorDrawable) bobRow.findViewById(R.id.left_label_color_indicator).getBackground()).getColor());
        final Spanned name = (Spanned) ((TextView) bobRow.findViewById(R.id.name_line_text)).getText();
        assertEquals(red, name.getSpans(0, 1, ForegroundColorSpan.class)[0].getForegroundColor());
        final View aliceRow = rowView("alice toot");
        // The other author's row must not get the colour, so the label applies per author.
        assertFalse(red == ((ColorDrawable) aliceRow.findViewById(R.id.left_label_color_indicator).getBackground()).getColor());
    }
}
