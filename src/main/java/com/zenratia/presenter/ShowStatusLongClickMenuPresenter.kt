/*
 * Builds the long-press menu for a timeline status and a debug submenu behind it, both hosted by
 * the TimelineFragment passed in. show uses the boosted original when there is one. It fills two
 * parallel lists, icon items and MenuAction codes, so a tapped position maps to its action. Taps
 * go to fragment scrolling, the user block menu, the source app's website, or showDebugMenu. The
 * debug submenu likewise pairs labels with Runnables that start a JSON dump task or copy the
 * cached profile thumbnail to the image save directory, and each dialog comes from the framework
 * or AndroidX builder chosen by MyAlertDialog.useFrameworkDialog.
 */
package com.zenratia.presenter

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.Toast

import com.atermenji.android.iconicdroid.icon.EntypoIcon
import com.google.android.gms.common.util.DeviceProperties
import com.zenratia.MenuAction
import com.zenratia.R
import com.zenratia.TPConfig
import com.zenratia.ui.ImageLoadTaskDelegate
import com.zenratia.ui.fragments.TimelineFragment
import com.zenratia.ui.fragments.task.JsonDumpForDebugTask
import com.zenratia.util.ImageDumpUtil
import com.zenratia.util.ProfileImageUtil
import com.zenratia.util.TPUtil
import com.miderix.mastodon4j.api.entity.Account
import com.miderix.mastodon4j.api.entity.Status

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.IconAlertDialogUtil.IconItem
import jp.quasatro.util.IconUtil
import jp.quasatro.util.MyLog
import jp.quasatro.util.TkConfig
import jp.quasatro.util.TkUtil

class ShowStatusLongClickMenuPresenter(val f: TimelineFragment) {

    /**
     * Returns true on both paths, including for a null status, so the caller can treat the long
     * click as handled.
     */
    fun show(status: Status?): Boolean {
        status ?: return true

        // For a boost, the title, the block entry and the app entry describe the boosted original,
        // while the debug entry below still uses the outer status and its id.
        val targetStatus = status.reblog ?: status

        val account = targetStatus.account
        // The empty fallback is never displayed, because the title is set only when account is
        // non-null.
        val acct = account?.acct ?: ""

        val activity = f.requireActivity()
        val dialog: MyAlertDialog
        val builder: AlertDialog.Builder?
        val compatBuilder: androidx.appcompat.app.AlertDialog.Builder?
        if (MyAlertDialog.useFrameworkDialog) {
            builder = AlertDialog.Builder(activity)
            compatBuilder = null
        } else {
            compatBuilder = androidx.appcompat.app.AlertDialog.Builder(activity)
            builder = null
        }

        // title
        if (account != null) {
            val title = "@$acct"
            // The builder setters return the builder, so the compat branch runs only when the
            // framework builder is null.
            builder?.setTitle(title) ?: compatBuilder!!.setTitle(title)
        }

        // items
        val items = ArrayList<IconItem>()
        // Kept in step with items: each add to items is paired with one add here, so a tapped
        // position indexes its matching action.
        val itemActions = ArrayList<MenuAction>()

        val funcColorView = TPConfig.funcColorView
        items.add(IconUtil.createIconItem(activity, R.string.menu_scroll_to_top, EntypoIcon.UP, funcColorView))
        itemActions.add(MenuAction.MOVE_TO_TOP)

        items.add(IconUtil.createIconItem(activity, R.string.menu_scroll_to_bottom, EntypoIcon.DOWN, funcColorView))
        itemActions.add(MenuAction.MOVE_TO_BOTTOM)

        if (account != null) {
            val funcColorTwitterDelete = TPConfig.funcColorTwitterActionDelete
            items.add(IconUtil.createIconItem(activity, R.string.menu_misc_block_mute, EntypoIcon.BLOCK, funcColorTwitterDelete))
            // Added only for a non-null account, so the OtherMenu branch below never hands null to
            // the block menu.
            itemActions.add(MenuAction.OtherMenu)
        }

        // 配信アプリの情報
        val application = targetStatus.application
        if (application != null) {
            items.add(IconUtil.createIconItemWithText(activity, application.name, EntypoIcon.COG, TPConfig.funcColorShare))
            itemActions.add(MenuAction.ShowSourceAppHome)
        }

        // The debug entry is appended last, so when present it is always the final position.
        if (TkConfig.splitTimeLogEnabled) {
            val text = "${f.getString(R.string.menu_debug)}:${TPUtil.getCountText(status.id)}"
            items.add(IconUtil.createIconItemWithText(activity, text, EntypoIcon.INFO, TPConfig.funcColorTwiccaDebug))
            itemActions.add(MenuAction.Debug)
        }

        // listener
        val adapter = DeviceProperties.createAdapter(activity, items)
        val listener = DialogInterface.OnClickListener { _, position ->
            when (itemActions[position]) {
                MenuAction.MOVE_TO_TOP -> {
                    f.onClickToolbarScrollToTopButton()
                }

                MenuAction.MOVE_TO_BOTTOM -> {
                    f.onClickToolbarScrollToBottomButton()
                }

                MenuAction.OtherMenu -> {
                    ShowUserBlockSpamMenu(f).show(account)
                }

                MenuAction.Debug -> {
                    showDebugMenu(status)
                }

                MenuAction.ShowSourceAppHome -> {
                    // Does nothing when the fragment yields no activity or the application has no
                    // website.
                    f.zenraTiaActivity?.let { zenraTiaActivity ->
                        application?.website?.let { zenraTiaActivity.openExternalBrowser(it) }
                    }
                }

                else -> {
                }
            }
        }
        if (builder != null) {
            builder.setAdapter(adapter, listener)
        } else compatBuilder!!.setAdapter(adapter, listener)
        dialog = if (builder != null) {
            MyAlertDialog(builder.create())
        } else {
            MyAlertDialog(compatBuilder!!.create())
        }
        dialog.show()
        return true
    }

    private fun showDebugMenu(status: Status) {
        // Throws if the fragment is no longer attached when the debug menu is opened.
        val activity = f.activity!!
        val dialog: MyAlertDialog
        val builder: AlertDialog.Builder?
        val compatBuilder: androidx.appcompat.app.AlertDialog.Builder?
        if (MyAlertDialog.useFrameworkDialog) {
            builder = AlertDialog.Builder(activity)
            compatBuilder = null
        } else {
            compatBuilder = androidx.appcompat.app.AlertDialog.Builder(activity)
            builder = null
        }

        // title
        builder?.setTitle("Debug") ?: compatBuilder!!.setTitle("Debug")

        val items = ArrayList<CharSequence>()
        // Parallel to items, index for index; the listener checks the index against actions.size
        // before running one.
        val actions = ArrayList<Runnable>()

        // JSON dump
        items.add("JSONダンプ")
        actions.add(object : Runnable {
            override fun run() {
                dumpJsonForDebug(status.id, false, "")
            }
        })

        // JSON dump + send debug mail
        items.add("JSONダンプ+デバッグメール送信")
        // When the status has no account, tapping this entry does nothing.
        actions.add(Runnable {
            val sender = status.account
            if (sender != null) {
                dumpJsonForDebug(status.id, true, "json data, id[${status.id}], account[${sender.acct}]")
            }
        })

        // dump profile image
        items.add("サムネイル画像のダンプ(キャッシュファイルのみ)")
        actions.add(object : Runnable {
            override fun run() {
                dumpProfileImage(status.account)
            }
        })

        // listener
        val listener = DialogInterface.OnClickListener { _, index ->
            if (index < actions.size) {
                actions[index].run()
            }
        }
        if (builder != null) {
            builder.setItems(items.toTypedArray(), listener)
        } else compatBuilder!!.setItems(items.toTypedArray(), listener)

        // ダイアログを閉じるボタン
        if (builder != null) {
            // A null listener leaves the button with the dialog's default behaviour of simply
            // dismissing it.
            builder.setPositiveButton(R.string.common_ok, null)
        } else compatBuilder!!.setPositiveButton(R.string.common_ok, null)

        // ダイアログを開く
        dialog = if (builder != null) {
            MyAlertDialog(builder.create())
        } else {
            MyAlertDialog(compatBuilder!!.create())
        }
        dialog.show()
    }

    /**
     * Looks up the thumbnail cache file for the account's image URL at the thumbnail size in
     * pixels and copies it into the image save directory under the same file name. A success toast
     * appears only when copyStream returns true. An IOException is only logged. In either case the
     * method returns without the fallback toast.
     */
    private fun dumpProfileImage(account: Account?) {
        val profileImageUrl = ProfileImageUtil.getProfileImageUrlByQualitySetting(account, "mstdn.jp")

        val dpSize = TPConfig.thumbnailSizeDip
        val activity = f.activity
        val pxSize = TkUtil.dpToPxInt(activity, dpSize)
        val path = ImageLoadTaskDelegate.getLocalImageCacheFilePath(activity,
                profileImageUrl, pxSize)
        MyLog.d("path[$path]")

        // Stays the not-found message when path is null or the file is missing, and is replaced
        // only when the file exists but no save directory resolves.
        var message: String = "サムネイルキャッシュファイルが見つかりませんでした[$path]"

        if (path != null && File(path).exists()) {

            val imageSaveDirPath = TPConfig.getImageSaveDirectory(activity)
            if (imageSaveDirPath != null) {
                MyLog.d("path[" + path + "]" + " -> " + "[" + imageSaveDirPath + "]")

                // copy
                var os: OutputStream? = null
                var `is`: InputStream? = null
                try {
                    val fileName = File(path).name
                    os = ImageDumpUtil.getImageSaveOutputStream(imageSaveDirPath, activity,
                            "image/jpeg", fileName, fileName)
                    `is` = FileInputStream(path)
                    if (DeviceProperties.copyStream(`is`, os)) {
                        Toast.makeText(activity, "保存しました[$imageSaveDirPath/$fileName]", Toast.LENGTH_LONG).show()
                    }
                } catch (e: IOException) {
                    MyLog.e(e)
                } finally {
                    // Each stream is closed in its own try, so a failing close of the output still
                    // lets the input be closed.
                    try {
                        os?.close()
                    } catch (ignored: IOException) {
                    }

                    try {
                        `is`?.close()
                    } catch (ignored: IOException) {
                    }

                }
                return
            } else {
                message = "Cannot resolve image save directory"
            }
        }

        Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
    }

    private fun dumpJsonForDebug(statusId: Long, sendDebugMail: Boolean, customMessage: String) {
        // Each call builds and starts a new task carrying the status id, the mail flag and the
        // message text.
        JsonDumpForDebugTask(f, statusId, sendDebugMail, customMessage).parallelExecute()
    }
}
