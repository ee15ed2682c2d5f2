/*
 * Runs the screen for writing and sending a Mastodon post, then hands the finished post to
 * TootPostIntentService and closes. onCreate reads the posting account, reply target, draft key
 * and error text from the intent extras, and resolves the screen name. It then builds the
 * reply-context list from in-memory caches and wires up the editor and toolbar buttons. Sending
 * runs myStartTweet, then a 500-character check, then an optional confirm dialog, then
 * startTootService, which saves a draft and passes everything to the service. mReplyData and the
 * three account fields are the state shared by these steps; they survive through instance state
 * and, except the account fields, through drafts.
 */
package com.zenratia.ui.compose

import android.Manifest
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.atermenji.android.iconicdroid.icon.EntypoIcon
import com.atermenji.android.iconicdroid.icon.FontAwesomeIcon
import com.atermenji.android.iconicdroid.icon.Icon
import com.atermenji.android.iconicdroid.icon.IconicIcon
import com.google.android.gms.common.util.DeviceProperties
import com.zenratia.AccountConfig
import com.zenratia.AppBase
import com.zenratia.R
import com.zenratia.TPAccount
import com.zenratia.TPConfig
import com.zenratia.ThemeColor
import com.zenratia.TootPostIntentService
import com.zenratia.ui.MyImageGetterBase
import com.zenratia.ui.MyImageGetterForRowAdapter
import com.zenratia.ui.adapter.MyRowAdapterForTimeline
import com.zenratia.ui.adapter.StatusFormatter
import com.zenratia.ui.fragments.FragmentUtil
import com.zenratia.ui.fragments.data.ListData
import com.zenratia.ui.fragments.data.StatusListData
import com.zenratia.ui.fragments.data.UserListData
import com.zenratia.util.AccountListLoadTaskSimple
import com.zenratia.util.HashTagUtil
import com.zenratia.util.MyMastodonAsyncTask
import com.zenratia.util.TPUtil
import com.miderix.mastodon4j.api.entity.Account
import com.miderix.mastodon4j.api.entity.Status
import com.miderix.mastodon4j.api.entity.Status.Visibility

import java.util.ArrayList
import java.util.LinkedList
import java.util.regex.Pattern

import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.IconAlertDialogUtil.IconItem
import jp.quasatro.util.IconUtil
import jp.quasatro.util.MyLog
import jp.quasatro.util.StringUtil
import jp.quasatro.util.TkUtil

import org.json.JSONObject

/**
 * トゥート投稿画面
 */
class TootComposeActivity : ComposeActivityBase() {

	/**
	 * Handles the Delete button of the hashtag-removal dialog. recentHashtags is the same list the
	 * hashtag menu and its long-click listener hold, so removing an entry here shifts the indices
	 * they see.
	 */
	private class ConfirmRemoveHashtagListener(
		private val recentHashtags: LinkedList<String>,
		private val index: Int,
		private val activity: Activity?,
		private val afterLogic: Runnable
	) : DialogInterface.OnClickListener {

		/**
		 * Saving must come before afterLogic: afterLogic may reopen showHashtagsMenu, and that
		 * menu reloads the tags from preferences. If the order were reversed, the deleted tag
		 * would reappear.
		 */
		override fun onClick(dialog: DialogInterface, which: Int) {

			// 削除
			val hashtag = recentHashtags.removeAt(index)

			MyLog.d("ConfirmRemoveHashtagListener: remove: $index=$hashtag")

			// 保存
			HashTagUtil.saveHashtags(TPConfig.getSharedPreferences(activity), recentHashtags)

			// 表示更新 (保存したリストから開き直す)
			afterLogic.run()

			Toast.makeText(activity, R.string.hashtag_removed, Toast.LENGTH_SHORT).show()
		}
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////
	private var mStatusList: LinkedList<ListData>? = null

	/**
	 * ファイル添付管理
	 */
	@JvmField val mFileAttachDelegate = FileAttachDelegate(this, 4)

	/**
	 * 下書き関連
	 */
	private val mDraftsManager = TweetComposeDraftsManager(this)

	/**
	 * 返信先ツイート
	 */
	@JvmField var mReplyData = ReplyData()

	/**
	 * ツイートするアカウント
	 */
	private var mScreenName: String? = ""
	/**
	 * This is the instance host paired with mAccountId. It is empty until onCreate reads
	 * ACCOUNT_INSTANCE, and switchToOtherAccount stores "" when the chosen account has no instance
	 * name.
	 */
	private var mAccountInstance: String = ""
	/**
	 * -1 means no account. The value is passed to TPConfig.getMyScreenName and to the task that
	 * loads the action-bar icon, and it is sent to the service as ACCOUNT_ID.
	 */
	private var mAccountId: Long = -1


	/**
	 * Mirrors whether R.id.list is shown. The menu toggle flips it, onPrepareOptionsMenu picks the
	 * hide or show title from it, and setupReplyStatusList resets it to true whenever it fills the
	 * list.
	 */
	private var mShowReplyArea = true
	/**
	 * Mirrors the visibility of LinearLayoutForPicture. Only toggleAttachedImageAreaVisibility
	 * changes it, and onPrepareOptionsMenu reads it for the menu title.
	 */
	private var mShowAttachedImageArea = true


	// ///////////////////////////////////////////////////////////////////////////////////////////////////


	// 返信や引用ツイートのURLからアカウント自動選択するモードの
	// アカウント切替確認ダイアログを表示
	private fun showAccountAutoSelectConfirmDialog(accountNew: TPAccount) {

		MyLog.logDebug("ConfirmAutoAccountChange: 返信Statusの返信先アカウントがあるので切替確認")

		//
		val builder_framework = if (MyAlertDialog.useFrameworkDialog) AlertDialog.Builder(this) else null
		// Exactly one of the two builders is non-null, chosen by MyAlertDialog.useFrameworkDialog.
		// Every later step tests builder_framework first, so the !! on the other builder is only
		// reached when that builder exists.
		val builder_alertdialog = if (MyAlertDialog.useFrameworkDialog) null else androidx.appcompat.app.AlertDialog.Builder(this)

		// タイトル
		val title = "@" + this.mScreenName + " -> @" + accountNew.displayName
		// The title shows the move between accounts: current screen name, arrow, new display name,
		// for example "@alice -> @bob".
		if (builder_framework != null) {
			builder_framework.setTitle(title)
		} else {
			builder_alertdialog!!.setTitle(title)
		}

		// メッセージ
		if (builder_framework != null) {
			builder_framework.setMessage(R.string.account_change_confirm)
		} else {
			builder_alertdialog!!.setMessage(R.string.account_change_confirm)
		}

		// OK ボタンが押された時
		val onOK = DialogInterface.OnClickListener { dialog1, which -> switchToOtherAccount(accountNew) }

		// OK switches the posting account through switchToOtherAccount. Cancel has a null
		// listener, so it only closes the dialog.
		if (builder_framework != null) {
			builder_framework.setPositiveButton(R.string.common_ok, onOK)
		} else {
			builder_alertdialog!!.setPositiveButton(R.string.common_ok, onOK)
		}

		// CANCEL ボタンが押された時
		if (builder_framework != null) {
			builder_framework.setNegativeButton(R.string.common_cancel, null)
		} else {
			builder_alertdialog!!.setNegativeButton(R.string.common_cancel, null)
		}

		// The dialog built by whichever builder exists is wrapped in MyAlertDialog so both kinds
		// are shown the same way.
		val dialog = if (builder_framework != null) MyAlertDialog(builder_framework.create()) else MyAlertDialog(builder_alertdialog!!.create())
		dialog.show()
	}

	/**
	 * リスト項目のタップ時にメニューを表示する
	 *
	 * @param status 対象Status
	 * @param account 対象アカウント
	 * @param view 項目のビュー
	 * @param position リスト項目の位置
	 */
	private fun showListItemClickMenu(status: Status, account: Account?, view: View
, position: Int) {

		// An empty name is used when the row has no author; in that case the dialog gets no title
		// at all.
		val userName = account?.acct ?: ""

		//
		val builder_framework = if (MyAlertDialog.useFrameworkDialog) AlertDialog.Builder(this) else null
		val builder_alertdialog = if (MyAlertDialog.useFrameworkDialog) null else androidx.appcompat.app.AlertDialog.Builder(this)

		// タイトル
		if (account != null) {
			// Mention
			val title = "@$userName"

			if (builder_framework != null) {
				builder_framework.setTitle(title)
			} else {
				builder_alertdialog!!.setTitle(title)
			}
		}

		// menuItemList and actions are parallel lists. The index `which` passed to the click
		// listener selects actions[which], so both lists must always be appended together.
		val menuItemList = ArrayList<IconItem>()

		val actions = ArrayList<MenuAction>()

		// This records where the hashtag items begin; it is 0 here because nothing is added before
		// them. which minus this offset indexes tags. For example, with tags [news, live], tapping
		// the second item gives which=1, so tagIndex=1 and " #live" is appended.
		val hashtagStartIndex = menuItemList.size
		val tags = HashTagUtil.getCaseSensitiveTags(status)
		for (tag in tags) {
			menuItemList.add(IconUtil.createIconItem(this, "#${tag.name}", IconicIcon.HASH))
			actions.add(MenuAction.Hashtag)
		}

		// メニュー項目選択時の処理
		val onClickListMenuItem = DialogInterface.OnClickListener { dialog, which ->
			val action = actions[which]

			// Hashtag is the only MenuAction, so every tap ends in the append below.
			when (action) {
				MenuAction.Hashtag -> {
					val tagIndex = which - hashtagStartIndex
					val tag = tags[tagIndex]

					// テキストを追記
					val editBody = findViewById<EditText>(R.id.body_edit)
					// The tag is appended at the end of the body with a leading space, not
					// inserted at the cursor as showHashtagsMenu does.
					editBody.append(" #" + tag.name)
				}
			}
		}

		// A status without hashtags gives an empty menu. Nothing is shown, and the listener built
		// above is never used.
		if (menuItemList.size == 0) {
			MyLog.logDebug("showListItemClickMenu: no items")
			return
		}

		// The list adapter is built from the icon items; the framework and appcompat builders both
		// take it with the same click listener.
		val adapter = DeviceProperties.createAdapter(this, menuItemList)
		if (builder_framework != null) {
			builder_framework.setAdapter(adapter, onClickListMenuItem)
		} else {
			builder_alertdialog!!.setAdapter(adapter, onClickListMenuItem)
		}

		val dialog = if (builder_framework != null) MyAlertDialog(builder_framework.create()) else MyAlertDialog(builder_alertdialog!!.create())
		dialog.show()
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////////////

	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//region toot

	private fun onAfterPictureGotOrTakenForTwitPaneMediaUpload() {

		// Only logs. This is the whole follow-up after an image is picked or taken.
		MyLog.logDebug("onAfterPictureGotOrTakenForTwitPaneMediaUpload")

	}


	/**
	 * When the showTweetConfirmDialog setting is on, a preview dialog asks first; otherwise the
	 * post is sent at once. The caller has already checked the length.
	 */
	fun startTootWithConfirmIfNeeded(commentText: String) {
		if (TPConfig.showTweetConfirmDialog) {
			MyAlertDialog.Builder(this).also {

				val title = getString(R.string.write_view_toot_confirm)

				//メッセージ本文
				var message: String? = commentText


				// A non-empty body is previewed in a scrolling view under the confirm title. An
				// empty body, as in an image-only post, falls back to the activity title with the
				// confirm text as the message.
				if (message?.isNotEmpty() == true) {
					it.setTitle(title)

					// CW用
					if (mReplyData.spoilerEnabled) {
						// The preview puts the CW text first, then an empty line, then the body;
						// for example "CW" and "hi" become "CW", a blank line, "hi". trimIndent
						// removes the indentation the raw string literal adds.
						val spoilerEdit = findViewById<EditText>(R.id.spoiler_edit)
						val spoilerText = spoilerEdit.text.toString()
						if (spoilerText.isNotEmpty()) {
							message = """
                            $spoilerText

                            $message
                            """.trimIndent()
						}
					}

					// スクロールするメッセージビューを作成してダイアログに設定
					val tvMessage = TextView(this)
					// Custom emoji are drawn through setPreviewBodyTextToTextViewWithEmojiSupport.
					// The ScrollView lets a long body fit inside the dialog.
					setPreviewBodyTextToTextViewWithEmojiSupport(tvMessage, message)
					val sv = ScrollView(this)
					sv.addView(tvMessage)
					it.setView(sv)
				} else  {
					it.setTitle(R.string.write_view_activity_title)
					it.setMessage(title)
				}

				// アイコン
				if (mCurrentAccountIconDrawable != null) {
					// The icon is set only once the account icon drawable has loaded; until then
					// the dialog has none.
					it.setIcon(mCurrentAccountIconDrawable)
				}

				//YESを選択時のイベント処理
				it.setPositiveButton(R.string.common_yes, { dialog, which -> startTootService() })

				//NOを選択時のイベント処理
				it.setNeutralButton(R.string.common_no, null)
				// No is a neutral button with no listener, so it just closes the dialog and leaves
				// the text as it is.
				it.show()
			}
		} else {
			// With the confirm setting off, a tap on the send button posts at once.
			startTootService()
		}
	}

	/**
	 * Reads the body and CW text, saves a draft to get its key, and collects the image paths. It
	 * then starts TootPostIntentService with all of these in extras, optionally stores live-mode
	 * hashtags, and finishes with RESULT_OK without waiting for the service.
	 */
	private fun startTootService() {

		// 入力内容取得
		val editBody = findViewById<EditText>(R.id.body_edit)
		val body = editBody.text.toString()
		MyLog.logInfo("input text : body[$body]")

		// CWテキスト取得
		val spoilerEdit = findViewById<EditText>(R.id.spoiler_edit)
		// The CW text is read even when CW is off; the check below decides whether it is sent.
		val spoilerText = spoilerEdit.text.toString()
		MyLog.logInfo("spoiler text : [$spoilerText]")

		// 下書き保存
		val draftKey = mDraftsManager.saveToDraft()

		// 添付画像のパス
		val picture_paths = mFileAttachDelegate.makeImagePaths()

		// startService
		run {
			// The draft key goes out as DRAFT_KEY; onCreate can later bring a draft back through
			// RESTORE_DRAFT_KEY.
			val intent = Intent(this, TootPostIntentService::class.java)
			intent.putExtra("DRAFT_KEY", draftKey)
			intent.putExtra("SCREEN_NAME", this.mScreenName)
			intent.putExtra("ACCOUNT_ID", this.mAccountId)
			intent.putExtra("ACCOUNT_INSTANCE", this.mAccountInstance)
			intent.putExtra("TEXT", body)
			intent.putExtra("IMAGE_PATHS", picture_paths)
			// This is -1 when the post is not a reply, the default that ReplyData.loadFromExtras
			// uses.
			intent.putExtra("IN_REPLY_TO_STATUS_ID", mReplyData.inReplyToStatusId)

			// CW counts only when it is enabled and its text is non-empty, and then SENSITIVE is
			// forced to true. With CW enabled but blank, no SPOILER_TEXT is sent and the user's
			// sensitive flag is used instead.
			if (mReplyData.spoilerEnabled && spoilerText.isNotEmpty()) {
				intent.putExtra("SPOILER_TEXT", spoilerText)
				intent.putExtra("SENSITIVE", true) // spoiler指定ならsensitive指定も付ける
			} else {
				intent.putExtra("SENSITIVE", mReplyData.sensitive)
			}

			// The Visibility enum goes through the Serializable overload of putExtra, the same
			// form ReplyData.loadFromExtras casts back from extras.get.
			intent.putExtra("VISIBILITY", mReplyData.visibility)

			// The service is started before the activity finishes, so the post goes on in the
			// background after this screen closes.
			startService(intent)

			// 実況モードなら入力したハッシュタグを保存する
			if (TPConfig.liveTweetMode) {
				// ハッシュタグ抽出
				val hashtagList = ArrayList<String>()
				if (body == null) {
					MyLog.logError("target is null")
				} else {
					try {
						// Matches one of the two hash characters in the first class, followed by
						// one or more characters from the listed letter, digit, kana/kanji and
						// underscore ranges. Group 1 keeps the sign, so "live #foo #bar_1" yields
						// ["#foo", "#bar_1"].
						val HASHTAG = Pattern
							.compile(
								"([#\uFF03][\uFF21-\uFF3A\uFF41-\uFF5aA-Za-z\u4e00-\u9fc6" + "0-9\uFF10-\uFF19\u3041-\u30f6\uFF66-\uFF9F\u30fc_]+)",
								Pattern.DOTALL
							)

						val hashtagMatcher = HASHTAG.matcher(body)
						while (hashtagMatcher.find()) {
							hashtagList.add(hashtagMatcher.group(1))
						}
					} catch (ex: Exception) {
						MyLog.logException(ex.message, ex)
					}

				}
				// The tags are joined with single spaces, so ["#foo", "#bar"] becomes "#foo #bar".
				// A body without tags gives "", and storing it replaces any tags saved before.
				val hashtags = hashtagList.toTypedArray()

				// list -> string
				var s = ""
				for (i in hashtags.indices) {
					if (i > 0) {
						s += " "
					}
					s += hashtags[i]
				}
				MyLog.d("実況モード用ハッシュタグの保存 [$s]")
				val pref = TPConfig.getSharedPreferences(this)
				val e = pref.edit()
				// This is the key read back by getHashtagsForLiveTweetModeFromPref, for
				// prepareLiveTweetMode and for the hashtag-button long press.
				e.putString("HashtagsForLiveTweetMode", s)
				e.apply()
			}
		}

		// An empty result Intent with RESULT_OK tells the caller the post was handed off, not that
		// it was published.
		setResult(Activity.RESULT_OK, Intent())
		finish()
	}
	//endregion


	override fun onAfterPictureGotOrTaken(uri: Uri) {
		// Only the log and the helper run here; the image itself is kept by mFileAttachDelegate,
		// which loaded it before this callback.
		MyLog.logDebug("onAfterPictureGotOrTaken: メディアアップロードプラグインなし[$uri]")

		onAfterPictureGotOrTakenForTwitPaneMediaUpload()
	}


	/**
	 * Creating the menu is left to ComposeActivityBase; item visibility, titles and icons are set
	 * in onPrepareOptionsMenu.
	 */
	override fun onCreateOptionsMenu(menu: Menu): Boolean {
		MyLog.logTrace("start")

		return super.onCreateOptionsMenu(menu)
	}

	/**
	 * Works out which status and author a tapped reply-context row stands for. A boosted status is
	 * replaced by its inner reblog, so menus use the original post. User rows have no status, so
	 * they stop at the warning and open no menu.
	 */
	fun onListItemClickLogic(data: ListData?, view: View, position: Int) {

		val account: Account?
		var status: Status? = null

		if (data is UserListData) {
			account = data.account
		} else if (data is StatusListData) {
			status = data.getStatus(this)
			if (status != null) {
				val reblog = status.reblog
				if (reblog != null) {
					status = reblog
				}

				// The account comes from the unwrapped status, so a boosted post yields its
				// original author rather than the booster.
				account = status!!.account
			} else {
				account = null
			}
		} else {
			account = null
		}

		// Only rows that resolve to a status go further; UserListData rows and unknown row types
		// end here.
		if (status == null) {
			MyLog.logWarning("onListItemClickLogic, but status is null")
			return
		}

		MyLog.logDebug("onListItemClickLogic, status[" + status.content + "]")

		// show menu
		showListItemClickMenu(status, account, view, position)
	}

	/**
	 * Handles the action-bar items. The account item loads the account list and switches on
	 * selection, the send item runs the same path as the send button, and the two hide items flip
	 * their area's visibility. The menu is invalidated after each flip so onPrepareOptionsMenu
	 * rewrites the titles.
	 */
	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		MyLog.d("start")

		val itemId = item.itemId
		if (itemId == R.id.menu_account) {
			@Suppress("UNCHECKED_CAST")
			val task = AccountListLoadTaskSimple(this, mScreenName, mAccountInstance, null, object : AccountListLoadTaskSimple.OnAccountSelectedListener {
				override fun onSelected(account: TPAccount) {
					this@TootComposeActivity.switchToOtherAccount(account)
				}
			})
			// The task takes no arguments; the spread of an empty array satisfies its vararg
			// signature.
			task.parallelExecute(*arrayOf())

			return true
		} else if (item.itemId == R.id.menu_tweet) {

			myStartTweet()

			return true
		} else if (item.itemId == R.id.menu_hide_reply_area) {

			val view = findViewById<View>(R.id.list)
			// The current visibility is applied before the flag is flipped, so the flag ends up
			// matching the new state.
			view.visibility = if (mShowReplyArea) View.GONE else View.VISIBLE
			mShowReplyArea = !mShowReplyArea
			supportInvalidateOptionsMenu()

			return true
		} else if (item.itemId == R.id.menu_hide_attached_image_area) {

			toggleAttachedImageAreaVisibility()

			return true
		}

		return super.onOptionsItemSelected(item)
	}



	/**
	 * Recomputes the action-bar items before each display. The account item is hidden, and the
	 * send item follows the ShowActionbarTweetButton preference, which defaults to off. The
	 * reply-area item appears only when mStatusList has at least one row, while the image-area
	 * item is always shown.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	override fun onPrepareOptionsMenu(menu: Menu): Boolean {
		MyLog.d("start")

		val item = menu.findItem(R.id.menu_account)
		// The account item is hidden on every menu preparation; the account can still change
		// through switchToOtherAccount.
		item.isVisible = false

		// ActionBarのツイートボタン
		val prefs = TPConfig.getSharedPreferences(this)
		val item_tweet = menu.findItem(R.id.menu_tweet)
		// The send action in the bar is optional because the layout also has
		// R.id.submit_button_top.
		item_tweet.setVisible(
			prefs.getBoolean("ShowActionbarTweetButton", false)
		)
		item_tweet.icon = IconUtil.createIconDrawableWithDefaults(this, EntypoIcon.PAPER_PLANE, 28, 0, 8)


		// 返信リスト継承
		if (mStatusList != null) {

			// 隠す状態でも中身があるならボタンを表示する
			if (mStatusList!!.size >= 1) {

				// The item stays visible even while the list is hidden, so the user can bring the
				// list back; its title follows mShowReplyArea.
				val item4 = menu.findItem(R.id.menu_hide_reply_area)
				item4.isVisible = true
				item4.setTitle(if (mShowReplyArea) R.string.menu_hide_reply_area else R.string.menu_show_reply_area)
				item4.icon = IconUtil.createIconDrawable(this, EntypoIcon.REPLY, 32, TPConfig.funcColorConfig)

			} else {

				val item4 = menu.findItem(R.id.menu_hide_reply_area)
				item4.isVisible = false
			}
		} else {

			val item4 = menu.findItem(R.id.menu_hide_reply_area)
			item4.isVisible = false
		}

		// 画像メニュー
		run {

			// 画像添付数に関わらず表示しておく

			val item4 = menu.findItem(R.id.menu_hide_attached_image_area)
			// The item stays visible with no images attached, so the picture area can be toggled
			// at any time.
			item4.isVisible = true
			item4.setTitle(if (mShowAttachedImageArea) R.string.menu_hide_attached_image_area else R.string.menu_show_attached_image_area)
			item4.icon = IconUtil.createIconDrawable(this, EntypoIcon.PICTURE, 32, TPConfig.funcColorConfig)
		}

		return super.onPrepareOptionsMenu(menu)
	}

	/**
	 * Restores the attachments and mReplyData, then the account fields, and only then redraws the
	 * title and reloads the icon, because both read those fields. A missing screen name keeps the
	 * value onCreate resolved.
	 */
	override fun onRestoreInstanceState(savedInstanceState: Bundle) {
		super.onRestoreInstanceState(savedInstanceState)
		MyLog.logTrace("restore")

		mFileAttachDelegate.onRestoreInstanceState(savedInstanceState)
		mReplyData.onRestoreInstanceState(savedInstanceState)

		// ScreenName
		run {
			val temp = savedInstanceState.getString(KEY_SCREEN_NAME)
			if (temp != null) {
				mScreenName = temp
			}
		}
		// The instance and id are read without the null check used for the screen name;
		// onSaveInstanceState always writes all three keys.
		mAccountInstance = savedInstanceState.getString(KEY_ACCOUNT_INSTANCE)
		mAccountId = savedInstanceState.getLong(KEY_ACCOUNT_ID)

		// ActionBarアップデート
		doUpdateTitle()

		// MastodonアカウントのアイコンをActionBarに表示するタスク
		@Suppress("UNCHECKED_CAST")
		val task = LoadMastodonAccountIconForActionBarTask(mAccountId)
		// The icon task runs again for the restored account id, since the drawable is not in the
		// saved state.
		task.parallelExecute(*arrayOf())
	}

	/**
	 * Writes the same keys onRestoreInstanceState reads. The attachment delegate and ReplyData
	 * each write their own entries into the same Bundle.
	 */
	override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)
		MyLog.logTrace("save")

		mFileAttachDelegate.onSaveInstanceState(outState)
		mReplyData.onSaveInstanceState(outState)

		// ScreenName
		outState.putString(KEY_SCREEN_NAME, mScreenName)
		outState.putString(KEY_ACCOUNT_INSTANCE, mAccountInstance)
		outState.putLong(KEY_ACCOUNT_ID, mAccountId)
	}

	/**
	 * Builds the reply-context rows from in-memory caches only; nothing is fetched. A positive
	 * inReplyToUserId gives one user row and takes precedence over inReplyToStatusId. Otherwise
	 * the reply status and its cached ancestors are listed. Extra ids from inReplyToStatusIdList
	 * are then appended. If nothing is found, mStatusList stays null and the list stays hidden.
	 */
	fun setupReplyStatusList(list: RecyclerView) {
		// とりあえず隠す
		list.visibility = View.GONE

		this.mStatusList = null

		// 返信先別アカウント指定があるならそれを加える
		if (mReplyData.inReplyToUserId > 0) {
			// The user row comes from AppBase.sUserCacheByAccountId; if the user is missing there,
			// nothing is shown for the user target.
			val cached_account = AppBase.sUserCacheByAccountId.get(mReplyData.inReplyToUserId)

			if (cached_account != null) {

				MyLog.logDebug("inReplyToUserId[" + mReplyData.inReplyToUserId + "]")

				this.mStatusList = LinkedList<ListData>()

				mStatusList!!.add(UserListData(cached_account))
			} else {

				MyLog.logDebug("inReplyToUserId[" + mReplyData.inReplyToUserId + "], but not found.")
			}

		} else if (mReplyData.inReplyToStatusId > 0) {

			// The status row needs the status to be in AppBase.sStatusCache; a cache miss leaves
			// the list empty for this target.
			val status = AppBase.sStatusCache.get(mReplyData.inReplyToStatusId)

			if (status != null) {

				MyLog.logDebug("inReplyToStatusId[" + mReplyData.inReplyToStatusId + "]")

				this.mStatusList = LinkedList<ListData>()

				mStatusList!!.add(StatusListData(status))

				var status_id = status.inReplyToId
				// Follows inReplyToId upward for at most 100 ancestors and stops at the first
				// missing link. Given the chain C→B→A with B and A cached, the rows are [C, B, A];
				// if B is not cached, only [C] is shown.
				for (i in 0..99) {
					if (status_id == null) break
					val status_2 = AppBase.sStatusCache.get(status_id)
					if (status_2 == null) break
					mStatusList!!.add(StatusListData(status_2))

					status_id = status_2.inReplyToId
				}

			} else {

				MyLog.logDebug("inReplyToStatusId[" + mReplyData.inReplyToStatusId + "], but not found.")
			}

		}

		// 追加の返信先ツイートID
		val replyIds = mReplyData.inReplyToStatusIdList
		// Extra ids are added after the thread rows, and the list is created here if neither
		// target produced one. Ids missing from the cache are only logged.
		if (replyIds != null) {
			for (id in replyIds) {

				val cached_status = AppBase.sStatusCache.get(id)

				if (cached_status == null) {

					MyLog.logDebug("inReplyToStatusId[$id], but not found.")
				} else {

					MyLog.logDebug("inReplyToStatusId[$id]")

					if (this.mStatusList == null) {
						this.mStatusList = LinkedList<ListData>()
					}

					mStatusList!!.add(StatusListData(cached_status))

				}
			}
		}

		// The RecyclerView is prepared even when it stays hidden.
		TPUtil.setupRecyclerView(list, this)

		if (mStatusList != null) {
			list.visibility = View.VISIBLE
			val config = MyRowAdapterForTimeline.Config()
			config.onRowClickListener =
				object : MyRowAdapterForTimeline.OnRowClickListener {
					override fun onClick(
						data: ListData,
						position: Int,
						view: View
					) {
						// 現在のリストデータを取得する
						val list =
							findViewById<View>(R.id.list) as RecyclerView
						// The row is taken from the adapter by position, not from the data
						// argument, so the menu follows what the adapter currently holds.
						val mAdapter = list.adapter as MyRowAdapterForTimeline?
						if (mAdapter == null) {
							MyLog.logError("mAdapter is null")
							return
						}

						val rowData = mAdapter.items[position]

						this@TootComposeActivity.onListItemClickLogic(rowData, view, position)
					}

					override fun onClickPicture(
						list_view: View,
						data: ListData,
						account_idx: Int,
						index: Int
					) {
						MyLog.logInfo("onClickRowListener.onClickPicture, [$account_idx][${data.type}]")

						// Tapping a picture opens the shared picture viewer;
						// NoopOnShowPictureListener means no callback follows.
						FragmentUtil.showPicture(this@TootComposeActivity, data, index, NoopOnShowPictureListener)
					}

					// Thumbnail, sensitive, quote and spoiler taps are left empty, so those
					// gestures do nothing in this preview list.
					override fun onClickReplyThumbnail(
						rowData: ListData,
						position: Int
					) {

					}

					override fun onClickThumbnail(data: ListData, position: Int) {

					}

					// Returning false leaves a long press unconsumed, so it does nothing here.
					override fun onLongClick(
						rowData: ListData,
						position: Int,
						view: View
					): Boolean {
						// なにもしない
						return false
					}

					override fun onLongClickThumbnail(
						rowData: ListData,
						position: Int
					): Boolean {
						// なにもしない
						return false
					}

					override fun onClickSensitiveButton(data: ListData, position: Int) {
						// なにもしない
					}

					override fun onClickQuoteArea(data: ListData, position: Int) {
						// なにもしない
					}

					override fun onClickSpoilerButton(data: ListData, position: Int) {
						// なにもしない
					}

				}

			// -1 is the fallback when no user id is configured; the adapter compares rows against
			// this id.
			config.myUserId = TPConfig.getMyUserId(this, -1)

			// Muting is turned off for these rows.
			config.disableMute = true

			// The image getter is set after the adapter is built because
			// MyImageGetterForRowAdapter takes the adapter; config is the same object the adapter
			// received.
			val adapter = MyRowAdapterForTimeline(this, null, -1, mStatusList!!, config)
			config.mImageGetter = MyImageGetterForRowAdapter(this, adapter)

			list.adapter = adapter

			// Filling the list always shows the area again and refreshes the menu so the hide item
			// appears.
			mShowReplyArea = true
			supportInvalidateOptionsMenu()
		}
	}

	override fun doUpdateTitle() {
		MyLog.logDebug("doUpdateTitle")
		val editBody = findViewById<EditText>(R.id.body_edit)
		val body = editBody.text.toString()

		var length =
			countTweetLengthWithPhotoLink(this, body, mFileAttachDelegate.getAttachedImageCount(), mReplyData.attachmentUrl)

		// mBaseTitle is captured once in onCreate, so repeated calls rebuild from it and do not
		// stack prefixes.
		var newTitle = mBaseTitle.toString() + " @" + mScreenName +
				"@" + mAccountInstance

		if (TPConfig.showRemainTweetLength) {

			// 残りの文字数を表示する
			length = 500 - length
			newTitle = "[" + length + getString(R.string.write_view_chars) + "] " + newTitle

		} else {

			// つかわれた文字数を [] に入れて最前面に表示する
			if (length > 0) {

				newTitle = "[" + length + getString(R.string.write_view_chars) + "] " + newTitle
			}
		}

		val sActionBar = supportActionBar
		sActionBar?.title = " $newTitle"

	}

	/**
	 * ツイート文字数チェックを含む送信処理
	 */
	private fun myStartTweetWithTweetLengthCheck(body: String) {
		// The limit is more than 500: a body of exactly 500 is sent, while 501 only shows the
		// error toast.
		if (countTweetLengthWithPhotoLink(this, body, mFileAttachDelegate.getAttachedImageCount(), mReplyData.attachmentUrl) > 500) {
			Toast.makeText(this, R.string.write_view_body_length_error, Toast.LENGTH_SHORT).show()
		} else {
			startTootWithConfirmIfNeeded(body)
		}
	}

	/**
	 * Blank input means no body text and no images; CW text and visibility are not considered.
	 */
	override fun isInitialInputState(): Boolean {
		val editBody = findViewById<EditText>(R.id.body_edit)
		return editBody.text.toString().isEmpty() && mFileAttachDelegate.getAttachedImageCount() == 0
	}

	/**
	 * 投稿ボタンタップ時の処理
	 */
	fun myStartTweet() {

		// 投稿ボタンを押された場合
		// EditText からテキストを取得
		val editBody = findViewById<EditText>(R.id.body_edit)
		val body = editBody.text.toString()
		// The raw length is used, so a body of only spaces passes this check; a post needs either
		// some text or at least one image.
		val text_count = body.length

		// With no text and no image, a hint toast is shown and nothing is sent.
		if (text_count <= 0 && mFileAttachDelegate.getAttachedImageCount() == 0) {
			Toast.makeText(this, R.string.write_view_input_body, Toast.LENGTH_SHORT).show()
			return
		}

		// キーボード隠す
		TPUtil.hideSoftKeyboard(this, currentFocus)

		// ツイート長チェック(Twitter由来)
		myStartTweetWithTweetLengthCheck(body)
	}

	/**
	 * The attachment delegate sees every result first. After that, the return from the app-details
	 * settings screen, started by showPictureQuickAction, reopens the picker only if storage
	 * permission is now granted.
	 */
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)

		mFileAttachDelegate.onActivityResult(requestCode, resultCode, data)

		when (requestCode) {
			// The permission check is repeated here because the user may have left the settings
			// screen without granting anything.
			REQUEST_APPLICATION_DETAILS_SETTINGS -> if (ContextCompat.checkSelfPermission(
					this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE
				) == PackageManager.PERMISSION_GRANTED
			) {
				showPictureQuickAction()
			} else {
				MyLog.w("設定画面から戻るも権限がないので続行不可")
			}
		}
	}

	/**
	 * Config, theme and orientation are applied before super.onCreate and setContentView so the
	 * layout inflates with the chosen theme. Setup then runs in order: account resolution, reply
	 * list, action bar, icon task, title, editor, toolbar, draft restore, and finally any service
	 * error message.
	 */
	override fun onCreate(savedInstanceState: Bundle?) {

		TPUtil.myInitApplicationConfigForAllView(this)

		mySetTheme(this)

		// 向きを設定
		requestedOrientation = TPConfig.screenOrientation

		// Theme and orientation must be set before this call for the themed layout to take effect.
		super.onCreate(savedInstanceState)

		setContentView(R.layout.activity_create_tweet)

		MyLog.d("start")

		// テーマカラーの設定
		ThemeColor.load(this, TPConfig.theme)

		val intent = intent
		val extras = intent.extras

		var restore_draft_key: Long = -1
		var errorMessageForService: String? = null
		// -1 means no account was given; TPConfig.getMyScreenName is then asked with -1.
		mAccountId = -1

		if (extras != null) {

			// load reply data
			mReplyData.loadFromExtras(extras)

			mAccountId = extras.getLong("ACCOUNT_ID", -1)
			// The instance defaults to "" when the extra is absent, matching the field's initial
			// value.
			mAccountInstance = extras.getString("ACCOUNT_INSTANCE", "")

			if (extras.getBoolean("FROM_NOTIFICATION")) {

				// clear notification
				val notificationManager =
					getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
				// Opening from a notification cancels the notification with id 1.
				notificationManager.cancel(1)
			}

			// -1 means no draft to restore; any other value is passed to
			// mDraftsManager.restoreDraft after setup.
			restore_draft_key = extras.getLong("RESTORE_DRAFT_KEY", -1)
			errorMessageForService = extras.getString("ERROR_MESSAGE")

		}

		// アプリ設定のアカウント一覧からScreenNameを参照
		this.mScreenName = TPConfig.getMyScreenName(this, mAccountId)
		// Without a screen name for the account, the screen closes at once with a log-in toast;
		// the rest of onCreate does not run.
		if (mScreenName == null) {
			Toast.makeText(this, "Please log-in first", Toast.LENGTH_SHORT).show()
			finish()
			return
		}

		// 返信先リスト初期化
		val list = findViewById<View>(R.id.list) as RecyclerView
		setupReplyStatusList(list)


		run {
			// The !! requires the theme to provide a support action bar.
			val sActionBar = supportActionBar!!
			sActionBar.setDisplayHomeAsUpEnabled(true)
			sActionBar.setDisplayShowHomeEnabled(true)
		}


		// MastodonアカウントのアイコンをActionBarに表示するタスク
		@Suppress("UNCHECKED_CAST")
		val task = LoadMastodonAccountIconForActionBarTask(mAccountId)
		task.parallelExecute(*arrayOf())

		// ActionBarアップデート
		mBaseTitle = title
		// mBaseTitle must hold the plain activity title before doUpdateTitle adds the count and
		// account suffix.
		doUpdateTitle()

		// The intent extras are passed in; initForTweet reads the default body, cursor range and
		// URIs from this Bundle.
		initForTweet(extras)

		// ime
		run {
			val edit = findViewById<EditText>(R.id.body_edit)
			ComposeActivityBase.mySetImeLandscapeFix(edit)
			mySetBodyEditFontSize(edit)
		}

		// ハッシュタグ等の処理
		_initToolbarButtons()

		// リストア
		if (restore_draft_key != -1L) {

			// The draft is restored after the editor and toolbar exist, so restored values land in
			// views that are already set up.
			mDraftsManager.restoreDraft(restore_draft_key)
		}

		// 再送時とかのエラーがある場合
		if (errorMessageForService != null) MyMastodonAsyncTask.showErrorMessage(
			this,
			errorMessageForService,
			true
		)

		// This is called as the last step of setup.
		confirmAutoAccountChangeToReplyingUserOfInReplyToStatus()

	}

	/**
	 * Offers three choices when leaving: save a draft and finish, discard and finish, or cancel
	 * and keep editing.
	 */
	override fun onFinishBackKey() {
		// 入力途中のものがあるなら確認ダイアログを表示
		val builder = MyAlertDialog.Builder(this)
		builder.setTitle(R.string.write_view_finish_confirm_title)
		builder.setMessage(R.string.write_view_finish_save_confirm_message)

		builder.setPositiveButton(R.string.write_view_finish_save, DialogInterface.OnClickListener { dialog, which ->
			mDraftsManager.saveToDraft()

			finish()
		})
		builder.setNeutralButton(R.string.write_view_finish_save_discard, DialogInterface.OnClickListener { dialog, which -> finish() })
		builder.setNegativeButton(R.string.write_view_finish_save_cancel, null)
		builder.show()
	}

	/**
	 * Passes four callbacks to runWithPermissions: show the rationale, toast on denial, open the
	 * app-details settings when the system will no longer ask, or open the picker when granted.
	 * The settings return is handled in onActivityResult under
	 * REQUEST_APPLICATION_DETAILS_SETTINGS.
	 */
	fun showPictureQuickAction() {

		StringUtil.runWithPermissions(
			this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
			{ request -> mFileAttachDelegate.showRationaleForExternalStorage(request) },
			{
				MyLog.w("External storage permission denied")
				Toast.makeText(this@TootComposeActivity, "permission denied", Toast.LENGTH_SHORT)
					.show()
			},
			{
				// 今後表示しない指定の場合はアプリ詳細設定画面を開く
				val settingsIntent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))
				startActivityForResult(settingsIntent, REQUEST_APPLICATION_DETAILS_SETTINGS)
			},
			{ mFileAttachDelegate.showPictureQuickAction() }
		)
	}


	/**
	 * Per-post options: reply target ids, extra reply ids, attachment URL, CW flag and text,
	 * sensitive flag and visibility. They load from intent extras, instance state or draft JSON;
	 * -1 ids mean none.
	 */
	class ReplyData {
		var inReplyToStatusId: Long = -1
		var inReplyToUserId: Long = -1
		/**
		 * Only loadFromExtras fills this; instance state and drafts do not save it.
		 */
		var inReplyToStatusIdList: LongArray? = null
		var attachmentUrl: String? = null

		var spoilerEnabled: Boolean = false
		/**
		 * None of ReplyData's loaders set this; _initToolbarButtons copies it into the CW editor
		 * once.
		 */
		var spoilerText: String? = null
		var sensitive: Boolean = false

		/**
		 * Public is the default whenever no source gives a visibility.
		 */
		var visibility: Visibility = Visibility.Public

		/**
		 * Missing extras fall back to -1, null or false. Visibility changes only when the extra
		 * exists, so the default Public stays otherwise.
		 */
		fun loadFromExtras(extras: Bundle) {
			this.inReplyToStatusId = extras.getLong("IN_REPLY_TO_STATUS_ID", -1)
			this.inReplyToUserId = extras.getLong("IN_REPLY_TO_USER_ID", -1)

			this.inReplyToStatusIdList = extras.getLongArray("IN_REPLY_TO_STATUS_ID_LIST")

			this.attachmentUrl = extras.getString("ATTACHMENT_URL")

			this.spoilerEnabled = extras.getBoolean("SPOILER_ENABLED")
			this.sensitive = extras.getBoolean("SENSITIVE")

			// The extra is cast back to the Serializable enum that startTootService and callers
			// put in.
			val visibility = extras.get("VISIBILITY") as Visibility?
			MyLog.d("visibility[$visibility]")
			if (visibility != null) {
				this.visibility = visibility
			}
		}

		/**
		 * Missing ids keep their current values, because the current value is the default. The
		 * attachment URL, CW flag and sensitive flag, however, reset to null or false when their
		 * keys are missing.
		 */
		fun onRestoreInstanceState(savedInstanceState: Bundle) {
			// ReplyData delegate
			inReplyToStatusId = savedInstanceState.getLong(KEY_IN_REPLY_TO_STATUS_ID, inReplyToStatusId)
			inReplyToUserId = savedInstanceState.getLong(KEY_IN_REPLY_TO_USER_ID, inReplyToUserId)
			attachmentUrl = savedInstanceState.getString(KEY_ATTACHMENT_URL)

			this.spoilerEnabled = savedInstanceState.getBoolean(KEY_SPOILER_ENABLED)
			this.sensitive = savedInstanceState.getBoolean(KEY_SENSITIVE)

			// Visibility is replaced only when a value was saved.
			val visibility = savedInstanceState.get(KEY_VISIBILITY) as Visibility?
			MyLog.d("visibility[$visibility]")
			if (visibility != null) {
				this.visibility = visibility
			}
		}

		/**
		 * Writes the keys onRestoreInstanceState reads; inReplyToStatusIdList and spoilerText are
		 * not included.
		 */
		fun onSaveInstanceState(outState: Bundle) {
			// ReplyData delegate
			outState.putLong(KEY_IN_REPLY_TO_STATUS_ID, inReplyToStatusId)
			outState.putLong(KEY_IN_REPLY_TO_USER_ID, inReplyToUserId)
			outState.putString(KEY_ATTACHMENT_URL, attachmentUrl)

			outState.putBoolean(KEY_SPOILER_ENABLED, spoilerEnabled)
			outState.putBoolean(KEY_SENSITIVE, sensitive)

			// The enum is stored as a Serializable, so the restore side reads it with get and a
			// cast.
			outState.putSerializable(KEY_VISIBILITY, visibility)
		}

		/**
		 * Missing ids become -1 and missing flags false. Visibility maps "direct", "private" and
		 * "unlisted" to their enums; any other string, or none, becomes Public. For example,
		 * "private" gives Visibility.Private.
		 */
		fun restoreFromDraft(content: JSONObject) {
			inReplyToUserId = content.optLong("in_reply_to_user_id", -1)
			MyLog.logInfo("draft: in_reply_to_user_id[$inReplyToUserId]")
			inReplyToStatusId = content.optLong("in_reply_to_status_id", -1)
			MyLog.logInfo("draft: in_reply_to_status_id[$inReplyToStatusId]")
			// The fallback is null, so a draft without an attachment URL leaves the field null.
			attachmentUrl = content.optString("attachment_url", null)

			spoilerEnabled = content.optBoolean("spoilerEnabled", false)
			sensitive = content.optBoolean("sensitive", false)

			val visibilityStr = content.optString("visibility", "public")
			this.visibility = when (visibilityStr) {
				"direct" -> Visibility.Direct
				"private" -> Visibility.Private
				"unlisted" -> Visibility.Unlisted
				else -> Visibility.Public
			}
		}

		fun saveToDraft(content: JSONObject) {
			content.put("in_reply_to_user_id", this.inReplyToUserId)
			content.put("in_reply_to_status_id", this.inReplyToStatusId)
			// With Android's JSONObject, putting a null value removes the key, so a null URL is
			// simply absent from the draft and reads back as null.
			content.put("attachment_url", this.attachmentUrl)

			content.put("spoilerEnabled", spoilerEnabled)
			content.put("sensitive", sensitive)

			// visibility.value is stored as a string; restoreFromDraft turns it back into the
			// enum.
			content.put("visibility", visibility.value)
		}
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////
	//region ハッシュタグ関連
	enum class MenuAction {
		/**
		 * This is the only action; MenuAction exists so menu rows can be mapped to actions by
		 * index.
		 */
		Hashtag
	}

	/**
	 * Lists the recent hashtags saved in preferences. When there are none, a toast replaces the
	 * dialog. Tapping a tag inserts it at the cursor. Long-pressing starts removal through
	 * ShowHashtagsMenuLongClickListener, which shares this hashtags list, menuItemList and
	 * adapter.
	 */
	fun showHashtagsMenu() {

		//
		val builder_framework = if (MyAlertDialog.useFrameworkDialog) AlertDialog.Builder(this) else null
		val builder_alertdialog = if (MyAlertDialog.useFrameworkDialog) null else androidx.appcompat.app.AlertDialog.Builder(this)

		// タイトル
		if (builder_framework != null) {
			builder_framework.setTitle(R.string.hashtag)
		} else {
			builder_alertdialog!!.setTitle(R.string.hashtag)
		}

		// アイテム一覧作成
		val menuItemList = ArrayList<IconItem>()

		// The list is reread from preferences on each call, so reopening after a removal reflects
		// the saved state.
		val hashtags = HashTagUtil.loadHashtags(TPConfig.getSharedPreferences(this))
		if (hashtags == null || hashtags.size == 0) {
			Toast.makeText(this, R.string.no_recent_hashtags, Toast.LENGTH_SHORT).show()
			return
		}

		for (hashtag in hashtags) {

			menuItemList.add(IconUtil.createIconItem(this, "#$hashtag", IconicIcon.HASH))
		}

		// ハッシュタグ選択時の処理
		val onClickListMenuItem = DialogInterface.OnClickListener { dialog, which ->
			if (which < 0 || which >= hashtags.size) return@OnClickListener

			// which has been bounds-checked against hashtags, so it also matches the menuItemList
			// row added in the same order.
			val hashtag = hashtags[which]

			// 変換ターゲット
			val text = findViewById<View>(R.id.body_edit) as EditText

			// 現在のカーソル位置を取得
			val pos = text.selectionStart
			MyLog.logDebug("showHashtagsMenu: insert[$pos][$hashtag]")

			val sb = StringBuilder()

			// A leading space is added only when the cursor is not at the start and the previous
			// character is not a space. For example, "hello" with the cursor at 5 becomes "hello
			// #news ".
			if (pos != 0) {

				// スペースの後がベター
				val para = text.text
				if (para[pos - 1] != ' ') {
					sb.append(" ")
				}
			}

			sb.append("#").append(hashtag)
			sb.append(" ")

			// The text goes in at the selection start, and the text after it is kept; a trailing
			// space always follows the tag.
			text.text.insert(pos, sb)
		}


		val adapter = DeviceProperties.createAdapter(this, menuItemList)
		if (builder_framework != null) {
			builder_framework.setAdapter(adapter, onClickListMenuItem)
		} else {
			builder_alertdialog!!.setAdapter(adapter, onClickListMenuItem)
		}

		if (builder_framework != null) {
			builder_framework.setNegativeButton(R.string.common_cancel, null)
		} else {
			builder_alertdialog!!.setNegativeButton(R.string.common_cancel, null)
		}

		val dialog = if (builder_framework != null) MyAlertDialog(builder_framework.create()) else MyAlertDialog(builder_alertdialog!!.create())
		// The list view is taken before show() so the long-click listener is attached before the
		// user can interact.
		val list_view = dialog.getListView()
		// The listener gets the same list, items, adapter and dialog, so a removal can update this
		// menu in place.
		list_view.onItemLongClickListener = ShowHashtagsMenuLongClickListener(this, hashtags, menuItemList, adapter, dialog)

		dialog.show()
	}

	//endregion ///////////////////////////////////////////////////////////////////////////////////////////////


	///////////////////////////////////////////////////////////////////////////////////////////////

	fun initPictureSelectButtons() {
		// Wires the attach button: a tap opens the picker unless the limit is reached, and a long
		// press toggles the image area. Each preview slot opens its own menu.
		val ibtn = findViewById<ImageButton>(R.id.picture_select_button)

		ibtn.setImageDrawable(IconUtil.createIconDrawableWithDefaults(this, EntypoIcon.ATTACH, 28, 0, 8))

		// 画像追加
		ibtn.setOnClickListener {
			// mPhotoAttachCountMax is the limit FileAttachDelegate was built with, so a tap at the
			// limit shows a toast instead of the picker.
			if (mFileAttachDelegate.getAttachedImageCount() >= mFileAttachDelegate.mPhotoAttachCountMax) {
				Toast.makeText(
					this@TootComposeActivity,
					R.string.write_view_cannot_attach_anymore,
					Toast.LENGTH_SHORT
				).show()
			} else {
				showPictureQuickAction()
			}
		}

		// 画像添付有りなら長押しで添付画像エリアの表示/非表示をトグル
		ibtn.setOnLongClickListener {
			// Without images, false is returned so the long press is not consumed and nothing
			// toggles.
			if (mFileAttachDelegate.getAttachedImageCount() >= 1) {
				toggleAttachedImageAreaVisibility()
				true
			} else {
				false
			}
		}

		// 添付画像タップ時メニュー
		for (i in 0 until mFileAttachDelegate.mPhotoAttachCountMax) {
			// Each preview view is tied to its slot index i, so the click menu acts on that
			// attachment.
			val iv = findViewById<ImageView>(mFileAttachDelegate.getPicturePreviewImageViewIdByIndex(i))
			//
			iv.setOnClickListener { v -> mFileAttachDelegate.showPictureClickMenu(v, i) }
		}
	}

	/**
	 * Flips the image area and its flag together, then invalidates the menu so the hide/show title
	 * follows.
	 */
	private fun toggleAttachedImageAreaVisibility() {
		val v = findViewById<View>(R.id.LinearLayoutForPicture)
		v.visibility = if (mShowAttachedImageArea) View.GONE else View.VISIBLE
		mShowAttachedImageArea = !mShowAttachedImageArea
		supportInvalidateOptionsMenu()
	}

	// /////////////////////////////////////////////////
	private fun initForTweet(savedInstanceState: Bundle?) {

		// bodyエディットビューの初期化
		val edit = findViewById<View>(R.id.body_edit) as EditText
		// The editor accepts up to 2000 characters while posting allows 500, so overlong text can
		// be typed but is stopped by myStartTweetWithTweetLengthCheck.
		ComposeActivityBase.setEditMaxLength(edit, 2000)
		bodyEditCommonSetup()

		// テキスト入力監視(twitterの制限文字数チェック用)
		assert(true)
		edit.addTextChangedListener(object : TextWatcher {

			/**
			 * 入力のたびに呼ばれる
			 */
			override fun onTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

				if (s == null) {
					MyLog.logError("target is null")
					return
				} else {
				}


			}

			/**
			 * 何か（入力・削除）がされた内容が入っている
			 */
			override fun afterTextChanged(e: Editable) {}

			/**
			 * 入力される前に入っている内容、入力前の編集部分(入力している部分)、入力後の編集部分が入っている
			 */
			override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
		})

		// 編集項目の初期化
		// 初期テキストの指定がなければ実況モード処理に渡す
		if (!setDefaultBodyFromExtras(edit, savedInstanceState) && TPConfig.liveTweetMode) {

			// The live-mode tags are added only when the extras gave no default body, so a
			// supplied text is left unchanged.
			prepareLiveTweetMode(edit)

		}

		setAllowEmojiToEditText()

		// Focus goes to the body before the cursor range from the extras is applied.
		edit.requestFocus()

		// 復帰処理
		if (savedInstanceState != null) {
			// Both bounds must be non-negative with end at or after start. For example, 3 and 7
			// select that range, while -1 or a reversed pair is ignored.
			val start = savedInstanceState.getInt(INIT_CURSOR_START, -1)
			val end = savedInstanceState.getInt(INIT_CURSOR_END, -1)

			if (start >= 0 && end >= 0 && end >= start) {
				edit.setSelection(start, end)
			}
		}

		// ツイートボタンを表示対象にする
		setTweetButtonVisibility()

		run {
			// This send button at the top calls myStartTweet, the same path as the action-bar send
			// item.
			val button = findViewById<View>(R.id.submit_button_top) as Button
			button.setOnClickListener { myStartTweet() }

			val icon = EntypoIcon.PAPER_PLANE
			button.setCompoundDrawablesWithIntrinsicBounds(IconUtil.createIconDrawableWithDefaults(this, icon, 32, 0, 8), null, null, null)
		}

		// 画像関連の初期化
		initPictureSelectButtons()

		// 画像URIが指定されているなら添付ファイルに追加する
		if (savedInstanceState != null) {
			// A single URI is loaded with a callback to onAfterPictureGotOrTaken. A URI list is
			// capped at the first four entries and loaded without that callback; with six URIs,
			// only the first four are attached.
			if (savedInstanceState.containsKey("URI")) {
				val uri = savedInstanceState.getParcelable<Uri>("URI")
				if (uri != null) {
					mFileAttachDelegate.loadImageFromUri(arrayOf(uri), Runnable {
						this@TootComposeActivity.onAfterPictureGotOrTaken(
							uri
						)
					})
				}
			} else if (savedInstanceState.containsKey("URI_LIST")) {
				val uriList = savedInstanceState.getParcelableArrayList<Uri>("URI_LIST")

				if (uriList != null && uriList.size >= 1) {
					// The array has min(size, 4) slots and the loop stops at 4, so every slot is
					// filled and requireNoNulls succeeds.
					val tmpList = arrayOfNulls<Uri>(if (uriList.size <= 4) uriList.size else 4)

					for (i in uriList.indices) {
						if (i >= 4) {
							break
						}

						tmpList[i] = uriList[i]
					}

					mFileAttachDelegate.loadImageFromUri(tmpList.requireNoNulls(), null)
				}
			}
		}
	}

	/**
	 * 実況モードの初期化
	 */
	@SuppressLint("SetTextI18n")
	private fun prepareLiveTweetMode(edit: EditText) {
		// Appends a space plus the saved live-mode tags unless the body already ends with exactly
		// that suffix. The cursor then moves to the start so typing goes before the tags. For
		// example, an empty body with "#foo" saved becomes " #foo" with the cursor at 0.
		val hashtags = getHashtagsForLiveTweetModeFromPref()

		val current_text = edit.text.toString()
		if (hashtags != null && hashtags.isNotEmpty() && !current_text.endsWith(" $hashtags")) {

			edit.append(" $hashtags")

			// The selection is set to the whole text and then collapsed to 0, leaving a plain
			// cursor at the start.
			edit.setSelection(0, edit.text.length)
			edit.setSelection(0)
		}

	}

	/**
	 * Returns null when live mode has never saved tags, and "" after a live-mode post that had
	 * none.
	 */
	private fun getHashtagsForLiveTweetModeFromPref(): String? {
		val pref = TPConfig.getSharedPreferences(this)
		return pref.getString("HashtagsForLiveTweetMode", null)
	}

	/**
	 * Only the three account fields change; the title and the action-bar icon are then refreshed
	 * for the new account. The display name is used as the screen name.
	 */
	private fun switchToOtherAccount(accountNew: TPAccount) {

		MyLog.logInfo("アカウント変更: " + accountNew.displayName)

		mScreenName = accountNew.displayName
		mAccountId = accountNew.userId
		// A missing instance name becomes "", the same empty default onCreate uses.
		mAccountInstance = accountNew.instanceName ?: ""

		doUpdateTitle()

		// MastodonアカウントのアイコンをActionBarに表示するタスク
		@Suppress("UNCHECKED_CAST")
		val task = LoadMastodonAccountIconForActionBarTask(mAccountId)
		task.parallelExecute(*arrayOf())
	}

	private fun confirmAutoAccountChangeToReplyingUserOfInReplyToStatus() {
	}


	// ///////////////////////////////////////////////////////////


	private fun setPreviewBodyTextToTextViewWithEmojiSupport(textView: TextView, message: String) {
		// When a custom emoji bitmap finishes loading, the getter calls this method again with the
		// same text, so the view is rebuilt with the loaded images. Each call makes a new getter.
		val imageGetter = object : MyImageGetterBase(this) {
			override fun onAfterLoaded(result: Bitmap) {
				// TextView内のカスタム絵文字が更新されたようなので再表示
				MyLog.logDebug("setPreviewBodyTextToTextViewWithEmojiSupport: onAfterLoaded, result[" + (if (result == null) "ERROR" else "OK") + "]")
				this@TootComposeActivity.setPreviewBodyTextToTextViewWithEmojiSupport(textView, message)
			}

		}

		// fontSizeを指定して画像読み込み
		val fontSize = TPConfig.tweetFontSize * 18.0f / 100.0f
		// The font size is tweetFontSize scaled by 18/100; for example, a setting of 100 gives
		// 18.0. The same size is used for emoji images and for the text.
		imageGetter.setFontSize(fontSize)

		StatusFormatter.setTextWithEmojiSpans(textView, message, imageGetter, TPUtil.getCurrentInstanceName(this, null))
		textView.setTextColor(ThemeColor.writeViewPreviewDialogTextColor)
		textView.textSize = fontSize

		// 12dp of padding on every side, converted to pixels for this device.
		val padding = TkUtil.dpToPxInt(this, 12)
		textView.setPadding(padding, padding, padding, padding)
	}


	/**
	 * A long press on a hashtag row asks to confirm, and after deletion drops the row from
	 * menuItemList and the adapter. If tags remain, the dialog is closed and reopened from
	 * preferences so rows and indices are rebuilt. When the last tag goes, the dialog stays open
	 * with an empty list.
	 */
	private inner class ShowHashtagsMenuLongClickListener internal constructor(
		private val activity: Activity,
		private val recentHashtags: LinkedList<String>,
		private val menuItemList: ArrayList<IconItem>,
		private val adapter: ArrayAdapter<IconItem>,
		private val dialog: MyAlertDialog
	) :
		AdapterView.OnItemLongClickListener {

		override fun onItemLongClick(parent: AdapterView<*>, view: View, position: Int, id: Long): Boolean {

			// 1. 対象のハッシュタグを確認する
			if (position < 0 || position >= recentHashtags.size) return false

			// 2. 確認ダイアログを表示する
			val w = activity as TootComposeActivity
			// position indexes recentHashtags directly because the menu rows were built from it in
			// the same order.
			confirmRemoveHashtag(activity, position, recentHashtags, Runnable {
				// 3. リストを更新する
				menuItemList.removeAt(position)
				// The row is removed from the adapter's backing list so the open list updates at
				// once.
				adapter.notifyDataSetChanged()

				// 4. まだ残りがあるなら、ダイアログを更新する
				if (recentHashtags.size >= 1) {

					// 一旦ダイアログを閉じてから開き直す
					dialog.dismiss()
					// Reopening rereads the saved tags, which ConfirmRemoveHashtagListener has
					// already written without the removed one.
					w.showHashtagsMenu()

				}
			})

			return true
		}
	}

	//endregion ///////////////////////////////////////////////////////////////////////////////////////////////


	///////////////////////////////////////////////////////////////////////////////////////////////
	private fun showVisibilitySelectMenu() {

		//
		val builder_framework = if (MyAlertDialog.useFrameworkDialog) AlertDialog.Builder(this) else null
		// Lists the four visibilities in the fixed order Public, Unlisted, Private, Direct, with
		// the current one drawn in the selected colour. Tapping a row stores it in mReplyData and
		// refreshes the visibility button icon.
		val builder_alertdialog = if (MyAlertDialog.useFrameworkDialog) null else androidx.appcompat.app.AlertDialog.Builder(this)

		// アイテム一覧作成
		val menuItemList = ArrayList<IconItem>()
		val menuActionList = ArrayList<Visibility>()


		// Picks one of two fixed text colours, one for the selected visibility and one for the
		// others.
		fun getTextColor(bSelected: Boolean): Int {
			val colorTextItem = if (bSelected) {
				0xff1478ff.toInt()
			} else {
				0xff909090.toInt()
			}
			return colorTextItem
		}

		// menuItemList and menuActionList are filled in the same order, so a tapped row index maps
		// straight to its Visibility.
		var v = Visibility.Public
		menuItemList.add(
			IconUtil.createColoredIconItem(this, R.string.visibility_public, __getVisibilityIcon(v), getTextColor(mReplyData.visibility == v))
		)
		menuActionList.add(v)

		v = Visibility.Unlisted
		menuItemList.add(
			IconUtil.createColoredIconItem(this, R.string.visibility_unlisted, __getVisibilityIcon(v), getTextColor(mReplyData.visibility == v))
		)
		menuActionList.add(v)

		v = Visibility.Private
		menuItemList.add(
			IconUtil.createColoredIconItem(this, R.string.visibility_private, __getVisibilityIcon(v), getTextColor(mReplyData.visibility == v))
		)
		menuActionList.add(v)

		v = Visibility.Direct
		menuItemList.add(
			IconUtil.createColoredIconItem(this, R.string.visibility_direct, __getVisibilityIcon(v), getTextColor(mReplyData.visibility == v))
		)
		menuActionList.add(v)

		val onClickListMenuItem = DialogInterface.OnClickListener { dialog, which ->
			if (which in 0 until menuActionList.size) {
				// An index outside the list leaves visibility unchanged, but the icon is still
				// refreshed.
				mReplyData.visibility = menuActionList[which]
			}

			// アイコン更新
			_updateVisibilityButtonState()
		}


		// リスト表示設定
		run {
			val adapter = DeviceProperties.createAdapter(this, menuItemList)

			if (builder_framework != null) {
				builder_framework.setAdapter(adapter, onClickListMenuItem)
			} else {
				builder_alertdialog!!.setAdapter(adapter, onClickListMenuItem)
			}
		}

		if (builder_framework != null) {
			builder_framework.setNegativeButton(R.string.common_cancel, null)
		} else {
			builder_alertdialog!!.setNegativeButton(R.string.common_cancel, null)
		}

		val dialog = if (builder_framework != null) MyAlertDialog(builder_framework.create()) else MyAlertDialog(builder_alertdialog!!.create())

		dialog.show()
	}

	// ///////////////////////////////////////////////////////////
	private fun _initToolbarButtons() {
		// Wires the toolbar buttons: mushroom, hashtags (tap for the menu, long press toggles live
		// mode), drafts, CW, sensitive and visibility. The screen-name select button is hidden.
		// Each state-bearing button is drawn once here from mReplyData or TPConfig.
		run {
			// マッシュルームボタン
			run {

				val button = findViewById<ImageButton>(R.id.mush_button_top)
				// The listener is mushButtonOnClickListener; setMushroomButtonVisibility decides
				// whether the button is shown.
				button.setOnClickListener(mushButtonOnClickListener)

				this.setMushroomButtonVisibility()

			}


			// ハッシュタグ付与関連
			run {

				// ハッシュタグ入力
				run {
					val button = findViewById<View>(R.id.hashtag_button) as ImageButton
					// A tap opens the recent-hashtag menu; the long press below switches live
					// mode.
					button.setOnClickListener { v -> this@TootComposeActivity.showHashtagsMenu() }

					_updateHashtagButtonState()

					// 実況モード切替
					button.setOnLongClickListener {
						// 実況モード切替
						do {
							val edit = findViewById<View>(R.id.body_edit) as EditText

							// The do/while(false) lets break skip the rest of the block. When live
							// mode is on and the body ends with a space plus the saved tags, that
							// suffix is cut; when it is off, the tags are appended.
							val hashtags = getHashtagsForLiveTweetModeFromPref()
							val current_text = edit.text.toString()

							// 実況モード用のテキストが最後についていれば外す
							if (TPConfig.liveTweetMode) {
								if (hashtags != null && hashtags.isNotEmpty() && current_text.endsWith(" $hashtags")) {

									// One extra character is removed for the space. For example,
									// "hi #foo" with "#foo" saved has length 7; 5 characters are
									// cut, leaving "hi".
									val editted =
										current_text.substring(0, current_text.length - (hashtags.length + 1))
									edit.setText(editted)
									break
								}
							} else {

								// 実況モード用のテキストを追記する
								prepareLiveTweetMode(edit)
							}
						} while (false)

						// Live mode flips whether or not any text was changed, and is then saved
						// so the setting persists.
						TPConfig.liveTweetMode = !TPConfig.liveTweetMode

						// 保存
						TPConfig.save(this@TootComposeActivity)

						// アイコン更新
						_updateHashtagButtonState()

						true
					}
				}
			}

			// ユーザ選択
			run {

				val mButtonScreenNameSelect = findViewById<View>(R.id.screen_name_select_button) as ImageButton

				// The screen-name select button is always hidden; accounts change through the menu
				// or switchToOtherAccount.
				mButtonScreenNameSelect.visibility = View.GONE
			}
		}

		// 下書き
		run {
			val btn = findViewById<ImageButton>(R.id.drafts_button)
			btn.setImageDrawable(IconUtil.createIconDrawableWithDefaults(this, FontAwesomeIcon.FILE_ALT, 28, 0, 8))
			// The drafts menu belongs entirely to mDraftsManager.
			btn.setOnClickListener { view -> mDraftsManager.showDraftsMenu() }
		}

		// CW
		run {
			val btn = findViewById<Button>(R.id.spoiler_button)
			// Toggling CW only shows or hides the editor; its text is kept and is sent only while
			// CW is enabled.
			btn.setOnClickListener {
				// スポイラーON/OFF
				mReplyData.spoilerEnabled = !mReplyData.spoilerEnabled

				_updateSpoilerAreaState()
			}

			// CW Edit
			run {
				val edit = findViewById<View>(R.id.spoiler_edit) as EditText

				// ime
				ComposeActivityBase.mySetImeLandscapeFix(edit)

				mySetBodyEditFontSize(edit)
				// The CW editor starts from mReplyData.spoilerText.
				edit.setText(mReplyData.spoilerText)
			}

			// This draws the CW state from mReplyData at setup time.
			_updateSpoilerAreaState()
		}

		// Sensitive
		run {
			val btn = findViewById<Button>(R.id.sensitive_button)
			btn.setOnClickListener {
				mReplyData.sensitive = !mReplyData.sensitive

				// After a toggle, the button colour is redrawn from the new flag.
				_updateSensitiveButton()
			}

			// The button is visible only when at least one image is attached at the time of the
			// call.
			_updateSensitiveButton()
		}

		run {
			val btn = findViewById<ImageButton>(R.id.visibility_button)
			// Visibility is chosen from a menu, and the button icon follows the current value.
			btn.setOnClickListener { view -> showVisibilitySelectMenu() }

			_updateVisibilityButtonState()
		}

	}

	/**
	 * The hashtag icon is tinted by TPConfig.liveTweetMode: one fixed colour when on, another when
	 * off.
	 */
	private fun _updateHashtagButtonState() {
		val ibtn = findViewById<View>(R.id.hashtag_button) as ImageButton
		ibtn.setImageDrawable(
			IconUtil.createIconDrawable(
				this,
				IconicIcon.HASH,
				28,
				if (TPConfig.liveTweetMode) 0xff1478ff.toInt() else 0xff909090.toInt()
			)
		)
	}

	/**
	 * The button colour and the CW editor's visibility both follow spoilerEnabled.
	 */
	fun _updateSpoilerAreaState() {

		val btn = findViewById<Button>(R.id.spoiler_button)
		btn.setTextColor(__getTextButtonColor(mReplyData.spoilerEnabled))

		val spoilerEdit = findViewById<EditText>(R.id.spoiler_edit)
		spoilerEdit.visibility = if (mReplyData.spoilerEnabled) View.VISIBLE else View.GONE
	}

	/**
	 * The colour follows the sensitive flag; the button is shown only while images are attached.
	 */
	fun _updateSensitiveButton() {

		val btn = findViewById<Button>(R.id.sensitive_button)
		btn.setTextColor(__getTextButtonColor(mReplyData.sensitive))

		// 画像が添付されてるときだけ有効
		btn.visibility = if (mFileAttachDelegate.getAttachedImageCount() >= 1) View.VISIBLE else View.GONE
	}

	/**
	 * An enabled button gets a fixed colour that depends on whether the theme is light; a disabled
	 * one uses the preview text colour.
	 */
	private fun __getTextButtonColor(bEnabled: Boolean): Int {
		return if (bEnabled) {
			if (ThemeColor.isLightTheme(TPConfig.theme)) {
				0xff1478ff.toInt()
			} else {
				0xff1ab0d6.toInt()
			}
		} else {
			ThemeColor.writeViewPreviewDialogTextColor
		}
	}


	fun _updateVisibilityButtonState() {

		val btn = findViewById<ImageButton>(R.id.visibility_button)
		// The icon is chosen by __getVisibilityIcon for the current mReplyData.visibility.
		btn.setImageDrawable(IconUtil.createIconDrawableWithDefaults(this, __getVisibilityIcon(mReplyData.visibility), 28, 0, 8))
	}

	/**
	 * Public gives a globe, Unlisted and Private share the lock, and Direct gives mail; GLOBE is
	 * also the starting value.
	 */
	private fun __getVisibilityIcon(v: Visibility): Icon {
		var iconId: com.atermenji.android.iconicdroid.icon.Icon =
			EntypoIcon.GLOBE

		when (v) {
			Visibility.Public -> {
			}
			Visibility.Unlisted, Visibility.Private -> {
				iconId =
					EntypoIcon.LOCK
			}
			Visibility.Direct -> {
				iconId =
					EntypoIcon.MAIL
			}
		}

		return iconId
	}
	//endregion ///////////////////////////////////////////////////////////////////////////////////////////////


	companion object {
		/**
		 * These are the Bundle keys that onSaveInstanceState writes and onRestoreInstanceState
		 * reads for the account fields.
		 */
		private const val KEY_SCREEN_NAME = "ScreenName"
		private const val KEY_ACCOUNT_INSTANCE = "AccountInstance"
		private const val KEY_ACCOUNT_ID = "AccountId"

		/**
		 * These are read from the Bundle handed to initForTweet to restore a selection range.
		 */
		private const val INIT_CURSOR_START = "INIT_CURSOR_START"
		private const val INIT_CURSOR_END = "INIT_CURSOR_END"

		/**
		 * Intent request code
		 */
		const val REQUEST_APPLICATION_DETAILS_SETTINGS = 2

		/**
		 * These are the Bundle keys used only by ReplyData's save and restore pair.
		 */
		private const val KEY_IN_REPLY_TO_STATUS_ID = "InReplyToStatusId"
		private const val KEY_IN_REPLY_TO_USER_ID = "InReplyToUserId"
		private const val KEY_ATTACHMENT_URL = "AttachmentUrl"
		private const val KEY_SPOILER_ENABLED = "SpoilerEnabled"
		private const val KEY_SENSITIVE = "Sensitive"
		private const val KEY_VISIBILITY = "Visibility"

		/**
		 * Builds the dialog that confirms removing a recent hashtag. Delete runs
		 * ConfirmRemoveHashtagListener, which removes the entry at index, saves the list and runs
		 * afterLogic; cancel only closes. The dialog is shown straight from the builder, without
		 * the MyAlertDialog wrapper.
		 */
		@JvmStatic
		fun confirmRemoveHashtag(
			activity: Activity?,
			index: Int,
			recentHashtags: LinkedList<String>,
			afterLogic: Runnable
		) {

			//
			val builder_framework = if (MyAlertDialog.useFrameworkDialog) AlertDialog.Builder(activity) else null
			val builder_alertdialog = if (MyAlertDialog.useFrameworkDialog) null else androidx.appcompat.app.AlertDialog.Builder(activity)

			// タイトル
			if (builder_framework != null) {
				builder_framework.setTitle(R.string.hashtag_remove_confirm_title)
			} else {
				builder_alertdialog!!.setTitle(R.string.hashtag_remove_confirm_title)
			}

			// メッセージ
			if (builder_framework != null) {
				builder_framework.setMessage(R.string.hashtag_remove_confirm_message)
			} else {
				builder_alertdialog!!.setMessage(R.string.hashtag_remove_confirm_message)
			}

			// OK ボタンが押された時
			val whenOk = ConfirmRemoveHashtagListener(recentHashtags, index, activity, afterLogic)

			if (builder_framework != null) {
				builder_framework.setPositiveButton(R.string.common_delete, whenOk)
			} else {
				builder_alertdialog!!.setPositiveButton(R.string.common_delete, whenOk)
			}

			// CANCEL ボタンが押された時
			if (builder_framework != null) {
				builder_framework.setNegativeButton(R.string.common_cancel, null)
			} else {
				builder_alertdialog!!.setNegativeButton(R.string.common_cancel, null)
			}

			if (builder_framework != null) {
				// Only the builder that exists shows the dialog, matching the choice made when the
				// builders were created.
				builder_framework.show()
			} else {
				builder_alertdialog!!.show()
			}
		}

		// ///////////////////////////////////////////////////////////////////////////////////////////////
		/**
		 * ツイートの文字数を計算する
		 */
		private fun countTweetLengthWithPhotoLink(
			context: Context,
			text: String,
			numPhotos: Int,
			additionalUrl: String?
		): Int {
			// The result is TPUtil.getTweetLength of the text alone; the photo count and URL
			// arguments do not change it.
			return TPUtil.getTweetLength(text)
		}


		@JvmStatic
		fun createIntent(context: Context?, accountId: Long): Intent {
			// Builds the intent that opens this screen for an account: ACCOUNT_ID plus the
			// instance of the first stored account with that id.
			val intent = Intent(context, TootComposeActivity::class.java)
			intent.putExtra("ACCOUNT_ID", accountId)

			var accountInstance: String? = null
			for (account in AccountConfig.getAccountsShared(context)) {
				if (account.userId == accountId) {
					accountInstance = account.instanceName
					break
				}
			}

			// If no stored account has the id, the MastodonInstanceName preference is used,
			// falling back to "".
			if (accountInstance == null) {
				val prefDevice = TPConfig.getSharedPreferences(context)
				accountInstance = prefDevice.getString("MastodonInstanceName", "")
			}
			intent.putExtra("ACCOUNT_INSTANCE", accountInstance)
			return intent
		}
	}

}
