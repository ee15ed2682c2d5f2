/*
 * Builds a settings screen that previews the bottom toolbar and lets the user change its height,
 * translucency, auto-hide behaviour, and the function and color of buttons button1 to button7.
 * onCreateView inflates the layout, then setupToolbar draws the preview from TPConfig's static
 * fields, and setupButtons wires up the controls. Changes are persisted in one of two ways: by
 * setting TPConfig fields and calling TPConfig.save, or by writing SharedPreferences directly and
 * calling TPConfig.load. Most handlers then call setupToolbar again so the preview matches what
 * was stored. TPConfig's static fields are the state shared by the dialogs, the rotation animation
 * and the redraw.
 */
package com.zenratia.ui.config;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.atermenji.android.iconicdroid.icon.EntypoIcon;
import com.atermenji.android.iconicdroid.icon.FontAwesomeIcon;
import com.atermenji.android.iconicdroid.icon.Icon;
import com.google.android.gms.common.util.DeviceProperties;
import com.zenratia.BottomToolbarUtil;
import com.zenratia.C;
import com.zenratia.R;
import com.zenratia.TPConfig;
import com.zenratia.ThemeColor;
import com.zenratia.util.TPUtil;

import java.util.ArrayList;

import jp.quasatro.ui.MyAlertDialog;
import jp.quasatro.util.IconAlertDialogUtil;
import jp.quasatro.util.IconUtil;
import jp.quasatro.util.MyLog;
import jp.quasatro.util.TkUtil;

/**
 * Holds no fields of its own; every setting it shows or edits lives in TPConfig or in the
 * SharedPreferences returned by TPConfig.getSharedPreferences.
 */
public class ToolbarConfigFragment extends Fragment {

    /**
     * Shows a plain list of five heights in dp; picking one stores it, saves the config and
     * redraws the preview with the new height.
     */
    private void showToolbarHeightSettingDialog() {
        final Activity activity = getActivity();
        // Exactly one of the two builders is created, depending on
        // MyAlertDialog.useFrameworkDialog, and every later step branches on builder != null to
        // use whichever one exists.
        AlertDialog.Builder builder = null;
        androidx.appcompat.app.AlertDialog.Builder dialogBuilder = null;
        if (MyAlertDialog.useFrameworkDialog) {
            builder = new AlertDialog.Builder(activity);
        } else {
            dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(activity);
        }

        // labels and sizes are parallel arrays, so the list position passed to onClick indexes
        // straight into sizes.
        final String[] labels = new String[]{"32", "38", "42", "48", "52"};
        final int[] sizes = new int[]{32, 38, 42, 48, 52};

        // Stays -1 when the stored height matches none of the five choices, and then no label is
        // marked.
        int selected = -1;
        for (int i = 0; i < sizes.length; i++) {
            if (TPConfig.toolbarHeight == sizes[i]) {
                selected = i;
                break;
            }
        }

        // Marks the current height, e.g. toolbarHeight 42 matches index 2, so the list shows
        // ">42"; only the label changes, and sizes keeps the plain number.
        if (selected >= 0) {
            labels[selected] = ">" + labels[selected];
        }
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Stores the height only for an index inside sizes, so a which value outside the
                // five rows leaves the setting untouched.
                if (0 <= which && which < sizes.length) {
                    TPConfig.toolbarHeight = sizes[which];
                    TPConfig.save(getActivity());
                    // getView() is used here rather than a captured view, because the click
                    // happens after onCreateView has returned and the fragment's view is set.
                    setupToolbar(getView());
                }
            }
        };

        if (builder != null) {
            builder.setItems(labels, listener);
        } else {
            dialogBuilder.setItems(labels, listener);
        }

        //
        // ダイアログ表示
        //
        if (builder != null) {
            builder.show();
        } else {
            dialogBuilder.create().show();
        }
    }

    /**
     * Lets the user pick a tint for one toolbar button from C.SELECTABLE_COLORS plus a default
     * entry; the choice is written under the button's "ToolbarColorButtonN" key and the preview is
     * redrawn.
     */
    public void doChangeToolbarButtonColor(final int buttonId) {
        // An id that matches none of the seven buttons falls back to button1's key, just as the
        // next switch falls back to BTN_HOME.
        String thePref = "ToolbarColorButton1";
        switch (buttonId) {
            case R.id.button1:
                thePref = "ToolbarColorButton1";
                break;
            case R.id.button2:
                thePref = "ToolbarColorButton2";
                break;

            case R.id.button3:
                thePref = "ToolbarColorButton3";
                break;

            case R.id.button4:
                thePref = "ToolbarColorButton4";
                break;

            case R.id.button5:
                thePref = "ToolbarColorButton5";
                break;

            case R.id.button6:
                thePref = "ToolbarColorButton6";
                break;

            case R.id.button7:
                thePref = "ToolbarColorButton7";
                break;
        }
        final String key = thePref;

        // [PREF] ツールバーのボタンの機能
        int function = TPConfig.BTN_HOME;
        // The button's current function only decides which icon the color rows show, so every row
        // previews this same button in a different tint.
        switch (buttonId) {
            case R.id.button1:
                function = TPConfig.toolbarFunctionButton1;
                break;
            case R.id.button2:
                function = TPConfig.toolbarFunctionButton2;
                break;
            case R.id.button3:
                function = TPConfig.toolbarFunctionButton3;
                break;
            case R.id.button4:
                function = TPConfig.toolbarFunctionButton4;
                break;
            case R.id.button5:
                function = TPConfig.toolbarFunctionButton5;
                break;
            case R.id.button6:
                function = TPConfig.toolbarFunctionButton6;
                break;
            case R.id.button7:
                function = TPConfig.toolbarFunctionButton7;
                break;
        }

        final SharedPreferences pref = TPConfig.getSharedPreferences(getActivity());
        final Icon icon = getIconByFunction(function);
        // -7303024 is both the value read when nothing is stored yet and the value the last
        // "default color" row writes.
        final int currentColor = pref.getInt(key, -7303024);


        final Activity activity = getActivity();

        AlertDialog.Builder builder = null;
        androidx.appcompat.app.AlertDialog.Builder dialogBuilder = null;
        if (MyAlertDialog.useFrameworkDialog) {
            builder = new AlertDialog.Builder(activity);
        } else {
            dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(activity);
        }

        // アダプタを作成
        final ArrayList<IconAlertDialogUtil.IconItem> items = new ArrayList<>();
        // colorNames is read with the same index as C.SELECTABLE_COLORS, so the color_names array
        // needs at least as many entries as there are selectable colors.
        String[] colorNames = getResources().getStringArray(R.array.color_names);
        for (int i = 0; i < C.SELECTABLE_COLORS.length; i++) {
            int color = C.SELECTABLE_COLORS[i];

            String colorName = colorNames[i];

            // A match tags the row, e.g. "Red [CURRENT]"; when the stored color is in no row,
            // nothing is tagged.
            if (color == currentColor) {
                colorName += " [CURRENT]";
            }

            items.add(IconUtil.createIconItem(activity, colorName, icon, color));
        }
        // The default entry is always appended last, after one row per selectable color, and the
        // click handler relies on that position.
        items.add(IconUtil.createIconItemFromRes(activity, R.string.default_color, icon, -7303024));

        // The adapter is built over the same items list that onClick measures, so row positions
        // and list indexes agree.
        final ArrayAdapter<IconAlertDialogUtil.IconItem> adapter = DeviceProperties.createAdapter(activity, items);

        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (0 <= which && which < items.size()) {
                    int color;
                    // With N selectable colors the list has N+1 rows: which 0..N-1 maps to
                    // C.SELECTABLE_COLORS[which], and which N maps to the default value.
                    if (which == items.size() - 1) {
                        color = -7303024;
                    } else {
                        color = C.SELECTABLE_COLORS[which];
                    }

                    SharedPreferences.Editor edit = pref.edit();
                    edit.putInt(key, color);
                    // commit() writes synchronously, so the TPConfig.load call that follows reads
                    // the new value rather than the old one.
                    edit.commit();

                    // 設定をロードし直す
                    TPConfig.load(activity);

                    // 変更を反映する
                    setupToolbar(getView());
                }
            }
        };

        if (builder != null) {
            builder.setAdapter(adapter, listener);
        } else {
            dialogBuilder.setAdapter(adapter, listener);
        }

        //
        // ダイアログ表示
        //
        if (builder != null) {
            // Both branches wrap the built dialog in MyAlertDialog before showing it, unlike the
            // other two dialogs here, which are shown directly.
            new MyAlertDialog(builder.create()).show();
        } else {
            new MyAlertDialog(dialogBuilder.create()).show();
        }
    }

    /**
     * Offers a list of toolbar functions with their icons; choosing one stores it under the
     * button's "ToolbarFunctionButtonN" key, reloads TPConfig and redraws the preview.
     */
    public void doChangeToolbarButtonFunction(final int buttonId) {
        final Activity activity = getActivity();

        AlertDialog.Builder builder = null;
        androidx.appcompat.app.AlertDialog.Builder dialogBuilder = null;
        if (MyAlertDialog.useFrameworkDialog) {
            builder = new AlertDialog.Builder(activity);
        } else {
            dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(activity);
        }

        if (builder != null) {
            builder.setTitle(R.string.change_function);
        } else {
            dialogBuilder.setTitle(R.string.change_function);
        }

        /**
         * アラートダイアログ作成
         */
        // アダプタを作成
        final ArrayList<IconAlertDialogUtil.IconItem> items = new ArrayList<>();
        // items and functions are filled in lockstep, so row position which corresponds to
        // functions.get(which); any new choice must be added to both lists in the same order.
        final ArrayList<Integer> functions = new ArrayList<>();
        items.add(IconUtil.createIconItemFromRes(activity, R.string.menu_new, EntypoIcon.PENCIL, TPConfig.funcColorTwitterAction));
        functions.add(TPConfig.BTN_NEW);
        items.add(IconUtil.createIconItemFromRes(activity, R.string.menu_search, EntypoIcon.SEARCH, TPConfig.funcColorConfig));
        functions.add(TPConfig.BTN_SEARCH);
        items.add(IconUtil.createIconItemFromRes(activity, R.string.menu_home, EntypoIcon.HOME, TPConfig.funcColorConfig));
        functions.add(TPConfig.BTN_HOME);
        items.add(IconUtil.createIconItemFromRes(activity, R.string.notification_button, EntypoIcon.BELL, TPConfig.funcColorConfig));
        functions.add(TPConfig.BTN_NOTIFICATION);
        items.add(IconUtil.createIconItemFromRes(activity, R.string.menu_refresh, FontAwesomeIcon.REFRESH, TPConfig.funcColorTwitterAction));
        functions.add(TPConfig.BTN_REFRESH);
        items.add(IconUtil.createIconItemFromRes(activity, R.string.menu_scroll_to_top, EntypoIcon.UP, TPConfig.funcColorConfig));
        functions.add(TPConfig.BTN_SCROLL_TOP);
        items.add(IconUtil.createIconItemFromRes(activity, R.string.menu_scroll_to_bottom, EntypoIcon.DOWN, TPConfig.funcColorConfig));
        functions.add(TPConfig.BTN_SCROLL_BOTTOM);
        // Eight functions are offered; BTN_SHOW_IMAGE_ONLY is handled by getIconByFunction and
        // setButtonImageDescription but is not among these choices.
        items.add(IconUtil.createIconItemFromRes(activity, R.string.menu_hidden_button, FontAwesomeIcon.CHECK_EMPTY, TPConfig.funcColorConfig));
        functions.add(TPConfig.BTN_HIDDEN);
        final ArrayAdapter<IconAlertDialogUtil.IconItem> adapter = DeviceProperties.createAdapter(activity, items);

        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int function = functions.get(which);

                // 設定を保存
                String thePref = "ToolbarFunctionButton1";
                switch (buttonId) {
                    case R.id.button1:
                        thePref = "ToolbarFunctionButton1";
                        break;
                    case R.id.button2:
                        thePref = "ToolbarFunctionButton2";
                        break;

                    case R.id.button3:
                        thePref = "ToolbarFunctionButton3";
                        break;

                    case R.id.button4:
                        thePref = "ToolbarFunctionButton4";
                        break;

                    case R.id.button5:
                        thePref = "ToolbarFunctionButton5";
                        break;

                    case R.id.button6:
                        thePref = "ToolbarFunctionButton6";
                        break;

                    case R.id.button7:
                        thePref = "ToolbarFunctionButton7";
                        break;
                }

                final SharedPreferences pref = TPConfig.getSharedPreferences(getActivity());
                final SharedPreferences.Editor edit = pref.edit();
                edit.putInt(thePref, function);
                // Written synchronously before TPConfig.load, so the reload picks up the chosen
                // function.
                edit.commit();

                // 設定をロードし直す
                TPConfig.load(getActivity());

                // アイコンと代替文字を更新する
                setupToolbar(getView());
            }
        };

        if (builder != null) {
            builder.setAdapter(adapter, listener);
        } else {
            dialogBuilder.setAdapter(adapter, listener);
        }

        if (builder != null) {
            // The positive button carries the cancel label with a null listener, so it only
            // dismisses the dialog and changes nothing.
            builder.setPositiveButton(R.string.common_cancel, null);
        } else {
            dialogBuilder.setPositiveButton(R.string.common_cancel, null);
        }

        //
        // ダイアログ表示
        //
        if (builder != null) {
            builder.show();
        } else {
            dialogBuilder.create().show();
        }
    }

    /**
     * ツールバーボタンを左/右回転する
     */
    private void doRotateToolbarButtons(final View rootView, final boolean rotateLeft) {
        // The rotation works on the whole toolbar view, which also serves as the lock telling
        // whether a rotation is already running.
        final LinearLayout toolbar = (LinearLayout) rootView.findViewById(R.id.toolbar);

        // A rotation in progress still has its animation attached, so a second tap during those
        // 200 ms is ignored instead of shifting the buttons twice.
        if (toolbar.getAnimation() != null) {
            MyLog.d("アニメーション中なので何もしない");
            return;
        }

        // Slides the toolbar by one seventh of its own width, one button slot, to the left or the
        // right; the vertical offset stays zero.
        final TranslateAnimation anim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF,
                rotateLeft ? (-1.0f / 7) : (1.0f / 7), TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
        // With fill-after off, the toolbar snaps back to its start position once the animation
        // ends, and the reordered buttons are drawn there.
        anim.setFillAfter(false);
        anim.setDuration(200);
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // setFillAfter(false) にしたので、アニメーションをクリアする
                toolbar.setAnimation(null);
                // Hidden while the fields are swapped and the preview is rebuilt, so the snap-back
                // and the redraw are not seen as a jump; it is shown again at the end of this
                // handler.
                toolbar.setVisibility(View.INVISIBLE);  // 即隠す

                // 入れ替え
                if (rotateLeft) {
                    // Left rotation shifts every slot down by one and wraps the first to the end,
                    // e.g. functions [A,B,C,D,E,F,G] become [B,C,D,E,F,G,A]; colors move the same
                    // way so each color stays with its function.
                    int save = TPConfig.toolbarFunctionButton1;
                    TPConfig.toolbarFunctionButton1 = TPConfig.toolbarFunctionButton2;
                    TPConfig.toolbarFunctionButton2 = TPConfig.toolbarFunctionButton3;
                    TPConfig.toolbarFunctionButton3 = TPConfig.toolbarFunctionButton4;
                    TPConfig.toolbarFunctionButton4 = TPConfig.toolbarFunctionButton5;
                    TPConfig.toolbarFunctionButton5 = TPConfig.toolbarFunctionButton6;
                    TPConfig.toolbarFunctionButton6 = TPConfig.toolbarFunctionButton7;
                    TPConfig.toolbarFunctionButton7 = save;

                    save = TPConfig.toolbarColorButton1;
                    TPConfig.toolbarColorButton1 = TPConfig.toolbarColorButton2;
                    TPConfig.toolbarColorButton2 = TPConfig.toolbarColorButton3;
                    TPConfig.toolbarColorButton3 = TPConfig.toolbarColorButton4;
                    TPConfig.toolbarColorButton4 = TPConfig.toolbarColorButton5;
                    TPConfig.toolbarColorButton5 = TPConfig.toolbarColorButton6;
                    TPConfig.toolbarColorButton6 = TPConfig.toolbarColorButton7;
                    TPConfig.toolbarColorButton7 = save;
                } else {
                    // Right rotation is the reverse: [A,B,C,D,E,F,G] becomes [G,A,B,C,D,E,F], with
                    // the colors following.
                    int save = TPConfig.toolbarFunctionButton7;
                    TPConfig.toolbarFunctionButton7 = TPConfig.toolbarFunctionButton6;
                    TPConfig.toolbarFunctionButton6 = TPConfig.toolbarFunctionButton5;
                    TPConfig.toolbarFunctionButton5 = TPConfig.toolbarFunctionButton4;
                    TPConfig.toolbarFunctionButton4 = TPConfig.toolbarFunctionButton3;
                    TPConfig.toolbarFunctionButton3 = TPConfig.toolbarFunctionButton2;
                    TPConfig.toolbarFunctionButton2 = TPConfig.toolbarFunctionButton1;
                    TPConfig.toolbarFunctionButton1 = save;

                    save = TPConfig.toolbarColorButton7;
                    TPConfig.toolbarColorButton7 = TPConfig.toolbarColorButton6;
                    TPConfig.toolbarColorButton6 = TPConfig.toolbarColorButton5;
                    TPConfig.toolbarColorButton5 = TPConfig.toolbarColorButton4;
                    TPConfig.toolbarColorButton4 = TPConfig.toolbarColorButton3;
                    TPConfig.toolbarColorButton3 = TPConfig.toolbarColorButton2;
                    TPConfig.toolbarColorButton2 = TPConfig.toolbarColorButton1;
                    TPConfig.toolbarColorButton1 = save;
                }

                // 設定を保存
                TPConfig.save(getActivity());

                // 再描画
                setupToolbar(getView());

                toolbar.setVisibility(View.VISIBLE);
            }

        });

        toolbar.startAnimation(anim);
    }

    /**
     * Maps a TPConfig button function to its toolbar icon; an unknown value gets the home icon,
     * the same as BTN_HOME.
     */
    public static Icon getIconByFunction(final int function) {
        Icon icon;
        switch (function) {
            case TPConfig.BTN_NEW:
                icon = EntypoIcon.PENCIL;
                break;

            case TPConfig.BTN_SEARCH:
                icon = EntypoIcon.SEARCH;
                break;

            case TPConfig.BTN_HOME:
                icon = EntypoIcon.HOME;
                break;

            case TPConfig.BTN_NOTIFICATION:
                icon = EntypoIcon.BELL;
                break;

            case TPConfig.BTN_REFRESH:
                icon = FontAwesomeIcon.REFRESH;
                break;

            case TPConfig.BTN_SCROLL_TOP:
                icon = EntypoIcon.UP;
                break;

            case TPConfig.BTN_SCROLL_BOTTOM:
                icon = EntypoIcon.DOWN;
                break;

            case TPConfig.BTN_SHOW_IMAGE_ONLY:
                icon = EntypoIcon.PICTURE;
                break;

            case TPConfig.BTN_HIDDEN:
                icon = FontAwesomeIcon.CHECK_EMPTY;
                break;

            default:
                icon = EntypoIcon.HOME;
                break;
        }
        return icon;
    }

    /**
     * Static so other code can draw a toolbar button the same way: it sets the icon at size 32 in
     * iconColor, and sets an accessibility description when the function is known.
     */
    public static void setButtonImageDescription(Context context, final int theFunction, ImageButton theButton, final int iconColor) {
        // icon
        final Icon icon = getIconByFunction(theFunction);
        theButton.setImageDrawable(IconUtil.createIconDrawable(context, icon, 32, iconColor));

        // content description
        int resId = -1;
        switch (theFunction) {
            case TPConfig.BTN_NEW:
                resId = R.string.menu_new;
                break;

            case TPConfig.BTN_SEARCH:
                resId = R.string.menu_search;
                break;

            case TPConfig.BTN_HOME:
                resId = R.string.menu_home;
                break;

            case TPConfig.BTN_NOTIFICATION:
                resId = R.string.notification_button;
                break;

            case TPConfig.BTN_REFRESH:
                resId = R.string.menu_refresh;
                break;

            case TPConfig.BTN_SCROLL_TOP:
                resId = R.string.menu_scroll_to_top;
                break;

            case TPConfig.BTN_SCROLL_BOTTOM:
                resId = R.string.menu_scroll_to_bottom;
                break;

            case TPConfig.BTN_SHOW_IMAGE_ONLY:
                resId = R.string.menu_show_image_only;
                break;

            case TPConfig.BTN_HIDDEN:
                resId = R.string.menu_hidden_button;
                break;
        }
        // For an unknown function the icon still falls back to home, but the button keeps whatever
        // content description it already had.
        if (resId != -1) {
            theButton.setContentDescription(context.getString(resId));
        }
    }

    /**
     * Binds the controls that live outside the toolbar preview; each checkbox starts from the
     * stored value and writes back on every click.
     */
    private void setupButtons(final View rootView) {
        final Activity activity = getActivity();

        // 半透明ツールバー ----------------
        {
            final CheckBox check = (CheckBox) rootView.findViewById(R.id.transparent_toolbar_check);
            check.setChecked(TPConfig.transparentToolbar);
            check.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TPConfig.transparentToolbar = check.isChecked();
                    // Only the translucency setting redraws the preview, because it changes the
                    // divider and the button backgrounds; the two auto-hide flags below just save.
                    TPConfig.save(getActivity());

                    // 変更を反映する
                    setupToolbar(getView());
                }
            });
        }

        {
            final CheckBox check = (CheckBox) rootView.findViewById(R.id.bottom_toolbar_auto_hide_check);
            check.setChecked(TPConfig.autoHideBottomToolbar);
            check.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TPConfig.autoHideBottomToolbar = check.isChecked();

                    MyLog.d("toolbar auto config: [" + TPConfig.autoHideBottomToolbar + "]"
                            + ", direction down[" + TPConfig.autoHideBottomToolbarWhenScrollingDown + "]");

                    TPConfig.save(getActivity());
                }
            });
        }

        {
            final CheckBox check = (CheckBox) rootView.findViewById(R.id.bottom_toolbar_auto_hide_when_scrolling_down);
            check.setChecked(TPConfig.autoHideBottomToolbarWhenScrollingDown);
            check.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TPConfig.autoHideBottomToolbarWhenScrollingDown = check.isChecked();

                    MyLog.d("toolbar auto config: [" + TPConfig.autoHideBottomToolbar + "]"
                            + ", direction down[" + TPConfig.autoHideBottomToolbarWhenScrollingDown + "]");

                    TPConfig.save(getActivity());
                }
            });
        }

        // ツールバーの高さ
        final Button heightButton = (Button) rootView.findViewById(R.id.toolbar_height_button);
        heightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showToolbarHeightSettingDialog();
            }
        });

        // rotate
        ImageButton btn = (ImageButton) rootView.findViewById(R.id.rotateLeftButton);
        Icon icon = EntypoIcon.CHEVRON_LEFT;
        // Both rotate arrows use the same fixed color value at size 32, which is independent of
        // the theme.
        btn.setImageDrawable(IconUtil.createIconDrawable(activity, icon, 32, -16737980));
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the rootView captured when the fragment's view was set up, so the
                // rotation always targets that layout's toolbar.
                doRotateToolbarButtons(rootView, true);
            }
        });
        btn = (ImageButton) rootView.findViewById(R.id.rotateRightButton);
        icon = EntypoIcon.CHEVRON_RIGHT;
        btn.setImageDrawable(IconUtil.createIconDrawable(activity, icon, 32, -16737980));
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doRotateToolbarButtons(rootView, false);
            }
        });
    }

    /**
     * apply toolbar height, divider and buttons
     */
    private void setupToolbar(View v) {
        final Activity activity = getActivity();

        LinearLayout toolbar = (LinearLayout) v.findViewById(R.id.toolbar);
        ViewGroup.LayoutParams params = toolbar.getLayoutParams();
        // The height is stored in dp and converted to pixels here, e.g. 48 becomes 48 times the
        // display density.
        params.height = TkUtil.dpToPxInt(activity, TPConfig.toolbarHeight);
        toolbar.setLayoutParams(params);

        // 半透明ツールバーの場合のみ区切り線を隠す
        if (TPConfig.transparentToolbar) {
            v.findViewById(R.id.my_list_divider).setVisibility(View.GONE);
        } else {
            v.findViewById(R.id.my_list_divider).setVisibility(View.VISIBLE);
        }

        final int[] functionButtons = BottomToolbarUtil.getFunctionButtons();
        final int[] theColors = BottomToolbarUtil.getColors();
        // BottomToolbarUtil.buttons, getFunctionButtons() and getColors() are read in parallel by
        // index i, so the last two must have at least as many entries as buttons.
        for (int i = 0; i < BottomToolbarUtil.buttons.length; i++) {
            setupToolbarButton(v, BottomToolbarUtil.buttons[i], functionButtons[i], theColors[i]);
        }
    }

    /**
     * Styles one preview button and binds it: a tap opens the function chooser and a long tap
     * opens the color chooser, both for this buttonId.
     */
    private void setupToolbarButton(View v, final int buttonId, final int function, final int theColor) {
        // ボタン
        final ImageButton button = (ImageButton) v.findViewById(buttonId);
        // The background follows the translucency flag, so this must run again when that flag
        // changes; setupToolbar handles that.
        button.setBackgroundResource(TPConfig.transparentToolbar ? R.drawable.toolbar_button_bg_transparent : R.drawable.toolbar_button_bg);
        setButtonImageDescription(getActivity(), function, button, theColor);

        // イベントを割り当てる
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                doChangeToolbarButtonFunction(buttonId);
            }
        });
        button.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {

                doChangeToolbarButtonColor(buttonId);
                // Returning true consumes the long click, so releasing the finger does not also
                // fire the tap and open the function dialog.
                return true;
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        final Activity activity = getActivity();

        // テーマ適用は super.onCreate の前にやっておく
        TPUtil.myInitApplicationConfigForAllView(activity);

        // TPConfig.theme is read only after the application config init has run, so
        // ThemeColor.load sees whatever value that call left in place.
        ThemeColor.load(activity, TPConfig.theme);

        TPUtil.mySetTheme(activity);

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MyLog.d("ProfileFragment.onCreateView");

        final View v = inflater.inflate(R.layout.fragment_toolbar_config, container, false);

        // The inflated view is passed in directly because getView() still returns null until
        // onCreateView returns; later handlers use getView() instead.
        setupToolbar(v);

        // Runs after setupToolbar, though neither depends on the other's result; setupButtons
        // captures v so that the rotate buttons keep using this same layout.
        setupButtons(v);

        return v;
    }

}
