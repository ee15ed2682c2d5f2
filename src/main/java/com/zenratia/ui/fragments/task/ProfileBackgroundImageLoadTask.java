/*
 * Loads a profile header background image off the UI thread. It uses a local cache file if that
 * file is still within its keep time; otherwise it downloads the image and saves a copy to the
 * cache. Each bitmap passes through filter, which scales it to the header view's current width and
 * darkens it, with a lighter result in the light theme. onPostExecute puts the result into the
 * header's background ImageView and sizes that view to the bitmap. The fragment and header view
 * are held only weakly, so a step returns null or stops once either has been collected.
 */
package com.zenratia.ui.fragments.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.util.DeviceProperties;
import com.zenratia.R;
import com.zenratia.TPConfig;
import com.zenratia.ThemeColor;
import com.zenratia.ui.ImageLoadTaskDelegate;
import com.zenratia.ui.fragments.ProfileFragment;
import com.zenratia.util.TPUtil;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

import jp.quasatro.util.MyAsyncTask;
import jp.quasatro.util.MyLog;

// プロフィールの背景画像のロードタスク
public class ProfileBackgroundImageLoadTask extends MyAsyncTask<Void, Void, Bitmap> {

    /**
     * Held weakly so a pending task does not keep a closed fragment alive; it is read again at
     * each use because it may be cleared between steps.
     */
    public final WeakReference<ProfileFragment> mProfileFragmentRef;
    public final String mBackgroundImageUrl;
    public final WeakReference<View> mViewRef;

    public ProfileBackgroundImageLoadTask(ProfileFragment profileFragment, String backgroundImageUrl, View headerView) {
        mProfileFragmentRef = new WeakReference<ProfileFragment>(profileFragment);
        mBackgroundImageUrl = backgroundImageUrl;
        mViewRef = new WeakReference<View>(headerView);
    }

    /**
     * Returns a new bitmap as wide as the header view, with the source aspect ratio kept. For
     * example, a 1000x500 source drawn into a 720-wide view gives 720x360 at scale 0.72. Returns
     * null if the source or view is gone, if the computed size is zero (an unmeasured view gives
     * width 0), or if allocation runs out of memory.
     */
    private Bitmap filter(Bitmap src) {
        if (src == null || mViewRef.get() == null) return null;

        int srcWidth = src.getWidth();
        int srcHeight = src.getHeight();

        int dstWidth = mViewRef.get().getWidth();
        // Multiplying before dividing keeps integer precision. A zero view width gives zero height
        // here, and the check below catches it.
        int dstHeight = srcHeight * dstWidth / srcWidth;

        if (dstWidth == 0 || dstHeight == 0) {
            MyLog.t("invalid width/height [" + dstWidth + ", " + dstHeight + "]");
            return null;
        }

        try {
            Bitmap dst = Bitmap.createBitmap(dstWidth, dstHeight, src.getConfig());

            Canvas canvas = new Canvas(dst);

            // 色調を変更する

            int mul = 0x808080;

            int add = 0x000000;
            // テーマが Light のときのみ、add も適用する
            if (ThemeColor.isLightTheme(TPConfig.theme)) {
                add = 0x808080;
            }

            // Each RGB channel c becomes c*0x80/0xFF plus the add value, clamped to 255. White 255
            // becomes 128 in the dark theme and 128+128, clamped to 255, in the light theme; black
            // becomes 0 or 128.
            LightingColorFilter filter = new LightingColorFilter(mul, add);
            Paint paint = new Paint();
            paint.setColorFilter(filter);

            // スケーリングする
            Matrix matrix = new Matrix();
            float scale = (float) dstWidth / srcWidth;
            matrix.postScale(scale, scale);

            // 描画する
            canvas.drawBitmap(src, matrix, paint);

            return dst;
        } catch (OutOfMemoryError e) {
            MyLog.i(e);
            return null;
        }
    }

    @Override
    public Bitmap doInBackground(Void... params) {

        // The pause comes before the fragment check, so a fragment closed during it ends the task
        // with null.
        SystemClock.sleep(300);

        if (mProfileFragmentRef.get() == null) return null;

        final FragmentActivity context = mProfileFragmentRef.get().getActivity();
        if (context == null) {
            MyLog.w("context is null");
            return null;
        }

        // The cache file is used only when the helper reports it is still within its keep time;
        // otherwise the download path below runs.
        String cacheFilePath = ImageLoadTaskDelegate.getLocalImageCacheFilePath(context, mBackgroundImageUrl, 0);
        if (ImageLoadTaskDelegate.isLocalImageCacheFileWithInKeepSec(cacheFilePath, mBackgroundImageUrl)) {
            // キャッシュからロードする
            try {
                Bitmap bitmap = BitmapFactory.decodeFile(cacheFilePath);
                if (bitmap != null) {
                    // filter can still return null here, for example when the header is
                    // unmeasured, and in that case no download is tried.
                    return filter(bitmap);
                }
            } catch (OutOfMemoryError e) {
                MyLog.i(e);
                return null;
            }

            // 該当ファイルの読み込みに失敗したので破棄する
            //noinspection ResultOfMethodCallIgnored
            new File(cacheFilePath).delete();
        }

        // Reached when there was no fresh cache or when the cached file could not be decoded; in
        // the second case that file has just been deleted.
        try {
            Bitmap bitmap = DeviceProperties.downloadBitmap(mBackgroundImageUrl);

            // キャッシュファイルにも保存する
            if (bitmap != null) {
                // The unfiltered bitmap is saved, so a later cache load runs filter again against
                // the view width and theme in effect at that time.
                DeviceProperties.saveBitmapToFile(TPUtil.makeLocalImageCacheFilename(mBackgroundImageUrl, 0), bitmap, context);
            }

            // A null download passes through filter, which returns null for it.
            return filter(bitmap);
        } catch (IOException e) {
            MyLog.i(e);
            return null;
        }
    }

    @Override
    public void onPostExecute(Bitmap bitmap) {
        super.onPostExecute(bitmap);

        // Nothing is shown if loading failed or the header view has been collected.
        if (bitmap == null || mViewRef.get() == null) return;

        ImageView imageView = (ImageView)mViewRef.get().findViewById(R.id.background_image_view);
        if (imageView == null) return;

        imageView.setImageBitmap(bitmap);
        imageView.setVisibility(View.VISIBLE);

        // 画像サイズに応じて ImageView のサイズを変更する

        int imageW = imageView.getDrawable().getIntrinsicWidth();
        int imageH = imageView.getDrawable().getIntrinsicHeight();

        // Margins are cleared and the size is set to the bitmap's intrinsic size, so the view
        // matches the already width-scaled bitmap. The cast requires the parent to use margin
        // layout params.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) imageView.getLayoutParams();
        lp.topMargin = 0;
        lp.bottomMargin = 0;
        lp.leftMargin = 0;
        lp.rightMargin = 0;
        lp.width = imageW;
        lp.height = imageH;

        imageView.setLayoutParams(lp);
    }
}
