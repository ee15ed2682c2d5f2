/*
 * Calls openPlayerOrBrowserForMP4 from a bare Activity with a picture page URL and a movie URL. It
 * builds the player from the intent this starts, checks that the video view got the movie URL, and
 * checks that the browser button, once confirmed, opens the page URL. No server is used; the URLs
 * are only passed along.
 */
package com.zenratia.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.VideoView;

import com.zenratia.AppTestSupport;
import com.zenratia.R;
import com.zenratia.ZenraTiaBase;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Movie player (job S13): opened by ZenraTiaBase.openPlayerOrBrowserForMP4 as the image viewer opens it. */
@RunWith(RobolectricTestRunner.class)
public class MoviePlayerActivityTest {

    @Before
    public void setUp() {
        AppTestSupport.newProcess();
    }

    @Test
    public void playsTheMovieAndTheOpenBrowserButtonOpensThePage() {
        final String imageUrl = "https://media.example/p/1.png";
        final String movieUrl = "https://media.example/v/1.mp4";
        // A plain Activity is enough as host, since only the intent it starts is read.
        final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ZenraTiaBase.openPlayerOrBrowserForMP4(host, imageUrl, movieUrl, null);
        final Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(MoviePlayerActivity.class.getName(), started.getComponent().getClassName());

        final MoviePlayerActivity player = Robolectric.buildActivity(MoviePlayerActivity.class, started).setup().get();
        // Lets the player's delayed main-looper work run for 50 ms before the video URI is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals(movieUrl, shadowOf((VideoView) player.findViewById(R.id.video_view)).getVideoURIString());

        // ツールバーのブラウザボタン → 確認で「はい」
        player.findViewById(R.id.open_browser_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the dialog button so the browser intent has been started.
        shadowOf(Looper.getMainLooper()).idle();
        final Intent view = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The browser opens the first URL given to openPlayerOrBrowserForMP4, not the movie URL.
        assertEquals(imageUrl, view.getDataString());
    }
}
