/*
 * Dialog button listener that cancels the wrapped PermissionsDispatcher request, whichever button
 * was pressed.
 */
package com.zenratia

import android.content.DialogInterface

import permissions.dispatcher.PermissionRequest

internal class CancelPermissionClickListener(
    private val request: PermissionRequest
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        request.cancel()
    }

}
