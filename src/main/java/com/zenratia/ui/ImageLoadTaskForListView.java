/*
 * Shows a bitmap loaded by ImageLoadTaskBase in a list row's ImageView. After the same cancel,
 * view and tag checks as the other view tasks, a null result is replaced by R.drawable.dummy_image
 * shrunk to a square of delegate.mShrinkedImageSize. That placeholder is stored in ImageCache
 * under the row tag. Either bitmap is then set, optionally faded in, and the view made visible.
 */
package com.zenratia.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.google.android.gms.common.util.DeviceProperties;
import com.zenratia.ImageCache;
import com.zenratia.R;
import com.zenratia.TPConfig;
import com.zenratia.ui.adapter.MyRowAdapterUtil;

import java.lang.ref.WeakReference;

import jp.quasatro.util.MyLog;
import jp.quasatro.util.TkUtilException;

public class ImageLoadTaskForListView extends ImageLoadTaskBase {
    public final WeakReference<ImageView> mImageViewRef;


    public ImageLoadTaskForListView(Context context, ImageView imageView, String imageUrl, int imageWidth, int imageHeight) {
        super(context, imageUrl, imageWidth, imageHeight, imageView.getTag() != null ? imageView.getTag().toString() : null);
        mImageViewRef = new WeakReference<>(imageView);
    }

    private void setAlphaAnimationIfNeeded(ImageView iv) {
        // フェードインさせる
        if (TPConfig.useImageAlphaAnimation) {
            // Fades from 0.1 to full opacity over 500 ms, and only when
            // TPConfig.useImageAlphaAnimation is on.
            AlphaAnimation anim = new AlphaAnimation(0.1f, 1.0f);
            anim.setDuration(500);
            iv.setAnimation(anim);
        }
    }

    @Override
    public View getTargetView() {
        return mImageViewRef.get();
    }


    @Override
    public void onPostExecute(Bitmap b) {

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
        if (bmp == null) {

            MyLog.error(" image load error");

            // Without a context the placeholder cannot be decoded, so the view is left unchanged.
            final Context context = mContextRef.get();
            if (context == null) {
                return;
            }

            // ダミー画像の作成
            bmp = null;
            // An OutOfMemoryError or TkUtilException while making the placeholder returns early.
            // In that case the view is not updated and the listener is not called.
            try {
                Bitmap dummyBitmap_src = BitmapFactory.decodeResource(context.getResources(), R.drawable.dummy_image);
                bmp = DeviceProperties.shrink(dummyBitmap_src, delegate.mShrinkedImageSize, delegate.mShrinkedImageSize);
            } catch (OutOfMemoryError e) {
                MyLog.i(e);
                return;
            } catch (TkUtilException e) {
                MyLog.i(e);
                return;
            }

            // キャッシュに登録する
            ImageCache.setImage(mTag, bmp);
        } else {
            MyRowAdapterUtil.myAdjustImageSize(imageView, bmp);
        }


        // 画像登録
        imageView.setImageBitmap(bmp);

        // フェードインさせる
        setAlphaAnimationIfNeeded(imageView);

        imageView.setVisibility(View.VISIBLE);

        // Passes the original result b, so the listener still sees null when the placeholder was
        // shown.
        delegate.execOnImageLoadListener(b);
    }

}
