/*
 * Builds the tap menu for one timeline status, and lets the user configure the row of seven
 * shortcut buttons shown beneath that menu. show() fills the parallel items and actions lists in a
 * fixed order and puts the items in a list view inside an inflated layout. A tapped position is
 * mapped back to a MenuAction, which ListItemClickMenuManager may handle; otherwise a
 * TimelineFragment method runs. The shortcut row is driven by the shared arrays
 * TPConfig.tapMenuButtonFunctions and tapMenuButtonTwiccaPluginPackageNames, which the private
 * tapMenuConfig_ methods fill, reorder, shrink and save before redrawing the row. The full
 * setupBottomShortcutButtons keeps its last arguments in fields, so a redraw without arguments
 * works only after show() has run once.
 */
package com.zenratia.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.atermenji.android.iconicdroid.icon.EntypoIcon;
import com.atermenji.android.iconicdroid.icon.FontAwesomeIcon;
import com.google.android.gms.common.util.DeviceProperties;
import com.zenratia.AccountConfig;
import com.zenratia.MenuAction;
import com.zenratia.R;
import com.zenratia.TPAccount;
import com.zenratia.TPConfig;
import com.zenratia.domain.PaneType;
import com.zenratia.util.TPUtil;
import com.miderix.mastodon4j.api.entity.Account;

import java.util.ArrayList;
import java.util.List;

import jp.quasatro.ui.MyAlertDialog;
import jp.quasatro.util.IconAlertDialogUtil;
import jp.quasatro.util.IconUtil;
import jp.quasatro.util.MyAsyncTask;
import jp.quasatro.util.MyLog;
import jp.quasatro.util.SplitTimeLogger;

/**
 * [タップメニュー] クラス。
 */
@SuppressWarnings("WeakerAccess")
public class StatusClickMenuGenerator {

    /**
     * Menu entries in display order. Each add to items in this class is followed by the matching
     * add to actions, so the position a user taps can be looked up directly in actions.
     */
    public final ArrayList<IconAlertDialogUtil.IconItem> items = new ArrayList<>();
    public final ArrayList<MenuAction> actions = new ArrayList<>();

    /**
     * Owning fragment. It supplies the activity, the tab account data and every action handler
     * called from these menus.
     */
    public TimelineFragment mFragment;

    public StatusClickMenuGenerator(TimelineFragment fragment) {
        mFragment = fragment;
    }

    /**
     * Activities offered as plugins. They are appended to the change-function menu in list order;
     * a null or empty list adds no plugin entries.
     */
    public List<ResolveInfo> mResolveInfoList = null;

    /**
     * タップメニュー[アクションを追加]メニュー表示。
     */
    private void tapMenuConfig_addFunction() {
        // Seven is the number of ids in buttonIds, so once every slot is used nothing opens.
        // Otherwise the new function goes into the first free slot, at index assignedCount; with 3
        // assigned, for example, it fills slot 3, the fourth button.
        final int assignedCount = TPConfig.TapMenuUtil.getAssignedCount();
        if (assignedCount >= 7) {
            // もう空きがない
            return;
        }

        // false selects the add title rather than the change title.
        tapMenuConfig_showChangeFunctionMenu(assignedCount, false);
    }

    /**
     * タップメニュー[機能を変更]メニュー表示。
     *
     * @param buttonIndex ボタンindex。 [0,6]
     */
    private void tapMenuConfig_showChangeFunctionMenu(final int buttonIndex, final boolean showRemoveButton) {

        final FragmentActivity activity = mFragment.getActivity();

        final AlertDialog.Builder builderFw;
        final androidx.appcompat.app.AlertDialog.Builder builderAc;
        // Exactly one of the two builders is created, chosen by MyAlertDialog.useFrameworkDialog.
        // Every later builder step tests builderFw for null to reach the one that exists.
        if (MyAlertDialog.useFrameworkDialog) {
            builderFw = new AlertDialog.Builder(activity);
            builderAc = null;
        } else {
            builderFw = null;
            builderAc = new androidx.appcompat.app.AlertDialog.Builder(activity);
        }

        // Here showRemoveButton only chooses the title: true when an existing slot is changed,
        // false when a new one is added.
        final int title = (showRemoveButton) ?
                R.string.config_tap_menu_change_function // [機能を変更]
                :
                R.string.config_tap_menu_add; // [アクションを追加]

        if (builderFw != null) {
            builderFw.setTitle(title);
        } else {
            builderAc.setTitle(title);
        }

        // items and types are parallel. A dialog position picks a label from items and, from
        // types, the function number to store in the slot.
        final ArrayList<IconAlertDialogUtil.IconItem> items = new ArrayList<>();
        // 各項目に割り当てるボタン機能番号
        final ArrayList<Integer> types = new ArrayList<>();

        // Built-in entries use function numbers 1 to 5, then 7, 8 and 9; number 6 is reserved for
        // the plugin entries appended below.
        items.add(IconUtil.createIconItem(activity, R.string.menu_reply, EntypoIcon.REPLY, TPConfig.funcColorTwitterAction));
        types.add(1);

        items.add(IconUtil.createIconItem(activity, R.string.menu_rt, EntypoIcon.RETWEET, TPConfig.funcColorTwitterAction));
        types.add(2);

        items.add(IconUtil.createIconItem(activity, TPConfig.favOrLike(R.string.menu_create_favorite_favorite), TPConfig.getLikeIcon(), TPConfig.getLikeIconColor(TPConfig.funcColorTwitterAction, true)));
        types.add(3);

        items.add(IconUtil.createIconItem(activity, R.string.menu_show_conversation, EntypoIcon.CHAT, TPConfig.funcColorView));
        types.add(4);

        items.add(IconUtil.createIconItem(activity, R.string.browser_open_browser_button, EntypoIcon.GLOBE, TPConfig.funcColorShare));
        types.add(5);

        items.add(IconUtil.createIconItem(activity, R.string.menu_copy, FontAwesomeIcon.COPY, TPConfig.funcColorConfig));
        types.add(7);

        items.add(IconUtil.createIconItem(activity, R.string.menu_share_toot, EntypoIcon.SHARE, TPConfig.funcColorShare));
        types.add(8);

        items.add(new IconAlertDialogUtil.IconItem(activity.getString(R.string.menu_translate), R.drawable.ic_g_translate_4285f4_36dp));
        types.add(9);

        // Twicca プラグイン対応
        final int twiccaPluginStartIndex = types.size();
        final PackageManager pm = activity.getPackageManager();
        // twiccaPluginStartIndex is taken before any plugin is added, so it equals the eight
        // built-in entries, and plugin k sits at position 8 + k.
        if (mResolveInfoList != null && mResolveInfoList.size() > 0) {
            for (final ResolveInfo resolveInfo : mResolveInfoList) {
                // アイコン取得
                final Drawable iconDrawable = TPUtil.getTwiccaPluginIconDrawable(activity, pm, resolveInfo);

                // Each plugin shows its own label and icon but records the same function 6; which
                // plugin was chosen is recovered from its position in the click handler.
                items.add(new IconAlertDialogUtil.IconItem(resolveInfo.loadLabel(pm).toString(), iconDrawable));
                types.add(6);
            }
        }

        // カスタムアダプタを作成
        final ArrayAdapter<IconAlertDialogUtil.IconItem> iconAlertDialogAdapter =
                DeviceProperties.createAdapter(activity, items);

        // Stores the chosen function in slot buttonIndex of the shared config arrays, saves the
        // config and redraws the shortcut row.
        final DialogInterface.OnClickListener buttonClickListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // which is a position in items; types turns it into the function number.
                        final int buttonType = types.get(which);

                        // The package array is always rewritten alongside the function number, so
                        // a slot never keeps the package of an earlier plugin choice.
                        TPConfig.tapMenuButtonFunctions[buttonIndex] = buttonType;

                        // Example: with two plugins, position 9 gives type 6 and resolveInfoIndex
                        // 9 - 8 = 1, the second plugin. This needs mResolveInfoList to hold the
                        // same entries, in the same order, as when the menu was built.
                        if (buttonType == 6) {
                            // Twicca Plugin指定があれば、複数から選択して設定
                            final int resolveInfoIndex = which - twiccaPluginStartIndex;
                            TPConfig.tapMenuButtonTwiccaPluginPackageNames[buttonIndex] = mResolveInfoList.get(resolveInfoIndex).activityInfo.applicationInfo.packageName;

                        } else {
                            // Twicca Plugin以外が選択されたので初期化
                            TPConfig.tapMenuButtonTwiccaPluginPackageNames[buttonIndex] = null;
                        }

                        // 保存
                        TPConfig.save(mFragment.getActivity());

                        // ボタン更新
                        setupBottomShortcutButtons();
                    }
                };

        // The adapter supplies the icon rows, and both it and the listener go to whichever builder
        // exists.
        if (builderFw != null) {
            builderFw.setAdapter(iconAlertDialogAdapter, buttonClickListener);
        } else {
            builderAc.setAdapter(iconAlertDialogAdapter, buttonClickListener);
        }

        // キャンセルが押された場合
        final DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            // A cancelled dialog still redraws the row, which resets every button background and
            // so removes any highlight set by tapMenuConfig_setFunctionButtonActionTarget.
            @Override
            public void onCancel(DialogInterface dialog) {
                // ボタン更新
                setupBottomShortcutButtons();
            }
        };
        if (builderFw != null) {
            builderFw.setOnCancelListener(onCancel);
        } else {
            builderAc.setOnCancelListener(onCancel);
        }

        // Creating and showing follow the same builder split; only one of the two dialog variables
        // is non-null.
        final AlertDialog dialogFw;
        final Dialog dialogAc;
        if (builderFw != null) {
            dialogFw = builderFw.create();
            dialogAc = null;
        } else {
            dialogFw = null;
            dialogAc = builderAc.create();
        }
        if (dialogAc != null) {
            dialogAc.show();
        } else {
            dialogFw.show();
        }
    }

    /**
     * タップメニューのボタン機能を移動する。端からはみ出す場合は先頭と末尾を入れ替える。
     */
    private void tapMenuConfig_moveFunction(int index, boolean toLeft) {
        // Moving needs at least two assigned slots; with one or none, nothing changes and nothing
        // is saved.
        final int assignedCount = TPConfig.TapMenuUtil.getAssignedCount();
        if (assignedCount <= 1) {
            return;
        }

        // Moving left from index 0, or right from the last index, wraps by swapping the first and
        // last slots rather than rotating the row. With 4 assigned: left at 0 swaps 0 and 3, left
        // at 2 swaps 1 and 2, and right at 3 swaps 0 and 3.
        if (toLeft) {
            if (index != 0) {
                tapMenuConfig_swapFunctionButton(index - 1, index);
            } else {
                tapMenuConfig_swapFunctionButton(0, assignedCount - 1);
            }
        } else {
            final int lastIndex = assignedCount - 1;
            if (index != lastIndex) {
                tapMenuConfig_swapFunctionButton(index, index + 1);
            } else {
                tapMenuConfig_swapFunctionButton(0, lastIndex);
            }
        }

        // 保存
        TPConfig.save(mFragment.getActivity());

        // ボタン更新
        setupBottomShortcutButtons();
    }

    /**
     * タップメニューのボタン機能を削除し、後ろの機能を前に詰める。
     */
    private void tapMenuConfig_removeFunction(int index) {
        // Returning when one or no slot is assigned means the row always keeps at least one
        // function.
        final int assignedCount = TPConfig.TapMenuUtil.getAssignedCount();
        if (assignedCount <= 1) {
            return;
        }

        final int lastIndex = assignedCount - 1;
        if (index != lastIndex) {
            // Shifts each later slot one place left, moving function and package together. With 4
            // assigned and index 1, slot 1 takes slot 2 and slot 2 takes slot 3; slot 3 is then
            // cleared below.
            for (int i = index; i < lastIndex; i++) {
                TPConfig.tapMenuButtonFunctions[i] = TPConfig.tapMenuButtonFunctions[i + 1];
                TPConfig.tapMenuButtonTwiccaPluginPackageNames[i] = TPConfig.tapMenuButtonTwiccaPluginPackageNames[i + 1];
            }
        }
        // The freed last slot is reset to function 0 with no package. When index is already the
        // last slot, only this reset happens.
        TPConfig.tapMenuButtonFunctions[lastIndex] = 0;
        TPConfig.tapMenuButtonTwiccaPluginPackageNames[lastIndex] = null;

        // 保存
        TPConfig.save(mFragment.getActivity());

        // ボタン更新
        setupBottomShortcutButtons();
    }

    /**
     * 操作対象のボタンを背景色で強調表示する。
     */
    private void tapMenuConfig_setFunctionButtonActionTarget(int index) {
        // -1 means no button is targeted.
        if (index == -1) {
            return;
        }

        // Only the button at index is coloured, and only if it is not GONE; the next
        // setupBottomShortcutButtons call resets every background. mLayout must already have been
        // set by a setupBottomShortcutButtons call.
        for (int i = 0; i < buttonIds.length; i++) {
            final View button = mLayout.findViewById(buttonIds[i]);
            if (button.getVisibility() != View.GONE && i == index) {
                button.setBackgroundColor(0xFF606060);
            }
        }
    }

    /**
     * 2つのボタン機能を入れ替える。
     */
    private void tapMenuConfig_swapFunctionButton(int index1, int index2) {
        // Both parallel arrays are swapped so each function stays paired with its plugin package.
        final int function = TPConfig.tapMenuButtonFunctions[index1];
        final String packageName = TPConfig.tapMenuButtonTwiccaPluginPackageNames[index1];
        TPConfig.tapMenuButtonFunctions[index1] = TPConfig.tapMenuButtonFunctions[index2];
        TPConfig.tapMenuButtonTwiccaPluginPackageNames[index1] = TPConfig.tapMenuButtonTwiccaPluginPackageNames[index2];
        TPConfig.tapMenuButtonFunctions[index2] = function;
        TPConfig.tapMenuButtonTwiccaPluginPackageNames[index2] = packageName;
    }

    /**
     * Arguments of the last full setupBottomShortcutButtons call, replayed by the overload without
     * arguments.
     */
    public Account mAccount;
    public com.miderix.mastodon4j.api.entity.Status mData;
    public com.miderix.mastodon4j.api.entity.Status mStatus;
    public boolean mIsRetweetable;

    /**
     * Adapter of the list in the dialog most recently built by show().
     */
    public ArrayAdapter<IconAlertDialogUtil.IconItem> mListAdapter = null;
    public View mLayout;

    /**
     * Redraws from the stored fields, so it must not run before show() has stored a layout: with
     * mLayout still null, the view lookup has nothing to search.
     */
    private void setupBottomShortcutButtons() {

        setupBottomShortcutButtons(mLayout, mData, mStatus, mAccount, mIsRetweetable);
    }

    /**
     * The seven shortcut button views; the button at index i shows the function in slot i of
     * TPConfig.tapMenuButtonFunctions.
     */
    public final int[] buttonIds = new int[]{
            R.id.button1,
            R.id.button2,
            R.id.button3,
            R.id.button4,
            R.id.button5,
            R.id.button6,
            R.id.button7,
    };

    private void setupBottomShortcutButtons(
            View layout,
            final com.miderix.mastodon4j.api.entity.Status data,
            com.miderix.mastodon4j.api.entity.Status status,
            Account account, boolean isRetweetable) {

        // The arguments are stored first so that later redraws from the config dialogs reuse them.
        mLayout = layout;
        mData = data;
        mStatus = status;
        mAccount = account;
        mIsRetweetable = isRetweetable;

        final long tabAccountUserId = mFragment.getTabAccountUserId();
        final boolean isRetweetedByMe = mFragment.isRetweetedByMe(data, tabAccountUserId);
        final Activity activity = mFragment.getActivity();

        // Each of the seven buttons is hidden and given the toolbar background again, which also
        // clears a highlight.
        for (int i = 0; i < buttonIds.length; i++) {
            final int buttonType = TPConfig.tapMenuButtonFunctions[i];

            final View button = layout.findViewById(buttonIds[i]);

            button.setVisibility(View.GONE);
            button.setBackgroundResource(R.drawable.toolbar_button_bg);
        }
    }


    private void showButtonLongTapMenu(final ImageButton button, final int x, final int y) {
    }

    /**
     * Builds and shows the tap menu for one status. Removing a retweet and adding or removing a
     * favorite act on data; every other action acts on status. account may be null: then the
     * header, the retweet entry and the colour label entry are left out, and accountName is empty.
     */
    public void show(final com.miderix.mastodon4j.api.entity.Status data,
                     final com.miderix.mastodon4j.api.entity.Status status,
                     final Account account) {

        // Splits mark the times of the inflate, the adapter setup, the shortcut setup and the
        // show.
        final SplitTimeLogger timeLogger = new SplitTimeLogger();
        final Activity activity = mFragment.getActivity();

        final String accountName = (account == null) ? "" : account.getAcct();

        final AlertDialog.Builder builderFw;
        final androidx.appcompat.app.AlertDialog.Builder builderAc;
        if (MyAlertDialog.useFrameworkDialog) {
            builderFw = new AlertDialog.Builder(activity);
            builderAc = null;
        } else {
            builderFw = null;
            builderAc = new androidx.appcompat.app.AlertDialog.Builder(activity);
        }

        timeLogger.addSplit("before inflate");
        // Inflated with no parent view; the builder receives the layout later through setView.
        final View layout = ((LayoutInflater) mFragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.dialog_timeline_click_menu, null);
        timeLogger.addSplit("inflated");

        final String tabAccountInstance = mFragment.getTabAccountInstance();

        { // タイトルとアイコン
            if (account != null) {
                final TextView tv = layout.findViewById(R.id.title);
                // Tapping the title or the icon opens that account's timeline and closes this
                // menu.
                tv.setText("@" + accountName);

                final View.OnClickListener onClickListener = new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // ユーザ詳細
                        mFragment._showAccountTimeline(account, false);
                        mFragment.safeCloseCurrentDialog();
                    }

                };
                tv.setOnClickListener(onClickListener);

                final ImageView iv = layout.findViewById(R.id.userIcon);
                iv.setOnClickListener(onClickListener);

                // ユーザアイコンをキャッシュから取得
                new MyAsyncTask<Void, Void, Drawable>() {

                    // Inside doInBackground, the icon is read from a cache after a 100 ms pause.
                    // onPostExecute sets it only when one was found, so a miss leaves the image
                    // from the layout.
                    @Override
                    public Drawable doInBackground(Void... params) {
                        // 少しスリープ
                        SystemClock.sleep(100);
                        return TPUtil.getUserIconForMenuFromCache(activity, account, tabAccountInstance);
                    }

                    @Override
                    public void onPostExecute(Drawable icon) {
                        if (icon != null) {
                            // アイコンセット
                            iv.setImageDrawable(icon);
                        }
                    }
                }.parallelExecute();
            }
        }

        final long tabAccountUserId = mFragment.getTabAccountUserId();

        // ステータスを所有しているのが自分？
        boolean isMyTweet;
        if (account != null) {
            try {
                // The status counts as the tab account's own when the ids match; any exception
                // during the comparison is logged and treated as not own.
                isMyTweet = account.getId() == tabAccountUserId;
            } catch (Exception e) {
                MyLog.i(e);
                isMyTweet = false;
            }
        } else {
            isMyTweet = false;
        }

        // This flag decides both whether a retweet is offered and whether retweet removal is
        // offered.
        final boolean isRetweetedByMe = mFragment.isRetweetedByMe(data, tabAccountUserId);

        // --------------------------------------------------------------------------------------
        // リプライ項目追加
        // --------------------------------------------------------------------------------------
        addReplyMenu(data, activity, accountName, tabAccountUserId, isRetweetedByMe);

        // --------------------------------------------------------------------------------------
        // リトゥイート項目追加
        // --------------------------------------------------------------------------------------
        final List<TPAccount> sharedList = AccountConfig.getAccountsShared(activity);

        // Without a shared account list the count falls back to one.
        final int sharedCount = (sharedList != null) ? sharedList.size() : 1;

        // A retweet is offered only when the account is known and the tab account has not already
        // retweeted. The same flag goes to the shortcut row.
        final boolean isRetweetable = (account != null) && !isRetweetedByMe;
        addRetweetMenu(status, account, activity, isMyTweet, isRetweetedByMe, sharedCount, isRetweetable);

        // --------------------------------------------------------------------------------------
        // ふぁぼ項目追加
        // --------------------------------------------------------------------------------------
        addFavoriteMenu(data, status, activity, sharedCount);

        // 会話表示
        items.add(IconUtil.createIconItem(activity, R.string.menu_show_conversation, EntypoIcon.CHAT, TPConfig.funcColorView));
        actions.add(MenuAction.ShowConversation);

        // リトゥイートユーザ表示
        if (status.getReblogsCount() >= 1) {
            // Listed only when the status has at least one reblog.
            items.add(IconUtil.createIconItem(activity, R.string.menu_show_rt_users, EntypoIcon.RETWEET, TPConfig.funcColorView));
            actions.add(MenuAction.ShowRtUsers);
        }

        // ふぁぼユーザ表示
        if (status.getFavouritesCount() >= 1) {
            // Listed only when the status has at least one favourite.
            items.add(IconUtil.createIconItem(activity, TPConfig.favOrLike(R.string.menu_show_favorite_users_favorite), TPConfig.getLikeIcon(), TPConfig.getLikeIconColor(TPConfig.funcColorView, true)));
            actions.add(MenuAction.ShowFavoritedUsers);
        }

        // --------------------------------------------------------------------------------------
        // アカウント項目に応じたメニュー編集
        // --------------------------------------------------------------------------------------
        timeLogger.addSplit("before addUserItems");
        // アカウント項目に応じたメニュー編集
        final ListItemClickMenuManager menuManager = new ListItemClickMenuManager(mFragment);
        // ListItemClickMenuManager is given both lists to extend with account-based entries.
        // Later, through treatMenu, it gets the first chance at every click.
        menuManager.addUserItems(activity, items, actions, account, status, data);

        timeLogger.addSplit("after addUserItems");

        // Unblocking is offered only in a pane of type BLOCKS.
        if (mFragment.mPaneInfo.type == PaneType.BLOCKS) {
            // ブロック解除の追加
            items.add(IconUtil.createIconItem(activity, R.string.menu_delete_from_block_list, EntypoIcon.BLOCK, TPConfig.funcColorTwitterActionDelete));
            actions.add(MenuAction.DestroyBlockUser);
        }

        // 画像項目追加
        menuManager.addMediaItems(activity, items, actions, status);

        // ハッシュタグ項目追加
        menuManager.addHashtagItems(activity, items, actions, status);

        // 削除項目追加
        if (isMyTweet) {
            // 自分のツイートに対して有効なメニューの追加
            items.add(IconUtil.createIconItem(activity, R.string.menu_remove_toot, EntypoIcon.TRASH, TPConfig.funcColorTwitterActionDelete));
            // Deleting is offered only for the tab account's own status.
            actions.add(MenuAction.Delete);
        }

        items.add(IconUtil.createIconItem(activity, R.string.browser_open_browser_button, EntypoIcon.GLOBE, TPConfig.funcColorShare));
        actions.add(MenuAction.OpenBrowser);

        {
            if (account != null) {
                // The colour label entry is built by the fragment for this account on the tab's
                // instance.
                items.add(mFragment.createColorLabelItem(tabAccountInstance, account.getId()));
                actions.add(MenuAction.SetColorLabel);
            }
        }

        items.add(IconUtil.createIconItem(activity, R.string.menu_share_toot, EntypoIcon.SHARE, TPConfig.funcColorShare));
        actions.add(MenuAction.Share);

        {
            items.add(IconUtil.createIconItem(activity, R.string.menu_copy, FontAwesomeIcon.COPY, TPConfig.funcColorConfig));
            actions.add(MenuAction.Copy);
        }

        // 翻訳項目
        {
            // This entry uses a drawable resource rather than a font icon.
            items.add(new IconAlertDialogUtil.IconItem(activity.getString(R.string.menu_translate), R.drawable.ic_g_translate_4285f4_36dp));
            actions.add(MenuAction.Translate);
        }

        // --------------------------------------------------------------------------------------
        // 以上の項目追加後に Twicca Plugin 項目追加
        // --------------------------------------------------------------------------------------
        addTwiccaPlugin();

        // which is an index into actions, and actions mirrors items, so the order of the additions
        // above fixes what each position means.
        final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, final int which) {
                // メニュー選択した
                final MenuAction action = actions.get(which);

                // The current dialog is closed before any handler runs, including the ones that
                // menuManager handles.
                mFragment.safeCloseCurrentDialog();

                // A true result means menuManager handled the action, and the switch is skipped.
                if (menuManager.treatMenu(status, action, which)) {
                    return;
                }

                switch (action) {
                    case Retweet: {
                        // RT
                        mFragment.doRetweet(status);
                        return;
                    }
                    case RemoveRetweet: {
                        // RT 削除
                        mFragment.doRemoveRetweet(data);
                        return;
                    }
                    case Reply:
                        // リプ
                        mFragment.doReplyAll(status, account);
                        return;

                    // These actions only show a not-implemented message.
                    case ReplyToRTUser:
                        mFragment.showNotImplementedToast();
                        return;

                    case QUOTE_TWEET:
                        mFragment.showNotImplementedToast();
                        return;

                    case Delete: {
                        // 削除
                        mFragment.doDelete(status);
                        return;
                    }
                    case ShowConversation: {
                        // 会話表示
                        mFragment.doShowConversation(status);
                        return;
                    }
                    case ShowRtUsers: {
                        // リトゥイートユーザ表示
                        mFragment.doShowRtUsers(status);
                        return;
                    }
                    case ShowFavoritedUsers: {
                        mFragment.doShowFavoritedUsers(status);
                        return;
                    }
                    case AddFavorite: {
                        mFragment.doAddFavorite(data);
                        return;
                    }
                    case RemoveFavorite: {
                        mFragment.doRemoveFavorite(data);
                        return;
                    }

                    case OpenOfficialApp: {
                        // 公式アプリで開く
                        mFragment.showNotImplementedToast();
                        return;
                    }
                    // The block confirmation uses the status account passed to show().
                    case DestroyBlockUser: {
                        // ブロック解除
                        mFragment.confirmDestroyBlock(account);
                        return;
                    }

                    case Translate: {
                        // 翻訳
                        mFragment.doTranslateWithConfirm(status);

                        return;
                    }

                    case TwiccaPlugin:
                    case ImportDesign:
                    case SearchAroundTweets: {
                        mFragment.showNotImplementedToast();
                        return;
                    }

                    case OpenBrowser: {
                        // ソース取得
                        mFragment.doOpenStatusByBrowser(status);

                        return;
                    }

                    case Share: {
                        // シェア
                        mFragment.doShare(status);

                        return;
                    }

                    // account is usable here because show() adds SetColorLabel only when account
                    // is non-null.
                    case SetColorLabel: {
                        // カラーラベル設定
                        mFragment.getZenraTiaActivity().showColorLabelSetting(tabAccountInstance, account);
                        return;
                    }

                    case Copy:
                        mFragment.selectCopyContent(status, account);
                        return;
                }
            }

        };

        // The layout, with its title, icon, list and seven shortcut buttons, becomes the whole
        // dialog content.
        if (builderFw != null) {
            builderFw.setView(layout);
        } else {
            builderAc.setView(layout);
        }

        // The click listener goes to the adapter rather than the builder, because the list lives
        // in the custom layout.
        mListAdapter = DeviceProperties.createAdapter(activity, items, onClickListener);

        final ListView listView = layout.findViewById(R.id.list);
        listView.setAdapter(mListAdapter);

        timeLogger.addSplit("after setAdapter");

        // The shortcut row is drawn after the list and before the dialog is created; this call
        // also stores the arguments for later redraws.
        setupBottomShortcutButtons(layout, data, status, account, isRetweetable);

        timeLogger.addSplit("after setup shortcut buttons");

        final MyAlertDialog dialog;
        if (builderFw != null) {
            dialog = new MyAlertDialog(builderFw.create());
        } else {
            dialog = new MyAlertDialog(builderAc.create());
        }
        dialog.show();

        timeLogger.addSplit("after show");

        // Stored on the fragment as mCurrentDialog; the handlers above call
        // mFragment.safeCloseCurrentDialog() when an entry is tapped.
        mFragment.mCurrentDialog = dialog;
    }

    private void addRetweetMenu(com.miderix.mastodon4j.api.entity.Status data, Account account, Activity activity, boolean isMyTweet, boolean isRetweetedByMe, int sharedCount, boolean isRetweetable) {
        // A retweet is added only with a non-null account and isRetweetable true, while removal
        // depends on isRetweetedByMe alone. Because show() computes isRetweetable as not retweeted
        // by me, the two entries never appear together.
        if (account != null) {
            //  ・RT
            if (isRetweetable) {
                items.add(IconUtil.createIconItem(activity, R.string.menu_rt, EntypoIcon.RETWEET, TPConfig.funcColorTwitterAction));
                actions.add(MenuAction.Retweet);
            }
        }

        if (isRetweetedByMe) {
            // 自分がRT済みツイート
            //  ・RT 削除
            items.add(IconUtil.createIconItem(activity, R.string.menu_remove_rt, EntypoIcon.RETWEET, TPConfig.funcColorTwitterActionDelete));
            actions.add(MenuAction.RemoveRetweet);
        }
    }

    /**
     * Adds exactly one favorite entry: add when status is not favourited, remove otherwise. The
     * two entries differ in label, icon and colour.
     */
    private void addFavoriteMenu(com.miderix.mastodon4j.api.entity.Status data, com.miderix.mastodon4j.api.entity.Status status, Activity activity, int sharedCount) {
        // ふぁぼ有り？
        if (!status.isFavourited()) {
            // ふぁぼが無いならふぁぼ追加
            items.add(IconUtil.createIconItem(activity, TPConfig.favOrLike(R.string.menu_create_favorite_favorite), TPConfig.getLikeIcon(), TPConfig.getLikeIconColor(TPConfig.funcColorTwitterAction, true)));
            actions.add(MenuAction.AddFavorite);

        } else {
            // ふぁぼがあるならふぁぼ削除
            items.add(IconUtil.createIconItem(activity, TPConfig.favOrLike(R.string.menu_remove_favorite_favorite), TPConfig.getRemoveLikeIcon(), TPConfig.getLikeIconColor(TPConfig.funcColorTwitterActionDelete, true)));
            actions.add(MenuAction.RemoveFavorite);
        }
    }

    /**
     * The reply entry is added for every status, whatever the account or retweet state.
     */
    private void addReplyMenu(com.miderix.mastodon4j.api.entity.Status data, Activity activity, String accountName, long tabAccountUserId, boolean isRetweetedByMe) {
        items.add(IconUtil.createIconItem(activity, R.string.menu_reply, EntypoIcon.REPLY, TPConfig.funcColorTwitterAction));
        actions.add(MenuAction.Reply);
    }

    private void addTwiccaPlugin() {
    }


}
