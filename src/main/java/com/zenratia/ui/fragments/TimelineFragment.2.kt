package com.zenratia.ui.fragments

import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.atermenji.android.iconicdroid.icon.EntypoIcon
import com.google.android.gms.common.util.DeviceProperties
import com.zenratia.AppBase
import com.zenratia.ZenraTiaBase
import com.zenratia.MenuAction
import com.zenratia.MyToolbarListener
import com.zenratia.R
import com.zenratia.TPConfig
import com.zenratia.ui.fragments.data.ListData
import com.zenratia.ui.fragments.data.NotificationListData
import com.zenratia.ui.fragments.data.PagingListData
import com.zenratia.ui.fragments.data.RetweetUserListData
import com.zenratia.ui.fragments.data.SearchAroundTweetsPagerListData
import com.zenratia.ui.fragments.data.SearchListData
import com.zenratia.ui.fragments.data.StatusListData
import com.zenratia.ui.fragments.data.UserListData
import com.zenratia.ui.fragments.task.MastodonTootSearchTask
import com.zenratia.util.StorageUtil
import com.zenratia.util.TPUtil
import com.miderix.mastodon4j.api.entity.Account
import com.miderix.mastodon4j.api.entity.Status

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.util.ArrayList

import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.IconAlertDialogUtil
import jp.quasatro.util.IconUtil
import jp.quasatro.util.MyLog

/**
 * Timeline pane. It routes taps and long taps on list items by ListData.Type ordinal and hosts the
 * boosted-by user dialog and the translation dialog.
 */
open class TimelineFragment : MyFragment(), SwipeRefreshLayout.OnRefreshListener, MyToolbarListener {

    @JvmField
    var mCurrentDialog: MyAlertDialog? = null


    //region ListView のロジック
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        MyLog.d("TimelineFragment.onCreateView [$mPaneTitle]")

        // View の生成
        val v = inflater.inflate(R.layout.fragment_timeline, container, false)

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

        MyLog.dWithElapsedTime("TimelineFragment.onConfigurationChanged[{elapsed}ms] [$mPaneTitle], mStatusList[${getStatusListSize()}]", AppBase.sStartedAt)
    }

    // ページャの起動（ListData.Type の ordinal で分岐）
    open fun firePager(data: ListData, position: Int) {
        MyLog.d("** TimelineFragment.firePager: ページャ発動, id[${data.id}]")

        // The branch follows the declaration order of ListData.Type, so reordering its constants
        // changes the route. A null type, or any other ordinal, does nothing.
        when (data.type?.ordinal) {
            1 -> startPager(data.`as`(PagingListData::class.java), position)
            9 -> startSearchAroundTweetsPager(data.`as`(SearchAroundTweetsPagerListData::class.java), position)
        }
    }

    // リスト項目のクリック（ListData.Type の ordinal で分岐）
    open fun onListItemClickLogic(data: ListData, view: View, position: Int) {
        // The start time for the elapsed-time log at the end of this method. Asynchronous lookups
        // finish after that log, so their time is not included.
        val currentTimeMillis = System.currentTimeMillis()

        // Uses the same ordinal rule as firePager. In this class firePager acts only on 1 and 9,
        // so 2, 4 and 7 reach it and match nothing there.
        when (data.type?.ordinal) {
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
                // Favourite, follow and reblog open the account, while mention opens the status.
                // Any other notification type does nothing. The returns skip the elapsed-time log
                // at the end.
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

            11 -> {
                val searchListData = data.`as`(SearchListData::class.java)
                // localStatus holds the status already resolved on this instance. When it is
                // absent, the status is looked up by its url and then stored, so the next tap
                // opens it directly.
                val localStatus = searchListData.localStatus
                if (localStatus != null) {
                    onListItemStatusClickLogic(localStatus, view, position)
                } else {
                    // ローカルのトゥートを検索してから開く
                    val ms = searchListData.ms
                    MastodonTootSearchTask(activity, getTabAccountUserId(), ms.url, true,
                            object : MastodonTootSearchTask.OnLoadedLogicListener {
                                override fun onLoaded(foundStatus: Status?) {
                                    // The lookup is asynchronous, so the status opens after this
                                    // method returns. When nothing is found, the result is only
                                    // logged and the tap has no visible effect.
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
        // While a multi-touch zoom is in progress, the long tap is reported as unhandled.
        if (mMultiTouchZoomingFlag) {
            return false
        }

        MyLog.d("TimelineFragment.onListItemLongClickLogic: [${data.type}][${data.id}][${data.recordId}]")

        // Types without a branch here still report the long tap as consumed.
        var result = true
        when (data.type?.ordinal) {
            0 -> result = onListItemStatusLongClickLogic(view, data.`as`(StatusListData::class.java).getStatus(activity))

            10 -> {
                val notification = data.`as`(NotificationListData::class.java).notification
                val status = notification.status
                val account = notification.account
                // Favourite and reblog open the status, as a tap would. Follow is consumed with no
                // action. Mention shows the status long-tap menu.
                when (notification.type) {
                    "favourite" -> onListItemStatusClickLogic(status, view, position)
                    "follow" -> {
                    }
                    "reblog" -> onListItemStatusClickLogic(status, view, position)
                    "mention" -> onListItemStatusLongClickLogic(view, status)
                }
                // Always consumed, whatever the notification type.
                return true
            }

            11 -> {
                val searchListData = data.`as`(SearchListData::class.java)
                val localStatus = searchListData.localStatus
                if (localStatus != null) {
                    // If the status must be looked up first, result stays true right away and the
                    // menu appears only once the lookup finishes.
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
        // Only DestroyBlockUser forces a full reload. Other actions leave the list as it is.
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
        // MyAlertDialog.useFrameworkAlertDialog. Every setter is called on both through ?., so
        // only the live builder takes effect.
        val frameworkBuilder: android.app.AlertDialog.Builder? = if (MyAlertDialog.useFrameworkAlertDialog) {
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

        val iconItemList = ArrayList<IconAlertDialogUtil.IconItem>()
        val selectionList = ArrayList<MenuAction>()

        val activity = requireActivity()
        ListItemClickMenuManager(this)

        // iconItemList and selectionList are filled in step, because the dialog's `which` index is
        // looked up in selectionList. Items must be added to both lists in the same order.
        iconItemList.add(IconUtil.createIconItem(
                activity, R.string.menu_search_around_toots, EntypoIcon.SEARCH, TPConfig.funcColorView
        ))
        selectionList.add(MenuAction.SearchAroundTweets)

        iconItemList.add(IconUtil.createIconItem(
                activity, R.string.browser_open_browser_button, EntypoIcon.GLOBE, TPConfig.funcColorShare))
        selectionList.add(MenuAction.OpenBrowser)

        iconItemList.add(createColorLabelItem(getTabAccountInstance(), user.id))
        selectionList.add(MenuAction.SetColorLabel)

        val listener = DialogInterface.OnClickListener { _, which ->

            when (selectionList[which]) {
                MenuAction.OpenProfileTimeline -> _showAccountTimeline(user, false)
                MenuAction.SearchAroundTweets -> startSearchAroundTweetsTask(user, status)
                MenuAction.SetColorLabel -> getZenraTiaActivity()!!.showColorLabelSetting(getTabAccountInstance(), user)
                MenuAction.OpenBrowser -> doOpenUserUrlByExternalBrowser(user)
                else -> {
                    // pass
                }
            }

            // The dialog closes after any selection, including ones with no action.
            safeCloseCurrentDialog()
        }

        val adapter: ArrayAdapter<IconAlertDialogUtil.IconItem> = DeviceProperties.v(activity, iconItemList, listener)
        frameworkBuilder?.setAdapter(adapter, listener)
        builder?.setAdapter(adapter, listener)

        val dialog = if (frameworkBuilder != null) {
            MyAlertDialog(frameworkBuilder.create())
        } else {
            MyAlertDialog(builder!!.create())
        }
        dialog.show()
        // Kept here so that safeCloseCurrentDialog can close it from the item listener.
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

    /**
     * Only the status id travels in the intent, as a string. The full status must already be in
     * AppBase.sStatusCache before the activity starts, so the put must come first.
     */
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

        // When the translate app is missing, the user is offered the store page. Choosing "No"
        // still goes on to openGoogleTranslateApp.
        if (!TPUtil.isGoogleTranslateAppInstalled(activity)) {

            val frameworkBuilder: android.app.AlertDialog.Builder? = if (MyAlertDialog.useFrameworkAlertDialog) {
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

            val message = getString(
                    R.string.translate_app_guide_dialog_message,
                    "Google Play Store"
            )
            frameworkBuilder?.setMessage(message)
            builder?.setMessage(message)

            val downloadListener = DialogInterface.OnClickListener { _, _ ->
                // アプリをダウンロード
                try {
                    // If nothing can handle the market: URI, the ActivityNotFoundException is only
                    // logged and the dialog just closes.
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

            // Only the non-null builder shows a dialog.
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
        // The file is read from the app's internal files directory.
        val fileName = "dummy.json"
        val internalStorageAppFilesDir = StorageUtil.getInternalStorageAppFilesDirectoryAsFile(activity)
        val file = File(internalStorageAppFilesDir, fileName)

        var jsonString: String? = null
        // A missing file or any read failure, including OutOfMemoryError on a large file, leaves
        // jsonString null instead of crashing.
        if (file.exists()) {
            try {
                val fis = FileInputStream(file)
                jsonString = DeviceProperties.M(fis)
            } catch (e: OutOfMemoryError) {
                MyLog.e(e)
            } catch (e: FileNotFoundException) {
                MyLog.e(e)
            } catch (e: IOException) {
                MyLog.e(e)
            }

        }

        // The toast is the only signal that loading failed.
        if (jsonString == null) {
            Toast.makeText(activity, "load error", Toast.LENGTH_SHORT).show()
            return
        }
    }

}
