/*
 * Feeds loaded emoji bitmaps back into the timeline by calling notifyDataSetChanged on the
 * adapter, so that rows are bound again and pick up the cached image. The adapter is held weakly.
 * A null bitmap, or an adapter that has already been collected, triggers no refresh.
 */
package com.zenratia.ui;

import android.app.Activity;
import android.graphics.Bitmap;

import com.zenratia.ui.adapter.MyRowAdapterForTimeline;

import java.lang.ref.WeakReference;

/**
 * タイムラインのアダプタ向けの ImageGetter。
 * 画像のロードが完了したらアダプタを更新する。
 */
public class MyImageGetterForRowAdapter extends MyImageGetterBase {

    public WeakReference<MyRowAdapterForTimeline> mAdapterRef;

    public MyImageGetterForRowAdapter(Activity activity, MyRowAdapterForTimeline adapter) {
        super(activity);
        setAdapter(adapter);
    }

    public void setAdapter(MyRowAdapterForTimeline adapter) {
        mAdapterRef = new WeakReference<>(adapter);
    }

    @Override
    public void onAfterLoaded(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }

        MyRowAdapterForTimeline adapter = mAdapterRef.get();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

    }

}
