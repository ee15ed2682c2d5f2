/*
 * Turns two-finger pinches over a RecyclerView into font size changes, with the subclass reading,
 * calculating and applying the size. Interception takes every multi-pointer event, and
 * single-pointer ones for 300 ms after the last pinch move, so a finger left behind does not
 * scroll or tap. onTouchEvent passes two-pointer moves to doMove, which measures the distance
 * change against a baseline in 10 dp steps. It posts at most one pending size update at a time.
 */
package jp.quasatro.ui;

import android.content.res.Resources;
import android.os.Handler;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

import jp.quasatro.util.MyLog;
import jp.quasatro.util.TkUtil;

public abstract class MyResizableTouchListener implements RecyclerView.OnItemTouchListener {

    /**
     * マルチタッチ終了後にタッチイベントを横取りする時間[ms]
     */
    public static final int IDLE_TIME_AFTER_MULTI_TOUCH = 300;

    // マルチタッチによるズーム
    public float mInitialDistance = 0.0f;
    public int mInitialFontSize;
    /**
     * Set on each two-pointer move and used for the 300 ms interception window after a pinch.
     */
    public long mLastMultiTouchTime = 0;
    public boolean mMultiTouchZooming = false;

    // 文字サイズの反映処理中か
    public boolean mFontSizeUpdating = false;


    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {

        if (e == null) {
            MyLog.d("onInterceptTouchEvent, null");
            return false;
        }

        // Returning to one pointer ends the zoom: the baseline is cleared so the next pinch takes
        // a fresh one.
        if (e.getPointerCount() == 1) {
            if (mMultiTouchZooming) {
                // マルチタッチ終了
                mInitialDistance = 0.0f;
                mMultiTouchZooming = false;
                MyLog.d("onInterceptTouchEvent, マルチタッチ終了");
                // Posted, so the finish hook runs after this event has been dispatched.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        onFinishMultiTouch();
                    }
                });
            }

            return System.currentTimeMillis() - mLastMultiTouchTime < IDLE_TIME_AFTER_MULTI_TOUCH;
        }

        // Any event with two or more pointers is taken by this listener.
        return true;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {

        int count = e.getPointerCount();
        // Single-pointer events intercepted during that window only end the multi-touch state.
        if (count == 1) {
            onInterceptTouchEvent(rv, e);
            return;
        }

        int eventAid = e.getAction() & MotionEvent.ACTION_MASK;
        switch (eventAid) {
            case MotionEvent.ACTION_MOVE:
                MyLog.d("onTouchEvent, MOVE, count[" + e.getPointerCount() + "]");
                // onStartMultiTouch runs on every multi-pointer move, not once per gesture.
                onStartMultiTouch();
                mMultiTouchZooming = true;
                doMove(e);
                break;
        }
    }

    //--------------------------------------------------------------------
    // マルチタッチによるズーム処理
    //--------------------------------------------------------------------

    private void doMove(MotionEvent e) {
        long start = System.currentTimeMillis();

        // The baseline is taken on the first move and cleared when back to one pointer. With three
        // or more pointers the baseline is cleared, so it is taken again on the next two-pointer
        // move.
        if (e.getPointerCount() != 2) {
            mInitialDistance = 0.0f;
            return;
        }
        if (mInitialDistance == 0.0f) {
            mInitialDistance = getDistance(e);
            mInitialFontSize = getCurrentFontSize();
        }

        // Whole 10 dp steps of distance change, truncated toward zero: with 10 dp at 30 px, going
        // from 300 to 375 px gives 2, and going to 230 px gives −2.
        final int increment = (int) ((getDistance(e) - mInitialDistance) /
                TkUtil.dpToPxFromResources(Resources.getSystem(), 10));
        final int newFontSize = calcFontSize(mInitialFontSize, increment);

        boolean updated = false;
        boolean queued = false;
        if (getCurrentFontSize() != newFontSize) {
            // While an update is queued, further changes are dropped, but each later move
            // recomputes from the baseline, so the final size is still reached.
            if (!mFontSizeUpdating) {
                mFontSizeUpdating = true;
                queued = true;
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        onFontSizeUpdated(newFontSize);
                        mFontSizeUpdating = false;
                    }
                });
            }
            updated = true;
        }

        // 最終マルチタッチ時刻を更新
        mLastMultiTouchTime = System.currentTimeMillis();

        MyLog.dWithElapsedTime("onTouch: updated[" + updated + "], queued[" + queued + "], elapsed[{elapsed}ms]", start);
    }

    /**
     * Returns 0 unless exactly two pointers are down.
     */
    private float getDistance(MotionEvent e) {
        if (e.getPointerCount() != 2) {
            return 0;
        }
        float x = e.getX(0) - e.getX(1);
        float y = e.getY(0) - e.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    // 派生先のコールバック

    public abstract int getCurrentFontSize();
    public abstract int calcFontSize(int initialSize, int increment);
    public abstract void onFontSizeUpdated(int newFontSize);

    public abstract void onStartMultiTouch();
    public abstract void onFinishMultiTouch();
}
