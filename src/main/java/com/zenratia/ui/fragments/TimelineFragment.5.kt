package com.zenratia.ui.fragments

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.zenratia.AppBase
import com.zenratia.MyToolbarListener
import com.zenratia.TPConfig
import com.zenratia.db.MyDatabaseUtil
import com.zenratia.domain.PaneType
import com.zenratia.ui.UserSelectDialog
import com.zenratia.ui.adapter.MyRowAdapterForTimeline
import com.zenratia.ui.compose.TootComposeActivity
import com.zenratia.ui.fragments.data.ListData
import com.zenratia.ui.fragments.task.MastodonLoadTask
import com.miderix.mastodon4j.api.entity.Account
import com.miderix.mastodon4j.api.entity.Status
import java.util.LinkedList
import jp.quasatro.util.MyLog
import jp.quasatro.util.StringUtil
import xyz.danoz.recyclerviewfastscroller.vertical.VerticalRecyclerViewFastScroller

open class TimelineFragment : MyFragment(), SwipeRefreshLayout.OnRefreshListener, MyToolbarListener {

    @JvmField var mRecyclerView : RecyclerView? = null
    @JvmField var mAdapter : MyRowAdapterForTimeline? = null

    @JvmField var mStatusList : LinkedList<ListData>? = LinkedList<ListData>()

    @JvmField var mLastListViewDataId = -1L // 最後に表示していたデータのID
    @JvmField var mLastListViewY : Int = 0

    @JvmField var mBottomToolbarAutoHideSensitivity :Int = 0

    @JvmField var mDBLoadTaskRunning : Boolean = false

    private fun initBottomToolbarAutoHide() {

        mBottomToolbarAutoHideSensitivity = resources.getDimensionPixelSize(com.zenratia.R.dimen.bottom_toolbar_auto_hide_sensitivity)

    }

    private fun onMainContentScrolled(firstVisibleItem: Int, visibleItemCount: Int, setRead: Boolean) {

        // DBロード中は未読位置を更新しない
        if (mDBLoadTaskRunning) {
            MyLog.b("onScroll, DBロード中なので未読位置を更新しない")
            return
        }

        // The unread count only ever shrinks toward the top row and is left alone when negative.
        if (getUnreadCount() >= 0 && getUnreadCount() > firstVisibleItem) {
            MyLog.b("onScroll, [$mPaneTitle] 未読位置更新[$firstVisibleItem]")
            setUnreadCount(firstVisibleItem)

            getZenraTiaActivity()?.onZenraTiaPageLoaded()
        }

        // 表示された範囲を既読にする
        if (setRead && TPConfig.setReadAfterShown) {
            val size = mStatusList!!.size
            val end = firstVisibleItem + visibleItemCount
            var index = firstVisibleItem
            // Clamped to 0..size-1. With firstVisibleItem 5 and visibleItemCount 4, rows 5 to 8
            // are marked read.
            while (index < end && index >= 0 && index < size) {
                val data = mStatusList!![index]
                if (data.readStatus == ListData.ReadStatus.Unread) {
                    data.readStatus = ListData.ReadStatus.Read
                    MyLog.b("onScroll: 既読設定[$index]")
                }
                index++
            }
        }
    }

    private fun onMainContentScrolledForToolbarAutoShow(firstVisibleItem: Int, dy: Int, isAtTop: Boolean) {

        // 「現在のタブ」でない場合はツールバーを自動制御しない
        if(!isCurrentFragment()) {
            return
        }

        if(firstVisibleItem <= 1 || isAtTop) {

            // 最初の数アイテムの時は必ずツールバーをフェードインさせる
            getZenraTiaActivity()!!.onToolbarAutoShowOrHide(true)

        } else if(TPConfig.autoHideBottomToolbarWhenScrollingDown) {

            // Hysteresis: hiding needs the full sensitivity but showing needs only half. With
            // sensitivity 40px, dy > 40 hides and dy < -20 shows.
            if(dy > mBottomToolbarAutoHideSensitivity) {
                getZenraTiaActivity()!!.onToolbarAutoShowOrHide(false)
            } else if(dy < -mBottomToolbarAutoHideSensitivity / 2) {
                getZenraTiaActivity()!!.onToolbarAutoShowOrHide(true)
            }

        } else {

            // Directions are reversed here: scrolling down by more than half the sensitivity
            // shows, and scrolling up by more than the full sensitivity hides.
            if(dy > mBottomToolbarAutoHideSensitivity / 2) {
                getZenraTiaActivity()!!.onToolbarAutoShowOrHide(true)
            } else if(dy < -mBottomToolbarAutoHideSensitivity) {
                getZenraTiaActivity()!!.onToolbarAutoShowOrHide(false)
            }

        }
    }

    private fun scrollToTop() : Boolean {
        val layoutManager = mRecyclerView!!.layoutManager as LinearLayoutManager?

        val firstVisibleItem = layoutManager!!.l1()

        MyLog.b("scrollToTop position[$firstVisibleItem]")
        layoutManager.E1(0, 0)

        // True only if the list was not already at the top.
        return firstVisibleItem > 0
    }

    private fun setupFastScroller(view : View?) {

        if(view == null) {
            return
        }

        val mFastScroller = view.findViewById<View>(com.zenratia.R.id.fast_scroller) as VerticalRecyclerViewFastScroller

        var log : String
        if(TPConfig.enableFastScroll) {
            mFastScroller.visibility = View.VISIBLE
            mFastScroller.setRecyclerView(mRecyclerView)

            mRecyclerView!!.addOnScrollListener(mFastScroller.onScrollListener)

            // The data observer is registered only if the adapter already exists at this point.
            if(mAdapter != null) {
                mAdapter!!.registerAdapterDataObserver(mFastScroller.adapterDataObserver)
            }

            log = "fast scroller setup"
        } else {
            mFastScroller.visibility = View.GONE
            log = "fast scroller setup: gone"
        }
        MyLog.d(log)
    }

    private fun doLoadRetweetedUsers(context : Context) {

        MyLog.b(" 削除して取得開始")

        // 実行中な場合の処理
        mHandler.post(Runnable {
            // Checked when the posted runnable runs, not when this method is called.
            if (mCurrentTask != null) {
                Toast.makeText(context, com.zenratia.R.string.already_task_running, Toast.LENGTH_SHORT).show()
                return@Runnable
            }

            // 画面をクリアする
            clearUIData()
        })
    }

    private fun doLoadStatus(context : Context) {

        // The range is built before the running-task check.
        val range = makeNewRange(context)

        // 実行中な場合の処理
        if (mCurrentTask != null) {
            Toast.makeText(context, com.zenratia.R.string.already_task_running, Toast.LENGTH_SHORT).show()
            // Only a running MastodonLoadTask keeps the refresh indicator on. For any other task
            // it is turned off here.
            if(mCurrentTask !is MastodonLoadTask) {
                setSwipeRefreshLayoutRefreshing(false)
            }
            return
        }

        // 既読にすべきデータは色替えしておく
        for (data in mStatusList!!) {
            if (data.type !== ListData.Type.STATUS) {
                continue
            }

            data.readStatus = ListData.ReadStatus.Read
        }
        if (mAdapter != null) mAdapter!!.notifyDataSetChanged()

        val task = MastodonLoadTask(this, range)
        task.parallelExecute()
        // Set after starting, so a second call in the meantime is rejected by the check above.
        mCurrentTask = task
    }

    private fun doSendTweet(screenName : String) {

        val intent = TootComposeActivity.createIntent(activity, mPaneInfo!!.accountId)
        // The body ends with a space that separates the mention from typed text.
        intent.putExtra("BODY", "@$screenName ")

        // Request code 101 is shared with doMultiReply.
        startActivityForResult(intent, 101)

        doCancelTask()
    }

    private fun doMultiReply(selectedTweetDataId: LongArray) {

        val idSet = HashSet<Long>()
        for (did in selectedTweetDataId) {
            idSet.add(did)
        }

        // ScreenNameリスト
        val screenNameSet = ArrayList<String>()
        for (data in mStatusList!!) {
            if (!idSet.contains(data.id)) {
                continue
            }

            if (data.type !== ListData.Type.STATUS) {
                continue
            }
        }

        // ScreenNameリストからユーザ名欄生成
        var userNames = if (screenNameSet.size >= 2) "." else ""
        for (screenName in screenNameSet) {
            MyLog.b(" selected screenName[@$screenName]")
            userNames += "@$screenName "
        }

        val intent = TootComposeActivity.createIntent(activity, mPaneInfo!!.accountId)
        intent.putExtra("IN_REPLY_TO_STATUS_ID_LIST", selectedTweetDataId)
        intent.putExtra("BODY", userNames)

        startActivityForResult(intent, 101)

        doCancelTask()
    }

    private fun doMultiFavorite(selectedTweetDataId: LongArray) {
    }

    private fun doOpenUserUrlByExternalBrowser(user : Account?) {

        val url = user!!.url

        getZenraTiaActivity()!!.openExternalBrowser(url)
    }

    private fun openGoogleTranslateApp(status: Status) {

        try {
            val intent = Intent()
            intent.action = Intent.ACTION_SEND
            // Restricts the intent to that package. If it is not installed,
            // ActivityNotFoundException is thrown and a toast is shown.
            intent.setPackage("com.google.android.apps.translate")
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_TEXT, StringUtil.K(status.content))
            startActivityForResult(intent, 112)

        } catch (ex: ActivityNotFoundException) {
            MyLog.i(ex)
            Toast.makeText(activity, "Google Translate app is not installed...", Toast.LENGTH_SHORT).show()
        } catch(ex: NullPointerException) {
            MyLog.i(ex)
        }
    }

    /**
     * Both fields are reset first, so a failed save never leaves an earlier position behind; -1
     * means no position is saved.
     */
    private fun doSaveScrollInfo(argDeferSave : Boolean) {
        val performanceStart = System.currentTimeMillis()

        mLastListViewDataId = -1L
        mLastListViewY = 0

        val lv = mRecyclerView
        if (lv == null) {
            MyLog.w("doSaveScrollInfo: スクロール位置保存[" + mPaneTitle + "] => listview不正")
            return
        }

        val layoutManager = lv.layoutManager as LinearLayoutManager?
        val pos = layoutManager!!.l1()

        // Walks forward from the first visible row, skipping rows with a negative id, until a real
        // id is found or the list ends.
        var pos2 = pos
        while (pos2 >= 0) {
            if(pos2 >= mStatusList!!.size) {
                break
            }

            val data = mStatusList!!.get(pos2)

            val did = data.id
            if (did < 0) {
                MyLog.b("doSaveScrollInfo: スクロール位置保存[" + mPaneTitle + "] => 失敗:did is -1, pos[" + pos2 + "]")
                pos2 += 1
            } else {
                mLastListViewDataId = did

                if(lv.childCount > 0) {
                    val firstView = lv.getChildAt(0)
                    // Pixel offset of the first attached child; it is negative when that row is
                    // partly scrolled off the top.
                    mLastListViewY = firstView.top
                }

                // to db
                val context = activity
                var logMsg: String
                if (context != null) {

                    val tabInfoId = getTabIdOrCreate(context)
                    if(tabInfoId != -1L) {
                        if (argDeferSave) {

                            // The runnable reads mLastListViewDataId when it runs, so a later save
                            // before then changes the value written.
                            mHandler.post(object : Runnable {
                                override fun run() {
                                    MyDatabaseUtil.setAccountTabUnreadDataId(context, tabInfoId, mLastListViewDataId)
                                }
                            })

                        } else {
                            MyDatabaseUtil.setAccountTabUnreadDataId(context, tabInfoId, mLastListViewDataId)
                        }

                        logMsg = "doSaveScrollInfo: スクロール位置保存[$mPaneTitle] => saved[$tabInfoId], did[$mLastListViewDataId], pos[$pos2]"
                    } else {
                        logMsg = "doSaveScrollInfo: スクロール位置保存[$mPaneTitle] => 失敗:invalid tabid"
                    }
                } else {
                    logMsg = "doSaveScrollInfo: スクロール位置保存[$mPaneTitle] => 失敗:context is null"
                }
                MyLog.b(logMsg)
                break
            }
        }

        MyLog.c("doSaveScrollInfo: スクロール位置保存[$mPaneTitle][$mLastListViewDataId][$pos2], elapsed[{elapsed}ms]", performanceStart)
    }

    private fun initListForSearchAroundTweets() {
    }

    private fun isAutoReloadSupportedType() : Boolean{
        // 自動リロード対象のペイン種別（序数で判定）
        val type = mPaneInfo!!.type ?: return false
        // Depends on the declaration order of PaneType; reordering or inserting constants changes
        // which panes auto-reload.
        when (type.ordinal) {
            1, 2, 3, 4, 6, 7, 8, 17 -> return true

            else -> return false
        }
    }

    private fun reserveAutoReload() {

        // After 600 ms the reload goes ahead only if no task is running, this pane is still the
        // current page and the pager is not being dragged.
        mHandler.postDelayed(object : Runnable {
            override fun run() {

                if (mCurrentTask != null) {
                    MyLog.b("onActivatedOnViewPager[" + mPaneTitle + "]: 通信中なのでキャンセル")
                    return
                }

                val activity = getZenraTiaActivity()
                if (activity != null) {

                    if (mPositionInViewPager == activity.getCurrentFragmentIndex() && !activity.isViewPagerDragging()) {

                        // このフラグメントがアクティブで、viewPagerドラッグ中でない場合は、常にリロードする
                        MyLog.w("onActivatedOnViewPager[" + mPaneTitle + "]: リロード開始")

                        doReload()

                        // The forced-reload flag for replies is cleared only after a reload has
                        // actually started.
                        if (mPaneInfo!!.type == PaneType.REPLY) {
                            // 強制リロードフラグをリセット
                            if (AppBase.sForceReloadReplyAfterNextDBLoad) {
                                AppBase.sForceReloadReplyAfterNextDBLoad = false
                            }
                        }

                    } else {

                        MyLog.b("onActivatedOnViewPager[" + mPaneTitle + "]: タブ移動済みなのでリロードキャンセル[" + mPositionInViewPager + "][" + activity.getCurrentFragmentIndex() + "][" + activity.isViewPagerDragging() + "]")
                    }
                } else {
                    MyLog.b("onActivatedOnViewPager[" + mPaneTitle + "]: TP is null")
                }
            }
        }, 600L)

    }

    private fun doSelectSearchAroundTweetsUser(users: Array<Account>, statuses: Array<Status>) {

        // The two arrays are parallel, index for index.
        if (users.size != statuses.size) {
            throw IllegalArgumentException("users.length!=statuses.length(" + users.size + "," + statuses.size + ")")
        }

        // 重複ユーザの排除
        val usersSet = ArrayList<Account>()
        // Removes duplicates by id in O(n²), keeping first occurrences in their order. Empty input
        // leaves the set empty and the dialog is shown.
        for (user in users) {
            var found = false
            for (user2 in usersSet) {
                if (user.id == user2.id) {
                    found = true
                    break
                }
            }
            if (!found) {
                usersSet.add (user)
            }
        }

        if(usersSet.size == 1) {
            // With one distinct user, the first pair is used.
            startSearchAroundTweetsTask(users[0], statuses[0])
        } else {
            UserSelectDialog.show(activity, usersSet, object : UserSelectDialog.OnSelectListener {
                override fun onSelected(user: Account) {
                    // statuses, usersとidが一致するものをタスクに渡す
                    for (i in users.indices) {
                        if(user.id == users[i].id) {
                            startSearchAroundTweetsTask(users[i], statuses[i])
                            return
                        }
                    }
                }
            }, getTabAccountInstance())
        }

    }
}
