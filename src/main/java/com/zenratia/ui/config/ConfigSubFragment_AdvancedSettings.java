/*
 * Adds the advanced settings to a preference screen. Stored options cover back navigation, the tab
 * reload interval, the number of timeline records kept and screen orientation; action rows pick a
 * font, start cache deletion, or open the vacuum and tab-reset confirmations. Stored options
 * persist under their keys, with string values for lists, while action rows have no key and only
 * run a click handler. showFontSelectDialog reads and writes FontPath in TPConfig's shared
 * preferences and previews the saved font in its own message text.
 */
package com.zenratia.ui.config;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Environment;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialog;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import com.atermenji.android.iconicdroid.icon.EntypoIcon;
import com.atermenji.android.iconicdroid.icon.FontAwesomeIcon;
import com.zenratia.R;
import com.zenratia.TPConfig;
import com.zenratia.util.TPUtil;

import java.io.File;

import jp.quasatro.ui.MyAlertDialog;
import jp.quasatro.util.FileSelectDialog;
import jp.quasatro.util.MyLog;

/**
 * 各種詳細設定
 */
public class ConfigSubFragment_AdvancedSettings extends ConfigFragmentBase {
    @Override
    public void addPreferenceContents(
            final Activity activity,
            final PreferenceScreen parent) {

        // Used by both the vacuum and the tab data rows, so they show the same icon.
        EntypoIcon cacheIcon = EntypoIcon.DATABASE;

        // [*] 戻る時にタイムラインに戻る
        {
            CheckBoxPreference newPref = new CheckBoxPreference(activity, null);
            // The key is the name the value is stored under; renaming it leaves earlier saved
            // choices unread.
            newPref.setKey("UseBackToTimeline");
            newPref.setTitle(R.string.config_back_to_timeline_title);
            newPref.setSummary(R.string.config_back_to_timeline_summary);
            mySetIcon(newPref, EntypoIcon.BACK, -15435521);
            newPref.setDefaultValue(Boolean.TRUE);
            parent.addPreference(newPref);
        }

        // [*] タブの定期更新間隔
        {
            ListPreference newPref = new ListPreference(activity, null);
            newPref.setKey("TabReloadIntervalSec2");
            newPref.setTitle(R.string.config_tab_reload_interval_title);
            newPref.setSummary(R.string.config_tab_reload_interval_summary);
            // Labels line up by index with entryValues: the list shows entries[i] for a stored
            // entryValues[i].
            final String[] entries = new String[]{
                    "1min",  // 1min
                    "3min",  // 3min
                    "5min",  // 5min
                    "15min",  // 15min
                    "30min",  // 30min
                    "1hour",  // 1hour
                    "2hours",  // 2hours
                    "3hours",  // 3hours
                    "None", // off
            };
            // Intervals in seconds as strings, e.g. 900 = 15 × 60 for 15min; 0 pairs with the None
            // label.
            final String[] entryValues = new String[]{
                    "60",  // 1min
                    "180",  // 3min
                    "300",  // 5min
                    "900",  // 15min
                    "1800",  // 30min
                    "3600",  // 1hour
                    "7200",  // 2hours
                    "10800",  // 3hours
                    "0", // off
            };
            newPref.setEntries(entries);
            newPref.setEntryValues(entryValues);
            // Must be one of entryValues; 180 selects the 3min label.
            newPref.setDefaultValue("180");
            mySetIcon(newPref, FontAwesomeIcon.REFRESH, -15435521);
            parent.addPreference(newPref);
        }

        // [*] フォントの変更
        {
            // A keyless screen used as a clickable row; it stores nothing.
            Preference newPref = getPreferenceManager().createPreferenceScreen(activity);
            newPref.setTitle(R.string.config_change_font);
            mySetIcon(newPref, EntypoIcon.ATTACH, -15435521);

            newPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showFontSelectDialog();
                    // Returning true marks the click as handled.
                    return true;
                }
            });
            parent.addPreference(newPref);
        }

        // [*] タイムラインの保持数
        {
            ListPreference newPref = new ListPreference(activity, null);
            newPref.setKey("SaveRecordCountForTimeline");
            newPref.setTitle(R.string.config_save_record_count_for_timeline);
            newPref.setSummary(R.string.config_save_record_count_for_timeline_summary);
            final String[] entries = new String[]{
                    "200",
                    "300",
                    "500",
                    "1000",
                    "1500",
                    "2000",
            };
            // Identical to the labels, so the stored string is the count itself; the default
            // below, 500, must stay in this list.
            final String[] entryValues = new String[]{
                    "200",
                    "300",
                    "500",
                    "1000",
                    "1500",
                    "2000",
            };
            newPref.setEntries(entries);
            newPref.setEntryValues(entryValues);
            newPref.setDefaultValue("500");
            mySetIcon(newPref, EntypoIcon.LIST, -15435521);
            parent.addPreference(newPref);
        }

        // [*] 画面の向き
        {
            ListPreference newPref = new ListPreference(activity, null);
            newPref.setKey("ScreenOrientation");
            newPref.setTitle(R.string.config_screen_orientation);
            // Labels come from a resource array, which must hold three items in the same order as
            // the values below.
            final String[] entries = getResources().getStringArray(R.array.config_screen_orientation_entries);
            final String[] entryValues = new String[]{
                    "-1",
                    "1",
                    "0",
            };
            newPref.setEntries(entries);
            newPref.setEntryValues(entryValues);
            newPref.setDefaultValue("-1");
            mySetIcon(newPref, EntypoIcon.LANDSCAPE_DOC, -15435521);

            // Keeps the summary showing the label of the chosen value; a value not found in
            // entryValues leaves the summary unchanged. Returning true lets the new value be
            // saved.
            newPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    final String value = newValue.toString();
                    for (int i = 0; i < entryValues.length; ++i) {
                        if (entryValues[i].equals(value)) {
                            // value -> summary
                            preference.setSummary(entries[i]);
                            break;
                        }
                    }
                    return true;
                }
            });

            parent.addPreference(newPref);

            // ここでsummaryにもセットしておく
            final String value = newPref.getValue();
            for (int i = 0; i < entryValues.length; ++i) {
                if (entryValues[i].equals(value)) {
                    // value -> summary
                    newPref.setSummary(entries[i]);
                    break;
                }
            }
        }

        // [*] キャッシュの削除
        {
            Preference newPref = getPreferenceManager().createPreferenceScreen(activity);
            newPref.setTitle(R.string.config_clear_cache);
            newPref.setSummary(R.string.config_clear_cache_summary);
            mySetIcon(newPref, EntypoIcon.TRASH, -48060);

            newPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Runs the task with the activity as context; the task shows its own progress
                    // dialog and result toast.
                    new CacheDeleteTask(activity).execute();
                    return true;
                }
            });
            parent.addPreference(newPref);
        }

        // [*] DB Vacuum
        {
            Preference newPref = getPreferenceManager().createPreferenceScreen(activity);
            newPref.setTitle(R.string.config_vacuum_db);
            mySetIcon(newPref, cacheIcon, -48060);

            newPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Only opens a confirmation; the vacuum itself is handled by VacuumDBTask.
                    VacuumDBTask.showVacuumDBTaskConfirmDialog(activity);
                    return true;
                }
            });
            parent.addPreference(newPref);
        }

        // [*] タブデータの削除
        {
            Preference newPref = getPreferenceManager().createPreferenceScreen(activity);
            newPref.setTitle(R.string.config_reset_tab_data);
            mySetIcon(newPref, cacheIcon, -48060);

            newPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Same pattern: the reset is confirmed and carried out by ResetTabDataTask.
                    ResetTabDataTask.showResetTabDataTaskConfirmDialog(activity);
                    return true;
                }
            });
            parent.addPreference(newPref);
        }
    }

    /**
     * フォント選択ダイアログをさらにダイアログで実装
     */
    public void showFontSelectDialog() {
        final Activity activity = getActivity();

        MyAlertDialog.Builder builder = new MyAlertDialog.Builder(activity);
        builder.setTitle(R.string.config_change_font);

        // Read once when the dialog opens; null means no font is set. The message, the Clear
        // button, the start folder and the preview all use this snapshot.
        String fontPath = TPConfig.getSharedPreferences(activity).getString("FontPath", null);
        builder.setMessage("Current font: " + (fontPath == null ? "No selected" : fontPath));

        builder.setPositiveButton(R.string.config_select_font_file, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Passes the file chooser a case-insensitive pattern for otf or ttf.
                FileSelectDialog sendFile = new FileSelectDialog(activity, "(?i)(otf|ttf)");
                sendFile.listener = new FileSelectDialog.OnFileSelectDialogListener() {
                    @SuppressLint("CommitPrefEdits")
                    @Override
                    public void onClickFileSelect(File selectedFile) {
                        // A null selection leaves the stored path as it was.
                        if (selectedFile != null) {
                            String path = selectedFile.getAbsolutePath();
                            SharedPreferences.Editor editor = TPConfig.getSharedPreferences(activity).edit();
                            editor.putString("FontPath", path);
                            // Only the path is stored; this dialog's preview keeps the font it
                            // opened with.
                            TPUtil.doSharedPreferencesEditorApplyOrCommit(editor);

                            Toast.makeText(activity, "font selected", Toast.LENGTH_SHORT).show();
                        }
                    }
                };
                // Browsing starts at the external storage root unless the saved font file still
                // exists, in which case its folder is used.
                String firstPath = Environment.getExternalStorageDirectory().getPath();
                if (fontPath != null) {
                    File file = new File(fontPath);
                    if (file.exists()) {
                        if (file.getParent() != null) {
                            firstPath = file.getParent();
                        }
                    }
                }
                sendFile.showDirectory(firstPath);
            }
        });

        // Clear appears only when a font is stored; it removes the key, so a later read of
        // FontPath gives null again.
        if (fontPath != null) {
            builder.setNeutralButton(R.string.common_clear, new DialogInterface.OnClickListener() {
                @SuppressLint("CommitPrefEdits")
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SharedPreferences.Editor editor = TPConfig.getSharedPreferences(activity).edit();
                    editor.remove("FontPath");
                    TPUtil.doSharedPreferencesEditorApplyOrCommit(editor);
                }
            });
        }

        // A null listener makes Cancel just close the dialog.
        builder.setNegativeButton(R.string.common_cancel, null);

        MyAlertDialog dialog = builder.create();
        dialog.show();

        // メッセージのフォントを適用
        AppCompatDialog appCompatDialog = dialog.appCompatDialog;
        TextView msgView = (TextView) (appCompatDialog != null ?
                appCompatDialog.findViewById(android.R.id.message) :
                dialog.frameworkDialog.findViewById(android.R.id.message));
        if (msgView != null) {
            MyLog.debug("showFontSelectDialog: change message font");
            if (fontPath != null) {
                // Throwable is caught, so a missing or unreadable font file is only logged and the
                // message keeps its default typeface.
                try {
                    Typeface tf = Typeface.createFromFile(fontPath);
                    if (tf != null) {
                        msgView.setTypeface(tf);
                    }
                } catch (Throwable e) {
                    MyLog.error(e);
                }
            }
        }
    }
}
