/*
 * Builds one preference row for each of three mute kinds (words, clients, users) and drives a
 * chain of dialogs over the matching static lists in TPConfig. Each row's title shows its list
 * size. Clicking a row opens a list dialog, whose add button opens an input dialog with index -1,
 * and tapping an entry opens an edit/delete menu for that index. After any edit or delete, the
 * lists are saved and then loaded again, the row title is refreshed, and the list dialog held in
 * mCurrentMuteDialog is closed and rebuilt so its rows match the changed list.
 */
package com.zenratia.ui.config;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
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
 * Settings page for muted words, clients and users; each kind keeps its own list in TPConfig.
 */
public class ConfigSubFragment_MuteSettings extends ConfigFragmentBase {

    /**
     * Selects which TPConfig list, labels, hints and icon each dialog uses; every switch below has
     * a case for all three values, so adding a value means adding a case to each of them.
     */
    public enum MuteType {
        MUTE_TYPE_WORD,
        MUTE_TYPE_CLIENT,
        MUTE_TYPE_USER,
    }

    /**
     * Adds the three rows in a fixed order: words, then clients, then users.
     */
    @Override
    public void addPreferenceContents(final Activity activity, final PreferenceScreen context) {
        addMutePreference(activity, context, MuteType.MUTE_TYPE_WORD, FontAwesomeIcon.FONT);
        addMutePreference(activity, context, MuteType.MUTE_TYPE_CLIENT, EntypoIcon.COG);
        addMutePreference(activity, context, MuteType.MUTE_TYPE_USER, EntypoIcon.USER);
    }

    /**
     * Creates a nested preference screen that serves only as a clickable row. The click handler
     * returns true and opens the list dialog instead. The same pref object is passed down the
     * dialog chain so later changes can rewrite its title.
     */
    private void addMutePreference(final Activity activity, final PreferenceScreen context, final MuteType muteType, Icon icon) {
        PreferenceScreen pref = getPreferenceManager().createPreferenceScreen(activity);
        {
            mySetMuteTitle(muteType, pref);
            mySetIcon(pref, icon, -48060);
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showMuteConfigDialog(muteType, pref);
                    return true;
                }
            });
            context.addPreference(pref);
        }
    }

    /**
     * Holds the last list dialog opened by showMuteConfigDialog, so that the edit dialog and the
     * delete action can close it and open a fresh one. It is null until the first list dialog is
     * shown and is only ever reassigned, never cleared.
     */
    public MyAlertDialog mCurrentMuteDialog;

    /**
     * Shows the entries of one list, or a no-entries message when that list is empty, together
     * with an add button and an OK button.
     */
    public void showMuteConfigDialog(final MuteType muteType, final PreferenceScreen pref) {
        FragmentActivity activity = getActivity();
        MyAlertDialog.Builder builder = new MyAlertDialog.Builder(activity);
        // Each case overwrites this with the list's length, which also bounds the row loops below.
        int size = 0;
        switch (muteType) {
            case MUTE_TYPE_WORD:
                builder.setTitle(R.string.config_mute_words);
                builder.setIcon(IconUtil.createIconicFontDrawable(activity, FontAwesomeIcon.FONT, 32, TPConfig.funcColorConfig));
                size = TPConfig.muteWords.size();
                break;

            case MUTE_TYPE_CLIENT:
                builder.setTitle(R.string.config_mute_clients);
                builder.setIcon(IconUtil.createIconicFontDrawable(activity, EntypoIcon.COG, 32, TPConfig.funcColorConfig));
                size = TPConfig.muteClients.size();
                break;

            case MUTE_TYPE_USER:
                builder.setTitle(R.string.config_mute_users);
                builder.setIcon(IconUtil.createIconicFontDrawable(activity, EntypoIcon.USER, 32, TPConfig.funcColorConfig));
                size = TPConfig.muteUsers.size();
                break;
        }

        // アイテムを設定
        if (size == 0) {
            switch (muteType) {
                case MUTE_TYPE_WORD:
                    builder.setMessage(R.string.config_mute_no_words);
                    break;

                case MUTE_TYPE_CLIENT:
                    builder.setMessage(R.string.config_mute_no_clients);
                    break;

                case MUTE_TYPE_USER:
                    builder.setMessage(R.string.config_mute_no_users);
                    break;
            }
        } else {
            // Rows are added in list order, so the row position the click listener receives is the
            // same index into the TPConfig list; each item is given 0 as its second argument.
            ArrayList<IconAlertDialogUtil.IconItem> iconItems = new ArrayList<IconAlertDialogUtil.IconItem>();
            switch (muteType) {
                case MUTE_TYPE_WORD:
                    for (int i=0; i<size; ++i) {
                        iconItems.add(new IconAlertDialogUtil.IconItem(TPConfig.muteWords.get(i), 0));
                    }
                    break;

                case MUTE_TYPE_CLIENT:
                    for (int i=0; i<size; ++i) {
                        iconItems.add(new IconAlertDialogUtil.IconItem(TPConfig.muteClients.get(i), 0));
                    }
                    break;

                case MUTE_TYPE_USER:
                    for (int i=0; i<size; ++i) {
                        iconItems.add(new IconAlertDialogUtil.IconItem(TPConfig.muteUsers.get(i), 0));
                    }
                    break;
            }
            // The same listener is passed both to the adapter factory and to setAdapter; it turns
            // a tap on row n into the edit/delete menu for index n.
            final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    showMuteMenu(muteType, which, pref);
                }
            };
            builder.setAdapter(DeviceProperties.createAdapter(activity, iconItems, listener), listener);
        }

        // Both buttons get a null listener here; the add button's real handler is attached after
        // show() and calls showMuteEditDialog with index -1, which means append.
        builder.setPositiveButton(R.string.config_mute_add, null);
        builder.setNegativeButton(R.string.common_ok, null);

        final MyAlertDialog dialog = builder.create();
        dialog.show();
        {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            showMuteEditDialog(muteType, -1, pref);
                        }
                    });
        }
        // Stored only after show(), so that the edit and delete paths close and rebuild exactly
        // this dialog.
        mCurrentMuteDialog = dialog;
    }

    /**
     * Input dialog for one entry: an itemIndex of -1 appends a new entry, and any index of 0 or
     * more replaces the entry at that position, with the field prefilled with its current text.
     * The OK handler validates the input, writes it into TPConfig, saves, refreshes the title, and
     * dismisses itself only when the input passes every check.
     */
    public void showMuteEditDialog(final MuteType muteType, final int itemIndex, final PreferenceScreen pref) {
        final Activity activity = getActivity();
        final EditText editText = new EditText(activity);
        MyAlertDialog.Builder builder = new MyAlertDialog.Builder(activity);
        builder.setView(editText);
        switch (muteType) {
            case MUTE_TYPE_WORD:
                editText.setHint(R.string.config_mute_words_hint);
                if (itemIndex >= 0) {
                    editText.setText(TPConfig.muteWords.get(itemIndex));
                }
                builder.setTitle(R.string.config_mute_words);
                builder.setMessage(R.string.config_mute_words_message);
                builder.setIcon(IconUtil.createIconicFontDrawable(activity, FontAwesomeIcon.FONT, 32, TPConfig.funcColorConfig));
                break;

            case MUTE_TYPE_CLIENT:
                editText.setHint(R.string.config_mute_clients_hint);
                if (itemIndex >= 0) {
                    editText.setText(TPConfig.muteClients.get(itemIndex));
                }
                builder.setTitle(R.string.config_mute_clients);
                builder.setMessage(R.string.config_mute_clients_message);
                builder.setIcon(IconUtil.createIconicFontDrawable(activity, EntypoIcon.COG, 32, TPConfig.funcColorConfig));
                break;

            case MUTE_TYPE_USER:
                editText.setHint(R.string.config_mute_users_hint);
                if (itemIndex >= 0) {
                    editText.setText(TPConfig.muteUsers.get(itemIndex));
                } else {
                    // For a new user entry, the field starts out holding the hint string's text
                    // rather than being empty.
                    editText.setText(R.string.config_mute_users_hint);
                }
                builder.setTitle(R.string.config_mute_users);
                builder.setMessage(R.string.config_mute_users_message);
                builder.setIcon(IconUtil.createIconicFontDrawable(activity, EntypoIcon.USER, 32, TPConfig.funcColorConfig));
                break;
        }
        builder.setPositiveButton(R.string.common_ok, null);
        builder.setNegativeButton(R.string.common_cancel, null);
        final MyAlertDialog dialog = builder.create();
        // The dialog is created before this listener so the listener can reach its window; the
        // soft input mode is changed only when the field gains focus.
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, final boolean hasFocus) {
                if (hasFocus) {
                    // 編集中はソフトウエアキーボードを出す
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        dialog.show();
        {
            // Attached after show() so that invalid input returns early and leaves the dialog open
            // for correction.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            // ユーザ入力を取得
                            String text = editText.getText().toString();
                            // Empty input is ignored without any message, and the dialog stays
                            // open.
                            if (text.length() == 0) {
                                return;
                            }

                            // [,] が含まれていたら警告
                            if (text.contains(",")) {
                                // For example, the input "a,b" is refused here, while "a b" is
                                // stored as a single entry.
                                Toast.makeText(activity, R.string.cannot_include_comma_in_mute, Toast.LENGTH_SHORT).show();
                                return;
                            }

                            // Only the user kind needs the prefix: "@name" passes, while "name"
                            // shows the toast and returns with the dialog still open.
                            if (muteType == MuteType.MUTE_TYPE_USER) {
                                // [@] が指定されていなかったら警告（必須）
                                if (!text.startsWith("@")) {
                                    Toast.makeText(activity, "The user name must start with '@'", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                            }

                            switch (muteType) {
                                case MUTE_TYPE_WORD:
                                    if (itemIndex < 0) {
                                        TPConfig.muteWords.add(text);
                                    } else {
                                        TPConfig.muteWords.set(itemIndex, text);
                                    }
                                    break;

                                case MUTE_TYPE_CLIENT:
                                    if (itemIndex < 0) {
                                        TPConfig.muteClients.add(text);
                                    } else {
                                        TPConfig.muteClients.set(itemIndex, text);
                                    }
                                    break;

                                case MUTE_TYPE_USER:
                                    // For users, muteUsersSet is updated together with the list:
                                    // an append adds only the new text, and a replace adds every
                                    // current list entry to the set.
                                    if (itemIndex >= 0) {
                                        TPConfig.muteUsers.set(itemIndex, text);
                                        TPConfig.muteUsersSet.addAll(TPConfig.muteUsers);
                                    } else {
                                        TPConfig.muteUsers.add(text);
                                        TPConfig.muteUsersSet.add(text);
                                    }
                                    break;
                            }

                            // Save comes before load, and the title and list dialog below are
                            // rebuilt after both steps, from the lists as they stand after load.
                            TPConfig.save(activity);
                            TPConfig.load(activity);

                            // For example, after a third word is added, the words row reads the
                            // words label followed by [3].
                            mySetMuteTitle(muteType, pref);

                            // ミュート設定ダイアログを再表示
                            if (mCurrentMuteDialog != null) {
                                // The old list dialog is closed before a new one opens, so two
                                // copies never stack; the new dialog then takes over
                                // mCurrentMuteDialog.
                                mCurrentMuteDialog.dismiss();
                                showMuteConfigDialog(muteType, pref);
                            }

                            // The input dialog closes last, after the list dialog beneath it has
                            // been replaced.
                            dialog.dismiss();
                        }
                    });
        }
    }

    /**
     * Sets the title to the kind's label followed by the list size in brackets; for example, two
     * muted clients give the clients label followed by [2]. It is called when the row is created
     * and after every change.
     */
    private void mySetMuteTitle(MuteType type, PreferenceScreen pref) {
        switch (type) {
            case MUTE_TYPE_WORD:
                pref.setTitle(getString(R.string.config_mute_words) +
                        "[" + TPConfig.muteWords.size() + "]"
                );
                break;

            case MUTE_TYPE_CLIENT:
                pref.setTitle(getString(R.string.config_mute_clients) +
                        "[" + TPConfig.muteClients.size() + "]"
                );
                break;

            case MUTE_TYPE_USER:
                pref.setTitle(getString(R.string.config_mute_users) +
                        "[" + TPConfig.muteUsers.size() + "]"
                );
                break;
        }
    }

    /**
     * Per-entry menu titled with the entry's text, with edit at position 0 and delete at position
     * 1. itemIndex must be a valid index into the chosen list; it comes from the row position in
     * the list dialog.
     */
    public void showMuteMenu(final MuteType muteType, final int itemIndex, final PreferenceScreen pref) {
        final Activity activity = getActivity();
        MyAlertDialog.Builder builder = new MyAlertDialog.Builder(activity);
        switch (muteType) {
            case MUTE_TYPE_WORD:
                builder.setTitle(TPConfig.muteWords.get(itemIndex));
                break;

            case MUTE_TYPE_CLIENT:
                builder.setTitle(TPConfig.muteClients.get(itemIndex));
                break;

            case MUTE_TYPE_USER:
                builder.setTitle(TPConfig.muteUsers.get(itemIndex));
                break;
        }
        CharSequence[] items = new CharSequence[] {
                getString(R.string.config_mute_edit),
                getString(R.string.config_mute_delete),
        };
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // Position 0 reuses the input dialog in replace mode with the same index; any
                // other position deletes the entry.
                if (which == 0) {
                    showMuteEditDialog(muteType, itemIndex, pref);
                } else {
                    // Deletes by index, so later entries shift down: deleting index 1 from [a, b,
                    // c] leaves [a, c].
                    switch (muteType) {
                        case MUTE_TYPE_WORD:
                            TPConfig.muteWords.remove(itemIndex);
                            break;

                        case MUTE_TYPE_CLIENT:
                            TPConfig.muteClients.remove(itemIndex);
                            break;

                        case MUTE_TYPE_USER:
                            TPConfig.muteUsers.remove(itemIndex);
                            break;
                    }

                    // Runs the same save, load and refresh sequence as after an edit, so the row
                    // count and the list dialog both show the shorter list.
                    TPConfig.save(activity);
                    TPConfig.load(activity);

                    mySetMuteTitle(muteType, pref);

                    // ミュート設定ダイアログを再表示
                    if (mCurrentMuteDialog != null) {
                        mCurrentMuteDialog.dismiss();
                        showMuteConfigDialog(muteType, pref);
                    }
                }
            }
        };
        builder.setItems(items, onClickListener);
        // Cancel closes the menu and leaves the list unchanged.
        builder.setPositiveButton(R.string.common_cancel, null);
        builder.show();
    }
}
