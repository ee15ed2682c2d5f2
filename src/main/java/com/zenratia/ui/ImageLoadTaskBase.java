/*
 * Loads a bitmap off the main thread for a view that subclasses supply through getTargetView.
 * doInBackground optionally waits out a delay while polling for cancellation. It then has
 * ImageLoadTaskDelegate load the image, optionally cuts it with TPUtil.getInscribeCutImage, and
 * scales it down to the viewable maximum size. A perf log item and the Stats counters track each
 * run, with the created count raised in the constructor and the closed count in doInBackground's
 * finally block.
 */
package com.zenratia.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.View;

import com.zenratia.AppBase;
import com.zenratia.Stats;
import com.zenratia.util.PerfLogManager;
import com.zenratia.util.TPUtil;

import java.lang.ref.WeakReference;

import jp.quasatro.util.MyLog;

/**
 * AsyncTask for image loading (Base class)
 */
public abstract class ImageLoadTaskBase extends MyImageLoadTaskBase {

    /**
     * Held weakly, so get() may yield null, and that null is passed straight to delegate.exec.
     */
    public final WeakReference<Context> mContextRef;

    /**
     * Owns the URL and cut ratio and performs the actual load; its mCanceled flag and
     * isImageLoadCanceled() decide whether this task cancels itself.
     */
    public final ImageLoadTaskDelegate delegate;

    /**
     * When positive, loading waits until this many milliseconds have passed since mStartTime,
     * polling in 300 ms steps.
     */
    public final int mDelayLoadMsec;

    public String mPerfLogEventTitle;

    public boolean mInscribeCutMode = false;

    /**
     * 画像オブジェクトを一意に判別するタグ.
     */
    public final String mTag;

    /**
     * Wall-clock construction time; the delay, the log elapsed times and delegate.exec all measure
     * from it.
     */
    public long mStartTime;

    public ImageLoadTaskBase(
            final Context context, final String imageUrl,
            final int cutRatio, final int delayLoadMsec, final String tag) {
        mContextRef = new WeakReference<>(context);

        mDelayLoadMsec = delayLoadMsec;
        mPerfLogEventTitle = getClass().getSimpleName();
        mStartTime = System.currentTimeMillis();

        mTag = tag;

        delegate = new ImageLoadTaskDelegate(cutRatio, imageUrl);

        Stats.sImageLoadTaskCount += 1;
    }

    /**
     * Returns null when the task is cancelled, the load fails or aborts, or the target view is
     * gone.
     */
    @Override
    public final Bitmap doInBackground(String... param) {
        MyLog.d("image load task start");

        final PerfLogManager.LogItem logItem
                = AppBase.sPerfLogManager.addLogItem(mPerfLogEventTitle, "I");

        try {
            // Exit
            if (isCancelled()) {
                MyLog.c("ImageLoadTaskForListView: canceled(0: startup[{elapsed}ms])"
                        + "[" + delegate.mImageUrl + "]", mStartTime);

                return null;
            }

            Bitmap orgBitmap = doImageLoadLogic(logItem);

            orgBitmap = getInscribeCutImageIfCutMode(orgBitmap);

            // 最大サイズを制限
            orgBitmap = getMaxImageForHardwareLayerView(orgBitmap);

            return orgBitmap;
        } finally {

            // Runs on every exit, including the early cancelled return and exceptions, so the log
            // item is finished and the closed count is raised once per call.
            if(logItem != null) {
                logItem.finish();
            }
            Stats.incClosedImageLoadTaskCount();
        }
    }

    /**
     * Returns null if the delay logic aborts, the delegate yields nothing, or the task was
     * cancelled during the load.
     */
    public Bitmap doImageLoadLogic(final PerfLogManager.LogItem logItem) {
        // 遅延読み込み判定
        if (mDelayLoadMsec > 0) {
            if (_doDelayLogic(logItem)) {
                return null;
            }
        }

        // ここまできたらファイルI/Oが必要
        PerfLogManager.LogItem.addEvent(logItem, "C");

        final Bitmap orgBitmap = delegate.exec(mContextRef.get(), logItem, mStartTime);
        if (orgBitmap == null) {
            // A delegate-side cancel is carried into this task's own cancelled state.
            if (delegate.mCanceled) {
                cancel(true);
            }
            return null;
        }

        // Exit
        if (isCancelled()) {
            MyLog.w("ImageLoadTaskForListView: canceled(2:after dl)["
                    + delegate.mImageUrl + "]");

            return null;

        } else {
            return orgBitmap;
        }
    }

    /**
     * Returns true when loading must stop. Example: delay 1000 ms with the task 100 ms old sleeps
     * 200 ms first, then 300 ms per step until about 1200 ms after start.
     */
    private boolean _doDelayLogic(final PerfLogManager.LogItem logItem) {
        final long before = System.currentTimeMillis();
        long diff = before - mStartTime;
        long oneWait = 300;
        for (int i = 0; i <= mDelayLoadMsec && System.currentTimeMillis() - mStartTime < mDelayLoadMsec; i += oneWait) {
            // Only the first sleep is shortened, and only when less than 300 ms have already
            // elapsed.
            if (i == 0 && oneWait - diff > 0) {
                // 初回の空待ちは経過時間分だけ短縮する
                SystemClock.sleep(oneWait - diff);
            } else {
                SystemClock.sleep(oneWait);
            }

            // Checked after every sleep, so a cancel is noticed within about 300 ms.
            if (delegate.isImageLoadCanceled()) {
                MyLog.b("ImageLoadTaskForListView: load canceled(遅延後) time[" + i + "/"
                        + mDelayLoadMsec + "]");

                PerfLogManager.LogItem.addEvent(logItem, "X");

                cancel(true);
                return true;
            }
        }

        // A missing target view also fails this check and cancels the load.
        if (!isTagNullOrEquals()) {
            // タグが異なる場合は処理しない
            final long now = System.currentTimeMillis();
            MyLog.b("ImageLoadTaskForListView: invalid tag after delay, elapsed["
                    + (now - mStartTime) + "ms],[" + (now - before) + "ms]");

            PerfLogManager.LogItem.addEvent(logItem, "X");

            cancel(true);
            return true;
        }

        if (isCancelled()) {
            // Exit 1
            MyLog.c("ImageLoadTaskForListView: canceled(1: delaying[{elapsed}ms])"
                    + "[" + delegate.mImageUrl + "]", mStartTime);

            return true;
        }

        // 経過時間が短い場合は意図的に待つ
        long end = System.currentTimeMillis();
        diff = end - before;
        // If mStartTime is already past the delay, the loop body never runs, diff is near 0, and
        // about 10 ms is slept.
        if (diff < 10) {
            long term = 10 - diff;
            SystemClock.sleep(term);
            MyLog.b("ImageLoadTaskForListView: tiny sleep[" + term + "ms]");
        }

        // Exit 2
        if (isCancelled()) {
            MyLog.w("ImageLoadTaskForListView: canceled(2: after delay)["
                    + delegate.mImageUrl + "]");
            return true;
        }

        return false;
    }

    /**
     * Any Throwable from the cut is logged and the uncut bitmap is returned.
     */
    private Bitmap getInscribeCutImageIfCutMode(Bitmap bitmap) {
        if (mInscribeCutMode) {
            try {
                bitmap = TPUtil.getInscribeCutImage(bitmap);
            }
            catch (Throwable e) {
                MyLog.i(e);
            }
        }
        return bitmap;
    }

    /**
     * 最大イメージサイズに収まるように縮小する
     */
    private Bitmap getMaxImageForHardwareLayerView(Bitmap src) {
        if (src == null) {
            return null;
        }
        
        final View targetView = getTargetView();
        // The loaded bitmap is dropped when there is no view left to show it.
        if (targetView == null) {
            return null;
        }

        final int viewableImageMaxSize = ImageLoadTaskDelegate.getViewableImageMaxSize();
        
        // 画像サイズを調べて、上限サイズを超えていたらリサイズする
        final int width = src.getWidth();
        final int height = src.getHeight();
        // The smaller ratio is applied to both sides to keep the aspect. With a maximum of 2048, a
        // 4096x1024 image gives ratios 0.5 and 2.0 and becomes 2048x512.
        if (width > viewableImageMaxSize || height > viewableImageMaxSize) {
            float widthRatio = (float) viewableImageMaxSize / (float) width;
            float heightRatio = (float) viewableImageMaxSize / (float) height;
            if (widthRatio > heightRatio) {
                widthRatio = heightRatio;
            }
            final int newWidth = (int) (width * widthRatio);
            final int newHeight = (int) (height * widthRatio);
            MyLog.b("getMaxImageForHardwareLayerView: resize"
                + " [" + width + "," + height + "]"
                + " => [" + newWidth + "," + newHeight + "]");

            // A failed scale, including out of memory, yields null instead of the oversized
            // bitmap.
            try {
                return Bitmap.createScaledBitmap(src, newWidth, newHeight, true);
            }
            catch (NullPointerException e) {
                MyLog.i(e);
                return null;
            }
            catch (OutOfMemoryError e) {
                MyLog.i(e);
                return null;
            }
        }
        return src;
    }

    /**
     * A null return means no view is available, which fails the tag check and skips the resize.
     */
    public abstract View getTargetView();

    /**
     * タグが存在しないか一致しているときのみtrueを返す
     */
    public boolean isTagNullOrEquals() {
        final View targetView = getTargetView();
        if (targetView == null) {
            return false;
        }
        // A null mTag accepts any present view; otherwise the view's current tag must equal mTag.
        return (mTag == null) || (mTag.equals(targetView.getTag()));
    }

    /**
     * Replaces the default class simple name used to title this task's perf log entries.
     */
    public void setPerfLogEventTitle(String t) {
        mPerfLogEventTitle = t;
    }

}
