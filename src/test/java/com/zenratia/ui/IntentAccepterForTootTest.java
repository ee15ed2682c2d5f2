/*
 * Sends Mastodon web URLs for a toot page and a user page from the local server to the URL handler
 * as ACTION_VIEW intents. Each time it reads the main-screen intent the handler hands over, checks
 * its type and target extras, and opens that screen to see which pane it shows. open waits for the
 * handler to start the main screen and requires it to be finishing; openMain waits until a given
 * text is displayed. A second test uses a toot id the server does not have and expects an error
 * dialog with no hand-off.
 */
package com.zenratia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.zenratia.AppTestSupport;
import com.zenratia.ZenraTia;
import com.zenratia.ZenraTiaBase;
import com.zenratia.domain.PaneType;

import mastodon.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A Mastodon web URL opened in the app (job E5): a toot page opens the toot, a user page the user's timeline. */
@RunWith(RobolectricTestRunner.class)
public class IntentAccepterForTootTest {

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

    /** Opens the URL with ACTION_VIEW and returns the main-screen intent the accepter starts. */
    private static Intent open(String url) {
        // setup runs the whole lifecycle, so the handler processes the URL as it would on a real
        // launch.
        final IntentAccepterForToot accepter = Robolectric.buildActivity(IntentAccepterForToot.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup().get();
        // A one-element array lets the lambda store the intent, since a lambda can only capture
        // effectively final locals.
        final Intent[] next = new Intent[1];
        // The handler starts the main screen only after its own work, so the test polls until a
        // started intent appears.
        AppTestSupport.idleUntil(() -> (next[0] = shadowOf(accepter).getNextStartedActivity()) != null);
        assertTrue(accepter.isFinishing());
        assertEquals(ZenraTia.class.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /**
     * Builds the main screen from the handed-over intent and returns it once the expected text is
     * displayed.
     */
    private static ZenraTia openMain(Intent intent, String shown) {
        final ZenraTia main = Robolectric.buildActivity(ZenraTia.class, intent).setup().get();
        AppTestSupport.idleUntil(() -> AppTestSupport.texts(main.getWindow().getDecorView()).contains(shown));
        return main;
    }

    @Test
    public void tootUrlOpensTheTootAndUserUrlOpensTheUsersTimeline() throws Exception {
        server.createAccount("alice", "pw");
        server.createAccount("bob", "pw");
        final long id = server.postStatus("alice", "a toot from alice", null);
        // Bob logs in, so alice's toot and timeline are opened from another account.
        AppTestSupport.login(server, "bob", "pw");

        // トゥートのURL: そのトゥートを開く
        final Intent toot = open(server.baseUrl() + "/@alice/" + id);
        // The toot URL gives type 2 and the toot id as a decimal string in TARGET_DATA, e.g. id 5
        // becomes "5".
        assertEquals(2, toot.getIntExtra(ZenraTiaBase.EXTRA_ZENRATIA_TYPE, -1));
        assertEquals("" + id, toot.getStringExtra("TARGET_DATA"));
        final ZenraTia tootScreen = openMain(toot, "a toot from alice");
        assertEquals(PaneType.CONVERSATION, tootScreen.getCurrentPaneInfo().type);

        // ユーザのURL: そのユーザのタイムラインを開く
        final Intent user = open(server.baseUrl() + "/@alice");
        // The user URL gives type 1 and the bare username, taken from the path after "/@".
        assertEquals(1, user.getIntExtra(ZenraTiaBase.EXTRA_ZENRATIA_TYPE, -1));
        assertEquals("alice", user.getStringExtra("TARGET_DATA"));
        // Alice's timeline is recognised by her toot appearing in it.
        final ZenraTia userScreen = openMain(user, "a toot from alice");
        assertEquals(PaneType.USER_STATUSES, userScreen.getCurrentPaneInfo().type);
    }

    @Test
    public void unknownTootUrlShowsTheErrorDialogAndStaysOpen() throws Exception {
        // Only bob exists, and no toot has the id in the URL below.
        server.createAccount("bob", "pw");
        AppTestSupport.login(server, "bob", "pw");

        // a toot that does not exist: the error dialog shows, and the screen stays until it is closed
        final IntentAccepterForToot accepter = Robolectric.buildActivity(IntentAccepterForToot.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(server.baseUrl() + "/@bob/999999"))).setup().get();
        // The lookup fails asynchronously, so the test waits for a dialog to be shown.
        AppTestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // The handler stays open and starts nothing while the error dialog is up.
        assertFalse(accepter.isFinishing());
        assertNull(shadowOf(accepter).getNextStartedActivity());
    }
}
