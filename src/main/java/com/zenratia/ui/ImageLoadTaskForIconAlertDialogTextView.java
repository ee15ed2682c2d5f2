/*
 * Loads an icon for an IconItem and shows it on a TextView. The loading is left to
 * ImageLoadTaskBase; this class supplies the target view and applies the result. onPostExecute
 * stops if the view has been collected or isTagNullOrEquals fails. Otherwise it passes the bitmap,
 * possibly null, and the IconItem, possibly collected, to DeviceProperties.setIconToTextView.
 */
package com.zenratia.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.common.util.DeviceProperties;

import java.lang.ref.WeakReference;

import jp.quasatro.util.IconAlertDialogUtil.IconItem;
import jp.quasatro.util.MyLog;

@SuppressWarnings("UnusedDeclaration")
public class ImageLoadTaskForIconAlertDialogTextView extends ImageLoadTaskBase {

    public final WeakReference<TextView> mTextViewRef;
    public final WeakReference<IconItem> mIconItemRef;

    public ImageLoadTaskForIconAlertDialogTextView(final Context context, final TextView textView, String imageUrl, int imageWidth, int imageHeight, final IconItem iconItem) {
        // The view's tag string is captured here, at construction time. It is null when the view
        // has no tag.
        super(context, imageUrl, imageWidth, imageHeight, textView.getTag() != null ? textView.getTag().toString() : null);
        mTextViewRef = new WeakReference<>(textView);
        mIconItemRef = new WeakReference<>(iconItem);
    }


    @Override
    public View getTargetView() {
        return mTextViewRef.get();
    }


    @Override
    public void onPostExecute(Bitmap b) {

        TextView textView = mTextViewRef.get();
        if (textView == null) {
            return;
        }

        // 独自チェック
        if (!isTagNullOrEquals()) return;

        Bitmap bmp = b;
        // A null result is only logged; the call below still runs with null.
        if (bmp == null) {

            MyLog.error(" image load error");

            // 表示できない
            bmp = null;
        }

        DeviceProperties.setIconToTextView(textView, bmp, mIconItemRef.get());
    }

}
