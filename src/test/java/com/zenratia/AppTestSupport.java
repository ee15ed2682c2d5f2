package com.zenratia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.zenratia.db.MyDatabaseUtil;
import com.zenratia.db.MyRawDataSQLite;
import com.zenratia.ui.compose.TootComposeActivity;
import com.zenratia.ui.login.LoginActivity;
import com.zenratia.ui.login.OAuthActivity;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import mastodon.standin.StandInServer;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** What the tests do as a user would: wait for the app's background work, log in through the browser step. */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    /**
     * What a new process of the app starts with: the statics an earlier test left (account list cache,
     * the database helpers bound to its deleted files, the in-memory caches) dropped; no Custom Tabs browser.
     */
    public static void newProcess() {
        if (MyDatabaseUtil.DatabaseHelper.sSingleton != null) {
            MyDatabaseUtil.DatabaseHelper.sSingleton.close();
            MyDatabaseUtil.DatabaseHelper.sSingleton = null;
        }
        if (MyRawDataSQLite.RawDataDatabaseHelper.sSingleton != null) {
            MyRawDataSQLite.RawDataDatabaseHelper.sSingleton.close();
            MyRawDataSQLite.RawDataDatabaseHelper.sSingleton = null;
        }
        AccountConfig.sAccountsCache = null;
        AppBase.clearAllCache();
        AppBase.sFriendFollowerIdsManagersForAccountId.clear();
        AppBase.sNoRetweetsIdsManagersForAccountId.clear();
        noCustomTabsBrowser();
    }

    /** The device: no Custom Tabs browser is installed (Robolectric would otherwise bind any service, with no binder). */
    public static void noCustomTabsBrowser() {
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("android.support.customtabs.action.CustomTabsService");
    }

    /**
     * Runs the main looper until the condition holds (background tasks post their results to it),
     * its clock going on with the real one so that the app's delayed steps come due.
     */
    public static void idleUntil(BooleanSupplier condition) {
        final long end = System.currentTimeMillis() + 60000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The user's answer to the authorize page: the redirect the server sends after the form is posted. */
    public static String authorizeInBrowser(String oauthUrl, String username, String password) throws Exception {
        final HttpUrl url = HttpUrl.get(oauthUrl);
        final FormBody.Builder form = new FormBody.Builder();
        for (String name : url.queryParameterNames()) {
            form.add(name, url.queryParameter(name));
        }
        form.add("username", username).add("password", password);
        final OkHttpClient client = new OkHttpClient.Builder().followRedirects(false).build();
        final Request request = new Request.Builder().url(url.newBuilder().query(null).build()).post(form.build()).build();
        try (Response response = client.newCall(request).execute()) {
            return response.header("Location");
        }
    }

    /** LoginActivity with the instance typed in and the login button pressed; returns the OAuthActivity it opens. */
    public static Intent pressLogin(String instance) {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextInputEditText) login.findViewById(R.id.instance_name)).setText(instance);
        login.findViewById(R.id.login_via_browser_button).performClick();
        final Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The whole login: instance typed, browser step, callback delivered; returns the intent OAuthActivity starts. */
    public static Intent login(StandInServer server, String username, String password) throws Exception {
        final Intent oauthIntent = pressLogin(server.host());
        final ActivityController<OAuthActivity> oauth = Robolectric.buildActivity(OAuthActivity.class, oauthIntent).setup();
        final Intent browser = shadowOf(oauth.get()).getNextStartedActivityForResult().intent;
        final String callback = authorizeInBrowser(browser.getDataString(), username, password);
        oauth.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(callback)));
        final Intent[] next = new Intent[1];
        idleUntil(() -> {
            next[0] = shadowOf(oauth.get()).getNextStartedActivity();
            return next[0] != null && next[0].getComponent() != null;
        });
        return next[0];
    }

    /** Clicks the row of the options popup (QuickAction) whose title is the given text. */
    public static void clickOptionsMenuItem(ZenraTia main, String title) {
        main.findViewById(R.id.zenratia_options_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        final View row = clickableWithText(popup.getContentView(), title);
        assertTrue("no menu item " + title, row != null && row.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The clickable view under the root whose texts contain the given text (a menu or list row), or null. */
    public static View clickableWithText(View view, String text) {
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                final View child = group.getChildAt(i);
                if (child.hasOnClickListeners() && texts(child).contains(text)) {
                    return child;
                }
                final View found = clickableWithText(child, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Every text shown under the view, in order, as a user reads it. */
    public static List<String> texts(View view) {
        final List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // the app shows the spaces of toots as no-break spaces
            out.add(((TextView) view).getText().toString().replace('\u00a0', ' '));
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** What the stand-in server's API answers the user for a GET of the path (null for an error answer). */
    public static JsonElement apiGet(StandInServer server, String user, String path) {
        final Request request = new Request.Builder().url(server.baseUrl() + path)
                .header("Authorization", "Bearer " + server.tokenFor(user)).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return response.isSuccessful() ? JsonParser.parseString(response.body().string()) : null;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static void pressPositive(Dialog d) {
        if (d instanceof android.app.AlertDialog) {
            ((android.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            ((androidx.appcompat.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses the composer's send and answers the confirm dialog; returns the intent the composer starts the posting service with. */
    public static Intent pressSend(TootComposeActivity compose) {
        compose.findViewById(R.id.submit_button_top).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        pressPositive(ShadowDialog.getLatestDialog());
        assertTrue(compose.isFinishing());
        final Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(service);
        assertEquals(TootPostIntentService.class.getName(), service.getComponent().getClassName());
        return service;
    }

    /** Runs the posting service as the system does: onStartCommand hands the intent to its worker thread. */
    public static void runService(Intent service) {
        Robolectric.buildIntentService(TootPostIntentService.class, service).create().get().onStartCommand(service, 0, 1);
    }

    /** Sends the toot as the composer and the posting service do. */
    public static void send(TootComposeActivity compose) {
        runService(pressSend(compose));
    }
}
