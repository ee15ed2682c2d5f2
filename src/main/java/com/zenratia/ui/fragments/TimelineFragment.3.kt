package com.zenratia.ui.fragments

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.atermenji.android.iconicdroid.icon.EntypoIcon
import com.atermenji.android.iconicdroid.icon.FontAwesomeIcon
import com.zenratia.MenuAction
import com.zenratia.MyToolbarListener
import com.zenratia.R
import com.zenratia.TPConfig
import com.zenratia.domain.PaneType
import com.zenratia.ui.ImageLoadDumpTask
import com.zenratia.ui.adapter.MyRowAdapterForTimeline
import com.zenratia.ui.fragments.data.ListData
import com.zenratia.ui.fragments.data.StatusListData
import com.zenratia.ui.fragments.task.FollowOrUnfollowTask
import com.zenratia.util.actualType
import com.zenratia.util.actualUrl
import com.zenratia.util.TPUtil
import com.miderix.mastodon4j.api.entity.Account
import com.miderix.mastodon4j.api.entity.Attachment
import com.miderix.mastodon4j.api.entity.Status
import java.util.ArrayList
import java.util.LinkedList
import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.IconAlertDialogUtil
import jp.quasatro.util.IconAlertDialogUtil.IconItem
import jp.quasatro.util.IconUtil
import jp.quasatro.util.MyLog
import jp.quasatro.util.StringUtil
import jp.quasatro.util.TkUtil
import permissions.dispatcher.PermissionRequest

open class TimelineFragment : MyFragment(), SwipeRefreshLayout.OnRefreshListener, MyToolbarListener {

	// Views
	@JvmField
	var mSwipeRefreshLayout: SwipeRefreshLayout? = null
	// RecyclerView
	@JvmField
	var mRecyclerView: RecyclerView? = null

	@JvmField
	var mAdapter: MyRowAdapterForTimeline? = null

	@JvmField
	var mCurrentDialog: MyAlertDialog? = null

	@JvmField
	var mStatusList: LinkedList<ListData>? = LinkedList<ListData>()

	/**
	 * Shows the user menu for account, which must not be null. Each entry is a pair added at the
	 * same index of items and actions.
	 */
	fun onListItemUserClickLogic(account: Account?) {

		val activity = activity
		var builder: AlertDialog.Builder? = null
		var builder2: android.app.AlertDialog.Builder? = null
		// Exactly one of the two builders is created; every later step uses whichever one is
		// non-null.
		if (MyAlertDialog.useFrameworkDialog) {
			builder2 = android.app.AlertDialog.Builder(activity)
		} else {
			builder = AlertDialog.Builder(activity)
		}
		val title = "@" + account!!.acct
		if (builder2 != null) {
			builder2.setTitle(title)
		} else {
			builder!!.setTitle(title)
		}


		val items = ArrayList<IconItem>()
		val actions = ArrayList<MenuAction>()
		val activity2 = requireActivity()
		val listClickMenuManager = ListItemClickMenuManager(this)
		listClickMenuManager.addUserMenu(
			activity2,
			items,
			actions,
			account,
			listClickMenuManager.userMenuRightIconClickListener
		)

		// Only a BLOCKS pane gets the extra unblock entry; other pane types add nothing here.
		when (mPaneInfo!!.type) {
			PaneType.BLOCKS -> {
				// 「ブロック解除」
				items.add(
					IconUtil.createColoredIconItem(
						activity2,
						R.string.menu_delete_from_block_list,
						EntypoIcon.BLOCK,
						TPConfig.funcColorTwitterActionDelete
					)
				)
				actions.add(MenuAction.DestroyBlockUser)
			}
		}

		// 「ブラウザで開く」
		items.add(IconUtil.createColoredIconItem(activity2, R.string.browser_open_browser_button, EntypoIcon.GLOBE, TPConfig.funcColorShare))
		actions.add(MenuAction.OpenBrowser)

		// 「色」
		items.add(createColorLabelItem(tabAccountInstance, account.id))
		actions.add(MenuAction.SetColorLabel)

		
		// 選択肢を選んだ
		val actionListener = object: DialogInterface.OnClickListener {
			override fun onClick(dialog: DialogInterface, which: Int) {
				// which is an index into items, so it only picks the right action while items and
				// actions are appended in lockstep.
				when (actions[which]) {
					MenuAction.SetColorLabel -> {
						zenraTiaActivity!!.showColorLabelSetting(tabAccountInstance, account)
					}

					MenuAction.UserOpenTimeline -> {
						_showAccountTimeline(account, false)
					}

					MenuAction.OpenBrowser -> {
						doOpenUserUrlByExternalBrowser(account)
					}

					MenuAction.DestroyBlockUser -> {
						confirmDestroyBlock(account)
					}

					else             -> {}
				}

				// The dialog closes after any choice, including actions with no branch here.
				safeCloseCurrentDialog()
			}
		}
		val adapter = IconAlertDialogUtil.createAdapter(activity2, items, actionListener)
		if (builder2 != null) {
			builder2.setAdapter(adapter, actionListener)
		} else {
			builder!!.setAdapter(adapter, actionListener)
		}

		val listDialog = if (builder2 != null) MyAlertDialog(builder2.create()) else MyAlertDialog(
			builder!!.create()
		)
		listDialog.show()
		// Kept so that safeCloseCurrentDialog can close this dialog later.
		mCurrentDialog = listDialog
	}


	override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)

	}

	fun onTextViewSingleTapURL(url: String, position: Int){
		MyLog.d("url[$url], position[$position]")

		val adapter = mAdapter
		if (adapter == null) {
			MyLog.w("mAdapter is null")
			return
		}

		// The position can be stale or point at a non-status row. In that case, or when nothing
		// handles the URL, it opens in the external browser.
		if (position in 0 until adapter.items.size) {
			val listData = adapter.items[position]
			if (listData.type == ListData.Type.STATUS) {
				val status: Status? = listData.`as`(StatusListData::class.java).getStatus(activity)
				if (status != null) {
					// For a boost, the tapped text belongs to the boosted status, so URLs are
					// matched against that one.
					val targetStatus = status.reblog ?: status

					if (_treatSingleTapUrl(url, targetStatus)) {
						return
					}
				}
			}
		}

		// 外部ブラウザで開く
		MyLog.d("該当しなかったので外部ブラウザを開く")
		zenraTiaActivity!!.openExternalBrowser(url)
	}

	fun saveImageOrVideo(attachment: Attachment, status: Status?) {
		// Storage permission flow. The callbacks handle the rationale, denial, "never ask again"
		// and, last, the granted case that does the save.
		StringUtil.requestPermissionsWithRationale(
			this,
			arrayOf("android.permission.WRITE_EXTERNAL_STORAGE"),
			{ request: PermissionRequest ->
				MyLog.i("rationale storage permission")
				val activity = activity
				var builder: AlertDialog.Builder? = null
				var builder2: android.app.AlertDialog.Builder? = null
				if (MyAlertDialog.useFrameworkDialog) {
					builder2 = android.app.AlertDialog.Builder(activity)
				} else {
					builder = AlertDialog.Builder(activity)
				}
				if (builder2 != null) {
					builder2.setMessage(com.zenratia.R.string.require_storage_permission)
				} else {
					builder!!.setMessage(com.zenratia.R.string.require_storage_permission)
				}

				// OK and Cancel continue or drop the pending permission request.
				val rationaleOkListener = RationaleOkListener(request)

				if (builder2 != null) {
					builder2.setPositiveButton(com.zenratia.R.string.common_ok, rationaleOkListener)
				} else {
					builder!!.setPositiveButton(com.zenratia.R.string.common_ok, rationaleOkListener)
				}

				val rationaleCancelListener = RationaleCancelListener(request)

				if (builder2 != null) {
					builder2.setNegativeButton(com.zenratia.R.string.common_cancel, rationaleCancelListener)
				} else {
					builder!!.setNegativeButton(com.zenratia.R.string.common_cancel, rationaleCancelListener)
				}

				if (builder2 != null) {
					builder2.show()
				} else {
					builder!!.show()
				}
			},
			SaveImageOrVideoDeniedListener,
			SaveImageOrVideoNeverAskAgainListener(this),
			{
				val activity = activity
				// "gifv" and "video" go through the video saver. Any other type is saved as an
				// image from its actual URL.
				when (attachment.actualType()) {
					"gifv", "video" -> {
						ImageLoadDumpTask.startVideoLoadDumpTask(
							activity,
							attachment
						)
					}
					else -> {
						ImageLoadDumpTask.startImageLoadDumpTask(
							activity,
							attachment.actualUrl()
						)
					}
				}
			}
		)
	}


	/**
	 * Name entries appear only when account is non-null, and the source entry only when the status
	 * has an application. So the list can shrink to body and URL.
	 */
	fun selectCopyContent(status: Status, account: Account?) {

		val icon = FontAwesomeIcon.COPY
		val activity = requireActivity()
		// Here builder is the framework builder and builder2 the AppCompat one.
		var builder: android.app.AlertDialog.Builder? = null
		var builder2: AlertDialog.Builder? = null
		if (MyAlertDialog.useFrameworkDialog) {
			builder = android.app.AlertDialog.Builder(activity)
		} else {
			builder2 = AlertDialog.Builder(activity)
		}
		if (builder != null) {
			builder.setTitle(R.string.browser_url_confirm_copy)
		} else {
			builder2!!.setTitle(R.string.browser_url_confirm_copy)
		}

		val items = ArrayList<IconItem>()
		val actions = ArrayList<MenuAction>()
		if (account != null) {
			// 表示名
			items.add(IconUtil.createIconItem(activity, account.displayName, icon))
			actions.add(MenuAction.CopyName)

			// スクリーン名
			items.add(IconUtil.createIconItem(activity, "@" + account.acct, icon))
			actions.add(MenuAction.CopyScreenName)
		}

		// 本文
		items.add(IconUtil.createIconItemFromResource(activity, R.string.theme_body, icon))
		actions.add(MenuAction.CopyBody)

		if (account != null) {
			// スクリーン名＋本文
			items.add(IconUtil.createIconItem(activity, "@" + account.acct + ": " + getString(R.string.theme_body), icon))
			actions.add(MenuAction.CopyScreenNameBody)

			// 表示名＋スクリーン名＋本文
			items.add(
				IconUtil.createIconItem(
					activity,
					account.displayName + " @" + account.acct + ": " + getString(R.string.theme_body), icon
				)
			)
			actions.add(MenuAction.CopyNameScreenNameBody)
		}

		// URL
		items.add(IconUtil.createIconItem(activity, "URL", FontAwesomeIcon.LINK))
		actions.add(MenuAction.CopyUrl)

		// Source
		if (status.application != null) {
			val application = status.application!!
			items.add(IconUtil.createIconItem(activity, application.name, EntypoIcon.COG))
			actions.add(MenuAction.CopySource)
		}

		val itemsAdapter = IconAlertDialogUtil.createAdapter(
			activity,
			items
		)

		// The listener receives the same actions list, so its index lines up with the items shown.
		val actionListener = SelectCopyContentListener(actions, account, activity, status)
		if (builder != null) {
			builder.setAdapter(itemsAdapter, actionListener)
		} else {
			builder2!!.setAdapter(itemsAdapter, actionListener)
		}

		val dialog = if (builder != null) MyAlertDialog(builder.create()) else MyAlertDialog(builder2!!.create())
		dialog.show()
	}



	/**
	 * Clears the loading flag on every pager row of the given type, then redraws the whole list.
	 */
	fun setAllPagerObjectsNotLoading(type: ListData.Type) {
		for (listData in mStatusList!!) {
			if (listData.type == type) {
				if (listData.pagerLoading) {
					listData.pagerLoading = false
				}
			}
		}

		val adapter = mAdapter
		adapter?.notifyDataSetChanged()
	}

	/**
	 * v must contain R.id.refresh and R.id.list; otherwise the casts fail.
	 */
	fun setupSwipeRefreshLayoutRecyclerView(v: View) {

		// View検索
		mSwipeRefreshLayout = v.findViewById<View>(R.id.refresh) as SwipeRefreshLayout
		mRecyclerView = v.findViewById<View>(R.id.list) as RecyclerView

		TPUtil.setupRecyclerView(mRecyclerView, this.activity)

		// SwipeRefreshLayout
		mSwipeRefreshLayout!!.isEnabled = TPConfig.enablePullToRefresh
		mSwipeRefreshLayout!!.setColorSchemeResources(
			com.zenratia.R.color.material_green,
			com.zenratia.R.color.material_red,
			com.zenratia.R.color.material_blue,
			com.zenratia.R.color.material_yellow
		)

		val activity = activity
		// The setting is in dp and is converted to pixels, so the pull distance stays the same
		// across screen densities.
		mSwipeRefreshLayout!!.setDistanceToTriggerSync(
			TkUtil.dpToPxInt(
				activity,
				TPConfig.swipeRefreshTriggerDistanceDip
			)
		)
	}


	fun showFollowOrUnfollowConfirmDialog(action: MenuAction, screenName: String) {

		val activity = activity
		val builder = MyAlertDialog.Builder(activity)
		var message: String

		// Any action other than UNFOLLOW is treated as a follow.
		if (action == MenuAction.UNFOLLOW) {
			builder.setTitle(R.string.unfollow_confirm_title)
			message = getString(R.string.unfollow_confirm_message, "@" + screenName)
		} else {
			builder.setTitle(R.string.follow_confirm_title)
			message = getString(R.string.follow_confirm_message, "@" + screenName)
		}

		builder.setMessage(message)
		// The follow or unfollow task starts only on OK; Cancel just closes the dialog.
		builder.setPositiveButton(R.string.common_ok) { dialogInterface, i ->
			FollowOrUnfollowTask(
				this@TimelineFragment,
				screenName,
				action
			).parallelExecute()
		}
		builder.setNegativeButton(R.string.common_cancel, null)

		builder.create().show()
	}

}
