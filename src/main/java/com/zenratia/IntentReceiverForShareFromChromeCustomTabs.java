/*
 * Receives a URL shared from a Chrome Custom Tab and reopens it with a new ACTION_VIEW intent.
 * NEW_TASK is needed because the activity is started from a receiver, and a missing data URL is
 * ignored.
 */
package com.zenratia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import jp.quasatro.util.MyLog;

public class IntentReceiverForShareFromChromeCustomTabs extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String url = intent.getDataString();
        MyLog.debug("url[" + url + "], intent[" + intent.toString() + "]");

        if (url != null) {
            // 受け取ったURLを開くIntentを新たに作って起動する
            Intent newIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(newIntent);
        }
    }
}
