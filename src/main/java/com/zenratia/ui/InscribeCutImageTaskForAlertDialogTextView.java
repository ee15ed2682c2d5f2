/*
 * Applies a cropped icon from InscribeCutImageTask to a TextView. The view's tag is captured when
 * the task is created. The result is used only if the source bitmap and the view still exist and
 * the view's tag still equals the captured string. A null result clears the icon through
 * DeviceProperties.setIconToTextView together with the IconItem.
 */
package com.zenratia.ui;

import android.graphics.Bitmap;
import android.widget.TextView;

import com.google.android.gms.common.util.DeviceProperties;

import java.lang.ref.WeakReference;

import jp.quasatro.util.IconAlertDialogUtil.IconItem;
import jp.quasatro.util.MyLog;

public class InscribeCutImageTaskForAlertDialogTextView extends InscribeCutImageTask {

    public final WeakReference<TextView> mTextViewRef;
    public final String mTag;
    public final WeakReference<IconItem> mIconItemRef;

    public InscribeCutImageTaskForAlertDialogTextView(String imageKey, TextView textView, Bitmap image, final IconItem iconItem) {
        super(imageKey, image);
        mTextViewRef = new WeakReference<>(textView);
        // The view must have a non-null tag here; calling toString on a null tag throws
        // NullPointerException.
        mTag = textView.getTag().toString();
        mIconItemRef = new WeakReference<>(iconItem);
    }

    @Override
    public void onPostExecute(Bitmap newImage) {
        super.onPostExecute(newImage);

        // If the source bitmap has been collected, nothing is applied, even if a crop finished.
        Bitmap image = mImageRef.get();
        if (image == null) {
            return;
        }

        TextView textView = mTextViewRef.get();
        if (textView == null) {

            MyLog.w("[" + mImageUrl + "] : tvが取得できないのでスルー");
            return;
        }

        // String.equals is false for any tag that is not a String, so a non-String tag is always
        // treated as a changed row.
        if (mTag.equals(textView.getTag())) {
            // 採用
            MyLog.d(" 反映する[" + (newImage != null ? "OK" : null) + "]");
            if (newImage == null) {
                DeviceProperties.setIconToTextView(textView, null, mIconItemRef.get());
            } else {
                DeviceProperties.setIconToTextView(textView, newImage, mIconItemRef.get());
            }
        } else {
            // 行変化したとみなしスルー
            MyLog.w("[" + mImageUrl + "] : tagが変化したので行変化とみなしスルー [" + mTag + "][" + textView.getTag() + "]");
        }
    }
}
