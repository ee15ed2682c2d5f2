/*
 * Shows a bitmap loaded by ImageLoadTaskBase in an image viewer's ImageView. onPostExecute bails
 * out if the delegate reports cancellation, if the view has been collected, or if
 * isTagNullOrEquals fails. A non-null bitmap is set, sized by MyRowAdapterUtil.myAdjustImageSize
 * and made visible. A null result leaves whatever image the view already shows.
 */
package com.zenratia.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.zenratia.ui.adapter.MyRowAdapterUtil;

import java.lang.ref.WeakReference;

import jp.quasatro.util.MyLog;

public class ImageLoadTaskForImageViewer extends ImageLoadTaskBase {
    public final WeakReference<ImageView> mImageViewRef;


    public ImageLoadTaskForImageViewer(Context context, ImageView imageView, String imageUrl, int imageWidth, int imageHeight) {
        super(context, imageUrl, imageWidth, imageHeight, imageView.getTag() != null ? imageView.getTag().toString() : null);
        mImageViewRef = new WeakReference<>(imageView);
    }

    @Override
    public View getTargetView() {
        return mImageViewRef.get();
    }


    @Override
    public void onPostExecute(Bitmap b) {

        // Checked first, so a cancelled load never touches the view or calls the listener.
        if (delegate.isImageLoadCanceled()) {
            MyLog.d("load canceled");
            return;
        }

        ImageView imageView = mImageViewRef.get();
        if (imageView == null) {
            // 参照が失われた
            return;
        }

        // 独自チェック
        if (!isTagNullOrEquals()) return;

        Bitmap bmp = b;
        if (bmp != null) {

            imageView.setImageBitmap(bmp);

            // 画像サイズを調整する
            MyRowAdapterUtil.myAdjustImageSize(imageView, bmp);

            imageView.setVisibility(View.VISIBLE);

        } else {

            MyLog.error(" image load error");
            MyLog.dump(" keep first image.");
        }

        // The listener receives the result whether it is null or not.
        delegate.execOnImageLoadListener(bmp);
    }
}
