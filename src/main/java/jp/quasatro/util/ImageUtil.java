/*
 * Decodes bitmaps from URLs, files and content URIs with power-of-two subsampling, corrects EXIF
 * orientation, rescales, and saves PNGs. Each decoder first reads only the image bounds, picks
 * inSampleSize with calcSampleSize, then decodes again. loadImage downloads to a file and hands
 * off to loadImageFile, and loadBitmapFromUri passes its result through rotateByExif. Load
 * failures mostly come back as null after logging, while shrink throws TkUtilException instead.
 */
package jp.quasatro.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import com.zenratia.util.StorageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Bitmap の読み込み、縮小、回転、保存を行う static ヘルパー
 */
public class ImageUtil {

    /**
     * Returns a bitmap and its BitmapFactory options together. Both fields start null.
     */
    public static class LoadImageResult {
        public Bitmap bitmap;
        public BitmapFactory.Options options;
    }

    /**
     * URL から画像をダウンロードしてデコードする
     *
     * @return デコードできなければ null
     */
    public static Bitmap downloadBitmap(String url) throws IOException {
        InputStream is = null;
        try {
            is = TkUtil.openStreamWithRedirect(url);
            if (is == null) {
                return null;
            }
            return BitmapFactory.decodeStream(is);
        } finally {
            TkUtil.closeQuietly(is);
        }
    }

    /**
     * URL の内容を localFile に保存してから loadImageFile と同様にデコードする
     *
     * @return 取得・デコードできなければ null
     */
    public static LoadImageResult loadImage(String url, File localFile, int maxWidth, int maxHeight) throws IOException {
        InputStream is = null;
        try {
            is = TkUtil.openStreamWithRedirect(url);
            if (is == null) {
                return null;
            }
            // The copy goes into the given file; if the copy fails, null is returned and the input
            // stream is still closed below.
            if (!TkUtil.copyStream(is, new FileOutputStream(localFile))) {
                return null;
            }
            is = null;
        } finally {
            // After a successful copy the stream reference was set to null, so this closes the
            // stream only on the early-return and exception paths.
            TkUtil.closeQuietly(is);
        }
        // Decoding reads the saved copy, so localFile keeps the downloaded image.
        return loadImageFile(localFile, maxWidth, maxHeight);
    }

    /**
     * ファイルを maxWidth x maxHeight に収まる inSampleSize でデコードする。
     * options.outWidth/outHeight には元画像のサイズが入る。
     *
     * @return デコードできなければ null
     */
    public static LoadImageResult loadImageFile(File file, int maxWidth, int maxHeight) {
        if (file == null || !file.exists()) {
            return null;
        }
        final String path = file.getAbsolutePath();

        final BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass only fills outWidth and outHeight and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // A missing or undecodable image leaves a non-positive size, so null is returned before
        // any full decode.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }

        // The original size is saved here because the full decode overwrites outWidth and
        // outHeight with the subsampled size.
        final int srcWidth = options.outWidth;
        final int srcHeight = options.outHeight;
        options.inSampleSize = calcSampleSize(options.outWidth, options.outHeight, maxWidth, maxHeight);
        options.inJustDecodeBounds = false;
        final Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }

        final LoadImageResult result = new LoadImageResult();
        result.bitmap = bitmap;
        result.options = options;
        // inSampleSize 適用後もデコード前のサイズを返す
        options.outWidth = srcWidth;
        options.outHeight = srcHeight;
        return result;
    }

    /**
     * content/file Uri からデコードする。width, height が 0 なら縮小しない。
     * EXIF の向きは localPath (null なら Uri) から読んで適用する。
     *
     * @return デコードできなければ null
     */
    public static Bitmap loadBitmapFromUri(Uri uri, int width, int height, Context context, String localPath) {
        try {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // Each pass opens its own stream from the resolver, because the bounds pass has
            // already read the first one.
            InputStream is = context.getContentResolver().openInputStream(uri);
            try {
                BitmapFactory.decodeStream(is, null, options);
            } finally {
                TkUtil.closeQuietly(is);
            }
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                return null;
            }

            // A width or height of 0 makes calcSampleSize return 1, so the image is decoded at
            // full size.
            options.inSampleSize = calcSampleSize(options.outWidth, options.outHeight, width, height);
            options.inJustDecodeBounds = false;
            is = context.getContentResolver().openInputStream(uri);
            final Bitmap bitmap;
            try {
                bitmap = BitmapFactory.decodeStream(is, null, options);
            } finally {
                TkUtil.closeQuietly(is);
            }
            if (bitmap == null) {
                return null;
            }

            // Rotation is applied to the already subsampled bitmap, so the size limits were
            // checked against the stored, unrotated dimensions.
            return rotateByExif(bitmap, context, uri, localPath);
        } catch (IOException e) {
            // Only IOException and SecurityException are caught and turned into null; other
            // exceptions reach the caller.
            MyLog.printStackTrace(e);
        } catch (SecurityException e) {
            MyLog.printStackTrace(e);
        }
        return null;
    }

    /**
     * EXIF の Orientation に従って回転する。向きが取れなければそのまま返す。
     */
    public static Bitmap rotateByExif(Bitmap bitmap, Context context, Uri uri, String localPath) {
        if (bitmap == null) {
            return null;
        }

        // This stays UNDEFINED when there is neither a path nor a context and Uri, or when reading
        // EXIF fails, and that ends in the default branch.
        int orientation = ExifInterface.ORIENTATION_UNDEFINED;
        InputStream is = null;
        try {
            ExifInterface exif = null;
            // A local path is used in preference to the Uri when both are given.
            if (localPath != null) {
                exif = new ExifInterface(localPath);
            } else if (context != null && uri != null) {
                is = context.getContentResolver().openInputStream(uri);
                if (is != null) {
                    exif = new ExifInterface(is);
                }
            }
            if (exif != null) {
                orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            }
        } catch (IOException e) {
            MyLog.i(e);
        } catch (SecurityException e) {
            MyLog.i(e);
        } finally {
            TkUtil.closeQuietly(is);
        }

        final Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setScale(1, -1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                // setRotate followed by postScale applies the mirror after the rotation, so
                // TRANSPOSE is a 90 degree turn followed by a horizontal flip.
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(-90);
                break;
            // NORMAL, UNDEFINED and any unlisted value return the same Bitmap object, not a copy.
            default:
                return bitmap;
        }

        MyLog.d("rotateByExif: orientation[" + orientation + "]");
        // The input bitmap is not recycled, so the caller still holds it alongside the rotated
        // copy.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * width x height に拡大縮小したコピーを返す (縦横比は保たない)
     *
     * @return 失敗時は null
     */
    public static Bitmap resize(Bitmap src, int width, int height) {
        // A null source or a non-positive target size gives null instead of an exception.
        if (src == null || width <= 0 || height <= 0) {
            return null;
        }
        try {
            // Out-of-memory and illegal-argument failures during scaling are logged and also
            // reported as null.
            return Bitmap.createScaledBitmap(src, width, height, true);
        } catch (OutOfMemoryError e) {
            MyLog.i(e);
        } catch (IllegalArgumentException e) {
            MyLog.i(e);
        }
        return null;
    }

    /**
     * 縦横比を保ったまま maxWidth x maxHeight に収まるように縮小する。収まっていればそのまま返す。
     */
    public static Bitmap shrink(Bitmap src, int maxWidth, int maxHeight) throws TkUtilException {
        try {
            final int w = src.getWidth();
            final int h = src.getHeight();
            // An image that already fits inside both limits is returned as the same instance.
            if (w <= maxWidth && h <= maxHeight) {
                return src;
            }
            // The smaller ratio keeps the aspect: 3000x2000 into 1000x1000 takes min(0.333, 0.5)
            // and gives 1000x667.
            final float scale = Math.min((float) maxWidth / w, (float) maxHeight / h);
            // Each side is at least 1 px; without this, 10000x5 into 100x100 would round the
            // height to 0.
            final int newW = Math.max(1, Math.round(w * scale));
            final int newH = Math.max(1, Math.round(h * scale));
            return Bitmap.createScaledBitmap(src, newW, newH, true);
        } catch (Throwable t) {
            // Any Throwable, including OutOfMemoryError or a null src, leaves as TkUtilException.
            throw new TkUtilException(t);
        }
    }

    /**
     * 画像キャッシュディレクトリに fileName で PNG 保存する
     */
    public static void saveBitmapToFile(String fileName, Bitmap bitmap, Context context) {
        final File dir = StorageUtil.getInternalStorageAppImageCacheDirectoryAsFile(context);
        // With no cache directory or no bitmap, only a warning is logged and no file is written.
        if (dir == null || bitmap == null) {
            MyLog.w("saveBitmapToFile: cannot save[" + fileName + "]");
            return;
        }
        OutputStream os = null;
        try {
            // An existing file with the same name is overwritten; PNG ignores the quality value of
            // 100.
            os = new FileOutputStream(new File(dir, fileName));
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        } catch (IOException e) {
            MyLog.printStackTrace(e);
        } finally {
            TkUtil.closeQuietly(os);
        }
    }

    /**
     * デコード後のサイズが max 以下になる最小の 2 のべき乗。max が 0 以下なら 1 (縮小しない)
     */
    private static int calcSampleSize(int width, int height, int maxWidth, int maxHeight) {
        int sampleSize = 1;
        if (maxWidth <= 0 || maxHeight <= 0) {
            return sampleSize;
        }
        // Doubles until both sides, divided with integer division, fit: 4000x3000 into 1000x1000
        // tries 1 and 2, then 4 gives 1000x750 and stops.
        while (width / sampleSize > maxWidth || height / sampleSize > maxHeight) {
            sampleSize *= 2;
        }
        return sampleSize;
    }
}
