/*
 * Adds the search section: a list picking the search language, then four check boxes covering
 * excluding reposts, an extra plain search tab while the soft keyboard is active, follow counts in
 * results, and opening trend searches in a new activity. addPreferenceContents delegates to
 * addPreferenceContentsSub, which takes any PreferenceGroup. Only the language list gets a
 * summary-updating listener; the check boxes are saved by the framework under their keys, with no
 * listener here.
 */
package com.zenratia.ui.config;

import android.app.Activity;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;

import com.atermenji.android.iconicdroid.icon.EntypoIcon;
import com.zenratia.R;

public class ConfigSubFragment_SearchSettings extends ConfigFragmentBase {

    /**
     * Entries are added in display order, each with the same icon color constant.
     */
    public void addPreferenceContentsSub(Activity context, PreferenceGroup preferenceScreen) {
		// 検索言語の選択
        {
			final ListPreference prefList = new ListPreference(context, null);
			prefList.setKey("SearchLang");
			prefList.setTitle(R.string.config_search_lang);
			// The resource labels must line up index by index with the 52 codes below, starting
			// with "all"; a missing or extra label shifts every later one onto the wrong code.
			prefList.setEntries(context.getResources().getStringArray(R.array.config_search_lang_entries));
			// 上記のentriesに対応させる
			prefList.setEntryValues(new String[] {
					"all", "en", "ja", "ko", 
					"am", "ar", "bg", "bn", "bo", "chr", "da", "de",
					"dv", "el", "es", "fa", "fi", "fr", "gu", "iw", 
					"hi", "hu", "hy", "in", "is", "it", "iu", "ka", 
					"km", "kn", "lo", "lt", "ml", "my", "ne", "nl", 
					"no", "or", "pa", "pl", "pt", "ru", "si", "sv", 
					"ta", "te", "th", "tl", "tr", "ur", "vi", "zh"
			});
			// "all" is the first value, so a fresh install shows the first label until the user
			// picks another.
			prefList.setDefaultValue("all");
			mySetIcon(prefList, EntypoIcon.SEARCH, -15435521);
			preferenceScreen.addPreference(prefList);
			
			// Shows the chosen language label as the summary and updates it on change.
			mySetListPreferenceSummaryAndChangeListener(prefList);
		}
        // rt系を除外するかどうか
        {
			final Preference prefCheckbox = new CheckBoxPreference(context, null);
			prefCheckbox.setKey("ExcludeRTFromSearch");
			prefCheckbox.setTitle(R.string.config_exclude_rt);
			prefCheckbox.setSummary(R.string.config_exclude_rt_summary);
			mySetIcon(prefCheckbox, EntypoIcon.RETWEET, -15435521);
			prefCheckbox.setDefaultValue(Boolean.TRUE);
	        preferenceScreen.addPreference(prefCheckbox);
        }
        // ソフトウェアキーボードが有効な時に追加で標準検索タブを表示するかどうか
        {
			final Preference prefCheckbox = new CheckBoxPreference(context, null);
			// Keys are case-sensitive, so this lower-case-first key must be read with exactly the
			// same spelling.
			prefCheckbox.setKey("showSoftKeyboardActivatedPlainSearchTab");
			prefCheckbox.setTitle(R.string.config_show_soft_keyboard_activated_plain_search_tab);
			prefCheckbox.setSummary(R.string.config_show_soft_keyboard_activated_plain_search_tab_summary);
			mySetIcon(prefCheckbox, EntypoIcon.KEYBOARD, -15435521);
			prefCheckbox.setDefaultValue(Boolean.TRUE);
	        preferenceScreen.addPreference(prefCheckbox);
        }
        // 検索結果のフォロー数チェック
        {
			final Preference prefCheckbox = new CheckBoxPreference(context, null);
			prefCheckbox.setKey("ShowFollowCountOnSearchResult");
			prefCheckbox.setTitle(R.string.config_show_follow_count_on_search_result);
			prefCheckbox.setSummary(R.string.config_show_follow_count_on_search_result_summary);
			mySetIcon(prefCheckbox, EntypoIcon.PROGRESS_2, -15435521);
			prefCheckbox.setDefaultValue(Boolean.FALSE);
	        preferenceScreen.addPreference(prefCheckbox);
        }
        // トレンド検索を別アクティビティで開くかどうか
        {
            final Preference prefCheckbox = new CheckBoxPreference(context, null);
            prefCheckbox.setKey("OpenNewActivityForTrendSearch");
            prefCheckbox.setTitle(R.string.config_open_new_activity_for_trend_search);
            prefCheckbox.setSummary(R.string.config_open_new_activity_for_trend_search_summary);
            mySetIcon(prefCheckbox, EntypoIcon.POPUP, -15435521);
            prefCheckbox.setDefaultValue(Boolean.FALSE);
            preferenceScreen.addPreference(prefCheckbox);
        }
	}

	/**
	 * Delegates so that the full screen gets the same entries as addPreferenceContentsSub.
	 */
	@Override
	public void addPreferenceContents(Activity context, PreferenceScreen preferenceScreen) {
		addPreferenceContentsSub(context, preferenceScreen);
	}
}
