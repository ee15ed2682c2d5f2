/*
 * Shows one Mastodon account's profile in a pane: header and icon images, display name, handle,
 * note, link, counts, join date, follow controls and an edit button for the tab's own account.
 * onActivityCreated first looks up the account in AppBase.sUserCacheByAccountId by the pane's
 * TARGET_ACCOUNT_ID and draws at once. If nothing was found, it starts a ProfileCacheFileLoadTask.
 * Reloading runs a ProfileLoadTask, kept in mCurrentTask so the update button can drop it again.
 * doRender rebuilds every view from whatever mLoadedAccount and mRelationship hold when it runs,
 * so any code that changes them needs a later doRender to show the change. The image getter's
 * callback also calls doRender. Follow and unfollow go through a confirm dialog to
 * FollowOrUnfollowTaskForProfileFragment, and a returning profile edit triggers a reload.
 */
package com.zenratia.ui.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.zenratia.AppBase;
import com.zenratia.ZenraTiaBase;
import com.zenratia.MenuAction;
import com.zenratia.MyToolbarListener;
import com.zenratia.PaneInfo;
import com.zenratia.R;
import com.zenratia.TPConfig;
import com.zenratia.ThemeColor;
import com.zenratia.ui.ImageLoadTaskForListView;
import com.zenratia.ui.ImageViewerActivity;
import com.zenratia.ui.MyImageGetterBase;
import com.zenratia.ui.ProfileEditActivity;
import com.zenratia.ui.adapter.StatusFormatter;
import com.zenratia.ui.fragments.task.FollowOrUnfollowTaskForProfileFragment;
import com.zenratia.ui.fragments.task.ProfileBackgroundImageLoadTask;
import com.zenratia.ui.fragments.task.ProfileCacheFileLoadTask;
import com.zenratia.ui.fragments.task.ProfileLoadTask;
import com.zenratia.util.ProfileImageUtil;
import com.zenratia.util.TPUtil;
import com.miderix.mastodon4j.api.entity.Account;
import com.miderix.mastodon4j.api.entity.Relationship;

import jp.quasatro.ui.MyAlertDialog;
import jp.quasatro.util.MyLog;

public class ProfileFragment extends MyFragment
        implements MyToolbarListener {

    /**
     * Account being shown; null until something is loaded, and while null doRender hides every
     * account-dependent view and the click listeners do nothing. It is public, so the tasks built
     * with this fragment can reach it.
     */
    public Account mLoadedAccount = null;

    // フォローされているか, フォローしているかの情報
    public Relationship mRelationship = null;

    /**
     * Created in onCreate and set to null in onDestroy; used to draw images in the display name
     * and the note, and its onAfterLoaded override calls doRender so a newly loaded image appears.
     */
    public MyImageGetterBase mImageGetter = null;

    /**
     * Static flag read by onActivityResult: when true, a return from the profile editor reloads
     * even without RESULT_OK. Nothing in this class sets it or resets it.
     */
    public static boolean sProfileImageUpdated = false;

    // コマンドコード
    public static final int REQUEST_PROFILE_EDIT = 0;
    /**
     * Request codes for results coming back to this fragment; onActivityResult here acts on
     * REQUEST_PROFILE_EDIT only.
     */
    public static final int REQUEST_SEND_MESSAGE = 1;
    public static final int REQUEST_REPLY = 2;

    /**
     * Prefix of the relationship cache filename, e.g. account id 42 gives "relationship_42.json".
     */
    public static final String RELATIONSHIP_JSON_BASE = "relationship_";

    /**
     * Parses the account's HTML note with the given image getter and trims trailing whitespace, so
     * the text ends at its last visible character. It then hands the result to StatusFormatter to
     * set it on the view with emoji spans for the given instance. Static, so it needs no fragment
     * instance.
     */
    public static void setDescriptionWithExpandedUrlsAndMentions(TextView textView, Account account, Html.ImageGetter imageGetter, String instance) {

        final Spanned spanned = TPUtil.fromHtmlCompat(account.getNote(), imageGetter);
        SpannableStringBuilder ssb = new SpannableStringBuilder(TPUtil.trimTrailingWhitespace(spanned));

        StatusFormatter.setTextWithEmojiSpans(textView, ssb, imageGetter, instance);
    }

    @Override
    public int getUnreadCount() {
        // This pane keeps no unread items and returns -1 rather than a count.
        return -1;
    }

    @Override
    public void onAfterCommonUserActionTask(MenuAction menuAction) {
        // After a block the profile and follow state may have changed, so the account is fetched
        // again; other menu actions leave the pane as it is.
        if (menuAction == MenuAction.BlockUser) {
            // reload
            doReload();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_PROFILE_EDIT) {
            // Reload when the editor reports success, or when sProfileImageUpdated is set, so an
            // image change also shows after the editor was left another way.
            if (resultCode == Activity.RESULT_OK || sProfileImageUpdated) {
                doReload();
            }
        }
    }

    @Override
    public void onActivatedOnViewPager() {
        // ツールバーを表示する
        getZenraTiaActivity().showAppBarLayoutToolbar(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        MyLog.b("ProfileFragment.onActivityCreated");


        // Seed from the in-memory user cache only when nothing is loaded yet. A missing
        // TARGET_ACCOUNT_ID yields -1, which skips the lookup, and a cache miss leaves the field
        // null.
        if (mLoadedAccount == null) {
            // ユーザキャッシュから検索する
            long accountId = mPaneInfo.getParamAsLong("TARGET_ACCOUNT_ID", -1);
            if (accountId != -1) {
                Account account = AppBase.sUserCacheByAccountId.get(accountId);
                if (account != null) {
                    mLoadedAccount = account;
                }

            }
        }


        // 最初に描画する
        {
            // Draw straight away, even with a null account, so the view shows its empty state. The
            // on-disk cache is read only when the in-memory cache gave nothing.
            Account status = mLoadedAccount;
            doRender();

            // 未取得であればキャッシュファイルから読み込む
            if (status == null) {
                new ProfileCacheFileLoadTask(this, getActivity(), mPaneInfo).parallelExecute();
            }
        }


        // Startup timing log: MyLog.p gets the start time AppBase.sStartedAt along with a message
        // holding an "{elapsed}" marker and this pane's position in the view pager.
        MyLog.p("startupseq[{elapsed}ms] " + "ProfileFragment.onActivityCreated done ["
                + mPositionInViewPager + "]", AppBase.sStartedAt);
    }

    @Override
    public void onDestroy() {
        // Drop the image getter before the base class tears down. A late onAfterLoaded still
        // reaches doRender, which returns early once getView() is null.
        mImageGetter = null;
        super.onDestroy();
    }

    /**
     * Called from doRender on each render with a non-empty header URL; the task gets the root view
     * and loads the image in parallel.
     */
    private void setupBackgroundImage(View rootView, String url) {

        // バックグランド画像セット
        new ProfileBackgroundImageLoadTask(this, url, rootView)
                .parallelExecute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        MyLog.d("start");

        // create view
        View rootView = inflater.inflate(R.layout.fragment_profile, container, false);

        // アイコン画像: タップで画像表示(拡大)の指定
        {
            // The listener reads mLoadedAccount at tap time, not when the view is created, so it
            // opens the latest loaded account's icon. The URL is chosen by ProfileImageUtil for
            // this tab's instance; taps before any account is loaded do nothing.
            final ImageView iconView = (ImageView) rootView
                    .findViewById(R.id.usericon_image_view);
            if (iconView != null) {
                iconView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Account account = mLoadedAccount;
                        if (account != null) {
                            String targetImageUrl = ProfileImageUtil.getProfileImage(account, getTabAccountInstance());
                            Intent intent = ImageViewerActivity.createIntent(getActivity(), targetImageUrl);
                            startActivity(intent);
                        }
                    }
                });
            }
        }

        // 背景画像: タップで画像表示(拡大)の指定
        {
            final ImageView bgImgView = (ImageView) rootView
                    .findViewById(R.id.background_image_view);
            if (bgImgView != null) {
                bgImgView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Account account = mLoadedAccount;
                        if (account != null) {
                            String targetImageUrl = account.getHeader();
                            // An empty header URL means the account has no header image, so there
                            // is nothing to open.
                            if (targetImageUrl.length() >= 1) {
                                // start ImageViewer
                                Intent intent = ImageViewerActivity.createIntent(getActivity(), targetImageUrl);
                                startActivity(intent);
                            }
                        }
                    }
                });
            }
        }

        MyLog.p("startupseq[{elapsed}ms] " + "ProfileFragment.onCreateView done ["
                + mPositionInViewPager + "]", AppBase.sStartedAt);

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MyLog.d("start");

        // ImageGetterを生成する
        mImageGetter = new MyImageGetterBase(getActivity()) {

            @Override
            public void onAfterLoaded(Bitmap bitmap) {
                MyLog.d("onAfterLoaded, result[" + (bitmap != null ? "OK" : null) + "]");
                if (bitmap != null) {
                    // 再描画
                    doRender();
                }
            }
        };

        // Lets the fragment take part in the options menu; onOptionsItemSelected below only defers
        // to the base class.
        setHasOptionsMenu(true);

        MyLog.p("startupseq[{elapsed}ms] " + "ProfileFragment.onCreate done ["
                + mPositionInViewPager + "]", AppBase.sStartedAt);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * The notification, search, scroll and long-click toolbar callbacks do nothing here and return
     * false; only a plain click on the update button is acted on.
     */
    @Override
    public boolean onClickToolbarNotificationButton() {
        return false;
    }

    @Override
    public boolean onLongClickToolbarSearchButton() {
        return false;
    }

    @Override
    public boolean onClickToolbarSearchButton() {
        return false;
    }

    @Override
    public boolean onLongClickToolbarUpdateButton() {
        return false;
    }

    /**
     * The update button toggles: with a task in mCurrentTask it cancels, otherwise it reloads. In
     * both cases it reports the click as handled.
     */
    @Override
    public boolean onClickToolbarUpdateButton() {
        // reload or stop task
        if (mCurrentTask != null) {
            doCancelTask();
        } else {
            doReload();
        }
        return true;
    }

    @Override
    public boolean onClickToolbarScrollToTopButton() {
        return false;
    }

    @Override
    public boolean onClickToolbarScrollToBottomButton() {
        return false;
    }

    /**
     * Builds the cache name from TARGET_ACCOUNT_ID, falling back to the tab's own user id. E.g.
     * with the param absent and a tab user id of 7 the result is "profile_7.json". A null PaneInfo
     * gives null.
     */
    public String getProfileCacheFilename(PaneInfo pi) {
        if (pi == null) {
            return null;
        }

        long userId = pi.getParamAsLong("TARGET_ACCOUNT_ID", -1);
        if (userId == -1) {
            userId = getTabAccountUserId();
        }
        return "profile_" + userId + ".json";
    }

    /**
     * Unlike the profile name there is no fallback: an absent TARGET_ACCOUNT_ID gives
     * "relationship_-1.json"; a null PaneInfo gives null.
     */
    public String getRelationshipCacheFilename(PaneInfo pi) {
        if (pi == null) {
            return null;
        }

        long userId = pi.getParamAsLong("TARGET_ACCOUNT_ID", -1);
        return RELATIONSHIP_JSON_BASE + userId + ".json";
    }

    /**
     * Cancelling only clears mCurrentTask, so the update button goes back to reloading, and asks
     * the activity to redraw its toolbars; nothing here calls into the task object itself. With no
     * current task it returns at once.
     */
    public void doCancelTask() {
        if (mCurrentTask == null) {
            return;
        }

        mCurrentTask = null;

        getZenraTiaActivity().myUpdateToolbars();
    }

    public void doReload() {
        MyLog.b("ProfileFragment.doReload");

        // リロード
        SharedPreferences pref = TPConfig.getSharedPreferences(getActivity());
        // Reload only when a Mastodon access token string is stored in the preferences. Otherwise
        // nothing starts and mCurrentTask keeps its old value.
        if (pref != null && pref.getString("MastodonAccessToken", null) != null) {

            String filename = getProfileCacheFilename(mPaneInfo);

            ProfileLoadTask task = new ProfileLoadTask(this, filename);
            task.parallelExecute();
            // Kept so onClickToolbarUpdateButton and doCancelTask can tell that a load is running.
            mCurrentTask = task;
        }
    }

    public Account getAccount() {
        return mLoadedAccount;
    }

    public void doRender() {
        MyLog.d("start");

        // Before onCreateView or after the view is destroyed there is nothing to draw, so the call
        // returns without touching any state.
        final View view = getView();
        if (view == null) {
            MyLog.b("no view");
            return;
        }

        // アカウント情報
        final Account a = mLoadedAccount;


        // 背景画像
        final ImageView backgroundImageView = (ImageView) view.findViewById(R.id.background_image_view);
        // Header image: a non-empty URL starts the background load task; an empty URL or no
        // account hides the image view.
        if (a != null) {
            String url = a.getHeader();
            MyLog.d("header[" + url + "]");
            if (url.length() >= 1) {
                setupBackgroundImage(view, url);
            } else {
                backgroundImageView.setVisibility(View.GONE);
            }
        } else {
            backgroundImageView.setVisibility(View.GONE);
        }


        // アイコン表示
        ImageView iconImageView = (ImageView) view.findViewById(R.id.usericon_image_view);
        if (a == null) {
            // 非表示にする
            iconImageView.setVisibility(View.INVISIBLE);
        } else {
            // The icon view's tag holds the URL last requested for it. The same URL is not loaded
            // again, so re-renders, such as those after each emoji image arrives, don't start a
            // new icon load.
            String url = ProfileImageUtil.getProfileImage(a, getTabAccountInstance());

            // check tag
            final Object iconTag = iconImageView.getTag();
            if (iconTag != null && url != null && url.equals(iconTag)) {
                MyLog.b("\u30a2\u30a4\u30b3\u30f3\u8868\u793a\u30b9\u30ad\u30c3\u30d7");
            } else {
                iconImageView.setTag(url);

                // icon
                try {
                    // Any error while creating or starting the icon load is logged and swallowed,
                    // so the rest of the profile still renders.
                    ImageLoadTaskForListView task = new ImageLoadTaskForListView(getActivity(), iconImageView, url, 0, 100);
                    task.setPerfLogEventTitle("ImageLoadTask ProfileFragment");
                    task.parallelExecute();
                } catch (Throwable e) {
                    MyLog.i(e);
                }
            }
        }

        // テーマカラーを取得する
        int textColor = ThemeColor.isLightTheme(TPConfig.theme) ? Color.BLACK : Color.WHITE;
        int shadowColor = ThemeColor.isLightTheme(TPConfig.theme) ? 0xfffcfcfc : 0xff0a0c0d;


        // フォローされています TextView
        // フォロー・フォロー解除 Button
        // RT表示設定 Button
        final TextView followedTextView = (TextView) view.findViewById(R.id.followed_text);
        final Button followUnfollowButton = (Button) view.findViewById(R.id.follow_button);
        final Button showHideRetweetButton = (Button) view.findViewById(R.id.show_hide_retweet_button);

        String targetScreenName = mPaneInfo.getParam("SCREEN_NAME");
        // Follow controls are hidden when no SCREEN_NAME param is set, when it equals the tab's
        // own screen name, or before a relationship is known. The "followed" label shows only if
        // the target follows this account.
        if (targetScreenName == null || targetScreenName.equals(getTabAccountScreenName()) || mRelationship == null) {
            followedTextView.setVisibility(View.GONE);
            followUnfollowButton.setVisibility(View.GONE);
        } else {
            followedTextView.setVisibility(mRelationship.isFollowedBy() ? View.VISIBLE : View.GONE);
            AppBase.setAppTypeface(followedTextView);
            followedTextView.setTextColor(textColor);
            followedTextView.setShadowLayer(2, 2, 2, shadowColor);

            // フォロー・フォロー解除 は自分以外のユーザの場合に表示する
            followUnfollowButton.setVisibility(View.VISIBLE);
            // Button text shows the current state, "following" or "follow", and a tap goes through
            // the confirm dialog instead of acting at once.
            followUnfollowButton.setText(mRelationship.isFollowing() ? R.string.following : R.string.follow);
            followUnfollowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // フォロー、フォロー解除
                    showFollowOrUnfollowConfirmDialog();
                }
            });
        }
        // The boost display button is hidden in every case, whatever the relationship.
        showHideRetweetButton.setVisibility(View.GONE);

        // Instance name handed to StatusFormatter for emoji spans in the name and note.
        String baseUrl = TPUtil.getCurrentInstanceName(getActivity(), this);

        // 名前表示
        final TextView nameTextView = (TextView) view.findViewById(R.id.name_text);
        nameTextView.setVisibility(a == null ? View.GONE : View.VISIBLE);
        if (a != null) {
            StatusFormatter.setTextWithEmojiSpans(nameTextView, a.getDisplayName(), mImageGetter, baseUrl);
            AppBase.setAppTypeface(nameTextView);
            nameTextView.setTextColor(textColor);
            nameTextView.setShadowLayer(2, 2, 2, shadowColor);
        }

        // 相互フォロー等のアイコンは表示しない
        final ImageView mutualIcon = (ImageView) view.findViewById(R.id.mutual_icon);
        mutualIcon.setVisibility(View.GONE);

        final ImageView protectedIcon = (ImageView) view.findViewById(R.id.protected_icon);
        protectedIcon.setVisibility(View.GONE);

        final ImageView verifiedIcon = (ImageView) view.findViewById(R.id.verified_icon);
        verifiedIcon.setVisibility(View.GONE);

        final TextView screenNameTextView = (TextView) view.findViewById(R.id.screen_name_text);
        screenNameTextView.setVisibility(a == null ? View.GONE : View.VISIBLE);
        if (a != null) {
            // Handle shown as "@" plus acct, e.g. acct "user@host" gives "@user@host".
            screenNameTextView.setText("@" + a.getAcct());
            AppBase.setAppTypeface(screenNameTextView);
            screenNameTextView.setTextColor(textColor);
            screenNameTextView.setShadowLayer(2, 2, 2, shadowColor);
        }

        // 自己紹介表示
        final TextView descriptionTextView = (TextView) view.findViewById(R.id.description_text);
        descriptionTextView.setVisibility(a == null ? View.GONE : View.VISIBLE);
        if (a != null) {
            // The note gets a link movement method so links in it can be tapped. A long press
            // copies the raw HTML note of the account captured by this render, not the displayed
            // text.
            setDescriptionWithExpandedUrlsAndMentions(descriptionTextView, a, mImageGetter, baseUrl);
            descriptionTextView.setMovementMethod(MyLinkMovementMethod.getInstance());
            AppBase.setAppTypeface(descriptionTextView);
            descriptionTextView.setTextColor(textColor);
            descriptionTextView.setShadowLayer(2, 2, 2, shadowColor);

            // ロングクリックでコピーする
            descriptionTextView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    TPUtil.setTextToClipboard(getActivity(), a.getNote());
                    Toast.makeText(getActivity(), R.string.browser_url_confirm_copied, Toast.LENGTH_SHORT).show();
                    return true;
                }
            });
        }

        // ロケーション表示
        final TextView locationTextView = (TextView) view.findViewById(R.id.location_text);
        // Mastodon にこの情報はない
        locationTextView.setVisibility(View.GONE);

        final TextView urlTextView = (TextView) view.findViewById(R.id.url_text);
        urlTextView.setVisibility(a == null ? View.GONE : View.VISIBLE);
        if (a != null) {
            urlTextView.setText(a.getUrl());
            AppBase.setAppTypeface(urlTextView);
            urlTextView.setTextColor(textColor);
            urlTextView.setShadowLayer(2, 2, 2, shadowColor);
            urlTextView.setMovementMethod(MyLinkMovementMethod.getInstance());
        }

        // Count numbers and captions take their colours from a state list, not the theme colours.
        // The captions stay visible and clickable even when no account is loaded.
        ColorStateList statesList = getResources().getColorStateList(R.color.profile_button_text);
        final TextView tweetCountTextView = (TextView) view.findViewById(R.id.tweet_count_text);
        tweetCountTextView.setVisibility(a == null ? View.GONE : View.VISIBLE);
        if (a != null) {
            tweetCountTextView.setText(TPUtil.getCountText(a.getStatusesCount()));
            AppBase.setAppTypeface(tweetCountTextView);
        }
        // ステータスの色
        tweetCountTextView.setTextColor(statesList);
        final TextView tweetCountCaptionTextView = (TextView) view.findViewById(R.id.tweet_count_caption_text);
        tweetCountCaptionTextView.setTextColor(statesList);
        AppBase.setAppTypeface(tweetCountCaptionTextView);

        // 下部メニュー TOOT へ行くためのボタンを有効にする
        View.OnClickListener onClickListenerToStatuses = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ZenraTiaBase activity = getZenraTiaActivity();
                if (activity == null) {
                    return;
                }

                activity.moveToTweetPage();
            }
        };
        view.findViewById(R.id.tweet_count_linear_layout).setOnClickListener(onClickListenerToStatuses);
        tweetCountTextView.setOnClickListener(onClickListenerToStatuses);
        tweetCountCaptionTextView.setOnClickListener(onClickListenerToStatuses);

        // フォロー数
        TextView followingCountTextView = (TextView) view.findViewById(R.id.following_count_text);
        followingCountTextView.setVisibility(a == null ? View.GONE : View.VISIBLE);
        if (a != null) {
            followingCountTextView.setText(TPUtil.getCountText(a.getFollowingCount()));
            AppBase.setAppTypeface(followingCountTextView);
        }
        // ステータスの色
        followingCountTextView.setTextColor(statesList);
        final TextView followingCountCaptionTextView = (TextView) view.findViewById(R.id.following_count_caption_text);
        followingCountCaptionTextView.setTextColor(statesList);
        AppBase.setAppTypeface(followingCountCaptionTextView);

        // 下部メニュー フォロー へ行くためのボタンを有効にする
        View.OnClickListener onClickListenerToFollowing = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the account captured by this render; the extras carry its acct and id, so
                // the opened screen lists that account's follows, not the tab account's.
                if (a == null) {
                    return;
                }

                // FFのフォロータブを表示
                Intent detailIntent = ZenraTiaBase.createIntent(getActivity(), 3, mPaneInfo.getAccountId());
                detailIntent.putExtra("TARGET_DATA", a.getAcct());
                detailIntent.putExtra("TARGET_ACCOUNT_ID", a.getId());
                startActivity(detailIntent);
            }
        };
        view.findViewById(R.id.following_count_linear_layout).setOnClickListener(onClickListenerToFollowing);
        followingCountTextView.setOnClickListener(onClickListenerToFollowing);
        followingCountCaptionTextView.setOnClickListener(onClickListenerToFollowing);

        // フォロワー数
        TextView followerCountTextView = (TextView) view.findViewById(R.id.follower_count_text);
        followerCountTextView.setVisibility(a == null ? View.GONE : View.VISIBLE);
        if (a != null) {
            followerCountTextView.setText(TPUtil.getCountText(a.getFollowersCount()));
            AppBase.setAppTypeface(followerCountTextView);
        }
        // ステータスの色
        followerCountTextView.setTextColor(statesList);
        final TextView followerCountCaptionTextView = (TextView) view.findViewById(R.id.follower_count_caption_text);
        followerCountCaptionTextView.setTextColor(statesList);
        AppBase.setAppTypeface(followerCountCaptionTextView);

        // 下部メニュー フォロワー へ行くためのボタンを有効にする
        View.OnClickListener onClickListenerToFollowers = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same as the following listener, but for the followers list; does nothing when no
                // account was loaded at render time.
                if (a == null) {
                    return;
                }

                // FFのフォロワータブを表示
                Intent detailIntent = ZenraTiaBase.createIntent(getActivity(), 4, mPaneInfo.getAccountId());
                detailIntent.putExtra("TARGET_DATA", a.getAcct());
                detailIntent.putExtra("TARGET_ACCOUNT_ID", a.getId());
                startActivity(detailIntent);
            }
        };
        view.findViewById(R.id.follower_count_linear_layout).setOnClickListener(onClickListenerToFollowers);
        followerCountTextView.setOnClickListener(onClickListenerToFollowers);
        followerCountCaptionTextView.setOnClickListener(onClickListenerToFollowers);


        {
            // アカウント作成日
            TextView createdDateTextView = (TextView) view.findViewById(R.id.created_date_text);
            createdDateTextView.setVisibility(a == null ? View.GONE : View.VISIBLE);
            if (a != null) {

                // Join date shown as "since: " followed by TPUtil's formatting of the account's
                // creation date.
                String dateText = "since: " + TPUtil.myFormatDateText2(getActivity(), a.getCreatedAt()) + "";
                createdDateTextView.setText(dateText);
                createdDateTextView.setTextColor(ThemeColor.dateTextColor);
            }
        }

        {
            // 自分のプロフィールなら編集ボタンを表示する
            final Button profileEditButton = (Button) view.findViewById(R.id.profile_edit_button);
            // The edit button shows only when the loaded account's id equals the tab's own user
            // id. The click passes the tab account id and the account serialised with Gson, and
            // the result returns to onActivityResult as REQUEST_PROFILE_EDIT.
            profileEditButton.setVisibility(a != null && a.getId() == getTabAccountUserId() ? View.VISIBLE : View.GONE);
            profileEditButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), ProfileEditActivity.class);
                    intent.putExtra("ACCOUNT_ID", mTabAccountId);
                    intent.putExtra("ACCOUNT_JSON", AppBase.sGson.toJson(a));
                    startActivityForResult(intent, REQUEST_PROFILE_EDIT);
                }
            });

            // いらない要素を消す
            ((Button) view.findViewById(R.id.send_mention_button))
                    .setVisibility(View.GONE);
            ((Button) view.findViewById(R.id.send_dm_button))
                    .setVisibility(View.GONE);
            ((Button) view.findViewById(R.id.user_reply_search_button))
                    .setVisibility(View.GONE);
            ((Button) view.findViewById(R.id.show_image_timeline_button))
                    .setVisibility(View.GONE);
            ((Button) view.findViewById(R.id.add_to_list_button))
                    .setVisibility(View.GONE);
            ((Button) view.findViewById(R.id.mute_button))
                    .setVisibility(View.GONE);
            ((Button) view.findViewById(R.id.block_spam_button))
                    .setVisibility(View.GONE);
        }
    }

    public void loadRelationshipFromCacheFile() {
    }

    /**
     * Logs the given filename and returns; mRelationship is left unchanged.
     */
    public void loadRelationshipFromCacheFile(String filename) {
        MyLog.d("start[" + filename + "]");
    }

    public void showFollowOrUnfollowConfirmDialog() {
        if (mRelationship == null) {
            return;
        }

        final FragmentActivity activity = getActivity();
        final MyAlertDialog.Builder builder = new MyAlertDialog.Builder(activity);
        if (mRelationship.isFollowing()) {
            builder.setTitle(R.string.unfollow_confirm_title);
            String msg = getString(
                    R.string.unfollow_confirm_message,
                    mLoadedAccount.getDisplayName() + "(@" + mLoadedAccount.getAcct() + ")");
            builder.setMessage(msg);
        } else {
            builder.setTitle(R.string.follow_confirm_title);
            String msg = getString(
                    R.string.follow_confirm_message,
                    mLoadedAccount.getDisplayName() + "(@" + mLoadedAccount.getAcct() + ")");
            builder.setMessage(msg);
        }

        builder.setPositiveButton(R.string.common_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new FollowOrUnfollowTaskForProfileFragment(ProfileFragment.this).parallelExecute();
                    }
                });
        builder.setNegativeButton(R.string.common_cancel, null);
        builder.create().show();
    }
}
