/*
 * Decides whether ads are shown: never for a subscribed user, and otherwise only after a fixed
 * period has passed since the stored ad-hide start time.
 */
package com.zenratia.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenratia.TPConfig;

import jp.quasatro.util.MyLog;

public class TPFreeUtil {

	public static boolean isEnableAd(Context context) {

		final SharedPreferences pref = TPConfig.getSharedPreferences(context);

		// 購読済みなら調査を中断し，表示しない．
		boolean isSubscribed = pref.getBoolean("Subscribed", false);
		MyLog.d("IAB isEnabledAd: subscribed[" + isSubscribed + "]");
		if(isSubscribed) {
			MyLog.n("hide ad by subscription");
			return false;
		}

		long hideStart = pref.getLong("AdHideStartDate", 0);
		long now = System.currentTimeMillis();

		long elapsed = now - hideStart;

		MyLog.b("isEnabledAd: ad hide elapsed sec:" + (int)(elapsed/1000));

		// 594000000 ms is 165 hours; when no AdHideStartDate is stored the start is 0, so ads show
		// at once.
		if( hideStart + 594000000L <= now ) {
			return true;
		}

		// 広告を表示しない時間帯
		MyLog.n("hide ad by tweet");
		return false;
	}
}
