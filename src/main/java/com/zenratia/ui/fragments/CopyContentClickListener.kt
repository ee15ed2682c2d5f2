/*
 * Handles a choice from a copy menu dialog by copying one piece of a status or its account to the
 * clipboard through TPUtil, then shows a short confirmation toast. The dialog's selected position
 * is mapped to a MenuAction through the actions list given at construction.
 */
package com.zenratia.ui.fragments

import android.app.Activity
import android.content.DialogInterface
import android.widget.Toast

import com.zenratia.MenuAction
import com.zenratia.R
import com.zenratia.util.TPUtil
import com.miderix.mastodon4j.api.entity.Account
import com.miderix.mastodon4j.api.entity.Status

internal class CopyContentClickListener(private val actions: ArrayList<*>, private val account: Account?, private val activity: Activity, private val status: Status) : DialogInterface.OnClickListener {
	override fun onClick(dialog: DialogInterface, which: Int) {
		// The `which` value is used directly as an index into actions, so that list must match the
		// dialog's item order, and each element must be a MenuAction or the cast throws.
		val action = actions[which] as MenuAction
		when (action) {
			MenuAction.CopyName                  -> {
				// When account is null the account-based actions copy nothing, but control still
				// falls through to the toast below.
				if (account != null) TPUtil.setTextToClipboard(activity, account.displayName)
			}

			MenuAction.CopyScreenName            -> {
				if (account != null) TPUtil.setTextToClipboard(activity, "@" + account.acct)
			}

			MenuAction.CopyBody                  -> TPUtil.setTextToClipboard(activity, TPUtil.getStatusTextWithExpandedURLs(status))

			MenuAction.CopyScreenNameBody        -> {
				if (account != null) TPUtil.setTextToClipboard(activity, "@" + account.acct + ": " + TPUtil.getStatusTextWithExpandedURLs(status))
			}

			MenuAction.CopyNameScreenNameBody    -> {
				// For example, displayName "Name" and acct "user" give "Name @user: " followed by
				// the status text with its URLs expanded.
				if (account != null) TPUtil.setTextToClipboard(activity, account.displayName + " @" + account.acct + ": " + TPUtil.getStatusTextWithExpandedURLs(status))
			}

			MenuAction.CopySource                -> TPUtil.setTextToClipboard(activity, status.application!!.name)

			MenuAction.CopyUrl                   -> TPUtil.setTextToClipboard(activity, status.url)

			else                                 -> return
		}

		// Shown only for the actions handled above, because the else branch returns before
		// reaching this line.
		Toast.makeText(activity, R.string.browser_url_confirm_copied, Toast.LENGTH_SHORT).show()
	}
}
