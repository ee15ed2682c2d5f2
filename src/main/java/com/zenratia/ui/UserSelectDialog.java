/*
 * Shows a list dialog of accounts, each labelled with its display name, handle, label colour and
 * profile image URL, and hands the tapped account to a listener. show builds one item per account
 * in the same order as users, so a click position indexes straight into the list. The most
 * recently shown dialog is kept in a static field, and the click handler dismisses it after
 * notifying the listener.
 */
package com.zenratia.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.WindowManager;
import android.widget.ArrayAdapter;

import com.google.android.gms.common.util.DeviceProperties;
import com.zenratia.LabelColor;
import com.zenratia.util.ProfileImageUtil;
import com.miderix.mastodon4j.api.entity.Account;

import java.util.ArrayList;

import jp.quasatro.ui.MyAlertDialog;
import jp.quasatro.util.IconAlertDialogUtil.IconItem;
import jp.quasatro.util.MyLog;

public class UserSelectDialog {

    /**
     * Holds the latest dialog from show, even when showing it failed. A click dismisses whichever
     * dialog is stored at that moment.
     */
    public static MyAlertDialog mCurrentDialog;

    public interface OnSelectListener {
        void onSelected(Account user);
    }

    public static void show(Activity activity, final ArrayList<Account> users, final OnSelectListener selectListener, final String instanceName) {
        AlertDialog.Builder builder1 = null;
        androidx.appcompat.app.AlertDialog.Builder builder2a = null;
        if (MyAlertDialog.useFrameworkDialog) {
            builder1 = new AlertDialog.Builder(activity);
        } else {
            builder2a = new androidx.appcompat.app.AlertDialog.Builder(activity);
        }

        // メニュー項目作成
        final ArrayList<IconItem> items = new ArrayList<>();
        for (Account user : users) {
            addUserMenuItem(user, items, instanceName);
        }

        final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only in-range positions reach the listener: with 3 users, positions 0 to 2. The
                // dialog is closed in either case.
                if (which >= 0 && which < users.size()) {
                    selectListener.onSelected(users.get(which));
                }

                // ダイアログをクローズ
                if (mCurrentDialog != null) {
                    mCurrentDialog.dismiss();
                }
            }
        };
        final ArrayAdapter<IconItem> adapter = DeviceProperties.createAdapter(activity, items, clickListener);

        if (builder1 != null) {
            builder1.setAdapter(adapter, clickListener);
        } else if (builder2a != null) {
            builder2a.setAdapter(adapter, clickListener);
        }

        final MyAlertDialog dialog = (builder1 != null) ? new MyAlertDialog(builder1.create())
                                                        : new MyAlertDialog(builder2a.create());
        // A BadTokenException, thrown when the activity's window can no longer host a dialog, is
        // logged instead of crashing.
        try {
            dialog.show();
        } catch (WindowManager.BadTokenException e) {
            MyLog.exception(e);
        }
        mCurrentDialog = dialog;
    }

    public static void addUserMenuItem(Account user, final ArrayList<IconItem> items, String instanceName) {
        // Joins the display name and the account handle with " @"; display name "N" and acct "a"
        // give "N @a".
        final String displayName = user.getDisplayName() + " @" + user.getAcct();

        final IconItem userItem = new IconItem(displayName, null);
        // The colour lookup is keyed by instance as well as ID, so the same numeric ID on
        // different instances can carry different labels.
        userItem.labelColor = LabelColor.getUserColor(instanceName, user.getId());
        userItem.imageUrl = ProfileImageUtil.getProfileImageUrlByQualitySetting(user, instanceName);

        items.add(userItem);
    }
}
