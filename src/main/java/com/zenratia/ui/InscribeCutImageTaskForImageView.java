/*
 * Applies a cropped photo from InscribeCutImageTask to an ImageView. The view's tag string is
 * captured when the task is created. The result is applied only when the source bitmap and view
 * still exist and the view's tag still equals that string. A null result clears the view and hides
 * it.
 */
package com.zenratia.ui;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

import jp.quasatro.util.MyLog;

public class InscribeCutImageTaskForImageView extends InscribeCutImageTask {

    public final WeakReference<ImageView> mPhotoImageRef;
    public final String mTag;

    public InscribeCutImageTaskForImageView(String imageKey, ImageView photoImage, Bitmap image) {
        super(imageKey, image);
        mPhotoImageRef = new WeakReference<>(photoImage);
        // Requires a non-null tag on the view; toString on a null tag throws NullPointerException.
        mTag = photoImage.getTag().toString();
    }

    @Override
    public void onPostExecute(Bitmap newImage) {
        super.onPostExecute(newImage);

        Bitmap image = mImageRef.get();
        // A collected source bitmap means the task no longer matters, so the view is left as it
        // is.
        if (image == null) {
            return;
        }

        ImageView photoImage = mPhotoImageRef.get();
        if (photoImage == null) {

            MyLog.trace("__prepareImageViewByCache[" + mImageUrl + "]" + InscribeCutImageTaskForImageView.class.getSimpleName() + " : ImageViewが取得できないのでFragment終了とみなしスルーする");
            return;
        }

        // A tag that is no longer this String means the view now shows another row, so the result
        // is dropped.
        if (mTag.equals(photoImage.getTag())) {
            // OK
            MyLog.d(" 反映する[" + (newImage != null ? "OK" : null) + "]");
            if (newImage == null) {
                photoImage.setImageBitmap(null);
                // INVISIBLE keeps the view's layout space while it shows nothing.
                photoImage.setVisibility(View.INVISIBLE);
            } else {
                photoImage.setImageBitmap(newImage);
                photoImage.setVisibility(View.VISIBLE);
            }
        } else {
            // 行変化したとみなしスルー
            MyLog.trace("__prepareImageViewByCache[" + mImageUrl + "]" + InscribeCutImageTaskForImageView.class.getSimpleName() + " : tagが変化したので行変化とみなしスルーする [" + mTag + "][" + photoImage.getTag() + "]");
        }
    }
}
