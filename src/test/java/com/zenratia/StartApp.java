package com.zenratia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.zenratia.ui.login.LoginActivity;

import java.io.File;
import java.io.FileOutputStream;

import mastodon.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): the stand-in Mastodon server up on 127.0.0.1, the launcher activity
 * ZenraTia started in Robolectric, and what the screen shows printed. With no account the app sends
 * the user to the login screen; the run then logs in there as a user would and prints the main screen.
 * Not a test: run it with `mvn -B -q test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppTestSupport.noCustomTabsBrowser();
        final StandInServer server = StandInServer.start();
        try {
            server.createAccount("alice", "alice-password");
            server.createAccount("bob", "bob-password");
            server.follow("alice", "bob");
            server.postStatus("bob", "Hello from the stand-in server #zenratia", null);
            server.postStatus("alice", "My first toot", null);
            System.out.println("stand-in Mastodon server at " + server.baseUrl() + " (user alice / alice-password)");

            final Activity first = Robolectric.buildActivity(ZenraTia.class).setup().get();
            AppTestSupport.idleUntil(() -> first.isFinishing());
            final Intent toLogin = shadowOf(first).getNextStartedActivity();
            final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
            show("no account: " + toLogin.getComponent().getShortClassName(), login, "target/start-login.png");

            final Intent main = AppTestSupport.login(server, "alice", "alice-password");
            final ZenraTia zenraTia = Robolectric.buildActivity(ZenraTia.class, main).setup().get();
            try {
                AppTestSupport.idleUntil(() -> AppTestSupport.texts(zenraTia.getWindow().getDecorView()).contains("My first toot"));
            } finally {
                show("logged in as alice@" + server.host(), zenraTia, "target/start-main.png");
            }
        } finally {
            server.stop();
        }
    }

    private static void show(String what, Activity activity, String png) throws Exception {
        final View root = activity.getWindow().getDecorView();
        System.out.println("=== " + what + " ===");
        System.out.println("window title: " + activity.getTitle());
        System.out.println("texts: " + AppTestSupport.texts(root));
        final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(png))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png);
    }
}
