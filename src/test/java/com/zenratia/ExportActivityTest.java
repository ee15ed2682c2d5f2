/*
 * Robolectric tests of ExportActivity. Started with no input, it finishes with RESULT_OK and an
 * EXPORT_FILE_PATH extra naming a file whose XML holds a preference set just before. Its manifest
 * entry is exported but guarded by a signature-level permission.
 */
package com.zenratia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Settings export (job E13): ExportActivity answers with the path of a copy of the settings. */
@RunWith(RobolectricTestRunner.class)
public class ExportActivityTest {

    @Before
    public void setUp() {
        AppTestSupport.newProcess();
    }

    @Test
    public void returnsThePathOfAFileHoldingTheSettings() throws Exception {
        TPConfig.getSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("MastodonInstanceName", "export.example").commit();

        final ExportActivity export = Robolectric.buildActivity(ExportActivity.class).setup().get();
        // No user step is needed: the activity finishes within setup.
        assertTrue(export.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(export).getResultCode());
        final String path = shadowOf(export).getResultIntent().getStringExtra("EXPORT_FILE_PATH");
        final String xml = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        // The check looks for the entry in the form SharedPreferences XML uses for a string value.
        assertTrue(xml, xml.contains("<string name=\"MastodonInstanceName\">export.example</string>"));
    }

    @Test
    public void onlyTheOtherEditionSignedWithTheSameKeyMayStartIt() throws Exception {
        // as the other edition starts it (ZenraTiaBase.startImportFromFreeEdition)
        final Intent intent = new Intent().setComponent(new ComponentName("com.zenratia", "com.zenratia.ExportActivity"));
        final PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        final ActivityInfo info = pm.resolveActivity(intent, 0).activityInfo;
        assertTrue(info.exported);
        // PROTECTION_SIGNATURE grants the permission only to apps signed with the same
        // certificate, so only such an app may start the exported activity.
        assertEquals(PermissionInfo.PROTECTION_SIGNATURE, pm.getPermissionInfo(info.permission, 0).getProtection());
    }
}
