/*
 * Receives the search task's result for a tapped icon. A found status is stored as the search
 * data's local status and its account timeline is opened. A null result only logs a warning.
 */
package com.zenratia.ui.fragments

import com.zenratia.ui.fragments.data.SearchListData
import com.zenratia.ui.fragments.task.MastodonTootSearchTask
import com.miderix.mastodon4j.api.entity.Status

import jp.quasatro.util.MyLog

// 検索結果のアイコンタップ時：ローカルのトゥートを取得してからアカウントタイムラインを開く
internal class OnClickThumbnailCallback(private val listener: TimelineRowClickListener, private val searchData: SearchListData) : MastodonTootSearchTask.OnLoadedLogicListener {
	override fun onLoaded(status: Status?) {
		if (status == null) {
			MyLog.w("no result")
		} else {
			searchData.localStatus = status
			listener.fragment._showAccountTimeline(status.account, true)
		}
	}
}
