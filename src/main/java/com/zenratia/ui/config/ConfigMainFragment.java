/*
 * Builds the main settings screen: the base class adds its entries first, then one entry is
 * appended that opens the ad-free settings sub-fragment, so that entry comes last.
 */
package com.zenratia.ui.config;

import android.app.Activity;

import androidx.preference.PreferenceScreen;

import com.atermenji.android.iconicdroid.icon.EntypoIcon;
import com.zenratia.R;

/**
 * TPConfigの設定項目を操作するFragment
 */
final public class ConfigMainFragment extends ConfigMainFragmentBase {

    @Override
    public void addPreferenceContents(
            final Activity activity,
            final PreferenceScreen screen) {
        super.addPreferenceContents(activity, screen);

        // --------------------
        // 広告

        // 広告設定
        addPreferenceScreenForFragment(
                screen,
                R.string.config_adfree_category,
                EntypoIcon.BAG, -48060,
                ConfigActivity.ConfigSubFragment_AdfreeSettings.class);
    }
}
