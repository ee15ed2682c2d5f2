/*
 * Shows a list dialog of preset colors plus a last entry that opens a free color picker, and
 * reports the chosen ARGB int through OnColorSelectedListener. The list is built from
 * C.SELECTABLE_COLORS and the color_names string array side by side. A tapped index maps straight
 * back into C.SELECTABLE_COLORS because the preset items are added in that same order.
 * MyAlertDialog.useFrameworkDialog decides between framework and AppCompat dialog classes.
 */
package com.zenratia.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.widget.ArrayAdapter;

import com.atermenji.android.iconicdroid.icon.EntypoIcon;
import com.google.android.gms.common.util.DeviceProperties;
import com.zenratia.C;
import com.zenratia.R;

import java.util.ArrayList;

import jp.quasatro.ui.MyAlertDialog;
import jp.quasatro.util.IconAlertDialogUtil;
import jp.quasatro.util.IconUtil;

import yuku.ambilwarna.AmbilWarnaDialog;

public class ColorSelectUtil {

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    /**
     * A negative titleResId leaves the dialog untitled. Exactly one of the two builders is
     * created, and every later step branches on which one is non-null.
     */
    public static void showColorSelectMenu(final Activity activity, final int currentColor, final int titleResId, final OnColorSelectedListener onColorSelectedListener) {
        androidx.appcompat.app.AlertDialog.Builder builderCompat = null;
        AlertDialog.Builder builder = null;
        if (MyAlertDialog.useFrameworkDialog) {
            builder = new AlertDialog.Builder(activity);
        } else {
            builderCompat = new androidx.appcompat.app.AlertDialog.Builder(activity);
        }

        if (titleResId >= 0) {
            if (builder != null) {
                builder.setTitle(titleResId);
            } else {
                builderCompat.setTitle(titleResId);
            }
        }

        final ArrayList<IconAlertDialogUtil.IconItem> items = new ArrayList<IconAlertDialogUtil.IconItem>();
        // Must hold at least as many names as C.SELECTABLE_COLORS has colors, since both are
        // indexed with the same i.
        final String[] colorNames = activity.getResources().getStringArray(R.array.color_names);
        for (int i = 0; i < C.SELECTABLE_COLORS.length; i++) {
            final int color = C.SELECTABLE_COLORS[i];
            String colorName = colorNames[i];
            // The preset equal to currentColor gets the marker appended to its label.
            if (color == currentColor) {
                colorName += " [CURRENT]";
            }
            IconAlertDialogUtil.IconItem iconItem = IconUtil.createIconItem(activity, colorName, EntypoIcon.CHECK, color);
            if (color == Color.BLACK) {
                // Example: 0xFF000000 becomes 0xFF000001, still fully opaque and visually black.
                iconItem.labelColor = color + 1;    // 黒(0xFF000000)はそのまま使わずに1ずらす
            } else {
                iconItem.labelColor = color;
            }
            items.add(iconItem);
        }
        // Added last, so its index is always items.size() - 1; its icon is tinted with
        // currentColor.
        items.add(IconUtil.createIconItemWithResId(activity, R.string.other_color_with_color_picker, EntypoIcon.FOLDER, currentColor));

        ArrayAdapter<IconAlertDialogUtil.IconItem> adapter = DeviceProperties.createAdapter(activity, items);
        final ArrayAdapter<IconAlertDialogUtil.IconItem> finalAdapter = adapter;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Indexes outside the list are ignored.
                if (which < 0) {
                    return;
                }
                if (which >= items.size()) {
                    return;
                }

                // Example: with 8 presets the list has 9 items; which 8 opens the picker, while
                // which 2 reports C.SELECTABLE_COLORS[2].
                if (which == items.size() - 1) {
                    showColorPicker(activity, currentColor, onColorSelectedListener);
                } else {
                    onColorSelectedListener.onColorSelected(C.SELECTABLE_COLORS[which]);
                }
            }
        };

        if (builder != null) {
            builder.setAdapter(adapter, listener);
        } else {
            builderCompat.setAdapter(finalAdapter, listener);
        }

        if (builder != null) {
            new MyAlertDialog(builder.create()).show();
        } else {
            new MyAlertDialog(builderCompat.create()).show();
        }
    }

    /**
     * The picker starts at initColor; the listener is called only when the user confirms, never on
     * cancel.
     */
    public static void showColorPicker(final Activity activity, int initColor, final OnColorSelectedListener onColorSelectedListener) {

        AmbilWarnaDialog colorPickerDialog = new AmbilWarnaDialog(activity, initColor, new AmbilWarnaDialog.OnAmbilWarnaListener() {
            @Override
            public void onOk(AmbilWarnaDialog dialog, int color) {
                onColorSelectedListener.onColorSelected(color);
            }

            @Override
            public void onCancel(AmbilWarnaDialog dialog) {
                // cancel was selected by the user
            }
        });

        colorPickerDialog.show();
    }
}
