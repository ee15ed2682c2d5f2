/*
 * Dialog button listener that calls cancel on a pending PermissionRequest instead of letting it
 * proceed.
 */
package com.zenratia.ui.fragments

import android.content.DialogInterface

import permissions.dispatcher.PermissionRequest

public class PermissionCancelListener(private val request: PermissionRequest) : DialogInterface.OnClickListener {
	override fun onClick(dialog: DialogInterface, which: Int) {
		request.cancel()
	}
}
