/*
 * Handles a storage permission denial marked never-ask. It shows a message whose OK button opens
 * the app's settings screen through startActivityForResult with request code 2.
 * MyAlertDialog.useFrameworkDialog chooses the framework or AppCompat builder, and both set the
 * same message, button and listener.
 */
package com.zenratia.ui.compose

import android.app.AlertDialog
import android.content.DialogInterface
import com.zenratia.R
import com.zenratia.util.TPUtil
import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.MyLog

internal class StoragePermissionDeniedAction(private val owner: TootComposeActivity) : () -> Unit {

    override fun invoke() {
        MyLog.w("External storage permission denied (never ask)")
        // Both branches share this listener, so either dialog opens settings the same way.
        val listener = DialogInterface.OnClickListener { _, _ ->
            owner.startActivityForResult(TPUtil.createApplicationDetailsSettingsOpenIntent(owner), 2)
        }
        if (MyAlertDialog.useFrameworkDialog) {
            val alert = AlertDialog.Builder(this@StoragePermissionDeniedAction.owner)
            alert.setMessage(R.string.request_to_grant_storage_permission_on_settings)
            // The dialog can't be cancelled, so OK is the only way to close it.
            alert.setCancelable(false)
            alert.setPositiveButton(R.string.common_ok, listener)
            alert.show()
        } else {
            val alert = androidx.appcompat.app.AlertDialog.Builder(this@StoragePermissionDeniedAction.owner)
            alert.setMessage(R.string.request_to_grant_storage_permission_on_settings)
            alert.setCancelable(false)
            alert.setPositiveButton(R.string.common_ok, listener)
            alert.show()
        }
    }
}
