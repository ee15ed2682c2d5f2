/*
 * Logs in as a new account on the local server and checks the drawer header: the display name, the
 * @username@host screen name, and the icon, whose tag holds the avatar URL for that account id.
 */
package com.zenratia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenratia.AppTestSupport;
import com.zenratia.R;
import com.zenratia.ZenraTia;

import mastodon.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The drawer's profile area (job S1): the logged-in account's display name, @acct@instance and icon. */
@RunWith(RobolectricTestRunner.class)
public class NavigationDrawerTest {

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

    @Test
    public void drawerShowsTheAccountsDisplayNameAndIcon() throws Exception {
        // The account id is kept to match the avatar path checked at the end.
        final long id = server.createAccount("alice", "pw").id;
        final ZenraTia main = Robolectric.buildActivity(ZenraTia.class, AppTestSupport.login(server, "alice", "pw")).setup().get();
        final TextView name = main.findViewById(R.id.profileName);
        final ImageView icon = main.findViewById(R.id.profileIcon);

        // the stand-in server's display name of a new account is its username
        AppTestSupport.idleUntil(() -> "alice".contentEquals(name.getText()));
        // The screen name joins the username and the server host, e.g. "@alice@" + host.
        assertEquals("@alice@" + server.host(), ((TextView) main.findViewById(R.id.profileScreenName)).getText().toString());
        // The icon becomes visible only after it has loaded, so the test waits for that.
        AppTestSupport.idleUntil(() -> icon.getVisibility() == View.VISIBLE);
        // The tag must end with the avatar path for this id, e.g. id 1 gives ".../avatars/1.png";
        // the failure message shows the tag.
        assertTrue(String.valueOf(icon.getTag()), String.valueOf(icon.getTag()).endsWith("/avatars/" + id + ".png"));
    }
}
