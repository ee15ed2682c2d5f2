package jp.quasatro.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Returns a bitmap and its BitmapFactory options together. Both fields start null.
 */
public class ImageUtil$LoadImageResult {
    public Bitmap bitmap;
    public BitmapFactory.Options options;
}
