/*
 * A RecyclerView that limits upward scrolling for timeline adapters. Once the first non-muted item
 * is the first one visible and sits flush with the top, the list reports it cannot scroll up,
 * which keeps the muted header rows above it out of reach. Downward scrolling is unchanged.
 */
package com.zenratia.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenratia.ui.adapter.MyRowAdapterForTimeline;

public class MyRecyclerView extends RecyclerView {

    public MyRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyRecyclerView(Context context) {
        super(context);
    }

    @Override
    public boolean canScrollVertically(int direction) {

        // A direction of 0 falls into this branch along with negative (upward) values.
        if (direction < 1) {
            // 上スクロールできるか？

            // 最上部か
            if (!super.canScrollVertically(direction)) {
                return false;
            }


            // 最初の非ミュートアイテムが上端にあればミュートヘッダ側へはスクロールさせない

            RecyclerView.Adapter adapter = getAdapter();
            if (adapter instanceof MyRowAdapterForTimeline) {
                int firstNonMuteItemPosition = ((MyRowAdapterForTimeline) adapter).getFirstNonMuteItemPosition();

                LinearLayoutManager mgr = (LinearLayoutManager) getLayoutManager();
                // If that item's top is at -20, the list can still scroll up by 20px. At a top of
                // 0, or with no view bound for that position, upward scrolling is refused.
                if (mgr.findFirstVisibleItemPosition() == firstNonMuteItemPosition) {
                    // 一番上が最初のアイテム

                    // 上端から離れていれば可
                    View child = mgr.findViewByPosition(firstNonMuteItemPosition);
                    return child != null && child.getTop() != 0;
                }
            }

            return true;

        } else {
            // 下スクロールできるか？
            return super.canScrollVertically(direction);
        }
    }
}
