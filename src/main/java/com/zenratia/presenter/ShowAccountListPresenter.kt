/*
 * Builds the account-management dialogs. showAccountList reads the logged-in display name and
 * instance from shared preferences and hands them, with a listener, to AccountListLoadTask, which
 * loads the accounts in the background and calls back. Picking an account reboots into it unless
 * its user ID matches the stored one. The right icon opens either a per-account submenu or, for a
 * row without an account, an add prompt. The submenu offers instance info and deletion, and
 * deletion passes through a Yes/No confirm dialog before DeleteAccountTask runs. Every dialog
 * chooses its builder type from MyAlertDialog.useFrameworkDialog.
 */
package com.zenratia.presenter

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.ArrayAdapter
import android.widget.Toast

import com.atermenji.android.iconicdroid.icon.EntypoIcon
import com.google.android.gms.common.util.DeviceProperties
import com.zenratia.ZenraTiaBase
import com.zenratia.MenuAction
import com.zenratia.R
import com.zenratia.TPAccount
import com.zenratia.TPConfig
import com.zenratia.main.DeleteAccountTask
import com.zenratia.ui.fragments.task.ShowInstanceInfoTask
import com.zenratia.util.AccountListLoadTask

import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.IconAlertDialogUtil.IconItem
import jp.quasatro.util.IconUtil
import jp.quasatro.util.MyLog
import jp.quasatro.util.TkConfig

object ShowAccountListPresenter {

    /**
     * Exactly one of the two builders is non-null, chosen by MyAlertDialog.useFrameworkDialog, so
     * every setter is written twice. The account must not be null because the title line asserts
     * it. Only Yes deletes; No just dismisses.
     */
    private fun showAccountDeleteConfirmDialog(mp: ZenraTiaBase, account: TPAccount?) {

        // 設定に応じて標準のダイアログか AppCompat のダイアログを使う
        val builder: AlertDialog.Builder?
        val compatBuilder: androidx.appcompat.app.AlertDialog.Builder?
        if (MyAlertDialog.useFrameworkDialog) {
            builder = AlertDialog.Builder(mp)
            compatBuilder = null
        } else {
            compatBuilder = androidx.appcompat.app.AlertDialog.Builder(mp)
            builder = null
        }

        val title = "@${account!!.displayName}"
        if (builder != null) {
            builder.setTitle(title)
        } else {
            compatBuilder!!.setTitle(title)
        }
        if (builder != null) {
            builder.setMessage(R.string.account_delete_confirm)
        } else {
            compatBuilder!!.setMessage(R.string.account_delete_confirm)
        }

        // The deletion runs only from this click, and DeleteAccountTask is started and not
        // awaited, so the dialog closes before the account is gone.
        val listener = DialogInterface.OnClickListener { _, _ ->
            // アカウントを削除する
            MyLog.d("DeleteAccountTask, execute")
            DeleteAccountTask(account, mp).parallelExecute()
        }
        if (builder != null) {
            builder.setPositiveButton(R.string.common_yes, listener)
        } else {
            compatBuilder!!.setPositiveButton(R.string.common_yes, listener)
        }
        if (builder != null) {
            builder.setNegativeButton(R.string.common_no, null)
        } else {
            compatBuilder!!.setNegativeButton(R.string.common_no, null)
        }

        // The built dialog is wrapped in MyAlertDialog before showing, the same way as the
        // submenu.
        val dlg = if (builder != null) MyAlertDialog(builder.create()) else MyAlertDialog(compatBuilder!!.create())
        dlg.show()
    }

    /**
     * Refuses to start OAuth once the count reaches the cap, which is 11 when
     * TkConfig.splitTimeLogEnabled is set and 10 otherwise. With the flag off, an accountCount of
     * 10 shows the toast and returns, while 9 goes on to the browser login.
     */
    fun addAccount(mp: ZenraTiaBase, accountCount: Int) {

        val maxAccounts = if (TkConfig.splitTimeLogEnabled) 11 else 10
        if (accountCount >= maxAccounts) {
            Toast.makeText(mp, R.string.over_account_count_not_subscription, Toast.LENGTH_LONG).show()
            return
        }

        // ブラウザを外部アプリで開いてOAuth認証を行う
        mp.startOAuthWithExternalBrowser()
    }

    @JvmStatic
    fun showAccountList(mp: ZenraTiaBase) {

        // 現在のログインユーザを取得
        val pref = TPConfig.getSharedPreferences(mp)
        // These two stored values identify the active account; they travel to the loader and to
        // the submenu, where they stop the active account from being deleted.
        val currentScreenName = pref.getString("MastodonDisplayName", "")
        val currentInstance = pref.getString("MastodonInstanceName", "")

        // アカウント一覧を非同期で取得してダイアログを表示する
        val task = AccountListLoadTask(mp, currentScreenName, currentInstance, object : AccountListLoadTask.AccountListener {

            override fun onSelected(account: TPAccount) {

                // アカウントをセット
                val loginInfo = TPConfig.getSharedPreferences(mp)
                // Compares against the stored user ID, which defaults to 0 when none is stored; a
                // match returns without rebooting, so reselecting the active account leaves the
                // app as it is.
                if (account.userId == loginInfo.getLong("MastodonUserId", 0L)) {
                    MyLog.i("現在と同じアカウントなので認証情報を再取得する")
                    return
                }

                // Any other account restarts the app through rebootAfterChangeAccount with the
                // chosen account.
                mp.rebootAfterChangeAccount(account)
            }

            // A null account marks a row with no registered account; in that case position is what
            // gets passed on to addAccount as its count.
            override fun onClickRightIcon(position: Int, account: TPAccount?, currentDialog: MyAlertDialog) {

                if (account != null) {
                    // currentInstance is asserted non-null here, so a null read from preferences
                    // throws when the icon is tapped.
                    showAccountSubMenu(mp, account, currentScreenName, currentInstance!!)
                } else {
                    // 登録されていないアカウントなので追加する
                    val builder: AlertDialog.Builder?
                    val compatBuilder: androidx.appcompat.app.AlertDialog.Builder?
                    if (MyAlertDialog.useFrameworkDialog) {
                        builder = AlertDialog.Builder(mp)
                        compatBuilder = null
                    } else {
                        compatBuilder = androidx.appcompat.app.AlertDialog.Builder(mp)
                        builder = null
                    }

                    val message = mp.getString(R.string.add_account_without_login_message)
                    if (builder != null) {
                        builder.setMessage(message)
                    } else {
                        compatBuilder!!.setMessage(message)
                    }

                    val listener = DialogInterface.OnClickListener { _, _ -> addAccount(mp, position) }
                    if (builder != null) {
                        builder.setPositiveButton(R.string.common_ok, listener)
                    } else {
                        compatBuilder!!.setPositiveButton(R.string.common_ok, listener)
                    }
                    if (builder != null) {
                        builder.setNegativeButton(R.string.common_cancel, null)
                    } else {
                        compatBuilder!!.setNegativeButton(R.string.common_cancel, null)
                    }

                    // This prompt is shown straight from the builder, without the MyAlertDialog
                    // wrapper that the other dialogs here use.
                    if (builder != null) {
                        builder.show()
                    } else {
                        compatBuilder!!.create().show()
                    }
                }
            }

            override fun onAdd(accountCount: Int) {
                addAccount(mp, accountCount)
            }
        })
        // Returns as soon as the task starts; the callbacks above fire later from the loader, so
        // no code after this point can rely on the account list.
        task.parallelExecute()
    }

    /**
     * Shows a two-row menu for one account. items and map are filled in step, so the list position
     * the dialog reports indexes the matching MenuAction, and a new row must be added to both. The
     * title line asserts that account is non-null.
     */
    internal fun showAccountSubMenu(
        mp: ZenraTiaBase,
        account: TPAccount?,
        currentScreenName: String?,
        currentInstance: String
    ) {

        val builder: AlertDialog.Builder?
        val compatBuilder: androidx.appcompat.app.AlertDialog.Builder?
        if (MyAlertDialog.useFrameworkDialog) {
            builder = AlertDialog.Builder(mp)
            compatBuilder = null
        } else {
            compatBuilder = androidx.appcompat.app.AlertDialog.Builder(mp)
            builder = null
        }

        val title = "@${account!!.displayName}"
        if (builder != null) {
            builder.setTitle(title)
        } else {
            compatBuilder!!.setTitle(title)
        }

        val icon = IconUtil.createIconicFontDrawable(mp, EntypoIcon.USER)
        if (builder != null) {
            builder.setIcon(icon)
        } else {
            compatBuilder!!.setIcon(icon)
        }

        val items = ArrayList<IconItem>()
        val map = ArrayList<MenuAction>()

        // メニューを作る
        // インスタンス情報
        run {
            val item = IconUtil.createIconItem(mp, R.string.menu_instance_info, EntypoIcon.INFO, TPConfig.funcColorView)
            items.add(item)
            map.add(MenuAction.INSTANCE_INFO)
        }
        // アカウントの削除
        run {
            val item = IconUtil.createIconItem(mp, R.string.account_delete, EntypoIcon.ERASE, TPConfig.funcColorTwitterActionDelete)
            items.add(item)
            map.add(MenuAction.Delete)
        }
        val adapter: ArrayAdapter<IconItem> = DeviceProperties.createAdapter(mp, items)

        // クリック時の処理
        val listener = DialogInterface.OnClickListener { _, which ->

            if (which < 0 || which >= items.size) {
                // Positions outside the item list are ignored rather than used to index map.
                return@OnClickListener
            }
            when (map[which]) {
                // Instance info is fetched by this account's userId, so it can describe an account
                // other than the logged-in one.
                MenuAction.INSTANCE_INFO -> {

                    // このアカウントのインスタンス情報を表示する
                    ShowInstanceInfoTask(mp, account.userId).parallelExecute()
                }
                MenuAction.Delete -> {
                    // The active account is recognised by display name plus instance, both from
                    // preferences. Choosing Delete on the logged-in account therefore only shows a
                    // short toast and never reaches the confirm dialog.
                    if (account.displayName == currentScreenName && account.instanceName == currentInstance) {
                        Toast.makeText(mp, R.string.cannot_delete_current_account, Toast.LENGTH_SHORT).show()
                        return@OnClickListener
                    }

                    showAccountDeleteConfirmDialog(mp, account)
                }
                else -> {}
            }
        }

        if (builder != null) {
            builder.setAdapter(adapter, listener)
        } else {
            compatBuilder!!.setAdapter(adapter, listener)
        }

        // ダイアログを作成して表示する
        val dlg = if (builder != null) MyAlertDialog(builder.create()) else MyAlertDialog(compatBuilder!!.create())
        dlg.show()
    }
}
