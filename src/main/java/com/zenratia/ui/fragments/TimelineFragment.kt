/*
 * Hosts one timeline pane: a swipe-to-refresh RecyclerView whose adapter reads mStatusList, a
 * LinkedList of ListData rows, while mLoadedIdSet holds the ids already in that list. Row taps and
 * long taps arrive through the row click listener and are routed by ListData.Type ordinal to
 * status, user, notification, search-result or pager handlers, many of which open a menu dialog
 * and start a background task. Network work is serialized through mCurrentTask: starters refuse
 * with a toast while it is set, and doCancelTask clears it and resets the refresh and pager
 * spinners. The lifecycle drives the data: onActivityCreated starts the initial DB load and a
 * delayed scroll-listener setup, onStart reuses or rebuilds the adapter and restores the saved
 * scroll row, and onStop saves that row and drops the adapter. Auto reload on tab activation
 * retries while the UI is busy or unbuilt, and fires only when the list is at its top and the
 * configured interval has passed.
 */
package com.zenratia.ui.fragments

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.database.sqlite.SQLiteDatabase
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.collection.LruCache
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.atermenji.android.iconicdroid.icon.EntypoIcon
import com.atermenji.android.iconicdroid.icon.FontAwesomeIcon
import com.atermenji.android.iconicdroid.icon.IconicIcon
import com.google.android.gms.common.util.DeviceProperties
import com.miderix.mastodon4j.api.Range
import com.miderix.mastodon4j.api.entity.Account
import com.miderix.mastodon4j.api.entity.Attachment
import com.miderix.mastodon4j.api.entity.Status
import com.miderix.mastodon4j.api.entity.Tag
import com.zenratia.AccountIdName
import com.zenratia.AppBase
import com.zenratia.LabelColor
import com.zenratia.MastodonSpec
import com.zenratia.MenuAction
import com.zenratia.MyToolbarListener
import com.zenratia.PaneInfo
import com.zenratia.R
import com.zenratia.Stats
import com.zenratia.TPAccount
import com.zenratia.TPConfig
import com.zenratia.ZenraTiaBase
import com.zenratia.db.MyDatabaseUtil
import com.zenratia.domain.PaneType
import com.zenratia.presenter.ShowStatusLongClickMenuPresenter
import com.zenratia.ui.ImageLoadDumpTask
import com.zenratia.ui.MyImageGetterForRowAdapter
import com.zenratia.ui.RecyclerViewUtil
import com.zenratia.ui.UserSelectDialog
import com.zenratia.ui.adapter.MyRowAdapterForTimeline
import com.zenratia.ui.compose.TootComposeActivity
import com.zenratia.ui.fragments.data.DummySpacerListData
import com.zenratia.ui.fragments.data.ListData
import com.zenratia.ui.fragments.data.NotificationListData
import com.zenratia.ui.fragments.data.PagingListData
import com.zenratia.ui.fragments.data.RetweetUserListData
import com.zenratia.ui.fragments.data.SearchAroundTweetsPagerListData
import com.zenratia.ui.fragments.data.SearchListData
import com.zenratia.ui.fragments.data.StatusListData
import com.zenratia.ui.fragments.data.UserListData
import com.zenratia.ui.fragments.task.CommonActionTask
import com.zenratia.ui.fragments.task.CommonUserActionTask
import com.zenratia.ui.fragments.task.DBLoadTask
import com.zenratia.ui.fragments.task.FollowOrUnfollowTask
import com.zenratia.ui.fragments.task.ForceReloadTask
import com.zenratia.ui.fragments.task.MastodonLoadTask
import com.zenratia.ui.fragments.task.MastodonTootSearchTask
import com.zenratia.ui.fragments.task.NewReplyTopDataLoadTask
import com.zenratia.ui.fragments.task.SearchAroundTweetsTask
import com.zenratia.util.AccountListLoadTaskSimple
import com.zenratia.util.HashTagUtil
import com.zenratia.util.StorageUtil
import com.zenratia.util.TPUtil
import com.zenratia.util.actualType
import com.zenratia.util.actualUrl

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.util.ArrayList
import java.util.HashSet
import java.util.LinkedList
import java.util.Locale

import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.IconAlertDialogUtil
import jp.quasatro.util.IconAlertDialogUtil.IconItem
import jp.quasatro.util.IconUtil
import jp.quasatro.util.MyAsyncTask
import jp.quasatro.util.MyLog
import jp.quasatro.util.StringUtil
import jp.quasatro.util.TkUtil

import permissions.dispatcher.PermissionRequest

import xyz.danoz.recyclerviewfastscroller.vertical.VerticalRecyclerViewFastScroller

/**
 * タイムライン・通知・メッセージ等の基本画面
 *
 * トゥートタイムライン用 Fragment
 *
 * ステータス表示用Fragment
 *
 * Timeline pane. It routes taps and long taps on list items by ListData.Type ordinal and hosts the
 * boosted-by user dialog and the translation dialog.
 */
open class TimelineFragment : MyFragment(),
    SwipeRefreshLayout.OnRefreshListener,
    MyToolbarListener
{

    // Request codes for startActivityForResult. Several call sites pass the same values as
    // literals (101, 102, 105, 111, 112), and onActivityResult matches 101 and 109 as literals, so
    // a changed value here must also be changed at those places.
    companion object {
        const val REQUEST_REPLY_TWEET = 101
        const val REQUEST_USERTIMELINE = 102
        const val REQUEST_CONVERSATION = 103

        const val REQUEST_RT_USERS = 105
        const val REQUEST_TWEET_SELECT = 109
        const val REQUEST_GOOGLE_TRANSLATE_APP_STORE = 111
        const val REQUEST_GOOGLE_TRANSLATE_APP = 112

        /**
         * Asks whether to install the app named in the market URI. The builder comes from the
         * framework or from AppCompat, depending on MyAlertDialog.useFrameworkDialog. The Yes
         * button opens the store page through ACTION_VIEW. The No button has a null listener, so
         * it only dismisses the dialog.
         */
        fun confirmTwitterAppInstall(activity: Activity) {

            // Only one of builder and builder2 is created. Each later step uses whichever one is
            // non-null, so the !! on builder2 always holds: builder is null exactly when builder2
            // was assigned.
            var builder: android.app.AlertDialog.Builder? = null
            var builder2: AlertDialog.Builder? = null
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

    // UI
    // Views
    @JvmField
    var mSwipeRefreshLayout: SwipeRefreshLayout? = null
    // RecyclerView
    @JvmField
    var mRecyclerView: RecyclerView? = null
    // Created on the first adapter build and then pointed at each new adapter by
    // createTimelineAdapter, so one image getter outlives every adapter rebuild.
    var imageGetter: MyImageGetterForRowAdapter? = null

    // Set by createTimelineAdapter and cleared in onStop. doResumeLogic reuses the adapter only
    // when this same instance is still attached to mRecyclerView. Most callers use ?. because the
    // field is null between onStop and the next resume.
    @JvmField
    var mAdapter: MyRowAdapterForTimeline? = null

    // Holds the menu dialog shown by the user and boosted-by menus. safeCloseCurrentDialog
    // dismisses it after a menu choice has been handled.
    @JvmField
    var mCurrentDialog: MyAlertDialog? = null

    // Caches the tab account's icon for confirmation dialogs. setAlertDialogAccountTitleIcon fills
    // it from its async callback, so only the first dialog waits for a load.
    internal var mCurrentAccountIconDrawable: Drawable? = null

    // Pixel threshold for toolbar auto hide, read from a dimension resource in setupDelayed. It
    // stays 0 until then, so at 0 any nonzero accumulated scroll crosses it.
    internal var mBottomToolbarAutoHideSensitivity = 0

    /**
     * DBロードタスク動作中フラグ
     *
     * While a DB load is running, auto reload is skipped.
     */
    internal var mDBLoadTaskRunning = false          // 起動時DBロード中フラグ
    // When true, startInitialDBLoadTask logs and returns without starting another initial DB load.
    @JvmField
    var mInitialDBLoaded = false            // 起動時DBロード済みフラグ
    // 画像のみ表示モード
    var mImageOnlyMode = false

    // Database tab id for this pane. It is -1 until getTabIdOrCreate resolves it, and the resolved
    // value is cached here for later calls.
    @JvmField
    var mTabId: Long = -1
    // TLデータキャッシュ用
    @JvmField
    var mStatusList: LinkedList<ListData>? = LinkedList()
    // Ids of rows currently in mStatusList. clearUIData empties it together with the list, and
    // removeStatus and deleteFromStatusList remove the id of the row they drop.
    @JvmField
    var mLoadedIdSet = HashSet<Long>()
    // Id of the first visible row with a non-negative id, written by doSaveScrollInfo.
    // doResumeLogic searches mStatusList for this id to restore the position; -1 means nothing was
    // saved.
    @JvmField
    var mLastListViewDataId: Long = -1 // 最後に表示していたデータのID
    // Top in pixels of the first visible child when the position was saved. It is used as the
    // scroll offset on restore, so a row saved with top -40 comes back 40px above the list top.
    @JvmField
    var mLastListViewY = 0
    @JvmField
    var mLastUnreadItemIndex = -1

    // 未読件数（-1:未設定、0:未読なし、1以上:未読あり）
    // -1 until a count has been set.
    internal var mUnreadCount = -1

    // Receives the dy of every onScrolled call from MyScrollListenerWithAutoPager.
    @JvmField
    internal var mScrollingSpeedDetector = ScrollingSpeedDetector()

    // Restored from the "ShowFirstRTOnlyMode" preference in onCreate, and only for pane types
    // where PaneInfo allows the mode; otherwise it stays false.
    internal var mShowFirstRTOnlyMode = false

    // 表示済みリツイートID → ステータスID
    // 一定の容量を超えると古いものが捨て去られるLRUキャッシュ
    // RTid => OriginalId
    internal val mShownRetweetIdToStatusIdMap = LruCache<Long,Long>(100)

    // Built once with the fragment, so every adapter that createTimelineAdapter builds gets this
    // same listener instance through its config.
    internal val onClickRowListener: MyRowAdapterForTimeline.OnRowClickListener = TimelineRowClickListener(this)

    // Titles the dialog with "@" and the tab account's screen name, creates it, and sets the
    // account icon. If no icon is cached yet, the load runs in parallel and sets the icon on the
    // dialog already returned. Callers show the dialog at once, so the icon can appear after the
    // dialog. The loaded drawable is kept for later dialogs.
    private fun setAlertDialogAccountTitleIcon(builder: MyAlertDialog.Builder): MyAlertDialog {
        builder.setTitle("@" + TPConfig.getMyScreenName(activity, mTabAccountId))
        val dialog = builder.create()
        // アカウントアイコン
        val loadedIcon = mCurrentAccountIconDrawable
        if (loadedIcon != null) {
            MyLog.d("ロード済みのアカウントアイコン設定")
            dialog.setIconCompat(loadedIcon)
        } else {
            MyLog.d("アカウントアイコンの遅延ロード開始")
            LoadTwitterAccountIconForAlertDialogTask(activity, mTabAccountId, object : LoadTwitterAccountIconForAlertDialogTask.Callback {
                override fun onIconLoaded(drawable: Drawable) {
                    MyLog.d("アイコンロード完了、アイコン設定")
                    dialog.setIconCompat(drawable)
                    mCurrentAccountIconDrawable = drawable
                }
            }).parallelExecute()
        }
        return dialog
    }

    // Opens a pane through ZenraTiaBase.createIntent with type 9, passing "#"+hashtag as
    // TARGET_DATA, and then records the tag as recently used.
    fun _showHashtagSearchActivity(hashtag: String) {
        val intent = ZenraTiaBase.createIntent(
            activity,
            9,
            mPaneInfo!!.accountId
        )
        intent.putExtra("TARGET_DATA", "#$hashtag")
        startActivity(intent)
        addRecentHashtag(hashtag)
    }

    // updateRecentHashtags takes a list, so the single tag is wrapped in a one-element list.
    fun addRecentHashtag(hashtag: String) {
        val sp = TPConfig.getSharedPreferences(activity)
        val tmpList = ArrayList<String>()
        tmpList.add(hashtag)

        HashTagUtil.updateRecentHashtags(sp, tmpList)
    }

    // Has three outcomes. A source that exactly equals one of the fixed client names only gets an
    // information dialog. A source containing "twitpane" in any letter case gets the same dialog.
    // Any other source, null included, gets a confirmation whose OK button calls doAppMute. With a
    // null source the confirmation has no title text.
    fun confirmAppMute(source: String?) {
        val isOfficialClient = listOf(
            "Twitter for iPhone",
            "Twitter for Android",
            "Twitter Web Client",
            "Keitai Web",
            "Twitter for iPad",
            "Twitter for Websites",
            "Twitter for Windows",
            "Twitter for Mac"
        ).any { it == source }

        // 公式アプリがソースの場合はミュートできない
        if (isOfficialClient) {
            // trimIndent removes the shared indentation and the blank first and last lines, so the
            // message is the resource text, a line break, and the source in parentheses.
            val msg = """
                    ${getString(R.string.cannot_mute_official_app)}
                    ($source)
                    """.trimIndent()

            MyAlertDialog.Builder(activity)
                .setMessage(msg)
                .setPositiveButton(R.string.common_ok, null).create().show()

            return
        }

        // Locale.US keeps the lower-casing independent of the device locale; for example, Turkish
        // rules map "I" to a dotless i, and then the match would fail.
        val isTwitpane = source != null && source.lowercase(Locale.US).contains("twitpane")    // 大文字・小文字も区別しない
        if (isTwitpane) {
            val msg = """
                ${getString(R.string.cannot_mute_official_app)}
                ($source)
                """.trimIndent()

            MyAlertDialog.Builder(activity)
                .setMessage(msg)
                .setPositiveButton(R.string.common_ok, null).create().show()

            return
        }

        MyAlertDialog.Builder(activity)
            .setTitle(source)
            .setMessage(R.string.mute_app_confirm_message)
            .setPositiveButton(R.string.common_ok) { _, _ ->

                doAppMute(source)
            }
            .setNegativeButton(R.string.common_cancel, null)
            .create()
            .show()
    }

    // Asks before unblocking. user!! throws at once on a null account. The started
    // CommonUserActionTask carries MenuAction.DestroyBlockUser, and onAfterCommonUserActionTask
    // answers that action with a full reload.
    fun confirmDestroyBlock(user: Account?) {
        MyAlertDialog.Builder(activity)
            .setTitle("@" + user!!.displayName)
            .setMessage(R.string.destroy_block_user_confirm_message)
            .setPositiveButton(R.string.common_ok) { _, _ ->
                if (mCurrentTask != null) {
                    Toast.makeText(activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }

                val task = CommonUserActionTask(this@TimelineFragment, user, MenuAction.DestroyBlockUser)
                task.parallelExecute()
                // Registering the task in mCurrentTask makes every other starter refuse until
                // doCancelTask clears it.
                mCurrentTask = task
            }
            .setNegativeButton(R.string.common_cancel, null)
            .create()
            .show()
    }

    fun confirmHashtagMute(hashtag: String?) {
        MyAlertDialog.Builder(activity)
            .setTitle(hashtag)
            .setMessage(R.string.mute_hashtag_confirm_message)
            .setPositiveButton(R.string.common_ok) { _, _ ->

                doHashtagMute(hashtag)
            }
            .setNegativeButton(R.string.common_cancel, null)
            .create()
            .show()
    }

    // The icon is tinted with the user's label color. When that color is Color.BLACK, the icon
    // uses the fixed 0xFF009944 instead, while labelColor still records the real value, BLACK
    // included.
    fun createColorLabelItem(screenName: String?, senderId: Long): IconItem {
        val userColor = LabelColor.getUserColor(screenName, senderId)
        val item = IconUtil.createIconItem(requireActivity(), R.string.menu_set_color_label_dots, EntypoIcon.LAYOUT, if (userColor == Color.BLACK) 0xFF009944.toInt() else userColor)
        item.labelColor = userColor
        return item
    }

    // Asks before deleting, then starts a CommonActionTask with MenuAction.Delete, using the same
    // busy check at confirmation time as the other confirmed actions.
    fun doDelete(status: Status?) {
        MyAlertDialog.Builder(activity)
            .setMessage(R.string.delete_confirm_message)
            .setPositiveButton(R.string.common_yes) { _, _ ->
                if (mCurrentTask != null) {
                    Toast.makeText(activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }

                val task = CommonActionTask(this@TimelineFragment, status, MenuAction.Delete, null)
                task.parallelExecute()
                mCurrentTask = task
            }
            .setNegativeButton(R.string.common_no, null)
            .create()
            .show()
    }

    // Does nothing when zenraTiaActivity is null.
    fun doOpenStatusByBrowser(status: Status) {
        val url = status.url
        zenraTiaActivity?.openExternalBrowser(url)
    }

    // Builds the reply body from the given user and then every mention of the unwrapped status
    // except the tab account. Example: user alice, mentions bob and the tab account; the body is
    // "@alice @bob ", the cursor selection runs from 7 to 12, and only the added names are
    // selected. Mentions are not checked against the first name, so a status that mentions its own
    // author repeats that name. A null user returns before anything else happens.
    fun doReplyAll(requireStatus: Status, requireUser: Account?) {
        if (requireUser == null) {
            return
        }

        val status = requireStatus.reblog ?: requireStatus
        val screenName = requireUser.acct

        var inReplyToName = ""    // 本文先頭に付与するユーザー名

        // 先頭は返信先アカウント
        inReplyToName = "@$screenName "

        // The selection starts after the first name. With no other mentions, start and end are
        // equal and the cursor just sits after "@alice ".
        val integralLen = inReplyToName.length

        // 2番目以降のユーザーを追加する
        val selfId = getTabAccountUserId()
        // Mentions are read from the unwrapped status; entries with the tab account's own id are
        // skipped.
        for (mention in status.mentions) {
            val curreplyName = mention.acct
            // 自分へのリプライは追加しない
            if (mention.id == selfId) {
                continue
            }
            inReplyToName += "@$curreplyName "
        }

        // 返信先ステータスをキャッシュする
        AppBase.sStatusCache.put(status.id, status)

        // リプライ
        val intent = TootComposeActivity.createIntent(activity, mPaneInfo!!.accountId)
        intent.putExtra("IN_REPLY_TO_STATUS_ID", status.id)
        intent.putExtra("BODY", inReplyToName)
        intent.putExtra("INIT_CURSOR_START", integralLen)
        intent.putExtra("INIT_CURSOR_END", inReplyToName.length)
        // This is request code 101. On RESULT_OK, onActivityResult reloads, but only when the
        // refresh-after-post setting is on and the pane is HOME.
        startActivityForResult(intent, REQUEST_REPLY_TWEET)

        // Drops the reference to any running task and resets the spinners and pager rows, so that
        // task's result no longer lands in this pane.
        doCancelTask()
    }

    // Caches the status and opens a pane through createIntent with type 8 and the status id as
    // TARGET_DATA. Request code 103 has no case in onActivityResult.
    fun doShowConversation(status: Status) {
        MyLog.b("TimelineFragment.doShowConversation[" + status.id + "]")
        AppBase.sStatusCache.put(status.id, status)

        val intent = ZenraTiaBase.createIntent(
            activity,
            8,
            mPaneInfo!!.accountId
        )
        intent.putExtra("TARGET_DATA", status.id.toString())
        startActivityForResult(intent, REQUEST_CONVERSATION)
    }

    //region ListView のロジック
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflates the layout, wires the refresh layout and list, and hides the search widgets.
        MyLog.d("TimelineFragment.onCreateView [$mPaneTitle]")

        // View の生成
        val v = inflater.inflate(R.layout.fragment_timeline, container, false)

        // This must run before onActivityCreated, which calls mSwipeRefreshLayout!! and would
        // throw if the view lookup had not happened.
        setupSwipeRefreshLayoutRecyclerView(v)

        // 検索エリア関連（無効化）
        v.findViewById<View>(R.id.search_area).visibility = View.GONE
        v.findViewById<View>(R.id.maximize_search_area_button).visibility = View.GONE
        v.findViewById<View>(R.id.search_provider_link1).visibility = View.GONE
        v.findViewById<View>(R.id.search_provider_link2).visibility = View.GONE

        MyLog.iWithElapsedTime("startupseq[{elapsed}ms] TimelineFragment.onCreateView done [$mPositionInViewPager][$mPaneTitle]", AppBase.sStartedAt)

        return v
    }

    // 設定変更
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        MyLog.dWithElapsedTime("TimelineFragment.onConfigurationChanged[{elapsed}ms] [$mPaneTitle], mStatusList[${statusListSize}]", AppBase.sStartedAt)
    }

    // ページャの起動（ListData.Type の ordinal で分岐）
    open fun firePager(data: ListData, position: Int) {
        MyLog.d("** TimelineFragment.firePager: ページャ発動, id[${data.id}]")

        when (data.type?.ordinal) {
            1 -> startPager(data.`as`(PagingListData::class.java), position)
            9 -> startSearchAroundTweetsPager(data.`as`(SearchAroundTweetsPagerListData::class.java), position)
        }
    }

    // リスト項目のクリック（ListData.Type の ordinal で分岐）
    open fun onListItemClickLogic(data: ListData, view: View, position: Int) {
        val currentTimeMillis = System.currentTimeMillis()

        when (data.type?.ordinal) {
            // getStatus can return null; onListItemStatusClickLogic then returns without opening
            // anything.
            0 -> onListItemStatusClickLogic(data.`as`(StatusListData::class.java).getStatus(activity), view, position)

            1, 2, 4, 7, 9 -> firePager(data, position)

            5 -> onListItemUserClickLogic(data.`as`(UserListData::class.java).account)

            6 -> {
                val account = data.`as`(RetweetUserListData::class.java).account
                val status = data.`as`(RetweetUserListData::class.java).status
                onListItemRetweetUserClickLogic(account, status)
            }

            10 -> {
                val notification = data.`as`(NotificationListData::class.java).notification
                val status = notification.status
                val account = notification.account
                when (notification.type) {
                    "favourite" -> {
                        onListItemUserClickLogic(account)
                        return
                    }
                    "follow" -> {
                        onListItemUserClickLogic(account)
                        return
                    }
                    "reblog" -> {
                        onListItemUserClickLogic(account)
                        return
                    }
                    "mention" -> {
                        onListItemStatusClickLogic(status, view, position)
                        return
                    }
                }
            }

            // A search result may come from another server. When no local copy is cached,
            // MastodonTootSearchTask resolves the remote URL for the tab account, and the found
            // status is stored on the row so the next tap skips the search. A null result is only
            // logged, so the tap shows nothing.
            11 -> {
                val searchListData = data.`as`(SearchListData::class.java)
                val localStatus = searchListData.localStatus
                if (localStatus != null) {
                    onListItemStatusClickLogic(localStatus, view, position)
                } else {
                    // ローカルのトゥートを検索してから開く
                    val ms = searchListData.ms
                    MastodonTootSearchTask(activity, getTabAccountUserId(), ms.url, true,
                            object : MastodonTootSearchTask.OnLoadedLogicListener {
                                override fun onLoaded(foundStatus: Status?) {
                                    if (foundStatus == null) {
                                        MyLog.w("no result")
                                    } else {
                                        searchListData.localStatus = foundStatus
                                        onListItemStatusClickLogic(foundStatus, view, position)
                                    }
                                }
                            }).execute()
                }
            }
        }

        MyLog.dWithElapsedTime("onListItemClickLogic: done[{elapsed}ms]", currentTimeMillis)
    }

    // リスト項目のロングタップ（ListData.Type の ordinal で分岐）
    open fun onListItemLongClickLogic(data: ListData, view: View, position: Int): Boolean {
        if (mMultiTouchZoomingFlag) {
            return false
        }

        MyLog.d("TimelineFragment.onListItemLongClickLogic: [${data.type}][${data.id}][${data.recordId}]")

        var result = true
        when (data.type?.ordinal) {
            0 -> result = onListItemStatusLongClickLogic(view, data.`as`(StatusListData::class.java).getStatus(activity))

            // For notifications, a long tap on favourite or reblog opens the short-tap status
            // menu. Mention opens the long-tap menu, and follow does nothing. The branch returns
            // true in every case.
            10 -> {
                val notification = data.`as`(NotificationListData::class.java).notification
                val status = notification.status
                val account = notification.account
                when (notification.type) {
                    "favourite" -> onListItemStatusClickLogic(status, view, position)
                    "follow" -> {
                    }
                    "reblog" -> onListItemStatusClickLogic(status, view, position)
                    "mention" -> onListItemStatusLongClickLogic(view, status)
                }
                return true
            }

            // When the local copy must first be searched, the method returns true at once, and the
            // long-tap menu opens later from the callback if a status is found.
            11 -> {
                val searchListData = data.`as`(SearchListData::class.java)
                val localStatus = searchListData.localStatus
                if (localStatus != null) {
                    result = onListItemStatusLongClickLogic(view, localStatus)
                } else {
                    // ローカルのトゥートを検索してから開く
                    val ms = searchListData.ms
                    MastodonTootSearchTask(activity, getTabAccountUserId(), ms.url, true,
                            object : MastodonTootSearchTask.OnLoadedLogicListener {
                                override fun onLoaded(foundStatus: Status?) {
                                    if (foundStatus == null) {
                                        MyLog.w("no result")
                                    } else {
                                        searchListData.localStatus = foundStatus
                                        onListItemStatusLongClickLogic(view, foundStatus)
                                    }
                                }
                            }).execute()
                }
            }
        }

        return result
    }
    //endregion

    //region CommonUserAction
    override fun onAfterCommonUserActionTask(action: MenuAction) {
        // Only DestroyBlockUser has a follow-up: a full reload through ForceReloadTask, so the
        // unblocked user leaves the list.
        when (action) {
            MenuAction.DestroyBlockUser -> doForceReload()
            else -> {
                // pass
            }
        }
    }
    //endregion

    //region RT元ユーザアクション
    fun onListItemRetweetUserClickLogic(user: Account, status: Status) {
        // Exactly one of the two builders is non-null, chosen by
        // MyAlertDialog.useFrameworkDialog. Every setter is called on both through ?., so
        // only the live builder takes effect.
        val frameworkBuilder: android.app.AlertDialog.Builder? = if (MyAlertDialog.useFrameworkDialog) {
            android.app.AlertDialog.Builder(activity)
        } else {
            null
        }
        val builder: AlertDialog.Builder? = if (frameworkBuilder == null) {
            AlertDialog.Builder(activity!!)
        } else {
            null
        }

        val dlg_title = "@" + user.acct
        frameworkBuilder?.setTitle(dlg_title)
        builder?.setTitle(dlg_title)

        // Each menu row is added to iconItemList and its action to selectionList at the same
        // index, because the click listener looks up the action with the tapped index. A new entry
        // must be added to both lists in the same order.
        val iconItemList = ArrayList<IconAlertDialogUtil.IconItem>()
        val selectionList = ArrayList<MenuAction>()

        val activity = requireActivity()
        ListItemClickMenuManager(this)

        iconItemList.add(IconUtil.createIconItem(
                activity, R.string.menu_search_around_toots, EntypoIcon.SEARCH, TPConfig.funcColorView
        ))
        selectionList.add(MenuAction.SearchAroundTweets)

        iconItemList.add(IconUtil.createIconItem(
                activity, R.string.browser_open_browser_button, EntypoIcon.GLOBE, TPConfig.funcColorShare))
        selectionList.add(MenuAction.OpenBrowser)

        iconItemList.add(createColorLabelItem(getTabAccountInstance(), user.id))
        selectionList.add(MenuAction.SetColorLabel)

        // which is the tapped row. The dialog is closed through mCurrentDialog, which is assigned
        // below before any tap can happen.
        val listener = DialogInterface.OnClickListener { _, which ->

            when (selectionList[which]) {
                MenuAction.SearchAroundTweets -> startSearchAroundTweetsTask(user, status)
                MenuAction.SetColorLabel -> getZenraTiaActivity()!!.showColorLabelSetting(getTabAccountInstance(), user)
                MenuAction.OpenBrowser -> doOpenUserUrlByExternalBrowser(user)
                else -> {
                    // pass
                }
            }

            safeCloseCurrentDialog()
        }

        val adapter: ArrayAdapter<IconAlertDialogUtil.IconItem> = DeviceProperties.createAdapter(activity, iconItemList, listener)
        frameworkBuilder?.setAdapter(adapter, listener)
        builder?.setAdapter(adapter, listener)

        val dialog = if (frameworkBuilder != null) {
            MyAlertDialog(frameworkBuilder.create())
        } else {
            MyAlertDialog(builder!!.create())
        }
        dialog.show()
        mCurrentDialog = dialog
    }
    //endregion

    //region ふぁぼ一覧、Bt元一覧
    fun doShowFavoritedUsers(status: Status) {
        // ステータスを一時キャッシュに移動し、カラムのパラメータからは ID のみ参照するようにする
        AppBase.sStatusCache.put(status.id, status)

        // open FavoritedByUserList pane
        startActivity(
                ZenraTiaBase.createIntent(
                        activity, 16, mPaneInfo!!.accountId
                ).putExtra(
                        "TARGET_DATA", status.id.toString()
                )
        )
    }

    // Caches the status and opens a pane through createIntent with type 7 and the status id as
    // TARGET_DATA, under request code 105, which onActivityResult does not handle.
    fun doShowRtUsers(status: Status) {
        // ステータスを一時キャッシュに移動し、カラムのパラメータからは ID のみ参照するようにする
        AppBase.sStatusCache.put(status.id, status)

        // open RetweetUserList pane
        startActivityForResult(
                ZenraTiaBase.createIntent(
                        activity, 7, mPaneInfo!!.accountId
                ).putExtra(
                        "TARGET_DATA", status.id.toString()
                ),
                105
        )
    }
    //endregion

    //region Google翻訳による翻訳

    // Google翻訳によるトゥート翻訳（確認付き）
    fun doTranslateWithConfirm(status: Status) {

        // When the translate app is missing, a dialog offers two buttons. Download opens the store
        // page under request 111, and any exception is only logged. The neutral No button still
        // calls openGoogleTranslateApp, which ends in its not-installed toast. When the app is
        // installed, the text is sent directly.
        if (!TPUtil.isGoogleTranslateAppInstalled(activity)) {

            val frameworkBuilder: android.app.AlertDialog.Builder? = if (MyAlertDialog.useFrameworkDialog) {
                android.app.AlertDialog.Builder(activity)
            } else {
                null
            }
            val builder: AlertDialog.Builder? = if (frameworkBuilder == null) {
                AlertDialog.Builder(activity!!)
            } else {
                null
            }

            frameworkBuilder?.setTitle(R.string.translate_app_guide_dialog_title)
            builder?.setTitle(R.string.translate_app_guide_dialog_title)

            // The store name is passed as a format argument into the message resource.
            val message = getString(
                    R.string.translate_app_guide_dialog_message,
                    "Google Play Store"
            )
            frameworkBuilder?.setMessage(message)
            builder?.setMessage(message)

            val downloadListener = DialogInterface.OnClickListener { _, _ ->
                // アプリをダウンロード
                try {
                    startActivityForResult(
                            Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=com.google.android.apps.translate")
                            ),
                            111
                    )
                } catch (e: Exception) {
                    MyLog.e(e)
                }

            }
            frameworkBuilder?.setPositiveButton(R.string.emojipicker_guide_dialog_download, downloadListener)
            builder?.setPositiveButton(R.string.emojipicker_guide_dialog_download, downloadListener)

            val noListener = DialogInterface.OnClickListener { _, _ ->
                openGoogleTranslateApp(status)
            }
            frameworkBuilder?.setNeutralButton(R.string.common_no, noListener)
            builder?.setNeutralButton(R.string.common_no, noListener)

            frameworkBuilder?.show()
            builder?.show()

        } else {
            // アプリで開く
            openGoogleTranslateApp(status)
        }
    }
    //endregion

    // デバッグ用
    fun loadDummyJsonData() {
        val fileName = "dummy.json"
        val internalStorageAppFilesDir = StorageUtil.getInternalStorageAppFilesDirectoryAsFile(activity)
        val file = File(internalStorageAppFilesDir, fileName)

        var jsonString: String? = null
        if (file.exists()) {
            try {
                val fis = FileInputStream(file)
                jsonString = DeviceProperties.readStreamAsString(fis)
            } catch (e: OutOfMemoryError) {
                MyLog.e(e)
            } catch (e: FileNotFoundException) {
                MyLog.e(e)
            } catch (e: IOException) {
                MyLog.e(e)
            }

        }

        if (jsonString == null) {
            Toast.makeText(activity, "load error", Toast.LENGTH_SHORT).show()
            return
        }
    }

	// Builds the user menu: addUserMenu adds the common entries first, BLOCKS panes add an unblock
	// entry, and browser and color-label entries close the list. Each tap maps through actions by
	// index, and the dialog is closed after handling. account!! throws on null, for example from a
	// notification without an account.
	fun onListItemUserClickLogic(account: Account?) {

		val activity = activity
		var builder: AlertDialog.Builder? = null
		var builder2: android.app.AlertDialog.Builder? = null
		if (MyAlertDialog.useFrameworkDialog) {
			builder2 = android.app.AlertDialog.Builder(activity)
		} else {
			builder = AlertDialog.Builder(activity)
		}
		val title = "@" + account!!.acct
		if (builder2 != null) {
			builder2.setTitle(title)
		} else {
			builder!!.setTitle(title)
		}


		val items = ArrayList<IconItem>()
		val actions = ArrayList<MenuAction>()
		val activity2 = requireActivity()
		val listClickMenuManager = ListItemClickMenuManager(this)
		// addUserMenu fills items and actions together. The two lists must stay the same length
		// and order, because actions[which] decides what a tap does.
		listClickMenuManager.addUserMenu(
			activity2,
			items,
			actions,
			account,
			listClickMenuManager.userMenuRightIconClickListener
		)

		when (mPaneInfo!!.type) {
			PaneType.BLOCKS -> {
				// 「ブロック解除」
				items.add(
					IconUtil.createColoredIconItem(
						activity2,
						R.string.menu_delete_from_block_list,
						EntypoIcon.BLOCK,
						TPConfig.funcColorTwitterActionDelete
					)
				)
				actions.add(MenuAction.DestroyBlockUser)
			}
			else -> {}
		}

		// 「ブラウザで開く」
		items.add(IconUtil.createColoredIconItem(activity2, R.string.browser_open_browser_button, EntypoIcon.GLOBE, TPConfig.funcColorShare))
		actions.add(MenuAction.OpenBrowser)

		// 「色」
		items.add(createColorLabelItem(tabAccountInstance, account.id))
		actions.add(MenuAction.SetColorLabel)

		
		// 選択肢を選んだ
		val actionListener = object: DialogInterface.OnClickListener {
			override fun onClick(dialog: DialogInterface?, which: Int) {
				when (actions[which]) {
					MenuAction.SetColorLabel -> {
						zenraTiaActivity!!.showColorLabelSetting(tabAccountInstance, account)
					}

					MenuAction.User -> {
						_showAccountTimeline(account, false)
					}

					MenuAction.OpenBrowser -> {
						doOpenUserUrlByExternalBrowser(account)
					}

					// Unblock opens a second confirmation dialog. The menu dialog is still
					// dismissed right after, by safeCloseCurrentDialog.
					MenuAction.DestroyBlockUser -> {
						confirmDestroyBlock(account)
					}

					else             -> {}
				}

				safeCloseCurrentDialog()
			}
		}
		val adapter = IconAlertDialogUtil.createAdapter(activity2, items, actionListener)
		if (builder2 != null) {
			builder2.setAdapter(adapter, actionListener)
		} else {
			builder!!.setAdapter(adapter, actionListener)
		}

		val listDialog = if (builder2 != null) MyAlertDialog(builder2.create()) else MyAlertDialog(
			builder!!.create()
		)
		listDialog.show()
		mCurrentDialog = listDialog
	}


	// Nothing is written to the bundle. The scroll position is written to the database by
	// doSaveScrollInfo from onStop instead.
	override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)

	}

	// A tapped URL is first checked against the mentions of the row's status, using the inner
	// status for a boost; a matching mention opens that user's timeline. Everything else,
	// including an out-of-range position, a non-status row or a null status, opens the external
	// browser.
	fun onTextViewSingleTapURL(url: String, position: Int){
		MyLog.d("url[$url], position[$position]")

		val adapter = mAdapter
		if (adapter == null) {
			MyLog.w("mAdapter is null")
			return
		}

		// A position outside 0 until items.size, such as -1, skips the mention check and falls
		// through to the browser.
		if (position in 0 until adapter.items.size) {
			val listData = adapter.items[position]
			if (listData.type == ListData.Type.STATUS) {
				val status: Status? = listData.`as`(StatusListData::class.java).getStatus(activity)
				if (status != null) {
					val targetStatus = status.reblog ?: status

					if (_treatSingleTapUrl(url, targetStatus)) {
						return
					}
				}
			}
		}

		// 外部ブラウザで開く
		MyLog.d("該当しなかったので外部ブラウザを開く")
		zenraTiaActivity!!.openExternalBrowser(url)
	}

	// Asks for WRITE_EXTERNAL_STORAGE. The first lambda shows the rationale dialog, and the denied
	// action and the settings prompt cover refusal. The last lambda runs once the permission is
	// available and starts the download. The status parameter is not read here.
	fun saveImageOrVideo(attachment: Attachment, status: Status?) {
		StringUtil.requestPermissionsWithRationale(
			this,
			arrayOf("android.permission.WRITE_EXTERNAL_STORAGE"),
			{ request: PermissionRequest ->
				MyLog.i("rationale storage permission")
				val activity = activity
				var builder: AlertDialog.Builder? = null
				var builder2: android.app.AlertDialog.Builder? = null
				if (MyAlertDialog.useFrameworkDialog) {
					builder2 = android.app.AlertDialog.Builder(activity)
				} else {
					builder = AlertDialog.Builder(activity)
				}
				if (builder2 != null) {
					builder2.setMessage(com.zenratia.R.string.require_storage_permission)
				} else {
					builder!!.setMessage(com.zenratia.R.string.require_storage_permission)
				}

				// The OK and Cancel listeners each receive the pending PermissionRequest, so the
				// user's choice is passed back to the permission flow.
				val rationaleOkListener = PermissionAllowListener(request)

				if (builder2 != null) {
					builder2.setPositiveButton(com.zenratia.R.string.common_ok, rationaleOkListener)
				} else {
					builder!!.setPositiveButton(com.zenratia.R.string.common_ok, rationaleOkListener)
				}

				val rationaleCancelListener = PermissionCancelListener(request)

				if (builder2 != null) {
					builder2.setNegativeButton(com.zenratia.R.string.common_cancel, rationaleCancelListener)
				} else {
					builder!!.setNegativeButton(com.zenratia.R.string.common_cancel, rationaleCancelListener)
				}

				if (builder2 != null) {
					builder2.show()
				} else {
					builder!!.show()
				}
			},
			StoragePermissionDeniedAction,
			StorageSettingsPromptAction(this),
			{
				val activity = activity
				// actualType decides the download path. For example, "gifv" or "video" starts the
				// video dump task with the whole attachment, and "image" starts the image task
				// with only actualUrl().
				when (attachment.actualType()) {
					"gifv", "video" -> {
						ImageLoadDumpTask.startVideoLoadDumpTask(
							activity,
							attachment
						)
					}
					else -> {
						ImageLoadDumpTask.startImageLoadDumpTask(
							activity,
							attachment.actualUrl()
						)
					}
				}
			}
		)
	}


	// Lists the copyable parts of a status. Example: with an account and an application there are
	// seven rows (name, @acct, body, @acct+body, name+@acct+body, URL, source); with neither there
	// are two (body, URL). CopyContentClickListener receives the actions list to map taps by
	// index. This dialog is not stored in mCurrentDialog.
	fun selectCopyContent(status: Status, account: Account?) {

		val icon = FontAwesomeIcon.COPY
		val activity = requireActivity()
		var builder: android.app.AlertDialog.Builder? = null
		var builder2: AlertDialog.Builder? = null
		if (MyAlertDialog.useFrameworkDialog) {
			builder = android.app.AlertDialog.Builder(activity)
		} else {
			builder2 = AlertDialog.Builder(activity)
		}
		if (builder != null) {
			builder.setTitle(R.string.browser_url_confirm_copy)
		} else {
			builder2!!.setTitle(R.string.browser_url_confirm_copy)
		}

		val items = ArrayList<IconItem>()
		val actions = ArrayList<MenuAction>()
		if (account != null) {
			// 表示名
			items.add(IconUtil.createIconItem(activity, account.displayName, icon))
			actions.add(MenuAction.CopyName)

			// スクリーン名
			items.add(IconUtil.createIconItem(activity, "@" + account.acct, icon))
			actions.add(MenuAction.CopyScreenName)
		}

		// 本文
		items.add(IconUtil.createIconItemFromResource(activity, R.string.theme_body, icon))
		actions.add(MenuAction.CopyBody)

		if (account != null) {
			// スクリーン名＋本文
			items.add(IconUtil.createIconItem(activity, "@" + account.acct + ": " + getString(R.string.theme_body), icon))
			actions.add(MenuAction.CopyScreenNameBody)

			// 表示名＋スクリーン名＋本文
			items.add(
				IconUtil.createIconItem(
					activity,
					account.displayName + " @" + account.acct + ": " + getString(R.string.theme_body), icon
				)
			)
			actions.add(MenuAction.CopyNameScreenNameBody)
		}

		// URL
		items.add(IconUtil.createIconItem(activity, "URL", FontAwesomeIcon.LINK))
		actions.add(MenuAction.CopyUrl)

		// Source
		if (status.application != null) {
			val application = status.application!!
			items.add(IconUtil.createIconItem(activity, application.name, EntypoIcon.COG))
			actions.add(MenuAction.CopySource)
		}

		val itemsAdapter = IconAlertDialogUtil.createAdapter(
			activity,
			items
		)

		val actionListener = CopyContentClickListener(actions, account, activity, status)
		if (builder != null) {
			builder.setAdapter(itemsAdapter, actionListener)
		} else {
			builder2!!.setAdapter(itemsAdapter, actionListener)
		}

		val dialog = if (builder != null) MyAlertDialog(builder.create()) else MyAlertDialog(builder2!!.create())
		dialog.show()
	}



	// Clears pagerLoading on every row of the given type, then redraws the whole list. It is the
	// type-filtered counterpart of the PAGER-only reset in doCancelTask.
	fun setAllPagerObjectsNotLoading(type: ListData.Type) {
		for (listData in mStatusList!!) {
			if (listData.type == type) {
				if (listData.pagerLoading) {
					listData.pagerLoading = false
				}
			}
		}

		val adapter = mAdapter
		adapter?.notifyDataSetChanged()
	}

	// Looks up the refresh layout and the list. Pull-to-refresh is enabled only when
	// TPConfig.enablePullToRefresh is set. The trigger distance comes from a dp setting converted
	// to pixels for this activity.
	fun setupSwipeRefreshLayoutRecyclerView(v: View) {

		// View検索
		mSwipeRefreshLayout = v.findViewById<View>(R.id.refresh) as SwipeRefreshLayout
		mRecyclerView = v.findViewById<View>(R.id.list) as RecyclerView

		// createTimelineAdapter calls TPUtil.setupRecyclerView on the same RecyclerView again when
		// it builds the adapter.
		TPUtil.setupRecyclerView(mRecyclerView, this.activity)

		// SwipeRefreshLayout
		mSwipeRefreshLayout!!.isEnabled = TPConfig.enablePullToRefresh
		mSwipeRefreshLayout!!.setColorSchemeResources(
			com.zenratia.R.color.material_green,
			com.zenratia.R.color.material_red,
			com.zenratia.R.color.material_blue,
			com.zenratia.R.color.material_yellow
		)

		val activity = activity
		mSwipeRefreshLayout!!.setDistanceToTriggerSync(
			TkUtil.dpToPxInt(
				activity,
				TPConfig.swipeRefreshTriggerDistanceDip
			)
		)
	}


	// UNFOLLOW gets the unfollow texts, and every other action gets the follow texts.
	// FollowOrUnfollowTask is started without the mCurrentTask check and is not registered there,
	// so it can run next to another task.
	fun showFollowOrUnfollowConfirmDialog(action: MenuAction, screenName: String) {

		val activity = activity
		val builder = MyAlertDialog.Builder(activity)
		var message: String

		if (action == MenuAction.UNFOLLOW) {
			builder.setTitle(R.string.unfollow_confirm_title)
			message = getString(R.string.unfollow_confirm_message, "@" + screenName)
		} else {
			builder.setTitle(R.string.follow_confirm_title)
			message = getString(R.string.follow_confirm_message, "@" + screenName)
		}

		builder.setMessage(message)
		builder.setPositiveButton(R.string.common_ok) { dialogInterface, i ->
			FollowOrUnfollowTask(
				this@TimelineFragment,
				screenName,
				action
			).parallelExecute()
		}
		builder.setNegativeButton(R.string.common_cancel, null)

		builder.create().show()
	}

    // The three rows are matched by raw index in the listener (0 search, 1 post, 2 remember).
    // Adding or reordering rows requires the same change to the when.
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

        val adapter = DeviceProperties.createAdapter(activity, items)
        val onClickListener = object : DialogInterface.OnClickListener {
            override fun onClick(dialogInterface: DialogInterface, which: Int) {
                when (which) {
                    0 -> ListItemClickMenuManager(this@TimelineFragment)._treatHashtagMenu(tag)
                    1 -> {
                        // 投稿Activityを起動する
                        val intent = TootComposeActivity.createIntent(
                                activity,
                                mPaneInfo!!.accountId
                        )
                        // The body starts with a space before the tag, and the cursor is set to 0,
                        // so typed text goes in front of the hashtag.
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

    // Opens a one-row user menu whose only action opens the account timeline. Actions are looked
    // up by index in _menuActions, like the other menus.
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
        val _menuActions = ArrayList<MenuAction>()

        run {
            _menuItems.add(IconUtil.createIconItem(requireActivity(), R.string.menu_user_show_timeline, EntypoIcon.USER, TPConfig.funcColorView))
            _menuActions.add(MenuAction.SHOW_TIMELINE)
        }

        val adapter = DeviceProperties.createAdapter(requireActivity(), _menuItems)
        val onClickListener = object : DialogInterface.OnClickListener {
            override fun onClick(dialogInterface: DialogInterface, which: Int) {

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

    // Refuses while any task is registered. Otherwise it loads the pager's range with
    // MastodonLoadTask, registers the task, and redraws only this row with pagerLoading set. The
    // flag is turned off again by doCancelTask or setAllPagerObjectsNotLoading.
    override fun startPager(data: PagingListData, posInAdapter: Int) {
        MyLog.b("startPager: [$mPaneTitle], maxId[${data.range.maxId}], since[${data.range.sinceId}], count[${data.range.limit}]")

        // タスクが動作中かもしれない
        if (mCurrentTask != null) {
            Toast.makeText(activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            return
        }

        val task = MastodonLoadTask(this, data.range)
        task.parallelExecute()
        mCurrentTask = task

        data.pagerLoading = true
        myNotifyItemChanged(posInAdapter)
    }

    // Opens pane type 1 under request code 102. Callers pass their changeTabIfExists flag, which
    // arrives here as show_profile and is sent as SHOW_PROFILE.
    private fun __showAccountTimeline(id: Long, user_name: String, show_profile: Boolean) {
        val intent = ZenraTiaBase.createIntent(
                activity, 1, mPaneInfo!!.accountId)
        intent.putExtra("SHOW_PROFILE", show_profile)
        intent.putExtra("TARGET_ACCOUNT_ID", id)
        intent.putExtra("TARGET_DATA", user_name)
        startActivityForResult(intent, 102)
    }

    // Compares the URL with each mention URL as exact strings. On the first match it opens that
    // user's timeline with changeTabIfExists true. The return inside the inline forEach returns
    // from the whole function with true. status!! throws on null, but the only shown caller passes
    // a non-null status.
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


    // Builds the row adapter config for this pane, swaps in a new adapter over mStatusList, and
    // rebinds the image getter and the fast scroller. dbName is only logged.
    private fun createTimelineAdapter(context: Activity, dbName: String?) {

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
            1, 2, 3, 6, 7, 8, 9, 15, 16, 17 -> opt.showMutualFollowMark = TPConfig.showMutualIcon

            4 -> opt.showMutualFollowMark = TPConfig.showFollowCountOnSearchResult

        // SCREEN_NAME の指定がないか、自分の場合のみ
            10, 11 ->
                if (mPaneInfo!!.getParam("SCREEN_NAME") != null) {
                    // Example: on the ordinal 10 and 11 panes, with SCREEN_NAME "bob" while the
                    // tab account is "alice", the mark stays at the config default. With no
                    // SCREEN_NAME, or with "alice", it is turned on.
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

        if (imageGetter == null) {
            imageGetter = MyImageGetterForRowAdapter(activity, mAdapter)
        } else {
            imageGetter!!.setAdapter(mAdapter)
        }

        opt.mImageGetter = imageGetter

        // リサイクラービューの設定
        context.let { TPUtil.setupRecyclerView(mRecyclerView, it) }

        mRecyclerView!!.adapter = mAdapter

        // setupFastScroller registers the fast scroller's observer on the new adapter, the
        // counterpart of the unregister above.
        setupFastScroller(view)
    }

    // Each failed check only logs a reason. A reload needs an auto-reload pane type, no DB load
    // running, built views, and a first visible index below 2. An index of -1 is accepted only
    // when the list is empty. The elapsed time must also reach tabAutoReloadIntervalSec; an
    // interval of 0 or less disables reload.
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
            val lm = mRecyclerView!!.layoutManager as LinearLayoutManager?
            val firstIndex = lm!!.findFirstVisibleItemPosition()
            if (firstIndex >= 2) {
                // 先頭項目が2以上なら最上部にないのでキャンセル
                cant_auto_reload_message = "onActivatedOnViewPager[$mPaneTitle]: カーソルが最上部にないのでオートリロードキャンセル[$firstIndex]"
            } else if (mStatusList!!.size != 0 && firstIndex == -1) {
                cant_auto_reload_message = "onActivatedOnViewPager[$mPaneTitle]: カーソルが不定なのでオートリロードキャンセル[$firstIndex]"
            } else {

                MyLog.b("onActivatedOnViewPager[$mPaneTitle]: カーソルが最上部にあるのでオートリロード開始[$firstIndex]")

                // Integer seconds, truncated. Example: with an interval of 300, a last load 299.9s
                // ago gives 299 and waits; 300.2s ago gives 300 and reserves a reload.
                val elapsed_time = (System.currentTimeMillis() - mLastLoadedTime) / 1000
                MyLog.b("onActivatedOnViewPager[$mPaneTitle]: 経過時間[${elapsed_time}sec] 制限時間[${TPConfig.tabAutoReloadIntervalSec}sec]")
                if (TPConfig.tabAutoReloadIntervalSec > 0 && elapsed_time >= TPConfig.tabAutoReloadIntervalSec) {
                    MyLog.b("onActivatedOnViewPager[$mPaneTitle]: オートリロード予約")
                    reserveAutoReload()
                } else {
                    MyLog.b("onActivatedOnViewPager[$mPaneTitle]: 経過時間未達")
                }
                return  // 個別メッセージを出さずに抜ける
            }
        } else {
            cant_auto_reload_message = "onActivatedOnViewPager[$mPaneTitle]: ListView構築前なのでオートリロードキャンセル(2)"
        }
        MyLog.b(cant_auto_reload_message)
    }

    private fun initBottomToolbarAutoHide() {

        // resources throws IllegalStateException when the fragment is detached. setupDelayed
        // catches it and returns before any scroll listener is added.
        mBottomToolbarAutoHideSensitivity = resources.getDimensionPixelSize(com.zenratia.R.dimen.bottom_toolbar_auto_hide_sensitivity)

    }

    // While a DB load runs, nothing is updated. Otherwise the unread count can only go down: with
    // a count of 12 and first visible 5, it becomes 5, while a count of -1 (unset) is never
    // changed. When setRead is true and the setting is on, unread rows in the visible range are
    // marked Read.
    private fun onMainContentScrolled(firstVisibleItem: Int, visibleItemCount: Int, setRead: Boolean) {

        // DBロード中は未読位置を更新しない
        if (mDBLoadTaskRunning) {
            MyLog.b("onScroll, DBロード中なので未読位置を更新しない")
            return
        }

        if (getUnreadCount() >= 0 && getUnreadCount() > firstVisibleItem) {
            MyLog.b("onScroll, [$mPaneTitle] 未読位置更新[$firstVisibleItem]")
            mUnreadCount = firstVisibleItem

            getZenraTiaActivity()?.onZenraTiaPageLoaded()
        }

        // 表示された範囲を既読にする
        if (setRead && TPConfig.setReadAfterShown) {
            val size = mStatusList!!.size
            val end = firstVisibleItem + visibleItemCount
            var index = firstVisibleItem
            // end may pass the list size, and firstVisibleItem is -1 during layout. The condition
            // stops at once in both cases.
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

    // Acts only for the current tab. Near the top (first visible 1 or less) the toolbar is shown;
    // the caller's atEnd value arrives here as isAtTop and also shows it. The two settings give
    // opposite directions. Example with sensitivity 40 and hide-on-scroll-down: dy 50 hides, dy
    // -25 shows, and values from -20 to 40 change nothing.
    private fun onMainContentScrolledForToolbarAutoShow(firstVisibleItem: Int, dy: Int, isAtTop: Boolean) {

        // 「現在のタブ」でない場合はツールバーを自動制御しない
        if(!isCurrentFragment()) {
            return
        }

        if(firstVisibleItem <= 1 || isAtTop) {

            // 最初の数アイテムの時は必ずツールバーをフェードインさせる
            getZenraTiaActivity()!!.onToolbarAutoShowOrHide(true)

        } else if(TPConfig.autoHideBottomToolbarWhenScrollingDown) {

            if(dy > mBottomToolbarAutoHideSensitivity) {
                getZenraTiaActivity()!!.onToolbarAutoShowOrHide(false)
            } else if(dy < -mBottomToolbarAutoHideSensitivity / 2) {
                getZenraTiaActivity()!!.onToolbarAutoShowOrHide(true)
            }

        } else {

            if(dy > mBottomToolbarAutoHideSensitivity / 2) {
                getZenraTiaActivity()!!.onToolbarAutoShowOrHide(true)
            } else if(dy < -mBottomToolbarAutoHideSensitivity) {
                getZenraTiaActivity()!!.onToolbarAutoShowOrHide(false)
            }

        }
    }

    // Always jumps to row 0. The result is true only when the first visible row was past 0, so a
    // list already on row 0, even partly scrolled, gives false and scrollToTopOrReload reloads.
    private fun scrollToTop() : Boolean {
        val layoutManager = mRecyclerView!!.layoutManager as LinearLayoutManager?

        val firstVisibleItem = layoutManager!!.findFirstVisibleItemPosition()

        MyLog.b("scrollToTop position[$firstVisibleItem]")
        layoutManager.scrollToPositionWithOffset(0, 0)

        return firstVisibleItem > 0
    }

    // Does nothing without a view. The remove-then-add keeps a single fast scroller scroll
    // listener when this runs again after an adapter rebuild.
    private fun setupFastScroller(view : View?) {

        if(view == null) {
            return
        }

        val mFastScroller = view.findViewById<View>(com.zenratia.R.id.fast_scroller) as VerticalRecyclerViewFastScroller

        var log : String
        if(TPConfig.enableFastScroll) {
            mFastScroller.visibility = View.VISIBLE
            mFastScroller.setRecyclerView(mRecyclerView)

            mRecyclerView!!.removeOnScrollListener(mFastScroller.onScrollListener)
            mRecyclerView!!.addOnScrollListener(mFastScroller.onScrollListener)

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
            if (mCurrentTask != null) {
                Toast.makeText(context, com.zenratia.R.string.already_task_running, Toast.LENGTH_SHORT).show()
                return@Runnable
            }

            // 画面をクリアする
            clearUIData()
        })
    }

    // Builds the range before the busy check. If a task is running it toasts, and it stops the
    // spinner only when that task is not a MastodonLoadTask. Otherwise every STATUS row is marked
    // Read and redrawn before the new MastodonLoadTask is registered.
    private fun doLoadStatus(context : Context) {

        val range = makeNewRange(context)

        // 実行中な場合の処理
        if (mCurrentTask != null) {
            Toast.makeText(context, com.zenratia.R.string.already_task_running, Toast.LENGTH_SHORT).show()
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
        mCurrentTask = task
    }

    private fun doSendTweet(screenName : String) {

        val intent = TootComposeActivity.createIntent(activity, mPaneInfo!!.accountId)
        intent.putExtra("BODY", "@$screenName ")

        startActivityForResult(intent, 101)

        doCancelTask()
    }

    // Collects each selected status author (the original author for a boost) once, leaving out the
    // tab account. With two or more names the body starts with ".". Example: selected rows by
    // alice, bob and alice give ".@alice @bob ", one author gives "@alice ", and only the tab
    // account gives "". Every selected id is sent as the reply-to list.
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

            // 投稿者を追加する (ブーストは元の投稿者、自分は除く)
            val status = data.`as`(StatusListData::class.java).getStatus(activity) ?: continue
            val user = (status.reblog ?: status).account
            if (user.id != getTabAccountUserId() && !screenNameSet.contains(user.acct)) {
                screenNameSet.add(user.acct)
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

    // Favourites one selected status per run. The first STATUS row, in list order, whose id was
    // selected is used. When that task completes and mCurrentTask is null, the method calls itself
    // without that id. Example: ids [5, 9] run 5, then [9], then [] and stop. A selected id with
    // no row in the list ends the chain, and so does another task registered in mCurrentTask.
    private fun doMultiFavorite(selectedTweetDataId: LongArray) {
        val data = mStatusList!!.firstOrNull { it.type === ListData.Type.STATUS && selectedTweetDataId.contains(it.id) } ?: return

        // 単体のふぁぼと同じタスクで1件ずつ実行し、各行に反映されたら残りを続ける
        val postTask = object : CommonActionTask(this, data.`as`(StatusListData::class.java).getStatus(activity), MenuAction.AddFavorite, null) {
            override fun onPostExecuteWithContextFragment(status: com.miderix.mastodon4j.api.entity.Status?, context: Context?, fragment: TimelineFragment) {
                super.onPostExecuteWithContextFragment(status, context, fragment)
                if (fragment.mCurrentTask == null) fragment.doMultiFavorite(selectedTweetDataId.filter { it != data.id }.toLongArray())
            }
        }
        postTask.parallelExecute()
        mCurrentTask = postTask
    }

    private fun doOpenUserUrlByExternalBrowser(user : Account?) {

        val url = user!!.url

        getZenraTiaActivity()!!.openExternalBrowser(url)
    }

    // Sends the status text, converted from its HTML content to plain text, as ACTION_SEND to the
    // translate app's package under request 112. A missing app ends in a toast; a
    // NullPointerException is only logged.
    private fun openGoogleTranslateApp(status: Status) {

        try {
            val intent = Intent()
            intent.action = Intent.ACTION_SEND
            intent.setPackage("com.google.android.apps.translate")
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_TEXT, StringUtil.toPlainText(status.content))
            startActivityForResult(intent, 112)

        } catch (ex: ActivityNotFoundException) {
            MyLog.i(ex)
            Toast.makeText(activity, "Google Translate app is not installed...", Toast.LENGTH_SHORT).show()
        } catch(ex: NullPointerException) {
            MyLog.i(ex)
        }
    }

    // Resets the saved position first, so any failure leaves "nothing saved" (-1). It then walks
    // forward from the first visible row past rows with negative ids. Example: row 3 has id -1 and
    // row 4 has id 1234, so 1234 is saved. A first visible index of -1 saves nothing. The id is
    // written to the tab's database row, now or through a posted runnable.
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
        val pos = layoutManager!!.findFirstVisibleItemPosition()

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
                    mLastListViewY = firstView.top
                }

                // to db
                val context = activity
                var logMsg: String
                if (context != null) {

                    val tabInfoId = getTabIdOrCreate(context)
                    if(tabInfoId != -1L) {
                        if (argDeferSave) {

                            // The posted runnable reads mLastListViewDataId when it runs, not when
                            // it was posted, so a later save that runs first decides the stored
                            // value.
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
        when (type.ordinal) {
            1, 2, 3, 4, 6, 7, 8, 17 -> return true

            else -> return false
        }
    }

    // Rechecks everything 600ms later. A running task cancels the reload. The reload runs only if
    // this fragment is still the current pager page and the pager is not being dragged. A REPLY
    // pane also clears the global force-reload flag once it has reloaded.
    private fun reserveAutoReload() {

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

    // users and statuses are parallel arrays, and unequal sizes throw IllegalArgumentException.
    // Duplicate users are removed by id, keeping the first. Example: [a, b, a] leaves [a, b] and
    // shows the chooser; [a, a] uses the pair at index 0. A chosen user maps back to the first
    // index with the same id.
    private fun doSelectSearchAroundTweetsUser(users: Array<Account>, statuses: Array<Status>) {

        if (users.size != statuses.size) {
            throw IllegalArgumentException("users.length!=statuses.length(" + users.size + "," + statuses.size + ")")
        }

        // 重複ユーザの排除
        val usersSet = ArrayList<Account>()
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
        // The Runnable given to the task clears all rows and opened-state sets, redraws, and
        // reloads the pane from the database.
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
        myNotifyItemChanged(indexOfPagerData)
    }


    /**
     * ユーザタイムラインを表示
     *
     * @param nameData user to show
     */
    fun _showAccountTimeline(nameData: AccountIdName?, changeTabIfExists: Boolean) {
        // Stores the account in AppBase.sUserCacheByScreenName, when one is attached, before
        // opening the timeline. A null nameData does nothing.
        if (nameData != null) {
            if (nameData.account != null) {
                AppBase.sUserCacheByScreenName.put(nameData.userName, nameData.account!!)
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
        // Caches the user under acct, then opens the timeline by id and acct. A null user does
        // nothing.
        if (user != null) {
            AppBase.sUserCacheByScreenName.put(user.acct, user)
            __showAccountTimeline(user.id, user.acct, changeTabIfExists)
        }
    }

    // Keeps at most one spacer at the end of the list. Neither this nor removeLastDummySpacer
    // notifies the adapter; callers do that.
    @JvmOverloads
    fun addDummySpacer(heightInDp: Double = 0.0) {

        if (mStatusList!!.size > 0 && mStatusList!!.last.type == ListData.Type.DUMMY_SPACER) {
            // 既に付加済み
            return
        }

        // リストに追加
        mStatusList!!.add(DummySpacerListData(heightInDp))
    }

    // Empties the rows, the loaded ids, and the opened-content-warning and opened-sensitive-media
    // sets together. No adapter notification is sent here.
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

        // Removes only the first row that is of type USER and has this id, then redraws the whole
        // list even when nothing matched.
        find@ for (i in 0 until mStatusList!!.size) {
            val statusData = mStatusList!![i]

            if (statusData.type == ListData.Type.USER && statusData.id == statusId) {
                mStatusList!!.removeAt(i)
                mLoadedIdSet.remove(statusId)
                break@find
            }
        }

        mAdapter?.notifyDataSetChanged()
    }

    // Without the confirmation setting, the favourite starts at once. Otherwise the dialog, titled
    // with the tab account and its icon, starts it on Yes. doStartAddFavorite still refuses while
    // a task is running.
    fun doAddFavorite(status: Status) {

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

    // Same flow as doAddFavorite, for removal.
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

    // The retoot confirmation is controlled by its own setting, showRtConfirmDialog.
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

    // Always asks, with no setting to skip it. The busy check runs at confirmation time, like the
    // other confirmed actions.
    fun doRemoveRetweet(targetStatus: Status) {

        val builder = MyAlertDialog.Builder(activity)
        builder.setMessage(R.string.remove_retoot_confirm_message)
        builder.setPositiveButton(
            R.string.common_yes
        ) { _, _ ->

            if (mCurrentTask != null) {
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

    // Does nothing when no child is laid out. Example: first visible 5, partly scrolled with top
    // -30: it moves to row 4 at offset -30. At positions 0 or 1 it only snaps the current row to
    // the top.
    fun doScrollUp() {

        if (mRecyclerView!!.getChildAt(0) == null) {
            return
        }

        val layoutManager = mRecyclerView!!.layoutManager as LinearLayoutManager?
        val position = layoutManager!!.findFirstVisibleItemPosition()
        val positionY = mRecyclerView!!.getChildAt(0).top

        MyLog.b("scroll up: pos[$position] y[$positionY]")

        if (position <= 1) {
            layoutManager.scrollToPositionWithOffset(position, 0)
        } else {
            layoutManager.scrollToPositionWithOffset(position - 1, positionY)
        }
    }

    // From position 0 it jumps to row 2, from any other row to the next one, keeping the current
    // pixel offset of the first child.
    fun doScrollDown() {

        if (mRecyclerView!!.getChildAt(0) == null) {
            return
        }

        val layoutManager = mRecyclerView!!.layoutManager as LinearLayoutManager?
        val position = layoutManager!!.findFirstVisibleItemPosition()
        val positionY = mRecyclerView!!.getChildAt(0).top

        MyLog.b("scroll down: pos[$position] y[$positionY]")

        if (position == 0) {
            layoutManager.scrollToPositionWithOffset(position + 2, positionY)
        } else {
            layoutManager.scrollToPositionWithOffset(position + 1, positionY)
        }
    }

    // Adds the client name, null included, to the mute list, saves the config, and asks the
    // activity to refresh every tab.
    fun doAppMute(client: String?) {
        TPConfig.muteClients.add(client)
        TPConfig.save(activity)
        zenraTiaActivity!!.updateAllTabs()
    }

    // Same as doAppMute, for the mute word list.
    fun doHashtagMute(hashtag: String?) {
        TPConfig.muteWords.add(hashtag)
        TPConfig.save(activity)
        zenraTiaActivity!!.updateAllTabs()
    }

    // Starts a load through onRefresh only when the spinner is not already showing, so repeated
    // calls do not start a second load. The spinner is turned on in every case.
    fun doReload() {
        MyLog.b("TimelineFragment.doReload [$mPaneTitle]")

        if (mSwipeRefreshLayout != null && !mSwipeRefreshLayout!!.isRefreshing) {
            onRefresh()
        } else {
            MyLog.b("TimelineFragment.doReload, cancel")
        }

        setSwipeRefreshLayoutRefreshing(true)
    }

    // The synchronous save must run before the adapter is detached, so that doResumeLogic can find
    // the saved row again. Setting the RecyclerView's adapter to null makes the reuse check fail,
    // so a new adapter is built.
    override fun doResetAdapter() {
        //まず保存
        doSaveScrollInfo(false)

        // 設定済みのアダプタを外して、doResumeLogic で作り直させる
        mRecyclerView?.adapter = null

        // 再レイアウト
        doResumeLogic(true)
    }

    // Reuses the adapter only when mAdapter is still attached to the list; otherwise it rebuilds.
    // It then restores the saved row by a linear search of mStatusList for mLastListViewDataId. If
    // the row is gone the position stays unchanged. No restore happens while a DB load runs.
    // noNeedToLoadAccounts is only logged.
    fun doResumeLogic(noNeedToLoadAccounts: Boolean) {

        val startedAt = System.currentTimeMillis()

        val activity = activity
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

    // Does nothing when no task is registered. It does not call anything on the task; it drops the
    // reference, stops the spinner, clears pagerLoading on PAGER rows, redraws, and updates the
    // toolbars.
    fun doCancelTask() {
        if (mCurrentTask == null) {
            return
        }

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

    // ForceReloadTask is neither checked against nor stored in mCurrentTask. The method always
    // returns true, which the long-press handler reports as consumed.
    fun doForceReload(): Boolean {
        ForceReloadTask(this@TimelineFragment, activity).parallelExecute()
        return true
    }

    // Shares plain text. Example: "alice(Alice)\n" plus the body with expanded URLs, then
    // "\n\n<app name>から\n" when an application is known, then the URL. Without an application the
    // URL follows the body directly. A null status or a status without an account shares nothing.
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

    // account is passed through to the task. showAccountSelectMenu supplies the chosen account,
    // and the other callers pass null.
    fun doStartAddFavorite(status: com.miderix.mastodon4j.api.entity.Status?, account: TPAccount?) {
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
        if (mDBLoadTaskRunning) {
            return
        }

        val typ = mPaneInfo!!.type

        // ユーザーすべてのツイートかつ[つぶやきの前後の発言]の場合は専用処理
        if(typ== PaneType.USER_STATUSES) {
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

    val lineCount: Int
        get() = mStatusList!!.size

    // True only for a SEARCH pane that has a view and an empty search field. getSearchText returns
    // null for every other pane.
    val isSearchAndEmptyEdit: Boolean
        get() {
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
            val view = view
            if (view != null) {
                return (view.findViewById<View>(R.id.search_edit) as EditText).text.toString()
            }
        }
        return null
    }

    // Returns -1 when mStatusList is null, so log lines can tell that case from an empty list.
    val statusListSize: Int
        get() = if (mStatusList == null) {
            -1
        } else mStatusList!!.size

    // Returns the cached id when set. It returns -1 without a context, for account id 0, or
    // without a tabKey. Otherwise the id is looked up or created in the database and cached in
    // mTabId, whatever value that returns.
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

    // -1 until set. onMainContentScrolled then lowers it as the user scrolls toward the top.
    override fun getUnreadCount(): Int {
        return mUnreadCount
    }

    // Inserts a paging row at index to fetch statuses older than the row above. Example: above is
    // a status with id 1000 and the count setting is 40, so the row gets Range(1000, null, 41) and
    // a tab record stores 999. Index 0, or a row above that is not STATUS, logs and adds nothing.
    // The adapter is not notified here.
    fun insertBetweenPaging(index: Int) {
        MyLog.b("insertBetweenPaging, index[$index]")

        val activity = activity
        var maxId: Long? = null
        // lines件取得する
        var tweetGetCount = TPConfig.getTweetGetCount(activity)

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
            mStatusList!!.add(index, data)

            val tabId = getTabIdOrCreate(
                    activity)
            if (tabId != -1L) {
                // Stats.sDBAccessingCount and incClosedDBAccessCount bracket each database write.
                Stats.sDBAccessingCount++
                val tabRecord = MyDatabaseUtil.addTabRecord(
                        MyDatabaseUtil.getWritableDatabaseWithRetry(
                                activity)!!,
                        tabId,
                        2,
                        maxId!! - 1,
                        -1,
                        data.recordData)
                if (tabRecord != null) {
                    data.setRecordId(tabRecord.rid)
                }
                Stats.incClosedDBAccessCount()
            }
        }
    }

    // Only HOME panes reload after a post returns RESULT_OK.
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

    // Builds the range for loading newer statuses. Pane ordinals 8 and 17 use only a count, capped
    // at 50. Otherwise sinceId is taken from the second row, or the third when the first row is
    // the tab account's own boost, and the count grows by one. Example: count 40, rows [id 900, id
    // 880, ...] give Range(null, 880, 41). maxId is always null.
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

        if (timelineSize >= 2) {
            val firstData = mStatusList!![0]

            // 先頭が自分のRT
            val myUserId = tabAccountUserId

            // Needs at least three rows, and the first must be a STATUS row boosted by the tab
            // account. The third row is then the anchor, with the first row's id used when the
            // third is a PAGER.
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

                    ListData.Type.PAGER -> {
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

                    // When the second row is a pager, the first row's id is used without the extra
                    // count, and only when that first row is a STATUS.
                    ListData.Type.PAGER -> {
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

    // Needs onCreateView to have set mSwipeRefreshLayout, or the !! throws. The initial DB load
    // starts now, and scroll listeners and the pinch setup follow 100ms later in setupDelayed.
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        MyLog.b("TimelineFragment.onActivityCreated [" + mPaneTitle + "], " + "mStatusList[" + statusListSize + "]")
        super.onActivityCreated(savedInstanceState)

        mSwipeRefreshLayout!!.setOnRefreshListener(this)

        // 初期データ取得処理起動
        startInitialDBLoadTask()

        // 以降はdelay付きのセットアップ処理
        mHandler.postDelayed({ setupDelayed() }, 100)

        MyLog.p("startupseq[{elapsed}ms] TimelineFragment.onActivityCreated done [" + mPositionInViewPager + "][" + mPaneTitle + "]", AppBase.sStartedAt)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // 101 is the compose screen and 109 the multi-select screen. For 109, ACTION 1 replies to
        // all selected statuses and 2 favourites them. Other action values, a missing intent, and
        // an empty id list do nothing.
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

    // Only a NOTIFICATION pane reloads and consumes the press. Every other pane returns false.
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

    // Finds the first SEARCH pane without SEARCH_NAME, returns true at once, and after 100ms
    // switches the pager to it, opens the drawer, and focuses that fragment's search field. The
    // cast assumes that pane's fragment is a TimelineFragment. With no such pane it returns false.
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

    // Acts as a toggle: while a task runs it cancels; otherwise it jumps to the top and reloads.
    // It always reports the press as consumed.
    override fun onClickToolbarUpdateButton(): Boolean {
        if (mCurrentTask != null) {
            // 処理中
            doCancelTask()
        } else {
            // リロード開始
            MyLog.b("** onClickToolbarUpdateButton: リロードボタンによるリロード開始")
            scrollToTop()
            doReload()
        }
        return true
    }

	// region ステータスリスト
	/**
	 * ステータスクリックメニュー

	 * @param target
	 */
	fun onListItemStatusClickLogic(status: Status?, target: View?, i: Int) {
		if (status == null) {
			return
		}

		val baseStatus: Status?
		if (status.reblog != null) {
			baseStatus = status.reblog
		} else {
			baseStatus = status
		}

		val sender = baseStatus!!.account

		onListItemStatusClickLogic(target, status, baseStatus, sender)
	}

	fun onListItemStatusClickLogic(target: View?, status: Status?, baseStatus: Status?, sender: Account?) {
		StatusClickMenuGenerator(this).show(status, baseStatus, sender)
	}

	// The result tells the long-click path whether the event was consumed.
	fun onListItemStatusLongClickLogic(target: View?, status: Status?): Boolean {
		return ShowStatusLongClickMenuPresenter(this).show(status)
	}

	/**
	 * 画像/動画表示
	 */
	fun openImageOrMovieUrl(idx_target: Int, statusNullable: Attachment?
							, urlList: List<Attachment>?) {
		val act = zenraTiaActivity
		if (act != null) {
			FragmentUtil.openImageOrMovieUrl(activity
					, idx_target, statusNullable, urlList
					, object : FragmentUtil.OpenMovieUrlByJudgeResultListener {
				override fun openInternalBrowser(movieUrl: String, url: String) {
					act.openInternalBrowser(movieUrl, url)
				}

				override fun openTweetOrExternalBrowser(url: String) {

					// ツイートメッセージページかチェック
					val tweetId: String? = StringUtil.extractMatch("https?://twitter.com/[^/]+/status/([0-9]+)$", url, null)

					if (tweetId != null) {
						// ツイートリンクの場合はツイートを開く
						val intent: Intent = ZenraTiaBase.createIntent(act, 2, mPaneInfo!!.accountId)
						intent.putExtra("TARGET_DATA", tweetId)
						act.startActivity(intent)

					} else {
						// 外部ブラウザを開く
						act.openExternalBrowser(url)
					}
				}
			})
		}
	}
	// endregion

	// region リスト関係
	/**
	 * リストの最後尾にあるダミー・スペーサーを削除する。
	 */
	fun removeLastDummySpacer() {
		// Removes the last row only when it is a DUMMY_SPACER, so repeated calls remove at most
		// one spacer.
		if (mStatusList!!.size < 1) {
			// リスト要素なし
			return
		}

		if (mStatusList!!.last.type !== ListData.Type.DUMMY_SPACER) {
			return // スペーサーなし
		}

		MyLog.debug("removed last dummy spacer[" + mStatusList!!.last.id + "]")
		mStatusList!!.removeLast()
	}

	/**
	 * リストの最後尾にあるダミー・スペーサーとページャを削除する。
	 */
	fun removeLastDummySpacerAndPager() {
		removeLastDummySpacer()

		if (mStatusList!!.size < 1) {
			// リスト要素なし
			return
		}

		val item = mStatusList!!.last
		when (item.type?.ordinal) {
			// Pager
			1, 2, 3, 4, 7, 9 -> {}
			else -> return
		}

		val id = item.id
		val recordId = item.recordId
		if (recordId >= 0) {
			// DB上のデータを消しておく
			object : MyAsyncTask<Void, Void, Void>() {

				override fun doInBackground(vararg params: Void): Void? {

					SystemClock.sleep(200)

					val start = System.currentTimeMillis()
					val db: SQLiteDatabase? = MyDatabaseUtil.getWritableDatabaseWithRetry(activity)
					if (db != null) {
						Stats.sDBAccessingCount++
						val count = db.delete("tab_record", "rid=?", arrayOf(recordId.toString() + ""))
						Stats.incClosedDBAccessCount()
						MyLog.debugElapsed("removeLastDummySpacerAndPager: delete pager item from db [" + id + "][" + count + "]"
								+ ", [{elapsed}ms]", start)
					}

					return null
				}
			}.parallelExecute()
		}

		// List上から消す
		MyLog.debug("delete pager item[" + id + "]")
		mStatusList!!.removeLast()
	}

	/**
	 * リストの最後尾にページャを設置し直す
	 */
	fun resetLastPager() {
		val activity = activity ?: return

		removeLastDummySpacerAndPager()

		if (mStatusList!!.size == 0) {
			MyLog.debug("単純ロードページャ追加")
			val tweetGetCount = TPConfig.getTweetGetCount(activity)
			mStatusList!!.add(PagingListData(Range(null, null, tweetGetCount)))
		} else {
			val lastData = mStatusList!!.last
			when (lastData.type?.ordinal) {
				0, 10 -> {
					// 種別 10 は取得件数に上限がある
					var tweetGetCount = if (lastData.type?.ordinal != 10) {
						TPConfig.getTweetGetCount(activity)
					} else {
						Math.min(TPConfig.getTweetGetCount(activity), MastodonSpec.Notifications_Limit_Max)
					}
					tweetGetCount++

					val id = lastData.id
					MyLog.debug("末尾に過去データロード用ページャ追加, maxId[" + id + "]")
					mStatusList!!.add(PagingListData(Range(id, null, tweetGetCount)))
				}
			}
		}
	}
	// endregion

	override fun onLongClickToolbarSearchButton(): Boolean {
		return false
	}

	// Long press cancels a running task, or starts a full ForceReloadTask reload, and reports the
	// press as consumed in both cases.
	override fun onLongClickToolbarUpdateButton(): Boolean {
		// フルリロード
		var consumed: Boolean
		if (mCurrentTask != null) {
			doCancelTask()

			consumed = true
		} else {
			MyLog.info("** onLongClickToolbarUpdateButton: リロードボタン長押しによる完全リロード開始")
			consumed = doForceReload()
		}
		return consumed
	}

	// Dismisses only the dialog stored in mCurrentDialog, and does nothing when none is stored.
	fun safeCloseCurrentDialog() {
		if (mCurrentDialog != null) {
			mCurrentDialog!!.dismiss()
		}
	}

	// Returns without loading when there is no activity or for pane ordinals 9, 10, 11, 12, 13, 16
	// and 18. Any spinner already showing is left as it is.
	override fun onRefresh() {
		MyLog.info("** TimelineFragment.onRefresh [" + mPaneTitle + "]")

		// Activityが無いときはリロードしない
		val activity = activity ?: return

		// 特定のペインタイプではリロードしない
		when (mPaneInfo!!.type?.ordinal) {
			9, 10, 11, 12, 13, 16, 18
			-> return
		}

		doLoadStatus(activity)
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		MyLog.info("TimelineFragment.onCreate [" + mPaneTitle + "]")

		if (PaneInfo.isFirstRTOnlyModeAvailable(paneType)) {
			// 設定値を復帰する
			val sp = TPConfig.getSharedPreferences(activity)
			mShowFirstRTOnlyMode = sp.getBoolean("ShowFirstRTOnlyMode", false)
		}
	}

	// Removes every scroll listener, including the inner listener classes that hold this fragment,
	// before the fragment is destroyed.
	override fun onDestroy() {
		MyLog.info("TimelineFragment.onDestroy [" + mPaneTitle + "], " + "mStatusList[" + statusListSize + "]")

		// スクロールリスナーを破棄する
		mRecyclerView?.clearOnScrollListeners()

		super.onDestroy()
	}

	override fun onStart() {
		MyLog.infoElapsed("[{elapsed}ms] stopped[" + mStopped + "], [" + mPaneTitle + "], "
				+ "mStatusList[" + statusListSize + "]", AppBase.sStartedAt)

		// mStopped is read now, before super.onStart, and the resume logic runs 10ms later with
		// that value, which it only logs.
		val resume = mStopped
		mHandler.postDelayed(object : Runnable {
			override fun run() {
				doResumeLogic(resume)
			}
		}, 10L)

		super.onStart()
	}

	// The deferred save posts its database write. mAdapter is nulled so the next onStart rebuilds
	// the adapter instead of reusing it. The spinner is turned off because the pane goes to the
	// background.
	override fun onStop() {
		super.onStop()
		MyLog.infoElapsed("[{elapsed}ms] [$mPaneTitle], mStatusList[$statusListSize]", AppBase.sStartedAt)

		doSaveScrollInfo(true)

		// Adapterからも参照の無いようにする
		mAdapter = null

		MyLog.debug(": バックグラウンドになるのでローディング表示を戻す")
		setSwipeRefreshLayoutRefreshing(false)
	}

	// Test-and-set: returns false, with no change, if a load is already marked running; otherwise
	// sets the flag and returns true.
	fun setDBLoadTaskRunningFlag(): Boolean {
		if (mDBLoadTaskRunning) {
			return false
		}
		mDBLoadTaskRunning = true
		return true
	}

	fun setSwipeRefreshLayoutRefreshing(show: Boolean) {
		mSwipeRefreshLayout?.isRefreshing = show
	}

	/**
	 * ステータスを削除する。
	 *
	 * @param statusId 削除するステータスのID
	 */
	fun removeStatus(statusId: Long) {
		for (i in mStatusList!!.indices) {
			val data = mStatusList!![i]
			if (data.type === ListData.Type.STATUS && data.id == statusId) {
				mStatusList!!.removeAt(i)

				// ロード済みIDからも削除する
				mLoadedIdSet.remove(statusId)

				// 画面更新
				mAdapter?.notifyItemRemoved(i)

				MyLog.info("removeStatus, removed[$statusId], at[$i]")
				return
			}
		}
	}

	// Reloads only when the list was already at row 0. Otherwise the first call only scrolls to
	// the top. Does nothing before the view exists.
	fun scrollToTopOrReload() {
		if (mSwipeRefreshLayout == null) {
			return
		}

		if (!scrollToTop()) {
			MyLog.info("** scrollToTopOrReload: リロード開始")
			doReload()
		}
	}

	// 起動処理
	fun setupDelayed() {
		val start = System.currentTimeMillis()
		MyLog.info("setupDelayed: start ----------------------------------------")
		MyLog.debugElapsed("startupseq[{elapsed}ms] TimelineFragment.setupDelayed start", AppBase.sStartedAt)

		setupListViewTouchListenerForPinchInOutAndSaveTouchPosition(mRecyclerView!!)

		MyLog.debugElapsed("startupseq[{elapsed}ms] pinch in/out setuped", AppBase.sStartedAt)

		try {

			initBottomToolbarAutoHide()

		} catch (e: IllegalStateException) {
			MyLog.logException(e)
			return
		}


		// AutoPagerize
		if (TPConfig.autoHideBottomToolbar) {
			mRecyclerView!!.addOnScrollListener(MyScrollListenerWithAutoPagerToolbarAutoHide())
		} else {
			mRecyclerView!!.addOnScrollListener(MyScrollListenerWithAutoPager())
		}
		MyLog.debugElapsed("startupseq[{elapsed}ms] set auto pager", AppBase.sStartedAt)

		MyLog.debugElapsed("setupDelayed: end ---------------------------------------- [{elapsed}ms] [" + mPaneTitle + "]", start)
		MyLog.traceElapsed("startupseq[{elapsed}ms] TimelineFragment.setupDelayed end [" + mPositionInViewPager + "][" + mPaneTitle + "]", AppBase.sStartedAt)
	}

	fun showNotImplementedToast() {
		Toast.makeText(activity, "まだ実装されておりません", Toast.LENGTH_SHORT).show()
	}

	// Loads the account list and acts on the chosen account: MenuAction ordinal 12 retweets and 19
	// favourites with that account. A null act, or any other ordinal, does nothing.
	fun showAccountSelectMenu(status: Status?, act: MenuAction?) {

		AccountListLoadTaskSimple(activity
				, tabAccountScreenName!!, tabAccountInstance!!, null
				, object : AccountListLoadTaskSimple.OnAccountSelectedListener {
			override fun onSelected(account: TPAccount?) {
				if (act != null) {
					when (act.ordinal) {
						12 -> doStartRetweet(status, account)
						19 -> doStartAddFavorite(status, account)
						else -> {
						}
					}
				}
			}
		}).parallelExecute()
	}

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

        /**
         * Shifts slots 1 and 0 down to 2 and 1, then writes the new sample into slot 0. Only the
         * sign of dy is lost.
         */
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

        fun dump(): String {
            val currentTime = System.currentTimeMillis()

            var result = ""
            result += "times[0]=(" + ys[0] + "," + (currentTime - times[0]) + ") "
            result += "times[1]=(" + ys[1] + "," + (currentTime - times[1]) + ") "
            result += "times[2]=(" + ys[2] + "," + (currentTime - times[2]) + ") "
            result += ""
            return result
        }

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
            4, 16, 18, 10, 11 -> return
        }

        if (mInitialDBLoaded) {
            MyLog.d("TimelineFragment.onActivityCreated [" + mPaneTitle + "], DBロード済みなのでロードキャンセル")
        } else if (mDBLoadTaskRunning) {
            MyLog.d("TimelineFragment.onActivityCreated [" + mPaneTitle + "], DBロード中なのでロードキャンセル")
        } else {
            // 未認証ならDBロードしない
            val prefs = TPConfig.getSharedPreferences(activity)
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

    // Uses the app-wide AppBase.sReplyTopStatusLoadedTime, so the 60-second limit is shared by
    // every fragment. The time is stored when the task starts. Example: a start at 10:00:00 makes
    // any call before 10:01:01 a no-op.
    fun startNewReplyTopDataLoadTaskIfTimeHasElapsed() {
        val ct = System.currentTimeMillis()
        val diff = (ct - AppBase.sReplyTopStatusLoadedTime) / 1000
        MyLog.d("NewReplyTopDataLoadTask, before elapsed[" + diff + "sec]")
        if (diff > 60) {
            val task = NewReplyTopDataLoadTask(this)
            task.setSleepTimeBeforeRun(500)
            task.parallelExecute()
            AppBase.sReplyTopStatusLoadedTime = ct
        }
    }

    // Called on tab activation with retryCount 0, and reposts itself every 200ms while a task
    // runs, the views are missing, or the list is non-empty but no row is visible yet. It gives up
    // at retryCount 7, which is six retries in about 1.2s. An empty search tab gets focus and the
    // keyboard instead, and no network stops the check.
    fun tabChangedLogic(retryCount: Int) {
        // 選択されたタブの内容に合わせてオートリロードする
        if (mPaneInfo == null) {
            return
        }

        MyLog.d("TimelineFragment.onActivatedOnViewPager [" + mPaneTitle + "], mStatusList[" + statusListSize + "]")

        // 7回以上リトライしたら諦める
        if (retryCount >= 7) {
            MyLog.d("onActivatedOnViewPager[" + mPaneTitle + "]: リトライ回数超過[" + retryCount + "]")
            return
        }

        var needRetry = false

        if (isSearchAndEmptyEdit) {
            // 検索タブで未入力ならキーボードを表示する
            MyLog.d("onActivatedOnViewPager[" + mPaneTitle + "]: 検索文字未入力なのでキーボードを表示する")

            // 検索EditにrequestFocusしてからソフトキーボードを開く
            mHandler.postDelayed(Runnable {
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
                val firstVisibleItem = lm.findFirstVisibleItemPosition()

                // UI構築中は-1が返る
                if (mStatusList!!.size > 0 && firstVisibleItem == -1) {
                    MyLog.d("onActivatedOnViewPager[" + mPaneTitle + "]: UI構築中なのでリトライ(2)")
                    needRetry = true
                }
            }
        }

        if (needRetry) {
            mHandler.postDelayed({ tabChangedLogic(retryCount + 1) }, 200)
            return
        }

        // SEARCH panes continue only with a SEARCH_NAME and an empty list, and PUBLIC_TIMELINE
        // continues directly. A REPLY pane with the force flag reserves a reload and skips the
        // interval check. Other panes need mLastLoadedTime above 0.
        when (mPaneInfo!!.type) {
            PaneType.SEARCH -> {
                // 検索タブ用特別処理

                val searchName = mPaneInfo!!.getParam("SEARCH_NAME")
                MyLog.d("onActivatedOnViewPager[" + mPaneTitle + "]: 検索用オートリロード " +
                        "[" + searchName + "][" + mStatusList!!.size + "]")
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
                    if (AppBase.sForceReloadReplyAfterNextDBLoad) {
                        MyLog.d("onActivatedOnViewPager[" + mPaneTitle + "]: 返信タブのオートリロード予約(強制)")
                        reserveAutoReload()
                        return
                    }
                    MyLog.d("onActivatedOnViewPager[" + mPaneTitle + "]: 返信タブ 強制オートリロードオフ")
                }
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

        /**
         * Time of the last auto-pager firing; fireAutoPager waits 3000ms after it before firing
         * again.
         */
        var mLastAutoPagerFired = 0L
        var mLastFirstVisibleItem = -1  // 前回の最初の可視Index

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)

            val lm = (recyclerView.layoutManager as LinearLayoutManager?)!!
            val firstVisibleItem = lm.findFirstVisibleItemPosition()
            // Example: first visible 10 and last 14 give 5. When no row is visible, both are -1
            // and the count is 1.
            val visibleItemCount = lm.findLastVisibleItemPosition() - firstVisibleItem + 1 // +1 balances first_index 0-base

            if (TPConfig.useAutoPager && mCurrentTask == null) {
                // AutoPager使用設定かつ通信中でない場合
                fireAutoPager(firstVisibleItem, visibleItemCount)
            }

            // スクロール速度検出器に登録しておく
            mScrollingSpeedDetector.add(dy)

            // Rows are marked read only when the first visible row changed since the previous
            // callback.
            onMainContentScrolled(firstVisibleItem, visibleItemCount, mLastFirstVisibleItem != firstVisibleItem)

            if (mLastFirstVisibleItem != firstVisibleItem) {
                mLastFirstVisibleItem = firstVisibleItem
            }

        }

        /**
         * Fires once the end of the list is within 5 rows past the visible area, at most once
         * every 3s, and only when the row second from the end has ordinal 1, 2, 4 or 7. Example:
         * 50 rows, first 40, 6 visible: 50 < 51, so row 48 is checked. Lists of one row or fewer
         * never fire.
         */
        fun fireAutoPager(firstVisibleItem: Int, visibleItemCount: Int) {
            if (System.currentTimeMillis() - mLastAutoPagerFired < 3000) {
                // キャンセル
                MyLog.d("autopager canceled by time")
                return
            }

            val statusListSize = mStatusList!!.size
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
                when (data.type?.ordinal) {
                    1, 2, 4, 7 -> {
                        MyLog.d("setOnScrollListener.fireAutoPager: found pager")
                        if (!TPUtil.isNetworkAvailable(activity)) {
                            MyLog.w("autopager: ネットワーク未接続なのでオートページャキャンセル")
                            return
                        }

                        // AutoPager起動
                        firePager(data, statusListSize - 2)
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
            // Read before super.onScrolled, which updates mLastFirstVisibleItem to the current
            // row.
            val lastFirstVisibleItem = mLastFirstVisibleItem
            super.onScrolled(recyclerView, dx, dy)

            if (recyclerView.childCount >= 1 && recyclerView.getChildAt(0) != null) {
                val top = recyclerView.getChildAt(0).top
                val lm = (recyclerView.layoutManager as LinearLayoutManager?)!!
                val firstVisiblePosition = lm.findFirstVisibleItemPosition()
                val visibleItemCount = lm.findLastVisibleItemPosition() - firstVisiblePosition + 1 // +1 balances first_index 0-base

                if (firstVisiblePosition == lastFirstVisibleItem) {

                    val diff = mLastOffset - top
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

                    // True when the visible range reaches the last two items; it is passed to the
                    // toolbar logic as isAtTop, which then shows the toolbar.
                    val atEnd = visibleItemCount + firstVisiblePosition >= recyclerView.adapter!!.itemCount - 2

                    onMainContentScrolledForToolbarAutoShow(firstVisiblePosition, mTotalScrollThisWay, atEnd)

                    mLastDiff = diff
                }

                mLastOffset = top
            }
        }
    }

    /**
     * True while a load task started by this fragment is still registered; doCancelTask clears
     * it, and a task that finds it cleared drops its result.
     */
    fun isLoading(): Boolean {
        return mCurrentTask != null
    }

    /**
     * 検索欄にフォーカスしてソフトキーボードを開く
     */
    open fun requestFocusToSearchEdit() {
        val view = view ?: return
        val editText = view.findViewById<View>(R.id.search_edit) as EditText
        editText.requestFocus()
        TPUtil.showSoftKeyboard(activity, editText)
    }
}
