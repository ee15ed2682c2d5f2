/*
 * Fetches account info for every registered account, since the super call passes null, and then
 * shows an account-picker dialog listing each account plus a final add-account row. The inherited
 * background step fills the userId-to-Account map. onPostExecute builds the dialog on either the
 * framework or the AndroidX builder, depending on MyAlertDialog.useFrameworkDialog. Text clicks,
 * adapter clicks and right-icon clicks all go to the AccountListener, and mCurrentDialog holds the
 * shown dialog so clicks can dismiss it.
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
 * <p>
 * まずは全アカウントの情報を取得し、それからアカウント選択ダイアログを開く
 */
public class AccountListLoadTask extends AccountUserLoadTask {
    /**
     * Stays null until the dialog is built; it is passed to the listener on right-icon clicks and
     * dismissed before a selection or add is reported.
     */
    public MyAlertDialog mCurrentDialog = null;

    public final AccountListener mListener;
    public final String mCurrentScreenName;
    public final String mCurrentInstance;

    public AccountListLoadTask(Activity activity, String currentScreenName, String currentInstance, AccountListener listener) {
        // Passing null makes the base task load all accounts rather than a caller-chosen subset.
        super(activity, null);
        this.mListener = listener;
        this.mCurrentScreenName = currentScreenName;
        this.mCurrentInstance = currentInstance;
    }

    @Override
    public void onPostExecute(List<TPAccount> selectable_accounts, HashMap<Long, Account> user_map) {
        Activity activity = mActivity;

        // アカウント選択ダイアログを開く
        showAccountListDialog(selectable_accounts, user_map, activity);
    }

    /**
     * アカウント一覧のダイアログを開く
     */
    private void showAccountListDialog(final List<TPAccount> selectable_accounts, HashMap<Long, Account> user_map, Activity activity) {

        // Exactly one of the two builders is non-null after this branch, and every later step
        // checks builder_hc to pick which one to use.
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
        for (TPAccount a : selectable_accounts) {

            // The label has the form @user@host; the row matching both the current screen name and
            // the current instance becomes @user@host (active).
            String msg = "@" + a.displayName + "@" + a.instanceName;
            if (TextUtils.equals(a.displayName, mCurrentScreenName) && TextUtils.equals(a.instanceName, mCurrentInstance)) {
                msg += " (active)";
            }

            // Each row's listener captures its own account a, so a right-icon click reports that
            // account, while a text click goes through onItemClick by position.
            IconItem.OnIconItemClickListener listener = new IconItem.OnIconItemClickListener() {
                @Override
                public void onClickRightIcon(int which) {
                    mListener.onClickRightIcon(which, a, mCurrentDialog);
                }

                @Override
                public void onClickText(int which) {
                    onItemClick(which, items, selectable_accounts);
                }
            };
            // Starts with a grey generic user icon; a profile image URL is attached only when
            // account info was fetched.
            IconItem item = new IconItem(msg,
                    IconUtil.createIconicFontDrawable(mActivity, EntypoIcon.USER, 48, 0xff909090),
                    listener,
                    EntypoIcon.NUMBERED_LIST);
            // Accounts whose info failed to load are absent from the map, so their row keeps the
            // placeholder icon.
            Account user = user_map.get(a.userId);
            if (user != null) {
                // The URL is chosen using the current instance name from config, not the row
                // account's instanceName.
                item.imageUrl = ProfileImageUtil.getProfileImageUrlByQualitySetting(user, TPConfig.getCurrentInstanceName(activity));
                item.iconSize = 48;
            }
            items.add(item);
        }

        // The add row is appended last, so its position equals selectable_accounts.size(); its
        // right icon reports a null account.
        IconItem.OnIconItemClickListener listener = new IconItem.OnIconItemClickListener() {
            @Override
            public void onClickRightIcon(int which) {
                mListener.onClickRightIcon(which, null, mCurrentDialog);
            }

            @Override
            public void onClickText(int which) {
                onItemClick(which, items, selectable_accounts);
            }
        };
        items.add(new IconItem(
                mActivity.getString(R.string.account_add),
                IconUtil.createIconicFontDrawable(mActivity, EntypoIcon.ADD_USER, 48, TPConfig.funcColorConfig),
                listener,
                EntypoIcon.LOGIN));

        // ダイアログ定義
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                onItemClick(which, items, selectable_accounts);
            }
        };
        // The same click listener goes to the adapter factory and to the builder, so both routes
        // end in onItemClick.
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
        // Android throws BadTokenException from show() when the window token is no longer valid;
        // it is logged instead of crashing, and mCurrentDialog is still assigned.
        try {
            dialog.show();
        } catch (WindowManager.BadTokenException e) {
            MyLog.i(e);
        }
        mCurrentDialog = dialog;
    }

    /**
     * Ignores positions outside the item list. With three accounts there are four items: positions
     * 0 to 2 report that account via onSelected, and position 3 reports onAdd(3).
     */
    private void onItemClick(int which, ArrayList<IconItem> items, List<TPAccount> selectable_accounts) {
        if (which >= 0 && which < items.size()) {
            // ダイアログを閉じる
            if (mCurrentDialog != null) {
                mCurrentDialog.dismiss();
            }

            // Relies on the add row being last, which keeps every other position aligned with
            // selectable_accounts.
            if (which == items.size() - 1) {
                // 追加
                mListener.onAdd(selectable_accounts.size());
            } else {
                final TPAccount selected_account = selectable_accounts.get(which);
                mListener.onSelected(selected_account);
            }
        }
    }

    public interface AccountListener {
        /**
         * 項目の右アイコンがクリックされた
         * @param index インデックス
         * @param account 対象のアカウント (追加項目なら null)
         * @param dialog 対象のアカウント選択ダイアログ
         */
        void onClickRightIcon(int index, TPAccount account, MyAlertDialog dialog);

        /**
         * 選択された
         * @param account 選択したアカウント
         */
        void onSelected(TPAccount account);

        /**
         * Receives the number of accounts listed, which is also the position of the add row.
         */
        void onAdd(int length);
    }
}
