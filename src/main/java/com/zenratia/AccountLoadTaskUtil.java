/*
 * Loads a user's profile icon as a square Drawable of a requested dp size, together with the
 * Account it belongs to. The Account comes from a JSON cache file first and otherwise from the
 * server, whose reply is dumped into that file. The icon bitmap is looked up in three tiers: the
 * in-memory ImageCache, then a local image file, then a network download that is also saved to
 * file. Whichever tier runs after a memory miss also fills ImageCache. Failures on the icon path
 * end in a null return instead of an exception.
 */
package com.zenratia;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.google.android.gms.common.util.DeviceProperties;
import com.zenratia.ui.ImageLoadTaskDelegate;
import com.zenratia.util.ProfileImageUtil;
import com.zenratia.util.TPUtil;
import com.miderix.mastodon4j.MastodonClient;
import com.miderix.mastodon4j.MastodonRequest;
import com.miderix.mastodon4j.api.entity.Account;
import com.miderix.mastodon4j.api.exception.Mastodon4jRequestException;
import com.miderix.mastodon4j.api.method.Accounts;

import java.io.File;

import jp.quasatro.util.MyLog;
import jp.quasatro.util.TkUtil;

public class AccountLoadTaskUtil {

    /**
     * プロフィールアイコンのロード.
     *
     * <p>
     *     ネットワークから取得する前にコールバック実行。
     *     結果が取れない場合 null
     * </p>
     */
    public static Drawable loadMastodonAccountIconDrawable(
            final Context context,
            final MastodonClient client,
            final long userId,
            final int sizeDp,
            final Runnable callback) {

        // Get account
        Account account = loadMastodonAccountUser(context, client, userId);
        // Without an account there is no image URL, so there is nothing to load.
        if (account == null) {
            MyLog.w("no account");
            return null;
        }

        try {
            //----------------------------------------------------------
            // ImageCache からのロードを試行
            //----------------------------------------------------------
            final Bitmap originalBitmap;
            // The URL serves both as the ImageCache key and as the source of the local file path.
            final String profileImage = ProfileImageUtil.getProfileImage(account, client.getInstanceName());
            final Bitmap fromCache = ImageCache.getImage(profileImage);

            if (fromCache != null) {
                // found Bitmap data
                originalBitmap = fromCache;

            } else {
                // image cache miss!

                //----------------------------------------------------------
                // Local File 利用
                //----------------------------------------------------------
                final String filename = ImageLoadTaskDelegate.getLocalImageCacheFilePath(context,
                        profileImage, 0);
                if (filename == null) {
                    MyLog.logError("path is null");
                    return null;
                }

                final File f = new File(filename);
                // The file is decoded directly. If decoding fails, the null bitmap is still passed
                // to ImageCache.setImage and then fails at scaling.
                if (f.exists()) {
                    // すでにファイルが存在している場合は、それを使う
                    originalBitmap = BitmapFactory.decodeFile(filename);

                } else {
                    // ファイルがない場合、ネットワークから取得(および内部ストレージ、キャッシュに保存)

                    // ネットワークアクセス時にコールバック
                    if (callback != null) {
                        // Runs on the calling thread just before the blocking download, and only
                        // on this path, never on a memory or file hit.
                        callback.run();
                    }

                    originalBitmap = DeviceProperties.downloadBitmap(profileImage);

                    // local file に保存
                    if (originalBitmap != null) {
                        // Only the file's name, not its full path, is passed to the save helper.
                        DeviceProperties.saveBitmapToFile(f.getName(), originalBitmap, context);
                    }
                }

                // cache に保存
                ImageCache.setImage(profileImage, originalBitmap);
            }


            //----------------------------------------------------------
            // Scale
            //----------------------------------------------------------
            final Bitmap bm;
            {
                // dp to px
                final int px = TkUtil.dpToPxInt(context, sizeDp);

                // rescale Bitmap
                final Bitmap scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, px, px, false);

                // The bitmap is scaled to px by px whatever its aspect ratio, without filtering. A
                // null original makes createScaledBitmap throw, and the catch below turns that
                // into a null return.
                bm = scaledBitmap;

            }

            return new BitmapDrawable(context.getResources(), bm);

        } catch (Exception e) {
            // LogCat に出力する
            MyLog.logException(e);

            // 例外は握りつぶして null を返す
        }

        // Reached only after an exception has been logged.
        return null;
    }

    /**
     * アカウント情報からプロフィール情報取得を試行
     *
     * 1) ファイルキャッシュ(ストレージ)から読み込み
     * 2) ネットワークから読み込み
     */
    public static Account loadMastodonAccountUser(Context context, MastodonClient client, long userId) {

        // Without a client, neither the cache lookup nor the request runs.
        if (client == null) {
            return null;
        }

        // Try to load from cache
        final String filename = "profile_" + userId + ".json";
        // userId only names the cache file, e.g. userId 42 gives profile_42.json. The same -1L is
        // used for both loading and dumping.
        final String json = TPUtil.loadAccountCacheFile(context, -1L, filename);
        if (json == null) {
            MyLog.w("no json file:" + filename);

            // Try to load from real
            try {
                // The request fetches the client's own verified credentials, not the account for
                // userId. The raw JSON goes to the dump callback, and the parsed Account is
                // returned.
                final Account account = new Accounts(client)
                        .getVerifyCredentials()
                        .doOnJson(new MastodonRequest.Action1<String>() {
                            @Override
                            public void invoke(String json) {
                                // dump json
                                TPUtil.dumpAccountCacheFile(context, -1L, filename, json);
                            }
                        })
                        .execute();
                return account;

            } catch (Mastodon4jRequestException e) {
                MyLog.logException(e);
            }

            // A request failure is logged and gives null, and nothing is cached.
            return null;

        } else {
            // A cached file is used however old it is; it is parsed with the shared Gson and no
            // network call is made.
            return AppBase.sGson.fromJson(json, Account.class);
        }
    }
}
