/*
 * Handles a broadcast by reloading configuration and, when interval notifications are enabled,
 * starting or cancelling their alarm. A broadcast with a data URI is processed only when that URI
 * names this package, while one without data is always processed.
 */
package com.zenratia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.zenratia.util.NotificationUtil;

import jp.quasatro.util.MyLog;

public class StartupReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		// パッケージ指定がある場合は自アプリ宛てのものだけ処理する
		Uri uri = intent.getData();
		if (uri != null) {
			String schemeSpecificPart = uri.getSchemeSpecificPart();
			// The scheme-specific part must equal this package name exactly; any other value is
			// logged and the broadcast is ignored.
			if (!schemeSpecificPart.equals("com.zenratia")) {
				MyLog.n("StartupReceiver.onReceive: ignore ["+action+"]["+schemeSpecificPart+"][com.zenratia]");
				return;
			}

			// 自アプリ
			MyLog.n("StartupReceiver.onReceive: start ["+action+"]["+schemeSpecificPart+"][com.zenratia]");
		}

		long startMs = System.currentTimeMillis();
		// Configuration must be loaded before useIntervalNotification is read below.
		TPConfig.load(context);

		if (TPConfig.useIntervalNotification) {
			// 間隔指定アラームの開始または解除
			NotificationUtil.startOrCancelIntervalNotificationAlarm(context);
		}

		MyLog.c("StartupReceiver.onReceive: done [{elapsed}ms]", startMs);
	}
}
