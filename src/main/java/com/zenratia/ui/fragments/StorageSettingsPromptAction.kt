/*
 * Runs when storage permission has been refused with "never ask again". It logs the refusal and
 * shows a dialog that cannot be cancelled. Its only button opens the app's system settings page,
 * where the user can grant the permission by hand.
 */
package com.zenratia.ui.fragments

import android.app.AlertDialog
import android.content.DialogInterface

import com.zenratia.R
import com.zenratia.util.TPUtil

import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.MyLog

internal class StorageSettingsPromptAction(private val fragment: TimelineFragment): () -> Unit {
	override fun invoke() {
		// 端末の設定でStorage権限を Enable にしてもらうように促す
		MyLog.w("External storage permission denied (never ask)")

		// The same listener is shared by both dialog variants below, so either one sends the user
		// to the application details settings screen.
		val onClickListener = object : DialogInterface.OnClickListener {
			override fun onClick(dialog: DialogInterface, which: Int) {
				fragment.startActivity(TPUtil.createApplicationDetailsSettingsOpenIntent(fragment.activity))
			}
		}

		val activity = fragment.activity
		// This flag selects either the platform AlertDialog or the AppCompat one. Both are built
		// with the same message, the same button and the same non-cancellable setting.
		if (MyAlertDialog.useFrameworkDialog) {
			val builder = AlertDialog.Builder(activity)
			builder.setMessage(R.string.request_to_grant_storage_permission_on_settings)
			// With cancelling off, the back key and taps outside the dialog do not close it, so OK
			// is the only way out.
			builder.setCancelable(false)
			builder.setPositiveButton(R.string.common_ok, onClickListener)
			builder.show()
		} else {
			val builder = androidx.appcompat.app.AlertDialog.Builder(activity)
			builder.setMessage(R.string.request_to_grant_storage_permission_on_settings)
			builder.setCancelable(false)
			builder.setPositiveButton(R.string.common_ok, onClickListener)
			builder.show()
		}
	}
}
