/*
 * Adds three checkboxes that turn the confirmation dialogs for retweet, favorite and image save on
 * or off. Each defaults to true, so the confirmations appear until the user unchecks them, and
 * each value is stored under the key set on it.
 */
package com.zenratia.ui.config;

import android.app.Activity;

import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceScreen;

import com.atermenji.android.iconicdroid.icon.EntypoIcon;
import com.zenratia.R;
import com.zenratia.TPConfig;

/**
 * 確認ダイアログの表示・非表示を設定
 */
public class ConfigSubFragment_ConfirmSettings extends ConfigFragmentBase {
    @Override
    public void addPreferenceContents(
            final Activity activity,
            final PreferenceScreen parent) {

        // RT確認ダイアログを表示するか
        {
            CheckBoxPreference newPref = new CheckBoxPreference(activity, null);
            // The choice is stored under this key; renaming it drops saved choices.
            newPref.setKey("ShowRtConfirmDialog");
            newPref.setTitle(R.string.config_show_rt_confirm_dialog_title);
            mySetIcon(newPref, EntypoIcon.RETWEET, -15435521);
            newPref.setDefaultValue(Boolean.TRUE);
            parent.addPreference(newPref);
        }

        // お気に入り確認ダイアログを表示するか
        {
            CheckBoxPreference newPref = new CheckBoxPreference(activity, null);
            newPref.setKey("ShowFavoriteConfirmDialog");
            // The title is the resource id passed through TPConfig.favOrLike, not a fixed string
            // resource.
            newPref.setTitle(TPConfig.favOrLike(R.string.menu_create_favorite_favorite));
            mySetIcon(newPref, EntypoIcon.HEART, -15435521);
            newPref.setDefaultValue(Boolean.TRUE);
            parent.addPreference(newPref);
        }

        // 画像保存確認ダイアログを表示するか
        {
            CheckBoxPreference newPref = new CheckBoxPreference(activity, null);
            newPref.setKey("ShowImageSaveConfirmDialog");
            newPref.setTitle(R.string.config_show_image_save_confirm_dialog_title);
            mySetIcon(newPref, EntypoIcon.SAVE, -15435521);
            newPref.setDefaultValue(Boolean.TRUE);
            parent.addPreference(newPref);
        }
    }
}
