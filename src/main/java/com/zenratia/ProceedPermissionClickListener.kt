/*
 * Dialog button listener that lets the wrapped PermissionsDispatcher request proceed, whichever
 * button was pressed.
 */
package com.zenratia

import android.content.DialogInterface

import permissions.dispatcher.PermissionRequest

internal class ProceedPermissionClickListener(
    private val request: PermissionRequest
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        request.proceed()
    }

}
