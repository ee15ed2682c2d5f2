/*
 * Drives the in-app browser through its own createIntent with two URLs: the first is what the web
 * view loads, the second is what the toolbar's browser button hands on after a confirmation
 * dialog. The main looper is idled after each step so posted work runs before the checks read
 * results. Robolectric records started activities instead of launching them, so the outgoing
 * intent is read back from the shadow.
 */
package com.zenratia.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.zenratia.AppTestSupport;
import com.zenratia.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** In-app browser (job S14): opened as ZenraTiaBase.openInternalBrowser opens it. */
@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {

    @Before
    public void setUp() {
        AppTestSupport.newProcess();
    }

    @Test
    public void loadsTheUrlAndTheOpenBrowserButtonHandsTheBrowserUrlToAnExternalBrowser() {
        final String movieUrl = "https://media.example/v/1.mp4";
        final String pageUrl = "https://mastodon.example/@alice/1";
        final Intent intent = BrowserActivity.createIntent(RuntimeEnvironment.getApplication(), movieUrl, pageUrl);
        final BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
        // Runs main-looper tasks due within the next 200 ms, so a load posted in that window has
        // happened before the URL is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        final WebView webView = browser.findViewById(R.id.web_view);
        assertEquals(movieUrl, shadowOf(webView).getLastLoadedUrl());

        // ツールバーのブラウザボタン → 確認で「はい」
        browser.findViewById(R.id.open_browser_button).performClick();
        // The click may show the dialog through posted work; idling first makes getLatestDialog
        // see it.
        shadowOf(Looper.getMainLooper()).idle();
        final Dialog confirm = ShadowDialog.getLatestDialog();
        // The activity may show either the framework or the AndroidX AlertDialog, so both types
        // are handled and the positive button is pressed either way.
        if (confirm instanceof android.app.AlertDialog) {
            ((android.app.AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The page URL, not the movie URL, is what reaches the external browser.
        final Intent view = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(pageUrl, view.getDataString());
    }
}
