/*
 * Loads one gallery image off the UI thread into a grid tile's ImageView, scaled down to near the
 * tile size and rotated to the orientation recorded in MediaStore. The constructor holds the
 * target views weakly and records the image URI string as a tag. doInBackground decodes through
 * loadImageWithSample. onPostExecute shows the bitmap only if the ImageView still carries that
 * same tag, so a tile reused for another URI ignores the late result. On success the ImageView
 * becomes VISIBLE; when decoding failed it becomes GONE.
 */
package com.zenratia.ui;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

import jp.quasatro.util.MyAsyncTask;
import jp.quasatro.util.MyLog;

/**
 * ギャラリーから選択する際の画像読み込み用タスク
 */
public class GalleryImageLoadTask extends MyAsyncTask<String, Void, Bitmap> {

    /**
     * Held weakly so a pending load does not keep a discarded tile or screen alive; onPostExecute
     * only checks that it still exists.
     */
    public final WeakReference<View> mViewRef;

    public final String mTag;

    public final WeakReference<ImageView> mImageRef;

    public final Uri mImageUri;

    public final ContentResolver mContentResolver;

    public final int mImageWidth;

    public final int mImageHeight;

    public GalleryImageLoadTask(
            // 画像格納用ビューの参照
            View view_,
            // 画像格納用IVの参照
            ContentResolver contentResolver_, ImageView imageView_,
            // 取得対象となる画像URI
            Uri imageUri_,
            // 高さ・幅制限
            int imageWidth,
            int imageHeight) {

        mViewRef = new WeakReference<>(view_);

        mContentResolver = contentResolver_;
        mImageRef = new WeakReference<>(imageView_);

        mImageUri = imageUri_;
        // Snapshot of the URI that is compared with the ImageView's tag when the result arrives;
        // the adapter sets that tag to the same string before starting this task.
        mTag = mImageUri.toString();

        mImageWidth = imageWidth;
        mImageHeight = imageHeight;
    }

    /**
     * Uriをもとに画像の向きを取得する
     * 
     * @param imgUri
     *            対象となるImageのuri
     * @return 指定された画像の向き(クエリ結果が取得できない場合は0を返す)
     */
    public static int getOrientationBySimpleQuery(Uri imgUri, ContentResolver cr) {
        // Default 0 means no rotation, and it is returned when the cursor is null or empty.
        int orientation = 0;
        // Reads only the ORIENTATION column for this URI; for an image rotated 90 degrees the
        // first row yields 90, which loadImageWithSample passes to Matrix.postRotate.
        Cursor c = MediaStore.Images.Media.query(cr, imgUri,
                new String[] { MediaStore.Images.ImageColumns.ORIENTATION },
                null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    orientation = c.getInt(0);
                }
            } finally {
                c.close();
            }
        }

        MyLog.debug("getOrientationBySimpleQuery: " + orientation);
        return orientation;
    }

    private Bitmap loadImageWithSample(ContentResolver cr, Uri srcUri, int width, int height) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();

            // The first pass reads only the dimensions into outWidth and outHeight, without
            // allocating pixels.
            options.inJustDecodeBounds = true;
            AssetFileDescriptor fileDescriptor = cr.openAssetFileDescriptor(srcUri, "r");
            Bitmap bitmap;
            try {
                BitmapFactory.decodeFileDescriptor(fileDescriptor.getFileDescriptor(), null, options);

                // 表示サイズに合わせて間引いて読み込む
                int bitmapWidth = options.outWidth;
                int bitmapHeight = options.outHeight;
                // Integer ratio of source to target size on the more oversized side. A 1900x1425
                // photo for a 190x190 tile gives max(10, 7) = 10, which the decoder rounds down to
                // a power of two (8). A source smaller than the tile gives 0, which the decoder
                // treats as 1.
                options.inSampleSize = Math.max(bitmapWidth / width, bitmapHeight / height);

                options.inJustDecodeBounds = false;
                // The second pass reuses the same descriptor, and the finally block closes the
                // descriptor even if either decode throws.
                bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor.getFileDescriptor(),
                        null, options);
            } finally {
                fileDescriptor.close();
            }

            int orientation = getOrientationBySimpleQuery(srcUri, mContentResolver);
            if (orientation != 0) {
                MyLog.debug(" rotate");
                Matrix matrix = new Matrix();
                matrix.postRotate(orientation);
                // Rotation produces a new filtered bitmap; width and height swap for 90 and 270
                // degrees.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                        bitmap.getHeight(), matrix, true);
            }

            return bitmap;
        } catch (Throwable e) {
            MyLog.logException(e);
            return null;
        }
    }

    @Override
    public Bitmap doInBackground(String... params) {
        final long startMsec = System.currentTimeMillis();

        // Skips the decode entirely and returns null when the tile's ImageView has already been
        // collected.
        ImageView imageView = mImageRef.get();
        if (imageView == null) {
            return null;
        }

        Bitmap bitmap = loadImageWithSample(mContentResolver, mImageUri, mImageWidth, mImageHeight);

        MyLog.debugWithElapsed("image loaded [" + mImageUri + "], [{elapsed}ms]", startMsec);

        return bitmap;
    }

    @Override
    public void onPostExecute(Bitmap result) {
        final ImageView imageView = mImageRef.get();
        if (imageView == null) {
            return;
        }

        final View view = mViewRef.get();
        if (view == null) {
            return;
        }
        // タイルが再利用された場合は表示しない
        String tag = (String) imageView.getTag();
        // The adapter changes this tag when it binds the ImageView to another position, so a
        // mismatch means the bitmap belongs to an image that the tile no longer shows.
        if (mTag.equals(tag)) {
            int visibility = View.GONE;
            if (result != null) {
                // 画像ロードが完了してタグ不一致が発生していないので表示させる
                imageView.setImageBitmap(result);
                visibility = View.VISIBLE;
            } else {
                MyLog.warn(" invalid result");
            }

            imageView.setVisibility(visibility);
        } else {
            MyLog.warn(" tag mismatch");
        }
    }
}
