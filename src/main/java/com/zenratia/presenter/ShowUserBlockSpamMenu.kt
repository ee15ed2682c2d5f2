/*
 * Shows a one-entry menu to block an account and, when that entry is chosen, a confirmation dialog
 * whose OK starts a CommonUserActionTask for the host TimelineFragment. Like the status menu, it
 * pairs icon items with MenuAction codes by position and builds each dialog with either the
 * framework or the AndroidX builder. The fragment's mCurrentTask field is read before starting and
 * set after, so no new task starts while one is recorded.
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
import com.zenratia.ui.fragments.TimelineFragment
import com.zenratia.ui.fragments.task.CommonUserActionTask
import com.miderix.mastodon4j.api.entity.Account

import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.IconAlertDialogUtil.IconItem
import jp.quasatro.util.IconUtil

class ShowUserBlockSpamMenu(val f: TimelineFragment) {

    fun show(user: Account?) {
        // A null account shows nothing.
        user ?: return

        // The title uses the display name, not the acct handle that the status menu shows.
        val name = user.displayName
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
        val title = "@$name"
        builder?.setTitle(title) ?: compatBuilder!!.setTitle(title)

        // items
        val items = ArrayList<IconItem>()
        // Indexed by tap position alongside items; with a single entry, position 0 maps to
        // BlockUser.
        val itemActions = ArrayList<MenuAction>()

        val funcColorDelete = TPConfig.funcColorTwitterActionDelete
        items.add(IconUtil.createIconItem(activity, R.string.menu_block, EntypoIcon.BLOCK, funcColorDelete))
        itemActions.add(MenuAction.BlockUser)

        // listener
        val adapter = DeviceProperties.createAdapter(activity, items)
        val listener = DialogInterface.OnClickListener { _, position ->
            when (itemActions[position]) {
                MenuAction.BlockUser -> {
                    confirmBlockUser(user)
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
    }

    private fun confirmBlockUser(user: Account) {

        // Throws if the fragment has detached by the time the block entry is tapped.
        val activity = f.activity!!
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
        val title = "@${user.displayName}"
        builder?.setTitle(title) ?: compatBuilder!!.setTitle(title)
        builder?.setMessage(R.string.block_user_confirm_message) ?: compatBuilder!!.setMessage(R.string.block_user_confirm_message)

        // setPositiveButton returns the builder, so the compat branch after ?: runs only when the
        // framework builder is null; both listeners do the same work.
        builder?.setPositiveButton(R.string.common_ok) { _, _ ->
            if (f.mCurrentTask != null) {
                // While a task is recorded, a second start is refused and the user gets a short
                // toast instead.
                Toast.makeText(activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
                return@setPositiveButton
            }

            val commonUserActionTask = CommonUserActionTask(f, user, MenuAction.BlockUser)
            commonUserActionTask.parallelExecute()
            // Recorded after starting, so later OK taps see it and are refused while the field
            // stays set.
            f.mCurrentTask = commonUserActionTask
        } ?: compatBuilder!!.setPositiveButton(R.string.common_ok, DialogInterface.OnClickListener { _, _ ->
                if (this@ShowUserBlockSpamMenu.f.mCurrentTask != null) {
                    Toast.makeText(activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
                    return@OnClickListener
                }

                val commonUserActionTask = CommonUserActionTask(this@ShowUserBlockSpamMenu.f, user, MenuAction.BlockUser)
                commonUserActionTask.parallelExecute()
                this@ShowUserBlockSpamMenu.f.mCurrentTask = commonUserActionTask
            })

        builder?.setNegativeButton(R.string.common_cancel, null) ?: compatBuilder!!.setNegativeButton(R.string.common_cancel, null)

        // Unlike show, this dialog is shown straight from the builder, without a MyAlertDialog
        // wrapper.
        builder?.show() ?: compatBuilder!!.create().show()
    }

}
