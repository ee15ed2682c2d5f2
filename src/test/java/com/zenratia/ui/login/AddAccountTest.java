/*
 * Covers adding accounts through the browser-based OAuth flow against a local Mastodon-API test
 * server, and two failure paths. Each test starts a fresh server, and setUp also calls
 * noCustomTabsBrowser before any login. The successful path registers the app, reads the authorize
 * URL from the started browser intent and authorizes with a helper. It then hands the callback URI
 * back to OAuthActivity through newIntent. After that it checks the stored accounts, the main
 * account id and the client id saved in the MastodonClients preference.
 */
package com.zenratia.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import androidx.preference.PreferenceManager;

import com.google.android.material.textfield.TextInputEditText;
import com.zenratia.AccountConfig;
import com.zenratia.AppTestSupport;
import com.zenratia.InstanceInfo;
import com.zenratia.InstanceUtil;
import com.zenratia.R;
import com.zenratia.TPAccount;
import com.zenratia.ZenraTia;
import com.zenratia.util.AccountUtil;

import java.net.ServerSocket;
import java.util.List;

import mastodon.standin.StandInServer;
import okhttp3.HttpUrl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AddAccountTest {

    private StandInServer server;

    @Before
    public void setUp() {
        // Runs before any login; the tests then read the authorize URL from an ACTION_VIEW intent.
        AppTestSupport.noCustomTabsBrowser();
        server = StandInServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The client id stored for the stand-in in the MastodonClients preference. */
    private String storedClientId() {
        // Returns the client id of the stored entry whose instance name equals the server's host,
        // or null if the app was never registered there.
        for (InstanceInfo info : InstanceUtil.loadInstancesFromPreferences(RuntimeEnvironment.getApplication())) {
            if (info.instanceName.equals(server.host())) {
                return info.clientId;
            }
        }
        return null;
    }

    /** Takes every started intent off the queue; answers the class of the app screen among them (the browser's has none). */
    private static String startedComponent(android.app.Activity activity) {
        String started = null;
        Intent next;
        // Drains the whole queue so later checks start empty; the last intent with a component
        // wins, and browser intents, which have none, are skipped.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            if (next.getComponent() != null) {
                started = next.getComponent().getClassName();
            }
        }
        return started;
    }

    @Test
    public void addAccountThroughBrowserAndOpenMainScreenOnIt() throws Exception {
        // The ids createAccount returns are compared with the stored TPAccount userId later.
        final long aliceId = server.createAccount("alice", "pw").id;
        final long bobId = server.createAccount("bob", "pw").id;
        server.postStatus("bob", "toot_by_bob", null);

        // alice: instance typed, app registered, authorize URL opened, callback delivered
        final Intent oauthIntent = AppTestSupport.pressLogin(server.host());
        final String clientId = storedClientId();
        assertNotNull(clientId);
        final ActivityController<OAuthActivity> oauth = Robolectric.buildActivity(OAuthActivity.class, oauthIntent).setup();
        // OAuthActivity opens the browser for a result; the intent's data is the authorize URL.
        final Intent browser = shadowOf(oauth.get()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        final HttpUrl authorize = HttpUrl.get(browser.getDataString());
        // With the query removed, the URL must be the server's base URL plus /oauth/authorize, and
        // client_id must be the id stored at registration.
        assertEquals(server.baseUrl() + "/oauth/authorize", authorize.newBuilder().query(null).build().toString());
        assertEquals(clientId, authorize.queryParameter("client_id"));
        final String callback = AppTestSupport.authorizeInBrowser(browser.getDataString(), "alice", "pw");
        assertTrue(callback, callback.startsWith("zenratia://callback?code="));
        // The callback reaches the running OAuthActivity as a new intent, as a browser redirect
        // would deliver it.
        oauth.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(callback)));
        // The code exchange runs asynchronously; finishing marks its end, after which the started
        // screen must be ZenraTia.
        AppTestSupport.idleUntil(() -> oauth.get().isFinishing());
        assertEquals(ZenraTia.class.getName(), startedComponent(oauth.get()));

        // Exactly one account, on this host, with alice's id and her name as display name, and it
        // becomes the main account.
        List<TPAccount> accounts = AccountConfig.getAccountsWithNewInstance(RuntimeEnvironment.getApplication());
        assertEquals(1, accounts.size());
        assertEquals(server.host(), accounts.get(0).instanceName);
        assertEquals(aliceId, accounts.get(0).userId);
        assertEquals("alice", accounts.get(0).displayName);
        assertEquals(aliceId, AccountUtil.getMainAccountId(RuntimeEnvironment.getApplication()));

        // bob on the same instance: the stored app is reused, the new account becomes the current one
        final Intent main = AppTestSupport.login(server, "bob", "pw");
        assertEquals(clientId, storedClientId());
        accounts = AccountConfig.getAccountsWithNewInstance(RuntimeEnvironment.getApplication());
        assertEquals(2, accounts.size());
        assertEquals(bobId, accounts.get(1).userId);
        assertEquals(bobId, AccountUtil.getMainAccountId(RuntimeEnvironment.getApplication()));

        final ActivityController<ZenraTia> c = Robolectric.buildActivity(ZenraTia.class, main).setup();
        // The main screen opened on bob's account must render bob's own toot somewhere in its
        // window.
        AppTestSupport.idleUntil(() -> AppTestSupport.texts(c.get().getWindow().getDecorView()).contains("toot_by_bob"));
    }

    @Test
    public void instanceThatDoesNotAnswerShowsToast() throws Exception {
        final int port;
        // Binding port 0 yields a free local port, and the socket is closed again so nothing
        // listens there when the app connects.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextInputEditText) login.findViewById(R.id.instance_name)).setText("127.0.0.1:" + port);
        login.findViewById(R.id.login_via_browser_button).performClick();
        // The failed request shows the cannot get oAuthUrl toast, starts no activity and saves no
        // client list.
        AppTestSupport.idleUntil(() -> "cannot get oAuthUrl".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, shadowOf(login).getNextStartedActivity());
        assertEquals(null, PreferenceManager.getDefaultSharedPreferences(login).getString("MastodonClients", null));
    }

    @Test
    public void callbackWithoutCodeClosesAndRefusedCodeShowsToast() {
        server.createAccount("alice", "pw");
        final Intent oauthIntent = AppTestSupport.pressLogin(server.host());

        final ActivityController<OAuthActivity> canceled = Robolectric.buildActivity(OAuthActivity.class, oauthIntent).setup();
        // A callback with an error and no code finishes OAuthActivity at once, without any idling.
        canceled.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("zenratia://callback?error=access_denied")));
        assertTrue(canceled.get().isFinishing());

        final ActivityController<OAuthActivity> refused = Robolectric.buildActivity(OAuthActivity.class, oauthIntent).setup();
        // The server refuses this code, so the token request fails: the toast appears, no screen
        // starts and no account is stored.
        refused.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("zenratia://callback?code=not-a-code")));
        AppTestSupport.idleUntil(() -> refused.get().isFinishing());
        assertEquals("cannot get access token", ShadowToast.getTextOfLatestToast());
        assertEquals(null, startedComponent(refused.get()));
        assertEquals(0, AccountConfig.getAccountsWithNewInstance(RuntimeEnvironment.getApplication()).size());
    }
}
