/*
 * OK handler for the storage-denied dialog: builds an intent for this app's settings details page
 * and starts it for a result with request code 13.
 */
package com.zenratia

import android.content.DialogInterface

import com.zenratia.util.TPUtil

internal class OpenAppSettingsClickListener(
    private val action: ExternalStorageDeniedAction
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        val activity = action.base
        val intent = TPUtil.createApplicationDetailsSettingsOpenIntent(activity)

        activity.startActivityForResult(intent, 13)
    }

}
