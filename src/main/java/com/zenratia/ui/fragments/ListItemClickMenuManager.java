/*
 * Builds the user, hashtag and attached-media rows of a post's click menu and acts on the row the
 * user picks. Each add method first records in mData the dialog position where its section starts,
 * then appends rows to the shared item list and a parallel MenuAction list. treatMenu and the
 * per-row listeners subtract that start position from the clicked position to get an index into
 * the section's own data (accounts, tags or media URLs), so the add methods must run before any
 * click is handled. Every action goes through the owning TimelineFragment, and showImageSubMenu
 * opens a second, three-row dialog for one attachment.
 */
package com.zenratia.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.widget.ArrayAdapter;

import androidx.fragment.app.FragmentActivity;

import com.atermenji.android.iconicdroid.icon.EntypoIcon;
import com.atermenji.android.iconicdroid.icon.IconicIcon;
import com.google.android.gms.common.util.DeviceProperties;
import com.zenratia.AccountIdName;
import com.zenratia.AppBase;
import com.zenratia.LabelColor;
import com.zenratia.MenuAction;
import com.zenratia.R;
import com.zenratia.TPConfig;
import com.zenratia.util.HashTagUtil;
import com.zenratia.util.Mastodon4jExtensionKt;
import com.zenratia.util.ProfileImageUtil;
import com.zenratia.util.TPUtil;
import com.miderix.mastodon4j.api.entity.Account;
import com.miderix.mastodon4j.api.entity.Attachment;
import com.miderix.mastodon4j.api.entity.Mention;
import com.miderix.mastodon4j.api.entity.Status;
import com.miderix.mastodon4j.api.entity.Tag;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import jp.quasatro.ui.MyAlertDialog;
import jp.quasatro.util.IconAlertDialogUtil;
import jp.quasatro.util.IconUtil;
import jp.quasatro.util.MyLog;

public class ListItemClickMenuManager {
    /**
     * Owning fragment, used for the activity, timeline and media actions and for closing the
     * current dialog.
     */
    public TimelineFragment mFragment;

    public ListItemClickMenuManager(TimelineFragment fragment) {
        this.mFragment = fragment;
    }


    //----------------------------------------------------------------------------------------------
    // クリックメニュー用一時データ／各メニューの先頭 index
    //----------------------------------------------------------------------------------------------

    public class ClickMenuData {
        /**
         * Accounts in the same order as the user rows, so entry i belongs to dialog position
         * userMenuStartIndex + i.
         */
        public ArrayList<AccountIdName> accounts = new ArrayList<>();
        /**
         * Ids already in accounts, used to skip a mentioned or boosting user who already has a
         * row.
         */
        public HashSet<Long> accountsHash = new HashSet<>();
        public int userMenuStartIndex;

        public int mediaMenuStartIndex;
        /**
         * URLs of the media rows in row order, which is also the order of the status's
         * attachments, so one index serves both lists.
         */
        public ArrayList<String> mediaUrls = new ArrayList<>();

        public int hashtagMenuStartIndex;

        public int urlMenuStartIndex;

        /**
         * Private, so the outer class's single mData is the only instance.
         */
        private ClickMenuData() {
        }
    }

    /**
     * Written by the add methods while the menu is built and read by treatMenu and the row
     * listeners when a row is picked.
     */
    public final ClickMenuData mData = new ClickMenuData();


    /**
     * Each handler claims only its own MenuAction, so at most one of them acts, and it returns
     * true even when its computed index is out of range. False means no handler recognised the
     * action.
     */
    public boolean treatMenu(Status status, MenuAction menuAction, int which) {

        MyLog.i("treatMenu: action[" + menuAction + "], which[" + which + "]");

        if (treatHashtagMenu(status, menuAction, which)) return true;

        if (treatMediaMenu(status, menuAction, which)) return true;

        if (treatUserMenu(menuAction, which)) return true;

        // ここには来ないはず
        MyLog.i("treatMenu: through");
        return false;
    }


    //----------------------------------------------------------------------------------------------
    // ユーザメニュー
    //----------------------------------------------------------------------------------------------

    public void addUserItems(
            final Context context,
            final ArrayList<IconAlertDialogUtil.IconItem> items,
            final ArrayList<MenuAction> menuActions,
            final Account status,
            final Status status1,
            final Status status2) {

        // One listener serves every user row, because it finds the account from the clicked
        // position rather than from the row itself.
        final IconAlertDialogUtil.IconItem.OnIconItemClickListener iconItemClickListener = getUserMenuRightIconClickListener();

        // メニューに表示されるユーザたちの先頭 index を覚えておく
        mData.userMenuStartIndex = items.size();

        // 対象アカウント
        addUserMenu(context, items, menuActions, status, iconItemClickListener);

        // メンションしているユーザたち
        addMentionUsers(items, menuActions, status1.getMentions(), iconItemClickListener);

        // ブーストしたユーザ
        if (status2 != null) {

            // Only a reblog makes status2's author a booster; that author is added after the
            // target and the mentions, unless the same id already has a row (for example the
            // booster was also mentioned).
            if (status2.getReblog() != null) {
                final Account account = status2.getAccount();
                if (account != null) {
                    final long userId = account.getId();
                    if (!mData.accountsHash.contains(userId)) {
                        // 未登録なら追加する
                        mData.accounts.add(new AccountIdName(account));
                        mData.accountsHash.add(userId);
                        items.add(createUserIconItem(context, account.getAcct(), account.getId(), account, iconItemClickListener));
                        menuActions.add(MenuAction.User);
                    }
                }
            }
        }
    }

    /**
     * Example: with userMenuStartIndex 2 and which 4, accounts[2] (the third user row) has its
     * timeline opened.
     */
    private boolean treatUserMenu(MenuAction action, int which) {

        if (action == MenuAction.User) {
            // 選択されたユーザのタイムラインを表示
            final int selectedUserIndex = which - mData.userMenuStartIndex;
            if (selectedUserIndex < mData.accounts.size()) {
                mFragment._showAccountTimeline(mData.accounts.get(selectedUserIndex), false);
            }
            return true;
        }
        return false;
    }

    /**
     * Appends without checking accountsHash, but records the id so later mention and booster rows
     * for the same user are skipped. A null account adds nothing.
     */
    public void addUserMenu(
            final Context context,
            final ArrayList<IconAlertDialogUtil.IconItem> items,
            final ArrayList<MenuAction> genres,
            final Account account,
            final IconAlertDialogUtil.IconItem.OnIconItemClickListener iconItemClickListener) {
        if (account != null) {
            final String screenName = account.getAcct();
            mData.accounts.add(new AccountIdName(account));
            mData.accountsHash.add(account.getId());
            items.add(createUserIconItem(context, screenName, account.getId(), account, iconItemClickListener));
            genres.add(MenuAction.User);
        }
    }

    /**
     * Rows are built with a null account, so createUserIconItem falls back to the screen-name
     * cache. accounts and items grow in the same iteration, keeping their indexes aligned.
     */
    private void addMentionUsers(
            ArrayList<IconAlertDialogUtil.IconItem> items,
            ArrayList<MenuAction> genres,
            List<Mention> ums,
            IconAlertDialogUtil.IconItem.OnIconItemClickListener iconItemClickListener) {
        for (final Mention user : ums) {
            final long userId = user.getId();
            if (mData.accountsHash.contains(userId)) {
                // 同ユーザが登場済み
                continue;
            }

            // ユーザ項目追加
            mData.accounts.add(new AccountIdName(user));
            mData.accountsHash.add(userId);

            items.add(createUserIconItem(mFragment.getActivity(), user.getAcct(), user.getId(), null, iconItemClickListener));
            genres.add(MenuAction.User);
        }
    }

    /**
     * ユーザ用のメニューアイテム（IconItem）を作成する
     *
     * @param context       コンテキスト
     * @param screenName    ユーザのスクリーンネーム
     * @param userId        ユーザID
     * @param user          ユーザ情報（null の場合はユーザキャッシュから検索する）
     * @param iconItemClickListener アイテムクリック時のリスナー
     * @return メニューアイテム（IconItem）
     */
    public IconAlertDialogUtil.IconItem createUserIconItem(
            final Context context,
            final String screenName,
            long userId,
            Account user,
            final IconAlertDialogUtil.IconItem.OnIconItemClickListener iconItemClickListener) {

        // Key for the cache lookup is screenName exactly as passed, without the at sign.
        final String screenNameWithAtmark = "@" + screenName;

        // ユーザ情報が未指定の場合は screenName をキーとしてユーザキャッシュを検索する
        if (user == null) {
            user = AppBase.sUserCacheByScreenName.get(screenName);
        }

        IconAlertDialogUtil.IconItem item;
        // The tab's instance is passed to the label colour, icon colour and profile image URL
        // lookups.
        String instance = mFragment.getTabAccountInstance();
        // Neither the caller nor the cache supplied an account, so the row gets the generic user
        // glyph tinted with the user's colour or the default menu colour.
        if (user == null) {
            // ユーザ情報が取得できなかった場合はデフォルトアイコンを表示する
            int color = LabelColor.getUserColorOrDefaultMenuColor(instance, userId, TPConfig.funcColorView);
            item = IconUtil.createColoredIconItemWithListener(context, "@" + screenName, EntypoIcon.USER, color, iconItemClickListener);
            // ラベルカラー適用
            item.labelColor = LabelColor.getUserColor(instance, userId);
            // アイテムに画像URLを記憶する
            item.imageUrl = ProfileImageUtil.getProfileImageUrlByQualitySetting(user, instance);
            return item;
        }

        // Colour lookups below use the found account's id rather than the id the caller passed.
        userId = user.getId();

        // ユーザ情報がある場合はキャッシュ済みのアイコンを表示する（なければデフォルトアイコンを表示する）
        Drawable usericon = TPUtil.getUserIconForMenuFromCache(context, user, instance);
        // An icon already in the cache is shown as is; otherwise the tinted glyph is used and the
        // image URL is kept on the item.
        if (usericon != null) {
            item = new IconAlertDialogUtil.IconItem(screenNameWithAtmark, usericon, iconItemClickListener);

        } else {
            // 未ダウンロードなのでデフォルトアイコンを使う
            int color = LabelColor.getUserColorOrDefaultMenuColor(instance, userId, TPConfig.funcColorView);
            item = IconUtil.createColoredIconItemWithListener(context, "@" + screenName, EntypoIcon.USER, color, iconItemClickListener);
            // アイテムに画像URLを記憶する
            item.imageUrl = ProfileImageUtil.getProfileImageUrlByQualitySetting(user, instance);
        }

        // ラベルカラー適用
        item.labelColor = LabelColor.getUserColor(instance, userId);

        return item;
    }

    /**
     * The right icon opens the user's own menu and leaves this dialog open; tapping the text opens
     * the account timeline and closes the dialog.
     */
    public IconAlertDialogUtil.IconItem.OnIconItemClickListener getUserMenuRightIconClickListener() {
        return new IconAlertDialogUtil.IconItem.OnIconItemClickListener() {
            @Override
            public void onClickRightIcon(int which) {
                MyLog.i("onClickRightIcon: [" + which + "]");

                final int selectedUserIndex = which - mData.userMenuStartIndex;
                if (selectedUserIndex < mData.accounts.size()) {
                    mFragment.showUserMenu(mData.accounts.get(selectedUserIndex));
                }
            }

            @Override
            public void onClickText(int which) {
                MyLog.i("onClickText: [" + which + "]");

                final int selectedUserIndex = which - mData.userMenuStartIndex;
                if (selectedUserIndex < mData.accounts.size()) {
                    final AccountIdName user = mData.accounts.get(selectedUserIndex);

                    MyLog.i("onClickText: [" + which + "] -> [" + user.getUserName() + "]");

                    // アカウントのタイムラインを表示する
                    mFragment._showAccountTimeline(user, false);

                    mFragment.safeCloseCurrentDialog();
                }
            }
        };
    }


    //----------------------------------------------------------------------------------------------
    // ハッシュタグメニュー
    //----------------------------------------------------------------------------------------------

    public void addHashtagItems(
            final Activity activity,
            ArrayList<IconAlertDialogUtil.IconItem> items,
            ArrayList<MenuAction> genres,
            final Status status) {

        // メニューに表示されるハッシュタグの先頭 index を覚えておく
        mData.hashtagMenuStartIndex = items.size();

        // MenuItem（ハッシュタグ）
        final IconAlertDialogUtil.IconItem.OnIconItemClickListener iconItemClickListener = new IconAlertDialogUtil.IconItem.OnIconItemClickListener() {
            @Override
            public void onClickRightIcon(int which) {

                // Tags are fetched again from the status on each click, so row k maps to tag k
                // only because the loop below builds the rows from the same call in the same
                // order.
                final List<Tag> tags = HashTagUtil.getCaseSensitiveTags(status);
                final int hashtagSelectedIndex = which - mData.hashtagMenuStartIndex;
                if (hashtagSelectedIndex < tags.size()) {
                    final Tag tag = tags.get(hashtagSelectedIndex);
                    mFragment.showHashtagMenu(tag);
                }
            }

            @Override
            public void onClickText(int which) {

                final List<Tag> tags = HashTagUtil.getCaseSensitiveTags(status);
                final int hashtagSelectedIndex = which - mData.hashtagMenuStartIndex;
                if (hashtagSelectedIndex < tags.size()) {
                    final Tag tag = tags.get(hashtagSelectedIndex);
                    _treatHashtagMenu(tag);
                }
            }
        };

        // Adds one hashtag row and one Hashtag action per tag, all sharing the listener above.
        for (final Tag tag : HashTagUtil.getCaseSensitiveTags(status)) {

            final IconAlertDialogUtil.IconItem item =
                    IconUtil.createColoredIconItemWithListener(activity,
                            "#" + tag.getName(),
                            IconicIcon.HASH,
                            TPConfig.funcColorShare,
                            iconItemClickListener);
            items.add(item);

            // Hashtag
            genres.add(MenuAction.Hashtag);
        }
    }

    /**
     * Uses the same offset as the listener: with hashtagMenuStartIndex 5 and which 6, the second
     * tag is opened.
     */
    private boolean treatHashtagMenu(Status status, MenuAction menuAction, int which) {

        final int hashtagSelectedIndex = which - mData.hashtagMenuStartIndex;
        // 選択されたハッシュタグを開く
        switch (menuAction) {
            case Hashtag: {
                final List<Tag> tags = HashTagUtil.getCaseSensitiveTags(status);
                if (hashtagSelectedIndex < tags.size()) {
                    final Tag tag = tags.get(hashtagSelectedIndex);
                    _treatHashtagMenu(tag);
                }

                return true;
            }

            default:
                return false;
        }
    }

    /**
     * Opens the tag's URL in the external browser through the activity, then closes the menu
     * dialog.
     */
    public void _treatHashtagMenu(final Tag tag) {
        mFragment.getZenraTiaActivity().openExternalBrowser(tag.getUrl());
        mFragment.safeCloseCurrentDialog();
    }

    //----------------------------------------------------------------------------------------------
    // 添付メディアメニュー
    //----------------------------------------------------------------------------------------------

    public void addMediaItems(
            final Activity activity,
            ArrayList<IconAlertDialogUtil.IconItem> items,
            ArrayList<MenuAction> genres,
            final Status status) {

        // メニューに表示される添付メディアの先頭 index を覚えておく
        mData.mediaMenuStartIndex = items.size();

        // 画像用のアイコン
        final EntypoIcon leftTinyMark = EntypoIcon.CAMERA;

        // 画像・動画
        final IconAlertDialogUtil.IconItem.OnIconItemClickListener iconItemClickListener = new IconAlertDialogUtil.IconItem.OnIconItemClickListener() {
            // Right icon opens the image submenu for that attachment instead of opening the media
            // directly.
            @Override
            public void onClickRightIcon(int which) {
                final int selectedItemIndex = which - mData.mediaMenuStartIndex;
                if (selectedItemIndex < mData.mediaUrls.size()) {
                    // クリックされたリンク

                    // 一旦ここで添付ファイル一覧を取得し、改めて渡す
                    final List<Attachment> attachments = status.getMediaAttachments();

                    // The attachment list is fetched here and passed on, so the submenu's preview
                    // and save options can look up the same index in it.
                    showImageSubMenu(selectedItemIndex, status, mData.mediaUrls.get(selectedItemIndex), attachments);
                }
            }

            @Override
            public void onClickText(int which) {

                final int selectedItemIndex = which - mData.mediaMenuStartIndex;
                if (selectedItemIndex < mData.mediaUrls.size()) {
                    // クリックされた画像

                    // 一旦ここで添付ファイル一覧を取得し、改めて渡す
                    final List<Attachment> attachments = status.getMediaAttachments();

                    // selectedItemIndex addresses both mediaUrls and the attachments, since both
                    // come from the same loop order.
                    mFragment.openImageOrMovieUrl(selectedItemIndex, attachments.get(selectedItemIndex), attachments);

                    mFragment.safeCloseCurrentDialog();
                }
            }
        };
        // Each attachment adds exactly one row, one Media action and one URL, even when its type
        // has no click listener, so later indexes stay aligned.
        for (Attachment attachment : status.getMediaAttachments()) {
            // The row label and stored URL come from the attachment's actual URL and type helpers
            // rather than the raw fields.
            final String mediaUrl = Mastodon4jExtensionKt.actualUrl(attachment);
            final String mediaType = Mastodon4jExtensionKt.actualType(attachment);

            // URL のアイテムを追加する
            final IconAlertDialogUtil.IconItem item;
            // gifv and video get a video icon; image gets the camera icon plus imageUrl on the
            // item; any other type gets a camera-icon row built without a listener.
            switch (mediaType) {
                case "gifv":
                case "video":
                    item = IconUtil.createColoredIconItemWithListener(activity,
                            mediaUrl, EntypoIcon.VIDEO,
                            TPConfig.funcColorShare,
                            iconItemClickListener);
                    break;
                case "image":
                    item = IconUtil.createColoredIconItemWithListener(activity,
                            mediaUrl, leftTinyMark,
                            TPConfig.funcColorShare,
                            iconItemClickListener);
                    item.imageUrl = mediaUrl;
                    break;
                default:
                    item = IconUtil.createColoredIconItem(activity, mediaUrl, leftTinyMark, TPConfig.funcColorShare);
                    break;
            }
            items.add(item);

            // Media
            genres.add(MenuAction.Media);

            mData.mediaUrls.add(mediaUrl);
        }
    }

    /**
     * Same mapping as the text listener but leaves the dialog open; returns true for any Media
     * action even when the index is out of range.
     */
    private boolean treatMediaMenu(Status status, MenuAction menuAction, int which) {

        final int selectedItemIndex = which - mData.mediaMenuStartIndex;
        // 選択された添付メディアを開く
        switch (menuAction) {
            case Media:
                if (selectedItemIndex < mData.mediaUrls.size()) {
                    // 一旦ここで添付ファイル一覧を取得し、改めて渡す
                    final List<Attachment> attachments = status.getMediaAttachments();
                    mFragment.openImageOrMovieUrl(selectedItemIndex, attachments.get(selectedItemIndex), attachments);
                }

                return true;

            default:
                return false;
        }
    }


    /**
     * 画像のサブメニューを表示する.
     *
     * @param index       画像のインデックス
     * @param status      投稿データ
     * @param imageUrl    画像URL
     * @param attachments 添付メディア一覧
     */
    public void showImageSubMenu(final int index, final Status status, final String imageUrl, final List<Attachment> attachments) {

        // Exactly one of builder and platformBuilder is non-null, chosen by
        // MyAlertDialog.useFrameworkDialog. Each later step branches on platformBuilder to use the
        // right one.
        final FragmentActivity activity = mFragment.getActivity();

        final androidx.appcompat.app.AlertDialog.Builder builder;
        final AlertDialog.Builder platformBuilder;
        // Which dialog classes are used depends only on the global
        // MyAlertDialog.useFrameworkDialog flag.
        if (MyAlertDialog.useFrameworkDialog) {
            builder = null;
            platformBuilder = new AlertDialog.Builder(activity);
        } else {
            builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
            platformBuilder = null;
        }

        // ダイアログのタイトル.
        if (platformBuilder != null) {
            platformBuilder.setTitle(R.string.image_menu);
        } else {
            builder.setTitle(R.string.image_menu);
        }


        // ダイアログのリスト.
        ArrayList<IconAlertDialogUtil.IconItem> items = new ArrayList<>();
        // 1. 画像プレビュー
        items.add(IconUtil.createColoredIconItemFromResource(activity, R.string.image_menu_preview, EntypoIcon.PICTURE, TPConfig.funcColorView));
        // 2. ブラウザで開く
        items.add(IconUtil.createColoredIconItemFromResource(activity, R.string.browser_open_browser_button, EntypoIcon.GLOBE, TPConfig.funcColorShare));
        // 3. 保存
        items.add(IconUtil.createIconItemFromResource(activity, R.string.image_menu_save, EntypoIcon.SAVE));

        // Adapter over the three rows; its positions 0 to 2 are the cases in the click handler
        // below.
        final ArrayAdapter<IconAlertDialogUtil.IconItem> adapter = DeviceProperties.createAdapter(activity, items);

        final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Positions follow the order items were added: 0 preview, 1 browser, 2 save. index
                // addresses attachments and imageUrl is the URL given by the caller.
                switch (which) {
                    case 0:
                        // 1. 画像プレビュー
                        mFragment.openImageOrMovieUrl(index, attachments.get(index), attachments);
                        break;

                    case 1:
                        // 2. ブラウザで開く
                        mFragment.getZenraTiaActivity().openExternalBrowser(imageUrl);
                        break;

                    case 2:
                        // 3. 保存
                        mFragment.saveImageOrVideo(attachments.get(index), status);
                        break;
                }

                // Runs after every choice, including a position that matches no case.
                mFragment.safeCloseCurrentDialog();
            }
        };

        if (platformBuilder != null) {
            platformBuilder.setAdapter(adapter, onClickListener);
        } else {
            builder.setAdapter(adapter, onClickListener);
        }

        // ダイアログ構築、MyAlertDialogの作成.
        final MyAlertDialog myDlg;
        if (platformBuilder != null) {
            // Whichever builder was made, its dialog is wrapped in MyAlertDialog and shown the
            // same way.
            myDlg = new MyAlertDialog(platformBuilder.create());
        } else {
            myDlg = new MyAlertDialog(builder.create());
        }

        myDlg.show();
    }
}
