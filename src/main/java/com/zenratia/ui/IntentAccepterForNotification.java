/*
 * A notification opens this activity, which passes the notification type on and finishes at once.
 * If AppBase.sHomeCount is 0, it starts the main screen with the reply tab flag and the type.
 * Otherwise it broadcasts com.zenratia.ACTION_CHANGE_TAB with the type so the running screen can
 * react.
 */
package com.zenratia.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zenratia.AppBase;
import com.zenratia.ZenraTiaBase;

import jp.quasatro.util.MyLog;

public class IntentAccepterForNotification extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Defaults to 0 when there is no intent or no NOTIFICATION_TYPE extra.
        int notification_type = 0;
        Intent intent = getIntent();
        if (intent != null) {
            notification_type = intent.getIntExtra("NOTIFICATION_TYPE", 0);
        }

        MyLog.dump("IntentAccepterForNotification.onCreate: homeCount(" + AppBase.sHomeCount + "), type["+notification_type+"]");

		// 起動処理
		if (AppBase.sHomeCount == 0) {
			// 一度も起動していない場合はメイン画面を起動
            Intent tab_intent = ZenraTiaBase.createIntent(this, 0, -1L);
            tab_intent.putExtra("SHOW_REPLY_TAB", true);
            tab_intent.putExtra("NOTIFICATION_TYPE", notification_type);
			startActivity(tab_intent);
		} else {
			// ブロードキャストを送信する
			Intent broadcast_intent = new Intent("com.zenratia.ACTION_CHANGE_TAB");
            broadcast_intent.putExtra("NOTIFICATION_TYPE", notification_type);
			sendBroadcast(broadcast_intent);
		}

		// Called on both branches, so this activity never stays on screen.
		finish();
	}

}
