/*
 * Builds the timeline behaviour settings page: fetch count, startup auto-load, auto-pager and the
 * scroll position after loading new posts or a gap. Every entry is a keyed preference that
 * persists its own value, and none has a change listener. A second path, showTapExDialog, lists
 * tap actions with icons, marks the stored one and writes the chosen action's integer code under
 * the given key.
 */
package com.zenratia.ui.config;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.ArrayAdapter;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceScreen;

import com.atermenji.android.iconicdroid.icon.EntypoIcon;
import com.atermenji.android.iconicdroid.icon.FontAwesomeIcon;
import com.atermenji.android.iconicdroid.icon.Icon;
import com.google.android.gms.common.util.DeviceProperties;
import com.zenratia.R;
import com.zenratia.TPConfig;

import java.util.ArrayList;

import jp.quasatro.ui.MyAlertDialog;
import jp.quasatro.util.IconAlertDialogUtil;
import jp.quasatro.util.IconUtil;

/**
 * タイムライン動作設定
 */
public class ConfigSubFragment_TimelineSettings extends ConfigFragmentBase {

    /**
     * Adds five preferences in display order; their stored values are read elsewhere through their
     * keys.
     */
    @Override
    public void addPreferenceContents(final Activity context, PreferenceScreen rootPreferenceScreen) {

        //[一度に取得するTweet数]
        final ListPreference lpGetTweetLimit = new ListPreference(context, null);
        // The list stores its choice as a string under "TweetGetCount", for example "20", not as
        // an int.
        lpGetTweetLimit.setKey("TweetGetCount");
        lpGetTweetLimit.setTitle(R.string.config_toot_get_limit_title);
        lpGetTweetLimit.setEntries(new String[]{"10", "20", "30", "40",});
        lpGetTweetLimit.setEntryValues(new String[]{"10", "20", "30", "40",});
        // Applies only while nothing is stored under the key.
        lpGetTweetLimit.setDefaultValue("30");
        lpGetTweetLimit.setSummary(R.string.config_toot_get_limit_summary);
        mySetIcon(lpGetTweetLimit, EntypoIcon.DOWNLOAD, -15435521);
        rootPreferenceScreen.addPreference(lpGetTweetLimit);


        //[自動読み込み]
        final CheckBoxPreference cpAutoLoadAtStartup = new CheckBoxPreference(context, null);
        cpAutoLoadAtStartup.setKey("AutoLoadAtStartup");
        cpAutoLoadAtStartup.setTitle(R.string.config_auto_load_at_startup);
        cpAutoLoadAtStartup.setSummary(R.string.config_auto_load_at_startup_summary);
        mySetIcon(cpAutoLoadAtStartup, EntypoIcon.LIST, -15435521);
        // Defaults to checked until the user changes it.
        cpAutoLoadAtStartup.setDefaultValue(true);
        rootPreferenceScreen.addPreference(cpAutoLoadAtStartup);

        //[自動ページャー]
        final CheckBoxPreference cpAutoPager = new CheckBoxPreference(context, null);
        cpAutoPager.setKey("UseAutoPager");
        cpAutoPager.setTitle(R.string.config_auto_pager);
        cpAutoPager.setSummary(R.string.config_auto_pager_summary);
        mySetIcon(cpAutoPager, FontAwesomeIcon.REFRESH, -15435521);
        cpAutoPager.setDefaultValue(true);
        rootPreferenceScreen.addPreference(cpAutoPager);


        // [新着取得完了時の動作]
        final ListPreference lpScrollPosAfterAcquiredNewTweet = new ListPreference(context, null);
        lpScrollPosAfterAcquiredNewTweet.setKey("ScrollPosAfterAcquiredNewTweet");
        lpScrollPosAfterAcquiredNewTweet.setTitle(R.string.config_scroll_pos_after_acquired_new_toot);
        lpScrollPosAfterAcquiredNewTweet.setSummary(R.string.config_scroll_pos_after_acquired_new_toot_summary);
        lpScrollPosAfterAcquiredNewTweet.setEntries(new String[]{
                getString(R.string.config_scroll_pos_after_acquired_new_toot_top),
                getString(R.string.config_scroll_pos_after_acquired_new_toot_bottom),
        });
        // "1" pairs with the top label and "2" with the bottom label; the default "2" therefore
        // selects the bottom entry.
        lpScrollPosAfterAcquiredNewTweet.setEntryValues(new String[]{"1", "2",});
        lpScrollPosAfterAcquiredNewTweet.setDefaultValue("2");    // default
        mySetIcon(lpScrollPosAfterAcquiredNewTweet, EntypoIcon.LIST, -15435521);
        rootPreferenceScreen.addPreference(lpScrollPosAfterAcquiredNewTweet);


        // [Gap取得完了時の動作]
        final ListPreference lpScrollPosAfterAcquiredGap = new ListPreference(context, null);
        lpScrollPosAfterAcquiredGap.setKey("ScrollPosAfterAcquiredGap");
        lpScrollPosAfterAcquiredGap.setTitle(R.string.config_scroll_pos_after_acquired_gap);
        lpScrollPosAfterAcquiredGap.setSummary(R.string.config_scroll_pos_after_acquired_gap_summary);
        lpScrollPosAfterAcquiredGap.setEntries(new String[]{
                getString(R.string.config_scroll_pos_after_acquired_gap_top),
                getString(R.string.config_scroll_pos_after_acquired_gap_bottom),
        });
        // Uses the same "1"/"2" value scheme as the new-post setting, stored under its own key.
        lpScrollPosAfterAcquiredGap.setEntryValues(new String[]{"1", "2",});
        lpScrollPosAfterAcquiredGap.setDefaultValue("2");    // default
        mySetIcon(lpScrollPosAfterAcquiredGap, EntypoIcon.LIST, -15435521);
        rootPreferenceScreen.addPreference(lpScrollPosAfterAcquiredGap);
    }

    /**
     * Shows a single-choice list of tap actions for prefKey and stores the chosen action code as
     * an int. Picking an item saves at once; Cancel closes the dialog without writing.
     */
    private void showTapExDialog(final String prefKey, int titleResId) {
        final Icon expandIcon = EntypoIcon.RETWEET;
        final FragmentActivity activity = getActivity();

        // 現在の設定取得
        final SharedPreferences sharedPreferences = TPConfig.getSharedPreferences(activity);

        // ダイアログ生成
        final AlertDialog.Builder ad_build;
        final androidx.appcompat.app.AlertDialog.Builder ad_build_fw;
        // Exactly one builder is non-null, so every later step checks ad_build and otherwise uses
        // ad_build_fw.
        if (MyAlertDialog.useFrameworkDialog) {
            ad_build = new AlertDialog.Builder(activity);
            ad_build_fw = null;
        } else {
            ad_build = null;
            ad_build_fw = new androidx.appcompat.app.AlertDialog.Builder(activity);
        }
        if (ad_build != null) {
            ad_build.setTitle(titleResId);
        } else {
            ad_build_fw.setTitle(titleResId);
        }

        // items and keys grow in step; list position i shows items.get(i) and stores keys.get(i).
        final ArrayList<IconAlertDialogUtil.IconItem> items = new ArrayList<>();
        final ArrayList<Integer> keys = new ArrayList<>();
        // A missing key reads as 0, so the "no action" entry is marked when nothing has been
        // chosen yet.
        int currentSetting = sharedPreferences.getInt(prefKey, 0);

        // No Tap Ex Action
        items.add(createTapExItem(R.string.menu_no_tap_ex_action, (currentSetting == 0), EntypoIcon.POPUP, TPConfig.funcColorConfig));
        keys.add(0);

        // Reply
        items.add(createTapExItem(R.string.menu_reply, (currentSetting == 1), EntypoIcon.REPLY, TPConfig.funcColorTwitterAction));
        keys.add(1);

        // RT
        items.add(createTapExItem(R.string.menu_rt, (currentSetting == 2), expandIcon, TPConfig.funcColorTwitterAction));
        keys.add(2);

        // Quote
        items.add(createTapExItem(R.string.menu_quote_toot, (currentSetting == 3), expandIcon, TPConfig.funcColorTwitterAction));
        keys.add(3);

        // Favorite/Like
        items.add(createTapExItem(TPConfig.favOrLike(R.string.menu_create_favorite_favorite), (currentSetting == 4), TPConfig.getLikeIcon(), TPConfig.getLikeIconColor(TPConfig.funcColorTwitterAction, true)));
        keys.add(4);

        // Show Profile
        items.add(createTapExItem(R.string.menu_show_profile, (currentSetting == 5), EntypoIcon.USER, TPConfig.funcColorView));
        keys.add(5);

        // Show Timeline
        items.add(createTapExItem(R.string.menu_show_timeline, (currentSetting == 7), EntypoIcon.LIST, TPConfig.funcColorView));
        // Code 7 is added before code 6, so list position and stored code differ from here on;
        // keys keeps the mapping correct.
        keys.add(7);

        // Label
        items.add(createTapExItem(R.string.menu_set_color_label_short, (currentSetting == 6), EntypoIcon.LAYOUT, -16737980));
        keys.add(6);

        // Toot Share
        items.add(createTapExItem(R.string.menu_share_toot, (currentSetting == 8), EntypoIcon.SHARE, TPConfig.funcColorShare));
        keys.add(8);

        // 会話ビュー
        items.add(createTapExItem(R.string.menu_show_conversation, (currentSetting == 9), EntypoIcon.CHAT, TPConfig.funcColorView));
        keys.add(9);

        // URLをコピー
        items.add(createTapExItem(R.string.browser_url_confirm_copy, (currentSetting == 11), FontAwesomeIcon.COPY, TPConfig.funcColorConfig));
        keys.add(11);

        // 翻訳
        items.add(createTapExItem(R.string.menu_translate, (currentSetting == 12), R.drawable.ic_g_translate_4285f4_36dp));
        keys.add(12);

        if (ad_build != null) {
            ad_build.setNegativeButton(R.string.common_cancel, null);
        } else {
            ad_build_fw.setNegativeButton(R.string.common_cancel, null);
        }

        // 選択肢ダイアログの生成
        final DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the clicked list position; for example position 6 (Show Timeline)
                // stores key 7, and position 7 (Label) stores 6.
                int key = keys.get(which);

                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt(prefKey, key);
                // apply writes asynchronously and does not report failure; the dialog closes
                // without waiting.
                editor.apply();
            }
        };
        // Wraps the icon items in an adapter so the list rows show icons; the same handler
        // receives the clicked position.
        final ArrayAdapter<IconAlertDialogUtil.IconItem> adapter = DeviceProperties.createAdapter(activity, items);
        if (ad_build != null) {
            ad_build.setAdapter(adapter, handler);
        } else {
            ad_build_fw.setAdapter(adapter, handler);
        }

        // ダイアログ表示
        if (ad_build != null) {
            ad_build.show();
        } else {
            ad_build_fw.show();
        }
    }

    /**
     * Builds an icon-font item. The current choice gets the "[SELECTED]" suffix on its label and a
     * label colour of its own.
     */
    private IconAlertDialogUtil.IconItem createTapExItem(int resId, boolean isCurrent, Icon expandIcon, int iconColor) {
        IconAlertDialogUtil.IconItem item = IconUtil.createIconItem(getActivity(), getString(resId) + (isCurrent ? "[SELECTED]" : ""),
                expandIcon, iconColor);

        if (isCurrent) {
            // Only the current item gets this colour; the others keep the default label colour.
            item.labelColor = -888040;
        }

        return item;
    }

    /**
     * Same marking rules as the icon-font overload, but the icon is a drawable resource; only the
     * translate entry uses it.
     */
    private IconAlertDialogUtil.IconItem createTapExItem(int resId, boolean isCurrent, int imageResId) {
        IconAlertDialogUtil.IconItem item = new IconAlertDialogUtil.IconItem(getString(resId) + (isCurrent ? "[SELECTED]" : ""),
                imageResId);

        if (isCurrent) {
            item.labelColor = -888040;
        }

        return item;
    }

}
