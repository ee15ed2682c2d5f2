/*
 * Opens ConfigActivity from the logged-in main screen's options menu and walks its preference
 * screens by tapping rows found by their visible title. After each tap the main looper is idled so
 * that fragment changes and dialogs settle. Tests check a change in up to three places: the
 * fragment now shown in R.id.mainContent, the value written to TPConfig's shared preferences, and
 * the TPConfig static fields the app reads. A new StandInServer per test provides the account the
 * main screen logs in with.
 */
package com.zenratia.ui.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zenratia.AppTestSupport;
import com.zenratia.FontSize;
import com.zenratia.R;
import com.zenratia.TPConfig;
import com.zenratia.ZenraTia;
import com.zenratia.ZenraTiaBase;

import java.util.List;

import mastodon.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Settings (job S18, section 5): opened from the main screen's options menu, a sub-screen changes a preference TPConfig reads back. */
@RunWith(RobolectricTestRunner.class)
public class ConfigActivityTest {

    /**
     * Started before and stopped after every test; the tests create their own accounts on it.
     */
    private StandInServer server;

    @Before
    public void setUp() {
        AppTestSupport.newProcess();
        server = StandInServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Runs every task waiting on the main looper, so fragment transactions and dialog shows
     * started by a click have finished before the next check.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Fragment shown(ConfigActivity config) {
        // Sub-screens replace the fragment in mainContent, so this returns whichever screen is
        // current.
        return config.getSupportFragmentManager().findFragmentById(R.id.mainContent);
    }

    /** Taps the row titled so in the settings list on screen. */
    private static void tapSetting(ConfigActivity config, int titleId) {
        // The cast holds only while the shown screen is itself a PreferenceFragmentCompat; for the
        // timeline display screen, whose list sits in a child fragment, tapRow is used instead.
        final RecyclerView list = ((PreferenceFragmentCompat) shown(config)).getListView();
        final String title = config.getString(titleId);
        final View row = AppTestSupport.clickableWithText(list, title);
        // The failure message lists the texts currently visible, which shows whether the row is
        // missing or just not scrolled into view.
        assertNotNull(title + " not in " + AppTestSupport.texts(list), row);
        row.performClick();
        idle();
    }

    @Test
    public void settingsOpenFromTheMainScreenAndASubScreenSavesWhatTPConfigLoads() throws Exception {
        server.createAccount("alice", "pw");
        server.postStatus("alice", "hello world 1", null);
        final ZenraTia main = Robolectric.buildActivity(ZenraTia.class, AppTestSupport.login(server, "alice", "pw")).setup().get();
        // The timeline is allowed to load before the menu is used, so the main screen is fully
        // started.
        AppTestSupport.idleUntil(() -> AppTestSupport.texts(main.getWindow().getDecorView()).contains("hello world 1"));

        // オプションメニューの「設定」
        AppTestSupport.clickOptionsMenuItem(main, main.getString(R.string.title_activity_config));
        final ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ConfigActivity.class.getName(), started.intent.getComponent().getClassName());
        // The settings screen is started for a result under REQUEST_CONFIG, which the main screen
        // uses to tell its result apart.
        assertEquals(ZenraTiaBase.REQUEST_CONFIG, started.requestCode);

        // カテゴリ一覧
        final ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class, started.intent).setup().get();
        // Lets the first fragment, the category list, attach before its rows are read.
        idle();
        final List<String> categories = AppTestSupport.texts(((PreferenceFragmentCompat) shown(config)).getListView());
        assertTrue(categories.toString(), categories.contains(config.getString(R.string.config_timeline_settings_category)));

        // テーマ設定とツールバー設定は開いて戻れる
        tapSetting(config, R.string.config_theme);
        assertTrue(shown(config) instanceof ThemeConfigFragment);
        // Going back pops the sub-screen, so the next tap finds its row in the category list
        // again.
        config.onBackPressed();
        idle();
        tapSetting(config, R.string.config_toolbar);
        assertTrue(shown(config) instanceof ToolbarConfigFragment);
        config.onBackPressed();
        idle();

        // タイムライン設定で自動ページャーを切り替えると保存され、TPConfig.load が読む
        tapSetting(config, R.string.config_timeline_settings_category);
        assertTrue(shown(config) instanceof ConfigSubFragment_TimelineSettings);
        // The auto pager starts on, so the tap below must turn it off.
        assertTrue(TPConfig.useAutoPager);
        tapSetting(config, R.string.config_auto_pager);
        // The tap writes the preference at once; the default of true means a missing key would
        // fail the check.
        assertFalse(TPConfig.getSharedPreferences(config).getBoolean("UseAutoPager", true));
        // The static field changes only when TPConfig.load reads preferences again, which is why
        // it is checked after load.
        TPConfig.load(config);
        assertFalse(TPConfig.useAutoPager);
    }

    /** Settings opened from the logged-in main screen's options menu. */
    private ConfigActivity openSettings() throws Exception {
        // openSettings creates alice itself, so tests that call it must not create her again.
        server.createAccount("alice", "pw");
        final ZenraTia main = Robolectric.buildActivity(ZenraTia.class, AppTestSupport.login(server, "alice", "pw")).setup().get();
        AppTestSupport.clickOptionsMenuItem(main, main.getString(R.string.title_activity_config));
        final ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        idle();
        return config;
    }

    /** Taps the row showing the text in the settings list. */
    private static void tapRow(PreferenceFragmentCompat settings, String title) {
        final View row = AppTestSupport.clickableWithText(settings.getListView(), title);
        assertNotNull(title + " not in " + AppTestSupport.texts(settings.getListView()), row);
        row.performClick();
        idle();
    }

    private static float previewBodyTextSize(DisplayConfigFragment display) {
        final RecyclerView preview = display.getView().findViewById(R.id.preview_list);
        // Reads the body text size of the first preview row, in pixels, as it is drawn.
        return ((TextView) preview.getChildAt(0).findViewById(R.id.body_text)).getTextSize();
    }

    @Test
    public void timelineDisplaySettingsSitUnderThePreviewAndTheFontSizeChangesIt() throws Exception {
        final ConfigActivity config = openSettings();
        tapSetting(config, R.string.config_timeline_display_settings_category);
        final DisplayConfigFragment display = (DisplayConfigFragment) shown(config);
        // The display screen hosts its preferences in a child fragment inside settings_container,
        // under the preview.
        final PreferenceFragmentCompat settings = (PreferenceFragmentCompat) display.getChildFragmentManager().findFragmentById(R.id.settings_container);
        assertNotNull(settings);
        final float before = previewBodyTextSize(display);

        // フォントサイズ: ダイアログの「拡大」
        tapRow(settings, config.getString(R.string.config_font_size));
        final Dialog dialog = ShadowDialog.getLatestDialog();
        final ViewGroup zoom = dialog.findViewById(R.id.zoomControls);
        // ZoomControls builds its buttons with the platform's own ids, so the zoom-in button is
        // looked up by the name "zoomIn" in the android package.
        zoom.findViewById(Resources.getSystem().getIdentifier("zoomIn", "id", "android")).performClick();
        idle();

        // A single zoom-in stores 115; the default of 0 means a missing key would fail.
        assertEquals(115, TPConfig.getSharedPreferences(config).getInt(TPConfig.CONFIG_KEY_FONT_SIZE_LIST, 0));
        // The list title size follows the stored percentage: 14 × 115 / 100 = 16.1, allowed to
        // differ by 0.01.
        assertEquals(14.0f * 115 / 100, FontSize.listTitleSize, 0.01f);
        // The preview is redrawn with the new size, so its body text must be larger than before.
        assertTrue(previewBodyTextSize(display) > before);
    }

    @Test
    public void muteSettingsListWordsAppsAndUsersAndAddAUser() throws Exception {
        final ConfigActivity config = openSettings();
        final RecyclerView categories = ((PreferenceFragmentCompat) shown(config)).getListView();
        // RecyclerView creates views only for rows near the screen, so the list is scrolled to its
        // end to bring the mute category row into existence before it is looked up.
        categories.scrollToPosition(categories.getAdapter().getItemCount() - 1);
        idle();
        tapSetting(config, R.string.config_mute_settings_category);
        final PreferenceFragmentCompat mute = (PreferenceFragmentCompat) shown(config);
        final List<String> rows = AppTestSupport.texts(mute.getListView());
        // Rows show the title followed by the item count in brackets; "[0]" means the list is
        // empty.
        assertTrue(rows.toString(), rows.contains(config.getString(R.string.config_mute_words) + "[0]"));
        assertTrue(rows.toString(), rows.contains(config.getString(R.string.config_mute_clients) + "[0]"));

        // ミュートユーザー: 追加 → "bob" と入力
        tapRow(mute, config.getString(R.string.config_mute_users) + "[0]");
        // The mute users dialog has an add button that opens a second dialog for the name.
        AppTestSupport.clickableWithText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), config.getString(R.string.config_mute_add)).performClick();
        idle();
        final Dialog edit = ShadowDialog.getLatestDialog();
        final EditText name = editText(edit.getWindow().getDecorView());
        // the field starts with the "@" the name must start with; the user types the name after it
        assertEquals("@", name.getText().toString());
        // append, not setText, keeps the leading "@", giving "@bob".
        name.append("bob");
        AppTestSupport.clickableWithText(edit.getWindow().getDecorView(), config.getString(R.string.common_ok)).performClick();
        idle();

        assertTrue(TPConfig.muteUsersSet.contains("@bob"));
        // With one user, the stored preference is exactly "@bob".
        assertEquals("@bob", TPConfig.getSharedPreferences(config).getString("MuteUsers", ""));
        // The row's count changes to "[1]" without leaving the screen.
        assertTrue(AppTestSupport.texts(mute.getListView()).contains(config.getString(R.string.config_mute_users) + "[1]"));
    }

    /**
     * Depth-first search in child order: returns the first EditText found, or null if the tree has
     * none.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
