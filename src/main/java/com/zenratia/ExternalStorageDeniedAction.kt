/*
 * Runs when storage permission is denied with "never ask again"; it shows a dialog whose OK button
 * opens the app settings through OpenAppSettingsClickListener.
 */
package com.zenratia

import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.MyLog

internal class ExternalStorageDeniedAction(val base: ZenraTiaBase) : () -> Unit {
    override operator fun invoke() {
        MyLog.w("External storage permission denied (never ask)")

        // Because the dialog is not cancelable, the OK button is the only way to dismiss it.
        MyAlertDialog.Builder(base)
            .setMessage(R.string.request_to_grant_storage_permission_on_settings)
            .setCancelable(false)
            .setPositiveButton(R.string.common_ok, OpenAppSettingsClickListener(this))
            .show()
    }
}
