/*
 * Shows an account-picker dialog for a given or default account list after the inherited task has
 * fetched account info. This version has no add row and no right-icon actions. The dialog is built
 * on the framework or AndroidX builder, depending on MyAlertDialog.useFrameworkDialog. A tap on a
 * row dismisses the dialog and reports the account at that position to OnAccountSelectedListener.
 * Items are built one per account in list order, so item positions map directly to
 * selectable_accounts.
 */
package com.zenratia.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.ArrayAdapter;

import com.atermenji.android.iconicdroid.IconicFontDrawable;
import com.atermenji.android.iconicdroid.icon.EntypoIcon;
import com.google.android.gms.common.util.DeviceProperties;
import com.zenratia.R;
import com.zenratia.TPAccount;
import com.zenratia.TPConfig;
import com.miderix.mastodon4j.api.entity.Account;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.quasatro.ui.MyAlertDialog;
import jp.quasatro.util.IconAlertDialogUtil.IconItem;
import jp.quasatro.util.IconUtil;
import jp.quasatro.util.MyLog;

/**
 * アカウント選択用のダイアログを開く
 */
public class AccountListLoadTaskSimple extends AccountUserLoadTask {

    /**
     * Assigned after show() is attempted; onItemClick dismisses it before notifying the listener.
     */
    public MyAlertDialog mCurrentDialog = null;

    public final OnAccountSelectedListener mOnAccountSelectedListener;
    public final String mCurrentScreenName;
    public final String mCurrentInstance;

    /**
     * @param selectable_accounts 選択対象のアカウント。null なら全アカウント
     */
    public AccountListLoadTaskSimple(Activity activity, String currentScreenName, String currentInstance, List<TPAccount> selectable_accounts, OnAccountSelectedListener onAccountSelectedListener) {
        // A null list makes the base task use all accounts; an empty one is replaced there by an
        // auto-made list.
        super(activity, selectable_accounts);
        mOnAccountSelectedListener = onAccountSelectedListener;
        mCurrentScreenName = currentScreenName;
        mCurrentInstance = currentInstance;
    }

    @Override
    public void onPostExecute(final List<TPAccount> selectable_accounts, HashMap<Long, Account> user_map) {

        final Activity activity = mActivity;

        // アカウント選択ダイアログを開く
        {
            // Only one builder is created; whether builder_hc is non-null decides which one each
            // later step uses.
            AlertDialog.Builder builder_hc = null;
            androidx.appcompat.app.AlertDialog.Builder builder_compat = null;
            if (MyAlertDialog.useFrameworkDialog) {
                // Compatibility Icon Ad..Dialog を使わない
                builder_hc = new AlertDialog.Builder(activity);
            } else {
                // Compatibility Icon Ad..Dialog を使う
                builder_compat = new androidx.appcompat.app.AlertDialog.Builder(activity);
            }
            if (builder_hc != null) {
                builder_hc.setTitle(R.string.account_list);
            } else {
                builder_compat.setTitle(R.string.account_list);
            }

            IconicFontDrawable d = IconUtil.createIconicFontDrawable(activity, EntypoIcon.USERS, 32, TPConfig.funcColorConfig);
            if (builder_hc != null) {
                builder_hc.setIcon(d);
            } else {
                builder_compat.setIcon(d);
            }

            // リスト表示定義
            final ArrayList<IconItem> items = new ArrayList<>();
            // The saved instance name is read once before the loop and used for every account's
            // image URL; it is an empty string when nothing is stored.
            String host = TPConfig.getSharedPreferences(mActivity)
                    .getString("MastodonInstanceName", "");

            for (TPAccount a : selectable_accounts) {

                String msg = "@" + a.displayName + "@" + a.instanceName;
                // Marks the row whose name and instance both match the current ones, turning
                // @user@host into @user@host (active).
                if (TextUtils.equals(a.displayName, mCurrentScreenName) && TextUtils.equals(a.instanceName, mCurrentInstance)) {
                    msg += " (active)";
                }

                // Uses the two-argument item form, with no click listener or right icon, unlike
                // the full account list.
                IconItem item = new IconItem(msg,
                        IconUtil.createIconicFontDrawable(mActivity, EntypoIcon.USER, 48, 0xff909090));
                // Accounts missing from the map, because their info did not load, keep the grey
                // placeholder icon.
                Account user = user_map.get(a.userId);
                if (user != null) {
                    item.imageUrl = ProfileImageUtil.getProfileImageUrlByQualitySetting(user, host);
                    item.iconSize = 48;
                }
                items.add(item);
            }

            // ダイアログ定義
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    onItemClick(which, items, selectable_accounts);
                }
            };
            // The listener goes to both the adapter factory and the builder, so either route ends
            // in onItemClick.
            ArrayAdapter<IconItem> adapter = DeviceProperties.createAdapter(activity, items, dialogClickListener);
            if (builder_hc != null) {
                builder_hc.setAdapter(adapter, dialogClickListener);
            } else {
                builder_compat.setAdapter(adapter, dialogClickListener);
            }

            MyAlertDialog dialog;
            if (builder_hc != null) {
                dialog = new MyAlertDialog(builder_hc.create());
            } else {
                dialog = new MyAlertDialog(builder_compat.create());
            }
            // If the window token is no longer valid, show() throws BadTokenException; it is
            // logged and the dialog is still stored.
            try {
                dialog.show();
            } catch (WindowManager.BadTokenException e) {
                MyLog.i(e);
            }
            mCurrentDialog = dialog;
        }
    }

    /**
     * Positions outside the item list are ignored; because items and selectable_accounts have the
     * same length, a valid position always picks an account.
     */
    private void onItemClick(int which, ArrayList<IconItem> items, List<TPAccount> selectable_accounts) {
        if (which >= 0 && which < items.size()) {
            // ダイアログを閉じる
            if (mCurrentDialog != null) {
                mCurrentDialog.dismiss();
            }

            final TPAccount selected_account = selectable_accounts.get(which);
            mOnAccountSelectedListener.onSelected(selected_account);
        }
    }

    public interface OnAccountSelectedListener {
        /**
         * Called after the dialog is dismissed, with the account at the tapped position.
         */
        void onSelected(TPAccount account);
    }
}
