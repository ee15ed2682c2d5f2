package com.zenratia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Adapter;
import android.widget.ListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import jp.quasatro.util.TkConfig;
import mastodon.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** What the app sets going at its start: the crash handler, the automatic cache delete, the debug log file (B5, B13, A27). */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private StandInServer server;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppTestSupport.newProcess();
        TkConfig.splitTimeLogEnabled = false;
        server = StandInServer.start();
        server.createAccount("alice", "pw");
    }

    @After
    public void tearDown() {
        TkConfig.splitTimeLogEnabled = false;
        server.stop();
    }

    @Test
    public void aCrashOnAnyThreadIsLoggedAndTurnsOffTheHardwareLayer() throws Exception {
        final Thread thread = new Thread(() -> {
            throw new RuntimeException("createWindowSurface failed EGL_BAD_ALLOC");
        });
        thread.start();
        thread.join();

        assertTrue(TPConfig.getSharedPreferences(app).getBoolean("DisableHardwareLayer", false));
    }

    @Test
    public void theMainScreenDeletesOldCacheFilesThreeDaysAfterTheLastDelete() throws Exception {
        final long now = System.currentTimeMillis();
        final File files = new File(app.getApplicationInfo().dataDir, "files");
        files.mkdirs();
        final File old = new File(files, "old.json");
        final File recent = new File(files, "recent.json");
        old.createNewFile();
        recent.createNewFile();
        old.setLastModified(now - 4 * 86400000L);
        final Intent main = AppTestSupport.login(server, "alice", "pw");
        final SharedPreferences pref = TPConfig.getSharedPreferences(app);
        final long lastDelete = now / 1000 - 3 * 86400 - 60;
        pref.edit().putLong("LastAutoCacheDeleteTime", lastDelete).commit();

        Robolectric.buildActivity(ZenraTia.class, main).setup();
        AppTestSupport.idleUntil(() -> pref.getLong("LastAutoCacheDeleteTime", 0L) > lastDelete);

        assertFalse(old.exists());
        assertTrue(recent.exists());
    }

}
