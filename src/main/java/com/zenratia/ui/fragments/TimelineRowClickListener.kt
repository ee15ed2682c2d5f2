/*
 * Receives the timeline adapter's row events and routes them to TimelineFragment. Plain taps are
 * throttled, then resolved to an adapter item and passed to the fragment's click logic. Thumbnail
 * taps open the account timeline of the row's author. For a search hit that has no local status,
 * they first start a search task and continue in a callback. The sensitive-content and spoiler
 * buttons flip the fragment's state for that row's id, then redraw that row.
 */
package com.zenratia.ui.fragments

import android.view.View

import com.zenratia.ui.adapter.MyRowAdapterForTimeline
import com.zenratia.ui.fragments.data.ListData
import com.zenratia.ui.fragments.data.SearchListData
import com.zenratia.ui.fragments.data.StatusListData
import com.zenratia.ui.fragments.data.UserListData
import com.zenratia.ui.fragments.task.MastodonTootSearchTask
import com.miderix.mastodon4j.api.entity.Account

import jp.quasatro.util.MyLog

// 各行への操作
internal class TimelineRowClickListener(internal val fragment: TimelineFragment) : MyRowAdapterForTimeline.OnRowClickListener {
	/**
	 * Starts at 0, so the first tap always passes the one-second check.
	 */
	private var mLastClickedTime: Long = 0

	override fun onClick(data: ListData, position: Int, view: View) {
		if (fragment.mAdapter == null) {
			MyLog.error("mAdapter is null")
			return
		}

		val now = System.currentTimeMillis()
		// For example, an accepted tap at 5000 ms followed by one at 5800 ms gives 800, so the
		// second is dropped. A dropped tap does not update mLastClickedTime, so the window is
		// always measured from the last accepted tap.
		if (now - mLastClickedTime < 1000) {
			// 1秒以内の連続タップ抑止
			MyLog.info("連続タップ抑止")
			return
		}
		mLastClickedTime = now

		// 該当listItemを取得
		val mAdapter = fragment.mAdapter!!
		// The row is looked up again in the adapter's current items by position, rather than taken
		// from the data argument.
		val targetRow = mAdapter.items[position]
		fragment.onListItemClickLogic(targetRow, view, position)
	}

	override fun onClickPicture(view: View, data: ListData, position: Int, pictureIndex: Int) {
		MyLog.debug("onClickRowListener.onClickPicture, [${position}][${data.type}]")
		FragmentUtil.showPicture(
				fragment.activity, data, pictureIndex,
				OnClickPictureCallback(this)
		)
	}

	override fun onClickQuoteArea(data: ListData, position: Int) {
	}

	override fun onClickReplyThumbnail(data: ListData, position: Int) {
		MyLog.debug("onClickRowListener.onClickReplyThumbnail, [${position}][${data.type}]")
	}

	override fun onClickSensitiveButton(data: ListData, position: Int) {
		val id = data.id
		// After the flag is flipped, the row is notified as changed so it is rebound and shows the
		// new state.
		fragment.flipNSFW(id)

		fragment.myNotifyItemChanged(position)
	}

	override fun onClickSpoilerButton(data: ListData, position: Int) {
		val id = data.id
		fragment.flipSpoilerStatus(id)

		fragment.myNotifyItemChanged(position)
	}

	override fun onClickThumbnail(data: ListData, position: Int) {
		MyLog.debug("onClickRowListener.onClickThumbnail, [${position}][${data.type}]")

		val targetUser = getDataTargetUser(data)
		if (targetUser == null) {
			// トゥート検索の場合はアカウントを取得する
			if (data.type == ListData.Type.SEARCH) {
				val searchData = data.`as`(SearchListData::class.java)
				val ms = searchData.ms
				MastodonTootSearchTask(fragment.activity, fragment.tabAccountUserId, ms.url, true, OnClickThumbnailCallback(this, searchData))
						.execute(*arrayOf())
			}
			return
		}

		//  アカウントタイムライン表示
		fragment._showAccountTimeline(targetUser, true)
	}

	override fun onLongClick(data: ListData, position: Int, view: View): Boolean {
		if (fragment.mAdapter == null) {
			MyLog.error("mAdapter is null")
			return false
		}

		// The position is checked against the adapter's current size, and false tells the caller
		// the long press was not consumed.
		if (position >= fragment.mAdapter!!.items.size) {
			MyLog.error("out of index[$position]")
			return false
		}

		val mAdapter = fragment.mAdapter!!
		val targetRow = mAdapter.items[position]
		return fragment.onListItemLongClickLogic(targetRow, view, position)
	}

	override fun onLongClickThumbnail(data: ListData, position: Int): Boolean {
		MyLog.debug("onClickRowListener.onLongClickThumbnail, [${position}][${data.type}]")
		val targetUser = getDataTargetUser(data)
		if (targetUser != null) {
			// Same target as a thumbnail tap, but passes false instead of true; returning true
			// marks the long press as handled.
			fragment._showAccountTimeline(targetUser, false)
			return true
		}

		return false
	}

	/**
	 * Gives null when the row type has no account or the status cannot be loaded. onClickThumbnail
	 * then falls back to the search path for SEARCH rows.
	 */
	private fun getDataTargetUser(data: ListData): Account? {
		val activity = fragment.activity
		when (data.type) {
			ListData.Type.STATUS -> {
				val statusData = data.`as`(StatusListData::class.java)
				val status = statusData.getStatus(activity) ?: return null

				// For a boost, the original post's author is returned rather than the account that
				// boosted it.
				val target = status.reblog ?: status
				return target.account
			}
			ListData.Type.USER     -> {
				val userData = data.`as`(UserListData::class.java)
				return userData.account
			}
			ListData.Type.SEARCH   -> {
				// 検索結果からは取得する
				val searchData = data.`as`(SearchListData::class.java)
				// Null when the search hit has no local status, which sends onClickThumbnail to
				// the remote search.
				return searchData.localStatus?.account
			}
			else                   -> return null
		}
	}

}
