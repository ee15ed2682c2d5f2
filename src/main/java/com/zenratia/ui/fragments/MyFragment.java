/*
 * Base class for pane fragments. It holds the pane's PaneInfo, its ViewPager position, its tab
 * account and the single running load task. delayForTabLoad lets a background load wait according
 * to the tab's distance from the visible tab. On completion, tasks such as FriendLoadTask call
 * isFragmentDeadOrTwitterUserIdChanged and then unsetCurrentTask to decide whether their result
 * still applies. The class also keeps per-status toggles for spoiler text and sensitive images,
 * attaches a pinch listener that steps the shared list font size, and provides empty hooks for
 * subclasses.
 */
package com.zenratia.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.zenratia.FontSize;
import com.zenratia.MenuAction;
import com.zenratia.PaneInfo;
import com.zenratia.TPAccount;
import com.zenratia.TPConfig;
import com.zenratia.ZenraTiaBase;
import com.zenratia.domain.PaneType;
import com.zenratia.ui.fragments.data.PagingListData;
import com.zenratia.util.AccountUtil;
import com.zenratia.util.MyMastodonAsyncTask;
import com.zenratia.util.TPUtil;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import jp.quasatro.ui.MyResizableTouchListener;
import jp.quasatro.util.MyAsyncTask;
import jp.quasatro.util.MyLog;

/**
 * ZenraTia の各ペイン（タブ）用 Fragment の基底クラス
 */
public abstract class MyFragment extends Fragment {

    /**
     * 表示中のタブ以外のロードを遅らせる時間[ms]（表示中のタブからの距離1つあたり）
     */
    private static final long TAB_LOAD_DELAY_PER_DISTANCE = 100L;

    // ペイン情報
    public PaneInfo mPaneInfo = null;
    /**
     * Included in every log line here to tell panes apart.
     */
    public String mPaneTitle = null;
    /**
     * Stays -1 until assigned; it is compared with the activity's current index to find the
     * visible tab and each tab's distance from it.
     */
    public int mPositionInViewPager = -1;

    /**
     * Bound to the main looper, so posted work runs on the UI thread.
     */
    public Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * 実行中のタスク（1フラグメントにつき1つまで）
     */
    public MyAsyncTask<?, ?, ?> mCurrentTask = null;

    /**
     * 最終読込み完了時刻
     */
    public long mLastLoadedTime = 0;

    /**
     * このタブのアカウントID (0:未設定)
     */
    public long mTabAccountId = 0;

    /**
     * ピンチイン・アウトによるズーム中
     */
    public boolean mMultiTouchZoomingFlag = false;

    /**
     * onStop 済みで、まだ onStart されていない
     */
    public boolean mStopped = false;

    // CW を開いたステータスID
    public Set<Long> mSpoilerTextOpenedStatusIds = new HashSet<>();

    // センシティブ画像を開いたステータスID
    public Set<Long> mSensitiveImageOpenedStatusIds = new HashSet<>();


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // タブのアカウントが未設定ならペインのアカウント（なければメインアカウント）にする
        if (mTabAccountId == 0) {
            // The id is filled only while still 0, so an id assigned before onCreate is kept.
            mTabAccountId = AccountUtil.getTabAccountIdOrMainAccountId(getActivity(), mPaneInfo);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        mStopped = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        mStopped = true;
    }

    //--------------------------------------------------------------------
    // ペイン情報
    //--------------------------------------------------------------------

    public PaneInfo getPaneInfo() {
        return mPaneInfo;
    }

    public PaneType getPaneType() {
        // Returns null when no pane info has been set.
        return mPaneInfo == null ? null : mPaneInfo.type;
    }

    public String getPaneTitle() {
        return mPaneTitle;
    }

    /**
     * ペインに指定されたアカウントID（指定なしなら -1 = デフォルトアカウント）
     */
    public long getPaneAccountId() {
        return mPaneInfo == null ? -1L : mPaneInfo.getAccountId();
    }

    public boolean isDBStorableType() {
        return mPaneInfo != null && mPaneInfo.isDBStorableType();
    }

    //--------------------------------------------------------------------
    // Activity, 状態
    //--------------------------------------------------------------------

    /**
     * ZenraTiaBase 以外の Activity 上（設定画面など）では null
     */
    @Nullable
    public ZenraTiaBase getZenraTiaActivity() {
        final FragmentActivity activity = getActivity();
        return activity instanceof ZenraTiaBase ? (ZenraTiaBase) activity : null;
    }

    /**
     * Page views go through the activity; a detached fragment (no activity) records none.
     */
    public void trackPageView(String screenName) {
        final ZenraTiaBase activity = getZenraTiaActivity();
        if (activity != null) {
            activity.trackPageView(screenName);
        }
    }

    public boolean isFragmentAlive() {
        // Requires both attachment and an activity; both completion checks below depend on this.
        return isAdded() && getActivity() != null;
    }

    /**
     * ViewPager で表示中のタブか
     */
    public boolean isCurrentFragment() {
        final ZenraTiaBase activity = getZenraTiaActivity();
        // Returns false on any other activity, even if the position matches.
        return activity != null && mPositionInViewPager == activity.getCurrentFragmentIndex();
    }

    //--------------------------------------------------------------------
    // タブのアカウント
    //--------------------------------------------------------------------

    public long getTabAccountUserId() {
        return TPConfig.getMyUserId(getActivity(), mTabAccountId);
    }

    public String getTabAccountScreenName() {
        return TPConfig.getMyScreenName(getActivity(), mTabAccountId);
    }

    public String getTabAccountInstance() {
        final Context context = getActivity();
        if (context == null) {
            return null;
        }
        final TPAccount account = AccountUtil.getAccountByUserId(context, mTabAccountId);
        if (account != null) {
            return account.instanceName;
        }
        return TPConfig.getCurrentInstanceName(context);
    }

    public File getTabAccountCacheFile(String filename) {
        return TPUtil.getAccountCacheFile(getActivity(), mTabAccountId, filename);
    }

    public String loadTabAccountCacheFile(String filename) {
        return TPUtil.loadAccountCacheFile(getActivity(), mTabAccountId, filename);
    }

    public void dumpTabAccountCacheFile(FragmentActivity activity, String filename, String json) {
        TPUtil.dumpAccountCacheFile(activity, mTabAccountId, filename, json);
    }

    //--------------------------------------------------------------------
    // タスク
    //--------------------------------------------------------------------

    /**
     * 表示中のタブ以外はタブの距離に応じて少し待ち、表示中のタブのロードを優先する。
     * バックグラウンドスレッドから呼ぶこと。
     *
     * @return false なら Fragment 終了済みなのでロードを中止する
     */
    public boolean delayForTabLoad(String taskName) {
        final ZenraTiaBase activity = getZenraTiaActivity();
        // Without a ZenraTiaBase the tab distance cannot be measured, so the load is dropped.
        if (activity == null) {
            MyLog.d(taskName + ": no activity [" + mPaneTitle + "]");
            return false;
        }

        // Example: with tab 1 visible and this fragment at position 4, the distance is 3 and the
        // sleep is 300 ms; the visible tab itself does not wait.
        final int distance = Math.abs(mPositionInViewPager - activity.getCurrentFragmentIndex());
        if (distance > 0) {
            final long delay = TAB_LOAD_DELAY_PER_DISTANCE * distance;
            MyLog.d(taskName + ": delay[" + delay + "ms] [" + mPaneTitle + "]");
            // SystemClock.sleep blocks the calling thread, which is why this method must run off
            // the UI thread.
            SystemClock.sleep(delay);
        }

        // Checked again after sleeping, because the fragment may have been detached in the
        // meantime.
        if (!isFragmentAlive()) {
            MyLog.d(taskName + ": Fragment終了済みのためキャンセル [" + mPaneTitle + "]");
            return false;
        }
        return true;
    }

    public void setLastTwitterRequestProfile(String apiName, long startTime) {
        // startTime is the millisecond timestamp the load tasks take just before their API call.
        MyLog.dWithElapsedTime("request[" + apiName + "] [" + mPaneTitle + "] elapsed[{elapsed}ms]", startTime);
    }

    /**
     * タスク完了時: Fragment が終了済み、またはユーザが切り替わっていれば true（結果を捨てる）
     */
    public boolean isFragmentDeadOrTwitterUserIdChanged(MyAsyncTask<?, ?, ?> task) {
        // A dead fragment is reported first, before any user check.
        if (!isFragmentAlive()) {
            MyLog.d("Fragment終了済み [" + mPaneTitle + "]");
            return true;
        }

        // Only MyMastodonAsyncTask instances can report a user change; any other task passes this
        // check while the fragment is alive.
        if (task instanceof MyMastodonAsyncTask && ((MyMastodonAsyncTask<?, ?, ?>) task).isMastodonUserIdChanged()) {
            MyLog.d("ユーザ切り替え検出 [" + mPaneTitle + "]");
            return true;
        }

        return false;
    }

    /**
     * task が実行中のタスクならクリアして true を返す。
     * 別のタスクが実行中（またはキャンセル済み）なら何もせず false を返す。
     */
    public boolean unsetCurrentTask(MyAsyncTask<?, ?, ?> task) {
        // Compared by identity, so a task that has been replaced by a newer one cannot clear its
        // successor. Callers stop and drop their result when this returns false.
        if (mCurrentTask != task) {
            MyLog.d("unsetCurrentTask: not current task [" + mPaneTitle + "]");
            return false;
        }
        mCurrentTask = null;
        return true;
    }

    //--------------------------------------------------------------------
    // CW, センシティブ画像
    //--------------------------------------------------------------------

    public void flipNSFW(long statusId) {
        // Set.remove returns whether the id was present, so one call toggles it: an opened id is
        // removed and an unopened one is added.
        if (!mSensitiveImageOpenedStatusIds.remove(statusId)) {
            mSensitiveImageOpenedStatusIds.add(statusId);
        }
    }

    public void flipSpoilerStatus(long statusId) {
        // Same single-call toggle, applied to the set of opened spoiler texts.
        if (!mSpoilerTextOpenedStatusIds.remove(statusId)) {
            mSpoilerTextOpenedStatusIds.add(statusId);
        }
    }

    //--------------------------------------------------------------------
    // ピンチイン・アウトによる文字サイズ変更
    //--------------------------------------------------------------------

    public void setupListViewTouchListenerForPinchInOutAndSaveTouchPosition(final RecyclerView recyclerView) {

        recyclerView.addOnItemTouchListener(new MyResizableTouchListener() {

            @Override
            public int getCurrentFontSize() {
                // The starting size is the shared TPConfig value, not a value held by this pane.
                return TPConfig.fontSizeList;
            }

            /**
             * FontSize.getFontSizeList() の中を increment 段移動する（広げると大きく）
             */
            @Override
            public int calcFontSize(int initialSize, int increment) {
                // Sorting a clone leaves the returned array unchanged, and binarySearch needs
                // sorted input.
                final int[] sizes = FontSize.getFontSizeList().clone();
                Arrays.sort(sizes);

                // Example with sizes {10,12,14,16,18}: initial 14 with increment 1 goes from index
                // 2 to 3, giving 16. Increment 5 clamps to index 4, giving 18. A size not in the
                // list, such as 13, starts from index 5/2 = 2.
                int index = Arrays.binarySearch(sizes, initialSize);
                if (index < 0) {
                    // 一覧にないサイズは中央から
                    index = sizes.length / 2;
                }
                index = Math.max(0, Math.min(sizes.length - 1, index + increment));
                return sizes[index];
            }

            @Override
            public void onFontSizeUpdated(int newFontSize) {
                MyLog.d("onFontSizeUpdated[" + newFontSize + "] [" + mPaneTitle + "]");

                // The new size is stored in TPConfig, loaded into FontSize and saved. Then every
                // row is rebound so it picks up the size.
                TPConfig.fontSizeList = newFontSize;
                FontSize.load(newFontSize);
                TPConfig.saveFontSize(getActivity());

                final RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onStartMultiTouch() {
                // True from the start to the end of a multi-touch gesture.
                mMultiTouchZoomingFlag = true;
            }

            @Override
            public void onFinishMultiTouch() {
                mMultiTouchZoomingFlag = false;
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
            }
        });
    }

    //--------------------------------------------------------------------
    // 派生先で実装・上書きする
    //--------------------------------------------------------------------

    /**
     * 未読件数（-1:未設定、0:未読なし、1以上:未読あり）
     */
    public abstract int getUnreadCount();

    /**
     * ViewPager でこのタブが表示された
     */
    public void onActivatedOnViewPager() {
    }

    /**
     * These hooks do nothing here; only subclasses that override them react.
     */
    public void deleteFromStatusList(long statusId) {
    }

    public void doResetAdapter() {
    }

    public void onAfterCommonUserActionTask(MenuAction action) {
    }

    public void startPager(PagingListData data, int posInAdapter) {
    }
}
