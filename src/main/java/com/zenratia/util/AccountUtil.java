/*
 * Resolves accounts and builds Mastodon clients from stored config. Account ids use -1 to mean
 * none. getMainAccountId returns -1 when there are no preferences or no stored id.
 * getTabAccountIdOrMainAccountId falls back to the main id when the pane has -1. getMastodonClient
 * maps -1 to the default account's client. Other ids are looked up among the registered accounts,
 * and each client is built on the shared OkHttp builder.
 */
package com.zenratia.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenratia.AccountConfig;
import com.zenratia.AppBase;
import com.zenratia.PaneInfo;
import com.zenratia.TPAccount;
import com.zenratia.TPConfig;
import com.miderix.mastodon4j.MastodonClient;

import jp.quasatro.util.MyLog;

public class AccountUtil {

    /**
     * Mastodonデフォルトアカウント取得.
     *
     * @param context コンテキスト.
     * @return Mastodonインスタンス.
     */
    public static MastodonClient getMastodonInstance(Context context) {
        // Returns null when the stored default account has no instance name.
        TPAccount account = AccountConfig.getAccountFromPreferences(TPConfig.getSharedPreferences(context));
        if (account.instanceName == null) {
            // インスタンス未設定
            return null;
        }

        return getMastodonInstance(context, account);
    }

    /**
     * アカウント別のMastodonインスタンスの取得
     */
    public static MastodonClient getMastodonInstance(Context context, TPAccount account) {

        if (account == null) {
            return getMastodonInstance(context);
        }

        // 共有ビルダーに前回設定された内容をクリアする
        AppBase.sOkHttpClientBuilder.networkInterceptors().clear();

        return new MastodonClient.Builder(account.instanceName, AppBase.sOkHttpClientBuilder, AppBase.sGson)
                .accessToken(account.accessToken)
                .build();
    }



    /**
     * 登録済みアカウントからuserIdに一致するアカウントを取得する
     *
     * @param userId アカウントのユーザーID
     * @return TPAccount インスタンス (null なら見つからなかった)
     */
    public static TPAccount getAccountByUserId(Context context, long userId) {
        // Linear scan; the first account with a matching userId wins.
        for (TPAccount a : AccountConfig.getAccountsShared(context)) {
            if (a.userId == userId) {
                MyLog.d("getAccountByUserId: found[" + a.displayName + "]");
                return a;
            }
        }

        // アカウントが見つからなかった
        return null;
    }

    public static long getTabAccountIdOrMainAccountId(Context context, PaneInfo pane) {
        // A null pane and a pane account id of -1 both fall back to the main account.
        if (pane != null) {
            final long userId = pane.getAccountId();

            // タブ設定に明示的に指定されているアカウントIDを返す
            if (userId != -1) {
                return userId;
            }
        }

        // 指定なし → メインアカウント情報を返す
        return getMainAccountId(context);
    }

    /**
     * デフォルト（メイン）アカウントのID取得
     *
     * @param context Context
     * @return アカウントID
     */
    public static long getMainAccountId(Context context) {
        return getMainAccountId(TPConfig.getSharedPreferences(context));
    }

    public static long getMainAccountId(SharedPreferences pref) {
        // Yields -1 when preferences are null or hold no stored id.
        return pref != null ?
                pref.getLong("MastodonUserId", -1) :
                -1;
    }

    public static MastodonClient getMastodonClient(Context context, long userId) {
        if (userId == -1) {
            // デフォルトインスタンスを返す
            MyLog.d("default");
            return AccountUtil.getMastodonInstance(context);
        }

        // 指定したIDのアカウントの Mastodonインスタンスを返す
        TPAccount acc = AccountUtil.getAccountByUserId(context, userId);
        // An id not among the registered accounts gives a null client, so callers must check for
        // null.
        if (acc == null) {
            MyLog.j("指定されたアカウントがありませんでした[" + userId + "]");
            return null;
        }

        MyLog.d("[@" + acc.displayName + "@" + acc.instanceName + "][" + userId + "]");
        return AccountUtil.getMastodonInstance(context, acc);
    }


}
