/*
 * Checks the about screen in Robolectric: the activity is built and run to the resumed state, then
 * the test reads the URL its web view last loaded and the text of its app name view. The expected
 * version text comes from the package manager's own version name and code, so the check holds for
 * any build.
 */
package com.zenratia.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.webkit.WebView;
import android.widget.TextView;

import com.zenratia.AppTestSupport;
import com.zenratia.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** About screen (job S17): the bundled page and the version text. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Before
    public void setUp() {
        AppTestSupport.newProcess();
    }

    @Test
    public void showsTheBundledAboutPageAndTheVersion() throws Exception {
        final AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        final WebView webView = about.findViewById(R.id.web_view);
        // The android_asset prefix means the page is read from the app's bundled assets, not the
        // network.
        assertEquals("file:///android_asset/about_html/zenratia.html", shadowOf(webView).getLastLoadedUrl());

        final PackageInfo pi = about.getPackageManager().getPackageInfo(about.getPackageName(), 0);
        // With version name 1.0 and version code 3, the expected text would be "ZenraTia 1.0 (3)".
        assertEquals("ZenraTia " + pi.versionName + " (" + pi.versionCode + ")",
                ((TextView) about.findViewById(R.id.app_name_text)).getText().toString());
    }
}
