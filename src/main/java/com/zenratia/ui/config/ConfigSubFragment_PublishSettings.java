/*
 * Adds the posting-related entries: image upload size and quality, a confirm dialog, font size,
 * refresh after posting, live mode, extra buttons, the remaining-length display, the draft count
 * and how media are picked. addPreferenceContents only delegates to addPreferenceContentsSub,
 * which accepts any PreferenceGroup, so the same entries can go into a group as well as a full
 * screen. List entries save string values and check boxes save booleans. Only the font-size and
 * draft-count lists get the summary-updating listener, and the rest keep a fixed summary resource.
 */
package com.zenratia.ui.config;

import android.app.Activity;
import android.content.res.Resources;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;

import com.atermenji.android.iconicdroid.icon.EntypoIcon;
import com.atermenji.android.iconicdroid.icon.FontAwesomeIcon;
import com.atermenji.android.iconicdroid.icon.IconicIcon;
import com.zenratia.C;
import com.zenratia.R;

public class ConfigSubFragment_PublishSettings extends ConfigFragmentBase {

	/**
	 * The entries are added to the given group in display order. Each uses the same icon color
	 * constant, and defaults apply only where no value is stored yet.
	 */
	public void addPreferenceContentsSub(Activity context, PreferenceGroup preferenceScreen) {
		// 画像アップロードサイズ
		{
			final ListPreference preference = new ListPreference(context, null);
			preference.setKey("UploadImageSize");
			preference.setTitle(R.string.config_upload_image_size_title);
			mySetIcon(preference, EntypoIcon.CAMERA, -15435521);
			// Labels and stored values are the same four strings, and the default "1280" is one of
			// them.
			preference.setEntries(new String[]{
					"800",
					"1280",
					"2048",
					"4096",
			});
			preference.setEntryValues(new String[]{
					"800",
					"1280",
					"2048",
					"4096",
			});
			preference.setDefaultValue("1280");
			preference.setSummary(R.string.config_upload_image_size_summary);
			preferenceScreen.addPreference(preference);
		}
		// 画像アップロード圧縮品質
		{
			final ListPreference preference = new ListPreference(context, null);
			preference.setKey("UploadImageQuality");
			preference.setTitle(R.string.config_upload_image_quality_title);
			mySetIcon(preference, EntypoIcon.CAMERA, -15435521);
			// Labels and values differ: Good, Better and Best store "70", "90" and "100", so the
			// default "90" shows as Better.
			preference.setEntries(new String[]{
					"Good",
					"Better",
					"Best",
			});
			preference.setEntryValues(new String[]{
					"70",
					"90",
					"100",
			});
			preference.setDefaultValue("90");
			preference.setSummary(R.string.config_upload_image_quality_summary);
			preferenceScreen.addPreference(preference);
		}
		// 投稿時の確認ダイアログを表示するかどうか
		{
			final Preference preference = new CheckBoxPreference(context, null);
			preference.setKey("ShowTweetConfirmDialog");
			preference.setTitle(R.string.config_show_toot_confirm_dialog_title);
			preference.setSummary(R.string.config_show_toot_confirm_dialog_summary);
			mySetIcon(preference, EntypoIcon.PENCIL, -15435521);
			preference.setDefaultValue(Boolean.TRUE);
			preferenceScreen.addPreference(preference);
		}
		// 投稿フォントサイズ
		{
			final ListPreference tweetFontSizePref = new ListPreference(context, null);
			tweetFontSizePref.setKey("TweetFontSize");
			tweetFontSizePref.setTitle(R.string.config_toot_font_size);
			// Labels carry a percent sign but values do not; for example, choosing "120%" stores
			// "120".
			tweetFontSizePref.setEntries(new String[]{"60%", "80%", "100%", "120%", "150%", "200%"});
			tweetFontSizePref.setEntryValues(new String[]{"60", "80", "100", "120", "150", "200"});
			tweetFontSizePref.setDefaultValue("100");
			mySetIcon(tweetFontSizePref, FontAwesomeIcon.TEXT_WIDTH, -15435521);
			preferenceScreen.addPreference(tweetFontSizePref);

			// The inherited helper shows the current choice as the summary and keeps it updated on
			// change.
			mySetListPreferenceSummaryAndChangeListener(tweetFontSizePref);
		}
		// 投稿後にタイムラインを更新するかどうか
		{
			final Preference preference = new CheckBoxPreference(context, null);
			preference.setKey("RefreshTimelineAfterTweet");
			preference.setTitle(R.string.config_refresh_timeline_after_toot_title);
			preference.setSummary(R.string.config_refresh_timeline_after_toot_summary);
			mySetIcon(preference, FontAwesomeIcon.REFRESH, -15435521);
			preference.setDefaultValue(Boolean.FALSE);
			preferenceScreen.addPreference(preference);
		}
		// ライブ投稿モード
		{
			final Preference preference = new CheckBoxPreference(context, null);
			preference.setKey("LiveTweetMode");
			preference.setTitle(R.string.config_live_toot_mode_title);
			preference.setSummary(R.string.config_live_toot_mode_summary);
			mySetIcon(preference, IconicIcon.HASH, -15435521);
			preference.setDefaultValue(Boolean.FALSE);
			preferenceScreen.addPreference(preference);
		}
		// マッシュルームボタンを表示するかどうか
		{
			final Preference preference = new CheckBoxPreference(context, null);
			preference.setKey("ShowMushroomButton");
			preference.setTitle(R.string.config_show_mushroom_button);
			preference.setSummary(R.string.config_show_mushroom_button_summary);
			mySetIcon(preference, EntypoIcon.PICTURE, -15435521);
			preference.setDefaultValue(Boolean.TRUE);
			preferenceScreen.addPreference(preference);
		}
		// アクションバーに投稿ボタンを表示するかどうか
		{
			final Preference preference = new CheckBoxPreference(context, null);
			preference.setKey("ShowActionbarTweetButton");
			preference.setTitle(R.string.config_show_actionbar_toot_button);
			preference.setSummary(R.string.config_show_actionbar_toot_button_summary);
			mySetIcon(preference, EntypoIcon.PAPER_PLANE, -15435521);
			preference.setDefaultValue(Boolean.FALSE);
			preferenceScreen.addPreference(preference);
		}
		// 残り文字数を表示するかどうか
		{
			final Preference preference = new CheckBoxPreference(context, null);
			preference.setKey("ShowRemainTweetLength");
			preference.setTitle(R.string.config_show_remain_toot_length);
			preference.setSummary(R.string.config_show_remain_toot_length_summary);
			mySetIcon(preference, EntypoIcon.PROGRESS_2, -15435521);
			preference.setDefaultValue(Boolean.TRUE);
			preferenceScreen.addPreference(preference);
		}
		// 最大下書き保存数
		{
			final ListPreference autoSaveCountPref = new ListPreference(context, null);
			autoSaveCountPref.setKey("AutoSaveCount");
			autoSaveCountPref.setTitle(R.string.config_auto_save_count);
			mySetIcon(autoSaveCountPref, EntypoIcon.SAVE, -15435521);
			// "None" stores "0", and the other labels store their own number; the default "3"
			// appears as "3".
			autoSaveCountPref.setEntries(new String[]{"None", "1", "3", "5", "10"});
			autoSaveCountPref.setEntryValues(new String[]{"0", "1", "3", "5", "10"});
			autoSaveCountPref.setDefaultValue("3");
			preferenceScreen.addPreference(autoSaveCountPref);

			mySetListPreferenceSummaryAndChangeListener(autoSaveCountPref);
		}
		// 投稿時の画像・動画の選択方法
		{
			final ListPreference preference = new ListPreference(context, null);
			preference.setKey("GalleryAction");
			preference.setTitle(R.string.config_gallery_action);
			preference.setSummary(R.string.config_gallery_action_summary);
			mySetIcon(preference, EntypoIcon.PICTURE, -15435521);
			Resources r = context.getResources();
			preference.setEntries(r.getStringArray(R.array.config_gallery_actions));
			// Labels come from a resource array and values from C.PREF_GALLERY_ACTIONS, so both
			// must have the same length and order. The default is the standard pick intent action
			// string, which shows as selected only if it is among those values.
			preference.setEntryValues(C.PREF_GALLERY_ACTIONS);
			preference.setDefaultValue("android.intent.action.PICK");
			preferenceScreen.addPreference(preference);
		}
	}

    /**
     * Delegates so that the full screen gets exactly the entries of addPreferenceContentsSub.
     */
    @Override
    public void addPreferenceContents(Activity context, PreferenceScreen preferenceScreen) {
		addPreferenceContentsSub(context, preferenceScreen);
    }

}
