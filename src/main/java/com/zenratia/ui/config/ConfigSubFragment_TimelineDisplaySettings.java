/*
 * Builds the timeline display settings page and keeps the live preview in step with each change.
 * Font size and line spacing are clickable rows that open an up/down dialog; each step edits the
 * static field in TPConfig, saves it, reloads it and refreshes the row summary. Thumbnail size,
 * name wrapping, photo size, source display and NSFW display are preferences stored by their keys,
 * with this fragment as their change listener. Every path ends in postUpdateSetting, which reloads
 * TPConfig and FontSize and asks the hosting ConfigActivityBase to redraw its preview.
 */
package com.zenratia.ui.config;

import android.app.Activity;
import android.os.Handler;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import com.atermenji.android.iconicdroid.icon.EntypoIcon;
import com.atermenji.android.iconicdroid.icon.FontAwesomeIcon;
import com.zenratia.FontSize;
import com.zenratia.R;
import com.zenratia.TPConfig;

import jp.quasatro.util.MyLog;

/**
 * Serves as the shared change listener for the keyed preferences added below, so any of them can
 * trigger a deferred preview refresh.
 */
public class ConfigSubFragment_TimelineDisplaySettings extends ConfigFragmentBase implements Preference.OnPreferenceChangeListener {

    private static final String tag = "ConfigSubFragment_TimelineDisplaySettings";

    /**
     * Sets the summary from the stored value, then installs a listener that runs the fragment-wide
     * refresh and rewrites the summary from the incoming value.
     */
    private void mySetListPreferenceSummaryAndPreview(final ListPreference pref) {
        ConfigFragmentBase.mySetListPreferenceSummary(pref, pref.getValue());
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Only schedules the delayed reload; it does not read the new value itself.
                ConfigSubFragment_TimelineDisplaySettings.this.onPreferenceChange(preference, newValue);
                // サマリー更新
                ConfigFragmentBase.mySetListPreferenceSummary(pref, (String) newValue);
                // Returning true lets the ListPreference persist newValue; false would reject the
                // change and leave the summary out of step with the stored value.
                return true;
            }
        });
    }

    @Override
    public void addPreferenceContents(Activity activity, PreferenceScreen rootPreferenceScreen) {

        // フォントサイズ


        //[フォントサイズ]
        final PreferenceScreen pref = getPreferenceManager().createPreferenceScreen(activity);
        // This row has no key, so the preference does not store anything itself; the font size
        // lives in TPConfig.fontSizeList and is written by the dialog.
        pref.setTitle(R.string.config_font_size);
        mySetIcon(pref, FontAwesomeIcon.TEXT_WIDTH, -15435521);
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showFontSizeSettingDialog(pref);
                return true;
            }
        });
        rootPreferenceScreen.addPreference(pref);
        // The listener sits on the root screen, not on the row, and rebuilds the font size summary
        // from TPConfig whenever it fires.
        rootPreferenceScreen.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // サマリー更新
                pref.setSummary(getFontSizeSummary());
                return true;
            }
        });

        // Uses the value TPConfig holds now, so TPConfig must already be loaded when this page is
        // built.
        pref.setSummary(getFontSizeSummary());


        //[縦方向の行間]
        final PreferenceScreen pref2 = getPreferenceManager().createPreferenceScreen(activity);
        pref2.setTitle(R.string.config_line_spacing);
        mySetIcon(pref2, FontAwesomeIcon.TEXT_HEIGHT, -15435521);
        pref2.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showLineSpacingSettingDialog(pref2);
                return true;
            }
        });
        rootPreferenceScreen.addPreference(pref2);

        // Shows the theme default label while TPConfig.lineSpacing is 0, otherwise the percentage.
        pref2.setSummary(getLineSpacingSummary());


        //[サムネイルのサイズ]
        final ListPreference lpRes = new ListPreference(activity, null);
        lpRes.setKey("ThumbSize");
        lpRes.setTitle(R.string.config_thumb_size);
        lpRes.setSummary(R.string.config_thumb_size_summary);
        lpRes.setEntries(new String[]{
                "24", "24 (HighQuality)",
                "36", "36 (HighQuality)",
                "48", "48 (HighQuality)",
                "60", "60 (HighQuality)",
        });
        lpRes.setEntryValues(new String[]{
                "24", "2024",
                "36", "2036",
                "48", "3048",
                "60", "3060",
        });
        // Used only while no value is stored under "ThumbSize".
        lpRes.setDefaultValue("48");
        mySetIcon(lpRes, EntypoIcon.VCARD, -15435521);
        rootPreferenceScreen.addPreference(lpRes);
        // With this fragment as listener, a change schedules postUpdateSetting instead of
        // refreshing at once.
        lpRes.setOnPreferenceChangeListener(this);

        //[名前行の折り返し]
        final CheckBoxPreference cpWrapNameLine = new CheckBoxPreference(activity, null);
        cpWrapNameLine.setKey("WrapNameLine");
        cpWrapNameLine.setTitle(R.string.config_wrap_name_line);
        cpWrapNameLine.setSummary(R.string.config_wrap_name_line_summary);
        mySetIcon(cpWrapNameLine, EntypoIcon.LIST, -15435521);
        cpWrapNameLine.setDefaultValue(true);
        rootPreferenceScreen.addPreference(cpWrapNameLine);
        cpWrapNameLine.setOnPreferenceChangeListener(this);


        // [画像サイズ]
        final ListPreference lpPhotoSize = new ListPreference(activity, null);
        lpPhotoSize.setKey("PhotoSize");
        lpPhotoSize.setTitle(R.string.config_photo_size);
        lpPhotoSize.setSummary(R.string.config_photo_size_summary);
        // The first label comes from a string resource and pairs with the value "0"; the rest are
        // percentage labels with matching numeric values.
        lpPhotoSize.setEntries(new String[]{getString(R.string.config_photo_size_hide), "20%", "30%", "40%", "50%",});
        lpPhotoSize.setEntryValues(new String[]{"0", "20", "30", "40", "50",});
        lpPhotoSize.setDefaultValue("50");    // default
        mySetIcon(lpPhotoSize, EntypoIcon.PICTURE, -15435521);
        rootPreferenceScreen.addPreference(lpPhotoSize);
        lpPhotoSize.setOnPreferenceChangeListener(this);


        //[Show Tweet Source]
        final CheckBoxPreference cpShowSourceApp = new CheckBoxPreference(activity, null);
        cpShowSourceApp.setKey("ShowSourceApp");
        cpShowSourceApp.setTitle(R.string.config_show_source_app);
        cpShowSourceApp.setSummary(R.string.config_show_source_app_summary);
        mySetIcon(cpShowSourceApp, EntypoIcon.PROGRESS_2, -15435521);
        cpShowSourceApp.setDefaultValue(true);
        rootPreferenceScreen.addPreference(cpShowSourceApp);
        cpShowSourceApp.setOnPreferenceChangeListener(this);


        //[ShowAlwaysNSFW]
        final CheckBoxPreference cpShowAlwaysNSFW = new CheckBoxPreference(activity, null);
        cpShowAlwaysNSFW.setKey("ShowAlwaysNSFW");
        cpShowAlwaysNSFW.setTitle(R.string.config_show_always_nsfw);
        cpShowAlwaysNSFW.setSummary(R.string.config_show_always_nsfw_summary);
        mySetIcon(cpShowAlwaysNSFW, EntypoIcon.BLOCK, -15435521);
        cpShowAlwaysNSFW.setDefaultValue(false);
        rootPreferenceScreen.addPreference(cpShowAlwaysNSFW);
        cpShowAlwaysNSFW.setOnPreferenceChangeListener(this);
    }

    /**
     * Formats the current value as a percentage, for example 110 gives "110%".
     */
    private String getFontSizeSummary() {
        return TPConfig.fontSizeList + "%";
    }

    private String getLineSpacingSummary() {
        // A stored 0 shows the theme default string; any other value, for example 120, shows
        // "120%".
        return (TPConfig.lineSpacing == 0) ? getString(R.string.theme_default) : (TPConfig.lineSpacing + "%");
    }

    /**
     * Reloads TPConfig from the activity, rebuilds FontSize from the reloaded fontSizeList and
     * triggers the preview update. The hosting activity must be a ConfigActivityBase, or the cast
     * throws ClassCastException.
     */
    private void postUpdateSetting() {
        MyLog.debug(tag + ".postUpdateSetting");
        TPConfig.load(getActivity());
        FontSize.load(TPConfig.fontSizeList);
        ((ConfigActivityBase) getActivity()).updatePreviewUIForTimelineDisplaySettings();
    }

    /**
     * Each tap in the up/down dialog moves the font size one step through
     * FontSize.getFontSizeList(), then saves, refreshes and updates the row summary.
     */
    private void showFontSizeSettingDialog(final PreferenceScreen pref) {
        final CommonUpDownDialog.Callback callback = new CommonUpDownDialog.Callback() {
            private void updateFontSize(boolean isZoomIn) {
                // FontSizeList から現在フォントサイズに等しいものを検索
                int currentFontSizeIndex = -1;
                // Finds the position of the current size by exact match; only the first match
                // counts.
                final int[] fontSizeList = FontSize.getFontSizeList();
                for (int index = 0; index < fontSizeList.length; index++) {
                    if (fontSizeList[index] == TPConfig.fontSizeList) {
                        // found
                        currentFontSizeIndex = index;
                        break;
                    }
                }
                // When the stored size is not in the list, the middle entry is the starting point;
                // with 7 sizes that is index 3.
                if (currentFontSizeIndex == -1) {
                    // not found
                    currentFontSizeIndex = fontSizeList.length / 2;
                }

                // サイズ変更
                int newIndex = isZoomIn ? (currentFontSizeIndex - 1) : (currentFontSizeIndex + 1);
                // Clamps at both ends. At index 0, zoom-in gives -1, which is pulled back to 0, so
                // the size stays the same and is saved again.
                newIndex = Math.max(0,  newIndex);
                newIndex = Math.min(fontSizeList.length - 1,  newIndex);
                int nextFontSize = fontSizeList[newIndex];

                // 変更確定
                TPConfig.fontSizeList = nextFontSize;
                // The save must come before postUpdateSetting, which calls TPConfig.load next.
                TPConfig.save(getActivity());

                // 設定反映
                postUpdateSetting();

                // サマリー更新
                pref.setSummary(getFontSizeSummary());
            }

            @Override
            public void onZoomOut() {
                // 小さく
                updateFontSize(false);
            }

            @Override
            public void onZoomIn() {
                // 大きく
                updateFontSize(true);
            }

            // Gives the dialog the same percentage text used in the row summary, read fresh from
            // TPConfig on every call.
            @Override
            public String updateLegend() {
                return getFontSizeSummary();
            }
        };
        // Callbacks run only while the dialog is open; the row summary is updated inside
        // updateFontSize.
        CommonUpDownDialog.show(getActivity(), R.string.config_font_size, callback);
    }

    private void showLineSpacingSettingDialog(final PreferenceScreen pref) {

        final CommonUpDownDialog.Callback callback = new CommonUpDownDialog.Callback() {
            // Moves line spacing one step through a fixed table. Zoom-in moves to the next entry
            // and zoom-out to the previous one.
            private void updateLineSpacing(boolean isZoomIn) {
                // entryValues から現在の値に等しいものを検索
                int currentIndex = -1;
                // 0 stands in the position of 100% and means the theme default, so stepping up
                // from 95 lands on 0 and stepping up again reaches 105.
                final int[] entryValues = {80, 85, 90, 95, 0, 105, 110, 115, 120, 125, 130, 135, 140, 145, 150};
                for (int index = 0; index < entryValues.length; index++) {
                    if (entryValues[index] == TPConfig.lineSpacing) {
                        currentIndex = index;
                        break;
                    }
                }
                // An unlisted stored value, for example 100, restarts from the index of 0 (index
                // 4); a zoom-in then gives 105.
                if (currentIndex == -1) {
                    // "0" に等しいものを再検索
                    for (int index = 0; index < entryValues.length; index++) {
                        if (entryValues[index] == 0) {
                            currentIndex = index;
                            break;
                        }
                    }
                    // Reached only if the table no longer contains 0.
                    if (currentIndex == -1) {
                        // not found
                        throw new IllegalStateException("entryValues に 0 がない");
                    }
                }

                // サイズ変更
                int newIndex = isZoomIn ? (currentIndex + 1) : (currentIndex - 1);
                // Clamps to the table, so zoom-in at 150 and zoom-out at 80 leave the value
                // unchanged.
                newIndex = Math.max(0,  newIndex);
                newIndex = Math.min(entryValues.length - 1,  newIndex);
                int nextValue = entryValues[newIndex];

                // 変更確定
                TPConfig.lineSpacing = nextValue;
                // Saved before postUpdateSetting reloads TPConfig, for the same reason as in the
                // font size dialog.
                TPConfig.save(getActivity());

                // 設定反映
                postUpdateSetting();

                // サマリー更新
                pref.setSummary(getLineSpacingSummary());
            }

            @Override
            public void onZoomOut() {
                // 小さく
                updateLineSpacing(false);
            }

            @Override
            public void onZoomIn() {
                // 大きく
                updateLineSpacing(true);
            }

            @Override
            public String updateLegend() {
                return getLineSpacingSummary();
            }
        };
        // Opens the dialog titled with the line spacing string, wired to the callback above.
        CommonUpDownDialog.show(getActivity(), R.string.config_line_spacing, callback);
    }

    /**
     * Shared listener for the keyed preferences and for the preview wrapper.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The preference library calls this before it persists newValue, so reloading TPConfig now
        // would read the old value. The 100 ms delay on a Handler bound to the calling thread lets
        // the save finish first.
        MyLog.debug(tag + ".onPreferenceChange");

        // タイムライン表示設定変更
        // データ反映は100ms遅延をかける
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                postUpdateSetting();
            }
        }, 100);

        // Always accepts the change.
        return true;
    }
}
