/*
 * Dialog button handler that removes an already imported settings file, logs whether the deletion
 * succeeded, and then restarts the app through the owning action's activity.
 */
package com.zenratia

import android.content.DialogInterface

import com.zenratia.util.TPUtil

import java.io.File

import jp.quasatro.util.MyLog

/**
 * インポート済みファイルを削除して再起動する
 */
internal class DeleteImportedFileClickListener(private val action: ImportFromFreeEditionAction, private val file: File) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        if (file.delete()) {
            MyLog.n("doImportConfigFromFreeEdition, deleted")
        } else {
            MyLog.g("doImportConfigFromFreeEdition, delete failed")
        }
        // The restart runs even when deletion failed, so the stale file can survive the restart.
        TPUtil.doRestartAfter1Second(action.base)
    }
}
