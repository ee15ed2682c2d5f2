package com.zenratia.ui.fragments

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.zenratia.AppBase
import com.zenratia.MyToolbarListener
import com.zenratia.R
import com.zenratia.TPConfig
import com.zenratia.domain.PaneType
import com.zenratia.ui.fragments.data.ListData
import com.zenratia.ui.fragments.task.NewReplyTopDataLoadTask
import com.zenratia.util.TPUtil
import java.util.LinkedList
import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.MyLog

/**
 * ステータス表示用Fragment
 */
open class TimelineFragment : MyFragment(), SwipeRefreshLayout.OnRefreshListener, MyToolbarListener {

    private var mRecyclerView: RecyclerView? = null
    private var mSwipeRefreshLayout: SwipeRefreshLayout? = null

    private var mInitialDBLoaded = false            // 起動時DBロード済みフラグ
    private var mDBLoadTaskRunning = false          // 起動時DBロード中フラグ

    private var mStatusList: LinkedList<ListData>? = LinkedList()

    private var mScrollingSpeedDetector = ScrollingSpeedDetector()

    /**
     * スクロール速度とかを見るやつ
     */
    internal class ScrollingSpeedDetector {
        val SLOT_COUNT = 3
        var times = LongArray(SLOT_COUNT)
        var ys = LongArray(SLOT_COUNT)

        init {
            for (i in 0..2) {
                times[i] = 0
                ys[i] = 0
            }
        }

        // Shifts the history down one slot so index 0 is always the newest sample; the oldest one
        // drops off.
        fun add(y: Int) {
            var i = SLOT_COUNT - 1
            while (i >= 1) {
                times[i] = times[i - 1]
                ys[i] = ys[i - 1]
                i--
            }
            times[0] = System.currentTimeMillis()
            ys[0] = Math.abs(y).toLong()
        }

        // Each pair is (|dy|, age in ms of that sample).
        fun dump(): String {
            val currentTime = System.currentTimeMillis()

            var result = ""
            result += "times[0]=(" + ys[0] + "," + (currentTime - times[0]) + ") "
            result += "times[1]=(" + ys[1] + "," + (currentTime - times[1]) + ") "
            result += "times[2]=(" + ys[2] + "," + (currentTime - times[2]) + ") "
            result += ""
            return result
        }

        // True only after at least three add() calls (all slots hold nonzero times), the newest
        // within 200 ms and with |dy| above 10. Example: dy=-15 recorded 80 ms ago gives true;
        // dy=8 gives false.
        val isFastScrolling: Boolean
            get() = (times[0] != 0L && times[1] != 0L && times[2] != 0L
                    && System.currentTimeMillis() - times[0] < 200 && ys[0] > 10)
    }

    /**
     * 起動時DBロードを開始する(ロード済み・ロード中・未認証なら何もしない)
     */
    open fun startInitialDBLoadTask() {
        // チェック
        val paneInfo = mPaneInfo ?: return
        // 一部のペイン種別ではDBロードしない
        when (paneInfo.type?.ordinal) {
            // Matches on enum ordinals, so reordering PaneType changes which panes skip the DB
            // load.
            4, 16, 18, 10, 11 -> return
        }

        if (mInitialDBLoaded) {
            MyLog.d("TimelineFragment.onActivityCreated [" + mPaneTitle + "], DBロード済みなのでロードキャンセル")
        } else if (mDBLoadTaskRunning) {
            MyLog.d("TimelineFragment.onActivityCreated [" + mPaneTitle + "], DBロード中なのでロードキャンセル")
        } else {
            // 未認証ならDBロードしない
            val prefs = TPConfig.getSharedPreferences(activity)
            // A missing access token means not signed in, so nothing is loaded from the DB.
            if (prefs?.getString("MastodonAccessToken", null) == null) {
                MyLog.d("TimelineFragment.onActivityCreated [" + mPaneTitle + "] 未認証なのでDBロードしない")
            } else {
                if (isCurrentFragment) {
                    // 画面が表示されているなら即ロードする
                    doStartInitialDBLoadTask()
                } else {
                    // バックグラウンドタブの場合は遅延起動
                    mHandler.postDelayed({ doStartInitialDBLoadTask() }, 300)
                }
            }
        }
    }

    fun startNewReplyTopDataLoadTaskIfTimeHasElapsed() {
        val ct = System.currentTimeMillis()
        // Elapsed whole seconds; the load needs more than 60, so at least 61 s. The timestamp
        // moves only when a task is actually started.
        val diff = (ct - AppBase.sReplyTopStatusLoadedTime) / 1000
        MyLog.d("NewReplyTopDataLoadTask, before elapsed[" + diff + "sec]")
        if (diff > 60) {
            val task = NewReplyTopDataLoadTask(this)
            task.setSleepTimeBeforeRun(500)
            task.parallelExecute()
            AppBase.sReplyTopStatusLoadedTime = ct
        }
    }

    fun tabChangedLogic(retryCount: Int) {
        // 選択されたタブの内容に合わせてオートリロードする
        if (mPaneInfo == null) {
            return
        }

        MyLog.d("TimelineFragment.onActivatedOnViewPager [" + mPaneTitle + "], mStatusList[" + getStatusListSize() + "]")

        // 7回以上リトライしたら諦める
        if (retryCount >= 7) {
            MyLog.d("onActivatedOnViewPager[" + mPaneTitle + "]: リトライ回数超過[" + retryCount + "]")
            return
        }

        var needRetry = false

        if (isSearchAndEmptyEdit()) {
            // 検索タブで未入力ならキーボードを表示する
            MyLog.d("onActivatedOnViewPager[" + mPaneTitle + "]: 検索文字未入力なのでキーボードを表示する")

            // 検索EditにrequestFocusしてからソフトキーボードを開く
            mHandler.postDelayed(Runnable {
                // The view may be gone by the time this delayed runnable runs.
                val view = view ?: return@Runnable
                val editText = view.findViewById<View>(R.id.search_edit) as EditText
                editText.requestFocus()

                val prefs = TPConfig.getSharedPreferences(activity)
                val showSoftKeyboard = prefs.getBoolean("showSoftKeyboardActivatedPlainSearchTab", true)
                if (showSoftKeyboard) {
                    MyLog.d("tabChangedLogic: showSoftInput")
                    TPUtil.showSoftKeyboard(activity, editText)
                }
            }, 200)
            return
        }

        if (!TPUtil.isNetworkAvailable(activity)) {
            MyLog.w("onActivatedOnViewPager[" + mPaneTitle + "]: ネットワーク未接続なのでオートリロードキャンセル")
            return
        }

        if (mCurrentTask != null) {
            MyLog.d("onActivatedOnViewPager[" + mPaneTitle + "]: 通信中なのでリトライ")
            needRetry = true
        } else {
            if (mSwipeRefreshLayout == null || mRecyclerView == null) {
                MyLog.d("onActivatedOnViewPager[" + mPaneTitle + "]: UI構築中なのでリトライ(1)")
                needRetry = true
            } else {
                // UI OK

                val lm = (mRecyclerView!!.layoutManager as LinearLayoutManager?)!!
                val firstVisibleItem = lm.l1()

                // UI構築中は-1が返る
                if (mStatusList!!.size > 0 && firstVisibleItem == -1) {
                    MyLog.d("onActivatedOnViewPager[" + mPaneTitle + "]: UI構築中なのでリトライ(2)")
                    needRetry = true
                }
            }
        }

        // Busy network or unfinished UI reschedules this method with a higher count rather than
        // reloading now.
        if (needRetry) {
            mHandler.postDelayed({ tabChangedLogic(retryCount + 1) }, 200)
            return
        }

        when (mPaneInfo!!.type) {
            PaneType.SEARCH -> {
                // 検索タブ用特別処理

                val searchName = mPaneInfo!!.getParam("SEARCH_NAME")
                MyLog.d("onActivatedOnViewPager[" + mPaneTitle + "]: 検索用オートリロード " +
                        "[" + searchName + "][" + mStatusList!!.size + "]")
                // Search panes auto reload only when a search term is stored and nothing is shown
                // yet.
                if (searchName == null) {
                    return
                }
                if (mStatusList!!.size != 0) {
                    return
                }
                MyLog.d("onActivatedOnViewPager[" + mPaneTitle + "]: 検索用オートリロード開始")
            }
            PaneType.PUBLIC_TIMELINE -> {
            }
            else -> {
                if (mPaneInfo!!.type == PaneType.REPLY) {
                    // A forced reply reload is reserved and returns before the interval check.
                    if (AppBase.sForceReloadReplyAfterNextDBLoad) {
                        MyLog.d("onActivatedOnViewPager[" + mPaneTitle + "]: 返信タブのオートリロード予約(強制)")
                        reserveAutoReload()
                        return
                    }
                    MyLog.d("onActivatedOnViewPager[" + mPaneTitle + "]: 返信タブ 強制オートリロードオフ")
                }
                // Zero or negative means no previous fetch time is known, so the interval cannot
                // be judged.
                if (mLastLoadedTime <= 0) {
                    MyLog.d("onActivatedOnViewPage[" + mPaneTitle + "]: 前回の取得時刻が不明なのでオートリロードキャンセル(DBロード前など)")
                    return
                }
            }
        }
        doAutoReloadIfPassedIntervalSec()
    }

    fun unsetDBLoadTaskRunningFlag() {
        mDBLoadTaskRunning = false
    }

    // ////////////////////////////////////////////
    // リスナー

    open inner class MyScrollListenerWithAutoPager : RecyclerView.OnScrollListener() {

        var mLastAutoPagerFired = 0L
        var mLastFirstVisibleItem = -1  // 前回の最初の可視Index

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)

            val lm = (recyclerView.layoutManager as LinearLayoutManager?)!!
            val firstVisibleItem = lm.l1()
            // Example: first visible 3, last visible 7 gives 5 items.
            val visibleItemCount = lm.o1() - firstVisibleItem + 1 // +1 balances first_index 0-base

            if (TPConfig.useAutoPager && mCurrentTask == null) {
                // AutoPager使用設定かつ通信中でない場合
                fireAutoPager(firstVisibleItem, visibleItemCount)
            }

            // スクロール速度検出器に登録しておく
            mScrollingSpeedDetector.add(dy)

            // The changed flag is computed before mLastFirstVisibleItem is updated below.
            onMainContentScrolled(firstVisibleItem, visibleItemCount, mLastFirstVisibleItem != firstVisibleItem)

            if (mLastFirstVisibleItem != firstVisibleItem) {
                mLastFirstVisibleItem = firstVisibleItem
            }

        }

        fun fireAutoPager(firstVisibleItem: Int, visibleItemCount: Int) {
            // At most one auto page per 3 seconds.
            if (System.currentTimeMillis() - mLastAutoPagerFired < 3000) {
                // キャンセル
                MyLog.d("autopager canceled by time")
                return
            }

            val statusListSize = mStatusList!!.size
            // With one item or fewer nothing has been loaded to page from.
            if (statusListSize <= 1) {
                // まだロードされていない
                return
            }

            // 可視スペース + マージン(5)を越えていたらAutoPager実行
            // ただしAutoPagerボタンが表示されていることが条件
            if (firstVisibleItem <= statusListSize
                    && statusListSize < firstVisibleItem + visibleItemCount + 5) {

                // 末尾から2番目の要素の種別をチェック
                val data = mStatusList!![statusListSize - 2]
                // The second-to-last row is checked by enum ordinal; only these types start
                // paging.
                when (data.type?.ordinal) {
                    1, 2, 4, 7 -> {
                        MyLog.d("setOnScrollListener.fireAutoPager: found pager")
                        if (!TPUtil.isNetworkAvailable(activity)) {
                            MyLog.w("autopager: ネットワーク未接続なのでオートページャキャンセル")
                            return
                        }

                        // AutoPager起動
                        firePager(data, statusListSize - 2)
                        // The throttle time is set only after a pager actually fires.
                        mLastAutoPagerFired = System.currentTimeMillis()
                    }
                }
            }
        }
    }

    // ステータスリストスクロール時のトータル移動量計算付き
    inner class MyScrollListenerWithAutoPagerToolbarAutoHide : MyScrollListenerWithAutoPager() {

        private var mLastOffset = 0             // 前回のトップ表示線の位置
        private var mLastDiff = 0               // 前回の差分
        private var mTotalScrollThisWay = 0     // 前回からの継続スクロール量

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)

            if (recyclerView.childCount >= 1 && recyclerView.getChildAt(0) != null) {
                val top = recyclerView.getChildAt(0).top
                val lm = (recyclerView.layoutManager as LinearLayoutManager?)!!
                val firstVisiblePosition = lm.l1()
                val visibleItemCount = lm.o1() - firstVisiblePosition + 1 // +1 balances first_index 0-base

                if (firstVisiblePosition == mLastFirstVisibleItem) {

                    // Positive when the first child's top moves up. Example: last offset 0, top
                    // now -12 gives 12.
                    val diff = mLastOffset - top
                    // No movement returns early, leaving mLastDiff and mLastOffset as they were.
                    if (diff == 0) {
                        // 移動なし
                        return
                    } else if (diff < 0 && mLastDiff < 0 || diff > 0 && mLastDiff > 0) {

                        // 同方向の場合は累積する
                        mTotalScrollThisWay += diff

                    } else {
                        // 前回と逆方向の場合は累積をクリア
                        mTotalScrollThisWay = 0
                    }

                    // True when the visible range reaches within 2 items of the adapter's end.
                    val atEnd = visibleItemCount + firstVisiblePosition >= recyclerView.adapter!!.itemCount - 2

                    onMainContentScrolledForToolbarAutoShow(firstVisiblePosition, mTotalScrollThisWay, atEnd)

                    mLastDiff = diff
                }

                // Stored even when the first visible item changed, so the next diff is measured
                // against the new first child.
                mLastOffset = top
            }

            super.onScrolled(recyclerView, dx, dy)
        }
    }

    companion object {

        fun confirmTwitterAppInstall(activity: Activity) {

            var builder: android.app.AlertDialog.Builder? = null
            var builder2: AlertDialog.Builder? = null
            // Exactly one of the two builders is created, so each else branch below uses builder2.
            if (MyAlertDialog.useFrameworkDialog) {
                builder = android.app.AlertDialog.Builder(activity)
            } else {
                builder2 = AlertDialog.Builder(activity)
            }

            if (builder != null) {
                builder.setTitle(R.string.show_favorited_users_by_twitter_app_confirm_title)
            } else {
                builder2!!.setTitle(R.string.show_favorited_users_by_twitter_app_confirm_title)
            }

            if (builder != null) {
                builder.setMessage(R.string.show_favorited_users_by_twitter_app_install_message)
            } else {
                builder2!!.setMessage(R.string.show_favorited_users_by_twitter_app_install_message)
            }

            val listener = DialogInterface.OnClickListener { _, _ ->
                // Twitterアプリのストアページを開く
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.twitter.android"))
                activity.startActivity(intent)
            }

            if (builder != null) {
                builder.setPositiveButton(R.string.common_yes, listener)
            } else {
                builder2!!.setPositiveButton(R.string.common_yes, listener)
            }

            if (builder != null) {
                builder.setNegativeButton(R.string.common_no, null)
            } else {
                builder2!!.setNegativeButton(R.string.common_no, null)
            }

            if (builder != null) {
                builder.show()
            } else {
                builder2!!.show()
            }
        }

    }
}
