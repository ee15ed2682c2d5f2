package com.zenratia.ui.fragments

import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.zenratia.AppBase
import com.zenratia.ZenraTiaBase
import com.zenratia.MastodonSpec
import com.zenratia.MenuAction
import com.zenratia.MyToolbarListener
import com.zenratia.PaneInfo
import com.zenratia.Stats
import com.zenratia.TPAccount
import com.zenratia.TPConfig
import com.zenratia.db.MyDatabaseUtil
import com.zenratia.presenter.ShowStatusLongClickMenuPresenter
import com.zenratia.ui.adapter.MyRowAdapterForTimeline
import com.zenratia.ui.fragments.data.ListData
import com.zenratia.ui.fragments.data.PagingListData
import com.zenratia.util.AccountListLoadTaskSimple
import com.miderix.mastodon4j.api.Range
import com.miderix.mastodon4j.api.entity.Account
import com.miderix.mastodon4j.api.entity.Attachment
import com.miderix.mastodon4j.api.entity.Status
import java.util.HashSet
import java.util.LinkedList
import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.MyAsyncTask
import jp.quasatro.util.MyLog
import jp.quasatro.util.StringUtil

open class TimelineFragment : MyFragment()
        , SwipeRefreshLayout.OnRefreshListener, MyToolbarListener {

	var mSwipeRefreshLayout: SwipeRefreshLayout? = null

	var mRecyclerView: RecyclerView? = null
	var mAdapter: MyRowAdapterForTimeline? = null

	var mDBLoadTaskRunning = false
	var mStatusList: LinkedList<ListData>? = LinkedList()

	var mLoadedIdSet = HashSet<Long>()

	open var unreadCount = -1

	var mShowFirstRTOnlyMode = false

	// 画像のみ表示モード
	var mImageOnlyMode = false

	var mCurrentDialog: MyAlertDialog? = null

	// region ステータスリスト
	/**
	 * ステータスクリックメニュー

	 * @param target
	 */
	fun onListItemStatusClickLogic(status: Status?, target: View?, i: Int) {
		if (status == null) {
			return
		}

		val baseStatus: Status?
		if (status.reblog != null) {
			baseStatus = status.reblog
		} else {
			baseStatus = status
		}

		val sender = baseStatus!!.account

		onListItemStatusClickLogic(target, status, baseStatus, sender)
	}

	fun onListItemStatusClickLogic(target: View?, status: Status?, baseStatus: Status?, sender: Account?) {
		StatusClickMenuGenerator(this).show(status, baseStatus, sender)
	}

	fun onListItemStatusLongClickLogic(target: View?, status: Status?): Boolean {
		return ShowStatusLongClickMenuPresenter(this).show(status)
	}

	/**
	 * 画像/動画表示
	 */
	fun openImageOrMovieUrl(idx_target: Int, statusNullable: Attachment?
							, urlList: List<Attachment>?) {
		val act = zenraTiaActivity
		if (act != null) {
			FragmentUtil.openImageOrMovieUrl(activity
					, idx_target, statusNullable, urlList
					, object : FragmentUtil.OpenMovieUrlByJudgeResultListener {
				override fun openInternalBrowser(movieUrl: String, url: String) {
					act.openInternalBrowser(movieUrl, url)
				}

				override fun openTweetOrExternalBrowser(url: String) {

					// ツイートメッセージページかチェック
					val tweetId: String? = StringUtil.extractMatch("https?://twitter.com/[^/]+/status/([0-9]+)$", url, null)

					if (tweetId != null) {
						// ツイートリンクの場合はツイートを開く
						val intent: Intent = ZenraTiaBase.createIntent(act, 2, mPaneInfo!!.accountId)
						intent.putExtra("TARGET_DATA", tweetId)
						act.startActivity(intent)

					} else {
						// 外部ブラウザを開く
						act.openExternalBrowser(url)
					}
				}
			})
		}
	}
	// endregion

	// region リスト関係
	/**
	 * リストの最後尾にあるダミー・スペーサーを削除する。
	 */
	fun removeLastDummySpacer() {
		if (mStatusList!!.size < 1) {
			// リスト要素なし
			return
		}

		if (mStatusList!!.last.type !== ListData.Type.DUMMY_SPACER) {
			return // スペーサーなし
		}

		MyLog.debug("removed last dummy spacer[" + mStatusList!!.last.id + "]")
		mStatusList!!.removeLast()
	}

	/**
	 * リストの最後尾にあるダミー・スペーサーとページャを削除する。
	 */
	fun removeLastDummySpacerAndPager() {
		removeLastDummySpacer()

		// Check again, because removing the spacer may have emptied the list.
		if (mStatusList!!.size < 1) {
			// リスト要素なし
			return
		}

		val item = mStatusList!!.last
		// Only a last item whose type ordinal is in this set is treated as a pager and removed;
		// any other item stays.
		when (item.type?.ordinal) {
			// Pager
			1, 2, 3, 4, 7, 9 -> {}
			else -> return
		}

		val id = item.id
		val recordId = item.recordId
		// Only a non-negative recordId has a tab_record row to delete; otherwise the item is only
		// dropped from the list.
		if (recordId >= 0) {
			// DB上のデータを消しておく
			object : MyAsyncTask<Void, Void, Void>() {

				override fun doInBackground(vararg params: Void): Void? {

					// The database row is deleted on a background thread after this pause, while
					// the list entry below is removed at once without waiting for it.
					SystemClock.sleep(200)

					val start = System.currentTimeMillis()
					val db: SQLiteDatabase? = MyDatabaseUtil.getWritableDatabaseWithRetry(activity)
					if (db != null) {
						Stats.sDBAccessingCount++
						val count = db.delete("tab_record", "rid=?", arrayOf(recordId.toString() + ""))
						Stats.incClosedDBAccessCount()
						MyLog.debugElapsed("removeLastDummySpacerAndPager: delete pager item from db [" + id + "][" + count + "]"
								+ ", [{elapsed}ms]", start)
					}

					return null
				}
			}.parallelExecute()
		}

		// List上から消す
		MyLog.debug("delete pager item[" + id + "]")
		mStatusList!!.removeLast()
	}

	/**
	 * リストの最後尾にページャを設置し直す
	 */
	fun resetLastPager() {
		val activity = activity ?: return

		removeLastDummySpacerAndPager()

		// An empty list gets a pager with no id bounds and the configured count.
		if (mStatusList!!.size == 0) {
			MyLog.debug("単純ロードページャ追加")
			val tweetGetCount = TPConfig.getTweetGetCount(activity)
			mStatusList!!.add(PagingListData(Range(null, null, tweetGetCount)))
		} else {
			val lastData = mStatusList!!.last
			// A pager is appended only after an item of type ordinal 0 or 10; any other last item
			// gets no pager.
			when (lastData.type?.ordinal) {
				0, 10 -> {
					// 種別 10 は取得件数に上限がある
					var tweetGetCount = if (lastData.type?.ordinal != 10) {
						TPConfig.getTweetGetCount(activity)
					} else {
						Math.min(TPConfig.getTweetGetCount(activity), MastodonSpec.Notifications_Limit_Max)
					}
					// The increment comes after the cap, so a type 10 request asks for one more
					// than the cap; for example, a setting of 100 and a cap of 40 gives 41.
					tweetGetCount++

					val id = lastData.id
					MyLog.debug("末尾に過去データロード用ページャ追加, maxId[" + id + "]")
					// The last item's id goes in the first Range slot, which the log labels maxId.
					mStatusList!!.add(PagingListData(Range(id, null, tweetGetCount)))
				}
			}
		}
	}
	// endregion

	override fun onLongClickToolbarSearchButton(): Boolean {
		return false
	}

	override fun onLongClickToolbarUpdateButton(): Boolean {
		// フルリロード
		var consumed: Boolean
		// A long press while a task is running cancels it instead of forcing a reload.
		if (mCurrentTask != null) {
			doCancelTask()

			consumed = true
		} else {
			MyLog.info("** onLongClickToolbarUpdateButton: リロードボタン長押しによる完全リロード開始")
			consumed = doForceReload()
		}
		return consumed
	}

	fun safeCloseCurrentDialog() {
		if (mCurrentDialog != null) {
			mCurrentDialog!!.dismiss()
		}
	}

	override fun onRefresh() {
		MyLog.info("** TimelineFragment.onRefresh [" + mPaneTitle + "]")

		// Activityが無いときはリロードしない
		val activity = activity ?: return

		// 特定のペインタイプではリロードしない
		when (mPaneInfo!!.type?.ordinal) {
			// Panes with these type ordinals never reload on a swipe.
			9, 10, 11, 12, 13, 16, 18
			-> return
		}

		doLoadStatus(activity)
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		MyLog.info("TimelineFragment.onCreate [" + mPaneTitle + "]")

		if (PaneInfo.isFirstRTOnlyModeAvailable(paneType)) {
			// 設定値を復帰する
			val sp = TPConfig.getSharedPreferences(activity)
			mShowFirstRTOnlyMode = sp.getBoolean("ShowFirstRTOnlyMode", false)
		}
	}

	override fun onDestroy() {
		MyLog.info("TimelineFragment.onDestroy [" + mPaneTitle + "], " + "mStatusList[" + statusListSize + "]")

		// スクロールリスナーを破棄する
		mRecyclerView?.clearOnScrollListeners()

		super.onDestroy()
	}

	override fun onStart() {
		MyLog.infoElapsed("[{elapsed}ms] stopped[" + mStopped + "], [" + mPaneTitle + "], "
				+ "mStatusList[" + statusListSize + "]", AppBase.sStartedAt)

		// mStopped is read now, before super.onStart, so the delayed resume logic sees the value
		// from before this start.
		val resume = mStopped
		mHandler.postDelayed(object : Runnable {
			override fun run() {
				doResumeLogic(resume)
			}
		}, 10L)

		super.onStart()
	}

	override fun onStop() {
		super.onStop()
		MyLog.infoElapsed("[{elapsed}ms] [$mPaneTitle], mStatusList[$statusListSize]", AppBase.sStartedAt)

		doSaveScrollInfo(true)

		// Adapterからも参照の無いようにする
		mAdapter = null

		MyLog.debug(": バックグラウンドになるのでローディング表示を戻す")
		setSwipeRefreshLayoutRefreshing(false)
	}

	/**
	 * This is a test-and-set that returns false if a load is already flagged; the flag is never
	 * cleared here.
	 */
	fun setDBLoadTaskRunningFlag(): Boolean {
		if (mDBLoadTaskRunning) {
			return false
		}
		mDBLoadTaskRunning = true
		return true
	}

	fun setSwipeRefreshLayoutRefreshing(show: Boolean) {
		mSwipeRefreshLayout?.isRefreshing = show
	}

	/**
	 * ステータスを削除する。
	 *
	 * @param statusId 削除するステータスのID
	 */
	fun removeStatus(statusId: Long) {
		// Only the first matching status is removed; returning right away keeps the loop from
		// running over the shifted indices, and the same index is passed to the adapter.
		for (i in mStatusList!!.indices) {
			val data = mStatusList!![i]
			if (data.type === ListData.Type.STATUS && data.id == statusId) {
				mStatusList!!.removeAt(i)

				// ロード済みIDからも削除する
				mLoadedIdSet.remove(statusId)

				// 画面更新
				mAdapter?.notifyItemRemoved(i)

				MyLog.info("removeStatus, removed[$statusId], at[$i]")
				return
			}
		}
	}

	fun scrollToTopOrReload() {
		if (mSwipeRefreshLayout == null) {
			return
		}

		// A reload starts only when scrollToTop returns false.
		if (!scrollToTop()) {
			MyLog.info("** scrollToTopOrReload: リロード開始")
			doReload()
		}
	}

	// 起動処理
	fun setupDelayed() {
		val start = System.currentTimeMillis()
		MyLog.info("setupDelayed: start ----------------------------------------")
		MyLog.debugElapsed("startupseq[{elapsed}ms] TimelineFragment.setupDelayed start", AppBase.sStartedAt)

		setupListViewTouchListenerForPinchInOutAndSaveTouchPosition(mRecyclerView!!)

		MyLog.debugElapsed("startupseq[{elapsed}ms] pinch in/out setuped", AppBase.sStartedAt)

		// If auto-hide setup throws, setup stops here and no scroll listener is added.
		try {

			initBottomToolbarAutoHide()

		} catch (e: IllegalStateException) {
			MyLog.logException(e)
			return
		}


		// AutoPagerize
		if (TPConfig.autoHideBottomToolbar) {
			mRecyclerView!!.addOnScrollListener(MyScrollListenerWithAutoPagerToolbarAutoHide())
		} else {
			mRecyclerView!!.addOnScrollListener(MyScrollListenerWithAutoPager())
		}
		MyLog.debugElapsed("startupseq[{elapsed}ms] set auto pager", AppBase.sStartedAt)

		MyLog.debugElapsed("setupDelayed: end ---------------------------------------- [{elapsed}ms] [" + mPaneTitle + "]", start)
		MyLog.traceElapsed("startupseq[{elapsed}ms] TimelineFragment.setupDelayed end [" + mPositionInViewPager + "][" + mPaneTitle + "]", AppBase.sStartedAt)
	}

	fun showNotImplementedToast() {
		Toast.makeText(activity, "まだ実装されておりません", Toast.LENGTH_SHORT).show()
	}

	fun showAccountSelectMenu(status: Status?, act: MenuAction?) {

		AccountListLoadTaskSimple(activity
				, tabAccountScreenName!!, tabAccountInstance!!, null
				, object : AccountListLoadTaskSimple.OnAccountSelectedListener {
			override fun onSelected(account: TPAccount?) {
				if (act != null) {
					// Ordinals 12 and 19 are the only actions handled; any other action and a null
					// action do nothing.
					when (act.ordinal) {
						12 -> doStartRetweet(status, account)
						19 -> doStartAddFavorite(status, account)
						else -> {
						}
					}
				}
			}
		}).parallelExecute()
	}

	companion object {
	}
}
