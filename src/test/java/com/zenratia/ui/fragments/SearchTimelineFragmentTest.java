/*
 * Runs ZenraTia in search mode (type 9) against a StandInServer that also answers the
 * cross-instance search, set through the MastodonSearchBaseUrl preference. The tests cover result
 * rows, a no-match search emptying the list, tapping results, the next-page row and the remembered
 * hashtag flow. setUp seeds three toots, two containing "rainbow", and logs alice in. openSearch
 * builds the activity, waits for the SearchTimelineFragment's view, and idles 300 ms for the
 * pane's delayed start. waitForSearch then waits until no task runs and the refresh spinner has
 * stopped. The helpers count SEARCH rows and read shown text with no-break spaces turned into
 * spaces.
 */
package com.zenratia.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miderix.mastodon4j.api.entity.Tag;
import com.zenratia.AppTestSupport;
import com.zenratia.R;
import com.zenratia.ZenraTia;
import com.zenratia.ZenraTiaBase;
import com.zenratia.ui.fragments.data.ListData;
import com.zenratia.ui.fragments.data.SearchListData;

import java.time.Duration;
import java.util.List;

import mastodon.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The search pane: cross-instance toot search, tapping a result, recent hashtags. */
@RunWith(RobolectricTestRunner.class)
public class SearchTimelineFragmentTest {

    /**
     * A new server for each test.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.noCustomTabsBrowser();
        server = StandInServer.start();
        server.createAccount("alice", "pw");
        server.createAccount("bob", "pw");
        server.createAccount("carol", "pw");
        // Two toots contain "rainbow", and carol's also carries #sky for the hashtag test. alice's
        // toot matches neither search.
        server.postStatus("bob", "a rainbow over the bay", null);
        server.postStatus("carol", "double rainbow today #sky", null);
        server.postStatus("alice", "nothing to see here", null);
        // The returned intent is unused; openSearch builds its own intent once the session exists.
        AppTestSupport.login(server, "alice", "pw");
        // the cross-instance search service is the stand-in too
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("MastodonSearchBaseUrl", server.baseUrl()).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** ZenraTia in search mode (createIntent 9), as the app opens it; returns its search pane once the view is up. */
    private SearchTimelineFragment openSearch(ActivityController<ZenraTia>[] out, String targetData) {
        final Intent intent = ZenraTiaBase.createIntent(RuntimeEnvironment.getApplication(), 9, -1L);
        if (targetData != null) {
            intent.putExtra("TARGET_DATA", targetData);
        }
        final ActivityController<ZenraTia> c = Robolectric.buildActivity(ZenraTia.class, intent).setup();
        out[0] = c;
        final SearchTimelineFragment[] f = new SearchTimelineFragment[1];
        AppTestSupport.idleUntil(() -> {
            // Scans every fragment and keeps one whose view exists; the wait goes on until one is
            // found.
            for (androidx.fragment.app.Fragment x : c.get().getSupportFragmentManager().getFragments()) {
                if (x instanceof SearchTimelineFragment && x.getView() != null) {
                    f[0] = (SearchTimelineFragment) x;
                }
            }
            return f[0] != null;
        });
        // the pane's delayed start (keyboard, or the search of TARGET_DATA) runs 100-200 ms later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return f[0];
    }

    private static void waitForSearch(SearchTimelineFragment f) {
        // Both must hold: the task is cleared and the refresh indicator has stopped.
        AppTestSupport.idleUntil(() -> f.mCurrentTask == null && !f.mSwipeRefreshLayout.isRefreshing());
    }

    private static int searchRows(SearchTimelineFragment f) {
        int n = 0;
        for (ListData d : f.mStatusList) {
            // Only SEARCH rows count, so the next-page row is left out. A full first page of 50
            // results plus that row counts as 50.
            if (d.type == ListData.Type.SEARCH) n++;
        }
        return n;
    }

    /** The texts shown under the view; the rows show spaces as no-break spaces. */
    private static List<String> shown(View view) {
        final List<String> out = new java.util.ArrayList<>();
        for (String t : AppTestSupport.texts(view)) out.add(t.replace('\u00a0', ' '));
        return out;
    }

    private static ListView listOf(Dialog d) {
        // The list of either a framework or an AppCompat alert dialog.
        return d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getListView()
                : ((androidx.appcompat.app.AlertDialog) d).getListView();
    }

    @Test
    public void searchButtonListsMatchingTootsAndImeSearchForNoMatchEmptiesTheList() {
        // A generic array can only be made unchecked.
        @SuppressWarnings("unchecked") final ActivityController<ZenraTia>[] c = new ActivityController[1];
        final SearchTimelineFragment f = openSearch(c, null);
        final View pane = f.getView();
        final EditText edit = pane.findViewById(R.id.search_edit);

        edit.setText("rainbow");
        // The first search goes through the button; the second uses the keyboard's search action.
        pane.findViewById(R.id.search_button).performClick();
        waitForSearch(f);
        // Rows are bound after the data arrives, so the test waits for both texts to be shown.
        AppTestSupport.idleUntil(() -> {
            final List<String> t = shown(pane);
            return t.contains("a rainbow over the bay") && t.contains("double rainbow today #sky");
        });
        assertEquals(2, searchRows(f));
        final List<String> texts = shown(pane);
        // Authors are shown as user@host, with the local server's host.
        assertTrue(texts.toString(), texts.stream().anyMatch(s -> s.contains("@bob@127.0.0.1")));
        assertTrue(texts.toString(), texts.stream().anyMatch(s -> s.contains("@carol@127.0.0.1")));
        assertFalse(texts.contains("nothing to see here"));
        // the service's user token is kept for the next searches
        assertNotNull(PreferenceManager.getDefaultSharedPreferences(f.getActivity()).getString("MspUserToken", null));

        // no toot holds the word: the old rows are gone and no row or error takes their place
        edit.setText("zebrafish");
        // The IME search action on the field runs the same search as the button.
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitForSearch(f);
        assertEquals(0, searchRows(f));
        assertFalse(shown(pane).contains("a rainbow over the bay"));
        // No toast means the empty result was not reported as an error.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void tappingAResultResolvesItOnTheInstanceAndOpensTheTootMenuOrTheAccount() {
        @SuppressWarnings("unchecked") final ActivityController<ZenraTia>[] c = new ActivityController[1];
        // Opening with "rainbow" runs that search as the pane starts.
        final SearchTimelineFragment f = openSearch(c, "rainbow");
        waitForSearch(f);
        AppTestSupport.idleUntil(() -> searchRows(f) == 2 && shown(f.getView()).contains("a rainbow over the bay"));
        final RecyclerView list = f.getView().findViewById(R.id.list);
        // Newest first: carol's toot at 0, bob's at 1.
        final SearchListData carolRow = (SearchListData) f.mStatusList.get(0);
        final SearchListData bobRow = (SearchListData) f.mStatusList.get(1);
        assertEquals("carol", carolRow.ms.getAccount().getUsername());

        // tapping the toot: looked up by its URL on the instance, then the toot's menu opens
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        // The lookup result is stored on the row as localStatus.
        AppTestSupport.idleUntil(() -> bobRow.localStatus != null);
        assertEquals("a rainbow over the bay", bobRow.localStatus.getContent().replaceAll("<[^>]*>", ""));
        final Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());
        // The menu that opens belongs to bob's toot.
        assertTrue(AppTestSupport.texts(menu.getWindow().getDecorView()).contains("@bob"));
        menu.dismiss();

        // tapping the avatar: looked up the same way, then the account's timeline opens
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.thumb_image).performClick();
        AppTestSupport.idleUntil(() -> carolRow.localStatus != null);
        final Intent started = shadowOf(c[0].get()).getNextStartedActivity();
        // Type 1 targets carol by her local id and acct.
        assertEquals(1, started.getIntExtra(ZenraTiaBase.EXTRA_ZENRATIA_TYPE, -1));
        assertEquals(carolRow.localStatus.getAccount().getId(), started.getLongExtra("TARGET_ACCOUNT_ID", -1L));
        assertEquals("carol", started.getStringExtra("TARGET_DATA"));
    }

    @Test
    public void aFullPageEndsInANextPageRowThatLoadsTheRest() {
        // 51 more matches give 53 in all. The first page holds 50 and ends with a
        // SEARCH_NEXT_QUERY row at index 50.
        for (int i = 1; i <= 51; i++) {
            server.postStatus("bob", "rainbow number " + i, null);
        }
        @SuppressWarnings("unchecked") final ActivityController<ZenraTia>[] c = new ActivityController[1];
        final SearchTimelineFragment f = openSearch(c, "rainbow");
        AppTestSupport.idleUntil(() -> searchRows(f) == 50);
        waitForSearch(f);
        assertEquals(ListData.Type.SEARCH_NEXT_QUERY, f.mStatusList.get(50).type);

        final RecyclerView list = f.getView().findViewById(R.id.list);
        // RecyclerView only binds rows near the view, so position 50 is scrolled into place before
        // its holder is used.
        list.scrollToPosition(50);
        AppTestSupport.idleUntil(() -> list.findViewHolderForAdapterPosition(50) != null);
        list.findViewHolderForAdapterPosition(50).itemView.performClick();
        // 50 + 3 = 53 rows once the rest loads. The oldest match, bob's first toot, ends up last
        // at index 52.
        AppTestSupport.idleUntil(() -> searchRows(f) == 53);
        waitForSearch(f);
        // the rest is older than the first page, and no further next-page row is left
        assertEquals("a rainbow over the bay", ((SearchListData) f.mStatusList.get(52)).ms.getContentPlain());
        for (ListData d : f.mStatusList) {
            assertFalse(d.type == ListData.Type.SEARCH_NEXT_QUERY);
        }
    }

    @Test
    public void rememberedHashtagIsOfferedByTheHashtagButtonAndSearched() {
        @SuppressWarnings("unchecked") final ActivityController<ZenraTia>[] c = new ActivityController[1];
        final SearchTimelineFragment f = openSearch(c, null);
        final View hashtagButton = f.getView().findViewById(R.id.hashtag_button);

        // nothing remembered yet
        hashtagButton.performClick();
        // With nothing remembered, the button only shows a toast.
        assertEquals(f.getString(R.string.no_recent_hashtags), ShadowToast.getTextOfLatestToast());

        // a tag's menu (from a tapped #tag in a toot): "remember"
        f.showHashtagMenu(new Tag("sky", server.baseUrl() + "/tags/sky"));
        shadowOf(listOf(ShadowDialog.getLatestDialog())).performItemClick(2);

        // the hashtag button now offers it; picking it opens a search for "#sky"
        hashtagButton.performClick();
        final Dialog offered = ShadowDialog.getLatestDialog();
        final ListView offeredList = listOf(offered);
        // Exactly one remembered tag is offered.
        assertEquals(1, offeredList.getCount());
        // The first entry's view is built from the adapter to read its text.
        assertTrue(shown(offeredList.getAdapter().getView(0, null, offeredList)).contains("#sky"));
        shadowOf(listOf(offered)).performItemClick(0);
        // Picking the tag starts a new type 9 activity with "#sky" as TARGET_DATA; it does not
        // search in this pane.
        final Intent started = shadowOf(c[0].get()).getNextStartedActivity();
        assertEquals(9, started.getIntExtra(ZenraTiaBase.EXTRA_ZENRATIA_TYPE, -1));
        assertEquals("#sky", started.getStringExtra("TARGET_DATA"));

        // that search pane runs the search at once and lists the tagged toot
        final ActivityController<ZenraTia> second = Robolectric.buildActivity(ZenraTia.class, started).setup();
        // Idles past the new pane's delayed start, which runs the search of TARGET_DATA.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        AppTestSupport.idleUntil(() -> shown(second.get().getWindow().getDecorView()).contains("double rainbow today #sky"));
        // bob's toot has no #sky, so it must not be listed.
        assertFalse(shown(second.get().getWindow().getDecorView()).contains("a rainbow over the bay"));
    }
}
