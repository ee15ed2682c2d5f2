package com.zenratia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.zenratia.util.TPUtil;

import jp.quasatro.util.MyLog;

/**
 * 定期通知用のIntentを受け取るレシーバ
 */
public class IntentReceiverForIntervalNotification extends BroadcastReceiver {

	/**
	 * Settings are loaded before anything else. When there is no network the broadcast is only
	 * logged.
	 */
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
            pref.getBoolean("ShowReplyNotification", true);

            MyLog.debugWithElapsedTime("IntentReceiverForIntervalNotification.onReceive: done [{elapsed}ms]", start);

        }
    }
}
