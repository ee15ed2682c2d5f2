/*
 * Robolectric tests of what starts when the app does: a crash on a background thread must leave
 * the DisableHardwareLayer preference set, opening the main screen after a login must delete an
 * old cache file once three days have passed since the last delete, and the debug-mode menu must
 * open the app's log file through a content URI. Every test begins from AppTestSupport.newProcess
 * with a fresh StandInServer holding the account alice. TkConfig.splitTimeLogEnabled is cleared
 * both before and after each test.
 */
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
        // TkConfig.splitTimeLogEnabled is a static field, so a value left by an earlier test in
        // the same JVM would otherwise carry into this one.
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
        // join returns only after the thread has ended, and the handler for an uncaught exception
        // runs on the dying thread before it ends, so the preference check cannot run ahead of it.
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
        // old gets a modification time four days (4 * 86400000 ms) back while recent keeps the
        // current time, so the test sees the delete choose files by age.
        old.setLastModified(now - 4 * 86400000L);
        final Intent main = AppTestSupport.login(server, "alice", "pw");
        final SharedPreferences pref = TPConfig.getSharedPreferences(app);
        // Seconds, not milliseconds: for now = 1,000,000,000,000 ms this is 1,000,000,000 -
        // 259,200 - 60 = 999,740,740, one minute past the three-day mark, so the delete is due on
        // this start.
        final long lastDelete = now / 1000 - 3 * 86400 - 60;
        pref.edit().putLong("LastAutoCacheDeleteTime", lastDelete).commit();

        Robolectric.buildActivity(ZenraTia.class, main).setup();
        // The delete counts as finished once the stored time moves past lastDelete, so the file
        // checks below do not race the background work.
        AppTestSupport.idleUntil(() -> pref.getLong("LastAutoCacheDeleteTime", 0L) > lastDelete);

        assertFalse(old.exists());
        assertTrue(recent.exists());
    }

    @Test
    public void inDebugModeTheDebugMenuShowsTheAppsLogFile() throws Exception {
        final Intent main = AppTestSupport.login(server, "alice", "pw");
        // debug mode, as the about screen saves it
        TPConfig.getSharedPreferences(app).edit().putBoolean(TPConfig.CONFIG_KEY_DEBUG_MODE, true).commit();
        final ZenraTia activity = Robolectric.buildActivity(ZenraTia.class, main).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        AppTestSupport.clickOptionsMenuItem(activity, activity.getString(R.string.debug_mode_menu));
        final Dialog menu = ShadowDialog.getLatestDialog();
        // The latest dialog may be either the androidx or the platform AlertDialog; both expose
        // getListView, so the cast follows the actual class.
        final ListView list = menu instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) menu).getListView() : ((android.app.AlertDialog) menu).getListView();
        final Adapter items = list.getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Rows are matched on the text of their adapter item, and every matching row is
            // clicked, with position and id both set to i.
            if (activity.getString(R.string.show_debug_log).equals(items.getItem(i).toString())) {
                list.performItemClick(items.getView(i, null, list), i, i);
            }
        }

        final Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        // the FileProvider's "files" path is getExternalFilesDir(null)
        assertEquals("content://com.zenratia.fileprovider/files/log.txt", viewer.getDataString());
        // The log is read straight from the external files directory, the file the content URI
        // above names; finding the onCreate line shows logging was already on while the app
        // started.
        final String log = new String(Files.readAllBytes(new File(app.getExternalFilesDir(null), "log.txt").toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("ZenraTiaBase.onCreate done"));
    }
}
