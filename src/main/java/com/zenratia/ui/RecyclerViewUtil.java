/*
 * Captures and restores the scroll position of a RecyclerView that uses a LinearLayoutManager,
 * using a MyRowAdapterForTimeline's items to pin the position to an item id. getScrollInfo records
 * the first visible position, that row's top offset and its item id. restoreScrollPos looks the id
 * up again, so the view returns to the same item even after rows are inserted above it, then
 * scrolls via scrollToPositionWithOffset.
 */
package com.zenratia.ui;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenratia.ui.adapter.MyRowAdapterForTimeline;
import com.zenratia.ui.fragments.data.ListData;

import java.util.LinkedList;

import jp.quasatro.util.MyLog;
import jp.quasatro.util.TkUtil;

public class RecyclerViewUtil {
    public static class ScrollInfo {
        /**
         * 位置。
         */
        public int pos;

        /**
         * top からの位置。
         */
        public int y = 0;

        /**
         * 一番上のアイテムID。
         */
        public long firstVisibleItemId;
    }


    /**
     * The casts require the layout manager to be a LinearLayoutManager and the adapter a
     * MyRowAdapterForTimeline.
     */
    public static ScrollInfo getScrollInfo(RecyclerView recyclerView) {
        ScrollInfo scrollInfo = new ScrollInfo();

        LinearLayoutManager recyclerViewLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        scrollInfo.pos = recyclerViewLayoutManager.findFirstVisibleItemPosition();
        scrollInfo.y = 0;
        if( recyclerView.getChildCount() > 0 ) {
            View view = recyclerView.getChildAt(0);
            // A row partly scrolled above the top gives a negative value.
            scrollInfo.y = view.getTop();
        }

        // -1 marks an unknown item, and restoreScrollPos then falls back to pos.
        scrollInfo.firstVisibleItemId = -1;
        if( recyclerView.getChildCount() > 0 ) {
            MyRowAdapterForTimeline adapter = (MyRowAdapterForTimeline) recyclerView.getAdapter();
            if (adapter != null) {
                if( scrollInfo.pos < adapter.items.size() ) {
                    ListData data = adapter.items.get(scrollInfo.pos);
                    scrollInfo.firstVisibleItemId = data.getId();
                }
            }
        }

        MyLog.d("pos[" + scrollInfo.pos + "], y[" + scrollInfo.y + "], firstVisibleItemId[" + scrollInfo.firstVisibleItemId + "]");

        return scrollInfo;
    }


    /**
     * Example: saved pos 5 with id 42. If two rows were inserted above, id 42 now sits at index 7
     * and the scroll goes to 7; if id 42 is gone, it goes to 5.
     */
    public static void restoreScrollPos(final Context context, final RecyclerView recyclerView, ScrollInfo scrollInfo) {
        MyLog.d("request: pos[" + scrollInfo.pos + "], y[" + scrollInfo.y + "], firstVisibleItemId[" + scrollInfo.firstVisibleItemId + "]");

        int moveToPos = scrollInfo.pos;
        if (scrollInfo.firstVisibleItemId >= 0) {
            LinkedList<ListData> items = ((MyRowAdapterForTimeline)recyclerView.getAdapter()).items;
            for( int i=0 ; i<items.size() ; ++i ) {
                ListData statusData = items.get(i);
                if( scrollInfo.firstVisibleItemId == statusData.getId() ) {
                    // 最後に見ていたアイテムを見つけた場合
                    moveToPos = i;

                    MyLog.d("found the last firstVisibleItemId[" + scrollInfo.firstVisibleItemId + "]");
                    break;
                }
            }
            // 見つからなければ元の位置へ移動する
        }

        // This overwrites y in the caller's ScrollInfo, so reusing the same object keeps the 38dp
        // offset.
        if (scrollInfo.y == 0) {
            // 位置が 0 の場合は 38dp のオフセットで移動する
            scrollInfo.y = TkUtil.dpToPxInt(context, 38);
        }

        scrollToPositionWithOffset(recyclerView, moveToPos, scrollInfo.y);
    }


    public static void scrollToPositionWithOffset(RecyclerView recyclerView, int position, int offset) {
        MyLog.d("moved, pos[" + position + "], offset[" + offset + "]");

        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        layoutManager.scrollToPositionWithOffset(position, offset);
    }
}
