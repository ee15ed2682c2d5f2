package com.zenratia.ui.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.collection.LruCache
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.zenratia.AppBase
import com.zenratia.ZenraTiaBase
import com.zenratia.MenuAction
import com.zenratia.MyToolbarListener
import com.zenratia.R
import com.zenratia.Stats
import com.zenratia.TPAccount
import com.zenratia.TPConfig
import com.zenratia.db.MyDatabaseUtil
import com.zenratia.domain.PaneType
import com.zenratia.ui.MyImageGetterForRowAdapter
import com.zenratia.ui.RecyclerViewUtil
import com.zenratia.ui.adapter.MyRowAdapterForTimeline
import com.zenratia.ui.fragments.data.ListData
import com.zenratia.ui.fragments.data.PagingListData
import com.zenratia.ui.fragments.data.StatusListData
import com.zenratia.ui.fragments.task.CommonActionTask
import com.zenratia.ui.fragments.task.DBLoadTask
import com.zenratia.util.TPUtil
import com.miderix.mastodon4j.api.Range
import java.util.LinkedList
import jp.quasatro.util.MyLog

/**
 * タイムライン・通知・メッセージ等の基本画面
 */
open class TimelineFragment : MyFragment(), SwipeRefreshLayout.OnRefreshListener, MyToolbarListener {

    @JvmField
    var mAdapter: MyRowAdapterForTimeline? = null

    @JvmField
    var mRecyclerView: RecyclerView? = null

    @JvmField
    var mSwipeRefreshLayout: SwipeRefreshLayout? = null

    /**
     * -1 means the tab ID has not been resolved yet.
     */
    @JvmField
    var mTabId: Long = -1

    @JvmField
    var mStatusList: LinkedList<ListData>? = LinkedList()

    var imageGetter: MyImageGetterForRowAdapter? = null

    var mShowFirstRTOnlyMode = false

    var mImageOnlyMode = false

    /**
     * -1 until a count has been set.
     */
    @JvmField
    var unreadCount = -1

    // 一定の容量を超えると古いものが捨て去られるLRUキャッシュ
    // RTid => OriginalId
    val mShownRetweetIdToStatusIdMap = LruCache<Long, Long>(100)

    /**
     * DBロードタスク動作中フラグ
     */
    var mDBLoadTaskRunning = false

    /**
     * Sharing is skipped when the status or its account is null. The text holds the acct with the
     * display name, the status text with expanded URLs, the client name when present, and the
     * status URL last.
     */
    fun doShare(status: com.miderix.mastodon4j.api.entity.Status?) {
        if (status == null) return

        val status1 = status
        val userScreenName = status1.account?.let { it.acct + "(" + it.displayName + ")" } ?: return

        // ツイートを共有
        var text = """
            $userScreenName

            """.trimIndent() + TPUtil.getStatusTextWithExpandedURLs(status1)

        val application = status.application
        if (application != null) {
            text += """


                ${application.name}から

                """.trimIndent()
        }
        text+=status.url

        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_TEXT, text)
        startActivity(intent)
    }

    fun doStartAddFavorite(status: com.miderix.mastodon4j.api.entity.Status?, account: TPAccount?) {
        // Only one action task runs at a time. A second request is refused with a toast until
        // mCurrentTask is cleared.
        if (mCurrentTask != null) {
            Toast.makeText(activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            return
        }

        val postTask = CommonActionTask(this, status, MenuAction.AddFavorite, account)
        postTask.parallelExecute()
        mCurrentTask = postTask
    }

    /**
     * 各種DBスレッド起動
     */
    fun doStartInitialDBLoadTask() {
        // While a DB load is running, a repeated start does nothing.
        if (mDBLoadTaskRunning) {
            return
        }

        val typ = mPaneInfo!!.type

        // ユーザーすべてのツイートかつ[つぶやきの前後の発言]の場合は専用処理
        if(typ== PaneType.USER_STATUSES) {
            // The search-around mode on a user pane builds its list by its own route and skips the
            // DB load.
            val targetUserId = mPaneInfo!!.getParam("SEARCH_AROUND_TWEETS_MODE")
            if(targetUserId!=null) {
                initListForSearchAroundTweets()
                return
            }
        }

        // DBロードタスクを起動する
        if (isDBStorableType) {
            val statusLoadTask = DBLoadTask(this, activity, mPaneInfo!!)
            statusLoadTask.parallelExecute()
        }
    }

    fun doStartRemoveFavorite(status: com.miderix.mastodon4j.api.entity.Status?) {
        if (mCurrentTask != null) {
            Toast.makeText(activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            return
        }
        val postTask = CommonActionTask(this, status, MenuAction.RemoveFavorite, null)
        postTask.parallelExecute()
        mCurrentTask = postTask
    }

    fun doStartRetweet(status: com.miderix.mastodon4j.api.entity.Status?, account: TPAccount?) {
        if (mCurrentTask != null) {
            Toast.makeText(activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            return
        }

        val postTask = CommonActionTask(this, status, MenuAction.Retweet, account)
        postTask.parallelExecute()
        mCurrentTask = postTask
    }

    /**
     * リスト末尾の有効なIDを取得する
     */
    fun getLastListViewItemDataId(): Long {
        if (mStatusList == null) {
            return -1
        }

        // 末尾の3件に対して有効なIDを調べる
        val limit = mStatusList!!.size - 1

        var i = limit
        while (i >= limit - 2 && i >= 0) {
            val data = mStatusList!![i]  // == adapter.getItem(i)
            if (data.id != -1L) {
                return data.id
            }
            i--
        }

        return -1
    }

    fun getLineCount(): Int {
        return mStatusList!!.size
    }

    val isSearchAndEmptyEdit: Boolean
        get() {
            // Non-search panes give false, not true.
            val searchText = getSearchText() ?: return false
            return searchText.isEmpty()
        }

    /**
     * 検索パネルの検索欄の文字列を取得する
     *
     * 検索パネル以外ではnullを返す。
     *
     * @return nullもしくは検索パネルの場合は検索文字列
     */
    fun getSearchText(): String? {
        val typ = mPaneInfo!!.type
        if (typ == PaneType.SEARCH) {
            // Also returns null before the view exists or after it is destroyed.
            val view = view
            if (view != null) {
                return (view.findViewById<View>(R.id.search_edit) as EditText).text.toString()
            }
        }
        return null
    }

    /**
     * Returns -1 for a missing list, which is distinct from 0 for an empty one.
     */
    val statusListSize: Int
        get() = if (mStatusList == null) {
            -1
        } else mStatusList!!.size

    /**
     * A resolved tab ID is cached in mTabId. The -1 results (no context, account ID 0, or no tab
     * key) are not cached, so later calls try again.
     */
    fun getTabIdOrCreate(context: Context?): Long {
        val tabId = mTabId
        if (tabId != -1L) {
            return tabId
        }

        if (context == null) {
            return -1
        }

        val tabAccountId = mTabAccountId
        if (tabAccountId == 0L) {
            return -1
        }

        val typ = mPaneInfo!!.tabKey
        if (typ != null) {
            mTabId = MyDatabaseUtil.getTabIdOrCreate(context, tabAccountId, typ)
            return mTabId
        }

        return -1

    }

    override fun getUnreadCount(): Int {
        return unreadCount
    }

    fun insertBetweenPaging(index: Int) {
        MyLog.b("insertBetweenPaging, index[$index]")

        val activity = activity
        var maxId: Long? = null
        // lines件取得する
        var tweetGetCount = TPConfig.getTweetGetCount(activity)

        // The new pager's upper bound is the ID of the row just above index. At index 0, or when
        // that row is not a status, maxId stays null and nothing is inserted.
        run {
            // 1つ上の要素のIDをmaxに
            val targetPosition = index - 1

            if (targetPosition >= 0) {
                val data = mStatusList!![targetPosition]
                if (data.type == ListData.Type.STATUS) {
                    maxId = data.id
                    // debug
                    val st = data.`as`(StatusListData::class.java).getStatus(activity)
                    if (st != null) {
                        MyLog.b("reflectNewDataToList: 取りこぼしデータ maxId [" + st.content + "]")
                    }
                }
            }
        }

        // 1件多めに取得する
        tweetGetCount++

        if (maxId == null) {
            MyLog.g("reflectNewDataToList: 取りこぼしデータ取得用ページャ生成エラー maxId[$maxId]")
            return
        }

        run {
            // 取りこぼし取得用のページャを挿入し、DBにも登録する
            val data = PagingListData(Range(maxId, null, tweetGetCount))
            // The pager is added to the in-memory list even when no tab ID can be resolved. In
            // that case it is never stored in the DB.
            mStatusList!!.add(index, data)

            val tabId = getTabIdOrCreate(
                    activity)
            if (tabId != -1L) {
                // The access counter is raised before the write and paired with
                // incClosedDBAccessCount after it.
                Stats.sDBAccessingCount++
                val tabRecord = MyDatabaseUtil.addTabRecord(
                        MyDatabaseUtil.getWritableDatabaseWithRetry(
                                activity)!!,
                        tabId,
                        2,
                        maxId!! - 1,
                        -1,
                        data.recordData)
                // The pager gets a record ID only when the DB insert returns a record.
                if (tabRecord != null) {
                    data.setRecordId(tabRecord.rid)
                }
                Stats.incClosedDBAccessCount()
            }
        }
    }

    val isRefreshableAfterTweet: Boolean
        get() = mPaneInfo!!.type == PaneType.HOME

    /**
     * ツイートがRTで、自分がツイートしたものかどうか判定する。
     */
    fun isRetweetedByMe(status: com.miderix.mastodon4j.api.entity.Status?, userId: Long): Boolean {
        if (status == null) {
            return false
        }

        if (status.reblog != null) {
            val account = status.account
            if (account != null) {
                return userId == account.id
            }
        }
        return false
    }

    fun makeNewRange(context: Context?): Range {
        val tweetGetCount = TPConfig.getTweetGetCount(context)

        val type = mPaneInfo!!.type

        // 一部のパネル種別は件数のみ指定する(最大50件)
        if (type != null && (type.ordinal == 8 || type.ordinal == 17)) {
            return if (tweetGetCount > 50) Range(null, null, 50) else Range(null, null, tweetGetCount)
        }

        var sinceId: Long? = null
        val maxId: Long? = null
        var getCount = tweetGetCount

        val timelineSize = mStatusList!!.size

        // With two or more rows, sinceId comes from the second row and the count grows by one, so
        // the response overlaps the first row instead of leaving a gap. Example: a setting of 20
        // with a status second gives limit 21.
        if (timelineSize >= 2) {
            val firstData = mStatusList!![0]

            // 先頭が自分のRT
            val myUserId = tabAccountUserId

            // When the first row is the user's own boost, the third row becomes the since point
            // instead, which needs at least three rows.
            if (timelineSize >= 3 && firstData.type == ListData.Type.STATUS && isRetweetedByMe(firstData.`as`(StatusListData::class.java).getStatus(context), myUserId)) {
                MyLog.d("先頭が自分のRTなので3番目の要素をsinceとする")

                val thirdData = mStatusList!![2]
                when (thirdData.type) {
                    ListData.Type.STATUS -> {
                        // ステータスIDを設定する
                        val st = thirdData.`as`(StatusListData::class.java).getStatus(context)
                        if (st != null) {
                            sinceId = st.id
                            // 取得件数を1件増やしてカバーする
                            getCount++
                        }
                    }

                    ListData.Type.PAGING -> {
                        // 先頭のステータスIDを使う
                        sinceId = firstData.`as`(StatusListData::class.java).getStatus(context)?.id
                    }
                    else -> {
                    }
                }

            } else {

                val secondData = mStatusList!![1]
                when (secondData.type) {
                    ListData.Type.STATUS -> {
                        val st = secondData.`as`(StatusListData::class.java).getStatus(context)
                        if (st != null) {
                            sinceId = st.id
                            getCount++
                        }
                    }

                    // If the second row is a pager, the first status is the since point and the
                    // count is not increased.
                    ListData.Type.PAGING -> {
                        if (firstData.type == ListData.Type.STATUS) {
                            sinceId = firstData.`as`(StatusListData::class.java).getStatus(context)?.id
                        }
                    }
                    else -> {
                    }
                }
            }

        } else if (timelineSize >= 1) {
            val firstData = mStatusList!![0]
            if (firstData.type == ListData.Type.STATUS) {
                sinceId = firstData.`as`(StatusListData::class.java).getStatus(context)?.id
            }
        }

        // OK
        MyLog.d("新規取得用ページャ sinceId[" + sinceId + "]" + " maxId[" + maxId + "] limit[" + getCount + "]")
        return Range(null, sinceId,  getCount)
    }

    /**
     * 指定されたindexの要素のみ変更する
     */
    fun myNotifyItemChanged(index: Int) {
        // Adapter errors are logged and swallowed, so a stale index does not crash the UI.
        if (mAdapter != null) {
            try {
                mAdapter!!.notifyItemChanged(index)

            } catch (e: Exception) {
                MyLog.k(e.localizedMessage, e)
            }

        }
    }

    override fun onActivatedOnViewPager() {
        tabChangedLogic(0)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        MyLog.b("TimelineFragment.onActivityCreated [" + mPaneTitle + "], " + "mStatusList[" + statusListSize + "]")
        super.onActivityCreated(savedInstanceState)

        // The swipe layout must already be set by this point, or this throws.
        mSwipeRefreshLayout!!.setOnRefreshListener(this)

        // 初期データ取得処理起動
        startInitialDBLoadTask()

        // 以降はdelay付きのセットアップ処理
        mHandler.postDelayed({ setupDelayed() }, 100)

        MyLog.p("startupseq[{elapsed}ms] TimelineFragment.onActivityCreated done [" + mPositionInViewPager + "][" + mPaneTitle + "]", AppBase.sStartedAt)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            101 -> {
                // ツイートからの返りリクエスト

                if (resultCode == Activity.RESULT_OK) {
                    if (TPConfig.refreshTimelineAfterTweet && isRefreshableAfterTweet) {
                        MyLog.b("** onActivityResult: 投稿後のリロード開始")
                        doReload()
                    }
                }
            }

            109 -> {
                // マルチセレクトからの返りリクエスト

                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        val idList = data.getLongArrayExtra("SELECTED_ID_LIST")
                        val action = data.getIntExtra("ACTION", -1)
                        // An empty or missing ID list does nothing. Actions other than 1 and 2 are
                        // ignored.
                        if (idList != null && idList.size >= 1) {
                            // 一括処理を行う
                            if (action == 1) {
                                // 一括リプライ
                                doMultiReply(idList)
                            } else if (action == 2) {
                                // 一括ふぁぼ
                                doMultiFavorite(idList)
                            }
                        }
                    }
                }
            }
        }

    }

    override fun onClickToolbarNotificationButton(): Boolean {
        val paneInfo = mPaneInfo
        if (paneInfo != null) {
            if (paneInfo.type ==
                PaneType.NOTIFICATION) {
                // 通知パネルの場合はリロード実施
                MyLog.d("通知ボタンによるリロード開始")
                doReload()
                return true
            }
        }

        return false
    }

    override fun onClickToolbarScrollToBottomButton(): Boolean {
        RecyclerViewUtil.scrollToPositionWithOffset(mRecyclerView, mStatusList!!.size - 1, 0)
        return true
    }

    override fun onClickToolbarScrollToTopButton(): Boolean {
        RecyclerViewUtil.scrollToPositionWithOffset(mRecyclerView, 0, 0)
        return true
    }

    override fun onClickToolbarSearchButton(): Boolean {
        val activity: ZenraTiaBase = zenraTiaActivity!!

        // 検索パネルを探す
        for (index in 0 until activity.paneInfoSize) {
            val paneInfo = activity.getPaneInfo(index)
            if (paneInfo!!.type == PaneType.SEARCH) {
                // 動的パネルは対象外
                if (paneInfo.getParam("SEARCH_NAME") == null) {
                    // 検索タブにフォーカスする
                    mHandler.postDelayed(object : Runnable {
                        override fun run() {
                            activity.viewPager!!.currentItem = index
                            activity.showDrawer()

                            (activity.pagerAdapter!!
                                .getRegisteredFragment(index) as TimelineFragment)
                                .requestFocusToSearchEdit()
                        }
                    }, 100)

                    // OK
                    return true
                }
            }
        }

        // NG
        return false
    }

    override fun onClickToolbarUpdateButton(): Boolean {
        // While a task runs, the same button cancels it instead of reloading.
        if (mCurrentTask != null) {
            // 処理中
            doCancelTask()
        } else {
            // リロード開始
            MyLog.b("** onClickToolbarUpdateButton: リロードボタンによるリロード開始")
            // The list scrolls to the top before the reload starts.
            scrollToTop()
            doReload()
        }
        return true
    }
}
