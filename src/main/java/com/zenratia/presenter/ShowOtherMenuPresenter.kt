/*
 * Shows the other-functions menu as an icon list dialog and routes each tap either to an activity
 * or to mp. Rows go into items and their actions into map in step, so the tapped position picks
 * the right action even when the page-config row is left out. The builder type follows
 * MyAlertDialog.useFrameworkDialog, and each show call builds a new dialog.
 */
package com.zenratia.presenter

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent

import com.atermenji.android.iconicdroid.icon.EntypoIcon
import com.google.android.gms.common.util.DeviceProperties
import com.zenratia.ZenraTiaBase
import com.zenratia.MenuAction
import com.zenratia.R
import com.zenratia.TPConfig
import com.zenratia.ui.AboutActivity
import com.zenratia.ui.PageConfigActivity

import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.IconAlertDialogUtil.IconItem
import jp.quasatro.util.IconUtil

class ShowOtherMenuPresenter(private val mp: ZenraTiaBase) {

    fun show() {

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

        // その他の機能
        if (builder != null) {
            builder.setTitle(R.string.another_menu)
        } else {
            compatBuilder!!.setTitle(R.string.another_menu)
        }

        // メニューを作る
        // アイテム
        val items = ArrayList<IconItem>()
        val map = ArrayList<MenuAction>()

        // ページ設定
        if (mp.zenraTiaType == 0) {
            val item = IconUtil.createIconItem(mp, R.string.menu_page_config, EntypoIcon.NUMBERED_LIST, TPConfig.funcColorConfig)
            items.add(item)
            map.add(MenuAction.PAGE_CONFIG)
        }

        // ブロック中のユーザ一覧
        run {
            val item = IconUtil.createIconItem(mp, R.string.menu_show_block_users, EntypoIcon.BLOCK, TPConfig.funcColorTwitterActionDelete)
            items.add(item)
            map.add(MenuAction.SHOW_BLOCK_USERS)
        }

        // インスタンス情報

        val item = IconUtil.createIconItem(mp, R.string.menu_instance_info, EntypoIcon.INFO, TPConfig.funcColorView)
        items.add(item)
        map.add(MenuAction.INSTANCE_INFO)

        // このアプリについて

        run {
            val item = IconUtil.createIconItem(mp, R.string.menu_about, EntypoIcon.INFO, TPConfig.funcColorConfig)
            items.add(item)
            map.add(MenuAction.ABOUT)
        }

        // アダプタをセット
        val adapter = DeviceProperties.createAdapter(mp, items)

        // クリック時の処理
        val listener = DialogInterface.OnClickListener { _, which ->

            if (which < 0 || which >= map.size) {
                // Positions outside map are ignored rather than indexing it.
                return@OnClickListener
            }
            when (map[which]) {
                MenuAction.PAGE_CONFIG -> {
                    val intent = Intent(mp, PageConfigActivity::class.java)
                    // Launched for a result with request code 4, so the outcome comes back to mp
                    // under that code.
                    mp.startActivityForResult(intent, 4)
                }

                MenuAction.INSTANCE_INFO -> {
                    // Unlike the account submenu, this asks mp for the instance info instead of
                    // starting ShowInstanceInfoTask with a user ID.
                    mp.showInstanceInfo()
                }

                MenuAction.ABOUT -> {
                    mp.startActivity(Intent(mp, AboutActivity::class.java))
                }

                // Started with plain startActivity, so unlike page config no result comes back
                // from the block list.
                MenuAction.SHOW_BLOCK_USERS -> {

                    // ブロック中アカウントを開く
                    mp.startActivity(ZenraTiaBase.createIntent(mp, 10, -1L))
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
