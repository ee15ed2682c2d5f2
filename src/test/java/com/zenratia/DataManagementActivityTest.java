/*
 * Robolectric test of the DataManagementActivity dialog, whose items are tapped by index: 0
 * removes cache files, 1 empties raw_data of the main database after a confirm and then shows a
 * second dialog, and 2 empties the tab tables and the raw-data database after a confirm. A single
 * test runs the three items in turn against the same databases, so rows inserted before item 1 are
 * still there when item 2 is checked.
 */
package com.zenratia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.zenratia.db.MyDatabaseUtil;
import com.zenratia.db.MyRawDataSQLite;
import com.zenratia.util.StorageUtil;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** "Manage space" (job E14): the dialog's three actions clear the cache files, vacuum the DB, reset the tab data. */
@RunWith(RobolectricTestRunner.class)
public class DataManagementActivityTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppTestSupport.newProcess();
    }

    /** Opens the screen and taps its item; with confirm, also OK on the confirm dialog that follows. */
    private static DataManagementActivity tapItem(int which, boolean confirm) {
        // setup runs the activity through onResume, by which point mDialog is expected to hold the
        // item list that takes the click.
        final DataManagementActivity act = Robolectric.buildActivity(DataManagementActivity.class).setup().get();
        ((AlertDialog) act.mDialog).getListView().performItemClick(null, which, which);
        // Idling lets the item's handler show its follow-up dialog before the confirm is looked up
        // as the latest dialog.
        shadowOf(Looper.getMainLooper()).idle();
        if (confirm) {
            ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        return act;
    }

    private static long rows(SQLiteDatabase db, String table) {
        return DatabaseUtils.queryNumEntries(db, table);
    }

    /**
     * Arguments alternate column name and value, and each value is stored as its String.valueOf
     * text: row("did", 5) gives did="5". A name that is not a String fails the cast, and an odd
     * count of arguments fails on the missing value.
     */
    private static ContentValues row(Object... kv) {
        final ContentValues v = new ContentValues();
        for (int i = 0; i < kv.length; i += 2) {
            v.put((String) kv[i], String.valueOf(kv[i + 1]));
        }
        return v;
    }

    @Test
    public void itemsClearCacheVacuumAndResetTabData() throws Exception {
        // 0: キャッシュクリア
        final File icon = new File(StorageUtil.getInternalStorageAppImageCacheDirectoryAsFile(ctx), "icon_1");
        icon.getParentFile().mkdirs();
        assertTrue(icon.createNewFile());
        icon.setLastModified(System.currentTimeMillis() - 3600000L);
        final File json = new File(ctx.getApplicationInfo().dataDir + "/files/home.json");
        json.getParentFile().mkdirs();
        assertTrue(json.createNewFile());
        // Item 0 needs no confirm; the activity finishing marks the end of its work.
        final DataManagementActivity cache = tapItem(0, false);
        AppTestSupport.idleUntil(cache::isFinishing);
        assertFalse(icon.exists());
        assertFalse(json.exists());

        // 1: DB VACUUM (raw_data of the main DB)
        final SQLiteDatabase db = MyDatabaseUtil.getWritableDatabaseWithRetry(ctx);
        db.insert("raw_data", null, row("row_type", 1, "did", 5, "json", "{}", "created_at", 0, "updated_at", 0));
        // The account_tab_info and tab_record rows are added now because item 1 must leave
        // tab_record alone and item 2 must empty both.
        db.insert("account_tab_info", null, row("account_id", 9, "tab_key", "timeline", "unread_did", 0, "created_at", 0, "updated_at", 0));
        db.insert("tab_record", null, row("tabid", 1, "row_type", 1, "did", 5, "created_at", 0, "updated_at", 0));
        final DataManagementActivity vacuum = tapItem(1, true);
        // The vacuum reports with a second androidx dialog; waiting until it shows means the
        // background work, and so the raw_data delete, is done.
        AppTestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, rows(db, "raw_data"));
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Pressing that dialog's OK and idling ends the screen.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(vacuum.isFinishing());
        assertEquals(1, rows(db, "tab_record"));

        // 2: タブデータリセット
        final SQLiteDatabase raw = MyRawDataSQLite.getWritableDatabaseWithRetry(ctx);
        // The raw-data database has its own raw_data table, apart from the main database's, and
        // item 2 is checked to empty it too.
        raw.insert("raw_data", null, row("row_type", 1, "did", 5, "json", "{}", "created_at", 0, "updated_at", 0));
        final DataManagementActivity reset = tapItem(2, true);
        AppTestSupport.idleUntil(reset::isFinishing);
        assertEquals(0, rows(db, "tab_record"));
        assertEquals(0, rows(db, "account_tab_info"));
        assertEquals(0, rows(raw, "raw_data"));
    }
}
