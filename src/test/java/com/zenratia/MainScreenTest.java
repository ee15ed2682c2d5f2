/*
 * Robolectric tests of the ZenraTia main screen after a login through the StandInServer. They
 * cover starting without an account, the default panes and tab strip, switching accounts through a
 * scheduled restart, and deleting one of two same-named accounts. They also cover the bottom
 * toolbar's tab list, home and scroll-to-top buttons, the ad area with and without the ad-free
 * purchase, and starting with debug mode from the about screen. openMain waits until a given text
 * shows, since the timeline loads in the background. tearDown clears the test purchases and
 * splitTimeLogEnabled that some tests set.
 */
package com.zenratia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerTabStrip;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.AdView;
import com.zenratia.domain.PaneType;
import com.zenratia.main.DeleteAccountTask;
import com.zenratia.presenter.ShowAccountListPresenter;
import com.zenratia.ui.AboutActivity;
import com.zenratia.ui.login.LoginActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.quasatro.util.TkConfig;
import mastodon.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPendingIntent;

/** The main pager screen: start, account switch, bottom toolbar, ad area (jobs S1, A26, A29, L1/L2). */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private StandInServer server;

    @Before
    public void setUp() {
        AppTestSupport.newProcess();
        server = StandInServer.start();
    }

    @After
    public void tearDown() {
        // Cleared so the purchase set in the ad test does not leave later tests ad-free.
        BillingClient.setTestPurchases(null);
        TkConfig.splitTimeLogEnabled = false;
        server.stop();
    }

    /** The screen's texts; the timeline rows show spaces as no-break spaces. */
    private static List<String> texts(ZenraTia activity) {
        final List<String> out = new ArrayList<>();
        for (String t : AppTestSupport.texts(activity.getWindow().getDecorView())) {
            out.add(t.replace('\u00a0', ' '));
        }
        return out;
    }

    /**
     * Builds the activity through onResume, then waits, up to the 60 s limit of idleUntil, until
     * the given text appears anywhere in its window.
     */
    private static ActivityController<ZenraTia> openMain(Intent intent, String shown) {
        final ActivityController<ZenraTia> c = Robolectric.buildActivity(ZenraTia.class, intent).setup();
        AppTestSupport.idleUntil(() -> texts(c.get()).contains(shown));
        return c;
    }

    /** Runs the tasks the screen posts with a delay (the delayed setup runs 300 ms after onCreate). */
    private static void runDelayedSetup() {
        // idle alone runs only tasks already due; idleFor moves the looper clock 400 ms ahead,
        // past that delay with 100 ms to spare.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    @Test
    public void startsAtLoginWithoutAccountAndOnDefaultPanesWithOne() throws Exception {
        // 新規ユーザ: アカウントが無ければログイン画面へ
        final ActivityController<ZenraTia> first = Robolectric.buildActivity(ZenraTia.class).setup();
        // With no saved account the screen starts LoginActivity and finishes itself.
        final Intent next = shadowOf(first.get()).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(first.get().isFinishing());

        // アカウントがあればデフォルトのペインで、ホームのタブを表示する
        server.createAccount("alice", "pw");
        server.postStatus("alice", "hello world 1", null);
        final ZenraTia main = openMain(AppTestSupport.login(server, "alice", "pw"), "hello world 1").get();

        // The expected titles come from the default panes built from an empty list, each read
        // through getDefaultPageTitle with the screen as context.
        final ArrayList<PaneInfo> defaults = PaneInfoFactory.getDefaultHome(new ArrayList<>());
        final List<String> titles = new ArrayList<>();
        for (PaneInfo pi : defaults) {
            titles.add(pi.getDefaultPageTitle(main));
        }
        assertEquals(titles.size(), main.getPagerAdapter().getCount());
        for (int i = 0; i < titles.size(); i++) {
            // Only the end is compared, so the pager title may carry leading text before the pane
            // name.
            assertTrue(main.getPagerAdapter().getPageTitle(i).toString().endsWith(titles.get(i)));
        }

        // タブストリップには前・現在(ホーム)・次のタブ名が並ぶ
        final int home = 4;
        // Home is expected at index 4, the fifth default pane.
        assertEquals(home, main.getViewPager().getCurrentItem());
        final PagerTabStrip strip = main.findViewById(R.id.zenratia_tab_strip);
        final List<String> shown = AppTestSupport.texts(strip);
        assertEquals(3, shown.size());
        for (int i = 0; i < 3; i++) {
            // For home = 4 the strip's three texts must end with the titles at indices 3, 4 and 5.
            assertTrue(shown.get(i), shown.get(i).endsWith(titles.get(home - 1 + i)));
        }
    }

    @Test
    public void switchesToTheOtherAccountFromTheAccountList() throws Exception {
        server.createAccount("alice", "pw");
        server.createAccount("bob", "pw");
        server.postStatus("alice", "alice says hi", null);
        server.postStatus("bob", "bob says hi", null);
        // alice logs in first and bob second, so bob is the account shown and alice is the other
        // account in the list.
        AppTestSupport.login(server, "alice", "pw");
        final ZenraTia main = openMain(AppTestSupport.login(server, "bob", "pw"), "bob says hi").get();

        // ドロワのプロフィールから開くアカウント一覧で alice を選ぶ
        ShowAccountListPresenter.showAccountList(main);
        AppTestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        final Dialog dialog = ShadowDialog.getLatestDialog();
        final ListView list = ((android.app.AlertDialog) dialog).getListView();
        // With two logged-in accounts the list is expected to have three rows, the first being
        // alice's.
        assertEquals(3, list.getAdapter().getCount());
        assertTrue(list.getAdapter().getItem(0).toString(), list.getAdapter().getItem(0).toString().contains("@alice@"));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();

        // 再起動の予約から開くメイン画面は alice のホーム
        final ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        // The switch is checked through the alarm it schedules: its operation must be an activity
        // intent, which is then opened as a new main screen.
        final ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        final ShadowPendingIntent reboot = shadowOf(alarm.operation);
        assertTrue(reboot.isActivityIntent());
        final ZenraTia after = openMain(reboot.getSavedIntent(), "alice says hi").get();
        // The fragment registered at the current page gives the home timeline's view, so only the
        // texts of that pane are checked.
        final View home = after.getPagerAdapter().getRegisteredFragment(after.getViewPager().getCurrentItem()).getView();
        final List<String> homeTexts = new ArrayList<>();
        for (String t : AppTestSupport.texts(home)) {
            homeTexts.add(t.replace('\u00a0', ' '));
        }
        assertEquals(PaneType.HOME, after.getCurrentPaneInfo().type);
        assertTrue(homeTexts.toString(), homeTexts.contains("alice says hi"));
        assertFalse(homeTexts.contains("bob says hi"));
    }

    @Test
    public void deletingAnAccountKeepsTheSameNamedAccountOfAnotherInstance() {
        final Context context = RuntimeEnvironment.getApplication();
        final TPAccount first = new TPAccount();
        first.instanceName = "one.example";
        first.userId = 11;
        first.displayName = "alice";
        final TPAccount second = new TPAccount();
        second.instanceName = "two.example";
        second.userId = 22;
        second.displayName = "alice";
        AccountConfig.save(new ArrayList<>(java.util.Arrays.asList(first, second)), context);

        // doInBackground is called directly on the test thread, so the delete is finished when it
        // returns.
        new DeleteAccountTask(second, context).doInBackground();

        final List<TPAccount> left = AccountConfig.getAccountsWithNewInstance(context);
        assertEquals(1, left.size());
        // Both accounts share the display name alice and differ by instance and user id; the one
        // kept must be one.example.
        assertEquals("one.example", left.get(0).instanceName);
    }

    @Test
    public void bottomToolbarHomeTabListAndScrollToTop() throws Exception {
        // 6番目のボタンを「先頭へスクロール」にする (ツールバー設定と同じ設定値)
        TPConfig.getSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("ToolbarFunctionButton6", TPConfig.BTN_SCROLL_TOP).commit();
        server.createAccount("alice", "pw");
        // Thirty toots give the home list enough rows to scroll.
        for (int i = 1; i <= 30; i++) {
            server.postStatus("alice", "toot " + i, null);
        }
        final ZenraTia main = openMain(AppTestSupport.login(server, "alice", "pw"), "toot 30").get();
        final int home = main.getViewPager().getCurrentItem();
        assertEquals(PaneType.HOME, main.getPaneInfo(home).type);

        // ホームボタン (button3) の長押しでタブ一覧、先頭のタブを選ぶ
        assertTrue(main.findViewById(R.id.button3).performLongClick());
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        final ListView list = ((androidx.appcompat.app.AlertDialog) dialog).getListView();
        assertEquals(main.getPaneInfoSize(), list.getAdapter().getCount());
        // Row 0 must read as the side menu's first title; choosing it moves the pager to page 0.
        assertEquals(main.getSideMenuItemTitle(0), list.getAdapter().getItem(0).toString());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, main.getViewPager().getCurrentItem());

        // ホームボタンでホームのタブへ戻る
        main.findViewById(R.id.button3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A plain click on button3 brings the pager back to the home page.
        assertEquals(home, main.getViewPager().getCurrentItem());

        // スクロールしてから先頭へ戻す
        final RecyclerView recycler = findRecyclerView(main.getPagerAdapter().getRegisteredFragment(home).getView());
        final LinearLayoutManager lm = (LinearLayoutManager) recycler.getLayoutManager();
        // After scrolling to position 25 and a layout pass, the first visible row is past 0, so
        // reading 0 afterwards shows that the button acted.
        recycler.scrollToPosition(25);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lm.findFirstVisibleItemPosition() > 0);
        // button6 is the button set to BTN_SCROLL_TOP at the start of the test.
        main.findViewById(R.id.button6).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, lm.findFirstVisibleItemPosition());
    }

    @Test
    public void adAreaShowsAnAdUnlessTheAdFreePackIsPurchased() throws Exception {
        server.createAccount("alice", "pw");
        server.postStatus("alice", "hello world 1", null);
        final Intent intent = AppTestSupport.login(server, "alice", "pw");

        // 未購入: 広告エリアに AdMob のビュー
        final ActivityController<ZenraTia> unpaid = openMain(intent, "hello world 1");
        // The ad area is filled by the delayed setup, so that setup runs before the checks.
        runDelayedSetup();
        final RelativeLayout adArea = unpaid.get().findViewById(R.id.adArea);
        assertEquals(View.VISIBLE, adArea.getVisibility());
        assertTrue(adArea.getChildCount() > 0 && adArea.getChildAt(0) instanceof AdView);
        // The unpaid screen is taken down through destroy before the paid one opens with the same
        // login intent.
        unpaid.pause().stop().destroy();

        // 広告削除パックの購入済み: 広告エリアは表示しない
        BillingClient.setTestPurchases(Collections.singletonList(
                new Purchase("{\"productId\":\"adfree\",\"purchaseTime\":1}", "sig")));
        final ActivityController<ZenraTia> paid = openMain(intent, "hello world 1");
        runDelayedSetup();
        final RelativeLayout paidAdArea = paid.get().findViewById(R.id.adArea);
        // With the adfree product purchased, the area is GONE and holds no views.
        assertEquals(View.GONE, paidAdArea.getVisibility());
        assertEquals(0, paidAdArea.getChildCount());
    }

    @Test
    public void startsWithDebugModeTurnedOnFromTheAboutScreen() throws Exception {
        server.createAccount("alice", "pw");
        server.postStatus("alice", "hello world 1", null);
        final Intent intent = AppTestSupport.login(server, "alice", "pw");

        // このアプリについて → ロゴの長押し → Yes
        final AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // A long click on the logo asks for confirmation, and the dialog may be of either
        // AlertDialog class.
        about.findViewById(R.id.ImageView01).performLongClick();
        final Dialog confirm = ShadowDialog.getLatestDialog();
        if (confirm instanceof android.app.AlertDialog) {
            ((android.app.AlertDialog) confirm).getButton(Dialog.BUTTON_POSITIVE).performClick();
        } else {
            ((androidx.appcompat.app.AlertDialog) confirm).getButton(Dialog.BUTTON_POSITIVE).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming turns on TkConfig.splitTimeLogEnabled, which tearDown clears again.
        assertTrue(TkConfig.splitTimeLogEnabled);

        // 起動し直すとホームのトゥートが見え、広告エリア(デバッグ表示つき)が画面を取ってしまわない
        final ZenraTia main = openMain(intent, "hello world 1").get();
        runDelayedSetup();
        final View home = main.getPagerAdapter().getRegisteredFragment(main.getViewPager().getCurrentItem()).getView();
        // The home list must be taller than the ad area, so the area does not take over the
        // screen.
        assertTrue(findRecyclerView(home).getHeight() > main.findViewById(R.id.adArea).getHeight());
        assertTrue(texts(main).contains("hello world 1"));
    }

    /**
     * Depth-first search that returns the first RecyclerView at or under the view, or null when
     * there is none.
     */
    private static RecyclerView findRecyclerView(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                final RecyclerView found = findRecyclerView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
