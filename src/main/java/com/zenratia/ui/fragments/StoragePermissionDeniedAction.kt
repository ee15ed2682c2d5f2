/*
 * Callable object that only logs a warning when storage permission is refused.
 */
package com.zenratia.ui.fragments

import jp.quasatro.util.MyLog

public object StoragePermissionDeniedAction: () -> Unit {
	override fun invoke() {
		MyLog.w("External storage permission denied")
	}
}
