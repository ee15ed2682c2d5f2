/*
 * Abstract base task that crops a bitmap to an inner rectangle with TPUtil.getInscribeCutImage on
 * a worker thread. The cropped copy is stored in ImageCache under the image key plus ":cut".
 * Subclasses override onPostExecute to apply the result to their own view. Because the source
 * bitmap is held weakly, the crop is skipped and null returned once it has been collected.
 */
package com.zenratia.ui;

import android.graphics.Bitmap;

import com.zenratia.ImageCache;
import com.zenratia.util.TPUtil;

import java.lang.ref.WeakReference;

import jp.quasatro.util.MyAsyncTask;
import jp.quasatro.util.MyLog;

/**
 * 画像から内接する小さい長方形で切り出すタスク
 */
public abstract class InscribeCutImageTask extends MyAsyncTask<Void, Void, Bitmap> {

    public final String mImageUrl;
    public final WeakReference<Bitmap> mImageRef;

    public InscribeCutImageTask(String imageKey, Bitmap image) {
        mImageUrl = imageKey;
        mImageRef = new WeakReference<>(image);
    }

    @Override
    public Bitmap doInBackground(Void... params) {
        try {

            Bitmap image = mImageRef.get();
            if (image == null) {
                // 最早不要
                return null;
            }

            Bitmap newBitmap = TPUtil.getInscribeCutImage(image);
            // The start time is taken after the crop, so the logged elapsed time covers only the
            // cache store.
            long start = System.currentTimeMillis();
            // 切り抜きしたBitmapもキャッシュする
            String key = mImageUrl + ":cut";
            ImageCache.setImage(key, newBitmap);

            MyLog.elapsed("__prepareImageView[{elapsed}ms][" + mImageUrl + "], found cache, cut [" + image.getWidth() + "," + image.getHeight() + "] => " + newBitmap.getWidth() + "," + newBitmap.getHeight() + "]", start);


            return newBitmap;

        } catch (Throwable e) {
            MyLog.i(e);
        }

        return null;
    }
}
