/*
 * Shows an image through its own matrix and drives pan, pinch zoom, double-tap zoom and inertial
 * gliding from touch input. Events reach onTouch, which first passes them to a GestureDetector
 * that only reports confirmed single taps and double taps back. The mode field decides how each
 * move is read, and matrix, scale, lastTouch and speed are shared by all gesture paths. A
 * background thread only times the glide and posts each step to the view's handler. fitToWindow
 * and constrainMatrix rebuild or clamp the matrix using the current rotation, and the listeners
 * are told about scale and movement.
 */
package jp.quasatro.ui;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import jp.quasatro.util.MyLog;
import jp.quasatro.util.TkUtil;

public class MyImageView extends ImageView implements
        View.OnTouchListener, GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {

    /**
     * Sleep between glide ticks in ms, replaced by the "interval" attribute; speed is applied once
     * per tick, so at the default a speed of 10 moves 10 px every 20 ms.
     */
    public int inertialInterval = 20;   //ミリ秒: 慣性ありの場合の移動間隔

    /**
     * Built with the view, so it posts to the looper of the constructing thread; glide steps go
     * through it so the matrix is changed there and not on the background thread.
     */
    public Handler handler = new Handler();

    /**
     * The one transform shown by the view; gestures and fits edit it in place, then push it with
     * setImageMatrix, and constrainMatrix always writes its corrections here.
     */
    public Matrix matrix = new Matrix();

    /**
     * Finger distance at the previous pinch step; each move's ratio is the new distance over this
     * one, so scale changes by compounding step ratios rather than from a fixed start.
     */
    public float lastPinchDistance = 0.0f;  // pinch中の前回の２点間距離

    public PointF pinchCenter = new PointF();  // pinch中の中心位置

    /**
     * Zoom kept beside the matrix and never read back from it; fits, double-tap steps and the
     * clamped pinch set it, while listeners, limits and isAtFitScale read it.
     */
    public float scale = 1.0f;    // 現在の拡大率

    public boolean inertial = true;   //慣性ありか

    /**
     * Factor applied to speed after each glide step: 10 px per tick falls under 1 after 15 steps
     * (10 × 0.85^15 ≈ 0.87), moving about 61 px in all.
     */
    public float speedDecRatio = 0.85f;   //速度の減少率

    // 状態
    public enum Mode {
        NONE,           // 何もなし
        ONE_POINT,      // １点タッチ中
        TWO_POINT,      // ２点タッチ中
        DOUBLE_TAP_MOVING,  // ダブルタップによる移動中
    }

    /**
     * Base for the next move delta: the single finger, the two-finger midpoint or the double-tap
     * point; glide steps also advance it by speed.
     */
    public PointF lastTouch = new PointF();   // 最後のタッチ座標

    /**
     * Per-tick glide displacement taken from the last move's delta; ACTION_DOWN zeroes it, which
     * ends a glide, and zero on both axes stops the glide thread.
     */
    public PointF speed = new PointF();

    /**
     * Non-null while a glide thread runs; the thread clears it on exit so the next move with speed
     * can start another.
     */
    public Thread inertialThread = null;
    /**
     * Read by the glide loop on each tick; once true the loop ends.
     */
    public boolean detached = false;

    /**
     * Selects how ACTION_MOVE is read; glide steps apply only in NONE, so a finger on screen
     * always takes over.
     */
    public Mode mode = Mode.NONE;

    // ImageView のセンタリング
    public boolean centerWhenSmaller = true;

    // 回転角度
    public enum Rotation {
        Rotation_0,
        Rotation_90,
        Rotation_180,
        Rotation_270,
    }

    /**
     * Quarter turns applied about the view centre by fitToWindow and the double-tap reset;
     * constrainMatrix uses it to know where the bitmap origin lands.
     */
    public Rotation rotation = Rotation.Rotation_0;

    /** ウィンドウにフィット表示した際の拡大率 */
    public float fitScale = 1.0f;

    /** 先頭縁にヒットしたか */
    public boolean hitStartEdge = true;

    /** 末尾縁にヒットしたか */
    public boolean hitEndEdge = true;

    /** 移動距離 */
    public float totalMove;

    // リスナ
    public static interface OnMoveListener {
        /** 移動イベント */
        void onMoveEnd(final boolean hitStartEdge,
                       final boolean hitEndEdge,
                       final float speed,
                       boolean isAtFitScale);
    }

    /**
     * Called after each event onTouch fully handles, not only at gesture end, with the edge flags
     * and the last horizontal delta.
     */
    public OnMoveListener moveListener = null;

    public void setOnMoveListener(OnMoveListener listener) {
        moveListener = listener;
    }

    // 拡大・縮小のリスナ
    public static interface OnScaleListener {
        // 拡大率変更イベント
        void onScale(float newScale);

        /**
         * Called on every ACTION_UP and ACTION_POINTER_UP, whether or not the gesture zoomed.
         */
        void onScaleEnd(boolean isAtFitScale);
    }

    public OnScaleListener scaleListener = null;

    public void setOnScaleListener(OnScaleListener listener) {
        scaleListener = listener;
    }

    /**
     * Sees each event before onTouch's own switch; of its callbacks only onSingleTapConfirmed and
     * onDoubleTap return true.
     */
    public GestureDetector gestureDetector = null;

    /**
     * Only the inflation constructor exists; attributes are read with no namespace.
     */
    public MyImageView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        initView(context, attrs);
    }

    public final void initView(Context context, AttributeSet attr) {

        // 別指定しないとMATRIXにならない (ここを忘れないように)
        setScaleType(ScaleType.MATRIX);

        // With no attributes the field defaults stay; each attribute falls back to the same value
        // as its field.
        if (attr != null) {
            // 属性をもとに設定を読み出し
            {
                int value = attr.getAttributeIntValue(null, "interval", 20);
                inertialInterval = value;
            }

            {
                float value = attr.getAttributeFloatValue(null, "speedDecRatio", 0.85f);
                speedDecRatio = value;
            }

            {
                boolean value = attr.getAttributeBooleanValue(null, "inertial", true);
                inertial = value;
            }
        }

        // ImageView は onTouch などのイベントをクライアントで実装する
        setOnTouchListener(this);

        // リスナ
        gestureDetector = new GestureDetector(context, this);

        {
            // 慣性スレッドの開始
            if (inertial && inertialThread == null) {
                // Speed is still zero here, so unless something sets it meanwhile this thread ends
                // after its first sleep; later glides start from ACTION_MOVE.
                Thread thread = new Thread(new InertialThread(this));
                inertialThread = thread;
                thread.start();
            }
        }
    }

    /**
     * Loop that only times the glide; each tick it posts the real step to the view's handler, so
     * translation, decay and clamping run on the handler's thread.
     */
    private static class InertialThread implements Runnable {
        private final MyImageView _view;

        InertialThread(MyImageView originalView) {
            _view = originalView;
        }

        @Override
        public void run() {
            MyImageView view = _view;

            MyLog.d("MyImageView.InertialThread: start, speed[" + view.speed.x + "," + view.speed.y + "]");

            // Ends on detach or when both speed components read zero after a sleep.
            while (!view.detached) {
                SystemClock.sleep(view.inertialInterval);

                if (view.speed.x == 0 && view.speed.y == 0) {
                    break;
                }

                // The posted step acts only when mode is NONE, so ticks during a touch do nothing
                // and speed does not decay until the finger lifts.
                view.handler.post(new Runnable() {
                    @Override
                    public void run() {

                        // 慣性移動による移動処理 (タッチ中でないときのみ)
                        if (view.mode == Mode.NONE) {

                            // 今回のタッチ位置を計算
                            view.lastTouch.set(view.lastTouch.x + view.speed.x,
                                    view.lastTouch.y + view.speed.y);

                            // タッチ移動処理を実行する
                            view.matrix.postTranslate(view.speed.x, view.speed.y);

                            // マトリクス補正
                            view.constrainMatrix(view.matrix);

                            // 速度変更
                            view.speed.set(view.speed.x * view.speedDecRatio,
                                    view.speed.y * view.speedDecRatio);

                            // 0で終わるようにする
                            if (-1 < view.speed.x && view.speed.x < 1) {
                                // Snapping sub-pixel speeds to zero lets the geometric decay
                                // actually stop; without it speed would only approach zero and the
                                // loop would keep ticking.
                                view.speed.x = 0;
                            }
                            if (-1 < view.speed.y && view.speed.y < 1) {
                                view.speed.y = 0;
                            }

                            // 反映
                            view.setImageMatrix(view.matrix);
                        }
                    }
                });
            }

            // Cleared here so that a later ACTION_MOVE can start a new glide.
            view.inertialThread = null;

            MyLog.d("MyImageView.InertialThread: done, detached[" + view.detached + "], speed[" + view.speed.x + "," + view.speed.y + "]");
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {

        // Without a detector every event is consumed and nothing else happens.
        if (gestureDetector == null) {
            MyLog.d("MyImageView: null");
            return true;
        }

        // When the detector handles the event, for example the second down of a double tap,
        // onTouch stops: the DOUBLE_TAP_MOVING set by onDoubleTap is not overwritten by
        // ACTION_DOWN, and neither the matrix push nor the move listener runs.
        if (gestureDetector.onTouchEvent(event)) {
            MyLog.d("MyImageView: onTouch cancel");
            return true;
        }

        final ImageView imageView = (ImageView) view;

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            // A new touch: zeroing speed halts any glide, and totalMove restarts so the tap and
            // double-tap checks measure only this gesture.
            case MotionEvent.ACTION_DOWN:
                MyLog.d("MyImageView: onTouch(Down)");
                speed.set(0.0f, 0.0f);
                totalMove = 0.0f;
                lastTouch.set(event.getX(), event.getY());
                mode = Mode.ONE_POINT;
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                MyLog.d("MyImageView: onTouch(Up or PointerUp)");
                // A double tap that barely moved steps the zoom; one that was dragged keeps the
                // scale the drag set.
                if (mode == Mode.DOUBLE_TAP_MOVING) {
                    MyLog.d("MyImageView: ダブルタップ完了[" + totalMove + "]");

                    // ほとんど移動していなければ拡大率を段階的に切り替える
                    if (totalMove < TkUtil.dpToPx(getContext(), 10.0f)) {
                        float nextScale;
                        // Picks the next stop above the current scale and wraps to 1.0 from 5.0
                        // up: 1.2 gives 1.5, 0.5 gives 1.0, 5.0 gives 1.0.
                        if (scale < 0.5f) {
                            nextScale = 0.5f;
                        } else if (scale < 1.0f) {
                            nextScale = 1.0f;
                        } else if (scale < 1.5f) {
                            nextScale = 1.5f;
                        } else if (scale < 2.0f) {
                            nextScale = 2.0f;
                        } else if (scale < 3.0f) {
                            nextScale = 3.0f;
                        } else if (scale < 5.0f) {
                            nextScale = 5.0f;
                        } else {
                            nextScale = 1.0f;
                        }

                        // Rebuilt from identity, so the earlier pan is dropped and the image is
                        // recentred.
                        matrix.reset();

                        final Drawable drawable = getDrawable();
                        final int bitmapWidth = drawable != null ? drawable.getIntrinsicWidth() : 0;
                        final int bitmapHeight = drawable != null ? drawable.getIntrinsicHeight() : 0;
                        MyLog.d(" image size[" + bitmapWidth + "," + bitmapHeight + "]");

                        // With no drawable or no intrinsic size the matrix stays reset and the
                        // listener is not told; the push after the switch shows the reset matrix.
                        if (bitmapWidth > 0 && bitmapHeight > 0) {

                            final int windowWidth = getWidth();
                            final int windowHeight = getHeight();
                            MyLog.d(" window size[" + windowWidth + "," + windowHeight + "]");

                            // Scaled about the origin, then shifted to centre the unrotated image;
                            // rotating about the view centre afterwards keeps it centred at every
                            // angle.
                            matrix.postScale(nextScale, nextScale);
                            scale = nextScale;

                            // センタリング
                            final int offsetX = (int)(windowWidth - bitmapWidth * nextScale) / 2;
                            // The cast comes before the halving, so offsets are whole pixels: 1080
                            // − 1069.2 gives 10, then 5.
                            final int offsetY = (int)(windowHeight - bitmapHeight * nextScale) / 2;
                            matrix.postTranslate(offsetX, offsetY);

                            // 回転
                            float r = 0;
                            switch (rotation) {
                                case Rotation_0:
                                    r = 0.0f;
                                    break;
                                case Rotation_90:
                                    r = 90.0f;
                                    break;
                                case Rotation_180:
                                    r = 180.0f;
                                    break;
                                case Rotation_270:
                                    r = 270.0f;
                                    break;
                            }
                            matrix.postRotate(r, windowWidth / 2, windowHeight / 2);

                            setImageMatrix(matrix);

                            // onScaleEnd is called right after the switch.
                            if (scaleListener != null) {
                                scaleListener.onScale(scale);
                            }
                        }
                    }
                }
                // Every up, including lifting one of two fingers, returns to NONE; the remaining
                // finger's moves are then ignored until a new ACTION_DOWN.
                mode = Mode.NONE;
                if (scaleListener != null) {
                    scaleListener.onScaleEnd(isAtFitScale());
                }
                break;

            case MotionEvent.ACTION_MOVE: {
                // 今回のタッチ位置
                final PointF current;
                switch (mode) {
                    case ONE_POINT:
                    case DOUBLE_TAP_MOVING:
                        current = new PointF(event.getX(), event.getY());
                        break;
                    case TWO_POINT:
                        current = new PointF();
                        computeMidPoint(current, event);
                        break;
                    default:
                        // Moves in NONE are not handled; returning false skips the matrix push and
                        // the move listener.
                        return false;
                }

                final float dx = current.x - lastTouch.x;
                final float dy = current.y - lastTouch.y;

                // 平行移動
                if (mode == Mode.ONE_POINT || mode == Mode.TWO_POINT) {
                    // Double-tap drags do not pan; their vertical motion only zooms.
                    matrix.postTranslate(dx, dy);
                    constrainMatrix(matrix);
                }
                // Sums |dx| + |dy| so back-and-forth motion still counts toward the 10 dp tap and
                // double-tap thresholds.
                totalMove += Math.abs(dx) + Math.abs(dy);

                // 拡大・縮小
                if (mode == Mode.TWO_POINT || mode == Mode.DOUBLE_TAP_MOVING) {
                    float ratio;
                    float newScale;
                    if (mode == Mode.TWO_POINT) {
                        final float distance = getPointerDistance(event);
                        computeMidPoint(pinchCenter, event);
                        // Step ratio against the previous distance: fingers going from 200 to 220
                        // px apart multiply scale by 1.1.
                        ratio = distance / lastPinchDistance;
                        newScale = scale * ratio;
                        lastPinchDistance = distance;
                    } else {
                        // ダブルタップ後の縦移動量で拡大率を変える
                        ratio = (dy * 0.3f + 100.0f) / 100.0f;
                        // Each pixel of downward drag adds 0.3%: dy = 20 gives 1.06 and dy = −20
                        // gives 0.94, compounded on each move.
                        newScale = scale * ratio;
                    }

                    // 拡大率の範囲制限
                    final double minScale = Math.min(fitScale / 2.0, 0.5);
                    // The floor is the smaller of half fitScale and 0.5, and the ceiling the
                    // larger of twice fitScale and the constant. Past a bound, ratio is rescaled
                    // so the result lands on it: fitScale 0.4, scale 0.25 and ratio 0.5 give 0.125
                    // < 0.2, so ratio becomes 0.8 and scale 0.2.
                    final double maxScale = Math.max(fitScale * 2.0, 5.004000186920166);
                    final double newScaleD = newScale;
                    if (newScaleD < minScale) {
                        ratio = (float) (ratio * minScale / newScaleD);
                        newScale = (float) minScale;
                    } else if (newScaleD > maxScale) {
                        ratio = (float) (ratio * maxScale / newScaleD);
                        newScale = (float) maxScale;
                    }
                    scale = newScale;

                    if (mode == Mode.TWO_POINT) {
                        // Pinch scales about the fingers' midpoint; only the pan step above
                        // clamped this move.
                        matrix.postScale(ratio, ratio, pinchCenter.x, pinchCenter.y);
                    } else {
                        // Double-tap zoom pivots on the view centre and is clamped afterwards,
                        // since no pan step ran.
                        matrix.postScale(ratio, ratio, getWidth() / 2, getHeight() / 2);
                        constrainMatrix(matrix);
                    }

                    if (scaleListener != null) {
                        scaleListener.onScale(scale);
                    }
                }

                // 速度を記録し、慣性スレッドを開始
                speed = mode == Mode.DOUBLE_TAP_MOVING ? new PointF() : new PointF(current.x - lastTouch.x, current.y - lastTouch.y);
                // Speed is this move's own delta, and zero for double-tap drags so they never
                // glide. A thread starts only when none runs and the finger is moving; its steps
                // wait for mode NONE.
                if (inertial && inertialThread == null && (speed.x != 0 || speed.y != 0)) {
                    Thread thread = new Thread(new InertialThread(this));
                    inertialThread = thread;
                    thread.start();
                }

                // Set only after the delta is used, so the next move measures from here.
                lastTouch.set(current.x, current.y);
                break;
            }

            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture drops to NONE without zoom steps or onScaleEnd.
                mode = Mode.NONE;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                MyLog.d("MyImageView: onTouch(PointerDown)");
                // lastTouch starts at pointer 0 and becomes the midpoint once the fingers are over
                // 10 px apart, so the first pinch delta runs from midpoint to midpoint; closer
                // fingers leave the mode unchanged.
                lastTouch.set(event.getX(), event.getY());
                lastPinchDistance = getPointerDistance(event);
                totalMove = 0.0f;
                if (lastPinchDistance > 10.0f) {
                    computeMidPoint(lastTouch, event);
                    mode = Mode.TWO_POINT;
                }
                break;
        }

        imageView.setImageMatrix(matrix);

        // Called for each handled event, not only when movement ends; speed.x is the last
        // horizontal delta.
        if (moveListener != null) {
            moveListener.onMoveEnd(hitStartEdge, hitEndEdge, speed.x, isAtFitScale());
        }
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {

        float tapMargin = TkUtil.dpToPx(getContext(), 10.0f);
        MyLog.d("MyImageView.onSingleTapConfirmed: [" + totalMove + "][" + tapMargin + "]");
        // totalMove covers the gesture since the last down, so a drag of 10 dp or more is not
        // reported as a click.
        if (totalMove < tapMargin) {
            // クリックイベント発行
            performClick();
        }
        return true;
    }


    @Override
    public boolean onDoubleTap(MotionEvent event) {

        MyLog.d("MyImageView: onDoubleTap");
        // Runs on the second down. The following moves zoom instead of panning, and the up chooses
        // between a zoom step and keeping the drag result.
        mode = Mode.DOUBLE_TAP_MOVING;
        totalMove = 0.0f;
        lastTouch.set(event.getX(), event.getY());

        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent event) {
        // Returning false lets the second tap's moves and up reach onTouch's switch.
        return false;
    }

    /**
     * This and the remaining listener methods leave down, scroll, fling and long press to onTouch;
     * the boolean ones return false.
     */
    @Override
    public boolean onDown(MotionEvent event) {
        return false;
    }
    @Override
    public void onShowPress(MotionEvent event) {

    }
    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent event) {

    }

    @Override
    public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Each size change refits, which drops any zoom and pan.
        super.onSizeChanged(w, h, oldw, oldh);

        // 画像の縦横比にあわせて枠が変わったらフィットし直す
        fitToWindow();
    }

    /**
     * ウィンドウサイズにフィット表示する
     */
    public void fitToWindow() {

        if (matrix == null) {
            return;
        }

        // マトリクスを一度リセット
        matrix.reset();

        // 画像サイズを得る
        final Drawable drawable = getDrawable();
        // With no drawable the matrix is left reset but not pushed.
        if (drawable == null) {
            return;
        }
        final int bitmapWidth = drawable.getIntrinsicWidth();
        final int bitmapHeight = drawable.getIntrinsicHeight();
        MyLog.d(" image size[" + bitmapWidth + "," + bitmapHeight + "]");

        if (bitmapWidth > 0 && bitmapHeight > 0) {

            // ウィンドウサイズを得る
            final int windowWidth = getWidth();
            final int windowHeight = getHeight();
            MyLog.d(" window size[" + windowWidth + "," + windowHeight + "]");

            // At 90° and 270° the bitmap's width runs vertically, so the fit uses swapped sides.
            int imageWidth = bitmapWidth;
            int imageHeight = bitmapHeight;
            switch (rotation) {
                case Rotation_0:
                case Rotation_180:
                    imageWidth = bitmapWidth;
                    imageHeight = bitmapHeight;
                    break;
                case Rotation_90:
                case Rotation_270:
                    imageWidth = bitmapHeight;
                    imageHeight = bitmapWidth;
                    break;
            }

            // 縦横比
            final float scaleX = (float) windowWidth / imageWidth * 0.99f;
            // Fits with a 1% margin and keeps the tighter axis: 1000×500 in 1080×1920 gives 1.0692
            // and 3.8016, so 1.0692; at 90° the swapped 500×1000 gives 2.1384 and 1.9008, so
            // 1.9008.
            final float scaleY = (float) windowHeight / imageHeight * 0.99f;
            MyLog.d(" scale[" + scaleX + "," + scaleY + "]");

            // 少ない方に合わせる
            final float scale = Math.min(scaleX, scaleY);
            matrix.postScale(scale, scale);
            fitScale = scale;

            // 拡大率をリセット
            MyLog.d("fit scale[" + scale + "]");
            // Also resets the zoom, making fit the base for isAtFitScale and the zoom limits.
            this.scale = scale;

            // Offsets use the unrotated size; the rotation below pivots on the view centre, so the
            // centred image stays centred after turning.
            final int offsetX = (int)(windowWidth - bitmapWidth * scale) / 2;
            final int offsetY = (int)(windowHeight - bitmapHeight * scale) / 2;

            // センタリング
            matrix.postTranslate(offsetX, offsetY);

            // 回転
            float r = 0;
            switch (rotation) {
                case Rotation_0:
                    r = 0.0f;
                    break;
                case Rotation_90:
                    r = 90.0f;
                    break;
                case Rotation_180:
                    r = 180.0f;
                    break;
                case Rotation_270:
                    r = 270.0f;
                    break;
            }
            matrix.postRotate(r, windowWidth / 2, windowHeight / 2);

            setImageMatrix(matrix);
        }

    }

    /**
     * 画像が適切な座標になるようにズレを補正する
     */
    public final void constrainMatrix(Matrix matrix) {

        // マトリクスのコピー
        final Matrix tmpMatrix = new Matrix(matrix);

        // マトリクス値の取得
        float[] values = new float[9];
        // Works on a copy so the extra turn used to read scale leaves the real matrix alone;
        // corrections are written to this.matrix, which is the matrix every call here passes.
        tmpMatrix.getValues(values);

        // 座標
        float transX = values[Matrix.MTRANS_X];
        float transY = values[Matrix.MTRANS_Y];

        // 拡大率
        float scaleX = values[Matrix.MSCALE_X];
        float scaleY = values[Matrix.MSCALE_Y];

        // 縦横反転していたらスケールを逆にする(90度回転のときなど)
        switch (rotation) {
            // At 90° and 270° the scale sits in the skew entries and MSCALE reads 0, so one more
            // 90° turn of the copy moves it back to the diagonal. At 180° the diagonal is
            // negative, hence the absolute values below.
            case Rotation_90:
            case Rotation_270:
                // 左右入れ替え
                tmpMatrix.postRotate(90);
                tmpMatrix.getValues(values);

                scaleX = values[Matrix.MSCALE_X];
                scaleY = values[Matrix.MSCALE_Y];
                break;
        }
        if (scaleX < 0) {
            scaleX = -scaleX;
        }
        if (scaleY < 0) {
            scaleY = -scaleY;
        }

        // 画像サイズ
        final Drawable drawable = getDrawable();
        // No drawable: nothing is clamped and the edge flags keep their old values.
        if (drawable == null) {
            return;
        }
        final int bitmapWidth = drawable.getIntrinsicWidth();
        final int bitmapHeight = drawable.getIntrinsicHeight();

        // 実際に表示している幅・高さ
        float curWidth = scaleX * bitmapWidth;
        // Displayed size on the view's axes; swapped at 90° and 270° because the bitmap then lies
        // sideways.
        float curHeight = scaleY * bitmapHeight;

        // 縦横入れ替え
        switch (rotation) {
            case Rotation_90:
            case Rotation_270:
                float tmpHeight = curHeight;
                curHeight = curWidth;
                curWidth = tmpHeight;
                break;
        }

        // ウィンドウサイズ
        final int windowWidth = getWidth();
        final int windowHeight = getHeight();

        // ウィンドウ端処理のリセット
        hitStartEdge = false;
        // Only the horizontal clamp sets these, so vertical overflow never reports an edge.
        hitEndEdge = false;

        {
            // (1) 横方向
            if (centerWhenSmaller && curWidth < windowWidth) {
                // (1.1) 表示サイズが小さい場合、左端をセンタリング
                int targetX = 0;
                // transX is where the bitmap origin lands: the image's left edge at 0° and 270°,
                // its right edge at 90° and 180°, so those angles add curWidth. At 0°, 800 px wide
                // in a 1080 view gives 140.
                switch (rotation) {
                    case Rotation_0:
                        targetX = (int)(windowWidth - curWidth) / 2;
                        break;
                    case Rotation_90:
                        targetX = (int)((windowWidth - curWidth) / 2.0f + curWidth);
                        break;
                    case Rotation_180:
                        targetX = (int)((windowWidth - curWidth) / 2.0f + curWidth);
                        break;
                    case Rotation_270:
                        targetX = (int)(windowWidth - curWidth) / 2;
                        break;
                }
                // Moves are measured from the value read before any correction, hence target minus
                // transX.
                float moveX = targetX - transX;
                this.matrix.postTranslate(moveX, 0);
            } else {
                // (1.2) 表示サイズが大きい場合、ウィンドウ内となるようにチェック

                // 左端のチェック
                int startXLimit = 0;
                // Keeps the leading side inside the view: at 0°, 2000 px in a 1080 view may not
                // start right of 0. The narrower branches are reached only when centerWhenSmaller
                // is false.
                switch (rotation) {
                    case Rotation_0:
                        if (curWidth < windowWidth) {
                            startXLimit = (int)(windowWidth - curWidth);
                        } else {
                            startXLimit = 0;
                        }
                        break;
                    case Rotation_90:
                        if (curWidth < windowWidth) {
                            startXLimit = windowWidth;
                        } else {
                            startXLimit = (int)(curWidth);
                        }
                        break;
                    case Rotation_180:
                        if (curWidth < windowWidth) {
                            startXLimit = windowWidth;
                        } else {
                            startXLimit = (int)curWidth;
                        }
                        break;
                    case Rotation_270:
                        if (curWidth < windowWidth) {
                            startXLimit = (int)(windowWidth - curWidth);
                        } else {
                            startXLimit = 0;
                        }
                        break;
                }
                // At 0°, transX 50 against a limit of 0 shifts the image 50 px left and flags the
                // start edge; transX is updated so the end check sees the corrected position.
                if (transX > startXLimit) {
                    this.matrix.postTranslate(startXLimit - transX, 0);
                    hitStartEdge = true;
                    transX = startXLimit;
                }

                // 右端のチェック
                int endXLimit = 0;
                // At 0°, 2000 px in 1080 may not go below −920; at −1000 the image shifts 80 px
                // right and the end edge is flagged.
                switch (rotation) {
                    case Rotation_0:
                        if (curWidth < windowWidth) {
                            endXLimit = 0;
                        } else {
                            endXLimit = (int)(windowWidth - curWidth);
                        }
                        break;
                    case Rotation_90:
                        if (curWidth < windowWidth) {
                            endXLimit = (int)(curWidth);
                        } else {
                            endXLimit = windowWidth;
                        }
                        break;
                    case Rotation_180:
                        if (curWidth < windowWidth) {
                            endXLimit = (int)curWidth;
                        } else {
                            endXLimit = windowWidth;
                        }
                        break;
                    case Rotation_270:
                        if (curWidth < windowWidth) {
                            endXLimit = 0;
                        } else {
                            endXLimit = (int)(windowWidth - curWidth);
                        }
                        break;
                }
                if (transX < endXLimit) {
                    this.matrix.postTranslate(endXLimit - transX, 0);
                    hitEndEdge = true;
                }
            }
        }

        {
            // (2) 縦方向
            if (centerWhenSmaller && curHeight < windowHeight) {
                // (2.1) 表示サイズが小さい場合、上端をセンタリング
                int targetY = 0;
                // The bitmap origin is the top edge at 0° and 90° and the bottom edge at 180° and
                // 270°, so the latter add curHeight.
                switch (rotation) {
                    case Rotation_0:
                    case Rotation_90:
                        targetY = (int)(windowHeight - curHeight) / 2;
                        break;
                    case Rotation_180:
                    case Rotation_270:
                        targetY = (int)((windowHeight - curHeight) / 2.0f + curHeight);
                        break;
                }
                float moveY = targetY - transY;
                this.matrix.postTranslate(0, moveY);
            } else {
                // (2.2) 表示サイズが大きい場合、ウィンドウ内となるようにチェック

                // 上端のチェック
                int startYLimit = 0;
                // Vertical limits mirror the horizontal ones, shifting the image back inside
                // without setting edge flags.
                switch (rotation) {
                    case Rotation_0:
                    case Rotation_90:
                        if (curHeight < windowHeight) {
                            startYLimit = (int)(windowHeight - curHeight);
                        } else {
                            startYLimit = 0;
                        }
                        break;
                    case Rotation_180:
                    case Rotation_270:
                        if (curHeight < windowHeight) {
                            startYLimit = windowHeight;
                        } else {
                            startYLimit = (int)(curHeight);
                        }
                        break;
                }
                if (transY > startYLimit) {
                    this.matrix.postTranslate(0, startYLimit - transY);
                    transY = startYLimit;
                }

                // 下端のチェック
                int endYLimit = 0;
                switch (rotation) {
                    case Rotation_0:
                    case Rotation_90:
                        if (curHeight < windowHeight) {
                            endYLimit = 0;
                        } else {
                            endYLimit = (int)(windowHeight - curHeight);
                        }
                        break;
                    case Rotation_180:
                    case Rotation_270:
                        if (curHeight < windowHeight) {
                            endYLimit = (int)curHeight;
                        } else {
                            endYLimit = windowHeight;
                        }
                        break;
                }
                if (transY < endYLimit) {
                    this.matrix.postTranslate(0, endYLimit - transY);
                }
            }
        }
    }

    /**
     * Straight-line distance between pointer indexes 0 and 1, ignoring any further pointers; 0
     * with fewer than two.
     */
    public final float getPointerDistance(MotionEvent event) {
        if (event.getPointerCount() < 2) {
            return 0;
        }
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * True at or below fitScale, with 0.00001 slack for float drift from compounded ratios; views
     * zoomed out past fit count too.
     */
    public boolean isAtFitScale() {
        // 誤差対応
        return scale < fitScale + 0.00001f;
    }

    // 2点の中間をセットする
    public final void computeMidPoint(PointF midPoint, MotionEvent event) {
        // Needs at least two pointers; it is called only in TWO_POINT or after POINTER_DOWN finds
        // the fingers over 10 px apart.
        final float x = event.getX(0) + event.getX(1);
        final float y = event.getY(0) + event.getY(1);
        midPoint.set(x / 2, y / 2);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Allows glides again; no thread starts here, and the next move with speed starts one.
        detached = false;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Cleared again on attach; until then any inertial thread, including one started later,
        // exits after its first sleep.
        detached = true;
    }
}
