package com.zenratia.ui.fragments

import android.app.Activity
import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.atermenji.android.iconicdroid.icon.EntypoIcon
import com.atermenji.android.iconicdroid.icon.IconicIcon
import com.google.android.gms.common.util.DeviceProperties
import com.zenratia.AccountIdName
import com.zenratia.ZenraTiaBase
import com.zenratia.MenuAction
import com.zenratia.MyToolbarListener
import com.zenratia.R
import com.zenratia.TPConfig
import com.zenratia.domain.PaneType
import com.zenratia.ui.MyImageGetterForRowAdapter
import com.zenratia.ui.adapter.MyRowAdapterForTimeline
import com.zenratia.ui.compose.TootComposeActivity
import com.zenratia.ui.fragments.data.ListData
import com.zenratia.ui.fragments.data.PagingListData
import com.zenratia.ui.fragments.task.MastodonLoadTask
import com.zenratia.util.TPUtil
import com.miderix.mastodon4j.api.entity.Status
import com.miderix.mastodon4j.api.entity.Tag
import java.util.ArrayList
import java.util.LinkedList

import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.IconAlertDialogUtil.IconItem
import jp.quasatro.util.IconUtil
import jp.quasatro.util.MyLog

import xyz.danoz.recyclerviewfastscroller.vertical.VerticalRecyclerViewFastScroller

open class TimelineFragment : MyFragment(), SwipeRefreshLayout.OnRefreshListener, MyToolbarListener {

    private var mRecyclerView: RecyclerView? = null
    private var mAdapter: MyRowAdapterForTimeline? = null
    private var mSwipeRefreshLayout: SwipeRefreshLayout? = null
    private var mCurrentAccountIconDrawable: Drawable? = null
    private var imageGetter: MyImageGetterForRowAdapter? = null

    // TLデータキャッシュ用
    protected var mStatusList = LinkedList<ListData>()
    private var mImageOnlyMode = false

    /**
     * While a DB load is running, auto reload is skipped.
     */
    private var mDBLoadTaskRunning = false

    private val onClickRowListener = object : MyRowAdapterForTimeline.OnRowClickListener {
        override fun onClickRow(account: AccountIdName, status: Status, data: ListData, singleTapUrl: String?, posInAdapter: Int) {
            // singleTapUrl が有効ならそれを優先処理する
            if (singleTapUrl?.isNotEmpty() == true) {
                // If the URL is not a mention, handling falls through to the report check and the
                // row menu below.
                if (_treatSingleTapUrl(singleTapUrl, status)) return
            }

            // 通報ダイアログの場合はメニューを出さずにシングルタップ扱いとする
            if (mPaneInfo?.type == PaneType.REPORT_CREATE) {
                onClickStatus(account, status, data, posInAdapter)
                return
            }

            ListItemClickMenuManager(this@TimelineFragment)
                    .doIfLocalAccount(account, status, object : ListItemClickMenuManager.ILocalAccountInfoCallback {
                        override fun onLocalAccountInfo(localAccount: SavedAccount?) {
                            ListItemClickMenuManager(this@TimelineFragment).showStatusMenu(localAccount, status, data)
                        }
                    })
        }

        override fun onClickAccountIcon(data: ListData) {
            // Nothing happens when the row has no status.
            data.status?.let { _showAccountTimeline(AccountIdName(it), false) }
        }

        override fun onClickAttachedMedia(account: AccountIdName, status: Status, data: ListData?, idx: Int) {
            _treatAttachedMedia(account, status, data, idx)
        }

        override fun onClickHashtag(tag: Tag) {
            showHashtagMenu(tag)
        }

        override fun onClickUserName(account: AccountIdName) {
            showUserMenu(account)
        }

        override fun onClickDateText(data: ListData) {
            data.status?.let { TPUtil.showDialogForStatus(activity, it) }
        }

        override fun onLongClickDateText(status: Status) {
            TPUtil.shareStatusUrl(activity, status)
        }

        override fun onCheckChanged(data: ListData, checkedNow: Boolean) {
            onStatusSelectionChanged(data, checkedNow)
        }

        override fun onPollClick(status: Status?, choice: Int) {
            onPollClickSub(status, choice)
        }

        override fun onClickUrl(url: String, status: Status) {
            // The result is ignored here, so a non-mention URL does nothing.
            _treatSingleTapUrl(url, status)
        }

    }

    fun showHashtagMenu(tag: Tag) {
        val hashtag = tag.name
        var frameworkBuilder: android.app.AlertDialog.Builder? = null
        var builder: AlertDialog.Builder? = null
        if (MyAlertDialog.useFrameworkDialog) {
            frameworkBuilder = android.app.AlertDialog.Builder(activity)
        } else {
            builder = AlertDialog.Builder(activity!!)
        }
        if (frameworkBuilder != null) {
            frameworkBuilder.setTitle("#$hashtag")
        } else {
            builder!!.setTitle("#$hashtag")
        }

        val items = ArrayList<IconItem>()
        items.add(IconUtil.createIconItem(requireActivity(), R.string.hashtag_menu_search, EntypoIcon.SEARCH, TPConfig.funcColorView))
        items.add(IconUtil.createIconItem(requireActivity(), R.string.hashtag_menu_toot, IconicIcon.HASH, TPConfig.funcColorTwitterAction))
        items.add(IconUtil.createIconItem(requireActivity(), R.string.hashtag_menu_remember, IconicIcon.PIN, TPConfig.funcColorConfig))

        val adapter = DeviceProperties.u(activity, items)
        val onClickListener = object : DialogInterface.OnClickListener {
            override fun onClick(dialogInterface: DialogInterface, which: Int) {
                when (which) {
                    // The indices follow the order in which items were added above. Adding or
                    // reordering menu items must keep them in step.
                    0 -> ListItemClickMenuManager(this@TimelineFragment)._treatHashtagMenu(tag)
                    1 -> {
                        // 投稿Activityを起動する
                        val intent = TootComposeActivity.createIntent(
                                activity,
                                mPaneInfo!!.accountId
                        )
                        // The body begins with a space before the tag. A cursor at 0..0 places the
                        // caret ahead of it, so the user can type before the hashtag.
                        intent.putExtra("BODY", " #$hashtag")
                        intent.putExtra("INIT_CURSOR_START", 0)
                        intent.putExtra("INIT_CURSOR_END", 0)
                        startActivity(intent)
                    }
                    2 -> {
                        addRecentHashtag(hashtag)
                        Toast.makeText(activity, R.string.hashtag_remembered, Toast.LENGTH_SHORT).show()
                    }
                }

                // The dialog closes after any choice, including an index that matches no item.
                safeCloseCurrentDialog()
            }
        }
        if (frameworkBuilder != null) {
            frameworkBuilder.setAdapter(adapter, onClickListener)
        } else {
            builder!!.setAdapter(adapter, onClickListener)
        }
        // The dialog wraps whichever builder was chosen above, so exactly one of the two is
        // non-null here.
        val dialog = if (frameworkBuilder != null) MyAlertDialog(frameworkBuilder.create()) else MyAlertDialog(builder!!.create())
        dialog.show()
    }

    fun showUserMenu(account: AccountIdName) {
        var frameworkBuilder: android.app.AlertDialog.Builder? = null
        var builder: AlertDialog.Builder? = null
        if (MyAlertDialog.useFrameworkDialog) {
            frameworkBuilder = android.app.AlertDialog.Builder(requireActivity())
        } else {
            builder = AlertDialog.Builder(requireActivity())
        }
        if (frameworkBuilder != null) {
            frameworkBuilder.setTitle("@${account.userName}")
        } else {
            builder!!.setTitle("@${account.userName}")
        }

        val _menuItems = ArrayList<IconItem>()
        // This list runs parallel to _menuItems. Each action must be added in the same order as
        // its item, because the tapped index selects from both.
        val _menuActions = ArrayList<MenuAction>()

        run {
            _menuItems.add(IconUtil.createIconItem(requireActivity(), R.string.menu_user_show_timeline, EntypoIcon.USER, TPConfig.funcColorView))
            _menuActions.add(MenuAction.SHOW_TIMELINE)
        }

        val adapter = DeviceProperties.u(requireActivity(), _menuItems)
        val onClickListener = object : DialogInterface.OnClickListener {
            override fun onClick(dialogInterface: DialogInterface, which: Int) {

                // The index from the dialog is used directly. A mismatch in list sizes would throw
                // here.
                val action = _menuActions[which]
                when (action) {
                    MenuAction.SHOW_TIMELINE -> _showAccountTimeline(account, false)
                    else -> {
                        // 未対応
                    }
                }

                safeCloseCurrentDialog()
            }
        }

        if (frameworkBuilder != null) {
            frameworkBuilder.setAdapter(adapter, onClickListener)
        } else {
            builder!!.setAdapter(adapter, onClickListener)
        }
        val dialog = if (frameworkBuilder != null) MyAlertDialog(frameworkBuilder.create()) else MyAlertDialog(builder!!.create())
        dialog.show()
    }

    /**
     * Only one load task may run per fragment. A second request is refused, and the pager row's
     * state is left unchanged.
     */
    override fun startPager(data: PagingListData, posInAdapter: Int) {
        MyLog.b("startPager: [$mPaneTitle], maxId[${data.range.maxId}], since[${data.range.sinceId}], count[${data.range.limit}]")

        // タスクが動作中かもしれない
        if (mCurrentTask != null) {
            Toast.makeText(activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            return
        }

        val task = MastodonLoadTask(this, data.range)
        task.parallelExecute()
        // The task is recorded only after it starts. The check above relies on this field.
        mCurrentTask = task

        // Marking the row and refreshing it lets the pager item show that it is loading.
        data.pagerLoading = true
        myNotifyItemChanged(posInAdapter)
    }

    private fun __showAccountTimeline(id: Long, user_name: String, show_profile: Boolean) {
        val intent = ZenraTiaBase.createIntent(
                activity, 1, mPaneInfo!!.accountId)
        intent.putExtra("SHOW_PROFILE", show_profile)
        intent.putExtra("TARGET_ACCOUNT_ID", id)
        intent.putExtra("TARGET_DATA", user_name)
        // 102 is the request code under which the result comes back to this fragment.
        startActivityForResult(intent, 102)
    }

    /**
     * This returns true only when the URL exactly matches one of the status's mentions. A null
     * status throws.
     */
    private fun _treatSingleTapUrl(url: String, status: Status?): Boolean {

        // メンションをチェック
        status!!.mentions.forEach { mention ->
            if (url == mention.url) {
                // メンション列やユーザ名でのリンクタップ

                // ユーザのプロフィールページを開く
                MyLog.d("メンションURLなのでユーザActivityを開く")

                _showAccountTimeline(AccountIdName(mention), true)

                return true
            }
        }

        return false
    }


    private fun createTimelineAdapter(context: Activity, dbName: String) {

        MyLog.b("TimelineFragment.doResumeLogic, createTimelineAdapter [$dbName]")

        val opt = MyRowAdapterForTimeline.Config()

        opt.onRowClickListener = onClickRowListener

        val myScreenName = getTabAccountScreenName()
        opt.myUserId = getTabAccountUserId()

        // 会話・リプライではミュートを無効にする
        val mDisableFiltered = (mPaneInfo!!.type == PaneType.CONVERSATION || mPaneInfo!!.type == PaneType.REPLY)
        opt.disableMute = mDisableFiltered

        opt.imageOnlyMode = mImageOnlyMode

        // ユーザ間の相互フォロー表示を有効にするか否か
        when (mPaneInfo!!.type?.ordinal) {
            // These branches match on the PaneType ordinal, so reordering the enum constants
            // changes which panes get the mark. Ordinals not listed, or a null type, leave the
            // Config default in place.
            1, 2, 3, 6, 7, 8, 9, 15, 16, 17 -> opt.showMutualFollowMark = TPConfig.showMutualIcon

            4 -> opt.showMutualFollowMark = TPConfig.showFollowCountOnSearchResult

        // SCREEN_NAME の指定がないか、自分の場合のみ
            10, 11 ->
                if (mPaneInfo!!.getParam("SCREEN_NAME") != null) {
                    if (mPaneInfo!!.getParam("SCREEN_NAME") == myScreenName) {
                        opt.showMutualFollowMark = true
                    }
                } else {
                    opt.showMutualFollowMark = true
                }

            12, 13, 14, 18 -> opt.showMutualFollowMark = true

        }

        // フォロー数表示を有効にするか否か
        when (mPaneInfo!!.type?.ordinal) {
            1, 2, 3 -> opt.showFollowCount = TPConfig.showFollowCountOnTL

            4 -> opt.showFollowCount = TPConfig.showFollowCountOnSearchResult

            6, 7, 8, 15, 17 -> opt.showFollowCount = TPConfig.showFollowCountOnTL
        }

        // 古いアダプタからファストスクローラの監視を外す
        if (mAdapter != null && TPConfig.enableFastScroll && view != null) {
            val fastScroller = requireView().findViewById<View>(R.id.fast_scroller) as VerticalRecyclerViewFastScroller
            try {
                mAdapter!!.unregisterAdapterDataObserver(fastScroller.adapterDataObserver)
            } catch (ex: IllegalStateException) {
                MyLog.v(ex)
            }

        }
        mAdapter = MyRowAdapterForTimeline(
                context,
                this@TimelineFragment,
                mPaneInfo!!.accountId,
                mStatusList,
                opt)

        // A single image getter is kept across adapter rebuilds and is re-pointed at the newest
        // adapter.
        if (imageGetter == null) {
            imageGetter = MyImageGetterForRowAdapter(activity, mAdapter)
        } else {
            imageGetter!!.setAdapter(mAdapter)
        }

        opt.mImageGetter = imageGetter

        // リサイクラービューの設定
        context.let { TPUtil.setupRecyclerView(mRecyclerView, it) }

        mRecyclerView!!.adapter = mAdapter

        setupFastScroller(view)
    }

    /**
     * Auto reload is only reserved when the list sits at or near the top and the configured
     * interval has passed. Every other path just logs its reason for skipping.
     */
    private fun doAutoReloadIfPassedIntervalSec() {
        MyLog.b("doAutoReloadIfPassedIntervalSec[$mPaneTitle]")

        val cant_auto_reload_message: String
        if (!isAutoReloadSupportedType()) {
            cant_auto_reload_message = "onActivatedOnViewPager[$mPaneTitle]: オートリロード対象外"
        } else if (mDBLoadTaskRunning) {
            cant_auto_reload_message = "onActivatedOnViewPager[$mPaneTitle]: DBLoad中なのでオートリロードキャンセル(1)"
        } else if (mSwipeRefreshLayout == null) {
            // ListView が構築されてない
            cant_auto_reload_message = "onActivatedOnViewPager[$mPaneTitle]: ListView構築前なのでオートリロードキャンセル(1)"
        } else if (mRecyclerView != null) {
            // This throws if there is no layout manager. It also throws if the layout manager is
            // not a LinearLayoutManager.
            val lm = mRecyclerView!!.layoutManager as LinearLayoutManager?
            val firstIndex = lm!!.l1()
            // Only first positions 0 and 1 count as being at the top.
            if (firstIndex >= 2) {
                // 先頭項目が2以上なら最上部にないのでキャンセル
                cant_auto_reload_message = "onActivatedOnViewPager[$mPaneTitle]: カーソルが最上部にないのでオートリロードキャンセル[$firstIndex]"
            } else if (mStatusList.size != 0 && firstIndex == -1) {
                cant_auto_reload_message = "onActivatedOnViewPager[$mPaneTitle]: カーソルが不定なのでオートリロードキャンセル[$firstIndex]"
            } else {

                MyLog.b("onActivatedOnViewPager[$mPaneTitle]: カーソルが最上部にあるのでオートリロード開始[$firstIndex]")

                // Integer division truncates to whole seconds. For example, 59999 ms gives 59,
                // which is still short of a 60 s interval.
                val elapsed_time = (System.currentTimeMillis() - mLastLoadedTime) / 1000
                MyLog.b("onActivatedOnViewPager[$mPaneTitle]: 経過時間[${elapsed_time}sec] 制限時間[${TPConfig.tabAutoReloadIntervalSec}sec]")
                // An interval of 0 or less disables auto reload entirely.
                if (TPConfig.tabAutoReloadIntervalSec > 0 && elapsed_time >= TPConfig.tabAutoReloadIntervalSec) {
                    MyLog.b("onActivatedOnViewPager[$mPaneTitle]: オートリロード予約")
                    reserveAutoReload()
                } else {
                    MyLog.b("onActivatedOnViewPager[$mPaneTitle]: 経過時間未達")
                }
                // Returning here skips the shared cancel log at the end.
                return  // 個別メッセージを出さずに抜ける
            }
        } else {
            cant_auto_reload_message = "onActivatedOnViewPager[$mPaneTitle]: ListView構築前なのでオートリロードキャンセル(2)"
        }
        MyLog.b(cant_auto_reload_message)
    }

}
