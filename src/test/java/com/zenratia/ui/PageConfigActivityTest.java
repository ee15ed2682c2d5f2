/*
 * Opens page config from the main screen's options menu and builds it from the started intent. It
 * then drags the third row above the second, deletes the first row through its item menu, and
 * finishes the screen. The pane list saved in shared preferences must match the default home list
 * changed the same way. The RESULT_OK is fed back to the main screen, and the screen it restarts
 * must show the new tabs in that order. Titles are compared with endsWith because rows and tabs
 * can show more text than the default title.
 */
package com.zenratia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.zenratia.AppTestSupport;
import com.zenratia.PaneInfo;
import com.zenratia.PaneInfoFactory;
import com.zenratia.R;
import com.zenratia.TPConfig;
import com.zenratia.ZenraTia;
import com.zenratia.ZenraTiaBase;
import com.zenratia.domain.PaneType;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mastodon.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Page config (job S19): opened from the main screen's options menu, panes reordered and deleted, the main screen rebuilt with the saved list. */
@RunWith(RobolectricTestRunner.class)
public class PageConfigActivityTest {

    private StandInServer server;

    @Before
    public void setUp() {
        AppTestSupport.newProcess();
        server = StandInServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Touches the drag handle of the row at the position and moves the finger up by a bit more than one row. */
    private static void dragUpOneRow(RecyclerView list, int position) {
        final View row = list.findViewHolderForAdapterPosition(position).itemView;
        final View handle = row.findViewById(R.id.drag_handle);
        // The touch point is the middle of the drag handle, with the handle's left offset added to
        // the row's left because the row's own coordinates start at zero.
        final float x = row.getLeft() + handle.getLeft() + handle.getWidth() / 2f;
        final float y = row.getTop() + row.getHeight() / 2f;
        final long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Six moves, each a fifth of a row higher, end 6/5 of a row above the start, e.g. 20 to
        // 120 px for a 100 px row; this is more than one row, so the item crosses into the slot
        // above. Idling 50 ms after each move lets the drag handling run.
        for (int i = 1; i <= 6; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y - row.getHeight() * i / 5f, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // The finger is lifted at the last move's point.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y - row.getHeight() * 6 / 5f, 0));
        // Gives the drop's settle work 500 ms before the rows are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Returns each pane's default title in list order, so saved and expected lists compare as
     * plain strings.
     */
    private static List<String> titles(ArrayList<PaneInfo> list, Activity context) {
        final List<String> out = new ArrayList<>();
        for (PaneInfo pi : list) {
            out.add(pi.getDefaultPageTitle(context));
        }
        return out;
    }

    @Test
    public void reorderingAndDeletingSavesTheListAndTheMainScreenShowsTheNewTabs() throws Exception {
        server.createAccount("alice", "pw");
        server.postStatus("alice", "hello world 1", null);
        final Intent intent = AppTestSupport.login(server, "alice", "pw");
        final ZenraTia main = Robolectric.buildActivity(ZenraTia.class, intent).setup().get();
        // Waits for the home timeline so the main screen is ready before the menu is used.
        AppTestSupport.idleUntil(() -> AppTestSupport.texts(main.getWindow().getDecorView()).contains("hello world 1"));

        // オプションメニューの「ページ構成」
        AppTestSupport.clickOptionsMenuItem(main, main.getString(R.string.menu_page_config));
        // Page config must be started for a result with REQUEST_PAGE_CONFIG, which the main screen
        // needs to react when it returns.
        final ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(PageConfigActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(ZenraTiaBase.REQUEST_PAGE_CONFIG, started.requestCode);

        // 現在のペインが並ぶ
        final ActivityController<PageConfigActivity> pc = Robolectric.buildActivity(PageConfigActivity.class, started.intent).setup();
        final PageConfigActivity config = pc.get();
        final RecyclerView list = config.findViewById(R.id.page_config_list);
        // The factory's default home list is the baseline; before any change the config list has
        // the same number of rows.
        final List<String> defaults = titles(PaneInfoFactory.getDefaultHome(new ArrayList<>()), config);
        assertEquals(defaults.size(), list.getAdapter().getItemCount());
        final List<String> shown = AppTestSupport.texts(list);
        assertTrue(shown.toString(), shown.get(0).endsWith(defaults.get(0)));

        // 3番目のペインをドラッグハンドルで2番目へ移す
        dragUpOneRow(list, 2);
        // After the drag, the second row shows the pane that was third.
        assertTrue(AppTestSupport.texts(list).get(1).endsWith(defaults.get(2)));

        // 先頭のペインを削除する
        list.getChildAt(0).performClick();
        // Clicking a row opens a menu dialog; item 1 in it is the one the test uses to delete the
        // pane.
        final AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        final ListView items = menu.getListView();
        // performItemClick is given the adapter's view for item 1, as a real tap on that item
        // would be.
        items.performItemClick(items.getAdapter().getView(1, null, items), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(defaults.size() - 1, list.getAdapter().getItemCount());

        // 戻ると保存され、呼び出し元に RESULT_OK
        config.finish();
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        // The pane list is stored as JSON under a key ending with the logged-in user id.
        final long userId = TPConfig.getSharedPreferences(config).getLong("MastodonUserId", 0L);
        final ArrayList<PaneInfo> saved = new ArrayList<>();
        PaneInfoFactory.loadFromJson(saved, TPConfig.getSharedPreferences(config).getString("HomePaneinfoJson_" + userId, null));
        // The expected list is derived from the defaults, e.g. [A,B,C,D] is dragged to [A,C,B,D]
        // and then loses A, giving [C,B,D], the same as removing A and swapping the first two.
        final List<String> expected = new ArrayList<>(defaults);
        expected.remove(0);
        Collections.swap(expected, 0, 1);
        assertEquals(expected, titles(saved, config));

        // メイン画面は作り直され、新しいタブで開く
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null);
        // On RESULT_OK the main screen starts a fresh copy of itself, which is built here.
        final Intent restart = shadowOf(main).getNextStartedActivity();
        final ZenraTia after = Robolectric.buildActivity(ZenraTia.class, restart).setup().get();
        AppTestSupport.idleUntil(() -> AppTestSupport.texts(after.getWindow().getDecorView()).contains("hello world 1"));
        // The restarted screen has one tab fewer, in the saved order.
        assertEquals(defaults.size() - 1, after.getPagerAdapter().getCount());
        for (int i = 0; i < saved.size(); i++) {
            assertTrue(after.getPagerAdapter().getPageTitle(i).toString().endsWith(expected.get(i)));
        }
        // The rebuilt screen still opens on a home pane.
        assertEquals(PaneType.HOME, after.getCurrentPaneInfo().type);
    }
}
