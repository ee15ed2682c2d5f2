/*
 * Posts a toot in the background. onHandleIntent reads the draft and post options from the intent
 * extras, and execute shrinks and uploads any images, then posts the status. postExecute then
 * either raises an error notification that reopens the draft, or records hashtags, demotes the
 * draft to an auto-save and shows a toast. Progress and error notices share notification id 10, so
 * each replaces the one before. mStartTime and mMastodon4jRequestException are reset for each
 * intent and read later in the same run.
 */
package com.zenratia

import android.app.IntentService
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.widget.Toast

import androidx.core.app.NotificationCompat

import com.google.android.gms.common.util.DeviceProperties
import com.zenratia.ui.compose.TootComposeActivity
import com.zenratia.util.AccountUtil
import com.zenratia.util.DraftUtil
import com.zenratia.util.HashTagUtil
import com.zenratia.util.MastodonExceptionToMessageConverter
import com.zenratia.util.NotificationUtil
import com.miderix.mastodon4j.api.entity.Status
import com.miderix.mastodon4j.api.exception.Mastodon4jRequestException
import com.miderix.mastodon4j.api.method.Media
import com.miderix.mastodon4j.api.method.Statuses

import java.io.File
import java.util.Date

import jp.quasatro.util.MyLog

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.json.JSONArray
import org.json.JSONException

/**
 * ツイート投稿用のIntentService.
 */
class TootPostIntentService : IntentService("TootPostIntentService") {

	private var mHandler: Handler? = null
	/**
	 * Set when each intent starts, and used as the timestamp of every notification so that
	 * progress and error updates keep the same time.
	 */
	private var mStartTime: Long = 0
	/**
	 * Holds the failure from execute for postExecute to turn into a message; it stays null when
	 * the post fails for other reasons, such as no client or a missing file.
	 */
	private var mMastodon4jRequestException: Mastodon4jRequestException? = null


	/**
	 * Returns the posted status, or null on any failure; only Mastodon4jRequestException is
	 * caught, so other exceptions propagate out of onHandleIntent.
	 */
	private fun execute(
		accountId: Long,
		text: String,
		imagePaths: Array<String>,
		inReplyToStatusId: Long,
		spoilerText: String?,
		sensitive: Boolean,
		visibility: Status.Visibility
	): Status? {

		if (imagePaths.isNotEmpty()) {
			// アップロード前に画像ファイルをリサイズ
			val uploadImageSize = TPConfig.getUploadImageSize(this)
            val uploadImageQuality = TPConfig.getUploadImageQuality(this)
            // Resize failures are only logged, and the upload still goes ahead with the path as
            // given.
            for (index in imagePaths.indices) {
				val fileName = imagePaths[index]
				val result = overwriteShrinkedImage(this, fileName, uploadImageSize, uploadImageQuality)
				if (!result) {
					MyLog.j("cannot resize[$index][$fileName]")
				}
			}
		}

		try {
			val client = AccountUtil.getMastodonClient(this, accountId)
			if (client == null) {
				MyLog.j("client is null")
				return null
			}

			// 画像をアップロード
			val mediaIds: ArrayList<Long>? = if (imagePaths.isEmpty()) {
				null
			} else {
				val mediaIds = ArrayList<Long>()
				for (index in imagePaths.indices) {
					val fileName = imagePaths[index]

					MyLog.b("postWithPhoto: uploading...[" + (index + 1) + "/" + imagePaths.size + "]")
					// Progress counts each upload plus the final post as steps: with 2 images it
					// shows 0/3 and 1/3 during the uploads, 2/3 before posting and 3/3 after.
					publishProgress(index, imagePaths.size + 1)

					val file = File(fileName)

					// A missing file ends the whole post with null and no stored exception.
					if (!file.exists()) {
						MyLog.g("Twitterに投稿するファイルが見つかりませんでした")
						return null
					}

					val mediaTypeJpeg = MediaType.parse("image/jpeg")
					val requestBody = RequestBody.create(mediaTypeJpeg, file)
					val body = MultipartBody.Part.createFormData("file", "file$index", requestBody)
					val attachment = Media(client).postMedia(body).execute()
					mediaIds.add(attachment.id)

					MyLog.d("postWithPhoto: uploaded[" + attachment.id + "][" + attachment.url + "]")
				}

				publishProgress(imagePaths.size, imagePaths.size + 1)

				mediaIds
			}

			// 投稿
			val status = Statuses(client).postStatus(
				text,
				if (inReplyToStatusId >= 0) inReplyToStatusId else null,
				mediaIds,
				sensitive,
				spoilerText,
				visibility
			).execute()

			// Only posts with media show the final step; text-only posts keep the initial
			// "Sending..." notice until postExecute replaces or cancels it.
			if (mediaIds != null) {
				publishProgress(imagePaths.size + 1, imagePaths.size + 1)
			}

			return status

		} catch (ex: Mastodon4jRequestException) {
			MyLog.l(ex)
			mMastodon4jRequestException = ex
		}

		return null
	}

	/**
	 * Cuts the message to 100 characters and posts it under id 10, replacing the progress notice;
	 * tapping it opens the compose screen with the draft key and the full message so the draft can
	 * be restored.
	 */
	private fun showErrorNotification(draftKey: Long, errorMessage: String) {
		// 下書きを復元するインテント
		val intent = TootComposeActivity.createIntent(this, -1)
		intent.putExtra("RESTORE_DRAFT_KEY", draftKey)
		intent.putExtra("ERROR_MESSAGE", errorMessage)
		// Needed to start an activity from a service context, which has no task of its own.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
		val pendingIntent = PendingIntent.getActivity(
			this,
			PI_REQUEST_CODE_TWEET,
			intent,
			PendingIntent.FLAG_UPDATE_CURRENT
		)

		val builder = NotificationCompat.Builder(applicationContext, "channel_tweet")
		builder.setContentIntent(pendingIntent)

		builder.setSmallIcon(R.drawable.ic_launcher_mini)

		var errorMessage2 = errorMessage
		if (errorMessage2.length > 100) {
			errorMessage2 = errorMessage.substring(0, 100)
		}

		builder.setTicker(errorMessage2)
		builder.setContentTitle(getString(R.string.app_name))
		builder.setContentText(errorMessage2)
		builder.setWhen(mStartTime)
		// Unlike the progress notice, this one is dismissed when tapped.
		builder.setAutoCancel(true)

		val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
		nm.notify(10, builder.build())
	}

	private fun showNotification(tickerText: String?, contentText: String) {
		MyLog.b("showNotification[$tickerText][$contentText]")

		// Channels are created before every progress update so that "channel_tweet" exists when
		// the notice is posted under id 10.
		NotificationUtil.createNotificationChannels(this, getSharedPreferences("notification", 0))

		val intent = ZenraTiaBase.createIntent(this, 0, -1)
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
		val pendingIntent = PendingIntent.getActivity(
			this,
			PI_REQUEST_CODE_TWEET,
			intent,
			PendingIntent.FLAG_UPDATE_CURRENT
		)

		val builder = NotificationCompat.Builder(applicationContext, "channel_tweet")
		builder.setContentIntent(pendingIntent)
		builder.setSmallIcon(R.drawable.ic_launcher_mini)
		if (tickerText != null) {
			builder.setTicker(tickerText)
		}
		builder.setContentTitle(getString(R.string.app_name))
		builder.setContentText(contentText)
		builder.setWhen(mStartTime)
		// The notice stays until postExecute cancels id 10 or the error notice replaces it.
		builder.setAutoCancel(false)

		val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
		nm.notify(10, builder.build())
	}

	/**
	 * 送信済みのツイートを未送信下書きから送信済み自動下書きに降格し、古い送信済み自動下書きを削除する
	 * @param sentDraftKey 送信済みの下書きのキー
	 */
	private fun markDraftToAutoDraftAndDeleteOldRecords(sentDraftKey: Long) {
		MyLog.b("markDraftToAutoDraftAndDeleteOldRecords: start")
		// Assumes loadTweetDrafts returns an array; a null result throws in the first loop.
		val pref = TPConfig.getSharedPreferences(this)

		// 下書きリストを読み込む
		var drafts: JSONArray? = DraftUtil.loadTweetDrafts(pref)

		// 送信済みの下書きに「auto_save」を有効にする。保存日時も更新
		for (i in 0 until drafts!!.length()) {
			val item = drafts.optJSONObject(i)
			// Drafts are matched by their saved_at time; only the first match is marked, and it
			// gets the current time as its new saved_at.
			if (item.optLong("saved_at") == sentDraftKey) {
				MyLog.b("markDraftToAutoDraftAndDeleteOldRecords: found target, mark as auto-save")
				try {
					item.put("auto_save", true)
					item.put("saved_at", Date().time)
				} catch (ex: JSONException) {
					MyLog.i(ex)
				}

				break
			}
		}

		var autoSaveCount = Integer.parseInt("3") // フォールバックの既定値
		try {
			// An unparsable AutoSaveCount setting keeps the fallback of 3.
			autoSaveCount = Integer.parseInt(pref.getString("AutoSaveCount", "3")!!)
		} catch (ex: NumberFormatException) {
			MyLog.i(ex)
		}

		var targetCount = 0
		// 自動下書き保存の数を数える
		for (i in 0 until drafts.length()) {
			try {
				val item = drafts.getJSONObject(i)
				if (item.optBoolean("auto_save", false)) {
					++targetCount
				}
			} catch (ex: JSONException) {
				MyLog.i(ex)
			}

		}

		// 上限を超えたら古い方から削除する
		if (targetCount >= autoSaveCount) {

			// 上限を超えた個数
			var tooMuchCount = targetCount - autoSaveCount

			// With a limit of 3 and 5 auto-saves, tooMuchCount is 2: the first two auto-save
			// entries in array order are dropped and their photos deleted, while all other drafts
			// keep their order. At exactly the limit the count is 0 and the array is rebuilt
			// unchanged.
			MyLog.b("markDraftToAutoDraftAndDeleteOldRecords: delete old auto-save[$tooMuchCount]")
			val tmpArray = JSONArray()
			for (i in 0 until drafts.length()) {
				try {
					val item = drafts.getJSONObject(i)
					if (!item.optBoolean("auto_save", false) || tooMuchCount <= 0) {
						tmpArray.put(item)
					} else {
						// 削除
						--tooMuchCount
						MyLog.b("markDraftToAutoDraftAndDeleteOldRecords: delete old auto-save at[$i]")
						DraftUtil.deletePhotoInDraft(this, item)
					}
				} catch (ex: JSONException) {
					// An entry that isn't a JSON object is logged and left out of the rebuilt
					// array.
					MyLog.i(ex)
				}

			}

			// 置き換え
			drafts = tmpArray
		}

		// 下書きリストを保存
		DraftUtil.saveTweetDrafts(pref, drafts)

		MyLog.n("markDraftToAutoDraftAndDeleteOldRecords: saved-auto-drafts[" + drafts!!.length() + "]")
	}

	/**
	 * On failure the stored exception, which may be null, becomes the notification text; hashtag,
	 * draft and notification updates happen only after a successful post.
	 */
	private fun postExecute(draftKey: Long, status: Status?) {

		// 投稿に失敗したら通知領域にメッセージを表示して終了
		if (status == null) {
			// エラーメッセージ
			val converter = MastodonExceptionToMessageConverter()
			val errorMessage = converter.convert(this, mMastodon4jRequestException).message
			showErrorNotification(draftKey, errorMessage)
			return
		}

		// 大文字小文字が異なるハッシュタグを保存する
		val tagList = HashTagUtil.getCaseSensitiveTags(status)
		// Recent hashtags are updated only when the posted status yields at least one such tag.
		if (tagList.size >= 1) {
			val pref = TPConfig.getSharedPreferences(this)
			val list = ArrayList<String>()
			for (item in tagList) {
				list.add(item.name)
			}
			HashTagUtil.updateRecentHashtags(pref, list)
		}

		// 送信済みの下書きを自動下書きに降格する
		markDraftToAutoDraftAndDeleteOldRecords(draftKey)

		// 通知を消す
		val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
		// Removes the progress notice, which shares id 10.
		nm.cancel(10)

		// トースト
		mHandler!!.post(
			object : Runnable {
				override fun run() {
					// The toast is shown through mHandler, created in onStartCommand, instead of
					// directly on the IntentService worker thread.
					try {
						Toast.makeText(
							applicationContext,
							R.string.write_view_sent_toot,
							Toast.LENGTH_LONG
						).show()
					} catch (ex: Throwable) {
						MyLog.i(ex)
					}

				}
			}
		)
	}

	/**
	 * Replaces notification 10 with the current step count and no ticker text.
	 */
	private fun publishProgress(progress: Int, maxProgress: Int) {
		showNotification(null, "Sending... [$progress/$maxProgress]")
	}

	/**
	 * Runs on the IntentService worker thread, one intent at a time.
	 */
	override fun onHandleIntent(intent: Intent?) {

		MyLog.b("TootPostIntentService: start")

		if (intent == null) {
			MyLog.g("TootPostIntentService: intent is null")
			return
		}

		mStartTime = System.currentTimeMillis()
		mMastodon4jRequestException = null

		// DRAFT_KEY and IN_REPLY_TO_STATUS_ID default to -1; execute turns a negative reply id
		// into no reply target.
		val draftKey = intent.getLongExtra("DRAFT_KEY", -1)
		val screenName = intent.getStringExtra("SCREEN_NAME")
		val instance = intent.getStringExtra("ACCOUNT_INSTANCE")
		val accountId = intent.getLongExtra("ACCOUNT_ID", -1)
		val text = intent.getStringExtra("TEXT")
		val imagePaths = intent.getStringArrayExtra("IMAGE_PATHS")
		val inReplyToStatusId = intent.getLongExtra("IN_REPLY_TO_STATUS_ID", -1L)
		val attachmentUrl = intent.getStringExtra("ATTACHMENT_URL")
		val spoilerText = intent.getStringExtra("SPOILER_TEXT")
		val sensitive = intent.getBooleanExtra("SENSITIVE", false)
		// VISIBILITY must be present, because a missing extra makes this non-null cast throw.
		val visibility = intent.getSerializableExtra("VISIBILITY") as Status.Visibility

		MyLog.b(
			"TootPostIntentService: " +
				"draftKey[$draftKey], " +
				"accountId[$accountId], " +
				"screenName[$screenName], " +
				"instance[$instance], " +
				"text[$text], " +
				"imagePaths[" + (imagePaths?.size ?: "null") + "], " +
				"inReplyToStatusId[$inReplyToStatusId], " +
				"attachmentUrl[$attachmentUrl], " +
				"spoilerText[$spoilerText], " +
				"sensitive[$sensitive], " +
				"visibility[" + visibility + "]"
		)

		showNotification("Sending...", "Sending...")

		// IMAGE_PATHS must be present, even if empty; a missing array throws here.
		val r = execute(accountId, text, imagePaths!!, inReplyToStatusId, spoilerText, sensitive, visibility)

		// postExecute reads the exception that execute stored, so it must follow execute in the
		// same run.
		postExecute(draftKey, r)

		MyLog.b("TootPostIntentService: done")
	}

	override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

		// Created before super queues the intent, so it exists when the worker reaches
		// postExecute; Handler() binds to the looper of the calling thread, which for
		// onStartCommand is the main thread.
		mHandler = Handler()

		return super.onStartCommand(intent, flags, startId)
	}

	companion object {
		/**
		 * Shared by both notification PendingIntents; with FLAG_UPDATE_CURRENT, a matching pending
		 * intent gets the newest extras.
		 */
		private const val PI_REQUEST_CODE_TWEET = 0

		// 画像を縮小してJPEGでアプリ領域に保存する。GIFは対象外。保存に失敗したら false を返す。
		// ファイル入出力を伴うので、メインスレッドから呼び出してはいけない。
        fun overwriteShrinkedImage(context: Context, imagePath: String, size: Int, quality: Int): Boolean {
			// Only paths ending in lowercase ".gif" are skipped; every other path is decoded and
			// rewritten.
			if (!imagePath.endsWith(".gif")) {
				val fileLength = File(imagePath).length() // リサイズ前の大きさ

				var bitmap: Bitmap?
				val fileUri = Uri.parse("file://$imagePath")
                bitmap = DeviceProperties.loadBitmapFromUri(
                    fileUri, size, size, context,
                    imagePath
                )
				if (bitmap == null) {
					return false
				}

				// 保存する
				try {
                    // Writes the JPEG under the file's name into the app-private files area
                    // through openFileOutput, replacing any file of that name there.
                    val out = context.openFileOutput(
                        File(imagePath).name,
                        Context.MODE_PRIVATE
                    )
                    bitmap.compress(
                        Bitmap.CompressFormat.JPEG,
                        quality,
                        out
                    )
					out.flush()
					out.close()
				} catch (ex: Exception) {
					MyLog.i(ex)
					return false
				}

				// リサイズ後の大きさ
				val fileLength2 = File(imagePath).length()
				MyLog.d("resized [" + imagePath + "] [" + fileLength + "B] -> [" + fileLength2 + "B]")

			} else {
				MyLog.d("ignore [$imagePath]")
			}

			// Also returns true for skipped GIFs; false comes only from a failed decode or write.
			return true
		}
	}
}
