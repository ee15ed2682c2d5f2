package com.zenratia.ui.fragments

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.widget.Toast

import androidx.collection.LruCache
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.atermenji.android.iconicdroid.icon.EntypoIcon
import com.zenratia.AppBase
import com.zenratia.LabelColor
import com.zenratia.ZenraTiaBase
import com.zenratia.MenuAction
import com.zenratia.MyToolbarListener
import com.zenratia.R
import com.zenratia.TPConfig
import com.zenratia.ui.MyImageGetterForRowAdapter
import com.zenratia.ui.adapter.MyRowAdapterForTimeline
import com.zenratia.ui.compose.TootComposeActivity
import com.zenratia.ui.fragments.data.ListData
import com.zenratia.ui.fragments.task.CommonActionTask
import com.zenratia.ui.fragments.task.CommonUserActionTask
import com.zenratia.util.HashTagUtil
import com.miderix.mastodon4j.api.entity.Account
import com.miderix.mastodon4j.api.entity.Status
import java.util.ArrayList
import java.util.HashSet
import java.util.LinkedList
import java.util.Locale

import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.IconAlertDialogUtil.IconItem
import jp.quasatro.util.IconUtil
import jp.quasatro.util.MyLog

open class TimelineFragment : MyFragment(),
    SwipeRefreshLayout.OnRefreshListener,
    MyToolbarListener
{

    companion object {
        /**
         * Request codes passed to startActivityForResult; each value must stay distinct so results
         * can be told apart.
         */
        const val REQUEST_REPLY_TWEET = 101
        const val REQUEST_USERTIMELINE = 102
        const val REQUEST_CONVERSATION = 103

        const val REQUEST_RT_USERS = 105
        const val REQUEST_TWEET_SELECT = 109
        const val REQUEST_GOOGLE_TRANSLATE_APP_STORE = 111
        const val REQUEST_GOOGLE_TRANSLATE_APP = 112
    }

    lateinit internal var mRecyclerView: RecyclerView
    lateinit internal var mSwipeRefreshLayout: SwipeRefreshLayout
    lateinit internal var imageGetter: MyImageGetterForRowAdapter

    internal var mAdapter: MyRowAdapterForTimeline? = null

    internal var mCurrentDialog: MyAlertDialog? = null

    internal var mCurrentAccountIconDrawable: Drawable? = null

    internal var mBottomToolbarAutoHideSensitivity = 0
    internal var mDBLoadTaskRunning = false
    internal var mInitialDBLoaded = false
    internal var mImageOnlyMode = false

    internal var mTabId: Long = -1
    internal var mStatusList = LinkedList<ListData>()
    internal var mLoadedIdSet = HashSet<Long>()
    internal var mLastListViewDataId: Long = -1
    internal var mLastListViewY = 0
    internal var mLastUnreadItemIndex = -1

    // 未読件数（-1:未設定、0:未読なし、1以上:未読あり）
    internal var unreadCount = -1

    internal var mScrollingSpeedDetector = ScrollingSpeedDetector()

    internal var mShowFirstRTOnlyMode = false

    // 表示済みリツイートID → ステータスID
    internal val mShownRetweetIdToStatusIdMap = LruCache<Long,Long>(100)

    internal val onClickRowListener: MyRowAdapterForTimeline.OnRowClickListener = RowClickListener(this)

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
            // The dialog is returned before the icon arrives, and the callback sets it on that
            // dialog later.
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

    fun _showHashtagSearchActivity(hashtag: String) {
        val intent = ZenraTiaBase.createIntent(
            activity,
            9,
            mPaneInfo!!.accountId
        )
        // The search target is the tag with a "#" prefix; the tag is stored in the recent list
        // without it.
        intent.putExtra("TARGET_DATA", "#$hashtag")
        startActivity(intent)
        addRecentHashtag(hashtag)
    }

    fun addRecentHashtag(hashtag: String) {
        val sp = TPConfig.getSharedPreferences(activity)
        val tmpList = ArrayList<String>()
        // A one-element list, because the helper takes a list of tags.
        tmpList.add(hashtag)

        HashTagUtil.updateRecentHashtags(sp, tmpList)
    }

    // A null source matches neither check and reaches the confirm dialog, so doAppMute can receive
    // null.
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
            val msg = """
                    ${getString(R.string.cannot_mute_official_app)}
                    ($source)
                    """.trimIndent()

            MyAlertDialog.Builder(activity)
                .setMessage(msg)
                .setPositiveButton(R.string.common_ok, null).create().show()

            return
        }

        // Case-insensitive substring match, so any source name containing "twitpane" in any casing
        // is refused, unlike the exact-match list above.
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

    fun createColorLabelItem(screenName: String?, senderId: Long): IconItem {
        val userColor = LabelColor.getUserColor(screenName, senderId)
        // A black label is drawn with a fixed fallback icon color, but labelColor keeps the real
        // value, Color.BLACK.
        val item = IconUtil.createIconItem(requireActivity(), R.string.menu_set_color_label_dots, EntypoIcon.LAYOUT, if (userColor == Color.BLACK) 0xFF009944.toInt() else userColor)
        item.labelColor = userColor
        return item
    }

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

    fun doOpenStatusByBrowser(status: Status) {
        val url = status.url
        zenraTiaActivity?.openExternalBrowser(url)
    }

    fun doReplyAll(requireStatus: Status, requireUser: Account?) {
        if (requireUser == null) {
            return
        }

        // For a boost, the reply targets the boosted status, and its id is what gets cached and
        // sent below.
        val status = requireStatus.reblog ?: requireStatus
        val screenName = requireUser.acct

        var inReplyToName = ""    // 本文先頭に付与するユーザー名

        // 先頭は返信先アカウント
        inReplyToName = "@$screenName "

        // The cursor starts after the first "@name " and ends at the body's end, so the extra
        // mentions come preselected. Example: "@alice " gives 7; adding "@bob @carol " makes the
        // end 19.
        val integralLen = inReplyToName.length

        // 2番目以降のユーザーを追加する
        val selfId = getTabAccountUserId()
        // Mentions are read from the status passed in, not from the unwrapped one; entries with
        // the tab account's own id are skipped.
        for (mention in requireStatus.mentions) {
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
        startActivityForResult(intent, REQUEST_REPLY_TWEET)

        doCancelTask()
    }

    fun doShowConversation(status: Status) {
        MyLog.b("TimelineFragment.doShowConversation[" + status.id + "]")
        AppBase.sStatusCache.put(status.id, status)

        val intent = ZenraTiaBase.createIntent(
            activity,
            8,
            mPaneInfo!!.accountId
        )
        // The status id is passed as a string, and the status is cached under that id just above.
        intent.putExtra("TARGET_DATA", status.id.toString())
        startActivityForResult(intent, REQUEST_CONVERSATION)
    }
}
