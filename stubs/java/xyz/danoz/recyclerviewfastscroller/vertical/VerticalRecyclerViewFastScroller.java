// Small replacement for RecyclerViewFastScroller's VerticalRecyclerViewFastScroller, written for this
// project (stubs/): the library (support-library based, and without getAdapterDataObserver) can't be
// had here. A strip with a bar and a handle: the handle follows the RecyclerView's scroll position
// (through getOnScrollListener and getAdapterDataObserver, which the caller registers), and touching
// or dragging along the strip scrolls the list to the matching item.
package xyz.danoz.recyclerviewfastscroller.vertical;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class VerticalRecyclerViewFastScroller extends FrameLayout {

    private final float mBarWidth;
    private final float mHandleWidth;
    private final float mHandleHeight;
    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mHandlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();

    private RecyclerView mRecyclerView;
    /** Scroll position, 0 (top) .. 1 (bottom). */
    private float mProgress;
    /** False while the list fits on the screen: nothing is drawn then. */
    private boolean mScrollable;
    private boolean mDragging;

    private final RecyclerView.OnScrollListener mOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            if (!mDragging) {
                updateFromRecyclerView();
            }
        }
    };

    private final Runnable mUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            updateFromRecyclerView();
        }
    };

    private final RecyclerView.AdapterDataObserver mAdapterDataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            post(mUpdateRunnable);
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            post(mUpdateRunnable);
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            post(mUpdateRunnable);
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            post(mUpdateRunnable);
        }
    };

    public VerticalRecyclerViewFastScroller(Context context) {
        this(context, null);
    }

    public VerticalRecyclerViewFastScroller(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The bar and handle are drawn directly with fixed sizes and colours. The library inflates
     * separate bar and handle views and styles them from its rfs_ XML attributes, which are never
     * read here, and this class has no section indicator.
     */
    public VerticalRecyclerViewFastScroller(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        final float density = context.getResources().getDisplayMetrics().density;
        mBarWidth = 4 * density;
        mHandleWidth = 8 * density;
        mHandleHeight = 48 * density;
        mBarPaint.setColor(0x40808080);
        mHandlePaint.setColor(0xC0808080);
        setWillNotDraw(false);
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
        updateFromRecyclerView();
    }

    public RecyclerView.OnScrollListener getOnScrollListener() {
        return mOnScrollListener;
    }

    public RecyclerView.AdapterDataObserver getAdapterDataObserver() {
        return mAdapterDataObserver;
    }

    private void updateFromRecyclerView() {
        if (mRecyclerView == null) {
            return;
        }
        int range = mRecyclerView.computeVerticalScrollRange() - mRecyclerView.computeVerticalScrollExtent();
        mScrollable = range > 0;
        mProgress = mScrollable ? clamp((float) mRecyclerView.computeVerticalScrollOffset() / range) : 0f;
        invalidate();
    }

    private static float clamp(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    /** The height the handle moves over. */
    private float getTrackHeight() {
        return getHeight() - getPaddingTop() - getPaddingBottom() - mHandleHeight;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!mScrollable) {
            return;
        }
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float top = getPaddingTop();
        float bottom = getHeight() - getPaddingBottom();

        mRect.set(cx - mBarWidth / 2f, top, cx + mBarWidth / 2f, bottom);
        canvas.drawRoundRect(mRect, mBarWidth / 2f, mBarWidth / 2f, mBarPaint);

        float handleTop = top + Math.max(0f, getTrackHeight()) * mProgress;
        mRect.set(cx - mHandleWidth / 2f, handleTop, cx + mHandleWidth / 2f, handleTop + mHandleHeight);
        canvas.drawRoundRect(mRect, mHandleWidth / 2f, mHandleWidth / 2f, mHandlePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mRecyclerView == null || !mScrollable) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                mDragging = true;
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                scrollToTouch(event.getY());
                return true;
            }

            case MotionEvent.ACTION_MOVE:
                scrollToTouch(event.getY());
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                updateFromRecyclerView();
                return true;

            default:
                return true;
        }
    }

    /** Puts the handle's centre under y and scrolls the list to the item at that position. */
    private void scrollToTouch(float y) {
        float trackHeight = getTrackHeight();
        mProgress = trackHeight > 0 ? clamp((y - getPaddingTop() - mHandleHeight / 2f) / trackHeight) : 0f;
        invalidate();

        RecyclerView.Adapter<?> adapter = mRecyclerView.getAdapter();
        int itemCount = adapter == null ? 0 : adapter.getItemCount();
        if (itemCount == 0) {
            return;
        }
        int position = Math.round(mProgress * (itemCount - 1));
        RecyclerView.LayoutManager layoutManager = mRecyclerView.getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(position, 0);
        } else {
            mRecyclerView.scrollToPosition(position);
        }
    }
}
