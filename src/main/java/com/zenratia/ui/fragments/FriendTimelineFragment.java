/*
 * Loads and shows a paged list of accounts for a pane: follows, followers, blocks, or the users
 * who boosted or favourited a status. The first load starts half a second after the activity is
 * created and goes through onRefresh, which builds a FriendLoadTask for the first page.
 * reflectNewUserDataToList takes a loaded page, appends accounts not seen before, decides whether
 * a "read more" pager row follows, then redraws and restores the scroll position. startPager loads
 * the next page from a pager row's range, but only while mCurrentTask is unset. mLoadedIdSet is
 * kept across loads so that an account is listed once.
 */
package com.zenratia.ui.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zenratia.AppBase;
import com.zenratia.MyToolbarListener;
import com.zenratia.R;
import com.zenratia.TPConfig;
import com.zenratia.ui.RecyclerViewUtil;
import com.zenratia.ui.fragments.data.ListData;
import com.zenratia.ui.fragments.data.PagingListData;
import com.zenratia.ui.fragments.data.RetweetUserListData;
import com.zenratia.ui.fragments.data.UserListData;
import com.zenratia.ui.fragments.task.FriendLoadTask;
import com.miderix.mastodon4j.api.Pageable;
import com.miderix.mastodon4j.api.Range;
import com.miderix.mastodon4j.api.entity.Account;
import com.miderix.mastodon4j.api.entity.Status;

import java.util.List;

import jp.quasatro.util.MyLog;

/**
 * フォロー／フォロワー画面
 */
public class FriendTimelineFragment extends TimelineFragment
		implements SwipeRefreshLayout.OnRefreshListener, MyToolbarListener {

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		MyLog.d("[" + mPaneTitle + "], mStatusList[" + getStatusListSize() + "]");

		super.onActivityCreated(savedInstanceState);

		// 情報を取得(遅延読み込み)
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				doReload();
			}
		}, 500);

		MyLog.p(
				"startupseq[{elapsed}ms] FriendTimelineFragment.onActivityCreated done"
						+ " [" + mPositionInViewPager + "]"
						+ "[" + mPaneTitle + "]"
				, AppBase.sStartedAt);
	}

	@Override
	public boolean onListItemLongClickLogic(ListData listData, View v, final int position) {

		// Returning false leaves the long click unconsumed during a pinch gesture.
		if(mMultiTouchZoomingFlag) {
			// ピンチイン／アウトを検知した場合は終了
			return false;
		}

		MyLog.d("[" + listData.type + "][" + listData.getId() + "][" + listData.getRecordId() + "]");

		final Account account;
		// Only USER and RT_USER rows carry an Account; every other row type goes to the parent
		// class.
		switch(listData.type) {
			case USER:
				account = ((UserListData)listData).account;
				break;

			case RT_USER:
				account = ((RetweetUserListData)listData).account;
				break;

			default: {
				// 親クラスで処理
				return super.onListItemLongClickLogic(listData, v, position);
			}
		}

		return onListItemUserLongClickLogic(account, v, position);
	}

	private boolean onListItemUserLongClickLogic(final Account account, View v, final int position) {
		// Returns true, so a long click on an account row counts as handled with no further
		// action.
		return true;
	}

	//
	// アップデートボタン／プルダウンで更新
	//
	@Override
	public void onRefresh() {

		MyLog.b("FriendTimelineFragment.onRefresh [" + mPaneTitle + "]");

		final FragmentActivity activity = getActivity();
		// The fragment may already be detached when a refresh fires, and the task needs the
		// activity.
		if(activity == null) {
			return;
		}

		// 表示に必要な分のユーザを取得する
		int count = TPConfig.getTweetGetCount(activity);

		//--------------------------------------------------
		// データ取得
		//--------------------------------------------------
		final FriendLoadTask currentTask;
		switch(mPaneInfo.type) {
			case FOLLOW:
			case FOLLOWER:
			case BLOCKS:
			{
				// No since id and no max id means the first page, holding up to count accounts.
				currentTask = new FriendLoadTask(FriendTimelineFragment.this, new Range(null, null, count));
				break;
			}

			case RT_USERS:
			case FAV_USERS:
			{
				// Falls back to -1 when the pane has no STATUS_ID parameter, and that id then
				// finds nothing in the cache.
				long status_id = mPaneInfo.getParamAsLong("STATUS_ID", -1L );
				MyLog.b("loadInitialRetweetedUsers ["+ status_id +"]");
				{
					Status status = AppBase.sStatusCache.get(status_id);
					// Without the cached status the pane cannot be shown, so it shows a failure
					// toast and closes the hosting activity.
					if( status == null ) {
						MyLog.g( "loadInitialRetweetedUsers: no status" );
						android.widget.Toast.makeText(
								getActivity(),
								R.string.common_failed_message,
								Toast.LENGTH_SHORT
						).show();
						getActivity().finish();
						return;
					}
				}

				// The status is only checked; the request is the same first-page range as for
				// follows.
				currentTask = new FriendLoadTask(FriendTimelineFragment.this, new Range(null, null, count));
				break;
			}

			// Other pane types start no load.
			default: {
				return;
			}
		}
		currentTask.parallelExecute();
		// startPager checks this field to refuse a second load while this one runs.
		mCurrentTask = currentTask;
	}

	/**
	 * リスト追加処理
	 *
	 * @param newItems 追加するリスト
	 * @param insertIndex 挿入位置
	 * @return 重複数
	 */
	private int _appendToStatusList(final List<Account> newItems, int insertIndex) {
		int dupCount = 0;
		if (newItems.size() >= 1) {
			for (Account account : newItems) {
				// An id already in mLoadedIdSet is skipped without moving insertIndex. For
				// example, inserting [A, B, C] at index 5 with B already loaded puts A at 5 and C
				// at 6, and the method returns 1.
				if (mLoadedIdSet.contains(account.getId())) {
					// 重複
					MyLog.d("重複:" + account.getAcct());
					dupCount++;
				} else {
					mStatusList.add(insertIndex, new UserListData(account));
					mLoadedIdSet.add(account.getId());
					insertIndex++;
				}
			}
		}

		return dupCount;
	}

	//==================================================
	// 取得処理
	//==================================================

	/**
	 * 指定ユーザリストをリストに読み込む
	 */
	public synchronized void reflectNewUserDataToList(final Pageable<Account> newData, final Range nextRange) {

		if (mAdapter == null) {
			MyLog.w("mAdapter is null");
			return;
		}

		//--------------------------------------------------
		// データなし
		//--------------------------------------------------
		if (newData == null) {
			// もっと前を読む処理を解除
			setAllPagerObjectsNotLoading(ListData.Type.CURSOR);
			return;
		}

		//--------------------------------------------------
		// スクロール位置の取得
		//--------------------------------------------------
		RecyclerViewUtil.ScrollInfo info = RecyclerViewUtil.getScrollInfo(mRecyclerView);
		// This is the reference time for the elapsed values in the logs below.
		long start = System.currentTimeMillis();

		// リストから最後のpagerを外す
		removeLastDummySpacerAndPager();
		MyLog.e("remove last pager: elapsed[{elapsed}ms]", start);

		// New rows go at the current end, which is past the last account because the pager has
		// just been removed.
		int lastTopTimelineIndex = mStatusList.size();

		final List<Account> newItems = newData.getPart();

		// 重複チェックしながら集合に追加する
		int dupCount = _appendToStatusList(newItems, lastTopTimelineIndex);

		MyLog.e("loaded: new[" + newItems.size() + "] size[" + mStatusList.size() + "][" + dupCount + "] elapsed[{elapsed}ms]", start);

		// Example with a limit of 20: a first page or a max-id page of 12 accounts leaves no pager
		// row. A full page of 20 gets a new pager only if the response has a link.
		if (nextRange == null) {

			// 処理しない
			MyLog.w("ページャ生成処理スキップ");

		} else if (nextRange.getSinceId() == null
				&& nextRange.getMaxId() != null
				&& newItems.size() < nextRange.getLimit()) {
			//--------------------------------------------------
			// もっと過去の取得で一定数に満たなかったので「もっと読む」項目を追加しない
			//--------------------------------------------------
			MyLog.b("末尾への追加で件数が足りないのでページャを作らない result["
					+ newItems.size() + "], request-count[" + nextRange.getLimit() + "]");

			// リストからpagerを外す
			removeLastDummySpacerAndPager();

		} else if (nextRange.getSinceId() == null
				&& nextRange.getMaxId() == null
				&& newItems.size() < nextRange.getLimit()) {
			//--------------------------------------------------
			// 通常ロードで一定数に満たなかったので次ページなしとみなして、「もっと読む」項目を追加しない
			//--------------------------------------------------
			MyLog.b("通常ロードで件数が足りないので(次ページがないとみなし)ページャを作らない");

			// リストからpagerを外す
			removeLastDummySpacerAndPager();

		} else {
			//--------------------------------------------------
			//「もっと読む」項目の再生成
			//--------------------------------------------------

			MyLog.b("ページャ再生成");

			// The next range is built from the response's link, keeping the same limit. Without a
			// link, no pager is added even after a full page.
			if (newData.getLink() != null) {
				Range nextRange1 = newData.nextRange(nextRange.getLimit());

				// 末端に Pager を追加する
				mStatusList.add(new PagingListData(nextRange1));
			}
		}

		MyLog.e("paging updated: elapsed[{elapsed}ms]", start);

		//--------------------------------------------------
		// 描画更新
		//--------------------------------------------------

		// 末尾にダミースペーサを追加する
		addDummySpacer();

		if (mAdapter != null) {
			// 重複パターンもあるので、ここでは範囲指定しない
			mAdapter.notifyDataSetChanged();
		}

		//--------------------------------------------------
		// スクロール位置の復旧
		//--------------------------------------------------
		RecyclerViewUtil.restoreScrollPos(getActivity(), mRecyclerView, info);
		MyLog.e("restored scroll pos elapsed[{elapsed}ms]", start);
	}

	//--------------------------------------------------
	//「次ページ」ロード処理
	//--------------------------------------------------

	@Override
	public void startPager(final PagingListData pager, final int oldCount) {
		MyLog.d("startPager: [" + mPaneTitle + "]"
				+ ", maxId[" + pager.range.getMaxId() + "]"
				+ ", since[" + pager.range.getSinceId() + "]"
				+ ", count[" + pager.range.getLimit() + "]");


		// 既に別タスク実行中の場合は中断
		if (mCurrentTask != null) {
			// Only one load may run at a time. The pager is left as it is, so the user can tap it
			// again later.
			android.widget.Toast.makeText(
					getActivity(),
					R.string.already_task_running,
					Toast.LENGTH_SHORT
			).show();
			return;
		}

		//--------------------------------------------------
		// タスク呼び出し
		//--------------------------------------------------
		final FriendLoadTask currentTask = new FriendLoadTask(this, pager.range);
		// After the task starts, the pager is marked as loading and the row at oldCount is redrawn
		// so that it shows the loading state.
		currentTask.parallelExecute();
		mCurrentTask = currentTask;

		// ボタン使用不可
		pager.pagerLoading = true;

		// 表示更新
		myNotifyItemChanged(oldCount);
	}
}
