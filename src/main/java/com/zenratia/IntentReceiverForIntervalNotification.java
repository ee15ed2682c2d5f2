/*
 * Handles the periodic broadcast that checks for a new mention. It loads settings and skips the
 * run when there is no network. When reply notifications are enabled (the default), it fetches
 * notifications on a background thread. At most one system notification is posted per run, for the
 * first mention in the fetched page, and only if NotificationUtil reports it was not already sent.
 */
package com.zenratia;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import com.miderix.mastodon4j.MastodonClient;
import com.miderix.mastodon4j.api.Pageable;
import com.miderix.mastodon4j.api.Range;
import com.miderix.mastodon4j.api.entity.Notification;
import com.miderix.mastodon4j.api.exception.Mastodon4jRequestException;
import com.miderix.mastodon4j.api.method.Notifications;
import com.zenratia.ui.IntentAccepterForNotification;
import com.zenratia.util.AccountUtil;
import com.zenratia.util.NotificationUtil;
import com.zenratia.util.TPUtil;

import jp.quasatro.util.MyLog;
import jp.quasatro.util.StringUtil;

/**
 * 定期通知用のIntentを受け取るレシーバ
 */
public class IntentReceiverForIntervalNotification extends BroadcastReceiver {

	/**
	 * Request code for the PendingIntent; with FLAG_UPDATE_CURRENT, a repeat reuses the same
	 * PendingIntent and replaces its extras.
	 */
	private static final int REQUEST_CODE_REPLY = 101;

	/**
	 * Fixed ID, so each new mention notification replaces the previous one rather than stacking.
	 */
	private static final int NOTIFICATION_ID_REPLY = 1;

	@Override
	public void onReceive(Context context, Intent intent) {
		long start = System.currentTimeMillis();

        // 設定読み込み
        TPConfig.load(context);

        // ネットワーク状態チェック
        if (!TPUtil.isNetworkAvailable(context)) {
            // イベント起動されてもネットワークが使えない状態である可能性あり→処理しない
            MyLog.debugWithElapsedTime("IntentReceiverForIntervalNotification.onReceive: no network [{elapsed}ms]", start);

        } else {

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            if (pref.getBoolean("ShowReplyNotification", true)) {
                // 通信はメインスレッドでできないので別スレッドで行う
                final PendingResult pendingResult = goAsync();
                // The application context stays valid after this receiver call ends, unlike the
                // receiver's own context.
                final Context appContext = context.getApplicationContext();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            doNotifyNewMention(appContext);
                        } finally {
                            pendingResult.finish();
                        }
                    }
                }).start();
            }

            MyLog.debugWithElapsedTime("IntentReceiverForIntervalNotification.onReceive: done [{elapsed}ms]", start);

        }
    }

    /**
     * 通知一覧から最新のメンションを取得し、未通知なら通知する
     */
    private static void doNotifyNewMention(Context context) {
        final TPAccount account = AccountConfig.getAccountFromPreferences(TPConfig.getSharedPreferences(context));
        final MastodonClient client = AccountUtil.getMastodonInstance(context);
        // Without a client nothing can be fetched; a request failure below is logged and also ends
        // the run quietly.
        if (client == null) {
            return;
        }

        // 通知の取得
        final Pageable<Notification> result;
        try {
            // Only this one page is examined; mentions beyond it are never considered.
            result = new Notifications(client).getNotifications(new Range(null, null, 40)).execute();
        } catch (Mastodon4jRequestException e) {
            MyLog.i(e);
            return;
        }

        // Non-mention types and entries without a status are skipped. The first remaining mention
        // decides the run, since both paths below return.
        for (Notification n : result.getPart()) {
            if (!"mention".equals(n.getType()) || n.getStatus() == null) {
                continue;
            }

            // 最新のメンションのみ(通知済みなら何もしない)
            if (NotificationUtil.isAlreadyNotificationSent("interval: ", context, account.instanceName, n.getStatus().getId(), account.userId)) {
                return;
            }

            final SharedPreferences prefNotification = context.getSharedPreferences("notification", Context.MODE_MULTI_PROCESS);
            // Channels are created before the builder uses NOTIFICATION_CHANNEL_TWEET, which must
            // exist for the notification to show on Android 8 and later.
            NotificationUtil.createNotificationChannels(context, prefNotification);

            final Intent intent = new Intent(context, IntentAccepterForNotification.class);
            intent.putExtra("NOTIFICATION_TYPE", 1);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            final PendingIntent pendingIntent = PendingIntent.getActivity(context, REQUEST_CODE_REPLY, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // The title is the display name plus "@acct", e.g. "Name @user"; the body is the
            // status HTML converted to plain text.
            final String name = n.getAccount().getDisplayName() + " @" + n.getAccount().getAcct();
            final String text = StringUtil.toPlainText(n.getStatus().getContent());

            final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NotificationUtil.NOTIFICATION_CHANNEL_TWEET);
            builder.setContentIntent(pendingIntent);
            builder.setSmallIcon(R.drawable.ic_launcher_mini);
            builder.setTicker(text);
            builder.setContentTitle(name);
            builder.setContentText(text);
            builder.setAutoCancel(true);
            NotificationUtil.mySetVibrationLights(builder, prefNotification);

            final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.notify(NOTIFICATION_ID_REPLY, builder.build());

            NotificationUtil.playNotificationRingtone(prefNotification, context);
            return;
        }
    }
}
