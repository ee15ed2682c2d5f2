/*
 * Lists the PaneInfo entries of PageConfigActivity. Each row shows a title with a startup marker
 * and a coloured icon. Row clicks and long clicks are mapped back to list positions and passed to
 * the position-based abstract hooks. A touch on a row's drag handle starts an ItemTouchHelper
 * drag. mRecyclerView is set on attach and cleared on detach, so clicks while detached are
 * ignored. setItemTouchHelper must be called before any handle is touched.
 */
package com.zenratia.ui;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.atermenji.android.iconicdroid.IconicFontDrawable;
import com.zenratia.ZenraTiaBase;
import com.zenratia.PaneInfo;
import com.zenratia.R;
import com.zenratia.TPConfig;
import com.zenratia.ThemeColor;
import com.zenratia.domain.PaneType;
import com.zenratia.ui.adapter.MyRowAdapterUtil;

import jp.quasatro.util.MyLog;
import jp.quasatro.util.TkUtil;

public abstract class PageConfigAdapter
        extends RecyclerView.Adapter<PageConfigAdapter.ViewHolder>
        implements View.OnClickListener, View.OnLongClickListener {

    /**
     * The adapter reads the activity's mPaneInfoList directly on every call, so changes to that
     * list show after a notify call.
     */
    public PageConfigActivity mPageConfigActivity;

    public RecyclerView mRecyclerView;

    public ItemTouchHelper mItemTouchHelper;

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView label;
        public ImageView dragHandle;

        /**
         * Provide a reference to the type of views that you are using
         * (custom ViewHolder)
         */
        public ViewHolder(View v) {
            super(v);

            label = (TextView) v.findViewById(R.id.label);
            dragHandle = (ImageView) v.findViewById(R.id.drag_handle);
        }
    }

    public PageConfigAdapter(PageConfigActivity pageConfigActivity) {
        mPageConfigActivity = pageConfigActivity;
    }

    /**
     * Returns -1 when the adapter is detached, when no row root is found, or when the position
     * falls outside the list. An example is -1 for a row being removed, or an index left over
     * after the list shrank.
     */
    private int getItemPosition(View v) {
        if (mRecyclerView == null) return -1;

        // 行のルートビューを探す
        final View parentRowRelativeLayout = MyRowAdapterUtil.findRootView(v);
        if (parentRowRelativeLayout == null) {
            MyLog.w("but root view not found");
            return -1;
        }
        int position = mRecyclerView.getChildAdapterPosition(parentRowRelativeLayout);
        if (position < 0 || position >= mPageConfigActivity.mPaneInfoList.size()) {
            MyLog.error("invalid position[" + position + "]");
            return -1;
        }

        return position;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        mRecyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);

        mRecyclerView = null;
    }

    // Create new views (invoked by the layout manager)
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewTypeForInflateNewView) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.page_config_list_row, parent, false);

        final ViewHolder vh = new ViewHolder(v);

        // アイテムビュー（行全体）
        v.setOnClickListener(this);
        // Every row shares the adapter as its listener; getItemPosition recovers which row was
        // clicked from the view.
        v.setOnLongClickListener(this);

        // ドラッグハンドルでのドラッグ＆ドロップ制御
        vh.dragHandle.setOnTouchListener((view, event) -> {
            MyLog.d("dragHandle, event[" + event + "]");
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                MyLog.d("masked dragHandle, event[" + event + "]");
                // Starts the drag as soon as the finger goes down on the handle. It requires
                // mItemTouchHelper to be set, and returning false lets the event continue to other
                // handlers.
                mItemTouchHelper.startDrag(vh);
            }
            return false;
        });

        return vh;
    }

    @SuppressLint("SetTextI18n")
    private void render(ViewHolder holder, int position) {

        // Guards against a bind for a position the list no longer has.
        if (position < 0 || position >= mPageConfigActivity.mPaneInfoList.size()) {
            return;
        }

        // リスト行
        final TextView text = holder.label;

        final PaneInfo paneInfo = mPageConfigActivity.mPaneInfoList.get(position);

        // 起動時フラグ
        final int startupIndex = ZenraTiaBase.getStartupPaneIndex(mPageConfigActivity.mPaneInfoList);
        boolean startupPane;
        if (startupIndex == -1) {
            // 起動時フラグが未設定の場合は HOME のデフォルトアカウントを起動時にする
            if (paneInfo.type == PaneType.HOME && paneInfo.getAccountId() == -1) {
                startupPane = true;
            } else {
                startupPane = false;
            }
        } else {
            // 起動時フラグが設定されていれば、その値を利用する
            startupPane = paneInfo.isStartupPane();
        }

        // タイトル書式
        text.setText((startupPane ? "[S]" : "")
                + paneInfo.getDefaultPageTitle(mPageConfigActivity.getApplicationContext()));

        // Startup rows are green on light themes and yellow on dark ones; other rows are dark grey
        // or white.
        if (ThemeColor.isLightTheme(TPConfig.theme)) {
            text.setTextColor(startupPane ? Color.rgb(0, 153, 68) : Color.rgb(48, 48, 48));
        } else {
            text.setTextColor(startupPane ? Color.rgb(253, 206, 16) : Color.WHITE);
        }

        // アイコン
        IconicFontDrawable drawable = new IconicFontDrawable(mPageConfigActivity);
        drawable.setIcon(paneInfo.getIconId());
        int color = paneInfo.getColor();
        // A colour value of 0 is treated as unset and replaced by opaque grey (144,144,144).
        drawable.setIconColor(color == 0 ? Color.argb(255, 144, 144, 144) : color);
        drawable.intrinsicHeight = TkUtil.dpToPxInt(mPageConfigActivity, 32);
        drawable.intrinsicWidth = TkUtil.dpToPxInt(mPageConfigActivity, 32);
        drawable.iconPadding = TkUtil.dpToPxInt(mPageConfigActivity, 8);
        drawable.invalidateSelf();
        // The WithIntrinsicBounds variant sizes the icon from the 32dp intrinsic width and height
        // set above.
        text.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);


    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        render(holder, position);
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mPageConfigActivity.mPaneInfoList.size();
    }

    @Override
    public final void onClick(View v) {
        int position = getItemPosition(v);
        if (position < 0) return;

        MyLog.d("[" + position + "]");

        onClick(position, v);
    }

    @Override
    public final boolean onLongClick(View v) {
        int position = getItemPosition(v);
        // An unresolved position returns false, so the long press is not consumed.
        if (position < 0) return false;

        MyLog.d("[" + position + "]");

        return onLongClick(position, v);
    }

    public abstract boolean onLongClick(int position, View clickedView);

    public abstract void onClick(int position, View clickedView);

    /**
     * Must be called before the first drag-handle touch, because the touch listener calls
     * startDrag without a null check.
     */
    public void setItemTouchHelper(ItemTouchHelper itemTouchHelper) {
        mItemTouchHelper = itemTouchHelper;
    }
}
