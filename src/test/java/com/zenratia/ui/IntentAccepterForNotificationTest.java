/*
 * Checks where a notification tap leads in two cases. With no main screen, the tap router starts a
 * main screen that opens on the notification pane. With a main screen already showing the home
 * pane, the router starts nothing and that screen switches itself to the notification pane. tap()
 * builds the router with a NOTIFICATION_TYPE extra, runs only onCreate and requires the router to
 * be finishing.
 */
package com.zenratia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zenratia.AppTestSupport;
import com.zenratia.ZenraTia;
import com.zenratia.domain.PaneType;

import mastodon.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The notification tap router (job E7). */
@RunWith(RobolectricTestRunner.class)
public class IntentAccepterForNotificationTest {

    private StandInServer server;

    @Before
    public void setUp() {
        AppTestSupport.newProcess();
        server = StandInServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Runs only create, not start or resume, and asserts the router is already finishing, so all
     * its routing happens in onCreate.
     */
    private static IntentAccepterForNotification tap() {
        final Intent tap = new Intent(RuntimeEnvironment.getApplication(), IntentAccepterForNotification.class);
        tap.putExtra("NOTIFICATION_TYPE", 1);
        final IntentAccepterForNotification accepter = Robolectric.buildActivity(IntentAccepterForNotification.class, tap).create().get();
        assertTrue(accepter.isFinishing());
        return accepter;
    }

    @Test
    public void tapOpensNotificationPane() throws Exception {
        server.createAccount("alice", "pw");
        // Logs in before any tap; the returned intent is kept to open the already-running main
        // screen in the second case.
        final Intent home = AppTestSupport.login(server, "alice", "pw");

        // メイン画面が無い: 通知ペインで開く
        final Intent started = shadowOf(tap()).getNextStartedActivity();
        assertEquals(ZenraTia.class.getName(), started.getComponent().getClassName());
        // The main screen is built from the intent the router started, so its pane choice comes
        // from that intent.
        final ActivityController<ZenraTia> main = Robolectric.buildActivity(ZenraTia.class, started).setup();
        AppTestSupport.idleUntil(() -> main.get().getCurrentPaneInfo() != null);
        assertEquals(PaneType.NOTIFICATION, main.get().getCurrentPaneInfo().type);
        // The first screen is torn down before the second case, so only one main screen exists
        // when the router runs again.
        main.pause().stop().destroy();

        // 表示中のメイン画面: 通知ペインに切り替える
        final ActivityController<ZenraTia> running = Robolectric.buildActivity(ZenraTia.class, home).setup();
        AppTestSupport.idleUntil(() -> running.get().getCurrentPaneInfo() != null);
        assertEquals(PaneType.HOME, running.get().getCurrentPaneInfo().type);
        // No new activity is started when a main screen is running.
        assertNull(shadowOf(tap()).getNextStartedActivity());
        // The pane switch is not immediate, so the test waits for it.
        AppTestSupport.idleUntil(() -> running.get().getCurrentPaneInfo().type == PaneType.NOTIFICATION);
    }
}
