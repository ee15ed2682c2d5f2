/*
 * Builds preference rows that each let the user choose the color of one menu icon. Each row comes
 * from createMenuIconConfigPreferenceScreen with a title, icon, current color, preference key and
 * default color. Clicking a row opens a dialog listing a default-color entry followed by one entry
 * per LabelColor.colorInfos element. Choosing an entry writes or removes the int under that row's
 * key and repaints the row's icon at once.
 */
package com.zenratia.ui.config;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.widget.ArrayAdapter;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import com.atermenji.android.iconicdroid.icon.EntypoIcon;
import com.atermenji.android.iconicdroid.icon.Icon;
import com.atermenji.android.iconicdroid.icon.IconicIcon;
import com.google.android.gms.common.util.DeviceProperties;
import com.zenratia.LabelColor;
import com.zenratia.R;
import com.zenratia.TPConfig;

import java.util.ArrayList;

import jp.quasatro.ui.MyAlertDialog;
import jp.quasatro.util.IconAlertDialogUtil;
import jp.quasatro.util.IconUtil;

/**
 * メニューアイコン色関連のPreferenceFragment
 */
public class ConfigSubFragment_MenuIconColor extends ConfigFragmentBase {

    /**
     * The color argument only paints the initial icon; key, defaultColor and iconType are captured
     * for the dialog that opens on click.
     */
    public Preference createMenuIconConfigPreferenceScreen(final int titleId, final Icon iconType, final int color,
                                                           final String key, final int defaultColor) {
        final FragmentActivity activity = getActivity();

        final PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(activity);
        // The title is resolved through the screen's own context.
        screen.setTitle(screen.getContext().getString(titleId));
        mySetIcon(screen, iconType, color);
        screen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                showMenuIconColorSettingDialog(titleId, key, defaultColor, iconType, screen);

                return true;
            }
        });
        return screen;
    }

    /**
     * Dialog item 0 is the default color, and item i from 1 upward maps to LabelColor.colorInfos[i
     * - 1].
     */
    private void showMenuIconColorSettingDialog(int titleId, final String key, final int defaultColor, final Icon iconType, final PreferenceScreen screen) {
        final FragmentActivity activity = getActivity();

        final SharedPreferences pref = TPConfig.getSharedPreferences(activity);

        AlertDialog.Builder builder;
        androidx.appcompat.app.AlertDialog.Builder compatBuilder;
        if (MyAlertDialog.useFrameworkDialog) {
            builder = new AlertDialog.Builder(activity);
            compatBuilder = null;
        } else {
            compatBuilder = new androidx.appcompat.app.AlertDialog.Builder(activity);
            builder = null;
        }
        final String title = getString(titleId);
        if (builder != null) {
            builder.setTitle(title);
        } else {
            compatBuilder.setTitle(title);
        }

        final ArrayList<IconAlertDialogUtil.IconItem> items = new ArrayList<IconAlertDialogUtil.IconItem>();
        // The default entry sits at index 0 and is drawn in defaultColor, which is what the
        // handler's which == 0 branch relies on.
        items.add( IconUtil.createIconItem(activity, R.string.default_color, EntypoIcon.BACK, defaultColor) );

        // リスト項目の設定

        // LabelColorのリスト
        for (LabelColor.ColorInfo labelColor : LabelColor.colorInfos) {
            items.add( IconUtil.createIconItemWithText(activity, getString(labelColor.defaultLabelNameId), IconicIcon.STOP, labelColor.getDefaultColor()) );
        }

        ArrayAdapter<IconAlertDialogUtil.IconItem> adapter = DeviceProperties.createAdapter(activity, items);
        final DialogInterface.OnClickListener onSelect = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // An index outside this guard returns before anything is edited or repainted.
                if (which < 0 || which >= LabelColor.colorInfos.length +2) {
                    return;
                }

                SharedPreferences.Editor e = pref.edit();

                // newColor starts as defaultColor, so when the key is removed the icon is
                // repainted in the default color.
                int newColor = defaultColor;
                if (which == 0) {
                    // デフォルトカラーが選ばれた
                    e.remove(key);
                } else {
                    // その他のカラーが選ばれた
                    final int defaultLabelColor = LabelColor.colorInfos[which - 1].getDefaultColor();
                    // A black label is stored as Color.BLACK + 1, so the saved value never equals
                    // Color.BLACK exactly. For example, -16777216 (0xFF000000) becomes -16777215
                    // (0xFF000001), which still looks black.
                    final int textColor = defaultLabelColor == Color.BLACK ? (defaultLabelColor + 1) : defaultLabelColor;

                    e.putInt(key, textColor);
                    newColor = textColor;
                }
                // commit writes the change synchronously before the icon is repainted.
                e.commit();
                mySetIcon(screen, iconType, newColor);
            }
        };
        if (builder != null) {
            builder.setAdapter(adapter, onSelect);
        } else {
            compatBuilder.setAdapter(adapter, onSelect);
        }

        (builder != null ? new MyAlertDialog(builder.create()) : new MyAlertDialog(compatBuilder.create())).show();
    }

    /**
     * Adds six color rows in a fixed order. Each row has its own preference key, takes its current
     * color from a TPConfig field, and receives a literal ARGB int as its default color.
     */
    @Override
    public void addPreferenceContents(final Activity activity, PreferenceScreen rootScreen) {

        // ----------------------------------------------------------------------------
        // ■メニューアイコン色設定
        // ----------------------------------------------------------------------------
        rootScreen.addPreference(createMenuIconConfigPreferenceScreen(
            R.string.config_menu_icon_color_twact,
            EntypoIcon.REPLY,
            TPConfig.funcColorTwitterAction,
            "FuncColorTwact",
            -8671194));

        rootScreen.addPreference(createMenuIconConfigPreferenceScreen(
            R.string.config_menu_icon_color_twact_delete,
            EntypoIcon.TRASH,
            TPConfig.funcColorTwitterActionDelete, "FuncColorTwactDelete",
            -48060));

        rootScreen.addPreference(createMenuIconConfigPreferenceScreen(
            R.string.config_menu_icon_color_view,
            EntypoIcon.PICTURE,
            TPConfig.funcColorView, "FuncColorView",
            -15028010));

        rootScreen.addPreference(createMenuIconConfigPreferenceScreen(
            R.string.config_menu_icon_color_share,
            EntypoIcon.GLOBE,
            TPConfig.funcColorShare, "FuncColorShare",
            -5609780));

        rootScreen.addPreference(createMenuIconConfigPreferenceScreen(
            R.string.config_menu_icon_color_config,
            EntypoIcon.COG,
            TPConfig.funcColorConfig, "FuncColorConfig",
            -15435521));

        rootScreen.addPreference(createMenuIconConfigPreferenceScreen(
            R.string.config_menu_icon_color_streaming,
            EntypoIcon.RSS,
            TPConfig.funcColorStreaming, "FuncColorStreaming",
            -888040));

    }
}
