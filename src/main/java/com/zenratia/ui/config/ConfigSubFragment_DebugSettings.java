/*
 * Adds one debug checkbox, stored under EnableDebugDump and off by default; its title and summary
 * are literal strings, not resources.
 */
package com.zenratia.ui.config;

import android.app.Activity;

import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceScreen;

import com.atermenji.android.iconicdroid.icon.EntypoIcon;
import com.zenratia.TPConfig;

/**
 * デバッグ用設定
 */
public class ConfigSubFragment_DebugSettings extends ConfigFragmentBase {
    @Override
    public void addPreferenceContents(
            final Activity activity,
            final PreferenceScreen parent) {

        // JSONデバッグ出力
        {
            CheckBoxPreference newPref = new CheckBoxPreference(activity, null);
            newPref.setKey("EnableDebugDump");
            newPref.setTitle("Dump JSON");
            newPref.setSummary("Dump json data to external storage");
            // The icon color comes from a TPConfig field instead of a numeric literal.
            mySetIcon(newPref, EntypoIcon.EXPORT, TPConfig.funcColorTwiccaDebug);
            newPref.setDefaultValue(false);
            parent.addPreference(newPref);
        }
    }
}
