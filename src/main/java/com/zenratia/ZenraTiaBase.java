/*
 * Drives the main screen. onCreate reads the mode and the account id from the launching intent and
 * builds mPaneInfoList for that mode: for home, the panes saved as JSON for the current user,
 * otherwise a fixed set. It then hands the list to SectionsPagerAdapter, which creates one
 * fragment per pane for the ViewPager. Page swipes, toolbar buttons, the drawer and a broadcast
 * receiver all change panes through jumpToTabPage, while updateTabTitles and myUpdateToolbars
 * refresh titles, unread counts and the refresh button. Setup is staged: views are wired at once,
 * the drawer, ads, id lists and cache cleanup run 300 ms later, and the subclass hook runs 1 s
 * after that.
 */
package com.zenratia;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.atermenji.android.iconicdroid.icon.EntypoIcon;
import com.atermenji.android.iconicdroid.icon.IconicIcon;
import com.google.android.material.appbar.AppBarLayout;
import com.miderix.mastodon4j.api.entity.Account;
import com.miderix.mastodon4j.api.entity.Status;
import com.zenratia.domain.PaneType;
import com.zenratia.main.AutoCacheDeleteTask;
import com.zenratia.presenter.ShowAccountListPresenter;
import com.zenratia.presenter.ShowDebugMenuPresenter;
import com.zenratia.presenter.ShowOtherMenuPresenter;
import com.zenratia.ui.BrowserActivity;
import com.zenratia.ui.MoviePlayerActivity;
import com.zenratia.ui.MyDrawerLayout;
import com.zenratia.ui.MyViewPager;
import com.zenratia.ui.PageConfigActivity;
import com.zenratia.ui.RecyclerViewUtil;
import com.zenratia.ui.TweetSelectActivity;
import com.zenratia.ui.compose.TootComposeActivity;
import com.zenratia.ui.config.ConfigActivity;
import com.zenratia.ui.config.ToolbarConfigFragment;
import com.zenratia.ui.fragments.ConversationTimelineFragment;
import com.zenratia.ui.fragments.FriendTimelineFragment;
import com.zenratia.ui.fragments.MyFragment;
import com.zenratia.ui.fragments.NavigationDrawerFragment;
import com.zenratia.ui.fragments.NotificationTimelineFragment;
import com.zenratia.ui.fragments.ProfileFragment;
import com.zenratia.ui.fragments.SearchTimelineFragment;
import com.zenratia.ui.fragments.TimelineFragment;
import com.zenratia.ui.fragments.ToolbarSearchButtonRunnable;
import com.zenratia.ui.fragments.task.ShowInstanceInfoTask;
import com.zenratia.ui.login.LoginActivity;
import com.zenratia.util.AccountUtil;
import com.zenratia.util.ChromeCustomTabsHelper;
import com.zenratia.util.FriendFollowerIdsManager;
import com.zenratia.util.TPUtil;

import java.util.ArrayList;
import java.util.List;

import jp.quasatro.util.IconUtil;
import jp.quasatro.util.MyLog;
import jp.quasatro.util.StringUtil;
import jp.quasatro.util.TkConfig;
import jp.quasatro.util.TkUtil;
import kotlin.Unit;
import lanvatix.products.quickaction.lib.QuickAction;
import permissions.dispatcher.PermissionRequest;

/**
 * メイン画面 (ペインの ViewPager + ナビゲーションドロワ + 下部ツールバー) の基底クラス。
 *
 * createIntent の mode (= getZenraTiaType()) で表示するペインが決まる。
 * 0: ホーム (アカウントごとに保存されたペイン一覧), 1: ユーザ (TARGET_DATA=acct, TARGET_ACCOUNT_ID, SHOW_PROFILE),
 * 2: トゥート, 8: 会話 (TARGET_DATA=status id), 3: フォロー, 4: フォロワー (TARGET_DATA=acct, TARGET_ACCOUNT_ID),
 * 7: ブーストしたユーザ, 16: お気に入りしたユーザ (TARGET_DATA=status id), 9: 検索 (TARGET_DATA=検索文字列),
 * 10: ブロック中のユーザ。
 */
public abstract class ZenraTiaBase extends AppCompatActivity {

    /**
     * Intent extra keys read back in onCreate. createIntent writes both, and a launch that omits
     * them falls back to mode 0 and account -1.
     */
    public static final String EXTRA_ZENRATIA_TYPE = "ZenraTiaType";
    public static final String EXTRA_ACCOUNT_ID = "ACCOUNT_ID";

    /**
     * The saved home pane list's key is this prefix plus a user id; for example, user 12345 gives
     * HomePaneinfoJson_12345. getHomePaneInfoPrefKey first resolves -1 to the current user.
     */
    public static final String PREF_KEY_HOME_PANEINFO_JSON_PREFIX = "HomePaneinfoJson_";

    /**
     * Action of the broadcast that the home screen listens for; receiving it jumps to the first
     * notification pane.
     */
    public static final String ACTION_CHANGE_TAB = "com.zenratia.ACTION_CHANGE_TAB";

    // startActivityForResult の requestCode (4 は ShowOtherMenuPresenter と共通)
    public static final int REQUEST_CONFIG = 1;
    /**
     * onActivityResult switches on these codes. REQUEST_CONFIG restarts on any result, while
     * REQUEST_PAGE_CONFIG restarts only on RESULT_OK.
     */
    public static final int REQUEST_NEW_TWEET = 2;
    public static final int REQUEST_PAGE_CONFIG = 4;
    public static final int REQUEST_IMPORT_FROM_FREE_EDITION = 5;

    /**
     * Main-looper handler used for the staged setup and for deferred tab jumps. onDestroy removes
     * all its callbacks so none run after destruction.
     */
    public final Handler mHandler = new Handler(Looper.getMainLooper());

    /** onResume から onPause まで true */
    public boolean mIsForeground = false;

    /**
     * Panes in display order. The adapter's count and positions index straight into this list, so
     * any change to it must be followed by notifyDataSetChanged on the adapter.
     */
    public ArrayList<PaneInfo> mPaneInfoList = new ArrayList<>();

    public MyViewPager mViewPager;

    public SectionsPagerAdapter mSectionsPagerAdapter;

    /** createIntent の mode */
    public int mZenraTiaType = 0;

    /** createIntent の accountId (-1: デフォルトアカウント) */
    public long mAccountId = -1L;

    public MyDrawerLayout mDrawerLayout;
    public ZenraTiaDrawerToggle mDrawerToggle;
    public AppBarLayout mAppBarLayout;
    public LinearLayout mBottomToolbar;

    /**
     * Created along with the activity; the toolbar click listeners receive this helper rather than
     * the activity itself.
     */
    public final BottomToolbarHelper mBottomToolbarHelper = new BottomToolbarHelper(this);

    public final ChromeCustomTabsHelper mChromeCustomTabsHelper = new ChromeCustomTabsHelper();

    public BroadcastReceiver mChangeTabReceiver;

    // タブ移動の時刻 (isTabJumpedRecently/isFastTabChanging 用)
    public long mLastTabJumpedAt = 0L;
    /**
     * The last two onTabChanged times. Each change shifts the newer value into mPrevTabChangedAt
     * so that isFastTabChanging can compare consecutive gaps.
     */
    public long mLastTabChangedAt = 0L;
    public long mPrevTabChangedAt = 0L;

    /**
     * Written by the page-change listener and read by isViewPagerDragging.
     */
    public int mViewPagerScrollState = ViewPager.SCROLL_STATE_IDLE;

    /**
     * True only when this instance raised AppBase.sHomeCount, so onDestroy lowers it exactly once,
     * and never for non-home modes or early exits from onCreate.
     */
    public boolean mHomeCounted = false;


    //----------------------------------------------------------------------------------------------
    // Intent
    //----------------------------------------------------------------------------------------------

    public static Intent createIntent(Context context, int mode, long accountId) {
        // Always targets the ZenraTia subclass, not this abstract base. Callers add extras such as
        // TARGET_DATA to the returned intent.
        final Intent intent = new Intent(context, ZenraTia.class);
        intent.putExtra(EXTRA_ZENRATIA_TYPE, mode);
        intent.putExtra(EXTRA_ACCOUNT_ID, accountId);
        return intent;
    }

    /**
     * OAuth 認証の完了時に呼ばれる。アカウント一覧に登録(同じIDがあれば更新)し、現在のアカウントにする。
     * メイン画面は呼び出し側 (OAuthActivity) が createIntent(ctx, 0, -1) で開く。
     */
    public static void addNewAccount(Context context, String instanceName, long userId, String userName, String accessToken) {
        MyLog.d("addNewAccount[" + userId + "][" + userName + "@" + instanceName + "]");

        // Looks for a stored account with the same user id on the same instance. A match requires
        // a non-null instanceName, so a null name always adds a new entry.
        final List<TPAccount> accounts = AccountConfig.getAccountsWithNewInstance(context);
        TPAccount account = null;
        for (TPAccount a : accounts) {
            if (a.userId == userId && instanceName != null && instanceName.equals(a.instanceName)) {
                account = a;
                break;
            }
        }
        // With no match, a new TPAccount is appended; the assignments below then fill the new
        // entry and an existing one alike.
        if (account == null) {
            account = new TPAccount();
            accounts.add(account);
        }
        account.instanceName = instanceName;
        account.userId = userId;
        account.displayName = userName;
        account.accessToken = accessToken;
        // The whole list is saved before switching, so the current-account preferences never refer
        // to an account that was not stored.
        AccountConfig.save(accounts, context);

        // 現在のアカウントにする
        setCurrentAccount(context, account);
    }

    private static void setCurrentAccount(Context context, TPAccount account) {
        // Copies the account's four fields into the preferences the app reads as the current
        // account. commit writes synchronously, so a restart right after this sees the new values.
        final SharedPreferences.Editor editor = TPConfig.getSharedPreferences(context).edit();
        editor.putString("MastodonInstanceName", account.instanceName);
        editor.putLong("MastodonUserId", account.userId);
        editor.putString("MastodonDisplayName", account.displayName);
        editor.putString("MastodonAccessToken", account.accessToken);
        editor.commit();

        TPConfig.setDataChangedBackupManager(context);
    }

    /**
     * 起動時ペインの index を返す。STARTUP_PANE 指定のペインが無ければ -1。
     */
    public static int getStartupPaneIndex(List<PaneInfo> paneInfoList) {
        // A null list is treated like a list with no startup pane.
        if (paneInfoList == null) {
            return -1;
        }
        // If several panes are flagged, the first one wins.
        for (int i = 0; i < paneInfoList.size(); i++) {
            if (paneInfoList.get(i).isStartupPane()) {
                return i;
            }
        }
        return -1;
    }

    public static void openPlayerOrBrowserForMP4(Activity activity, String imageUrl, String movieUrl, String movieHtml) {
        if (activity == null) {
            return;
        }
        MyLog.d("openPlayerOrBrowserForMP4[" + movieUrl + "]");
        // Tries the in-app player first. Any exception from building or starting its intent falls
        // back to the internal browser with the same URLs.
        try {
            activity.startActivity(MoviePlayerActivity.createIntent(activity, imageUrl, movieUrl, null));
        } catch (Exception e) {
            MyLog.i(e);
            openBrowserForMP4(activity, imageUrl, movieUrl, movieHtml);
        }
    }

    public static void openBrowserForMP4(Activity activity, String imageUrl, String movieUrl, String movieHtml) {
        if (activity == null) {
            return;
        }
        MyLog.d("openBrowserForMP4[" + movieUrl + "]");
        // Passes the movie URL first and the image URL second to the browser intent.
        activity.startActivity(BrowserActivity.createIntent(activity, movieUrl, imageUrl));
    }


    //----------------------------------------------------------------------------------------------
    // サブクラス (ZenraTia) のフック
    //----------------------------------------------------------------------------------------------

    public abstract void mySetAdView();

    public abstract void onStartSetupDelayed2();

    public abstract void onDoneCreateTweet();

    public abstract boolean isEnableAd();

    /**
     * Does nothing by default; a subclass can override it.
     */
    public void trackPageView(String screenName) {
    }

    /**
     * ペインのロード完了時に呼ばれる。タブ名(未読数)とツールバーを更新する。
     */
    public void onZenraTiaPageLoaded() {
        // Both calls can run before the views exist: updateTabTitles returns when there is no
        // adapter, and myUpdateToolbars returns when there is no bottom toolbar.
        updateTabTitles();
        myUpdateToolbars();
    }


    //----------------------------------------------------------------------------------------------
    // lifecycle
    //----------------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MyLog.dWithElapsedTime("startupseq[{elapsed}ms] ZenraTiaBase.onCreate", AppBase.sStartedAt);

        // Application config and theme are applied before super.onCreate and setContentView, so
        // the layout inflates with the chosen theme.
        TPUtil.myInitApplicationConfigForAllView(this);
        TPUtil.mySetThemeWithToolbar(this);
        // テーマの色 (行の文字色、背景色など)
        ThemeColor.load(this, TPConfig.theme);

        // ペインのフラグメントは PaneInfo を保存していないため、状態は復元せずに作り直す
        super.onCreate(null);

        final Intent intent = getIntent();
        // Missing extras give mode 0 (home) and account -1 (current account).
        mZenraTiaType = intent.getIntExtra(EXTRA_ZENRATIA_TYPE, 0);
        mAccountId = intent.getLongExtra(EXTRA_ACCOUNT_ID, -1L);

        // アカウントが無ければログイン画面へ
        final List<TPAccount> accounts = AccountConfig.getAccountsAutoMakeIfNoAccount(this);
        // With no accounts, the activity either hands off to the import flow, which comes back
        // through onActivityResult, or finishes into the login screen. Neither branch sets up
        // views, so every view field stays null and later callbacks depend on their null checks.
        if (accounts.size() == 0) {
            MyLog.info("no account, start LoginActivity");
            // Import is attempted only in home mode, only when this build is not the free edition,
            // and only when an installed free edition reports a version code above 0.
            if (mZenraTiaType == 0 && !TPUtil.isZenraTiaFreeEdition() && TPUtil.getFreeEditionVersionCode(this) > 0) {
                // 無料版の設定を取り込む
                startImportFromFreeEdition();
                // Returns without finish so that the activity stays alive to receive
                // REQUEST_IMPORT_FROM_FREE_EDITION.
                return;
            }
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }

        if (mZenraTiaType == 0) {
            // The count is raised only after the account check passes, so an early return never
            // leaves it raised.
            AppBase.sHomeCount++;
            mHomeCounted = true;
        }

        setContentView(R.layout.zenratia_main_activity);

        // ツールバー
        final Toolbar toolbar = (Toolbar) findViewById(R.id.zenratia_toolbar);
        setSupportActionBar(toolbar);
        mAppBarLayout = (AppBarLayout) findViewById(R.id.zenratia_appbar);

        final ImageButton optionsButton = (ImageButton) findViewById(R.id.zenratia_options_button);
        optionsButton.setImageDrawable(IconUtil.createIconDrawable(this, EntypoIcon.LIST, 26, 0xfff0f0f0));
        optionsButton.setOnClickListener(new OptionsMenuClickListener(mBottomToolbarHelper));

        // ドロワ
        mDrawerLayout = (MyDrawerLayout) findViewById(R.id.zenratia_drawer_layout);
        // The same toolbar and this activity are each passed twice. syncState in onPostCreate
        // later matches the toggle icon to the drawer state.
        mDrawerToggle = new ZenraTiaDrawerToggle(this, toolbar, this, mDrawerLayout, toolbar,
                R.string.app_name, R.string.app_name);
        mDrawerLayout.addDrawerListener(mDrawerToggle);

        // ペイン
        loadPaneInfoList();

        mViewPager = (MyViewPager) findViewById(R.id.zenratia_pager);
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // Keeps every pane other than the current one alive offscreen, with a floor of 1; for
        // example, 5 panes give a limit of 4. Every created fragment therefore stays registered,
        // and unread counts can be read from any of them.
        mViewPager.setOffscreenPageLimit(Math.max(1, mPaneInfoList.size() - 1));
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Every selection change, by swipe or by setCurrentItem, runs onTabChanged.
                onTabChanged(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                mViewPagerScrollState = state;
            }
        });

        // Index 0 is already the pager's starting item, so only a positive index within range
        // needs setCurrentItem; any other value stays on 0.
        final int initialIndex = getInitialPaneIndex();
        if (initialIndex > 0 && initialIndex < mPaneInfoList.size()) {
            mViewPager.setCurrentItem(initialIndex, false);
        }
        // Set explicitly because the title would not otherwise be set when the pager stays on item
        // 0.
        updateActionBarTitle(mViewPager.getCurrentItem());

        // 下部ツールバー
        mBottomToolbar = (LinearLayout) findViewById(R.id.bottom_toolbar);
        setupBottomToolbar();

        // デバッグ用グラフ
        findViewById(R.id.debugGraphView).setVisibility(TkConfig.splitTimeLogEnabled ? View.VISIBLE : View.GONE);

        // 通知からのタブ切替
        if (mZenraTiaType == 0) {
            // Only the home screen registers this receiver. It logs the notification type, then
            // always jumps to the first NOTIFICATION pane, and does nothing if there is none.
            mChangeTabReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    MyLog.d("ACTION_CHANGE_TAB [" + intent.getIntExtra("NOTIFICATION_TYPE", 0) + "]");
                    jumpToPaneType(PaneType.NOTIFICATION);
                }
            };
            final IntentFilter filter = new IntentFilter(ACTION_CHANGE_TAB);
            // From API 33 on, a dynamically registered receiver must declare whether it is
            // exported; RECEIVER_NOT_EXPORTED limits the action to broadcasts from this app.
            if (Build.VERSION.SDK_INT >= 33) {
                registerReceiver(mChangeTabReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(mChangeTabReceiver, filter);
            }
        }

        // 遅延セットアップ
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Skips the setup if the activity finished during the 300 ms delay, for example
                // after restartSelf.
                if (isFinishing()) return;

                final NavigationDrawerFragment drawer = getNavigationDrawerFragment();
                if (drawer != null) {
                    drawer.setupSidemenu();
                }

                mySetAdView();

                // Both loads use the main account and return silently when it is -1; false means
                // no reload is forced.
                loadFriendFollowerIds(false);
                loadNoRetweetsIds(false);

                // 自動キャッシュ削除 (前回から3日以上経過していれば)
                final long lastAutoCacheDeleteTime = TPConfig.getSharedPreferences(ZenraTiaBase.this).getLong("LastAutoCacheDeleteTime", 0L);
                // Treats the stored value as seconds, so the current time is divided by 1000. A
                // missing value reads as 0, which makes the first home launch run the cleanup.
                if (mZenraTiaType == 0 && System.currentTimeMillis() / 1000 - lastAutoCacheDeleteTime > 259200L) {
                    new AutoCacheDeleteTask(ZenraTiaBase.this).parallelExecute();
                }

                // The second stage runs 1000 ms after the first, so about 1.3 s after onCreate,
                // and is skipped as well if the activity is finishing.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) return;
                        onStartSetupDelayed2();
                    }
                }, 1000);
            }
        }, 300);

        MyLog.dWithElapsedTime("startupseq[{elapsed}ms] ZenraTiaBase.onCreate done", AppBase.sStartedAt);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toggle is null when onCreate returned early on the no-account path.
        if (mDrawerToggle != null) {
            mDrawerToggle.syncState();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binds only when custom tabs are enabled; onStop unbinds whatever the setting.
        if (TPConfig.useChromeCustomTabs) {
            mChromeCustomTabsHelper.bindCustomTabsService(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // mIsForeground stays true from resume until pause. The refresh button is redrawn here
        // because the current pane's task may have changed while the screen was in the background.
        mIsForeground = true;
        myUpdateToolbars();
    }

    @Override
    protected void onPause() {
        mIsForeground = false;
        super.onPause();
    }

    @Override
    protected void onStop() {
        mChromeCustomTabsHelper.unbindCustomTabsService(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Unregisters only when onCreate registered the receiver (home mode with accounts), then
        // clears the field so a repeated call does not unregister twice.
        if (mChangeTabReceiver != null) {
            unregisterReceiver(mChangeTabReceiver);
            mChangeTabReceiver = null;
        }
        if (mHomeCounted) {
            AppBase.sHomeCount--;
            mHomeCounted = false;
        }
        // Drops both pending setup stages and any posted tab jumps.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mDrawerToggle != null) {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onBackPressed() {
        // ドロワが開いていれば閉じる
        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            closeSideMenu();
            return;
        }

        // 戻るキーで起動時のタブに戻る
        if (TPConfig.useBackToTimeline && mZenraTiaType == 0 && mViewPager != null) {
            // The target is the startup pane, else the first default-account timeline, else 0.
            // Back on any other tab jumps there instead of leaving, and a second back then exits
            // normally.
            final int startupIndex = getHomePaneIndex();
            if (startupIndex != mViewPager.getCurrentItem()) {
                jumpToTabPage(startupIndex);
                return;
            }
        }

        super.onBackPressed();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // A non-null drawer layout means onCreate finished its view setup, so the options button
        // exists as the anchor.
        if (keyCode == KeyEvent.KEYCODE_MENU && mDrawerLayout != null) {
            showMyOptionsMenu(findViewById(R.id.zenratia_options_button));
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request codes not listed here are ignored.
        switch (requestCode) {
            case REQUEST_CONFIG:
                // 設定の変更を反映するため作り直す
                MyLog.d("onActivityResult: restart [" + requestCode + "]");
                // Restarts for any resultCode, unlike the page-config case.
                restartSelf();
                break;

            case REQUEST_PAGE_CONFIG:
                // ページ構成が保存された場合は作り直す
                if (resultCode == RESULT_OK) {
                    MyLog.d("onActivityResult: restart [" + requestCode + "]");
                    restartSelf();
                }
                break;

            case REQUEST_NEW_TWEET:
                onDoneCreateTweet();
                break;

            case REQUEST_IMPORT_FROM_FREE_EDITION: {
                // A path is read only on RESULT_OK with data. Anything else, such as the user
                // backing out, goes to login and finishes.
                final String path = (resultCode == RESULT_OK && data != null) ? data.getStringExtra("EXPORT_FILE_PATH") : null;
                if (path != null) {
                    doImportConfigFromFreeEdition(path);
                } else {
                    startActivity(new Intent(this, LoginActivity.class));
                    finish();
                }
                break;
            }
        }
    }

    private void restartSelf() {
        // Reuses the original intent so the restarted screen keeps its mode, account and target
        // extras; the new instance reloads its panes from preferences.
        final Intent intent = getIntent();
        finish();
        startActivity(intent);
    }


    //----------------------------------------------------------------------------------------------
    // ペイン一覧
    //----------------------------------------------------------------------------------------------

    public ArrayList<PaneInfo> getMPaneInfoList() {
        // Returns the live list, not a copy, so callers that change it must refresh the adapter.
        return mPaneInfoList;
    }

    public int getZenraTiaType() {
        return mZenraTiaType;
    }

    public int getPaneInfoSize() {
        return mPaneInfoList.size();
    }

    public PaneInfo getPaneInfo(int index) {
        // An index out of range, including -1 from getCurrentFragmentIndex when there is no pager,
        // yields null instead of throwing.
        if (index < 0 || index >= mPaneInfoList.size()) {
            return null;
        }
        return mPaneInfoList.get(index);
    }

    public PaneInfo getCurrentPaneInfo() {
        return getPaneInfo(getCurrentFragmentIndex());
    }

    public MyViewPager getViewPager() {
        return mViewPager;
    }

    public SectionsPagerAdapter getPagerAdapter() {
        return mSectionsPagerAdapter;
    }

    private String getHomePaneInfoPrefKey(long userId) {
        // -1 means the current account: the MastodonUserId preference, or 0 if that is unset.
        if (userId == -1L) {
            userId = TPConfig.getSharedPreferences(this).getLong("MastodonUserId", 0L);
        }
        return PREF_KEY_HOME_PANEINFO_JSON_PREFIX + userId;
    }

    private ArrayList<PaneInfo> loadHomePaneInfoList() {
        final ArrayList<PaneInfo> list = new ArrayList<>();
        final SharedPreferences pref = TPConfig.getSharedPreferences(this);
        // No JSON for the current user gives the default panes, with no migration.
        final String json = pref.getString(getHomePaneInfoPrefKey(-1L), null);
        if (json == null) {
            PaneInfoFactory.getDefaultHome(list);
        } else {
            PaneInfoFactory.loadFromJson(list, json);

            // 旧バージョンの設定なら必要なペインを追加する
            final int currentRevision = getCurrentRevision();
            // Migrates when the stored revision is below the installed one; for example, stored 40
            // and installed 42 migrate from 40 and save the result at once.
            final int lastRevision = TPConfig.getLastRevision(this, currentRevision);
            if (lastRevision < currentRevision) {
                PaneInfoFactory.migrateByRevision(lastRevision, list);
                savePaneInfoList(list, -1L);
            }
        }
        // Saved on both paths, so the next upgrade compares against this version.
        TPConfig.saveLastRevision(this, getCurrentRevision());
        return list;
    }

    private int getCurrentRevision() {
        try {
            // The versionCode serves as the revision. On lookup failure 0 is returned, which
            // triggers migration only if the stored revision is negative.
            final PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            MyLog.i(e);
            return 0;
        }
    }

    /**
     * mZenraTiaType と Intent の引数から表示するペインを作る。
     */
    private void loadPaneInfoList() {
        // Cleared first so the list is rebuilt from scratch.
        mPaneInfoList.clear();

        final Intent intent = getIntent();
        final String targetData = intent.getStringExtra("TARGET_DATA");
        // -1 marks a missing target account id, and setTargetUserParams then leaves
        // TARGET_ACCOUNT_ID unset.
        final long targetAccountId = intent.getLongExtra("TARGET_ACCOUNT_ID", -1L);

        switch (mZenraTiaType) {
            case 0:
                mPaneInfoList.addAll(loadHomePaneInfoList());
                break;

            // All three panes get the same target. The media pane differs from the statuses pane
            // only by MEDIA_ONLY=1, which moveToTweetPage checks; the order matches the indices in
            // getInitialPaneIndex.
            case 1: {
                // ユーザ: プロフィール, トゥート, メディア
                final PaneInfo profile = new PaneInfo(PaneType.PROFILE);
                final PaneInfo statuses = new PaneInfo(PaneType.USER_STATUSES);
                final PaneInfo media = new PaneInfo(PaneType.USER_STATUSES);
                media.setParam("MEDIA_ONLY", "1");
                for (PaneInfo pi : new PaneInfo[]{profile, statuses, media}) {
                    setTargetUserParams(pi, targetData, targetAccountId);
                    mPaneInfoList.add(pi);
                }
                break;
            }

            case 2:
            case 8: {
                final PaneInfo pi = new PaneInfo(PaneType.CONVERSATION);
                // A null TARGET_DATA leaves STATUS_ID unset.
                if (targetData != null) {
                    pi.setParam("STATUS_ID", targetData);
                }
                mPaneInfoList.add(pi);
                break;
            }

            case 3:
            case 4: {
                final PaneInfo pi = new PaneInfo(mZenraTiaType == 3 ? PaneType.FOLLOW : PaneType.FOLLOWER);
                setTargetUserParams(pi, targetData, targetAccountId);
                mPaneInfoList.add(pi);
                break;
            }

            case 7:
            case 16: {
                final PaneInfo pi = new PaneInfo(mZenraTiaType == 7 ? PaneType.RT_USERS : PaneType.FAV_USERS);
                if (targetData != null) {
                    pi.setParam("STATUS_ID", targetData);
                }
                mPaneInfoList.add(pi);
                break;
            }

            case 9: {
                final PaneInfo pi = new PaneInfo(PaneType.SEARCH);
                // An empty string counts as missing, so the pane opens with no preset query, which
                // is the kind of pane onClickToolbarSearchButton looks for.
                if (targetData != null && targetData.length() > 0) {
                    pi.setParam("SEARCH_NAME", targetData);
                }
                mPaneInfoList.add(pi);
                break;
            }

            case 10:
                mPaneInfoList.add(new PaneInfo(PaneType.BLOCKS));
                break;

            // An unknown mode falls back to a single HOME pane instead of an empty pager.
            default:
                MyLog.w("unknown ZenraTiaType[" + mZenraTiaType + "]");
                mPaneInfoList.add(new PaneInfo(PaneType.HOME));
                break;
        }

        // アカウント指定
        if (mZenraTiaType != 0 && mAccountId != -1L) {
            // Only non-home screens pin their panes to the launching account; home panes keep
            // whatever account id they were loaded with.
            for (PaneInfo pi : mPaneInfoList) {
                pi.setAccountId(mAccountId);
            }
        }
    }

    private static void setTargetUserParams(PaneInfo pi, String acct, long targetAccountId) {
        if (acct != null) {
            pi.setParam("SCREEN_NAME", acct);
        }
        if (targetAccountId != -1L) {
            // The id is stored as a string param; for example, 123 becomes "123".
            pi.setParam("TARGET_ACCOUNT_ID", "" + targetAccountId);
        }
    }

    /**
     * 起動時に表示するペイン
     */
    private int getInitialPaneIndex() {
        final Intent intent = getIntent();
        switch (mZenraTiaType) {
            case 0: {
                // 通知から起動された場合は通知ペイン
                if (intent.getBooleanExtra("SHOW_REPLY_TAB", false)) {
                    final int index = findPaneIndex(PaneType.NOTIFICATION);
                    if (index != -1) {
                        return index;
                    }
                }
                return getHomePaneIndex();
            }

            // In user mode, index 0 is the profile pane and 1 the statuses pane.
            case 1:
                // プロフィールかトゥート一覧か
                return intent.getBooleanExtra("SHOW_PROFILE", false) ? 0 : 1;

            // Every other mode starts at 0.
            default:
                return 0;
        }
    }

    /**
     * 起動時ペイン (未設定ならデフォルトアカウントのホーム)
     */
    private int getHomePaneIndex() {
        // Order of preference: a pane flagged as the startup pane, then the first default-account
        // timeline, then 0.
        final int startupIndex = getStartupPaneIndex(mPaneInfoList);
        if (startupIndex != -1) {
            return startupIndex;
        }
        for (int i = 0; i < mPaneInfoList.size(); i++) {
            if (mPaneInfoList.get(i).isDefaultAccountTimeline()) {
                return i;
            }
        }
        return 0;
    }

    /**
     * The first pane of that type wins; the result is -1 if there is none.
     */
    private int findPaneIndex(PaneType type) {
        for (int i = 0; i < mPaneInfoList.size(); i++) {
            if (mPaneInfoList.get(i).type == type) {
                return i;
            }
        }
        return -1;
    }

    private void jumpToPaneType(PaneType type) {
        final int index = findPaneIndex(type);
        if (index != -1) {
            jumpToTabPage(index);
        }
    }

    /**
     * ホームのペイン一覧を保存する。userId が -1 なら現在のアカウント。
     */
    public void savePaneInfoList(List<PaneInfo> paneInfoList, long userId) {
        // Wrapped in a new ArrayList for makeJsonText, so a caller can pass any List.
        final String json = PaneInfoFactory.makeJsonText(new ArrayList<>(paneInfoList));
        MyLog.d("savePaneInfoList[" + userId + "] " + json);

        final SharedPreferences.Editor editor = TPConfig.getSharedPreferences(this).edit();
        // userId -1 resolves to the current account's key.
        editor.putString(getHomePaneInfoPrefKey(userId), json);
        editor.commit();

        TPConfig.setDataChangedBackupManager(this);
    }

    /**
     * 保存済みのペイン一覧を読み直し、末尾に追加されたペインを表示する。
     */
    public void refreshPagesForAdd() {
        // Only the home screen uses the saved list.
        if (mZenraTiaType != 0) {
            return;
        }
        final ArrayList<PaneInfo> list = loadHomePaneInfoList();
        // Appends only the entries beyond the current size; earlier positions are neither compared
        // nor replaced. For example, with 4 panes shown and 6 saved, indices 4 and 5 are added.
        for (int i = mPaneInfoList.size(); i < list.size(); i++) {
            mPaneInfoList.add(list.get(i));
        }
        // Recomputed so that the new panes are also kept alive offscreen.
        mViewPager.setOffscreenPageLimit(Math.max(1, mPaneInfoList.size() - 1));
        mSectionsPagerAdapter.notifyDataSetChanged();

        final NavigationDrawerFragment drawer = getNavigationDrawerFragment();
        if (drawer != null) {
            drawer.setupSidemenu();
        }
    }

    /**
     * 全ペインの表示を作り直す
     */
    public void updateAllTabs() {
        // Resets only the fragments the adapter currently holds; panes not yet created build fresh
        // later.
        for (int i = 0; i < mPaneInfoList.size(); i++) {
            final Fragment f = mSectionsPagerAdapter.getRegisteredFragment(i);
            if (f instanceof MyFragment) {
                ((MyFragment) f).doResetAdapter();
            }
        }
        updateTabTitles();
        myUpdateToolbars();
    }

    private void updateTabTitles() {
        if (mSectionsPagerAdapter == null) {
            return;
        }
        // notifyDataSetChanged makes the pager query getPageTitle again, which picks up unread
        // counts.
        mSectionsPagerAdapter.notifyDataSetChanged();
        updateActionBarTitle(getCurrentFragmentIndex());

        final NavigationDrawerFragment drawer = getNavigationDrawerFragment();
        // The drawer's tab list is refreshed only once its layout field is non-null.
        if (drawer != null && drawer.mTabListLinearLayout != null) {
            drawer.updateTabList();
        }
    }

    private void updateActionBarTitle(int index) {
        final PaneInfo pi = getPaneInfo(index);
        if (pi != null && getSupportActionBar() != null) {
            getSupportActionBar().setTitle(pi.getDefaultPageTitle(this));
        }
    }

    /**
     * Removes the status from each FAVORITE pane that has a live fragment; panes without a
     * fragment are skipped.
     */
    public void removeFavoriteDataFromFavoriteTab(long statusId) {
        for (int i = 0; i < mPaneInfoList.size(); i++) {
            if (mPaneInfoList.get(i).type != PaneType.FAVORITE) {
                continue;
            }
            final Fragment f = mSectionsPagerAdapter.getRegisteredFragment(i);
            if (f instanceof MyFragment) {
                ((MyFragment) f).deleteFromStatusList(statusId);
            }
        }
    }


    //----------------------------------------------------------------------------------------------
    // ViewPager
    //----------------------------------------------------------------------------------------------

    public int getCurrentFragmentIndex() {
        // Returns -1 before the pager exists; getPaneInfo and getFragment answer null for it.
        return mViewPager == null ? -1 : mViewPager.getCurrentItem();
    }

    public <T> T getCurrentFragmentAs(Class<T> clazz) {
        if (mSectionsPagerAdapter == null) {
            return null;
        }
        // Looked up through the tag recorded in instantiateItem. It returns null when the fragment
        // is missing or of another type, so callers need only one null check.
        final Fragment f = mSectionsPagerAdapter.getFragment(getCurrentFragmentIndex());
        return clazz.isInstance(f) ? clazz.cast(f) : null;
    }

    public boolean isViewPagerDragging() {
        return mViewPagerScrollState == ViewPager.SCROLL_STATE_DRAGGING;
    }

    /** タブ移動直後 (1秒以内) か */
    public boolean isTabJumpedRecently() {
        // Compares against the last jumpToTabPage call; swipes do not update mLastTabJumpedAt.
        return System.currentTimeMillis() - mLastTabJumpedAt < 1000;
    }

    /** タブを続けて切り替えている最中か */
    public boolean isFastTabChanging() {
        final long now = System.currentTimeMillis();
        // True when the latest change is under 800 ms old and came under 800 ms after the one
        // before it. For example, changes at t=0 and t=500, checked at t=700, give 200 and 500, so
        // the result is true.
        return now - mLastTabChangedAt < 800 && mLastTabChangedAt - mPrevTabChangedAt < 800;
    }

    public void jumpToTabPage(int index) {
        // A missing pager or an out-of-range index is ignored, so callers can pass any index.
        if (mViewPager == null || index < 0 || index >= mPaneInfoList.size()) {
            return;
        }
        MyLog.d("jumpToTabPage[" + index + "]");
        mLastTabJumpedAt = System.currentTimeMillis();
        // Switches without smooth scrolling; onPageSelected still runs onTabChanged when the index
        // differs.
        mViewPager.setCurrentItem(index, false);
    }

    private void onTabChanged(final int position) {
        MyLog.d("onTabChanged[" + position + "]");
        // The previous time is shifted before the current one is recorded; isFastTabChanging reads
        // both.
        mPrevTabChangedAt = mLastTabChangedAt;
        mLastTabChangedAt = System.currentTimeMillis();

        updateActionBarTitle(position);
        // Each tab change re-expands the app bar and shows the bottom toolbar, undoing any
        // auto-hide on the previous pane.
        showAppBarLayoutToolbar(true);
        onToolbarAutoShowOrHide(true);

        // Posted so it runs after the pager finishes the selection; it then reads the fragment
        // registered at that position.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                final Fragment f = mSectionsPagerAdapter.getRegisteredFragment(position);
                if (f instanceof MyFragment) {
                    ((MyFragment) f).onActivatedOnViewPager();
                }
                myUpdateToolbars();
            }
        });
    }

    /**
     * ペインごとのフラグメントを作る
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        /**
         * Maps each position to a fragment tag. It is filled in instantiateItem and kept after
         * destroyItem, so getFragment can still resolve it.
         */
        private final SparseArray<String> mFragmentTags = new SparseArray<>();
        /**
         * Maps each position to its live fragment; destroyItem removes the entry, so destroyed
         * pages return null here.
         */
        private final SparseArray<Fragment> mRegisteredFragments = new SparseArray<>();
        private final FragmentManager mFragmentManager;

        @SuppressWarnings("deprecation")
        public SectionsPagerAdapter(FragmentManager fm) {
            // BEHAVIOR_SET_USER_VISIBLE_HINT selects the visibility-hint callbacks instead of
            // capping non-current pages' lifecycle; the constant is deprecated, which is what the
            // annotation covers.
            super(fm, BEHAVIOR_SET_USER_VISIBLE_HINT);
            mFragmentManager = fm;
        }

        @Override
        public Fragment getItem(int position) {
            final PaneInfo paneInfo = mPaneInfoList.get(position);
            MyLog.d("SectionsPagerAdapter.getItem[" + position + "][" + paneInfo.type + "]");

            final MyFragment fragment;
            // The pane type picks the fragment class. Any type not listed, such as HOME,
            // USER_STATUSES or FAVORITE, becomes a TimelineFragment.
            switch (paneInfo.type) {
                case SEARCH:
                    fragment = new SearchTimelineFragment();
                    break;

                case PROFILE:
                    fragment = new ProfileFragment();
                    break;

                case FOLLOW:
                case FOLLOWER:
                case RT_USERS:
                case FAV_USERS:
                case BLOCKS:
                    fragment = new FriendTimelineFragment();
                    break;

                case CONVERSATION:
                    fragment = new ConversationTimelineFragment();
                    break;

                case NOTIFICATION:
                    fragment = new NotificationTimelineFragment();
                    break;

                default:
                    fragment = new TimelineFragment();
                    break;
            }
            // The pane fields are set before the adapter receives the fragment.
            setupFragment(fragment, position);
            return fragment;
        }

        private void setupFragment(MyFragment fragment, int position) {
            final PaneInfo paneInfo = mPaneInfoList.get(position);
            fragment.mPaneInfo = paneInfo;
            fragment.mPaneTitle = paneInfo.getDefaultPageTitle(ZenraTiaBase.this);
            // The stored position matches the list index only while panes are added at the end, as
            // refreshPagesForAdd does.
            fragment.mPositionInViewPager = position;
            // The pane's own account, or the main account as a fallback.
            fragment.mTabAccountId = AccountUtil.getTabAccountIdOrMainAccountId(ZenraTiaBase.this, paneInfo);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // For a page whose fragment the manager already holds, that fragment is returned
            // without calling getItem. If it lacks pane info, it is filled here so it behaves like
            // a fresh one.
            final Object fragment = super.instantiateItem(container, position);
            if (fragment instanceof Fragment) {
                mFragmentTags.put(position, ((Fragment) fragment).getTag());
                mRegisteredFragments.put(position, (Fragment) fragment);
                if (fragment instanceof MyFragment && ((MyFragment) fragment).mPaneInfo == null) {
                    setupFragment((MyFragment) fragment, position);
                }
            }
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only the live registry is cleared; the tag stays for getFragment.
            mRegisteredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            return mPaneInfoList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // A position outside the list gets an empty title.
            final PaneInfo paneInfo = getPaneInfo(position);
            if (paneInfo == null) {
                return "";
            }

            final SpannableStringBuilder ssb = new SpannableStringBuilder();
            if (TPConfig.showTabIcon) {
                // When tab icons are enabled, the icon sits between two spaces ahead of the title.
                ssb.append(" ");
                TPUtil.setViewPagerIcon(ZenraTiaBase.this, ssb, paneInfo.getIconId());
                ssb.append(" ");
            }
            // The title includes the unread count, as built by getSideMenuItemTitle.
            ssb.append(getSideMenuItemTitle(position));
            return ssb;
        }

        public Fragment getFragment(int position) {
            final String tag = mFragmentTags.get(position);
            return tag == null ? null : mFragmentManager.findFragmentByTag(tag);
        }

        public Fragment getRegisteredFragment(int position) {
            return mRegisteredFragments.get(position);
        }
    }


    //----------------------------------------------------------------------------------------------
    // ドロワ (サイドメニュー)
    //----------------------------------------------------------------------------------------------

    private NavigationDrawerFragment getNavigationDrawerFragment() {
        // Null if the drawer fragment is absent or of another type.
        final Fragment f = getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        return f instanceof NavigationDrawerFragment ? (NavigationDrawerFragment) f : null;
    }

    /**
     * ペイン名 (未読があれば件数付き)
     */
    public String getSideMenuItemTitle(int paneIndex) {
        final PaneInfo paneInfo = getPaneInfo(paneIndex);
        if (paneInfo == null) {
            return "";
        }
        String title = paneInfo.getDefaultPageTitle(this);
        if (mSectionsPagerAdapter != null) {
            final Fragment f = mSectionsPagerAdapter.getRegisteredFragment(paneIndex);
            if (f instanceof MyFragment) {
                final int unread = ((MyFragment) f).getUnreadCount();
                if (unread > 0) {
                    // The count is appended only when above zero; for example, 5 unread turns Home
                    // into Home (5).
                    title += " (" + unread + ")";
                }
            }
        }
        return title;
    }

    /**
     * ツールバー (上部の AppBar と下部ツールバー) を表示する
     */
    public void showDrawer() {
        showAppBarLayoutToolbar(true);
        onToolbarAutoShowOrHide(true);
    }

    public void closeSideMenu() {
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    public void onClickSideMenu(int paneIndex) {
        jumpToTabPage(paneIndex);
    }

    public void showSideMenuLongClickMenu(final int paneIndex) {
        final PaneInfo paneInfo = getPaneInfo(paneIndex);
        if (paneInfo == null) {
            return;
        }

        // items and actions are parallel lists, so a clicked index picks both the label and the
        // action.
        final ArrayList<String> items = new ArrayList<>();
        final ArrayList<MenuAction> actions = new ArrayList<>();
        // Only the home screen offers these actions; elsewhere the lists stay empty and no dialog
        // opens.
        if (mZenraTiaType == 0) {
            items.add("Set as startup page");
            actions.add(MenuAction.SET_STARTUP_PANE);
            items.add(getString(R.string.menu_page_config));
            actions.add(MenuAction.PAGE_CONFIG);
        }
        if (items.isEmpty()) {
            return;
        }

        new AlertDialog.Builder(this)
                .setTitle(paneInfo.getDefaultPageTitle(this))
                .setItems(items.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Guards the parallel lookup against an index outside the lists.
                        if (which < 0 || which >= actions.size()) return;
                        switch (actions.get(which)) {
                            case SET_STARTUP_PANE:
                                // Compares by identity: the flag is cleared on every other pane
                                // and set on this one, so at most one startup pane is saved.
                                for (PaneInfo pi : mPaneInfoList) {
                                    pi.setStartupPane(pi == paneInfo);
                                }
                                // mPaneInfoList was already updated in place, so back navigation
                                // uses the new startup pane at once.
                                savePaneInfoList(mPaneInfoList, -1L);
                                break;

                            case PAGE_CONFIG:
                                closeSideMenu();
                                startPageConfigActivity();
                                break;

                            default:
                                break;
                        }
                    }
                })
                .show();
    }

    public void startPageConfigActivity() {
        // onActivityResult restarts the screen on RESULT_OK so that the edited panes load.
        startActivityForResult(new Intent(this, PageConfigActivity.class), REQUEST_PAGE_CONFIG);
    }


    //----------------------------------------------------------------------------------------------
    // ツールバー
    //----------------------------------------------------------------------------------------------

    private void setupBottomToolbar() {
        final ViewGroup.LayoutParams params = mBottomToolbar.getLayoutParams();
        // The height setting is in dp and is converted to pixels here.
        params.height = TkUtil.dpToPxInt(this, TPConfig.toolbarHeight);
        mBottomToolbar.setLayoutParams(params);

        final int[] functions = BottomToolbarUtil.getFunctionButtons();
        final int[] colors = BottomToolbarUtil.getColors();
        // Reads buttonLayouts, functions and colors at the same index as buttons, so each of them
        // needs at least buttons.length entries.
        for (int i = 0; i < BottomToolbarUtil.buttons.length; i++) {
            final View layout = findViewById(BottomToolbarUtil.buttonLayouts[i]);
            final ImageButton button = (ImageButton) findViewById(BottomToolbarUtil.buttons[i]);
            final int function = functions[i];

            // A hidden slot is collapsed, and the rest of the loop is skipped for it.
            if (function == TPConfig.BTN_HIDDEN) {
                layout.setVisibility(View.GONE);
                continue;
            }
            layout.setVisibility(View.VISIBLE);

            button.setBackgroundResource(TPConfig.transparentToolbar ? R.drawable.toolbar_button_bg_transparent : R.drawable.toolbar_button_bg);
            ToolbarConfigFragment.setButtonImageDescription(this, function, button, colors[i]);

            // Both listeners start null, so a function with no handler leaves the button with
            // none.
            View.OnClickListener click = null;
            View.OnLongClickListener longClick = null;
            switch (function) {
                case TPConfig.BTN_NEW:
                    click = new NewTweetButtonClickListener(mBottomToolbarHelper);
                    break;

                case TPConfig.BTN_SEARCH:
                    click = new SearchButtonClickListener(mBottomToolbarHelper);
                    longClick = new SearchButtonLongClickListener(mBottomToolbarHelper);
                    break;

                case TPConfig.BTN_HOME:
                    click = new HomeButtonClickListener(mBottomToolbarHelper);
                    longClick = new TabListMenuLongClickListener(mBottomToolbarHelper);
                    break;

                case TPConfig.BTN_NOTIFICATION:
                    click = new NotificationButtonClickListener(mBottomToolbarHelper);
                    break;

                case TPConfig.BTN_REFRESH:
                    click = new UpdateButtonClickListener(mBottomToolbarHelper);
                    longClick = new UpdateButtonLongClickListener(mBottomToolbarHelper);
                    break;

                case TPConfig.BTN_SCROLL_TOP:
                    click = new ScrollToTopClickListener(mBottomToolbarHelper);
                    longClick = new ScrollToTopLongClickListener(mBottomToolbarHelper);
                    break;

                case TPConfig.BTN_SCROLL_BOTTOM:
                    click = new ScrollToBottomClickListener(mBottomToolbarHelper);
                    longClick = new ScrollToBottomLongClickListener(mBottomToolbarHelper);
                    break;

                case TPConfig.BTN_SHOW_IMAGE_ONLY:
                    click = new ImageOnlyModeClickListener(mBottomToolbarHelper);
                    break;

                default:
                    break;
            }
            // Passing null clears a listener; BTN_NEW, BTN_NOTIFICATION and BTN_SHOW_IMAGE_ONLY
            // get no long click.
            button.setOnClickListener(click);
            button.setOnLongClickListener(longClick);
        }
    }

    /**
     * ツールバーの表示を更新する (現在のペインが読み込み中なら更新ボタンを中止表示にする)
     */
    public void myUpdateToolbars() {
        if (mBottomToolbar == null) {
            return;
        }
        final MyFragment current = getCurrentFragmentAs(MyFragment.class);
        // A pane counts as loading while its mCurrentTask is non-null.
        final boolean loading = current != null && current.mCurrentTask != null;

        final int[] functions = BottomToolbarUtil.getFunctionButtons();
        final int[] colors = BottomToolbarUtil.getColors();
        for (int i = 0; i < BottomToolbarUtil.buttons.length; i++) {
            // Only refresh slots are redrawn: while loading they show a cross at size 32 in the
            // slot color, and otherwise the configured icon is restored.
            if (functions[i] != TPConfig.BTN_REFRESH) {
                continue;
            }
            final ImageButton button = (ImageButton) findViewById(BottomToolbarUtil.buttons[i]);
            if (loading) {
                button.setImageDrawable(IconUtil.createIconDrawable(this, EntypoIcon.CROSS, 32, colors[i]));
            } else {
                ToolbarConfigFragment.setButtonImageDescription(this, functions[i], button, colors[i]);
            }
        }
    }

    /**
     * スクロールに応じた下部ツールバーの自動表示/非表示
     */
    public void onToolbarAutoShowOrHide(boolean show) {
        if (mBottomToolbar == null) {
            return;
        }
        // Showing always applies, but hiding happens only when auto-hide is enabled.
        if (!show && !TPConfig.autoHideBottomToolbar) {
            return;
        }
        final int visibility = show ? View.VISIBLE : View.GONE;
        // Visibility is set only when it differs.
        if (mBottomToolbar.getVisibility() != visibility) {
            mBottomToolbar.setVisibility(visibility);
        }
    }

    public void showAppBarLayoutToolbar(boolean show) {
        if (mAppBarLayout != null) {
            // true animates the expand or the collapse.
            mAppBarLayout.setExpanded(show, true);
        }
    }

    public void setMyProgressBarVisibility(boolean visible) {
        final View progress = findViewById(R.id.zenratia_progress);
        if (progress != null) {
            progress.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * トゥート一覧 (メディアのみでない USER_STATUSES) のペインに移動する
     */
    public void moveToTweetPage() {
        for (int i = 0; i < mPaneInfoList.size(); i++) {
            final PaneInfo pi = mPaneInfoList.get(i);
            // A missing MEDIA_ONLY reads as 0, so the first USER_STATUSES pane without the media
            // flag is chosen. Nothing happens if there is none.
            if (pi.type == PaneType.USER_STATUSES && pi.getParamAsLong("MEDIA_ONLY", 0) == 0) {
                jumpToTabPage(i);
                return;
            }
        }
    }

    public void showTabListMenu() {
        // The titles carry unread counts, and a clicked index maps straight to the pane index.
        final String[] titles = new String[mPaneInfoList.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getSideMenuItemTitle(i);
        }
        new AlertDialog.Builder(this)
                .setItems(titles, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        jumpToTabPage(which);
                    }
                })
                .show();
    }

    public void switchImageOnlyMode() {
        final TimelineFragment fragment = getCurrentFragmentAs(TimelineFragment.class);
        if (fragment == null) {
            return;
        }
        // Flips the flag, then rebuilds the adapter so the list redraws in the new mode; a pane
        // that is not a timeline is ignored.
        fragment.setMImageOnlyMode(!fragment.getMImageOnlyMode());
        fragment.doResetAdapter();
    }

    /**
     * オプションメニュー (QuickAction)
     */
    public void showMyOptionsMenu(View anchor) {
        if (anchor == null) {
            return;
        }
        // Items are added in display order: accounts, page config (home only), settings, other
        // menu, toot select (timeline with an adapter), and debug.
        final QuickAction qa = new QuickAction(anchor);

        // アカウント
        TPUtil.addQuickActionItem(qa, getString(R.string.account_list),
                IconUtil.createIconDrawable(this, EntypoIcon.USERS, 32, TPConfig.funcColorConfig),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each item dismisses the popup before acting.
                        qa.popupWindow.dismiss();
                        ShowAccountListPresenter.showAccountList(ZenraTiaBase.this);
                    }
                });

        // ページ構成
        if (mZenraTiaType == 0) {
            TPUtil.addQuickActionItem(qa, getString(R.string.menu_page_config),
                    IconUtil.createIconDrawable(this, EntypoIcon.NUMBERED_LIST, 32, TPConfig.funcColorConfig),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            qa.popupWindow.dismiss();
                            startPageConfigActivity();
                        }
                    });
        }

        // 設定
        TPUtil.addQuickActionItem(qa, getString(R.string.title_activity_config),
                IconUtil.createIconDrawable(this, EntypoIcon.COG, 32, TPConfig.funcColorConfig),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        qa.popupWindow.dismiss();
                        // Returning from settings always restarts the screen through
                        // REQUEST_CONFIG.
                        startActivityForResult(new Intent(ZenraTiaBase.this, ConfigActivity.class), REQUEST_CONFIG);
                    }
                });

        // その他の機能
        TPUtil.addQuickActionItem(qa, getString(R.string.another_menu),
                IconUtil.createIconDrawable(this, EntypoIcon.TOOLS, 32, TPConfig.funcColorConfig),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        qa.popupWindow.dismiss();
                        new ShowOtherMenuPresenter(ZenraTiaBase.this).show();
                    }
                });

        // 複数選択 (タイムラインのペインのみ)
        final TimelineFragment timelineFragment = getCurrentFragmentAs(TimelineFragment.class);
        // Offered only when the current pane is a TimelineFragment that already has an adapter.
        if (timelineFragment != null && timelineFragment.mAdapter != null) {
            TPUtil.addQuickActionItem(qa, getString(R.string.title_activity_toot_select),
                    IconUtil.createIconDrawable(this, EntypoIcon.CHECK, 32, TPConfig.funcColorConfig),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            qa.popupWindow.dismiss();
                            // The statuses are handed over through a static list that is cleared
                            // first, so no earlier selection remains. The scroll position lets the
                            // selection screen open at the same place.
                            TweetSelectActivity.sStatusList.clear();
                            TweetSelectActivity.sStatusList.addAll(timelineFragment.mStatusList);
                            final RecyclerViewUtil.ScrollInfo scrollInfo = RecyclerViewUtil.getScrollInfo(timelineFragment.mRecyclerView);
                            // Started from the fragment, so the result goes to TimelineFragment
                            // with REQUEST_TWEET_SELECT and not to this activity's switch.
                            timelineFragment.startActivityForResult(TweetSelectActivity.createIntent(ZenraTiaBase.this, scrollInfo.pos, scrollInfo.y,
                                    timelineFragment.getTabAccountInstance(), timelineFragment.mAdapter.mConfig.showFollowCount), TimelineFragment.REQUEST_TWEET_SELECT);
                        }
                    });
        }

        // デバッグ
        if (TkConfig.splitTimeLogEnabled) {
            TPUtil.addQuickActionItem(qa, getString(R.string.debug_mode_menu),
                    IconUtil.createIconDrawable(this, EntypoIcon.TOOLS, 32, TPConfig.funcColorTwiccaDebug),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            qa.popupWindow.dismiss();
                            new ShowDebugMenuPresenter(ZenraTiaBase.this).showDebugMenu();
                        }
                    });
        }

        qa.animationStyleMode = 5;
        qa.setMode(2);
        qa.show();

        // MENU キーで閉じる
        if (qa.contentView != null) {
            // Made focusable in touch mode so that the key listener gets the MENU key while the
            // popup is shown.
            qa.contentView.setFocusableInTouchMode(true);
            qa.contentView.setOnKeyListener(new MyOptionsMenuKeyListener(qa));
        }
    }


    //----------------------------------------------------------------------------------------------
    // 各種機能
    //----------------------------------------------------------------------------------------------

    public void loadFriendFollowerIds(boolean forceReload) {
        // -1 means there is no main account, and nothing is loaded.
        final long accountId = AccountUtil.getMainAccountId(this);
        if (accountId == -1L) {
            return;
        }
        // One manager per account id, taken from AppBase; the listener only logs.
        AppBase.getFriendFollowerIdsManagers(accountId).load(this, accountId, forceReload, new FriendFollowerIdsManager.OnLoadedListener() {
            @Override
            public void onLoaded(boolean firstLoaded) {
                MyLog.d("loadFriendFollowerIds: onLoaded[" + firstLoaded + "]");
            }
        });
    }

    public void loadNoRetweetsIds(boolean forceReload) {
        final long accountId = AccountUtil.getMainAccountId(this);
        if (accountId == -1L) {
            return;
        }
        AppBase.getNoRetweetsIdsManager(accountId).load(this, accountId, forceReload, new NoRetweetsIdsLoadedLogger());
    }

    public void openExternalBrowser(String url) {
        if (url == null) {
            return;
        }
        // Custom tabs are tried first when enabled, and any exception falls through to the plain
        // external browser.
        if (TPConfig.useChromeCustomTabs) {
            try {
                mChromeCustomTabsHelper.launchCustomTabs(this, url);
                return;
            } catch (Exception e) {
                MyLog.i(e);
            }
        }
        TPUtil.openExternalBrowser(this, url);
    }

    public void openInternalBrowser(String movieUrl, String url) {
        startActivity(BrowserActivity.createIntent(this, movieUrl, url));
    }

    /**
     * URL の長押しメニュー
     */
    public void showUrlSubMenu(final String url, Status status) {
        if (url == null) {
            return;
        }
        // The item order fixes the switch indices below: 0 external browser, 1 in-app browser, 2
        // share, 3 copy.
        final String[] items = {
                getString(R.string.browser_long_click_menu_open_browser),
                getString(R.string.browser_long_click_menu_open),
                getString(R.string.browser_long_click_menu_share),
                getString(R.string.menu_copy),
        };
        new AlertDialog.Builder(this)
                .setTitle(url)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                openExternalBrowser(url);
                                break;
                            case 1:
                                startActivity(BrowserActivity.createIntent(ZenraTiaBase.this, url));
                                break;
                            case 2: {
                                final Intent intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, url);
                                startActivity(Intent.createChooser(intent, null));
                                break;
                            }
                            case 3:
                                TPUtil.setTextToClipboard(ZenraTiaBase.this, url);
                                break;
                        }
                    }
                })
                .show();
    }

    /**
     * ユーザ名を入力して検索画面で開く
     */
    public void showUserMenu() {
        final EditText edit = new EditText(this);
        edit.setSingleLine(true);
        edit.setHint("@user@instance");
        new AlertDialog.Builder(this)
                .setTitle(R.string.menu_show_user)
                .setView(edit)
                .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Trimmed input; blank input closes the dialog without doing anything.
                        final String name = edit.getText().toString().trim();
                        if (name.length() == 0) {
                            return;
                        }
                        // Opens a screen in search mode and adds @ when it is missing; for
                        // example, user@host becomes @user@host.
                        final Intent intent = createIntent(ZenraTiaBase.this, 9, -1L);
                        intent.putExtra("TARGET_DATA", name.startsWith("@") ? name : "@" + name);
                        startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.common_cancel, null)
                .show();
    }

    /**
     * ユーザのカラーラベル設定
     */
    public void showColorLabelSetting(final String instanceName, final Account user) {
        if (user == null) {
            return;
        }
        final IconicIcon menuIcon = IconicIcon.STOP;
        final SharedPreferences pref = TPConfig.getSharedPreferences(this);

        // 0 はラベル解除、以降は colorInfos[which - 1]
        final String[] items = new String[LabelColor.colorInfos.length + 1];
        items[0] = getString(R.string.menu_cancel_color_label_short);
        for (int i = 0; i < LabelColor.colorInfos.length; i++) {
            items[i + 1] = LabelColor.colorInfos[i].getColorName(this, pref);
        }

        // The title icon is drawn in the user's current label color.
        new AlertDialog.Builder(this)
                .setTitle("@" + user.getAcct())
                .setIcon(IconUtil.createIconDrawable(this, menuIcon, 26, LabelColor.getUserColor(instanceName, user.getId())))
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            LabelColor.remove(instanceName, user.getId());
                        } else {
                            // which - 1 maps back to colorInfos because item 0 is the remove
                            // entry; for example, which 3 picks colorInfos[2].
                            LabelColor.setUserColor(instanceName, user.getId(), LabelColor.colorInfos[which - 1].colorId);
                        }
                        // Saved after either choice. Only the current pane is redrawn; other panes
                        // show the change when they next rebuild.
                        LabelColor.save(ZenraTiaBase.this);

                        // 表示に反映
                        final MyFragment f = getCurrentFragmentAs(MyFragment.class);
                        if (f != null) {
                            f.doResetAdapter();
                        }
                    }
                })
                .show();
    }

    public void showInstanceInfo() {
        new ShowInstanceInfoTask(this, AccountUtil.getMainAccountId(this)).parallelExecute();
    }

    /**
     * レビュー依頼ダイアログ
     */
    public void showReviewDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage("Please review this app on Google Play.")
                .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The button opens a market URI built from this package name through the
                        // external browser helper.
                        TPUtil.openExternalBrowser(ZenraTiaBase.this, "market://details?id=" + getPackageName());
                    }
                })
                .setNegativeButton(R.string.common_cancel, null)
                .show();
    }


    //----------------------------------------------------------------------------------------------
    // アカウント
    //----------------------------------------------------------------------------------------------

    /**
     * アカウント追加: ログイン画面からブラウザで OAuth 認証する
     */
    public void startOAuthWithExternalBrowser() {
        startActivity(new Intent(this, LoginActivity.class));
    }

    /**
     * 現在のアカウントを切り替えて再起動する
     */
    public void rebootAfterChangeAccount(TPAccount account) {
        MyLog.info("rebootAfterChangeAccount[" + account.displayName + "@" + account.instanceName + "]");

        // The preferences point at the new account before caches are cleared and the restart is
        // scheduled, so the restarted screen reads that account.
        setCurrentAccount(this, account);

        AppBase.clearAllCache();

        TPUtil.doRestartAfter1Second(this);
    }


    //----------------------------------------------------------------------------------------------
    // 無料版からの設定インポート
    //----------------------------------------------------------------------------------------------

    private void startImportFromFreeEdition() {
        try {
            final Intent intent = new Intent();
            // Uses an explicit component. Any exception when starting it, such as no matching
            // activity, sends the user to login and finishes.
            intent.setComponent(new ComponentName("com.zenratia", "com.zenratia.ExportActivity"));
            startActivityForResult(intent, REQUEST_IMPORT_FROM_FREE_EDITION);
        } catch (Exception e) {
            MyLog.i(e);
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        }
    }

    private void doImportConfigFromFreeEdition(String exportFilePath) {
        // Requests READ_EXTERNAL_STORAGE. The first lambda shows a dialog whose OK and cancel
        // buttons each receive the PermissionRequest, and the second logs and finishes. The import
        // of exportFilePath is ImportFromFreeEditionAction.
        StringUtil.runWithPermissions(
                this,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                (PermissionRequest request) -> {
                    new AlertDialog.Builder(this)
                            .setMessage(R.string.require_storage_permission)
                            .setPositiveButton(R.string.common_ok, new ProceedPermissionClickListener(request))
                            .setNegativeButton(R.string.common_cancel, new CancelPermissionClickListener(request))
                            .show();
                    return Unit.INSTANCE;
                },
                () -> {
                    MyLog.w("External storage permission denied");
                    finish();
                    return Unit.INSTANCE;
                },
                new ExternalStorageDeniedAction(this),
                new ImportFromFreeEditionAction(this, exportFilePath)
        );
    }


    //----------------------------------------------------------------------------------------------
    // 下部ツールバーのボタン処理
    //----------------------------------------------------------------------------------------------

    /**
     * 下部ツールバーの各ボタンの処理。現在のペイン (MyToolbarListener) が処理しなければ画面側で処理する。
     */
    public static class BottomToolbarHelper {

        /**
         * Back-reference to the owning screen; every action reads panes and the handler through
         * it.
         */
        public final ZenraTiaBase base;

        public BottomToolbarHelper(ZenraTiaBase base) {
            this.base = base;
        }

        /**
         * The current fragment if it implements MyToolbarListener, and null otherwise.
         */
        private MyToolbarListener getListener() {
            return base.getCurrentFragmentAs(MyToolbarListener.class);
        }

        public void onClickToolbarUpdateButton() {
            final MyToolbarListener l = getListener();
            if (l != null) {
                l.onClickToolbarUpdateButton();
            }
            // Redrawn right after the click so the refresh button switches between the cross and
            // its normal icon at once.
            base.myUpdateToolbars();
        }

        public boolean onLongClickToolbarUpdateButton() {
            final MyToolbarListener l = getListener();
            // The long click counts as handled only when the pane handles it; the toolbar is
            // redrawn either way.
            final boolean consumed = l != null && l.onLongClickToolbarUpdateButton();
            base.myUpdateToolbars();
            return consumed;
        }

        public void onClickToolbarNotificationButton() {
            final MyToolbarListener l = getListener();
            // The pane consumes the click by returning true. Otherwise the jump to the first
            // notification pane is posted to the handler.
            if (l != null && l.onClickToolbarNotificationButton()) {
                return;
            }
            // 通知ペインへ移動
            final int index = base.findPaneIndex(PaneType.NOTIFICATION);
            if (index != -1) {
                base.mHandler.post(new JumpToTabPageRunnable(this, index));
            }
        }

        public void onClickToolbarScrollToTopButton() {
            final MyToolbarListener l = getListener();
            if (l != null) {
                l.onClickToolbarScrollToTopButton();
            }
        }

        public void onClickToolbarScrollToBottomButton() {
            final MyToolbarListener l = getListener();
            if (l != null) {
                l.onClickToolbarScrollToBottomButton();
            }
        }

        public void onClickToolbarSearchButton() {
            final MyToolbarListener l = getListener();
            if (l != null && l.onClickToolbarSearchButton()) {
                return;
            }
            // 保存された検索でない検索ペインへ移動、無ければ検索画面を開く
            for (int i = 0; i < base.getPaneInfoSize(); i++) {
                final PaneInfo pi = base.getPaneInfo(i);
                // A pane without SEARCH_NAME is a plain search pane, as mode 9 builds when there
                // is no query. Its index goes to ToolbarSearchButtonRunnable after 100 ms.
                if (pi.type == PaneType.SEARCH && pi.getParam("SEARCH_NAME") == null) {
                    base.mHandler.postDelayed(new ToolbarSearchButtonRunnable(base, i), 100);
                    return;
                }
            }
            // With no such pane, a new search-mode screen opens without target data.
            base.startActivity(createIntent(base, 9, -1L));
        }

        public boolean onLongClickToolbarSearchButton() {
            final MyToolbarListener l = getListener();
            return l != null && l.onLongClickToolbarSearchButton();
        }

        public void onClickToolbarNewTweetButton() {
            final PaneInfo pi = base.getCurrentPaneInfo();
            // The compose screen uses the current pane's account id, or -1 when there is no pane.
            final long accountId = pi == null ? -1L : pi.getAccountId();
            // The result comes back as REQUEST_NEW_TWEET and calls onDoneCreateTweet.
            base.startActivityForResult(TootComposeActivity.createIntent(base, accountId), REQUEST_NEW_TWEET);
        }

        public void onClickToolbarHomeButton() {
            if (base.getZenraTiaType() != 0) {
                // ホーム以外の画面では閉じてホームに戻る
                base.finish();
                return;
            }
            // Posts the jump to the startup pane, else the default-account timeline, else index 0.
            base.mHandler.post(new JumpToTabPageRunnable(this, base.getHomePaneIndex()));
        }
    }
}
