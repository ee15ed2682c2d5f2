/*
 * Builds the live-stream settings page from six keyed preferences: five checkboxes and one
 * animation list. Each preference stores its own value; this fragment sets no change listeners and
 * reads nothing back.
 */
package com.zenratia.ui.config;

import android.app.Activity;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceScreen;

import com.atermenji.android.iconicdroid.icon.EntypoIcon;
import com.atermenji.android.iconicdroid.icon.IconicIcon;
import com.zenratia.R;

/**
 * Its only member adds the preferences in display order; every icon uses the same colour value.
 */
public class ConfigSubFragment_UserstreamSettings extends ConfigFragmentBase {

    @Override
    public void addPreferenceContents(Activity activity, PreferenceScreen rootPreferenceScreen) {

        // 自動起動
        final CheckBoxPreference cpUserStreamAutoStart = new CheckBoxPreference(activity, null);
        // The key is the name other code uses to read this setting; renaming it drops the value
        // users have already stored.
        cpUserStreamAutoStart.setKey("UserStreamAutoStart");
        cpUserStreamAutoStart.setTitle(R.string.config_userstream_auto_start);
        cpUserStreamAutoStart.setSummary(R.string.config_userstream_auto_start_summary);
        mySetIcon(cpUserStreamAutoStart, EntypoIcon.HOME, -888040);
        // Auto-start stays off until enabled; the next two options default to on and off.
        cpUserStreamAutoStart.setDefaultValue(false);
        rootPreferenceScreen.addPreference(cpUserStreamAutoStart);

        // 自動でLive Streamingモードに
        final CheckBoxPreference cpUserStreamAutoSwitchScrolling = new CheckBoxPreference(activity, null);
        cpUserStreamAutoSwitchScrolling.setKey("UserStreamAutoSwitchScrolling");
        cpUserStreamAutoSwitchScrolling.setTitle(R.string.config_auto_switch_scrolling);
        cpUserStreamAutoSwitchScrolling.setSummary(R.string.config_auto_switch_scrolling_summary);
        mySetIcon(cpUserStreamAutoSwitchScrolling, IconicIcon.UPLOAD, -888040);
        cpUserStreamAutoSwitchScrolling.setDefaultValue(true);
        rootPreferenceScreen.addPreference(cpUserStreamAutoSwitchScrolling);

        // LiveStreamingモードから自動追従
        final CheckBoxPreference cpUserStreamAutoScrollOnNewStatus = new CheckBoxPreference(activity, null);
        cpUserStreamAutoScrollOnNewStatus.setKey("UserStreamAutoScrollOnNewStatus");
        cpUserStreamAutoScrollOnNewStatus.setTitle(R.string.config_auto_scroll_on_new_status);
        cpUserStreamAutoScrollOnNewStatus.setSummary(R.string.config_auto_scroll_on_new_status_summary);
        mySetIcon(cpUserStreamAutoScrollOnNewStatus, EntypoIcon.TRIANGLE_DOWN, -888040);
        cpUserStreamAutoScrollOnNewStatus.setDefaultValue(false);
        rootPreferenceScreen.addPreference(cpUserStreamAutoScrollOnNewStatus);

        // Scrollボタンを表示
        final CheckBoxPreference cpShowUserStreamAutoScrollButton = new CheckBoxPreference(activity, null);
        cpShowUserStreamAutoScrollButton.setKey("ShowUserStreamAutoScrollButton");
        cpShowUserStreamAutoScrollButton.setTitle(R.string.config_show_auto_scroll_button);
        cpShowUserStreamAutoScrollButton.setSummary(R.string.config_show_auto_scroll_button_summary);
        mySetIcon(cpShowUserStreamAutoScrollButton, EntypoIcon.TRIANGLE_DOWN, -888040);
        // Defaults to on, unlike the auto-follow option above it.
        cpShowUserStreamAutoScrollButton.setDefaultValue(true);
        rootPreferenceScreen.addPreference(cpShowUserStreamAutoScrollButton);

        // Listアニメーション
        final ListPreference lpAnimationType = new ListPreference(activity, null);
        lpAnimationType.setKey("UserStreamAnimationType");
        lpAnimationType.setTitle(R.string.config_userstream_animation_type);
        // Labels come from a resource array and are paired by index with the values below, so that
        // array must list exactly two labels, in the order Default then None.
        lpAnimationType.setEntries(activity.getResources().getTextArray(R.array.config_userstream_animation_type_entries));
        lpAnimationType.setEntryValues(new String[]{"Default", "None",});
        // The stored value is the string "Default" or "None", not the displayed label.
        lpAnimationType.setDefaultValue("Default");
        mySetIcon(lpAnimationType, EntypoIcon.DOWN, -888040);
        rootPreferenceScreen.addPreference(lpAnimationType);

        // スクリーンをオンに維持
        final CheckBoxPreference cpUserStreamKeepScreenOn = new CheckBoxPreference(activity, null);
        cpUserStreamKeepScreenOn.setKey("UserStreamKeepScreenOn");
        cpUserStreamKeepScreenOn.setTitle(R.string.config_userstream_keep_screen_on);
        cpUserStreamKeepScreenOn.setSummary(R.string.config_userstream_keep_screen_on_summary);
        mySetIcon(cpUserStreamKeepScreenOn, EntypoIcon.MOBILE, -888040);
        cpUserStreamKeepScreenOn.setDefaultValue(true);
        // Defaults to on.
        rootPreferenceScreen.addPreference(cpUserStreamKeepScreenOn);
    }

}
