/*
 * Supports status notifications: it applies the user's vibration and LED choices to a notification
 * builder, registers the tweet channel on Android O and later, and builds the large icon from a
 * cache or a download. It avoids repeat notifications by storing, per host and account, the
 * highest status ID already notified in the "notification" preferences. The check and the save
 * share one file and key, and the check itself saves the new ID. Ringtone playback is rate-limited
 * through the shared static timestamp, and a repeating alarm broadcast to
 * IntentReceiverForIntervalNotification is set or cancelled from TPConfig.useIntervalNotification.
 */
package com.zenratia.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import com.google.android.gms.common.util.DeviceProperties;
import com.zenratia.ImageCache;
import com.zenratia.IntentReceiverForIntervalNotification;
import com.zenratia.R;
import com.zenratia.TPConfig;
import com.zenratia.ui.ImageLoadTaskDelegate;

import java.io.IOException;
import java.util.List;

import jp.quasatro.util.ImageUtil.LoadImageResult;
import jp.quasatro.util.MyLog;
import jp.quasatro.util.TkUtilException;

@SuppressWarnings("SpellCheckingInspection")
public class NotificationUtil {

	/**
	 * 通知サウンド鳴動時刻
	 *
	 * 連続した通知処理の場合、2つ目以降の通知を鳴らさないようにする
	 */
	public static long sLastNotificationRingtonePlayedTime;

	/**
	 * Channel ID that createNotificationChannels searches for among the existing channels and
	 * creates when it is absent.
	 */
	public static final String NOTIFICATION_CHANNEL_TWEET = "channel_tweet";

	/**
	 * Request code of the interval-alarm PendingIntent; both branches of
	 * startOrCancelIntervalNotificationAlarm build it with this code and the same receiver
	 * component, so the cancel matches the alarm that was set.
	 */
	public static final int REQUEST_INTERVAL_NOTIFICATION = 100;

	/**
	 * 通知の LED、バイブレータの設定（設定に従う）
	 *
	 * @param builder NotificationCompat.Builder
	 * @param pref SharedPreferences
	 */
	@SuppressWarnings("deprecation")
	public static void mySetVibrationLights(final NotificationCompat.Builder builder, final SharedPreferences pref) {

		// Bitmask of Notification.DEFAULT_* flags passed to setDefaults: with vibration on and the
		// LED on at colour 0 it becomes DEFAULT_VIBRATE | DEFAULT_LIGHTS = 2 | 4 = 6, and with
		// both off it stays 0.
		int defaults = 0;

		// バイブレータ
		final boolean useVibration = pref.getBoolean("NotificationVibration", false);
		if (useVibration) {
			defaults |= Notification.DEFAULT_VIBRATE;
		}

		// LED
		final boolean useLED = pref.getBoolean("NotificationLED", false);
		if (useLED) {
			final int argb = pref.getInt("NotificationLEDColor", 0);
			// A stored colour of 0, which is also the value when nothing is stored, selects the
			// system LED colour instead of a custom ARGB value.
			if (argb == 0) {
				MyLog.b("mySetVibrationLights: default color");
				defaults |= Notification.DEFAULT_LIGHTS;
			} else {
				MyLog.b("mySetVibrationLights: custom color[" + TPUtil.hex(argb) + "]");
				// Custom colour blinks 500 ms on, 3000 ms off (setLights also sets FLAG_SHOW_LIGHTS).
				builder.setLights(argb, 500, 3000);
			}
		} else {
			MyLog.b("mySetVibrationLights: no LED");
		}

		MyLog.b("mySetVibrationLights:[" + defaults + "]");
		// FLAG_SHOW_LIGHTS must also be set when the default lights are used, not only for a
		// custom colour: setDefaults does that for DEFAULT_LIGHTS.
		builder.setDefaults(defaults);
	}

	/**
	 * 通知チャンネル（Android O 以降のみ）の作成。
	 *
	 * @param notificationManager 「通知」マネージャ
	 * @param pref                設定
	 * @param channelId           チャンネルID
	 * @param channelName         チャンネル名
	 * @param importance          重要度
	 */
	public static void _createNotificationChannel(final NotificationManager notificationManager, final SharedPreferences pref, final String channelId, final String channelName, final int importance, Uri soundUri) {
		// The channel itself is given no lights, no vibration and no sound, and it uses private
		// lockscreen visibility.
		final NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
		channel.enableLights(false);
		channel.enableVibration(false);
		channel.setSound(null, null);
		channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
		notificationManager.createNotificationChannel(channel);
	}

	@SuppressWarnings("deprecation")
	public static void createNotificationChannels(final Context context, final SharedPreferences pref) {

		// Notification channels exist only from Android O, so on older versions this method does
		// nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

			// 通知マネージャーを取得
			final NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

			// チャンネル一覧(Channel List)を取得する
			List<NotificationChannel> channels = notificationManager.getNotificationChannels();
			MyLog.d("channels:" + channels.size());

			// 自前のチャンネルがあれば処理しない

			boolean containX1 = false;

			// Existing channels are scanned so that the tweet channel is created only once; later
			// calls leave an existing channel as it is.
			for (NotificationChannel channel : channels) {
				MyLog.d(" channel:[" + channel.getId() + "][" + channel.getName() + "]");

				switch (channel.getId()) {
					case NOTIFICATION_CHANNEL_TWEET:
						containX1 = true;
						break;
				}
			}

			// 無ければ作成する

			if (!containX1) {
				// Created at IMPORTANCE_LOW, using the localized pane name as the channel name
				// that users see.
				_createNotificationChannel(notificationManager, pref, NOTIFICATION_CHANNEL_TWEET, context.getString(R.string.pane_name_toot), NotificationManager.IMPORTANCE_LOW, null);
			}

		}
	}

	/**
	 * すでに通知済みか？
	 *
	 * @param statusId ステータスID
	 * @return すでに通知済みなら true
	 */
	@SuppressLint("InlinedApi")
	public static boolean isAlreadyNotificationSent(final String logPrefix, final Context context, final String host, long statusId, long currentAccountId) {

		// IDを保存したpref値(host, account_idで保存)
		final SharedPreferences prefNotification = context.getSharedPreferences("notification", Context.MODE_MULTI_PROCESS);
		if (prefNotification == null) {
			MyLog.t(logPrefix + "isAlreadyNotificationSent: pref取得失敗");
			return false;
		}
		// The key is built from host and account ID, so each account on each server keeps its own
		// last notified ID.
		String keyId = KeyMaker.getKeyNotifyId(host, currentAccountId);
		long lastId = prefNotification.getLong(keyId, 0);
		// A value of 0 means nothing is stored in the "notification" file; the same key is then
		// read from the default shared preferences as a fallback.
		if (lastId == 0) {
			// 旧バージョンの値を取得
			final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			if (pref == null) {
				MyLog.t(logPrefix + "isAlreadyNotificationSent: pref取得失敗");
				return false;
			}
			lastId = pref.getLong(keyId, 0);
		}

		// IDs are compared numerically: with lastId 120, statuses 119 and 120 count as already
		// sent, while 121 counts as new.
		if (statusId <= lastId) {
			MyLog.b(logPrefix + "isAlreadyNotificationSent: 通知済"
					+ ", lastId[" + lastId + "]"
					+ ", id[" + statusId + "]"
					+ ", key[" + keyId + "]");
			return true;
		}

		// 未通知
		MyLog.b(logPrefix + "isAlreadyNotificationSent: 未通知"
				+ ", lastId[" + lastId + "]"
				+ ", id[" + statusId + "]"
				+ ", key[" + keyId + "]");

		// 通知済みのIDを保存する
		saveLastNotificationId(context, host, currentAccountId, statusId);
		// statusId was saved just above, so a repeat call with the same ID now returns true; this
		// check therefore also marks the ID as notified.
		return false;
	}

	/**
	 * Tries the in-memory ImageCache first, then the local cache file, then a download from
	 * iconUrl, and returns the first bitmap found, or null when all three fail.
	 */
	public static Bitmap loadUserIconImage(final Context context, String iconUrl) {

		// メモリキャッシュを確認
		final Bitmap cachedImage = ImageCache.getImage(iconUrl);
		if(cachedImage != null) {
			MyLog.b("NotificationUtil.loadImage: found on memory cache");
			return cachedImage;
		}

		// ローカルキャッシュを確認
		final String localPath = ImageLoadTaskDelegate.getLocalImageCacheFilePath(context, iconUrl, 0);
		final LoadImageResult imageFile = ImageLoadTaskDelegate.loadLocalImageCacheFile(localPath);
		if(imageFile != null) {
			MyLog.b("NotificationUtil.loadImage: found on file cache");
			return imageFile.bitmap;
		}

		// サーバーから取得
		try {
			final Bitmap bitmap = DeviceProperties.downloadBitmap(iconUrl);
			if(bitmap != null) {
				MyLog.b("NotificationUtil.loadImage: loaded from server");
				return bitmap;
			}
		} catch (IOException e) {
			// An IOException from the download is logged and treated the same as a missing image.
			MyLog.i(e);
		}

		// not found
		MyLog.b("NotificationUtil.loadImage: image not found");
		return null;
	}

	public static void playNotificationRingtone(final SharedPreferences pref, final Context context) {
		if(pref == null) return;

		String ringtoneValue = pref.getString("NotificationRingtone", null);
		// A missing or empty NotificationRingtone value means silence, and no ringtone is looked
		// up.
		if (ringtoneValue != null && ringtoneValue.length() != 0) {
			Uri ringtoneUri = Uri.parse(ringtoneValue);
			Ringtone ringtone = RingtoneManager.getRingtone(context, ringtoneUri);
			if (ringtone != null) {
				long now = System.currentTimeMillis();
				long elapsed = now - sLastNotificationRingtonePlayedTime;
				// The ringtone plays only when at least 3000 ms have passed since the previous
				// call; the initial timestamp of 0 makes the first call always play.
				if(elapsed < 3000) {
					MyLog.b("playNotificationRingtone: title[" + ringtone.getTitle(context) + "], but skip! elapsed[" + elapsed + "ms]");
				} else {
					ringtone.play();

					MyLog.b("playNotificationRingtone: title[" + ringtone.getTitle(context) + "], elapsed[" + elapsed + "ms]");
				}
				// The timestamp is updated even when playback is skipped, so calls at 0, 2000 and
				// 4000 ms play only the first sound: each later call sees only 2000 ms elapsed.
				sLastNotificationRingtonePlayedTime = now;
			}
		} else {
			MyLog.b("playNotificationRingtone: Silent");
		}
	}

	/**
	 * 指定urlの画像データを通知と同じサイズに縮小する
	 */
	@TargetApi(11)
	public static Bitmap resizeToUserIconImage(final Context context, final Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}

		Resources res = context.getResources();
		// getDimension returns pixels for this device, and the value is truncated to int before
		// shrinking.
		int iconH = (int)res.getDimension(android.R.dimen.notification_large_icon_height);
		int iconW = (int)res.getDimension(android.R.dimen.notification_large_icon_width);

		// リサイズ
		try {
			return DeviceProperties.shrink(bitmap, iconW, iconH);
		} catch (TkUtilException e) {
			MyLog.i(e);
			// If shrinking fails, the original unresized bitmap is returned instead of null.
			return bitmap;
		}
	}

	public static void saveLastNotificationId(final Context context, final String host, final long currentAccountId, long lastId) {
		// Uses the same "notification" file and the same host and account key that
		// isAlreadyNotificationSent reads.
		final SharedPreferences prefNotification = context.getSharedPreferences("notification", Context.MODE_MULTI_PROCESS);

		SharedPreferences.Editor editor = prefNotification.edit();
		editor.putLong(KeyMaker.getKeyNotifyId(host, currentAccountId), lastId);
		// commit writes synchronously, so the new ID is stored before this method returns.
		editor.commit();
	}

	public static void startOrCancelIntervalNotificationAlarm(final Context context) {

		final PendingIntent pendingService = PendingIntent.getBroadcast(context, REQUEST_INTERVAL_NOTIFICATION, new Intent(context, IntentReceiverForIntervalNotification.class), 0);
		final AlarmManager am  = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

		if(TPConfig.useIntervalNotification) {
			// 設定値を取得
			final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			// The stored interval is a string of minutes, with "10" as the default.
			String value = pref.getString("NotificationIntervalMinutes", "10");
			try {
				// Converts minutes to milliseconds: "10" gives 10 × 60 × 1000 = 600000 ms; a
				// non-numeric value throws NumberFormatException, which is logged, and then no
				// alarm is set.
				long intervalMs = Long.valueOf(value) * 60L * 1000L;
				// The first broadcast fires one full interval from now and then repeats every
				// interval, waking the device (RTC_WAKEUP); setting again with the same
				// PendingIntent replaces the earlier alarm.
				MyLog.b("startOrCancelIntervalNotificationAlarm: set alarm, interval[" + intervalMs/1000L + "sec]");

				// インターバル起動
				am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + intervalMs, intervalMs, pendingService);
			} catch(Exception e) {
				MyLog.i(e);
			}
		} else {
			MyLog.b("startOrCancelIntervalNotificationAlarm: cancel alarm");

			am.cancel(pendingService);
		}
	}
}
