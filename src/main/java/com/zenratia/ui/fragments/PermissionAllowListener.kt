/*
 * Dialog button listener that lets a pending PermissionRequest go ahead and ask the system for the
 * permission.
 */
package com.zenratia.ui.fragments

import android.content.DialogInterface

import permissions.dispatcher.PermissionRequest

public class PermissionAllowListener(private val request: PermissionRequest) : DialogInterface.OnClickListener {
	override fun onClick(dialog: DialogInterface, which: Int) {
		request.proceed()
	}
}
