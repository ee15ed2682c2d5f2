package com.zenratia.ui.fragments

import android.content.DialogInterface
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.zenratia.AccountIdName
import com.zenratia.AppBase
import com.zenratia.MenuAction
import com.zenratia.MyToolbarListener
import com.zenratia.R
import com.zenratia.TPConfig
import com.zenratia.ui.RecyclerViewUtil
import com.zenratia.ui.adapter.MyRowAdapterForTimeline
import com.zenratia.ui.fragments.data.DummySpacerListData
import com.zenratia.ui.fragments.data.ListData
import com.zenratia.ui.fragments.data.SearchAroundTweetsPagerListData
import com.zenratia.ui.fragments.task.CommonActionTask
import com.zenratia.ui.fragments.task.DBLoadTask
import com.zenratia.ui.fragments.task.ForceReloadTask
import com.zenratia.ui.fragments.task.SearchAroundTweetsTask
import com.zenratia.util.TPUtil
import com.miderix.mastodon4j.api.entity.Account
import com.miderix.mastodon4j.api.entity.Status
import java.util.HashSet
import java.util.LinkedList

import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.MyLog

/**
 * トゥートタイムライン用 Fragment
 */
open class TimelineFragment : MyFragment(), SwipeRefreshLayout.OnRefreshListener, MyToolbarListener {

    @JvmField
    var mStatusList: LinkedList<ListData>? = LinkedList()
    @JvmField
    var mLoadedIdSet: HashSet<Long> = HashSet()
    @JvmField
    var mLastListViewDataId = -1L
    @JvmField
    var mLastListViewY = 0

    @JvmField
    var mDBLoadTaskRunning = false

    // UI
    @JvmField
    var mSwipeRefreshLayout: SwipeRefreshLayout? = null
    @JvmField
    var mRecyclerView: RecyclerView? = null
    @JvmField
    var mAdapter: MyRowAdapterForTimeline? = null


    private fun startSearchAroundTweetsTask(account: Account, targetStatus: Status) {

        if (!TPUtil.isNetworkAvailable(context)) {
            MyLog.w("network unavailable")
        }
    }

    /**
     * Search around Pager から SearchAroundTweetsTask を起動する
     *
     * @param pagerData 「指定位置を含むカラム更新」ボタンを消して読み込み中カラムにする
     * @param indexOfPagerData pagerData のリストでの位置
     */
    private fun startSearchAroundTweetsPager(
        pagerData: SearchAroundTweetsPagerListData,
        indexOfPagerData: Int
    ) {
        MyLog.d(" [$mPaneTitle]")

        if (mCurrentTask != null) {
            Toast.makeText(activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            return
        }

        if (!TPUtil.isNetworkAvailable(context)) {
            MyLog.w("network unavailable")
            return
        }

        val task = SearchAroundTweetsTask(
            this@TimelineFragment,
            pagerData.userId,
            pagerData.screenName,
            pagerData.targetStatusId,
            pagerData.targetStatusCreatedAt,
            object : Runnable {
                // Runs when the search finishes. The list and mLoadedIdSet are emptied together,
                // and the adapter is told before the DB reload starts, so it never draws rows that
                // are gone.
                override fun run() {
                    // すべてのデータをクリア
                    clearUIData()

                    // adapter refresh
                    if (mAdapter != null) {
                        mAdapter!!.notifyDataSetChanged()
                    }

                    // DBから再ロード
                    DBLoadTask(
                        this@TimelineFragment, activity,
                        mPaneInfo
                    ).parallelExecute()
                }
            })
        task.parallelExecute()
        mCurrentTask = task

        // 「指定位置を含むカラム更新」ボタンを消して読み込み中カラムにする
        pagerData.pagerLoading = true
        // The pager row shows as loading until the list is rebuilt or doCancelTask resets
        // pagerLoading on every PAGER row.
        myNotifyItemChanged(indexOfPagerData)
    }


    /**
     * ユーザタイムラインを表示
     *
     * @param nameData user to show
     */
    fun _showAccountTimeline(nameData: AccountIdName?, changeTabIfExists: Boolean) {
        if (nameData != null) {
            if (nameData.account != null) {
                // The cache is filled before the timeline opens, but only when the account object
                // is present. A null nameData does nothing at all.
                AppBase.sUserCacheByScreenName[nameData.userName] = nameData.account!!
            }

            __showAccountTimeline(nameData.id, nameData.userName, changeTabIfExists)
        }
    }

    /**
     * ユーザタイムラインを表示
     *
     * @param user user to show
     */
    fun _showAccountTimeline(user: Account?, changeTabIfExists: Boolean) {
        if (user != null) {
            AppBase.sUserCacheByScreenName[user.acct] = user
            __showAccountTimeline(user.id, user.acct, changeTabIfExists)
        }
    }

    @JvmOverloads
    fun addDummySpacer(heightInDp: Double = 0.0) {

        // Keeps at most one trailing spacer. An empty list still gets one. A repeat call does
        // nothing, even with a different heightInDp, so the existing spacer keeps its old height.
        if (mStatusList!!.size > 0 && mStatusList!!.last.type == ListData.Type.DUMMY_SPACER) {
            // 既に付加済み
            return
        }

        // リストに追加
        mStatusList!!.add(DummySpacerListData(heightInDp))
    }

    /**
     * The id set is cleared along with the list so it never holds ids of rows that are no longer
     * shown. Opened CW and sensitive states are reset too.
     */
    fun clearUIData() {
        mStatusList!!.clear()
        mLoadedIdSet.clear()

        // CW status
        mSpoilerTextOpenedStatusIds.clear()

        // Sensitive status
        mSensitiveImageOpenedStatusIds.clear()
    }

    /**
     * 指定のトゥートを削除
     *
     * @param statusId 削除対象のトゥートID
     */
    override fun deleteFromStatusList(statusId: Long) {

        find@ for (i in 0 until mStatusList!!.size) {
            val statusData = mStatusList!![i]

            if (statusData.type == ListData.Type.USER && statusData.id == statusId) {
                mStatusList!!.removeAt(i)
                mLoadedIdSet.remove(statusId)
                // Stop at the first match. removeAt shifts the later rows and shrinks the list, so
                // continuing this indexed loop would skip a row or run past the end. Only one USER
                // row with this id is removed.
                break@find
            }
        }

        // The adapter is notified even when no row matched.
        mAdapter?.notifyDataSetChanged()
    }

    fun doAddFavorite(status: Status) {

        // With confirmation turned off the action runs at once. Otherwise only Yes runs it, and No
        // just closes the dialog.
        if (!TPConfig.showFavoriteConfirmDialog) {
            doStartAddFavorite(status, null)
            return
        }

        // 確認ダイアログ
        val builder = MyAlertDialog.Builder(activity)
        builder.setMessage(TPConfig.favOrLike(R.string.favorite_confirm_message_favorite))
        builder.setPositiveButton(
            R.string.common_yes,
            object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                    doStartAddFavorite(status, null)
                }
            })
        builder.setNegativeButton(R.string.common_no, null)

        setAlertDialogAccountTitleIcon(builder).show()
    }

    fun doRemoveFavorite(status: Status) {

        if (!TPConfig.showFavoriteConfirmDialog) {
            doStartRemoveFavorite(status)
            return
        }

        // 確認ダイアログ
        val builder = MyAlertDialog.Builder(activity)
        builder.setMessage(TPConfig.favOrLike(R.string.remove_favorite_confirm_message_favorite))
        builder.setPositiveButton(
            R.string.common_yes,
            object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                    doStartRemoveFavorite(status)
                }
            })
        builder.setNegativeButton(R.string.common_no, null)

        setAlertDialogAccountTitleIcon(builder).show()
    }

    fun doRetweet(status: Status) {

        if (!TPConfig.showRtConfirmDialog) {
            doStartRetweet(status, null)
            return
        }

        // 確認ダイアログ
        val builder = MyAlertDialog.Builder(activity)
        builder.setMessage(R.string.retoot_confirm_message)
        builder.setPositiveButton(
            R.string.common_yes,
            object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                    doStartRetweet(status, null)
                }
            })
        builder.setNegativeButton(R.string.common_no, null)

        setAlertDialogAccountTitleIcon(builder).show()
    }

    fun doRemoveRetweet(targetStatus: Status) {

        val builder = MyAlertDialog.Builder(activity)
        builder.setMessage(R.string.remove_retoot_confirm_message)
        builder.setPositiveButton(
            R.string.common_yes
        ) { _, _ ->

            if (mCurrentTask != null) {
                // The running-task check happens when Yes is pressed, not when the dialog opens.
                Toast.makeText(activity, R.string.already_task_running, Toast.LENGTH_SHORT)
                    .show()
                return@setPositiveButton
            }

            // タスクを実行
            val task = CommonActionTask(this@TimelineFragment, targetStatus,
                MenuAction.RemoveRetweet,
                null
            )
            task.parallelExecute()
            mCurrentTask = task
        }
        builder.setNegativeButton(R.string.common_no, null)

        setAlertDialogAccountTitleIcon(builder).show()
    }

    fun doScrollUp() {

        // Returns when no row is laid out. Otherwise the first child's top gives the pixel offset
        // that is passed on.
        if (mRecyclerView!!.getChildAt(0) == null) {
            return
        }

        val layoutManager = mRecyclerView!!.layoutManager as LinearLayoutManager?
        val position = layoutManager!!.l1()
        val positionY = mRecyclerView!!.getChildAt(0).top

        MyLog.b("scroll up: pos[$position] y[$positionY]")

        // Positions 0 and 1 are passed as they are with offset 0. Any other position moves one row
        // back and keeps the offset, e.g. pos 5 with top -40 gives (4, -40).
        if (position <= 1) {
            layoutManager.E1(position, 0)
        } else {
            layoutManager.E1(position - 1, positionY)
        }
    }

    fun doScrollDown() {

        if (mRecyclerView!!.getChildAt(0) == null) {
            return
        }

        val layoutManager = mRecyclerView!!.layoutManager as LinearLayoutManager?
        val position = layoutManager!!.l1()
        val positionY = mRecyclerView!!.getChildAt(0).top

        MyLog.b("scroll down: pos[$position] y[$positionY]")

        // Position 0 moves two rows and any other position moves one, keeping the offset, e.g. 0
        // gives 2 and 7 gives 8.
        if (position == 0) {
            layoutManager.E1(position + 2, positionY)
        } else {
            layoutManager.E1(position + 1, positionY)
        }
    }

    fun doAppMute(client: String) {
        // The muted client is saved and every tab is refreshed so the filter applies across all
        // panes.
        TPConfig.muteClients.add(client)
        TPConfig.save(activity)
        zenraTiaActivity!!.updateAllTabs()
    }

    fun doHashtagMute(hashtag: String) {
        TPConfig.muteWords.add(hashtag)
        TPConfig.save(activity)
        zenraTiaActivity!!.updateAllTabs()
    }

    fun doReload() {
        MyLog.b("TimelineFragment.doReload [$mPaneTitle]")

        // onRefresh is called only when no refresh is running, so a second reload does not start
        // another one. The indicator is switched on either way.
        if (mSwipeRefreshLayout != null && !mSwipeRefreshLayout!!.isRefreshing) {
            onRefresh()
        } else {
            MyLog.b("TimelineFragment.doReload, cancel")
        }

        setSwipeRefreshLayoutRefreshing(true)
    }

    /**
     * The scroll info is saved first so doResumeLogic can restore it after the rebuild.
     */
    override fun doResetAdapter() {
        //まず保存
        doSaveScrollInfo(false)

        // 再レイアウト
        doResumeLogic(true)
    }

    fun doResumeLogic(noNeedToLoadAccounts: Boolean) {

        val startedAt = System.currentTimeMillis()

        val activity = activity
        // With no activity (fragment detached), return before the adapter is built, since building
        // it needs the activity.
        if (activity == null) {
            MyLog.t("TimelineFragment.doResumeLogic: activity is null")
            return
        }

        val pageTitle = if (mPaneInfo == null) {
            null
        } else {
            mPaneInfo!!.getDefaultPageTitle(activity)
        }

        MyLog.c(
            "TimelineFragment.doResumeLogic[{elapsed}ms] resume[$noNeedToLoadAccounts] [$pageTitle], mStatusList[" + statusListSize + "]",
            AppBase.sStartedAt
        )

        // Adapter が RecyclerView に設定済みであれば再作成しない
        if (mAdapter != null &&
            mRecyclerView!!.adapter === mAdapter
        ) {

            MyLog.b("doResumeLogic: no need to create adapter [" + pageTitle + "], isSameFragment[" + mAdapter!!.isSameFragment(this) + "], isSameActivity[" + mAdapter!!.isSameActivity(
                activity
            ) + "], sameAdapter[" + (mRecyclerView!!.adapter === mAdapter) + "]")
        } else {
            createTimelineAdapter(activity, pageTitle)
        }

        //
        // リスト位置を復帰
        //
        if (mDBLoadTaskRunning) {
            MyLog.b("doResumeLogic: DBLoadTaskが動作中なのでスクロール位置を復帰しない [$pageTitle]")
        } else if (mRecyclerView == null) {
            MyLog.t("doResumeLogic: スクロール位置復帰不可(listview is null) [$pageTitle][$mLastListViewDataId][$mLastListViewY]")
        } else {

            // -1 means no saved position. The row is found by data id rather than index, so rows
            // added or removed since the save do not shift the target. If no row has that id, no
            // scroll happens.
            if (mLastListViewDataId >= 0) {
                MyLog.b("doResumeLogic: スクロール位置復帰[$pageTitle][$mLastListViewDataId][$mLastListViewY]")

                for (i in 0 until mStatusList!!.size) {
                    if (mStatusList!![i].id == mLastListViewDataId) {
                        RecyclerViewUtil.scrollToPositionWithOffset(
                            mRecyclerView,
                            i, mLastListViewY
                        )
                        break
                    }
                }

            } else {
                MyLog.t("doResumeLogic: スクロール位置復帰不可(復帰位置不明) [$pageTitle][$mLastListViewDataId][$mLastListViewY]")
            }
        }

        MyLog.p(
            "startupseq[{elapsed}ms] TimelineFragment.doResumeLogic done [$mPositionInViewPager][$pageTitle]",
            AppBase.sStartedAt
        )
        MyLog.p("TimelineFragment.doResumeLogic [$pageTitle] done[{elapsed}ms]", startedAt)
    }

    fun doCancelTask() {
        if (mCurrentTask == null) {
            return
        }

        // This only drops the reference held here, which reopens the single-task guard. The task
        // object itself is not touched here.
        mCurrentTask = null

        // プログレス表示をやめる
        setSwipeRefreshLayoutRefreshing(false)

        // ページャの読み込み中状態を解除する
        for (listData in mStatusList!!) {
            if (listData.type == ListData.Type.PAGER) {
                if (listData.pagerLoading) {
                    listData.pagerLoading = false
                }
            }
        }

        mAdapter?.notifyDataSetChanged()

        zenraTiaActivity!!.myUpdateToolbars()
    }

    fun doForceReload(): Boolean {
        ForceReloadTask(this@TimelineFragment, activity).parallelExecute()
        return true
    }

}
