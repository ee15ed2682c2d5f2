/*
 * Draws a live bar graph of I/O activity counters as a thin strip spanning the display width, with
 * a worker runnable that feeds it and keeps it scrolling. While the view is shown, MyThread wakes
 * every THREAD_INTERVAL ms and advances mShiftTick. Every SHIFT_COUNT_MAX ticks it drops the
 * oldest frame from mDataSet and appends a new one sampled from Stats. It then posts invalidate()
 * through mHandler. onDraw renders the frames as stacked gradient bars, sliding them left by a
 * fraction of one frame width between samples so the graph scrolls smoothly. The sampler and
 * onDraw hold the same Stats.sDebugGraphCountLock, so the list is never rotated in the middle of a
 * draw.
 */
package com.zenratia.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.zenratia.Stats;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

import jp.quasatro.util.MyLog;

public class DebugGraphView extends View {
    public static final int TEXT_COLOR = Color.rgb(48, 48, 48);

    // extremes of rectangles
    public int xGraphStart;
    public int xGraphEnd;
    public int yStart;
    public int yEnd;
    /**
     * Right edge for the right-aligned y-axis labels ("0" and the maximum), 1dp to the left of the
     * graph frame.
     */
    public int xYLabel;

    public static final int COLOR_DB = Color.rgb(255, 255, 132);
    public static final int COLOR_REALM = Color.rgb(132, 255, 132);
    public static final int COLOR_FILE = Color.rgb(132, 132, 255);
    public static final int COLOR_NETWORK = Color.rgb(255, 132, 132);

    public static final int FRAME_COUNT = 20;
    /**
     * The graph keeps 40 frames (twice FRAME_COUNT); the constructor pre-fills this many, and the
     * sampler keeps the size fixed by removing one frame for each one it adds.
     */
    public static final int FRAME_SIZE = FRAME_COUNT * 2;

    //
    // spec
    //
    public static final int THREAD_INTERVAL = 50;
    /**
     * Ticks per frame: with 50ms ticks, a new frame is sampled every 10 ticks, about every 500ms,
     * and onDraw slides the bars by a tenth of a frame width per tick in between.
     */
    public static final int SHIFT_COUNT_MAX = 10;

    // variables to advance slider
    public int mShiftTick = 0;
    /**
     * Rolling window of frames, read by onDraw and rotated by MyThread; both do so only under
     * Stats.sDebugGraphCountLock.
     */
    public DebugDataSet mDataSet = null;

    // display information
    public DisplayMetrics mMetrics = null;
    /**
     * The view height is a fixed 20dp, while the width is the full display width (see onMeasure).
     */
    public int hPixel;
    public int wPixel;

    /**
     * Created while the view is being constructed and bound to that thread's looper; MyThread
     * posts its invalidate() calls through it, because invalidate() must not be called from the
     * worker thread.
     */
    public Handler mHandler = new Handler();
    /**
     * The runnable of the currently running sampler, or null; startThread and stopThread use it so
     * that at most one runnable has alive set at a time.
     */
    public MyThread mCurrentThread = null;

    public float textSize;
    public float xSep;
    public Context context;

    // Color Gradation
    public LinearGradient grad1;
    public LinearGradient grad2;
    public LinearGradient grad3;
    public LinearGradient grad4;

    /**
     * Calls updateMetrics() before prepareInternalData(), because the layout there is converted to
     * pixels with mMetrics. mDataSet is still null at that point, so xSep keeps its default of 30
     * until the next prepareInternalData() call.
     */
    public DebugGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        MyLog.b("DebugGraphView.Constructor");
        updateMetrics();
        prepareInternalData();

        // fill the data set with empty frames
        mDataSet = new DebugDataSet();
        // Filling the window with zero frames lets the graph span its full width right away and
        // fixes the frame count that xSep is derived from.
        for(int i=0; i<FRAME_SIZE; i++) {
            mDataSet.addValue(0, 0, 0, 0);
        }
    }

    /**
     * Reads the default display's metrics: wPixel becomes the physical screen width and hPixel
     * becomes 20dp in pixels, e.g. 60px at density 3.
     */
    private void updateMetrics() {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display disp = windowManager.getDefaultDisplay();
        mMetrics = new DisplayMetrics();
        disp.getMetrics(mMetrics);

        hPixel = dipToPixel(20);
        wPixel = mMetrics.widthPixels;
    }

    /**
     * Derives the graph geometry from wPixel, hPixel and density. It must run after
     * updateMetrics(), and again whenever those change, because every later draw uses these cached
     * positions.
     */
    private void prepareInternalData() {
        xGraphStart = dipToPixel(10);
        xGraphEnd = wPixel - dipToPixel(10);
        xYLabel = xGraphStart - dipToPixel(1);
        yStart = dipToPixel(1);
        yEnd = hPixel - dipToPixel(1);

        // Label text scales with density: 5 × 3 = 15px at density 3.
        textSize = mMetrics.density * 5;
        xSep = 30;
        {
            if (mDataSet != null) {
                int count = mDataSet.size();
                if (count > 0) {
                    // Example: width 1080px at density 3 gives xGraphStart 30 and xGraphEnd 1050;
                    // with 40 frames, xSep = 1020 / 40 = 25.5px per bar.
                    xSep = (float)(xGraphEnd - xGraphStart) / count;
                }
            }
        }

        // Each gradient runs from x=0 to x=xSep, white to the series colour; onDraw translates the
        // canvas to each bar's left edge, so every bar gets its own left-to-right fade. CLAMP
        // holds the end colour past xSep.
        grad1 = new LinearGradient(0, 0, (float)xSep, 0, Color.WHITE, COLOR_NETWORK, Shader.TileMode.CLAMP);
        grad2 = new LinearGradient(0, 0, (float)xSep, 0, Color.WHITE, COLOR_FILE, Shader.TileMode.CLAMP);
        grad3 = new LinearGradient(0, 0, (float)xSep, 0, Color.WHITE, COLOR_DB, Shader.TileMode.CLAMP);
        grad4 = new LinearGradient(0, 0, (float)xSep, 0, Color.WHITE, COLOR_REALM, Shader.TileMode.CLAMP);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's measure specs and always asks for the cached display-wide strip
        // size.
        setMeasuredDimension(wPixel, hPixel);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        MyLog.b("DebugGraphView.onConfigurationChanged");

        // A rotation changes the display width, so the metrics and all derived positions are
        // recomputed.
        updateMetrics();
        prepareInternalData();
    }

    /**
     * dp -> pixel
     *
     * @param dip Converted value(dp)
     * @return Converted value(pixel)
     */
    private int dipToPixel(int dip) {
        // Before mMetrics is set, the dp value is returned unchanged as pixels.
        if (mMetrics == null) {
            return dip;
        } else {
            // The product is truncated, e.g. 5dp at density 2.75 gives 13.75, which becomes 13px.
            return (int) (dip * mMetrics.density);
        }
    }

    @Override
    @SuppressLint("DrawAllocation")
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing can be laid out until the display metrics are known.
        if (mMetrics == null) {
            return;
        }

        // The sampler rotates mDataSet under this same lock, so drawing sees one consistent set of
        // frames.
        synchronized (Stats.sDebugGraphCountLock) {
            doDrawLogic(canvas);
        }
    }

    /**
     * Paints in layers: a frame and white background, grey shadow bars at each frame's sum height,
     * grid lines, the ILT counter, axis labels and legend, then four gradient histograms. Only the
     * shadow and histogram layers are shifted left by the sub-frame scroll offset; the rest stays
     * fixed.
     */
    private void doDrawLogic(Canvas canvas) {
        final Paint myPaint = new Paint();
        myPaint.setAntiAlias(true);

        // maximum value of values
        int max = 0;

        // count of valid items
        int count = 0;

        if (mDataSet != null) {
            count = mDataSet.size();

            // The largest per-frame sum sets the vertical scale, so the tallest bar always reaches
            // near the top.
            max = getMaximum(count);
        }

        // round the maximum up to a multiple of 5
        if (max % 5 != 0) {
            // Rounding up to a multiple of 5 gives a neat axis label: a max of 7 becomes 10, 10
            // stays 10, and 0 stays 0, which disables the scaled drawing below.
            max = (max / 5 + 1) * 5;
        }

        final int indentColor = Color.rgb(170, 170, 170);
        myPaint.setColor(indentColor);
        myPaint.setStyle(Paint.Style.STROKE);
        // frame rectangle
        canvas.drawRect(xGraphStart, yStart, xGraphEnd, yEnd, myPaint);

        myPaint.setColor(Color.WHITE);
        myPaint.setStyle(Paint.Style.FILL);
        // The fill is inset 1px so that the grey stroke of the frame stays visible.
        canvas.drawRect(xGraphStart + 1, yStart + 1, xGraphEnd - 1, yEnd - 1, myPaint);

        // slide the graph -----
        final int shift = mShiftTick % 10;
        // The shift is the number of ticks since the last sample, from 0 to 9; at 0 the bars sit
        // at their unshifted positions and no save/restore is needed.
        if (shift != 0) {
            canvas.save();
            // Example: xSep 25.5 and shift 4 give a slide of −10.2px, so the bars move left
            // smoothly until the next sample replaces the frames.
            final float xSlide = -xSep * shift / 10;
            canvas.translate(xSlide, 0.0f);
        }

        // graph line area
        int yAxisX = hPixel - dipToPixel(2);

        // shadow for the mesh
        for (int i = 0; i < count; ++i) {
            DebugDataSet.DebugData item = mDataSet.list.get(i);

            final float xLeft = xGraphStart + xSep * i;
            final float xRight = xLeft + xSep;

            // Maps a sum onto the pixel range, with larger sums higher up. Example: yStart 3, yEnd
            // 57, max 10, sum 5 gives 57 − 5.4 × 5 = 30. A max of 0 is skipped to avoid dividing
            // by zero.
            final int yPos = max <= 0 ? 0 : (int) (yEnd - (float) (yEnd - yStart) / max * item.sum);
            if (max > 0) {
                myPaint.setColor(indentColor);
                final int yleft = yEnd - yPos;
                // yleft + yPos equals yEnd, so the shadow runs from the bar top down to the bottom
                // edge; the extra 1px width closes the gaps between neighbouring bars.
                canvas.drawRect(xLeft, yPos, xRight + 1, yleft + yPos, myPaint);
            }
        }
        // Restored here so the grid lines, texts and legend below are drawn unshifted.
        if (shift != 0) {
            canvas.restore();
        }

        // vertical grid lines
        for (int i = 0; i < count; ++i) {
            DebugDataSet.DebugData item = mDataSet.list.get(i);

            final float xLeft = xGraphStart + xSep * i;

            // Draws a line every 10 frames, skipping frame 0, which sits on the frame's left edge.
            if (i > 0 && i % 10 == 0) {
                myPaint.setColor(indentColor);
                canvas.drawLine(xLeft, yStart + 1, xLeft, yEnd, myPaint);
            }
        }

        // display ILT on the extremes
        {
            myPaint.setColor(0xff882222);
            // Shows the current value of Stats.imageLoadTaskCount(): the "ILT" caption sits just
            // right of the graph end, and the number is right-aligned to the view's right edge.
            int current = Stats.imageLoadTaskCount();
            String str = "" + current;
            myPaint.setTextSize(textSize);

            myPaint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText("ILT",
                    xGraphEnd + dipToPixel(2),
                    yAxisX - dipToPixel(5),
                    myPaint);

            myPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(str,
                    wPixel - dipToPixel(1),
                    yAxisX,
                    myPaint);
        }

        // display axis labels
        myPaint.setColor(TEXT_COLOR);
        myPaint.setTextSize(textSize);
        myPaint.setTextAlign(Paint.Align.RIGHT);

        // 0
        canvas.drawText("0", xYLabel, yAxisX, myPaint);
        // max
        if (max > 0) {
            // The top label is the rounded maximum, placed 5dp below the top; it is omitted when
            // all sums are zero.
            canvas.drawText("" + max, xYLabel, yStart + dipToPixel(5), myPaint);
        }

        // display legend
        {
            myPaint.setTextAlign(Paint.Align.LEFT);

            // The legend entries are laid out left to right with fixed dp advances sized to each
            // word, not measured text widths.
            final int yTitle = yStart + dipToPixel(5);
            int xTitle = xGraphStart + dipToPixel(3);

            myPaint.setColor(COLOR_REALM);
            myPaint.setShadowLayer(1f, 1.5f, 1.5f, 0xff666666);
            canvas.drawText("Realm,", xTitle, yTitle, myPaint);
            xTitle += dipToPixel(18);

            myPaint.setColor(COLOR_DB);
            myPaint.setShadowLayer(1f, 1.5f, 1.5f, 0xff666666);
            canvas.drawText("Database,", xTitle, yTitle, myPaint);
            xTitle += dipToPixel(26);

            myPaint.setColor(COLOR_FILE);
            myPaint.setShadowLayer(1f, 1.5f, 1.5f, Color.GRAY);
            canvas.drawText("Files,", xTitle, yTitle, myPaint);
            xTitle += dipToPixel(16);

            myPaint.setColor(COLOR_NETWORK);
            myPaint.setShadowLayer(1.5f, 1.5f, 1.5f, 0xff222222);
            canvas.drawText("Network", xTitle, yTitle, myPaint);
        }

        // slide the graph -----
        if (shift != 0) {
            // Applies the same slide as the shadow pass, so the histograms line up with their
            // shadows.
            canvas.save();
            final float xSlide = -xSep * shift / 10;
            canvas.translate(xSlide, 0.0f);
        }

        // histograms for networks
        {
            // The four series are drawn in this order with cumulative tops (network at sum, files
            // at files+dbcount+realm, db at dbcount+realm, realm alone), so later layers paint
            // over the lower part of earlier ones and appear stacked, with Realm at the bottom.
            myPaint.setShader(grad1);

            for (int i = 0; i < count; ++i) {
                DebugDataSet.DebugData item = mDataSet.list.get(i);
                if (item.networks > 0) {
                    final float xLeft = xGraphStart + xSep * i + 1;

                    // Each bar is drawn only when its own count is above 0, which happens only
                    // when max > 0 here, so the division has a non-zero divisor.
                    final int yTop = (int) (yEnd - (float) (yEnd - yStart) / max * item.sum);
                    // The translation moves the gradient origin to this bar's left edge; the
                    // reverse translation afterwards keeps the slide offset intact for the next
                    // bar.
                    canvas.translate(xLeft, 0.0f);
                    canvas.drawRect(0, yTop + 1, xSep - 1, yEnd - 1, myPaint);
                    canvas.translate(-xLeft, 0.0f);
                }
            }
        }

        // histograms for files
        {
            myPaint.setShader(grad2);

            for (int i = 0; i < count; ++i) {
                DebugDataSet.DebugData item = mDataSet.list.get(i);
                int files = item.files;
                if (files > 0) {
                    final float xLeft = xGraphStart + xSep * i + 1;

                    // The top of the files layer covers files plus the db and Realm counts beneath
                    // it.
                    final int yTop = (int) (yEnd - (float) (yEnd - yStart) / max * (files + item.dbcount + item.realm));
                    canvas.translate(xLeft, 0.0f);
                    canvas.drawRect(0, yTop + 1, xSep - 1, yEnd - 1, myPaint);
                    canvas.translate(-xLeft, 0.0f);
                }
            }
        }

        // histograms for db
        {
            myPaint.setShader(grad3);

            for (int i = 0; i < count; ++i) {
                DebugDataSet.DebugData item = mDataSet.list.get(i);
                int dbcount = item.dbcount;
                if (dbcount > 0) {
                    final float xLeft = xGraphStart + xSep * i + 1;

                    // The db layer's top includes the Realm count drawn below it.
                    final int yTop = (int) (yEnd - (float) (yEnd - yStart) / max * (dbcount + item.realm));
                    canvas.translate(xLeft, 0.0f);
                    canvas.drawRect(0, yTop + 1, xSep - 1, yEnd - 1, myPaint);
                    canvas.translate(-xLeft, 0.0f);
                }
            }
        }

        // histograms for Realm
        {
            myPaint.setShader(grad4);

            for (int i = 0; i < count; ++i) {
                DebugDataSet.DebugData item = mDataSet.list.get(i);
                if (item.realm > 0) {
                    final float xLeft = xGraphStart + xSep * i + 1;

                    // The Realm layer is drawn last, from the baseline to its own count.
                    final int yTop = (int) (yEnd - (float) (yEnd - yStart) / max * item.realm);
                    canvas.translate(xLeft, 0.0f);
                    canvas.drawRect(0, yTop + 1, xSep - 1, yEnd - 1, myPaint);
                    canvas.translate(-xLeft, 0.0f);
                }
            }
        }

        // This restore matches the second save above, when one was made.
        if (shift != 0) {
            canvas.restore();
        }
    }

    /**
     * Scans the first count frames for the largest sum; it returns 0 for an empty window.
     */
    private int getMaximum(int count) {
        int max = 0;
        for (int i = 0; i < count; ++i) {
            int sum = mDataSet.list.get(i).sum;
            if (sum > max) {
                max = sum;
            }
        }
        return max;
    }

    @Override
    public void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        MyLog.b("DebugGraphView.onVisibilityChanged[" + visibility + "][" + isShown() + "]");
        // Sampling runs only while the view is actually on screen (visible itself and all
        // ancestors visible); on becoming shown, the metrics are refreshed before a new sampler
        // starts.
        if (visibility == VISIBLE && isShown()) {
            updateMetrics();
            prepareInternalData();
            startThread();
        } else {
            stopThread();
        }
    }

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        MyLog.b("DebugGraphView.onWindowVisibilityChanged[" + visibility + "][" + isShown() + "]");
        // Stops the sampler when the hosting window is gone, even if the view's own visibility did
        // not change.
        if (visibility == GONE) {
            stopThread();
        }
    }

    /**
     * Stops any previous sampler first, so two runnables never advance mShiftTick at the same
     * time.
     */
    private void startThread() {
        stopThread();

        mCurrentThread = new MyThread(this);
        new Thread(mCurrentThread).start();
    }

    /**
     * Only clears the flag; the runnable exits at its next loop check, which can be up to one
     * sleep later.
     */
    private void stopThread() {
        if (mCurrentThread != null) {
            mCurrentThread.alive = false;
            mCurrentThread = null;
        }
    }

    /**
     * Periodically shifts the sampled counters into the data set and requests redraws.
     */
    public static class MyThread implements Runnable {
        /**
         * Volatile, because it is written on the UI thread and read by the worker loop.
         */
        public volatile boolean alive = true;
        /**
         * A weak reference, so a running sampler does not keep a detached view alive; the loop
         * ends once the view is collected.
         */
        public final WeakReference<DebugGraphView> mViewRef;
        /**
         * Records whether the previous tick saw an all-zero window, so redraws stop only after two
         * all-zero ticks in a row.
         */
        public boolean mAllZeroLastFrame;

        public MyThread(DebugGraphView view) {
            mViewRef = new WeakReference<>(view);
        }

        @Override
        public void run() {
            MyLog.b("DebugGraphView.Thread start");

            while (alive) {
                DebugGraphView view = mViewRef.get();
                if (view == null) {
                    // the view has already been released
                    return;
                }

                long wait = THREAD_INTERVAL;

                final PowerManager pm = (PowerManager) view.context.getSystemService(Context.POWER_SERVICE);
                // While the screen is off, the tick is skipped and the loop polls every 250ms, so
                // the graph neither advances nor redraws.
                if (!pm.isScreenOn()) {
                    // No need to run when screen turned off.
                    wait = 250L;
                } else {

                    // unit of time interval: constant frame count
                    if (view.mDataSet != null) {
                        // Advanced outside the lock; onDraw reads it to compute the sub-frame
                        // slide.
                        ++view.mShiftTick;
                        // Every 10th tick rotates in a fresh frame; the ticks in between only
                        // produce sliding redraws.
                        if (view.mShiftTick % SHIFT_COUNT_MAX == 0) {
                            synchronized (Stats.sDebugGraphCountLock) {
                                view.mDataSet.removeFirst();
                                // Removing before adding keeps the window at exactly FRAME_SIZE
                                // frames. Stats.clearClosedCount() runs under the same lock right
                                // after the sample is taken.
                                view.mDataSet.addValue(Stats.sLocalAccessingFiles, Stats.sNetworkConnections,
                                        Stats.sDBAccessingCount, Stats.sRealmAccessingCount);
                                Stats.clearClosedCount();
                            }
                        }


                        // Checked on every tick, not only after a sample, because the sliding
                        // redraws also cost CPU.
                        final boolean allZero = isAllZero(view);
                        // 連続2フレーム全てが0の場合は描画をスキップして無駄なCPU負荷を下げる
                        if (!allZero || !mAllZeroLastFrame) {
                            // invalidate() must run on the UI thread, so it is posted to the
                            // handler that belongs to the view.
                            view.mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    view.invalidate();
                                }
                            });
                        }
                        // Example: an all-zero tick after a non-zero one still redraws once, which
                        // erases the last bars; the following all-zero ticks post nothing.
                        mAllZeroLastFrame = allZero;
                    }
                }
                // Sleeps 50ms while the screen is on and 250ms while it is off; the alive flag is
                // rechecked only after the sleep.
                SystemClock.sleep(wait);
            }

            MyLog.b("DebugGraphView.Thread done");
        }

        /**
         * Takes the draw lock so that it never reads the list while it is being rotated; an empty
         * window counts as all zero.
         */
        private boolean isAllZero(DebugGraphView view) {
            synchronized (Stats.sDebugGraphCountLock) {
                final int count = view.mDataSet.size();
                final LinkedList<DebugDataSet.DebugData> list = view.mDataSet.list;
                for (int i = 0; i < count; ++i) {
                    DebugDataSet.DebugData item = list.get(i);
                    if (item.sum != 0) {
                        return false;
                    }
                }
                return true;
            }
        }
    }
}
