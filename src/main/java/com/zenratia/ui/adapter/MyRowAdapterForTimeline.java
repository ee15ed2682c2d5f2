/*
 * Renders a mixed timeline in a RecyclerView, where every row inflates the same layout and each
 * row is a status, boost, user, notification, search hit, spacer or pager row. onBindViewHolder
 * first cancels the holder's earlier async tasks and switches the ViewHolder into spacer, pager or
 * status mode. It then hands off by row type to a _prepare method, which fills the name line,
 * date, content warning, body, media and the boost or follow-count line. Images come from
 * ImageCache or from delayed async load tasks, and each target view is tagged with its URL. The
 * field mTootForMe is written while a status is rendered and is read afterwards for text colour
 * and row background. Clicks come back to this adapter and are forwarded, with the row position,
 * to Config.onRowClickListener.
 */
package com.zenratia.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.atermenji.android.iconicdroid.IconicFontDrawable;
import com.atermenji.android.iconicdroid.icon.EntypoIcon;
import com.atermenji.android.iconicdroid.icon.FontAwesomeIcon;
import com.atermenji.android.iconicdroid.icon.Icon;
import com.google.android.flexbox.FlexboxLayout;
import com.zenratia.AppBase;
import com.zenratia.FontSize;
import com.zenratia.ImageCache;
import com.zenratia.LabelColor;
import com.zenratia.ZenraTiaBase;
import com.zenratia.R;
import com.zenratia.TPConfig;
import com.zenratia.ThemeColor;
import com.zenratia.realm.RawDataUtil;
import com.zenratia.ui.EmojiImageSpan;
import com.zenratia.ui.ImageLoadTaskDelegate;
import com.zenratia.ui.ImageLoadTaskForListView;
import com.zenratia.ui.fragments.MyFragment;
import com.zenratia.ui.fragments.ProfileFragment;
import com.zenratia.ui.fragments.TimelineFragment;
import com.zenratia.ui.fragments.data.DummySpacerListData;
import com.zenratia.ui.fragments.data.ListData;
import com.zenratia.ui.fragments.data.MspAccount;
import com.zenratia.ui.fragments.data.MspStatus;
import com.zenratia.ui.fragments.data.NotificationListData;
import com.zenratia.ui.fragments.data.SearchListData;
import com.zenratia.ui.fragments.data.UserListData;
import com.zenratia.util.AttachmentUtil;
import com.zenratia.util.Mastodon4jExtensionKt;
import com.zenratia.util.MspUtil;
import com.zenratia.util.ProfileImageUtil;
import com.zenratia.util.TPUtil;
import com.zenratia.util.TwitterImageUrlUtil;
import com.miderix.mastodon4j.api.entity.Account;
import com.miderix.mastodon4j.api.entity.Attachment;
import com.miderix.mastodon4j.api.entity.Mention;
import com.miderix.mastodon4j.api.entity.Notification;
import com.miderix.mastodon4j.api.entity.Status;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import jp.quasatro.util.IconUtil;
import jp.quasatro.util.MyAsyncTask;
import jp.quasatro.util.MyLog;
import jp.quasatro.util.TkUtil;

/**
 * The adapter is itself the click and long-click listener for every row and child view. The row
 * position is looked up only when a click happens, so recycled views never hold a stale position.
 */
public class MyRowAdapterForTimeline extends RecyclerView.Adapter<MyRowAdapterForTimeline.ViewHolder> implements View.OnClickListener, View.OnLongClickListener {

    @NonNull public final Activity mActivity;
    /**
     * May be null. Without a fragment, content warnings are always shown open, NSFW media is never
     * hidden behind the toggle, image URLs fall back to a fixed instance name, and the database
     * fallback in loadRawRecordWithAroundRecords returns null.
     */
    @Nullable public final MyFragment mFragment;
    public final long mAccountId;

    /**
     * Read by index on every bind, click and preload, so adapter positions index this list
     * directly and getItemCount is its size.
     */
    @NonNull public final LinkedList<ListData> items;
    public final LayoutInflater inflater;
    /**
     * Shared across rows. __prepareViewForStatusLine clears it and then sets it when the status
     * mentions myUserId. _applyTextColor and the background choice at the end of onBindViewHolder
     * read it afterwards, so it only means something for the row bound most recently.
     */
    public boolean mTootForMe = false;
    /**
     * Resolved once, when the adapter is built. It is then used for label-colour lookups, emoji
     * rendering and avatar URL fixing on every row.
     */
    public final String mInstanceName;

    @NonNull public final Config mConfig;

    /**
     * Options that callers set on the instance they pass in. The adapter keeps the reference, so
     * later changes to these fields take effect on the next bind or click.
     */
    public static class Config {
        /**
         * Compared with account ids to detect own posts and mentions of the user, and passed to
         * the mute check.
         */
        public long myUserId;

        /**
         * When this is null, onClick does nothing and onLongClick returns false for every view.
         */
        @Nullable
        public OnRowClickListener onRowClickListener = null;
        /**
         * Handed to StatusFormatter for every text it sets, including the name line, spoiler,
         * body, and the notification and count lines.
         */
        @Nullable public Html.ImageGetter mImageGetter = null;

        /**
         * ミュート処理を無効化
         */
        public boolean disableMute = false;

        public boolean imageOnlyMode = false;

        /**
         * 選択チェックマークを表示
         */
        public boolean showSelection = false;

        public boolean showMutualFollowMark = false;

        /**
         * フォロー/フォロワー数を表示
         */
        public boolean showFollowCount = false;
    }

    /**
     * The item list is stored by reference, not copied. The config null check runs only after the
     * other fields are assigned and the instance name has been looked up, so a null config still
     * makes that lookup call before IllegalArgumentException is thrown.
     */
    public MyRowAdapterForTimeline(
            @NonNull Activity activity,
            @Nullable MyFragment fragment,
            long accountId,
            @NonNull LinkedList<ListData> items,
            @NonNull Config config) {
        mActivity = activity;
        mFragment = fragment;
        mAccountId = accountId;
        this.items = items;
        this.inflater = LayoutInflater.from(mActivity);
        this.mInstanceName = TPUtil.getCurrentInstanceName(mActivity, mFragment);
        if (config == null) {
            throw new IllegalArgumentException("config must not be null");
        }
        this.mConfig = config;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Every view type gets the same list_row_timeline layout. Row kinds differ only in which child
     * views are shown at bind time, so this method ignores viewType.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View v;
        v = inflater.inflate(R.layout.list_row_timeline, parent, false);

        final ViewHolder holder = new ViewHolder(v);

        // リスト行のタップ処理
        v.setOnClickListener(this);
        v.setOnLongClickListener(this);

        // Photo images, video marks and the reply thumbnail all share this one listener. onClick
        // tells them apart by view id.
        holder.setImageClickListener(this);
        holder.setImageLongClickListener(this);
        holder.spoilerButton.setOnClickListener(this);
        holder.toggleNsfwButton.setOnClickListener(this);
        holder.quoteAreaBorder.setOnClickListener(this);

        // Stores the holder on the root view, so code that has only the view can reach its holder.
        v.setTag(holder);
        return holder;
    }

    /**
     * Order matters here. Tasks are cancelled first, then the visibility mode is set, then the
     * content is filled. The background comes last because it depends on mTootForMe, which content
     * rendering sets.
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        // 非同期タスク中止
        if(!holder.tasks.isEmpty()) {

            // A recycled holder may still have image or reply-user loads running for its previous
            // row. Cancelling them stops old results from landing in views that now show different
            // data.
            for(AsyncTask t : holder.tasks) {
                t.cancel(true);
            }
            holder.tasks.clear();
        }

        holder.currentPosition = position;
        // Replaces any photo URL tags left from the previous row. The tags then no longer match
        // the URL of a load that was started for that row.
        holder.setDummyUrlToPhotoImages();

        // データと要素のアサイン
        final ListData data = items.get(position);
        if (data == null) {
            return;
        }

        // 各項目の有効無効化
        if(mConfig.showSelection) {
            // 選択マーク対応
            if (data.type == ListData.Type.STATUS && data.selected) {
                holder.tweetSelectedMark.setVisibility(View.VISIBLE);
                holder.tweetSelectedMark.setImageDrawable(IconUtil.createIconDrawable(mActivity, EntypoIcon.CHECK));
            } else {
                holder.tweetSelectedMark.setVisibility(View.INVISIBLE);
            }
        } else {
            holder.tweetSelectedMark.setVisibility(View.GONE);
        }

        // The divider setup gets the whole list along with the position, so it can look at
        // neighbouring items.
        MyRowAdapterUtil.prepareDivider(holder.divider, position, data, items);

        // 表示状態切り替え
        switch(data.type) {
            case DUMMY_SPACER:      holder.showAsDummySpacerMode(); break;
            case STATUS:            holder.showAsStatusMode(); holder._showQuoteArea(false); break;
            case USER:              holder.showAsStatusMode(); holder._showQuoteArea(false); break;
            case RT_USER:           holder.showAsStatusMode(); holder._showQuoteArea(false); break;
            case NOTIFICATION:      holder.showAsStatusMode(); holder._showQuoteArea(false); break;
            case SEARCH:            holder.showAsStatusMode(); holder._showQuoteArea(false); break;
            default:
                holder.showAsPagerMode();
                break;
        }

        // 行の内容を表示する
        switch (data.type) {
            case STATUS: {
                holder.notificationLineText.setVisibility(View.GONE);
                // A false result means the row was muted, or that no status could be loaded or it
                // had no account. Returning here skips the background step.
                if (!_prepareViewForStatusRT(position, holder, data)) {
                    return;
                }
                break;
            }

            case USER: {
                holder.notificationLineText.setVisibility(View.GONE);
                final UserListData userData = (UserListData) data;
                final Account userModel = userData.account;
                if (userModel == null) {
                    return;
                }
                _prepareViewForUser(userModel, holder);
                break;
            }

            case DUMMY_SPACER: {
                final DummySpacerListData spacerData = (DummySpacerListData) data;

                // 背景色なし
                holder.dummySpacer.setBackgroundColor(0);
                final ViewGroup.LayoutParams lp = holder.dummySpacer.getLayoutParams();

                // ツールバーの高さの割合
                lp.height = (int) (TkUtil.dpToPxFromResources(mActivity.getResources(), TPConfig.toolbarHeight + 2)
                        * (spacerData.heightRatio));

                holder.dummySpacer.setLayoutParams(lp);

                break;
            }

            case NOTIFICATION: {
                _prepareViewForNotification(data.as(NotificationListData.class).notification, holder, data);
                break;
            }

            case SEARCH: {
                holder.notificationLineText.setVisibility(View.GONE);
                _renderViewForMspStatus(data.as(SearchListData.class).ms, holder, data);
                break;
            }

            default: {
                // Next/Prevの行
                if (data.pagerLoading) {
                    holder.pagerRefreshProgress.setVisibility(View.VISIBLE);
                    holder.pagerMoreIcon.setVisibility(View.INVISIBLE);
                } else {

                    holder.pagerRefreshProgress.setVisibility(View.GONE);
                    holder.pagerMoreIcon.setVisibility(View.VISIBLE);

                    if (ThemeColor.isLightTheme(TPConfig.theme)) {
                        holder.pagerMoreIcon.setImageResource(R.drawable.ic_menu_moreoverflow_normal_holo_light);
                    } else {
                        holder.pagerMoreIcon.setImageResource(R.drawable.ic_menu_moreoverflow_normal_holo_dark);
                    }
                }
                break;
            }
        }

        // 背景を tone を基準に作成する
        if ((data.type != ListData.Type.DUMMY_SPACER) && ThemeColor.customBg) {
            boolean specialBg = false;
            if (data.type == ListData.Type.STATUS) {
                final Status status = AppBase.sStatusCache.get(data.getId());
                if (status != null) {
                    if (status.getReblog() != null) {
                        // RT行
                        if (holder.backgroundDrawableRT == null) {
                            holder.backgroundDrawableRT = MyRowAdapterUtil.createStateListDrawable(ThemeColor.bgRtColor, ThemeColor.bgGradDiffLevel);
                        }
                        holder.itemView.setBackgroundDrawable(holder.backgroundDrawableRT);
                        specialBg = true;
                    } else if (mTootForMe) {
                        if (holder.backgroundDrawableMention == null) {
                            holder.backgroundDrawableMention = MyRowAdapterUtil.createStateListDrawable(ThemeColor.bgMentionColor, ThemeColor.bgGradDiffLevel);
                        }
                        holder.itemView.setBackgroundDrawable(holder.backgroundDrawableMention);
                        specialBg = true;
                    }
                }
            }
            if (!specialBg) {
                if (holder.backgroundDrawableNormal == null) {
                    holder.backgroundDrawableNormal = MyRowAdapterUtil.createStateListDrawable(ThemeColor.bgColor, ThemeColor.bgGradDiffLevel);
                }

                holder.itemView.setBackgroundDrawable(holder.backgroundDrawableNormal);
            }
        }
    }

    /**
     * The result is defaultSize/2 + 7.5 sp, truncated to whole sp and converted to pixels. For
     * example, 11 gives (int)(5.5 + 7.5) = 13 sp, and 27.8 gives (int)21.4 = 21 sp.
     */
    private int getMutualIconFontSize(double defaultSize) {
        return (int) TkUtil.spToPx(mActivity, (int) (defaultSize * 0.5 + 7.5));
    }

    /**
     * Appends spaceString and puts an icon image span over its first character only. Any further
     * characters in spaceString stay as ordinary spacing after the icon.
     */
    private void __appendIconImageSpan(
            @NonNull final SpannableStringBuilder sb,
            @NonNull final Icon icon,
            @ColorInt int color, final float fontSize, final float fontSizeListPercent,
            final String spaceString) {
        int startIndex = sb.length();

        sb.append(spaceString);

        // The drawable is built at a nominal size of 32, but setBounds below sets the size it is
        // actually drawn at.
        final IconicFontDrawable imageIcon = IconUtil.createIconicFontDrawable(mActivity, icon, 32, color);
        imageIcon.iconPadding = (int) TkUtil.spToPx(mActivity, 2.0f);
        imageIcon.invalidateSelf();

        int emojiSize = getMutualIconFontSize(fontSize - 1);
        imageIcon.setBounds(0, 0, emojiSize, emojiSize);

        // A baseline offset that grows with the list font-size percentage. At 100 it is 0.17 −
        // 0.14 = 0.03, and at 200 it is 0.20. Notifications pass an absolute size in this slot,
        // for example 28.8 gives about −0.091.
        float adjustBottomScale = 0.17f * (fontSizeListPercent / 100f) - 0.14f;
        final EmojiImageSpan span = new EmojiImageSpan(
                imageIcon,
                adjustBottomScale
        );
        // アイコンは先頭1文字に割り当てる
        sb.setSpan(span, startIndex, startIndex + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Precedence runs as own post, then a mention of the user, then unread, then read. The mention
     * case reads the mTootForMe field, so the mention check must run before this is called.
     */
    private void _applyTextColor(TextView targetView, final boolean unread, final boolean forMe) {
        // 既読/未読の色変更可
        int color;
        if (forMe) {
            color = ThemeColor.mytweetTextColor;
        } else if(mTootForMe) {
            color = ThemeColor.mentionTextColor;
        } else if (unread) {
            color = ThemeColor.bodyTextColor;
        } else {
            color = ThemeColor.readTextColor;
        }
        targetView.setTextColor(color);
    }

    /**
     * Builds the line with the favourite icon and count, followed by the optional "via app"
     * source, and sets it even when it is empty. The text view itself stays at its current
     * visibility.
     */
    private void ___prepareFavoriteSourceLineText(@NonNull final Status status, @NonNull final ViewHolder holder) {

        final SpannableStringBuilder sb = new SpannableStringBuilder();
        int favCount = status.getFavouritesCount();
        if(status.isFavourited() || favCount > 0) {

            float fontSize = FontSize.listDateSize;
            String spaceStr;
            // With no count to show, the icon sits on the first of two spaces, so a gap still
            // follows it. For a count of 3 the text is one space (the icon) followed by "3", shown
            // smaller and raised.
            if(favCount > 0) {
                spaceStr = " ";
            } else {
                spaceStr = "  ";
            }
            // A status the user has favourited but with a count of 0 still gets the icon. The like
            // icon and its colour depend on whether the user has favourited it.
            __appendIconImageSpan(sb,
                    status.isFavourited() ? TPConfig.getLikeIcon() : TPConfig.getRemoveLikeIcon(),
                    TPConfig.getLikeIconColor(ThemeColor.dateTextColor, status.isFavourited()),
                    fontSize,
                    TPConfig.fontSizeList,
                    spaceStr);

            if(favCount > 0) {
                int startIndex = sb.length();
                sb.append(""+ favCount);
                int newSize = (int) TkUtil.spToPx(mActivity, fontSize - 1);
                sb.setSpan(new AbsoluteSizeSpan(newSize), startIndex, sb.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                sb.setSpan(new ForegroundColorSpan(ThemeColor.dateTextColor), startIndex, sb.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                // Add Superscript
                sb.setSpan(new SuperscriptSpanAdjuster(0.08), startIndex, sb.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        final StringBuilder sourceBuilder = new StringBuilder();
        // getApplication() can be null, for example on statuses whose source app is not reported.
        // The name is then skipped even when showSourceApp is on.
        final String appName = status.getApplication() != null
                ? status.getApplication().getName()
                : null;
        if (TPConfig.showSourceApp && appName != null) {
            sourceBuilder.append(mActivity.getString(R.string.source_from, appName));
        }
        if (sourceBuilder.length() > 0) {
            // A separating space is added only when the favourite part wrote something, so a line
            // with just the source app has no leading blank.
            if(sb.length() >= 1) {
                sb.append(" ");
            }
            int startIndex = sb.length();
            sb.append(sourceBuilder.toString());
            int newSize = (int) TkUtil.spToPx(mActivity, FontSize.listDateSize);
            sb.setSpan(new AbsoluteSizeSpan(newSize), startIndex, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(new ForegroundColorSpan(ThemeColor.dateTextColor), startIndex, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        TextView targetTextView = holder.favoriteSourceLineText;

        targetTextView.setTextSize(FontSize.listDateSize - 1);
        AppBase.setAppTypeface(targetTextView);
        targetTextView.setText(sb);
    }

    /**
     * Appends "<follows label>:N <followers label>:M" at the date size and colour. A space is put
     * in front only if the builder already has text. A null account leaves the builder unchanged,
     * and the line is then hidden later.
     */
    public void __prepareFollowCountArea(Account userModel, SpannableStringBuilder stringBuilder, boolean prefixSpace) {
        if (userModel == null) return;

        StringBuilder sb = new StringBuilder();
        sb
                .append(mActivity.getString(R.string.profile_follows))
                .append(":")
                .append(userModel.getFollowingCount())
                .append(" ")
                .append(mActivity.getString(R.string.profile_followers))
                .append(":")
                .append(userModel.getFollowersCount());

        if(stringBuilder.length() > 0) {
            stringBuilder.append(" ");
        }
        int startIndex = stringBuilder.length();
        stringBuilder.append(sb.toString());
        int newSize = (int) TkUtil.spToPx(mActivity, FontSize.listDateSize);
        stringBuilder.setSpan(new AbsoluteSizeSpan(newSize), startIndex, stringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        stringBuilder.setSpan(new ForegroundColorSpan(ThemeColor.dateTextColor), startIndex, stringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private void ___prepareNameLineText(boolean unread, long accountId, String accountAcct, String accountDisplayName, ViewHolder holder) {

        final SpannableStringBuilder sb = new SpannableStringBuilder();

        int userColor = LabelColor.getUserColor(mInstanceName, accountId);
        // ラベル色が黒(未設定)ならテーマの色を使う
        if(userColor == 0xff000000) {
            if (unread) {
                userColor = ThemeColor.titleTextColor;
            } else {
                userColor = ThemeColor.readTextColor;
            }
        }

        int startIndex = sb.length();
        sb.append(accountDisplayName).append(" ");
        int newSize = (int) TkUtil.spToPx(mActivity, FontSize.listTitleSize);
        sb.setSpan(new AbsoluteSizeSpan(newSize), startIndex, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.setSpan(new ForegroundColorSpan(userColor), startIndex, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        startIndex = sb.length();
        sb.append("@").append(accountAcct);
        newSize = (int) TkUtil.spToPx(mActivity, FontSize.listDateSize);
        sb.setSpan(new AbsoluteSizeSpan(newSize), startIndex, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.setSpan(new ForegroundColorSpan(ThemeColor.dateTextColor), startIndex, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Add Superscript
        sb.setSpan(new SuperscriptSpanAdjuster(0.14), startIndex, sb.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextView targetTextView = holder.nameLineText;

        targetTextView.setVisibility(View.VISIBLE);
        AppBase.setAppTypeface(targetTextView);

        TextUtils.TruncateAt ellipsizeMode;
        // When wrapping, the line gets up to 100 lines with no ellipsis. Otherwise it is cut to
        // one line with a trailing ellipsis.
        if(TPConfig.wrapNameLine) {
            targetTextView.setMaxLines(100);
            ellipsizeMode = null;
        } else {
            targetTextView.setMaxLines(1);
            ellipsizeMode = TextUtils.TruncateAt.END;
        }
        targetTextView.setEllipsize(ellipsizeMode);

        // The view's base size matters only for text without a span. Both parts above carry an
        // AbsoluteSizeSpan, which overrides it.
        targetTextView.setTextSize(FontSize.listDateSize);

        StatusFormatter.setTextWithEmojiSpans(
                targetTextView, sb, mConfig.mImageGetter, mInstanceName);
    }

    private void ___prepareNameLineText(boolean unread, Account account, ViewHolder holder) {
        ___prepareNameLineText(unread, account.getId(), account.getAcct(), account.getDisplayName(), holder);
    }

    /**
     * A user row looks like a status row. The profile description goes in the body, the date view
     * is kept visible but empty, and the follow counts fill the boost line.
     */
    private void _prepareViewForUser(Account account, ViewHolder holder) {
        __prepareLeftLabelColorIndicator(mInstanceName, account.getId(), holder);
        __prepareThumbArea(holder.thumbImage, account, holder);
        holder.replyUserIcon.setVisibility(View.GONE);
        ___prepareNameLineText(true, account, holder);

        final TextView dateTextView = holder.dateText;
        dateTextView.setVisibility(View.VISIBLE);
        dateTextView.setTextSize(FontSize.listDateSize);
        dateTextView.setTextColor(ThemeColor.dateTextColor);
        // Set to empty text rather than hidden, so the layout stays the same as a status row and
        // old text from a recycled status is removed.
        dateTextView.setText("");
        AppBase.setAppTypeface(dateTextView);

        holder.spoilerFlexbox.setVisibility(View.GONE);
        holder.spoilerText.setVisibility(View.GONE);
        holder.spoilerButton.setVisibility(View.GONE);

        final TextView statusTextView = holder.bodyText;
        statusTextView.setTextSize(FontSize.listTitleSize);
        MyRowAdapterUtil.setBodyTextLineSpacing(statusTextView);
        statusTextView.setVisibility(View.VISIBLE);
        AppBase.setAppTypeface(statusTextView);
        statusTextView.setTextColor(ThemeColor.bodyTextColor);
        ProfileFragment.setDescriptionWithExpandedUrlsAndMentions(
                statusTextView, account, mConfig.mImageGetter, mInstanceName);

        holder.retweetIcon.setVisibility(View.GONE);
        holder.retweetUserIcon.setVisibility(View.GONE);

        final SpannableStringBuilder sb = new SpannableStringBuilder();
        __prepareFollowCountArea(account, sb, true);
        // 設定後のcssはRT丸めアイコンと同じ
        ___setupRetweetFollowCountLineText(holder, sb);

        holder.favoriteSourceLineText.setVisibility(View.GONE);

        holder.hidePhotoArea();
    }

    /**
     * Used for follow notifications. Unlike _prepareViewForUser it hides the date and body, so
     * only the avatar, the name and the follow counts appear under the notification line.
     */
    private void _prepareViewForFollowUser(Account account, ViewHolder holder) {
        __prepareLeftLabelColorIndicator(mInstanceName, account.getId(), holder);
        __prepareThumbArea(holder.thumbImage, account, holder);
        holder.replyUserIcon.setVisibility(View.GONE);
        ___prepareNameLineText(true, account, holder);

        holder.dateText.setVisibility(View.GONE);

        holder.spoilerFlexbox.setVisibility(View.GONE);
        holder.spoilerText.setVisibility(View.GONE);
        holder.spoilerButton.setVisibility(View.GONE);
        holder.bodyText.setVisibility(View.GONE);
        holder.retweetIcon.setVisibility(View.GONE);
        holder.retweetUserIcon.setVisibility(View.GONE);

        // フォロー数を設定
        // 設定後のcssはRT丸めアイコンと同じ
        final SpannableStringBuilder sb = new SpannableStringBuilder();
        __prepareFollowCountArea(account, sb, true);
        ___setupRetweetFollowCountLineText(holder, sb);

        holder.favoriteSourceLineText.setVisibility(View.GONE);

        holder.hidePhotoArea();
    }

    /**
     * A null or empty builder hides the line. Rows with nothing to show pass null, or an empty
     * builder, to clear text left from a recycled row.
     */
    private void ___setupRetweetFollowCountLineText(ViewHolder holder, final SpannableStringBuilder sb) {
        if (sb == null || sb.length() <= 0) {
            holder.retweetFollowCountLineText.setVisibility(View.GONE);
        } else {
            // RT/フォロー丸めアイコンを設定
            final TextView targetTextView = holder.retweetFollowCountLineText;
            targetTextView.setVisibility(View.VISIBLE);
            targetTextView.setTextSize(FontSize.listDateSize);
            StatusFormatter.setTextWithEmojiSpans(targetTextView, sb, mConfig.mImageGetter, mInstanceName);
            AppBase.setAppTypeface(targetTextView);
        }
    }

    /**
     * Renders a status that is not a boost. It returns false when the status is muted or has no
     * account, and on mute the holder's views are hidden.
     */
    private boolean _prepareViewForStatus(final ViewHolder holder, final ListData data, @NonNull final Status status) {

        // ミュート対象ならば無効化
        if (!mConfig.disableMute) {
            if (MyRowAdapterUtil.isMuteTweet(status, mConfig.myUserId)) {
                holder.mute();
                return false;
            }
        }

        // Any read status other than Read counts as unread here, which affects the name and body
        // colours.
        if (!__prepareViewForStatusLine(data.readStatus != ListData.ReadStatus.Read, status, data.getId(), holder)) return false;

        long retweetCount = status.getReblogsCount();

        // RT丸めアイコン
        if (retweetCount > 0) {
            holder.retweetIcon.setVisibility(View.VISIBLE);

            final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) holder.retweetIcon.getLayoutParams();
            // Sized from the date font: 1.3 × listDateSize, truncated to whole dp. For example, 12
            // gives (int)15.6 = 15 dp square.
            lp.height = lp.width = TkUtil.dpToPxInt(mActivity, (int) (1.3 * FontSize.listDateSize));
            holder.retweetIcon.setLayoutParams(lp);
        } else {
            holder.retweetIcon.setVisibility(View.GONE);
        }
        // Clearing the tag drops the image URL that __prepareImageView set on this view for a
        // boost, so nothing tied to that URL matches this row any more.
        holder.retweetUserIcon.setVisibility(View.GONE);
        holder.retweetUserIcon.setTag(null);

        // 丸めアイコンたちを設定する
        final SpannableStringBuilder sb = new SpannableStringBuilder();

        // Only the plain boost count is shown here. The boosting user's name appears only for
        // boost rows in _prepareViewForRT.
        if(retweetCount > 0) {
            int startIndex = sb.length();
            sb.append("" + retweetCount);
            int newSize = (int) TkUtil.spToPx(mActivity, FontSize.listDateSize);
            sb.setSpan(new AbsoluteSizeSpan(newSize), startIndex, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(new ForegroundColorSpan(ThemeColor.dateTextColor), startIndex, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        ___setupRetweetFollowCountLineText(holder, sb);

        return true;
    }

    /**
     * Gets the status from the in-memory cache, falling back to the database, and sends boosts and
     * ordinary statuses to their renderers. A status that cannot be found mutes the row.
     */
    private boolean _prepareViewForStatusRT(int position, final ViewHolder holder, final ListData data) {
        Status status = AppBase.sStatusCache.get(data.getId());

        if (status == null) {
            // キャッシュになければ周辺のレコードと一緒にDBから読み込む
            status = loadRawRecordWithAroundRecords(position);
            if(status == null) {
                holder.mute();
                return false;
            }
        }

        if (status.getReblog() != null) {
            // RTはこちらで処理
            return _prepareViewForRT(holder, data, status);
        } else {
            // 通常ツイート（もとツイ）
            return _prepareViewForStatus(holder, data, status);
        }
    }

    /**
     * The boosted inner status fills the main area. The outer status provides the boosting user,
     * the boost count and the label colour of the "boosted by" line.
     */
    private boolean _prepareViewForRT(final ViewHolder holder, final ListData data, @NonNull final Status status) {
        final Account rtUser = status.getAccount();

        Status innerStatus = status.getReblog();

        // ミュート対象ならば無効化
        if (!mConfig.disableMute) {
            // The row is hidden if either the boost itself or the boosted status matches the mute
            // rules.
            if (MyRowAdapterUtil.isMuteTweet(status, mConfig.myUserId)
                    || MyRowAdapterUtil.isMuteTweet(innerStatus, mConfig.myUserId)) {
                holder.mute();
                return false;
            }
        }

        // The inner status is rendered, but the outer list item id is passed. Content warning and
        // NSFW open states are therefore tracked per timeline row, not per boosted status.
        if (!__prepareViewForStatusLine(data.readStatus != ListData.ReadStatus.Read, innerStatus, data.getId(), holder)) {
            return false;
        }

        // RT丸めアイコン
        final ImageView retweetIcon = holder.retweetIcon;
        retweetIcon.setVisibility(View.VISIBLE);
        final ViewGroup.MarginLayoutParams iconLp = (ViewGroup.MarginLayoutParams) retweetIcon.getLayoutParams();
        iconLp.height = iconLp.width = TkUtil.dpToPxInt(mActivity, (int) (1.3 * FontSize.listDateSize));
        retweetIcon.setLayoutParams(iconLp);

        // RTしたユーザのアイコンを表示する
        ImageView retweetUserIcon = holder.retweetUserIcon;
        retweetUserIcon.setVisibility(View.VISIBLE);
        // The cast binds before the multiply, so listDateSize 12.5 gives 12 × 2 = 24 dp, not 25.
        __prepareThumbArea(retweetUserIcon, rtUser, (int) FontSize.listDateSize * 2, holder);

        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) retweetUserIcon.getLayoutParams();
        lp.rightMargin = mActivity.getResources().getDimensionPixelSize(R.dimen.padding_tiny);
        retweetUserIcon.setLayoutParams(lp);

        // 丸めアイコンたちを設定する
        final SpannableStringBuilder sb = new SpannableStringBuilder();

        StringBuilder sbRetweetLabel = new StringBuilder();

        if (rtUser != null) {
            sbRetweetLabel.append(mActivity.getString(R.string.retooted_by_user, MyRowAdapterUtil.getDisplayNameOrAcct(rtUser)));
        }

        long rtCount = status.getReblogsCount();
        // A count is added only from 2 upward. For example, 5 boosts give "… (5RT)", while a
        // single boost shows only the boosting user's name.
        if (rtCount >= 2) {
            // RT数を表示する
            sbRetweetLabel
                    .append(" (")
                    .append(rtCount)
                    .append("RT)");
        }

        // RTしたユーザのラベル色があればその色で表示する
        int color;
        // The boosting user's label colour is used when one is set, meaning anything other than
        // opaque black. Otherwise the date colour is used.
        if (rtUser != null) {
            int userColor = LabelColor.getUserColor(mInstanceName, rtUser.getId());
            color = userColor != 0xff000000
                    ? userColor
                    : ThemeColor.dateTextColor;
        } else {
            color = ThemeColor.dateTextColor;
        }

        int startIndex = sb.length();
        sb.append(sbRetweetLabel.toString());
        int newSize = (int) TkUtil.spToPx(mActivity, FontSize.listDateSize);
        sb.setSpan(new AbsoluteSizeSpan(newSize), startIndex, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.setSpan(new ForegroundColorSpan(color), startIndex, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ___setupRetweetFollowCountLineText(holder, sb);
        return true;
    }

    /**
     * Fills the common parts of a status row: label strip, avatar, reply avatar, name, date,
     * content warning, body, media, favourite/source line and quote area. It returns false,
     * leaving those views untouched, when the status has no account.
     */
    private boolean __prepareViewForStatusLine(boolean unread, final Status status, long currentStatusId,  final ViewHolder holder) {

        Account account = status.getAccount();
        if (account == null) return false;

        __prepareLeftLabelColorIndicator(mInstanceName, account.getId(), holder);
        __prepareThumbArea(holder.thumbImage, account, holder);

        // 返信ユーザーサムネイル
        // つぶやきに返信先アカウントIDが存在する場合だけサムネイルを追加で表示する
        // 非同期取得なのでViewが再利用されて不正な表示になることがある
        // そのため、表示用のImageViewに対象アカウントIDをタグとして設定して
        // 非同期処理中にも不正な表示状態にならないようにチェックしながら表示する
        Long replyToAccountId = status.getInReplyToAccountId();
        // A negative reply-to id is ignored, and so is a null one.
        if(TPConfig.showReplyUserThumbnail
                && replyToAccountId != null
                && replyToAccountId >= 0) {
            final ImageView replyThumbView = holder.replyUserIcon;

            // 現在のViewに返信先アカウントのIDをタグとして設定する
            replyThumbView.setTag(replyToAccountId);
            ___setReplyUserIconMargin(replyThumbView);

            Account replyToUser = AppBase.sUserCacheByAccountId.get(replyToAccountId);
            if (replyToUser != null) {
                MyLog.d("reply user, on memory cache[" + replyToAccountId + "]");
                // The reply avatar is drawn at half the thumbnail size and placed by the margins
                // set in ___setReplyUserIconMargin.
                __prepareThumbArea(replyThumbView, replyToUser, TPConfig.thumbnailSizeDip / 2, holder);
            } else {
                MyLog.d("reply user, no cache[" + replyToAccountId + "]");
                // 別タスク(別スレッド)として取得する
                ReplyUserInfoLoadTask ruit
                        = new ReplyUserInfoLoadTask(this, replyThumbView, replyToAccountId);
                ruit.parallelExecute();

                // The task is registered so that the next bind of this holder cancels it if it has
                // not finished.
                holder.tasks.add(ruit);
            }
        } else {
            // 返信先がない場合は非表示にしてタグもnullにしておく
            holder.replyUserIcon.setTag(null);
            holder.replyUserIcon.setVisibility(View.GONE);
        }

        ___prepareNameLineText(unread, account, holder);

        // Main Text
        final TextView dateTextView = holder.dateText;
        dateTextView.setVisibility(View.VISIBLE);
        dateTextView.setTextSize(FontSize.listDateSize);
        dateTextView.setTextColor(ThemeColor.dateTextColor);
        dateTextView.setText(TPUtil.myFormatDateText2(mActivity, status.getCreatedAt()));
        AppBase.setAppTypeface(dateTextView);

        // とりあえずクリア
        mTootForMe = false;

        boolean ownerToot;
        // 自分宛て判定（自分のツイートか、自分に対するメンションか）
        if (account.getId() == mConfig.myUserId) {
            // 自分のツイートである
            ownerToot = true;
        } else {
            ownerToot = false;

            // 自分に対するメンションか
            List<Mention> mentionList = status.getMentions();

            // Stops at the first mention whose id equals myUserId.
            for(Mention mention : mentionList) {
                // 自分に対するメンションである
                if (mention.getId() == mConfig.myUserId) {
                    mTootForMe = true;
                    break;
                }
            }
        }

        // CW
        boolean spoilerTextOpened;
        if(status.getSpoilerText().length() >= 1 && mFragment != null) {
            // The open state lives in the fragment and is keyed by the list item id passed in, so
            // it survives when the holder is recycled.
            spoilerTextOpened = mFragment.mSpoilerTextOpenedStatusIds.contains(currentStatusId);

            // == Apply Spoiler Text ==
            holder.spoilerFlexbox.setVisibility(View.VISIBLE);

            final TextView spoilerTextView = holder.spoilerText;
            spoilerTextView.setVisibility(View.VISIBLE);
            spoilerTextView.setTextSize(FontSize.listTitleSize);
            MyRowAdapterUtil.setBodyTextLineSpacing(spoilerTextView);

            StatusFormatter.setTextWithEmojiSpans(
                    spoilerTextView, status.getSpoilerText(), mConfig.mImageGetter, mInstanceName);
            _applyTextColor(spoilerTextView, unread, ownerToot);

            final Button showSpoilerButton = holder.spoilerButton;
            showSpoilerButton.setVisibility(View.VISIBLE);
            showSpoilerButton.setText(spoilerTextOpened ? R.string.spoiler_less : R.string.spoiler_more);
            float sizeSp = FontSize.listTitleSize;
            // The button text is 60% of the title size, with a lower limit, and the button height
            // is four times that. For example, title size 14 gives 8.4 sp text and 33.6 sp height,
            // while title size 10 gives 6, which is raised to the limit.
            float f = sizeSp * 0.6f;
            f = Math.max(f, 7.2000003f);
            showSpoilerButton.setTextSize(f);
            final ViewGroup.LayoutParams buttonLp = showSpoilerButton.getLayoutParams();
            buttonLp.height = (int) TkUtil.spToPx(mActivity, f * 4);
            showSpoilerButton.setLayoutParams(buttonLp);

        } else {
            // With no content warning, or with no fragment to track its state, the body is always
            // shown.
            spoilerTextOpened = true;

            // == Hide Spoiler Text ==
            holder.spoilerFlexbox.setVisibility(View.GONE);
            holder.spoilerText.setVisibility(View.GONE);
            holder.spoilerButton.setVisibility(View.GONE);
        }

        if(spoilerTextOpened) {
            final TextView statusTextView = holder.bodyText;
            statusTextView.setVisibility(View.VISIBLE);
            statusTextView.setTextSize(FontSize.listTitleSize);
            MyRowAdapterUtil.setBodyTextLineSpacing(statusTextView);
            AppBase.setAppTypeface(statusTextView);

            _applyTextColor(statusTextView, unread, ownerToot);
            StatusFormatter.setHtmlTextWithSpans(
                    statusTextView, status.getContent(), mConfig.mImageGetter, mInstanceName);
        } else {
            holder.bodyText.setVisibility(View.GONE);
        }

        // NSFW
        if(!TPConfig.showAlwaysNSFW && status.isSensitive() && status.getMediaAttachments().size() >= 1 && mFragment != null
                && ! mFragment.mSensitiveImageOpenedStatusIds.contains(currentStatusId)) {

            holder.hidePhotoArea();

            final Button showMediaButton = holder.toggleNsfwButton;
            showMediaButton.setVisibility(View.VISIBLE);
            float f = FontSize.listTitleSize * 0.6f;
            showMediaButton.setTextSize(f);

        } else {
            holder.toggleNsfwButton.setVisibility(View.GONE);
            __preparePhotoArea(status, holder);
        }

        // These run last, for every rendered status, whatever the content warning or NSFW state.
        ___prepareFavoriteSourceLineText(status, holder);
        QuoteAreaTweetFormatter.prepareQuoteTweetArea(unread, status, holder);

        return true;
    }

    /**
     * Colours the left strip with the account's label colour. With no colour set (opaque black),
     * it uses a colour derived from the theme background at level 8.
     */
    private void __prepareLeftLabelColorIndicator(final String instanceName, final long accountId, ViewHolder holder) {

        // 基準のtone色（通常は画面の背景色）
        final int bgToneColor = ThemeColor.bgColor;

        // 指定ユーザのカラー適用
        final int labelColor = LabelColor.getUserColor(instanceName, accountId);
        int leftLabelColor = (labelColor == 0xff000000)
                ? MyRowAdapterUtil.makeBottomGradColor(bgToneColor, 8)
                : labelColor;

        holder.leftLabelColorIndicator.setBackgroundColor(leftLabelColor);
    }

    /**
     * Uses the configured thumbnail size. The quality setting and the instance used for the URL
     * are decided in the next overload.
     */
    private void __prepareThumbArea(ImageView targetImageView, Account account, ViewHolder holder) {
        __prepareThumbArea(targetImageView, account, TPConfig.thumbnailSizeDip, holder);
    }

    public void __prepareThumbArea(ImageView targetImageView, Account account, int thumbnailSizeDip, ViewHolder holder) {
        // Without a fragment, a fixed instance name is passed in place of the tab's account
        // instance.
        String miniProfileImageUrl = ProfileImageUtil.getProfileImageUrlByQualitySetting(account, mFragment != null ? mFragment.getTabAccountInstance() : "mstdn.jp");
        __prepareThumbArea(targetImageView, account, thumbnailSizeDip, holder, miniProfileImageUrl);
    }

    /**
     * A null URL hides the view and clears its tag, so no earlier load matches it. Otherwise the
     * image is requested at the thumbnail pixel size, and the view is sized to the same square.
     */
    private void __prepareThumbArea(ImageView targetImageView, Account account, int thumbnailSizeDip, ViewHolder holder, String miniProfileImageUrl) {

        if (miniProfileImageUrl != null) {
            MyLog.d("imageUrl[" + miniProfileImageUrl + "]");

            int size = TkUtil.dpToPxInt(mActivity, thumbnailSizeDip);
            // Passing true for loadImmediately makes uncached avatars start loading with no delay.
            __prepareImageView(mActivity, mFragment, account, miniProfileImageUrl, targetImageView, size, holder, true);

            // アイコン画像領域のサイズ指定
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) targetImageView.getLayoutParams();
            lp.width = size;
            lp.height = size;
            targetImageView.setLayoutParams(lp);

        } else {
            targetImageView.setTag(null);
            targetImageView.setVisibility(View.GONE);
        }
    }

    /**
     * Renders a search hit, whose media arrives as URL strings. The row never shows favourite,
     * source or boost information. A null account returns without touching the views, which keep
     * whatever the mode switch left visible.
     */
    private void _renderViewForMspStatus(@NonNull final MspStatus status, final ViewHolder holder, final ListData data) {

        final MspAccount account = status.getAccount();
        if(account == null) {
            return;
        }

        // -1 is passed in place of the search account's id, so the strip uses whatever colour
        // LabelColor gives for that id.
        __prepareLeftLabelColorIndicator(mInstanceName, -1L, holder);
        __prepareThumbArea(holder.thumbImage, null, TPConfig.thumbnailSizeDip, holder,
                ProfileImageUtil.fixAvatarUrl(account.getAvatar(), mInstanceName));

        final ImageView replyThumbView = holder.replyUserIcon;
        replyThumbView.setTag(null);
        replyThumbView.setVisibility(View.GONE);

        ___prepareNameLineText(true, account.getId(), account.getAcct(), account.getDisplayName(), holder);

        // Main Text
        final TextView dateTextView = holder.dateText;
        dateTextView.setVisibility(View.VISIBLE);
        dateTextView.setTextSize(FontSize.listDateSize);
        dateTextView.setTextColor(ThemeColor.dateTextColor);
        dateTextView.setText(TPUtil.myFormatDateTextForMspDate(mActivity, status.getCreatedAt()));
        AppBase.setAppTypeface(dateTextView);

        // Reset and never set for search hits, so _applyTextColor never picks the mention colour
        // on these rows.
        mTootForMe = false;
        boolean ownerToot = account.getId() == mConfig.myUserId;

        long statusId = data.getId();

        // == CW ==
        boolean spoilerTextOpened;
        if(status.getSpoilerText().length() >= 1 && mFragment != null) {
            spoilerTextOpened = mFragment.mSpoilerTextOpenedStatusIds.contains(statusId);

            // == Apply Spoiler Text ==
            holder.spoilerFlexbox.setVisibility(View.VISIBLE);

            final TextView spoilerTextView = holder.spoilerText;
            spoilerTextView.setVisibility(View.VISIBLE);
            spoilerTextView.setTextSize(FontSize.listTitleSize);
            MyRowAdapterUtil.setBodyTextLineSpacing(spoilerTextView);

            StatusFormatter.setTextWithEmojiSpans(
                    spoilerTextView, status.getSpoilerText(), mConfig.mImageGetter, mInstanceName);
            // Search hits are always coloured as unread.
            _applyTextColor(spoilerTextView, true, ownerToot);

            final Button showSpoilerButton = holder.spoilerButton;
            showSpoilerButton.setVisibility(View.VISIBLE);
            showSpoilerButton.setText(spoilerTextOpened ? R.string.spoiler_less : R.string.spoiler_more);
            float sizeSp = FontSize.listTitleSize;
            float f = sizeSp * 0.6f;
            f = Math.max(f, 7.2000003f);
            showSpoilerButton.setTextSize(f);
            final ViewGroup.LayoutParams buttonLp = showSpoilerButton.getLayoutParams();
            buttonLp.height = (int) TkUtil.spToPx(mActivity, f * 4);
            showSpoilerButton.setLayoutParams(buttonLp);

        } else {
            spoilerTextOpened = true;

            // == Hide Spoiler Text ==
            holder.spoilerFlexbox.setVisibility(View.GONE);
            holder.spoilerText.setVisibility(View.GONE);
            holder.spoilerButton.setVisibility(View.GONE);
        }

        if(spoilerTextOpened) {
            final TextView statusTextView = holder.bodyText;
            statusTextView.setVisibility(View.VISIBLE);
            statusTextView.setTextSize(FontSize.listTitleSize);
            MyRowAdapterUtil.setBodyTextLineSpacing(statusTextView);
            AppBase.setAppTypeface(statusTextView);

            _applyTextColor(statusTextView, true, ownerToot);
            StatusFormatter.setHtmlTextWithSpans(
                    statusTextView, status.getContent(), mConfig.mImageGetter, mInstanceName);

        } else {
            holder.bodyText.setVisibility(View.GONE);
        }

        // NSFW
        if(!TPConfig.showAlwaysNSFW && status.isSensitive() && status.getMediaAttachments().size() >= 1 && mFragment != null
                && ! mFragment.mSensitiveImageOpenedStatusIds.contains(statusId)) {

            holder.hidePhotoArea();

            final Button showMediaButton = holder.toggleNsfwButton;
            showMediaButton.setVisibility(View.VISIBLE);
            float f = FontSize.listTitleSize * 0.6f;
            showMediaButton.setTextSize(f);

        } else {
            holder.toggleNsfwButton.setVisibility(View.GONE);

            final List<String> mediaAttachments = status.getMediaAttachments();
            // An empty list hides the photo area directly. Otherwise the URL strings are turned
            // into Attachment objects so the same photo layout code can be used.
            if(mediaAttachments.size() == 0) {
                holder.hidePhotoArea();
            } else {
                List<Attachment> attachments = MspUtil.convertAttachments(mediaAttachments);
                __preparePhotoArea(attachments, holder);
            }
        }

        holder.favoriteSourceLineText.setVisibility(View.GONE);

        holder.retweetIcon.setVisibility(View.GONE);
        holder.retweetUserIcon.setVisibility(View.GONE);
        holder.retweetUserIcon.setTag(null);

        // Passing null hides the boost/count line.
        ___setupRetweetFollowCountLineText(holder, null);
    }

    /**
     * The notification line on top describes the event. The area below it depends on the type: a
     * full status for mentions, a follow-user layout for follows, a compact status for favourites
     * and boosts, and only a date for unknown types.
     */
    private void _prepareViewForNotification(final Notification pair, final ViewHolder holder, final ListData data) {
        final Activity activity = mActivity;

        final TextView notificationTextView = holder.notificationLineText;
        notificationTextView.setVisibility(View.VISIBLE);

        // 複数行対応
        notificationTextView.setMaxLines(100);
        notificationTextView.setEllipsize(null);
        AppBase.setAppTypeface(notificationTextView);
        notificationTextView.setTextSize(FontSize.listTitleSize);

        Account account = pair.getAccount();
        // The row is muted first and then the notification line is shown again. mute() hides that
        // line through _showStatusArea, so this order is what keeps the "unknown notification"
        // text visible.
        if(account == null) {
            holder.mute();

            notificationTextView.setVisibility(View.VISIBLE);
            notificationTextView.setText("不明な通知です: " + pair.getType());

            return;
        }

        // A single value is used both as the icon size and in the baseline offset of
        // __appendIconImageSpan. For example, listDateSize 12 gives 28.8.
        final float size = FontSize.listDateSize * 2.4f;

        switch (pair.getType()) {
            // A mention is drawn as an ordinary status. The notification line is hidden, and the
            // boolean result of the call is ignored.
            case "mention": {
                // 通常のTweetとして表示する
                final TextView notificationLineText = holder.notificationLineText;
                notificationLineText.setVisibility(View.GONE);
                _prepareViewForStatus(holder, data, pair.getStatus());
                break;
            }

            case "follow": {
                // The string is the icon on a space, then one more space, then the localized
                // "followed" text naming the account by display name or acct.
                final SpannableStringBuilder s = new SpannableStringBuilder();
                __appendIconImageSpan(s, EntypoIcon.ADD_USER, 0xff1478ff, size, size, " ");
                s.append(" ").append(activity.getString(R.string.notification_followed, MyRowAdapterUtil.getDisplayNameOrAcct(account)));
                StatusFormatter.setTextWithEmojiSpans(notificationTextView, s, mConfig.mImageGetter, mInstanceName);

                _prepareViewForFollowUser(account, holder);
                break;
            }

            case "favourite": {
                final SpannableStringBuilder s = new SpannableStringBuilder();
                __appendIconImageSpan(s, EntypoIcon.STAR, 0xfff27318, size, size, " ");
                s.append(" ").append(activity.getString(R.string.notification_favourited, MyRowAdapterUtil.getDisplayNameOrAcct(account)));
                StatusFormatter.setTextWithEmojiSpans(notificationTextView, s, mConfig.mImageGetter, mInstanceName);

                // Favourite and boost notifications show the affected status in compact form
                // through _showSimpleToot.
                _showSimpleToot(holder, pair, mInstanceName);
                break;
            }

            case "reblog": {
                final SpannableStringBuilder s = new SpannableStringBuilder();
                __appendIconImageSpan(s, EntypoIcon.RETWEET, 0xff1478ff, size, size, " ");
                s.append(" ").append(activity.getString(R.string.notification_reblogged, MyRowAdapterUtil.getDisplayNameOrAcct(account)));
                StatusFormatter.setTextWithEmojiSpans(notificationTextView, s, mConfig.mImageGetter, mInstanceName);

                _showSimpleToot(holder, pair, mInstanceName);
                break;
            }

            default: {
                // Unknown types show the type string and the date. All other status parts are
                // hidden, but the label strip is still coloured for the account.
                notificationTextView.setText("不明な通知です: " + pair.getType());

                final TextView dateTextView = holder.dateText;
                dateTextView.setVisibility(View.VISIBLE);

                final float textSize = FontSize.listDateSize;
                dateTextView.setTextSize(textSize);
                dateTextView.setTextColor(ThemeColor.dateTextColor);
                dateTextView.setText(TPUtil.myFormatDateText2(mActivity, pair.getCreatedAt()));
                AppBase.setAppTypeface(dateTextView);

                __prepareLeftLabelColorIndicator(mInstanceName, account.getId(), holder);

                holder.thumbImage.setVisibility(View.GONE);
                holder.replyUserIcon.setVisibility(View.GONE);
                holder.nameLineText.setVisibility(View.GONE);

                holder.spoilerFlexbox.setVisibility(View.GONE);
                holder.spoilerText.setVisibility(View.GONE);
                holder.spoilerButton.setVisibility(View.GONE);

                holder.bodyText.setVisibility(View.GONE);
                holder.retweetIcon.setVisibility(View.GONE);
                holder.retweetUserIcon.setVisibility(View.GONE);

                holder.retweetFollowCountLineText.setVisibility(View.GONE);
                holder.favoriteSourceLineText.setVisibility(View.GONE);

                holder.hidePhotoArea();

                break;
            }
        }
    }

    /**
     * A compact form of the notified status. The text is in the date colour at a middle size, the
     * avatar is replaced by an invisible spacer one line high, and the name, date and boost lines
     * are hidden. The notification line stays as set by the caller.
     */
    private void _showSimpleToot(ViewHolder holder, final Notification pair, String instanceName) {
        Status status = pair.getStatus();

        Account account = pair.getAccount();
        if(account != null) {
            __prepareLeftLabelColorIndicator(instanceName, account.getId(), holder);
        }

        final TextView statusTextView = holder.bodyText;

        // CW
        boolean spoilerTextOpened = true;
        if(status != null && status.getSpoilerText().length() >= 1 && mFragment != null) {
            // Here the open state is keyed by the notification's id, not by the status id or the
            // list item id.
            spoilerTextOpened = mFragment.mSpoilerTextOpenedStatusIds.contains(pair.getId());

            // == Apply Spoiler Text ==
            holder.spoilerFlexbox.setVisibility(View.VISIBLE);

            final TextView spoilerTextView = holder.spoilerText;
            spoilerTextView.setVisibility(View.VISIBLE);

            // 指定サイズ(小)とbody文字サイズの中間
            spoilerTextView.setTextSize((FontSize.listTitleSize + FontSize.listDateSize) / 2.f);

            MyRowAdapterUtil.setBodyTextLineSpacing(spoilerTextView);

            StatusFormatter.setTextWithEmojiSpans(
                    spoilerTextView, status.getSpoilerText(), mConfig.mImageGetter, mInstanceName);

            spoilerTextView.setTextColor(ThemeColor.dateTextColor);

            final Button showSpoilerButton = holder.spoilerButton;
            showSpoilerButton.setVisibility(View.VISIBLE);
            showSpoilerButton.setText(spoilerTextOpened ? R.string.spoiler_less : R.string.spoiler_more);
            float sizeSp = FontSize.listTitleSize;
            float f = sizeSp * 0.6f;
            f = Math.max(f, 7.2000003f);
            showSpoilerButton.setTextSize(f);
            final ViewGroup.LayoutParams buttonLp = showSpoilerButton.getLayoutParams();
            buttonLp.height = (int) TkUtil.spToPx(mActivity, f * 4);
            showSpoilerButton.setLayoutParams(buttonLp);

        } else {
            // == Hide Spoiler Text ==
            holder.spoilerFlexbox.setVisibility(View.GONE);
            holder.spoilerText.setVisibility(View.GONE);
            holder.spoilerButton.setVisibility(View.GONE);
        }

        if(status != null && spoilerTextOpened) {
            statusTextView.setVisibility(View.VISIBLE);

            // 指定サイズ(小)とbody文字サイズの中間
            statusTextView.setTextSize((FontSize.listTitleSize + FontSize.listDateSize) / 2.f);

            MyRowAdapterUtil.setBodyTextLineSpacing(statusTextView);
            AppBase.setAppTypeface(statusTextView);
            statusTextView.setTextColor(ThemeColor.dateTextColor);

            StatusFormatter.setHtmlTextWithSpans(
                    statusTextView, status.getContent(), mConfig.mImageGetter, mInstanceName);

        } else {
            statusTextView.setVisibility(View.GONE);
        }

        ImageView thumbImage = holder.thumbImage;
        // INVISIBLE, not GONE, so the avatar column keeps its width and the compact text lines up
        // with normal rows.
        thumbImage.setVisibility(View.INVISIBLE);

        // サイズは縦x1行相当に変更
        final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) thumbImage.getLayoutParams();

        // The height is fixed at 16 dp and the width is the configured thumbnail width, so the
        // spacer is about one text line tall.
        int imageHeight = 16;
        lp.height = TkUtil.dpToPxInt(mActivity, imageHeight);
        lp.width = TkUtil.dpToPxInt(mActivity, TPConfig.thumbnailSizeDip);

        // アイコン画像領域のサイズ指定
        thumbImage.setLayoutParams(lp);

        // その他は消す
        holder.dateText.setVisibility(View.GONE);
        holder.replyUserIcon.setVisibility(View.GONE);
        holder.nameLineText.setVisibility(View.GONE);
        holder.retweetIcon.setVisibility(View.GONE);
        holder.retweetUserIcon.setVisibility(View.GONE);
        holder.retweetFollowCountLineText.setVisibility(View.GONE);
        holder.favoriteSourceLineText.setVisibility(View.GONE);

        holder.hidePhotoArea();
    }

    /**
     * Pushes the reply avatar down and right by (thumbnail − thumbnail/2 + 4) dp. For example, 48
     * gives 28 dp, and an odd 45 gives 45 − 22 + 4 = 27 dp, because the division is integer
     * division.
     */
    private void ___setReplyUserIconMargin(ImageView replyThumbView) {
        int size = TPConfig.thumbnailSizeDip - TPConfig.thumbnailSizeDip / 2 + 4;
        int sizePx = TkUtil.dpToPxInt(mActivity, size);
        ViewGroup.MarginLayoutParams replyThumbLayoutParams = (ViewGroup.MarginLayoutParams) replyThumbView.getLayoutParams();
        replyThumbLayoutParams.topMargin = sizePx;
        replyThumbLayoutParams.leftMargin = sizePx;
        replyThumbView.setLayoutParams(replyThumbLayoutParams);
    }

    /**
     * 添付画像を表示する
     *
     * @param model つぶやき情報（画像URL取得用）
     * @param holder 写真エリアを管理するビュー管理クラス
     */
    private void __preparePhotoArea(final Status model, ViewHolder holder) {
        if (model == null) {
            return;
        }
        List<Attachment> attachments = model.getMediaAttachments();
        __preparePhotoArea(attachments, holder);
    }

    /**
     * Fills up to five photo slots and hides the ones not used. The size of each photo is derived
     * from the screen width minus the avatar column.
     */
    private void __preparePhotoArea(@NonNull final List<Attachment> attachments, @NonNull final ViewHolder holder) {

        // 画像セットをクリア
        holder.setDummyUrlToPhotoImages();

        // A size percentage of zero or less turns photos off entirely.
        if (TPConfig.photoSizePercent <= 0) {
            // 非表示
            holder.hidePhotoArea();
            return;
        }

        if (attachments.size() == 0) {
            holder.hidePhotoArea();
            return;
        }

        // 表示可能幅を取得
        final Display display = mActivity.getWindowManager().getDefaultDisplay();
        final int deviceWidth = display.getWidth();

        // サムネイルと余白の分を削る
        int photoFrameWidth = deviceWidth
                - TkUtil.dpToPxInt(mActivity, TPConfig.thumbnailSizeDip + 40);

        // Each count fills exactly that many slots and hides the rest, along with their video
        // marks.
        switch(attachments.size()) {
            case 1:
                __prepareOnePhotoArea(mActivity, mFragment, attachments.get(0), holder.photoImage1, holder.photoImage1VideoMark, photoFrameWidth, holder);
                holder.photoImage2.setVisibility(View.GONE);
                holder.photoImage3.setVisibility(View.GONE);
                holder.photoImage4.setVisibility(View.GONE);
                holder.photoImage5.setVisibility(View.GONE);
                holder.photoImage2VideoMark.setVisibility(View.GONE);
                holder.photoImage3VideoMark.setVisibility(View.GONE);
                holder.photoImage4VideoMark.setVisibility(View.GONE);
                holder.photoImage5VideoMark.setVisibility(View.GONE);
                break;

            case 2:
                __prepareOnePhotoArea(mActivity, mFragment, attachments.get(0), holder.photoImage1, holder.photoImage1VideoMark, photoFrameWidth, holder);
                __prepareOnePhotoArea(mActivity, mFragment, attachments.get(1), holder.photoImage2, holder.photoImage2VideoMark, photoFrameWidth, holder);
                holder.photoImage3.setVisibility(View.GONE);
                holder.photoImage4.setVisibility(View.GONE);
                holder.photoImage5.setVisibility(View.GONE);
                holder.photoImage3VideoMark.setVisibility(View.GONE);
                holder.photoImage4VideoMark.setVisibility(View.GONE);
                holder.photoImage5VideoMark.setVisibility(View.GONE);
                break;

            case 3:
                __prepareOnePhotoArea(mActivity, mFragment, attachments.get(0), holder.photoImage1, holder.photoImage1VideoMark, photoFrameWidth, holder);
                __prepareOnePhotoArea(mActivity, mFragment, attachments.get(1), holder.photoImage2, holder.photoImage2VideoMark, photoFrameWidth, holder);
                __prepareOnePhotoArea(mActivity, mFragment, attachments.get(2), holder.photoImage3, holder.photoImage3VideoMark, photoFrameWidth, holder);
                holder.photoImage4.setVisibility(View.GONE);
                holder.photoImage5.setVisibility(View.GONE);
                holder.photoImage4VideoMark.setVisibility(View.GONE);
                holder.photoImage5VideoMark.setVisibility(View.GONE);
                break;

            case 4:
                __prepareOnePhotoArea(mActivity, mFragment, attachments.get(0), holder.photoImage1, holder.photoImage1VideoMark, photoFrameWidth, holder);
                __prepareOnePhotoArea(mActivity, mFragment, attachments.get(1), holder.photoImage2, holder.photoImage2VideoMark, photoFrameWidth, holder);
                __prepareOnePhotoArea(mActivity, mFragment, attachments.get(2), holder.photoImage3, holder.photoImage3VideoMark, photoFrameWidth, holder);
                __prepareOnePhotoArea(mActivity, mFragment, attachments.get(3), holder.photoImage4, holder.photoImage4VideoMark, photoFrameWidth, holder);
                holder.photoImage5.setVisibility(View.GONE);
                holder.photoImage5VideoMark.setVisibility(View.GONE);
                break;

            // Five or more attachments fill all five slots. Any attachments after the fifth are
            // not shown.
            default:
                __prepareOnePhotoArea(mActivity, mFragment, attachments.get(0), holder.photoImage1, holder.photoImage1VideoMark, photoFrameWidth, holder);
                __prepareOnePhotoArea(mActivity, mFragment, attachments.get(1), holder.photoImage2, holder.photoImage2VideoMark, photoFrameWidth, holder);
                __prepareOnePhotoArea(mActivity, mFragment, attachments.get(2), holder.photoImage3, holder.photoImage3VideoMark, photoFrameWidth, holder);
                __prepareOnePhotoArea(mActivity, mFragment, attachments.get(3), holder.photoImage4, holder.photoImage4VideoMark, photoFrameWidth, holder);
                __prepareOnePhotoArea(mActivity, mFragment, attachments.get(4), holder.photoImage5, holder.photoImage5VideoMark, photoFrameWidth, holder);
                break;
        }
    }

    /**
     * Shows one attachment in a slot. The image loads at half the frame width, a video mark is
     * added for gifv and video types, and the slot is then sized by ___setImageViewSize.
     */
    public static void __prepareOnePhotoArea(
            final Activity parentActivity, MyFragment fragment, final Attachment attachment,
            final ImageView targetPhotoImage, final ImageView targetVideoMarkImage,
            final int photoFrameWidth, final ViewHolder holder) {

        targetPhotoImage.setVisibility(View.VISIBLE);

        final String url = AttachmentUtil.getPreviewUrlOrRemoteUrl(attachment, fragment != null ? fragment.getTabAccountInstance() : "mstdn.jp");
        // A cache hit returns the bitmap, which is used for sizing below. On a miss it returns
        // null and the load continues in the background. loadImmediately is false, so photos wait
        // out the load delay.
        Bitmap bitmap = __prepareImageView(parentActivity, fragment, null, url, targetPhotoImage, (int) (photoFrameWidth * 0.5), holder, false);

        targetPhotoImage.setContentDescription("");

        // 動画の場合は再生マークを表示する
        final IconicFontDrawable mark;

        // The type comes from Mastodon4jExtensionKt.actualType, not from the attachment's type
        // field. Only "gifv" and "video" get a play mark, each in its own colour.
        switch(Mastodon4jExtensionKt.actualType(attachment)) {
            case "gifv":
                targetVideoMarkImage.setVisibility(View.VISIBLE);
                mark = IconUtil.createIconicFontDrawable(parentActivity, FontAwesomeIcon.PLAY_CIRCLE, 32, 0xff009944);
                targetVideoMarkImage.setImageDrawable(mark);
                break;

            case "video":
                targetVideoMarkImage.setVisibility(View.VISIBLE);
                mark = IconUtil.createIconicFontDrawable(parentActivity, FontAwesomeIcon.PLAY_CIRCLE, 32, 0xff1ab0d6);
                targetVideoMarkImage.setImageDrawable(mark);
                break;

            default:
                targetVideoMarkImage.setVisibility(View.GONE);
                break;
        }

        // 画像領域のサイズを変更
        ___setImageViewSize(parentActivity, targetPhotoImage, targetVideoMarkImage, photoFrameWidth, bitmap, false);
    }

    /**
     * Makes the photo view square. With forceThumbnail it is a fixed 48 dp. Otherwise it is a
     * percentage of the frame width with a 1 dp margin on each side. The bitmap, or null when not
     * yet loaded, is then passed to myAdjustImageSize.
     */
    public static void ___setImageViewSize(final Activity parentActivity, final ImageView targetPhotoImage, final ImageView targetVideoMarkImage, int photoFrameWidth, Bitmap bitmap, boolean forceThumbnail) {

        final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) targetPhotoImage.getLayoutParams();
        if (forceThumbnail) {
            // 48dp x 48dp の正方形
            final int width = (int) TkUtil.dpToPx(parentActivity, 48);
            lp.height = width;
            lp.width = width;
        } else {
            // 表示幅に対する設定の割合で正方形にする
            final int width = (int) (photoFrameWidth * TPConfig.photoSizePercent / 100);

            lp.height = width;
            lp.width = width;

            // margin: 1dpだけ上下左右に隙間を空ける
            int margin = TkUtil.dpToPxInt(parentActivity, 1);
            lp.bottomMargin = margin;
            lp.topMargin = margin;
            lp.rightMargin = margin;
            lp.leftMargin = margin;
        }

        targetPhotoImage.setLayoutParams(lp);

        if (bitmap != null) {
            MyRowAdapterUtil.myAdjustImageSize(targetPhotoImage, bitmap);
        } else {
            MyRowAdapterUtil.myAdjustImageSize(targetPhotoImage, null);
        }
    }

    /**
     * Shows the image from cache, or schedules an async load of it. The view's tag is set to the
     * URL first. It returns the cached bitmap on a hit and null in every other case, including the
     * tab-jump path, which never checks the cache.
     */
    public static Bitmap __prepareImageView(
            Activity parentActivity, MyFragment fragment, Account model, String url,
            ImageView targetView, int size, ViewHolder holder, boolean loadImmediately) {

        // タスク中であることを識別する（リスト表示中に前のタスクのロードが完了してViewが再利用された場合の判断用）
        targetView.setTag(url);

        if (parentActivity instanceof ZenraTiaBase) {

            ZenraTiaBase activity = (ZenraTiaBase) parentActivity;

            // Right after a tab jump the cache lookup is skipped, and a load task starts with a
            // fixed 1000 ms delay.
            if (activity.isTabJumpedRecently()) {
                // タブ移動直後はキャッシュから探索せずにいきなりDownloadタスク作成
                startImageLoadTask(parentActivity, fragment, model, url, targetView, size, holder, 1000);
                return null;
            }
        }
        Bitmap bitmap = ImageCache.getImage(url);

        if (bitmap != null) {
            // キャッシュがあった！
            return MyRowAdapterUtil.__prepareImageViewByCache(url, targetView, bitmap);

        } else {
            // キャッシュなかった…非同期で取得＆キャッシュに登録→表示
            if (TwitterImageUrlUtil.isTwitterGifImageUrl(url)) {
                // 何もしない
                targetView.setImageBitmap(null);
                targetView.setVisibility(View.INVISIBLE);
            } else {

                // Delay in ms before loading starts: 0 for thumbnails, 600 while tabs change fast
                // or during fast scrolling, else 400. The fast-scroll check is reached only when
                // the activity is not a ZenraTiaBase.
                final int delay;
                if (loadImmediately) {
                    // サムネイルは早めに取得開始したいので delay 0
                    delay = 0;
                } else if (parentActivity instanceof ZenraTiaBase) {
                    // タブ切替中なら遅めに取得
                    delay = ((ZenraTiaBase) parentActivity).isFastTabChanging() ? 600 : 400;
                } else if (fragment instanceof TimelineFragment
                        && ((TimelineFragment) fragment).mScrollingSpeedDetector.isFastScrolling()) {
                    // 高速スクロール中ならば遅めに取得
                    delay = 600;
                } else {
                    delay = 400;
                }

                startImageLoadTask(parentActivity, fragment, model, url, targetView, size, holder, delay);
            }
        }
        return null;
    }

    /**
     * Clears and hides the view, then creates the load task and attaches to it its holder entry,
     * perf-log title, optional failure listener and cancel checker, and starts it. Any exception
     * during setup is logged and swallowed, and the view then stays blank and invisible.
     */
    public static void startImageLoadTask(Context context, MyFragment fragment, Account model, String url, ImageView targetView, int size, @Nullable ViewHolder holder, int delay) {

        /////////////////////////////////////////////////////////////////
        // 画像（NowLoading状態）をクリア
        targetView.setImageBitmap(null);
        targetView.setVisibility(View.INVISIBLE);

        /////////////////////////////////////////////////////////////////
        // Task作成→AsyncTaskに突っ込む
        try {
            String logUserId = model != null ? model.getAcct() : "?";
            MyLog.d("user[" + logUserId + "], imageUrl[" + url + "], size[" + size + "]");

            ImageLoadTaskForListView task = new ImageLoadTaskForListView(
                    context,
                    targetView,
                    url,
                    size,
                    delay);

            // The holder is null for callers outside a bind. Those tasks are then not cancelled
            // when the holder is recycled.
            if (holder != null) {
                holder.tasks.add(task);
            }

            final String subTitle = fragment == null ? "" : fragment.getPaneTitle();
            task.setPerfLogEventTitle("ImageLoadTask [" + subTitle + "] [" + url + "]");

            // The failure listener is attached only when an account is given, which in this
            // adapter means avatar loads. Photo loads pass null and get no listener.
            if (model != null) {
                long fragmentAccountId = 0;
                if (fragment != null) {
                    fragmentAccountId = fragment.getPaneAccountId();
                }
                // Without a fragment the account id is 0, and the cache file lookup in the
                // listener then uses id 0.
                task.delegate.setOnImageLoadListener(new MyImageLoadListener(context, logUserId, url, fragmentAccountId));
            }

            // サムネイル
            task.mInscribeCutMode = true;

            // Lets the task stop once the fragment is gone, without the task keeping the fragment
            // in memory.
            if (fragment != null) {
                // Fragmentが死んでいないかチェック
                task.delegate.mImageLoadCancelChecker = new MyImageLoadCancelChecker(fragment);
            }

            task.parallelExecute();

        } catch (Throwable e) {
            MyLog.i(e);
        }
    }

    /**
     * Holds the fragment weakly. The load counts as cancelled once the fragment has been
     * garbage-collected or no longer reports itself alive.
     */
    public static class MyImageLoadCancelChecker implements ImageLoadTaskDelegate.ImageLoadCancelChecker {
        @NonNull public final WeakReference<MyFragment> mFragmentRef;

        public MyImageLoadCancelChecker(@NonNull MyFragment fragment) {
            this.mFragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public boolean isCanceled() {
            // get() is called twice, so the fragment could be cleared between the two calls. The
            // null check covers only the first call.
            if (mFragmentRef.get() == null || ! mFragmentRef.get().isFragmentAlive()) {
                MyLog.trace("MyRowAdapterForTimeline...ImageLoadCancelChecker.isCanceled: canceled by fragment dead");
                return true;
            }

            return false;
        }
    }

    /**
     * Used on avatar loads. When a load fails, it deletes the cached profile JSON for that acct
     * and evicts the URL from ImageCache, which lets a later bind fetch it again.
     */
    public static class MyImageLoadListener implements ImageLoadTaskDelegate.OnImageLoadListener {
        @NonNull public final WeakReference<Context> contextRef;
        public final String screenName;
        public final String imageUrl;
        public final long accountId;

        private MyImageLoadListener(@NonNull Context context, String screenName, String imageUrl, long accountId) {
            contextRef = new WeakReference<>(context);
            this.screenName = screenName;
            this.imageUrl = imageUrl;
            this.accountId = accountId;
        }

        @Override
        public void onBeforeDownload() {

        }

        @Override
        public void onAfterLoaded(boolean success, int width, int height) {
            if (!success) {
                MyLog.failure("MyRowAdapterForTimeline: onAfterLoaded: 画像ロード失敗[" + screenName + "][" + imageUrl + "]");

                // 画像取得に失敗している
                if (contextRef.get() == null) return;

                // プロフィールキャッシュファイルがある場合は削除する
                new MyAsyncTask<Void, Void, Void>() {
                    @Override
                    public Void doInBackground(Void... params) {
                        if (contextRef.get() == null) {
                            return null;
                        }

                        // The file name is built from the acct that was logged for the load, as
                        // "profile_<acct>.json", and is looked up in the cache directory of the
                        // fragment's pane account.
                        String cacheName = "profile_" + screenName + ".json";

                        File profileCacheFile = TPUtil.getAccountCacheFile(contextRef.get(), accountId, cacheName);
                        if (profileCacheFile != null && profileCacheFile.exists()) {
                            MyLog.note("MyRowAdapterForTimeline: onAfterLoaded: プロフィールキャッシュファイル削除[" + cacheName + "]");
                            profileCacheFile.delete();

                            // The image cache entry is removed only when a profile cache file was
                            // found and deleted. If no file exists, the cached image is kept.
                            ImageCache.removeImage(imageUrl);
                        } else {
                            MyLog.note("MyRowAdapterForTimeline: onAfterLoaded: プロフィールキャッシュファイルなし[" + cacheName + "]");
                        }

                        return null;
                    }
                }.parallelExecute();
            }
        }
    }

    /**
     * Works out the row from the clicked child view and forwards the click to the listener method
     * for that view id. Clicks are dropped while detached, when the root view or position cannot
     * be resolved, or when there is no listener.
     */
    @Override
    public void onClick(@NonNull View v) {
        if(mRecyclerView == null) {
            return;
        }

        // rootViewを探して対象のitemViewにフォーカスする
        final View rootView = MyRowAdapterUtil.findRootView(v);
        if (rootView == null) {
            MyLog.w("but root view not found");
            return;
        }

        final int position = mRecyclerView.getChildAdapterPosition(rootView);
        // getChildAdapterPosition returns NO_POSITION for views being removed or not yet laid out.
        // The bounds check also covers the list changing before a notify has been delivered.
        if(position == RecyclerView.NO_POSITION || position < 0 || position >= items.size()) {
            MyLog.caution("invalid position[" + position + "]");
            return;
        }

        MyLog.trace("MyRowAdapterForTimeline: onClick[" + position + "]");

        final ListData data = items.get(position);
        if (data == null || mConfig.onRowClickListener == null) {
            return;
        }

        switch(v.getId()) {
            case R.id.list_row_root:
                mConfig.onRowClickListener.onClick(data, position, v);
                break;

            case R.id.spoiler_button:
                mConfig.onRowClickListener.onClickSpoilerButton(data, position);
                break;

            case R.id.toggle_nsfw_button:
                mConfig.onRowClickListener.onClickSensitiveButton(data, position);
                break;

            case R.id.reply_user_thumb_icon:
                mConfig.onRowClickListener.onClickReplyThumbnail(data, position);
                break;

            case R.id.thumb_image:
                mConfig.onRowClickListener.onClickThumbnail(data, position);
                break;

            // A photo and its video mark report the same zero-based index, so tapping the play
            // mark opens the same attachment.
            case R.id.photo_image1:
            case R.id.photo_image1_video_mark:
                mConfig.onRowClickListener.onClickPicture(v, data, position, 0);
                break;
            case R.id.photo_image2:
            case R.id.photo_image2_video_mark:
                mConfig.onRowClickListener.onClickPicture(v, data, position, 1);
                break;
            case R.id.photo_image3:
            case R.id.photo_image3_video_mark:
                mConfig.onRowClickListener.onClickPicture(v, data, position, 2);
                break;
            case R.id.photo_image4:
            case R.id.photo_image4_video_mark:
                mConfig.onRowClickListener.onClickPicture(v, data, position, 3);
                break;
            case R.id.photo_image5:
            case R.id.photo_image5_video_mark:
                mConfig.onRowClickListener.onClickPicture(v, data, position, 4);
                break;

            case R.id.quote_area_border:
                mConfig.onRowClickListener.onClickQuoteArea(data, position);
                break;

            default:
                // nop
                break;
        }
    }

    /**
     * Only the row root and the avatar pass the listener's result on. Every other view returns
     * false, which leaves the long click unconsumed.
     */
    @Override
    public boolean onLongClick(@NonNull View v) {
        if(mRecyclerView == null) {
            return false;
        }

        // rootViewを探して対象のitemViewにフォーカスする
        final int position;
        View rootView = MyRowAdapterUtil.findRootView(v);
        if (rootView != null) {
            position = mRecyclerView.getChildAdapterPosition(rootView);
        } else {
            MyLog.w("root view not found");
            return false;
        }

        MyLog.d("[" + position + "]");
        if(position == RecyclerView.NO_POSITION || position < 0 || position >= items.size()) {
            MyLog.caution("out of index[" + position + "]");
            return false;
        }

        final ListData data = items.get(position);
        if (data == null || mConfig.onRowClickListener == null) {
            return false;
        }

        switch(v.getId()) {
        case R.id.list_row_root:
            return mConfig.onRowClickListener.onLongClick(data, position, v);

        case R.id.thumb_image:
            return mConfig.onRowClickListener.onLongClickThumbnail(data, position);

        case R.id.spoiler_button:
        case R.id.toggle_nsfw_button:
        case R.id.reply_user_thumb_icon:

        case R.id.photo_image1:
        case R.id.photo_image1_video_mark:
        case R.id.photo_image2:
        case R.id.photo_image2_video_mark:
        case R.id.photo_image3:
        case R.id.photo_image3_video_mark:
        case R.id.photo_image4:
        case R.id.photo_image4_video_mark:
        case R.id.photo_image5:
        case R.id.photo_image5_video_mark:
        default:
            return false;
        }
    }

    /**
     * Compares by reference, so it is true only for the exact Activity instance this adapter was
     * built with.
     */
    public boolean isSameActivity(Activity activity) {
        return mActivity == activity;
    }

    public boolean isSameFragment(MyFragment fragment) {
        return mFragment == fragment;
    }

    /**
     * Returns 0 when muting is off, even for an empty list. Otherwise it returns the first index
     * that is not a status or whose id is missing from the mute cache, or -1 when every item is a
     * muted status or the list is empty.
     */
    public int getFirstNonMuteItemPosition() {
        if(mConfig.disableMute) {
            return 0;
        }

        for(int i=0; i < items.size(); ++i) {
            final ListData data = items.get(i);
            if(data.type != ListData.Type.STATUS) {
                // ステータス以外は非ミュート
                return i;
            } else {
                long statusId = data.getId();
                if(AppBase.sMuteStatusIdCache.get(statusId) == null) {
                    return i;
                }
            }
        }
        return -1;
    }

    public interface OnRowClickListener {

        void onClick(ListData data, int position, View v);
        boolean onLongClick(ListData data, int position, View v);
        boolean onLongClickThumbnail(ListData data, int position);

        void onClickThumbnail(ListData data, int position);
        void onClickSpoilerButton(ListData data, int position);
        void onClickSensitiveButton(ListData data, int position);
        void onClickReplyThumbnail(ListData data, int position);
        void onClickPicture(View v, ListData data, int position, int photoIndex);
        void onClickQuoteArea(ListData data, int position);
    }

    /**
     * Set on attach and cleared on detach. Click handling depends on it, so clicks do nothing
     * while the adapter is detached.
     */
    public RecyclerView mRecyclerView;

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        mRecyclerView = null;
    }

    /**
     * Collects the ids of nearby rows that are not in the status cache and asks RawDataUtil to
     * load them together with the target. Returns null without a storable fragment or for an
     * out-of-range position.
     */
    private Status loadRawRecordWithAroundRecords(int position) {
        MyLog.trace("loadRawRecordWithAroundRecords:[" + position + "]");
        if(mFragment == null || ! mFragment.isDBStorableType()) {
            return null;
        }
        if(position < 0 || position >= items.size()) {
            return null;
        }
        long targetId = items.get(position).getId();

        final int count = items.size();
        final int halfCount = 3;

        final ArrayList<Long> preloadStatusIdList = new ArrayList<>(9);
        // Covers position − 3 up to position + 2, skipping negatives and clamped to the list end.
        // For example, position 10 checks 7 to 12, and position 1 checks 0 to 2.
        for(int idx = position - halfCount; idx < position + halfCount && idx < count; ++idx) {
            if(idx < 0) {
                continue;
            }

            final ListData data = items.get(idx);
            long id = data.getId();

            // キャッシュになければDBから取得する
            final Status status = AppBase.sStatusCache.get(id);
            if (status == null) {
                preloadStatusIdList.add(id);
            }
        }

        // The target id is passed separately from the preload list, and the target itself is only
        // in that list if it was missing from the cache.
        return RawDataUtil.loadStatuses(mActivity, targetId, preloadStatusIdList);
    }

    /**
     * Holds references to every child view of the shared row layout, plus the per-row state the
     * adapter needs across binds: cached backgrounds, the bound position and the running async
     * tasks.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Built lazily by onBindViewHolder and reused for the life of this holder, one for each
         * background kind.
         */
        public StateListDrawable backgroundDrawableMention;
        public StateListDrawable backgroundDrawableNormal;
        public StateListDrawable backgroundDrawableRT;
        public int currentPosition = 0;
        /**
         * Tasks started for the current row. onBindViewHolder cancels and clears them before
         * binding the next row.
         */
        public ArrayList<AsyncTask> tasks = new ArrayList<>();
        public ImageView tweetSelectedMark;
        public View leftLabelColorIndicator;
        public View dummySpacer;
        public ImageView thumbImage;
        public ImageView replyUserIcon;
        public TextView notificationLineText;
        public TextView nameLineText;
        public TextView dateText;
        public FlexboxLayout spoilerFlexbox;
        public TextView spoilerText;
        public Button spoilerButton;
        public Button toggleNsfwButton;
        public TextView bodyText;
        public TextView favoriteSourceLineText;
        public ImageView retweetIcon;
        public ImageView retweetUserIcon;
        public TextView retweetFollowCountLineText;
        public ImageView photoImage1;
        public ImageView photoImage2;
        public ImageView photoImage3;
        public ImageView photoImage4;
        public ImageView photoImage5;
        public ImageView photoImage1VideoMark;
        public ImageView photoImage2VideoMark;
        public ImageView photoImage3VideoMark;
        public ImageView photoImage4VideoMark;
        public ImageView photoImage5VideoMark;
        public View divider;
        public final View pagerRefreshProgress;
        public final ImageView pagerMoreIcon;
        public final View linearlayoutForRTLine;
        public View statusAreaLeftTopSpace;
        public View statusAreaLeftBottomSpace;
        public View quoteAreaBorder;
        public TextView quoteNameLineText;
        public TextView quoteBodyText;
        public ImageView quotePhotoImage1;
        public ImageView quotePhotoImage1VideoMark;

        public ViewHolder(View view) {
            super(view);
            tweetSelectedMark = (ImageView) view.findViewById(R.id.tweet_select_mark);
            leftLabelColorIndicator = view.findViewById(R.id.left_label_color_indicator);
            dummySpacer = view.findViewById(R.id.dummy_spacer);
            thumbImage = (ImageView) view.findViewById(R.id.thumb_image);
            replyUserIcon = (ImageView) view.findViewById(R.id.reply_user_thumb_icon);
            notificationLineText = (TextView) view.findViewById(R.id.notification_line_text);
            nameLineText = (TextView) view.findViewById(R.id.name_line_text);
            dateText = (TextView) view.findViewById(R.id.date_text);
            spoilerFlexbox = (FlexboxLayout) view.findViewById(R.id.spoiler_flexbox);
            spoilerText = (TextView) view.findViewById(R.id.spoiler_text);
            spoilerButton = (Button) view.findViewById(R.id.spoiler_button);
            toggleNsfwButton = (Button) view.findViewById(R.id.toggle_nsfw_button);
            bodyText = (TextView) view.findViewById(R.id.body_text);
            favoriteSourceLineText = (TextView) view.findViewById(R.id.favorite_source_line_text);
            retweetIcon = (ImageView) view.findViewById(R.id.retweet_icon);
            retweetUserIcon = (ImageView) view.findViewById(R.id.retweet_user_icon);
            retweetFollowCountLineText = (TextView) view.findViewById(R.id.retweet_follow_count_line_text);
            photoImage1 = (ImageView) view.findViewById(R.id.photo_image1);
            photoImage2 = (ImageView) view.findViewById(R.id.photo_image2);
            photoImage3 = (ImageView) view.findViewById(R.id.photo_image3);
            photoImage4 = (ImageView) view.findViewById(R.id.photo_image4);
            photoImage5 = (ImageView) view.findViewById(R.id.photo_image5);
            photoImage1VideoMark = (ImageView) view.findViewById(R.id.photo_image1_video_mark);
            photoImage2VideoMark = (ImageView) view.findViewById(R.id.photo_image2_video_mark);
            photoImage3VideoMark = (ImageView) view.findViewById(R.id.photo_image3_video_mark);
            photoImage4VideoMark = (ImageView) view.findViewById(R.id.photo_image4_video_mark);
            photoImage5VideoMark = (ImageView) view.findViewById(R.id.photo_image5_video_mark);
            divider = view.findViewById(R.id.my_list_divider);
            pagerRefreshProgress = view.findViewById(R.id.pagerRefreshProgress);
            pagerMoreIcon = (ImageView) view.findViewById(R.id.pagerMoreIcon);
            linearlayoutForRTLine = view.findViewById(R.id.linearlayoutForRTLine);
            statusAreaLeftTopSpace = view.findViewById(R.id.status_area_left_top_space);
            statusAreaLeftBottomSpace = view.findViewById(R.id.status_area_left_bottom_space);
            quoteAreaBorder = view.findViewById(R.id.quote_area_border);
            quoteNameLineText = (TextView) view.findViewById(R.id.quote_name_line_text);
            quoteBodyText = (TextView) view.findViewById(R.id.quote_body_text);
            quotePhotoImage1 = (ImageView) view.findViewById(R.id.quote_photo_image1);
            quotePhotoImage1VideoMark = (ImageView) view.findViewById(R.id.quote_photo_image1_video_mark);
        }

        /**
         * Shows or hides every status-area view in one pass, and the quote area along with it. The
         * mode switchers and mute() depend on this to reset a recycled row.
         */
        private void _showStatusArea(boolean show) {
            final View[] views = {statusAreaLeftTopSpace, thumbImage, replyUserIcon, notificationLineText, nameLineText,
                    dateText, spoilerFlexbox, spoilerText, spoilerButton, toggleNsfwButton, bodyText, photoImage1,
                    photoImage1VideoMark, photoImage2, photoImage2VideoMark, photoImage3, photoImage3VideoMark,
                    photoImage4, photoImage4VideoMark, photoImage5, photoImage5VideoMark, favoriteSourceLineText,
                    linearlayoutForRTLine, statusAreaLeftBottomSpace};
            for (int i = 0; i < views.length; i++) {
                views[i].setVisibility(show ? View.VISIBLE : View.GONE);
            }
            _showQuoteArea(show);
        }

        public void _showQuoteArea(boolean show) {
            final View[] views = {quoteAreaBorder, quoteNameLineText, quoteBodyText, quotePhotoImage1,
                    quotePhotoImage1VideoMark};
            for (int i = 0; i < views.length; i++) {
                views[i].setVisibility(show ? View.VISIBLE : View.GONE);
            }
        }

        /**
         * Also hides the NSFW toggle, so callers that want the toggle have to make it visible
         * again afterwards, as the NSFW branches do.
         */
        public void hidePhotoArea() {
            toggleNsfwButton.setVisibility(View.GONE);
            photoImage1.setVisibility(View.GONE);
            photoImage2.setVisibility(View.GONE);
            photoImage3.setVisibility(View.GONE);
            photoImage4.setVisibility(View.GONE);
            photoImage5.setVisibility(View.GONE);
            photoImage1VideoMark.setVisibility(View.GONE);
            photoImage2VideoMark.setVisibility(View.GONE);
            photoImage3VideoMark.setVisibility(View.GONE);
            photoImage4VideoMark.setVisibility(View.GONE);
            photoImage5VideoMark.setVisibility(View.GONE);
        }

        /**
         * Hides every part of the row, including the divider and selection mark. Callers that
         * still want some view visible, such as the notification line, must show it again after
         * this call.
         */
        public void mute() {
            pagerMoreIcon.setVisibility(View.GONE);
            pagerRefreshProgress.setVisibility(View.GONE);
            tweetSelectedMark.setVisibility(View.GONE);
            _showStatusArea(false);
            leftLabelColorIndicator.setVisibility(View.GONE);
            dummySpacer.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        }

        /**
         * The two placeholder tags per index are distinct strings and never a real URL, so none of
         * them equals any URL of an earlier load.
         */
        public void setDummyUrlToPhotoImages() {
            photoImage1.setTag("dummy image url1");
            photoImage2.setTag("dummy image url2");
            photoImage3.setTag("dummy image url3");
            photoImage4.setTag("dummy image url4");
            photoImage5.setTag("dummy image url5");
            photoImage1VideoMark.setTag("dummy image url1");
            photoImage2VideoMark.setTag("dummy image url2");
            photoImage3VideoMark.setTag("dummy image url3");
            photoImage4VideoMark.setTag("dummy image url4");
            photoImage5VideoMark.setTag("dummy image url5");
        }

        public void setImageClickListener(View.OnClickListener listener) {
            thumbImage.setOnClickListener(listener);
            replyUserIcon.setOnClickListener(listener);
            photoImage1.setOnClickListener(listener);
            photoImage2.setOnClickListener(listener);
            photoImage3.setOnClickListener(listener);
            photoImage4.setOnClickListener(listener);
            photoImage5.setOnClickListener(listener);
            photoImage1VideoMark.setOnClickListener(listener);
            photoImage2VideoMark.setOnClickListener(listener);
            photoImage3VideoMark.setOnClickListener(listener);
            photoImage4VideoMark.setOnClickListener(listener);
            photoImage5VideoMark.setOnClickListener(listener);
        }

        /**
         * Only the avatar gets long-click handling among the child images. Other long presses are
         * handled by the row root's listener.
         */
        public void setImageLongClickListener(View.OnLongClickListener listener) {
            thumbImage.setOnLongClickListener(listener);
        }

        public void showAsDummySpacerMode() {
            pagerMoreIcon.setVisibility(View.GONE);
            pagerRefreshProgress.setVisibility(View.GONE);
            _showStatusArea(false);
            leftLabelColorIndicator.setVisibility(View.GONE);
            dummySpacer.setVisibility(View.VISIBLE);
        }

        /**
         * Both pager views are made visible here. onBindViewHolder then hides one of them
         * depending on whether the row is loading.
         */
        public void showAsPagerMode() {
            pagerMoreIcon.setVisibility(View.VISIBLE);
            pagerRefreshProgress.setVisibility(View.VISIBLE);
            _showStatusArea(false);
            leftLabelColorIndicator.setVisibility(View.GONE);
            dummySpacer.setVisibility(View.GONE);
        }

        public void showAsStatusMode() {
            pagerMoreIcon.setVisibility(View.GONE);
            pagerRefreshProgress.setVisibility(View.GONE);
            _showStatusArea(true);
            leftLabelColorIndicator.setVisibility(View.VISIBLE);
            dummySpacer.setVisibility(View.GONE);
        }
    }

}
