/*
 * Application base that keeps process-wide state in statics: LRU caches for statuses, users and
 * mute flags, per-account id managers, reply and DM marker fields, a shared Gson and an OkHttp
 * builder. The static initializer sets system properties and creates the builder when the class
 * loads. onCreate then installs the uncaught-exception handler, runs setupFabric, calls the
 * framework onCreate, installs DeployGate, and records the locale and memory class, logging
 * elapsed startup times along the way. The per-account managers are created lazily by their
 * getters, and clearAllCache empties only the LRU caches.
 */
package com.zenratia;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Process;
import android.widget.TextView;

import androidx.collection.LongSparseArray;
import androidx.collection.LruCache;

import com.deploygate.sdk.DeployGate;
import com.deploygate.sdk.DeployGateCallback;
import com.google.gson.Gson;
import com.zenratia.util.FriendFollowerIdsManager;
import com.zenratia.util.MyOkHttpClientBuilder;
import com.zenratia.util.NoRetweetsIdsManager;
import com.zenratia.util.PerfLogManager;
import com.miderix.mastodon4j.api.entity.Account;
import com.miderix.mastodon4j.api.entity.Status;

import java.util.Locale;

import jp.quasatro.util.MyLog;

import okhttp3.OkHttpClient;

public class AppBase extends AppDRBase {

    /**
     * LruCache with the default sizeOf counts entries, so these sizes are entry counts: 5 users by
     * id, 10 by screen name, 2000 statuses and 100 mute flags.
     */
    public static final int USER_CACHE_SIZE = 5;
    public static final int USER_SCREEN_NAME_CACHE_SIZE = 10;
    public static final int STATUS_CACHE_SIZE = 2000;
    public static final int MUTE_CACHE_SIZE = 100;

    /**
     * Set when the class loads and reset in onCreate; the elapsed-time logs measure from it.
     */
    public static long sStartedAt = System.currentTimeMillis();

    public static OkHttpClient.Builder sOkHttpClientBuilder = null;

    public static Gson sGson = new Gson();

    public static final LruCache<Long, Status> sStatusCache = new LruCache<>(STATUS_CACHE_SIZE);
    public static final LruCache<Long, Account> sUserCacheByAccountId = new LruCache<>(USER_CACHE_SIZE);
    public static final LruCache<String, Account> sUserCacheByScreenName = new LruCache<>(USER_SCREEN_NAME_CACHE_SIZE);
    public static final LruCache<Long, Boolean> sMuteStatusIdCache = new LruCache<>(MUTE_CACHE_SIZE);

    /**
     * Here USER_CACHE_SIZE is only an initial capacity, because LongSparseArray grows as needed
     * and does not evict.
     */
    public static final LongSparseArray<FriendFollowerIdsManager> sFriendFollowerIdsManagersForAccountId = new LongSparseArray<>(USER_CACHE_SIZE);
    public static final LongSparseArray<NoRetweetsIdsManager> sNoRetweetsIdsManagersForAccountId = new LongSparseArray<>(USER_CACHE_SIZE);

    public static long sReplyTopStatusId = -1;
    public static long sReplyTopStatusLoadedTime = 0L;
    public static long sDMTopDataId = -1;
    public static long sDMTopMessageLoadedTime = 0L;
    public static boolean sForceReloadReplyAfterNextDBLoad = false;

    public static PerfLogManager sPerfLogManager = new PerfLogManager();

    /**
     * MemoryClass.
     */
    public static int sMemoryClass = 192;

    /**
     * Home画面アクセス回数.
     */
    public static int sHomeCount = 0;

    public static Typeface sTypeface = null;

    static {
        // Runs once at class load, before onCreate, so these properties and the builder exist
        // before any instance code runs.
        System.setProperty("twitter4j.http.useSSL", "true");
        System.setProperty("twitter4j.http.retryCount", "1");
        System.setProperty("twitter4j.http.retryIntervalSecs", "5");

        // OkHttp Builder
        sOkHttpClientBuilder = MyOkHttpClientBuilder.getBuilder();
    }

    public static int sActivitySequenceNumber = 0;

    @Override
    public void onCreate() {

        MyLog.setContext(this);

        // キャッチできなかった例外のハンドラ (既定のハンドラへ引き継ぐ)
        Thread.setDefaultUncaughtExceptionHandler(new MyUncaughtExceptionHandler(Thread.getDefaultUncaughtExceptionHandler(), this));

        // Called before super.onCreate so that subclasses can hook in; App's override is empty.
        setupFabric();
        MyLog.logWithElapsedTime("startupseq[{elapsed}ms] fabric setup done", sStartedAt);

        super.onCreate();

        MyLog.logMethod("App.onCreate");
        // Measures the time from class load to here, then resets the clock so later elapsed logs
        // count from this point. For example, a class loaded at 1000 ms that arrives here at 1250
        // ms gives 250 ms, and sStartedAt becomes 1250.
        final long onAttachedToOnCreate = System.currentTimeMillis() - sStartedAt;
        sStartedAt = System.currentTimeMillis();
        MyLog.printWithElapsedTime("startupseq[{elapsed}ms][" + onAttachedToOnCreate + "ms] App#onCreate() start [" + Process.myPid() + "]", sStartedAt);

        // DeployGate install
        DeployGate.install(this, new DeployGateCallback() {
            @Override
            public void onInitialized(boolean isDeployGateUser) {
                MyLog.logEvent("DeployGate initialized");
            }

            @Override
            public void onStatusChanged(boolean isAdmin, boolean isDebug, String sdkToken, boolean isDeployGateEnabled) {
            }

            @Override
            public void onUpdateAvailable(int type, String message, int state) {
            }
        }, true);

        // Captured once here; a later change to the system locale does not update it.
        sDefaultLocale = Locale.getDefault();

        // MemoryClass を記録しておく
        final ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Replaces the default of 192 with the per-app heap limit, in megabytes, reported by
        // ActivityManager.
        sMemoryClass = am.getMemoryClass();

        MyLog.printWithElapsedTime("startupseq[{elapsed}ms][" + onAttachedToOnCreate + "ms] App#onCreate() done", sStartedAt);
    }

    public void setupFabric() {
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        MyLog.logEvent("onTerminate");
        // Android calls onTerminate only in emulated process environments, so this close does not
        // run on ordinary devices.
        MyLog.close();
    }

    public static Locale sDefaultLocale;

    /**
     * Get-or-create: the first call for an id stores a new manager, and later calls for that id
     * return the same instance.
     */
    public static FriendFollowerIdsManager getFriendFollowerIdsManagers(long accountId) {
        FriendFollowerIdsManager idsManager = sFriendFollowerIdsManagersForAccountId.get(accountId, null);
        if (idsManager == null) {
            idsManager = new FriendFollowerIdsManager();
            sFriendFollowerIdsManagersForAccountId.put(accountId, idsManager);
        }
        return idsManager;
    }

    public static NoRetweetsIdsManager getNoRetweetsIdsManager(long accountId) {
        NoRetweetsIdsManager idsManager = sNoRetweetsIdsManagersForAccountId.get(accountId, null);
        if (idsManager == null) {
            idsManager = new NoRetweetsIdsManager();
            sNoRetweetsIdsManagersForAccountId.put(accountId, idsManager);
        }
        return idsManager;
    }

    /**
     * Empties the four LruCaches only; the per-account managers, marker fields and typeface are
     * left as they are.
     */
    public static void clearAllCache() {
        sStatusCache.evictAll();
        sUserCacheByAccountId.evictAll();
        sUserCacheByScreenName.evictAll();
        sMuteStatusIdCache.evictAll();
    }

    /**
     * When no typeface is set, the view keeps its current font.
     */
    public static void setAppTypeface(TextView tv) {
        if (sTypeface != null) {
            tv.setTypeface(sTypeface);
        }
    }

}
