/*
 * Asks twice before clearing the app's preferences. show opens a first confirmation whose OK opens
 * showLastConfirmDialog, and only that second dialog's Yes calls
 * ClearPreferencesUseCase.clearPreferences. On success it shows a toast and calls
 * TPUtil.doRestartAfter1Second. Both dialogs are built with either the framework or the AppCompat
 * AlertDialog.Builder, picked by MyAlertDialog.useFrameworkDialog, and wrapped in MyAlertDialog
 * before showing. The class holds no state, so each call stands alone.
 */
package com.zenratia.ui.config

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.widget.Toast

import com.atermenji.android.iconicdroid.IconicFontDrawable
import com.atermenji.android.iconicdroid.icon.EntypoIcon
import com.zenratia.R
import com.zenratia.util.TPUtil

import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.IconUtil

/**
 * Preferences の内部設定クリアの確認(本当に消してもいい？)
 */
class ShowPreferencesClearConfirmDialogPresenter {

    /**
     * Second and final prompt, reached only from the first dialog's OK. Exactly one of the two
     * builders is non-null, so each step branches on which one exists and both branches must stay
     * in step. When clearPreferences returns false, nothing is shown and no restart happens.
     */
    private fun showLastConfirmDialog(context: Context): Unit {
        val builder: AlertDialog.Builder?
        val builder2: androidx.appcompat.app.AlertDialog.Builder?
        if (MyAlertDialog.useFrameworkDialog) {
            builder = AlertDialog.Builder(context)
            builder2 = null
        } else {
            builder2 = androidx.appcompat.app.AlertDialog.Builder(context)
            builder = null
        }
        // The icon drawable is created once and set on whichever builder was chosen.
        val iconDrawable: IconicFontDrawable =
            IconUtil.createIconicFontDrawable(
                context,
                EntypoIcon.TRASH,
                0,
                -0xbbbc,
                4
            )
        if (builder != null) {
            builder.setIcon(iconDrawable)
        } else {
            builder2!!.setIcon(iconDrawable)
        }
        if (builder != null) {
            builder.setTitle(R.string.config_prefs_clear)
        } else {
            builder2!!.setTitle(R.string.config_prefs_clear)
        }
        if (builder != null) {
            // Unlike the first dialog, this message is a fixed literal rather than a string
            // resource, so it is not localized.
            builder.setMessage("Really?")
        } else {
            builder2!!.setMessage("Really?")
        }
        if (builder != null) {
            builder.setPositiveButton(
                R.string.common_yes,
                DialogInterface.OnClickListener { _: DialogInterface?, _: Int ->
                    if (ClearPreferencesUseCase.clearPreferences(context)) {
                        Toast.makeText(context, "Cleared user prefs.", Toast.LENGTH_LONG).show()
                        TPUtil.doRestartAfter1Second(context)
                    }
                })
        } else {
            builder2!!.setPositiveButton(
                R.string.common_yes,
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        if (ClearPreferencesUseCase.clearPreferences(context)) {
                            Toast.makeText(context, "Cleared user prefs.", Toast.LENGTH_LONG)
                                .show()
                            TPUtil.doRestartAfter1Second(context)
                        }
                    }
                })
        }
        if (builder != null) {
            // A null listener makes No only dismiss the dialog, leaving the preferences untouched.
            builder.setNegativeButton(R.string.common_no, null)
        } else {
            builder2!!.setNegativeButton(R.string.common_no, null)
        }
        if (builder != null) {
            MyAlertDialog(builder.create()).show()
        } else {
            MyAlertDialog(builder2!!.create()).show()
        }
    }

    /**
     * 実行の確認を促すダイアログの表示。OKならば設定クリアする
     */
    fun show(context: Context) {
        // context must be able to host a dialog; the settings screen passes its Activity. Cancel
        // or dismissal ends the flow with nothing cleared.
        val builder: AlertDialog.Builder?
        val builder2: androidx.appcompat.app.AlertDialog.Builder?
        if (MyAlertDialog.useFrameworkDialog) {
            builder = AlertDialog.Builder(context)
            builder2 = null
        } else {
            builder2 = androidx.appcompat.app.AlertDialog.Builder(context)
            builder = null
        }
        val iconDrawable: IconicFontDrawable =
            IconUtil.createIconicFontDrawable(
                context,
                EntypoIcon.TRASH,
                0,
                -0xbbbc,
                4
            )
        if (builder != null) {
            builder.setIcon(iconDrawable)
        } else {
            builder2!!.setIcon(iconDrawable)
        }
        if (builder != null) {
            builder.setTitle(R.string.config_prefs_clear)
        } else {
            builder2!!.setTitle(R.string.config_prefs_clear)
        }
        if (builder != null) {
            builder.setMessage(R.string.config_prefs_clear_confirm_message)
        } else {
            builder2!!.setMessage(R.string.config_prefs_clear_confirm_message)
        }
        if (builder != null) {
            // OK clears nothing itself; it only opens the second confirmation.
            builder.setPositiveButton(
                R.string.common_ok,
                DialogInterface.OnClickListener { _: DialogInterface?, _: Int ->
                    // もう一度確認する
                    showLastConfirmDialog(context)
                })
        } else {
            builder2!!.setPositiveButton(
                R.string.common_ok,
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        // もう一度確認する
                        showLastConfirmDialog(context)
                    }
                })
        }
        if (builder != null) {
            builder.setNegativeButton(R.string.common_cancel, null)
        } else {
            builder2!!.setNegativeButton(R.string.common_cancel, null)
        }
        if (builder != null) {
            MyAlertDialog(builder.create()).show()
        } else {
            MyAlertDialog(builder2!!.create()).show()
        }
    }
}
