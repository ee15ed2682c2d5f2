package com.zenratia.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenratia.AppBase;
import com.zenratia.ImageCache;
import com.zenratia.R;
import com.zenratia.TPConfig;
import com.zenratia.ThemeColor;
import com.zenratia.ui.InscribeCutImageTaskForImageView;
import com.zenratia.ui.fragments.data.ListData;
import com.zenratia.util.TPUtil;
import com.miderix.mastodon4j.api.entity.Account;
import com.miderix.mastodon4j.api.entity.Status;

import java.util.LinkedList;

import jp.quasatro.util.MyLog;
import jp.quasatro.util.StringUtil;

/**
 * Static helpers shared by the list row adapters.
 */
public class MyRowAdapterUtil {

    /**
     * ImageView へキャッシュ済みの画像を設定する。正方形でない場合は切り出し済みの画像を使い、未作成なら切り出しを予約する。
     *
     * @param url the image url
     * @param imageView the image view
     * @param bitmap bitmap
     * @return the bitmap set to the view, or null if not set yet
     */
    public static Bitmap __prepareImageViewByCache(
            final String url,
            final ImageView imageView,
            final Bitmap bitmap) {

        // bitmap must not be null. Square images need no cut.
        if (bitmap.getWidth() == bitmap.getHeight()) {
            // 正方形なのでそのまま
            imageView.setImageBitmap(bitmap);
            imageView.setVisibility(View.VISIBLE);
            return bitmap;
        }


        // 切り出しロジックを適用

        // 内接する最大の正方形で切り出す
        Bitmap cacheBitmap = ImageCache.getImage(url + ":cut");
        // When the cut is missing, a background cut starts and the view stays blank and INVISIBLE.
        // The method returns null in that case.
        if (cacheBitmap == null) {
            // 切り出しを非同期で実行する
            InscribeCutImageTaskForImageView task = new InscribeCutImageTaskForImageView(url, imageView, bitmap);
            task.parallelExecute();

            imageView.setImageBitmap(null);
            imageView.setVisibility(View.INVISIBLE);
            return null;

        } else {
            // 切り出し済みの画像が保存されている
            imageView.setImageBitmap(cacheBitmap);
            imageView.setVisibility(View.VISIBLE);
            return cacheBitmap;
        }
    }

    /**
     * StateListDrawable を生成する
     *
     * @param baseColor base color
     * @param gradDelta bg gradation color delta
     */
    public static StateListDrawable createStateListDrawable(
            int baseColor,
            @SuppressWarnings("SameParameterValue") int gradDelta) {
        // StateListDrawable uses the first state set that matches. The empty set matches
        // everything, so it must be added after the three states above.
        StateListDrawable stateListDrawable = new StateListDrawable();

        // Selected, focused and pressed all share one color.
        final int focusedColor = -8138259;
        stateListDrawable.addState(
                new int[]{android.R.attr.state_selected},
                new ColorDrawable(focusedColor));
        stateListDrawable.addState(
                new int[]{android.R.attr.state_focused},
                new ColorDrawable(focusedColor));
        stateListDrawable.addState(
                new int[]{android.R.attr.state_pressed},
                new ColorDrawable(focusedColor));

        // A delta of 0 or 256 gives a flat fill.
        if (gradDelta == 256 || gradDelta == 0) {
            // グラデーション無し
            stateListDrawable.addState(
                    new int[]{},
                    new ColorDrawable(baseColor));

        } else {
            // グラデーション

            // 背景色
            stateListDrawable.addState(
                    new int[]{},

                    // 暗めにするときは数値がマイナスになる
                    new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                            new int[]{baseColor, makeBottomGradColor(baseColor, gradDelta)}));
        }

        return stateListDrawable;
    }

    /**
     * グラデーション下端の色を生成する
     *
     * @param color original base color
     * @param mergine delta added to each color channel
     * @return changed color
     */
    public static int makeBottomGradColor(int color, int mergine) {
        // 明るくする場合は正の値、暗めにするときは負の値
        int red = Color.red(color) + mergine;
        // Each channel is shifted by mergine and clamped to 0..255, and alpha is dropped. For
        // example, (200,100,10) with +80 becomes (255,180,90), and with -30 becomes (170,70,0).
        if (red > 255) {
            red = 255;
        } else if (red < 0) {
            red = 0;
        }

        int green = Color.green(color) + mergine;
        if (green > 255) {
            green = 255;
        } else if (green < 0) {
            green = 0;
        }

        int blue = Color.blue(color) + mergine;
        if (blue > 255) {
            blue = 255;
        } else if (blue < 0) {
            blue = 0;
        }

        return Color.rgb(red, green, blue);
    }

    /**
     * Twitter 検索URLを取得する
     *
     * @param hashtag the hashtag
     * @return URL
     */
    public static String createTwitterSearchUrl(String hashtag) {
        return "https://twitter.com/search?q=" + StringUtil.urlEncode(hashtag);
    }

    /**
     * Twitter ユーザーページURLを取得する
     *
     * @param screenName the screen name
     * @return URL
     */
    public static String createTwitterUserUrl(String screenName) {
        return "https://twitter.com/" + StringUtil.urlEncode(screenName);
    }

    /**
     * 目的の ID をもつ View を取得する
     *
     * @param view view inside list_row_root
     * @return root view, or null if not found
     */
    public static View findRootView(View view) {
        View parent = view;
        // The walk stops at list_row_root, or where the parent is no longer a View. The starting
        // view itself may be the root.
        while (parent.getId() != R.id.list_row_root && parent.getParent() != null && parent.getParent() instanceof View) {
            parent = (View) parent.getParent();
        }

        // Reaching the top without a match returns null.
        if (parent.getId() != R.id.list_row_root) {
            // 不正なケース
            return null;
        }

        return parent;
    }

    /**
     * 画像の縦横比にあわせて ImageView のサイズを調整する。
     *
     * @param imageView the image view
     * @param bitmap bitmap
     */
    public static void myAdjustImageSize(
            ImageView imageView, Bitmap bitmap) {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) imageView.getLayoutParams();

        final int oldW = lp.width;
        final int oldH = lp.height;

        if (bitmap != null) {
            // 高さを元画像の縦横比にあわせる
            final int imageW = bitmap.getWidth();
            final int imageH = bitmap.getHeight();
            // The layout side along the image's longer edge is kept, and the other side is scaled
            // with truncation. For example, width 200 and an image of 400x300 give height 150.
            // Height 200 and an image of 300x400 give width 150. lp must hold pixel sizes, not
            // MATCH_PARENT or WRAP_CONTENT.
            if (imageW >= imageH) {
                lp.height = lp.width * imageH / imageW;
            } else {
                lp.width = lp.height * imageW / imageH;
            }

            // 変化がなければ設定しない
            if (lp.width != oldW || lp.height != oldH) {
                MyLog.debugDetail(" adjust image size : [" + lp.width + "," + lp.height + "]" + ", [" + imageW + "," + imageH + "], old[" + oldW + "," + oldH + "]");
                imageView.setLayoutParams(lp);
            } else {
                MyLog.debugDetail(" adjust image size : [" + lp.width + "," + lp.height + "]" + ", [" + imageW + "," + imageH + "], not changed");
            }
        }
    }

    /**
     * set line spacing
     *
     * @param tv target text view
     */
    public static void setBodyTextLineSpacing(TextView tv) {
        // lineSpacing is a percentage, so 150 gives a 1.5 multiplier with no extra spacing added.
        // A value of 0 leaves the view's spacing as it is.
        if (TPConfig.lineSpacing != 0) {
            final float add;
            final float mult;
            add = 0;
            mult = TPConfig.lineSpacing / 100.0F;
            tv.setLineSpacing(add, mult);
        }
    }

    /**
     * ミュート対象のステータスかを判定する
     *
     * @param status tweet
     * @param myAccountId my account id
     * @return true if muted
     */
    public static boolean isMuteTweet(
            Status status, long myAccountId) {
        final Account account = status.getAccount();
        final long statusId = status.getId();

        // Only muted results are cached, so unmuted statuses are re-checked on every call. A
        // cached id returns true even for one's own status.
        if (AppBase.sMuteStatusIdCache.get(statusId) == null) {
            // ミュート設定の判定

            // 自分の発言はミュートしない
            if (account != null && account.getId() == myAccountId) {
                MyLog.debugDetail("do not mute cause it's my tweet");
                return false;
            }

            // A null account still goes through the mute checks.
            if (isMuteUser(account) || isMuteClientWord(status)) {
                // ユーザミュート or クライアント名ミュート

                // あとで同一ツイート判定に使うために ID をキャッシュする
                AppBase.sMuteStatusIdCache.put(statusId, true);

                MyLog.debugDetail("put mute cache[STATUS] [" + statusId + "]");
                return true;
            }

        } else {
            // ミュートキャッシュあり
            //
            // すでに判定済みのツイート ID なのでスキップ可能
            MyLog.debugDetail("mute by cache[STATUS][" + statusId + "]");
            return true;
        }

        return false;
    }

    /**
     * ミュートユーザー中を判定する
     *
     * @param account user account
     * @return true if muted
     */
    public static boolean isMuteUser(Account account) {
        // muteUsersSet holds the entries as typed, "@" + acct
        return account != null && TPConfig.muteUsersSet.contains("@" + account.getAcct());
    }

    /**
     * ミュートクライアント名またはミュートワードに該当するかを判定する
     *
     * @param status status
     * @return true if muted
     */
    public static boolean isMuteClientWord(Status status) {

        // ミュートクライアントに該当するものなら NG
        if (status.getApplication() != null) {
            String source = status.getApplication().getName();
            for (String muteClientMatch : TPConfig.muteClients) {
                // Client names match case-sensitively as substrings.
                if (source.contains(muteClientMatch)) {
                    return true;
                }
            }
        }

        // 本文でミュート
        {
            // 本文を取得する
            String text = TPUtil.getStatusTextWithExpandedURLs(status).toUpperCase();

            for (String muteWord : TPConfig.muteWords) {
                String muteWordUpper = muteWord.toUpperCase();
                if (text.contains(muteWordUpper)) {
                    return true;
                }

                // "#tag" also matches the full-width "＃TAG" form.
                if (muteWordUpper.startsWith("#")) {
                    if (text.contains("＃" + muteWordUpper.substring(1, muteWordUpper.length()))) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * プロフィールのキャッシュファイルを読み込む
     *
     * @param context context
     * @param accountId account id of the cache owner
     * @param id account id of the profile
     * @return loaded account, or null if no cache file
     */
    public static Account loadProfileCacheFile(
            Context context, long accountId, long id) {

        // This is the same "profile_<id>.json" name that ReplyUserInfoLoadTask writes. A parse
        // exception still logs in finally and then propagates.
        String json = TPUtil.loadAccountCacheFile(context, accountId, "profile_" + id + ".json");
        if (json != null) {
            try {
                // キャッシュ読み込み完了
                return AppBase.sGson.fromJson(json, Account.class);

            } finally {
                MyLog.debugDetail("loadProfileCacheFile: cache file loaded[" + id + "]");
            }
        }

        return null;
    }

    /**
     * 名前かアカウント名を取得する
     *
     * @param account user account
     * @return name or account
     */
    public static String getDisplayNameOrAcct(Account account) {
        if (account == null) {
            return "";
        }

        // getDisplayName must not be null. An empty display name falls back to acct.
        if (account.getDisplayName().length() >= 1) {
            return account.getDisplayName();
        } else {
            return account.getAcct();
        }
    }

    /**
     * set divider visibility
     *
     * @param divider target view
     * @param position current position
     * @param item target item
     * @param listData target data
     */
    static public void prepareDivider(
            View divider, int position, ListData item,
            LinkedList<ListData> listData) {
        // The divider is hidden on the last real row before a trailing DUMMY_SPACER and on the
        // spacer itself. For example, with size 10, rows 8 and 9 lose it when row 9 is the spacer.
        if (position == listData.size() - 2 && listData.get(position + 1).type == ListData.Type.DUMMY_SPACER
                || position == listData.size() - 1 && item.type == ListData.Type.DUMMY_SPACER) {
            // 最下部のダミースペースなので隠す
            divider.setVisibility(View.INVISIBLE);

        } else {
            // 上記以外
            divider.setVisibility(View.VISIBLE);
            // The color is reapplied on every bind because the views are recycled.
            divider.setBackgroundColor(ThemeColor.listDividerColor);
        }
    }
}
