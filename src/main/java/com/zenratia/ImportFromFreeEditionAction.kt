/*
 * Imports preferences from an exported settings file at a given path. When the file exists, it is
 * streamed into ConfigSubFragment_BackupSettings.doPrefsImport. On success, a non-cancelable
 * dialog passes the file to DeleteImportedFileClickListener, which deletes it and restarts the
 * app. When the file does not exist, a toast reports the failure, a delete is attempted on that
 * path, and the activity finishes.
 */
package com.zenratia

import android.widget.Toast

import com.google.android.gms.common.util.DeviceProperties
import com.zenratia.ui.config.ConfigSubFragment_BackupSettings

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException

import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.MyLog

/**
 * 無料版からの設定インポート
 */
internal class ImportFromFreeEditionAction(val base: ZenraTiaBase, private val exportFilePath: String) : () -> Unit {

    override operator fun invoke() {
        MyLog.n("doImportConfigFromFreeEdition[$exportFilePath]")

        val file = File(exportFilePath)
        if (file.exists()) {
            var inputStream: FileInputStream? = null
            try {
                inputStream = FileInputStream(file)
                // If this returns false, no dialog is shown, so the file is kept and no restart
                // happens.
                if (ConfigSubFragment_BackupSettings.doPrefsImport(base, inputStream)) {
                    MyAlertDialog.Builder(base)
                        .setTitle(R.string.title_activity_zenratia)
                        .setIcon(R.drawable.ic_launcher)
                        .setMessage(R.string.config_import_done_message)
                        .setPositiveButton(R.string.common_ok, DeleteImportedFileClickListener(this, file))
                        .setCancelable(false)
                        .show()
                }
            } catch (ignore: FileNotFoundException) {
                // If the file disappears between the exists() check and opening, the error is only
                // logged and the user sees nothing.
                MyLog.i(ignore)
            } finally {
                // ストリームを閉じる (null可)
                DeviceProperties.closeQuietly(inputStream)
            }

        } else {
            MyLog.t("ファイルアクセス不可[$exportFilePath]")
            Toast.makeText(base, "Import failed...", Toast.LENGTH_LONG).show()

            file.delete()
            base.finish()
        }
    }

}
