/*
 * Adds the display settings: checkboxes for tab icons, hiding the tab bar in landscape, the
 * account in the title, auto-hiding the toolbar, image alpha animation, fast scroll,
 * pull-to-refresh and pinch zoom, plus a list for the pull-to-refresh trigger distance. Each value
 * is stored under the key set on it. All checkboxes default to on except image animation and fast
 * scroll, and two icons are held in locals so several entries share them.
 */
package com.zenratia.ui.config;

import android.app.Activity;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceScreen;

import com.atermenji.android.iconicdroid.icon.EntypoIcon;
import com.atermenji.android.iconicdroid.icon.FontAwesomeIcon;
import com.zenratia.R;

/**
 * 表示設定
 */
public class ConfigSubFragment_DisplaySettings extends ConfigFragmentBase {
    @Override
    public void addPreferenceContents(
            final Activity activity,
            final PreferenceScreen parent) {

        // Used by both pull-to-refresh entries.
        FontAwesomeIcon refreshIcon = FontAwesomeIcon.REFRESH;
        // Used by the tab icon, account-in-title and toolbar entries.
        EntypoIcon infoIcon = EntypoIcon.INFO;

        // [*] タブアイコンを表示する
        {
            CheckBoxPreference newPref = new CheckBoxPreference(activity, null);
            // The key is the stored name; renaming it drops the saved choice.
            newPref.setKey("ShowTabIcon");
            newPref.setTitle(R.string.config_tab_icon);
            newPref.setSummary(R.string.config_tab_icon_summary);
            mySetIcon(newPref, infoIcon, -15435521);
            newPref.setDefaultValue(Boolean.TRUE);
            parent.addPreference(newPref);
        }

        // [*] 横向き時にタブバーを消す
        {
            CheckBoxPreference newPref = new CheckBoxPreference(activity, null);
            // Defaults to checked, so the option is on until the user clears it.
            newPref.setKey("HideTabBarOnLandscape");
            newPref.setTitle(R.string.config_hide_tab_bar_on_landscape);
            mySetIcon(newPref, EntypoIcon.LANDSCAPE_DOC, -15435521);
            newPref.setDefaultValue(Boolean.TRUE);
            parent.addPreference(newPref);
        }

        // [*] タイトルにアカウントを表示する
        {
            CheckBoxPreference newPref = new CheckBoxPreference(activity, null);
            newPref.setKey("ShowAccountOnTitle");
            newPref.setTitle(R.string.config_account_on_title);
            newPref.setSummary(R.string.config_account_on_title_summary);
            mySetIcon(newPref, infoIcon, -15435521);
            newPref.setDefaultValue(Boolean.TRUE);
            parent.addPreference(newPref);
        }

        // [*] スクロール時に上ツールバーを隠す/表示する
        {
            CheckBoxPreference newPref = new CheckBoxPreference(activity, null);
            newPref.setKey("EnableAutoHideToolbar");
            newPref.setTitle(R.string.config_auto_hide_toolbar);
            newPref.setSummary(R.string.config_auto_hide_toolbar_summary);
            mySetIcon(newPref, infoIcon, -15435521);
            newPref.setDefaultValue(Boolean.TRUE);
            parent.addPreference(newPref);
        }

        // [*] 画像のアルファアニメーションを使う
        {
            CheckBoxPreference newPref = new CheckBoxPreference(activity, null);
            newPref.setKey("UseImageAlphaAnimation");
            newPref.setTitle(R.string.config_image_animation);
            newPref.setSummary(R.string.config_image_animation_summary);
            mySetIcon(newPref, EntypoIcon.PICTURE, -15435521);
            // Off by default, unlike most entries here.
            newPref.setDefaultValue(Boolean.FALSE);
            parent.addPreference(newPref);
        }

        // [*] リストのスクロールにフィンガースクロールを使う
        {
            CheckBoxPreference newPref = new CheckBoxPreference(activity, null);
            newPref.setKey("EnableFastScroll");
            newPref.setTitle(R.string.config_enable_fast_scroll);
            newPref.setSummary(R.string.config_enable_fast_scroll_summary);
            // Also off by default.
            newPref.setDefaultValue(Boolean.FALSE);
            mySetIcon(newPref, EntypoIcon.ARROW_COMBO, -15435521);
            parent.addPreference(newPref);
        }

        // [*] プルtoリフレッシュを使う
        {
            CheckBoxPreference newPref = new CheckBoxPreference(activity, null);
            newPref.setKey("EnablePullToRefresh");
            newPref.setTitle(R.string.config_enable_pull_to_refresh);
            newPref.setSummary(R.string.config_enable_pull_to_refresh_summary);
            mySetIcon(newPref, refreshIcon, -15435521);
            newPref.setDefaultValue(Boolean.TRUE);
            parent.addPreference(newPref);
        }

        // [*] プルtoリフレッシュの発動距離の設定(dp)
        {
            ListPreference newPref = new ListPreference(activity, null);
            // Stored as a bare dp number string: picking the 48dp label saves "48".
            newPref.setKey("SwipeRefreshTriggerDistanceDip");
            newPref.setTitle(R.string.config_swipe_refresh_trigger_distance);
            newPref.setSummary(R.string.config_swipe_refresh_trigger_distance_summary);
            // Labels match entryValues by index; the only difference is the dp suffix.
            final String[] entries = new String[]{
                    "24dp",
                    "32dp",
                    "48dp",
                    "64dp",
                    "96dp",
                    "128dp",
                    "256dp",
            };
            final String[] entryValues = new String[]{
                    "24",
                    "32",
                    "48",
                    "64",
                    "96",
                    "128",
                    "256",
            };
            newPref.setEntries(entries);
            newPref.setEntryValues(entryValues);
            // 32 must stay among entryValues, or the list shows no selection by default.
            newPref.setDefaultValue("32");
            mySetIcon(newPref, refreshIcon, -15435521);
            parent.addPreference(newPref);
        }

        // [*] ピンチでテキストサイズを変更する機能を使う
        {
            CheckBoxPreference newPref = new CheckBoxPreference(activity, null);
            newPref.setKey("EnablePinchZoom");
            newPref.setTitle(R.string.config_enable_pinch_zoom);
            newPref.setSummary(R.string.config_enable_pinch_zoom_summary);
            mySetIcon(newPref, EntypoIcon.RESIZE_FULL, -15435521);
            newPref.setDefaultValue(Boolean.TRUE);
            parent.addPreference(newPref);
        }
    }
}
