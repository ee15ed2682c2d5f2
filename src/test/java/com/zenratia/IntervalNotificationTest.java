/*
 * Robolectric tests of interval notifications. A poll broadcast to
 * IntentReceiverForIntervalNotification posts one notification for a new mention and none for a
 * mention it has already notified. A boot broadcast schedules the repeating poll alarm only when
 * UseIntervalNotification is on. Each test starts from AppTestSupport.newProcess with its own
 * StandInServer.
 */
package com.zenratia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.zenratia.ui.IntentAccepterForNotification;

import mastodon.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBroadcastPendingResult;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.shadows.ShadowPendingIntent;

/** Interval notification polling and its alarm (jobs E8, E9, B9). */
@RunWith(RobolectricTestRunner.class)
public class IntervalNotificationTest {

    private StandInServer server;
    private Context ctx;

    @Before
    public void setUp() {
        AppTestSupport.newProcess();
        server = StandInServer.start();
        ctx = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** One alarm broadcast to the receiver, waited for until its background work has finished. */
    private void poll() {
        // A fresh receiver registered for a test-only action gets the broadcast, so its shadow can
        // be watched without firing the real alarm.
        final IntentReceiverForIntervalNotification receiver = new IntentReceiverForIntervalNotification();
        ctx.registerReceiver(receiver, new IntentFilter("test.POLL"));
        ctx.sendBroadcast(new Intent("test.POLL"));
        final ShadowBroadcastReceiver shadow = shadowOf(receiver);
        // wentAsync is true once the receiver has called goAsync, and the pending result's future
        // completes when it calls finish, so both together mean the background poll has ended.
        AppTestSupport.idleUntil(() -> shadow.wentAsync()
                && Shadow.<ShadowBroadcastPendingResult>extract(shadow.getOriginalPendingResult()).getFuture().isDone());
        // Unregistering keeps the next poll's new receiver the only one that gets the broadcast.
        ctx.unregisterReceiver(receiver);
    }

    @Test
    public void pollNotifiesNewMentionOnce() throws Exception {
        server.createAccount("alice", "pw");
        server.createAccount("bob", "pw");
        AppTestSupport.login(server, "alice", "pw");
        // The mention is posted after the login, so it is new to the first poll.
        server.postStatus("bob", "@alice are you there?", null);

        poll();
        final NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        final Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertTrue(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).contains("are you there?"));
        // Tapping the notification must lead to IntentAccepterForNotification.
        assertEquals(IntentAccepterForNotification.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        // 既に通知したメンションはもう通知しない
        nm.cancelAll();
        // After cancelAll, any notification seen would be a new post; zero shows the second poll
        // treats the mention as already notified.
        poll();
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void bootReArmsAlarmOnlyWhenEnabled() {
        final ShadowAlarmManager alarms = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));

        ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // UseIntervalNotification is unset here, so boot must schedule nothing.
        assertNull(alarms.getNextScheduledAlarm());

        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("UseIntervalNotification", true).commit();
        ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        final ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        // 10 * 60 * 1000 = 600000 ms, a ten-minute repeat.
        assertEquals(10 * 60 * 1000L, alarm.interval);
        final ShadowPendingIntent operation = shadowOf(alarm.operation);
        assertTrue(operation.isBroadcastIntent());
        assertEquals(IntentReceiverForIntervalNotification.class.getName(), operation.getSavedIntent().getComponent().getClassName());
    }
}
