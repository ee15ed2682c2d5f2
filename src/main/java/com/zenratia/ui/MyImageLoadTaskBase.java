/*
 * A base for image-loading tasks that runs every task on one thread pool shared by all subclasses,
 * instead of the default executor. Pool sizes follow the CPU count: with 4 cores, 5 core threads
 * and at most 9 threads, and extra idle threads end after 1 second. The work queue holds 128
 * tasks. ThreadPoolExecutor starts threads beyond the core count only when the queue is full, and
 * rejects work once both the queue and the maximum are full.
 */
package com.zenratia.ui;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import jp.quasatro.util.MyAsyncTask;
import jp.quasatro.util.MyLog;

/**
 * 画像ロードを行う AsyncTask のベースクラス。
 */
public abstract class MyImageLoadTaskBase extends MyAsyncTask<String, Void, Bitmap> {

    public static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    public static final int CORE_POOL_SIZE = CPU_COUNT + 1;
    public static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;
    public static final int KEEP_ALIVE = 1;

    public static final BlockingQueue<Runnable> sPoolWorkQueue =
            new LinkedBlockingQueue<>(128);

    public static final ThreadFactory sThreadFactory = new ThreadFactory() {
        public final AtomicInteger mCount = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            // Threads are named with a counter that starts at 1, shared by the whole pool.
            return new Thread(r, "ImageLoadTask #" + mCount.getAndIncrement());
        }
    };

    /**
     * An {@link Executor} that can be used to execute tasks in parallel.
     */
    public static final Executor THREAD_POOL_EXECUTOR_FOR_IMAGE_LOADER
            = new ThreadPoolExecutor(
            CORE_POOL_SIZE,
            MAXIMUM_POOL_SIZE,
            KEEP_ALIVE,
            TimeUnit.SECONDS,
            sPoolWorkQueue,
            sThreadFactory);

    @Override
    public final AsyncTask<String, Void, Bitmap> parallelExecute(final String... urls) {
        try {
            // A rejection from the full pool, or any other Exception, is logged and returns null
            // instead of a task.
            return super.executeOnExecutor(THREAD_POOL_EXECUTOR_FOR_IMAGE_LOADER, urls);
        } catch (Exception e) {
            MyLog.i(e);
            return null;
        }
    }

}
