/*
 * Static facade with no state that forwards every call unchanged to IconAlertDialogUtil, TkUtil or
 * ImageUtil. It returns each delegate's result as is and lets declared exceptions pass straight
 * through. It adds no argument checks, so null or failing input behaves exactly as in the target
 * method. The members are grouped by the class they forward to.
 */
package com.google.android.gms.common.util;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import jp.quasatro.util.IconAlertDialogUtil;
import jp.quasatro.util.IconAlertDialogUtil.IconItem;
import jp.quasatro.util.ImageUtil;
import jp.quasatro.util.ImageUtil.LoadImageResult;
import jp.quasatro.util.TkUtil;
import jp.quasatro.util.TkUtilException;

/**
 * The app's own static helpers under this name (not the play-services class). Each member only
 * delegates to the method of IconAlertDialogUtil, ImageUtil or TkUtil that does the work.
 */
public final class DeviceProperties {

    /**
     * Private so the class is never instantiated; every member is reached statically.
     */
    private DeviceProperties() {
    }

    // ----------------------------------------------------------------------
    // IconAlertDialogUtil
    // ----------------------------------------------------------------------

    public static ArrayAdapter<IconItem> createAdapter(Context context, List<IconItem> items) {
        // Builds the adapter from the items alone, with no click listener.
        return IconAlertDialogUtil.createAdapter(context, items);
    }

    /**
     * Same as the two-argument form, except the click listener is also handed through to
     * IconAlertDialogUtil.
     */
    public static ArrayAdapter<IconItem> createAdapter(Context context, List<IconItem> items, DialogInterface.OnClickListener listener) {
        return IconAlertDialogUtil.createAdapter(context, items, listener);
    }

    /**
     * Takes a URL and leaves loading to the delegate, whereas setIconToTextView takes a Bitmap
     * that is already loaded.
     */
    public static void loadIconToTextView(TextView textView, String imageUrl, IconItem item) {
        IconAlertDialogUtil.loadIconToTextView(textView, imageUrl, item);
    }

    public static void setIconToTextView(TextView textView, Bitmap bitmap, IconItem item) {
        IconAlertDialogUtil.setIconToTextView(textView, bitmap, item);
    }

    // ----------------------------------------------------------------------
    // TkUtil
    // ----------------------------------------------------------------------

    public static void closeQuietly(Closeable c) {
        // Any failure while closing is handled by the delegate; nothing is declared here.
        TkUtil.closeQuietly(c);
    }

    /**
     * IOException from reading is declared and propagates to the caller rather than being caught
     * here.
     */
    public static String readStreamAsString(InputStream in) throws IOException {
        return TkUtil.readStreamAsString(in);
    }

    /**
     * The boolean from the delegate is returned directly, and no checked exception is declared.
     */
    public static boolean copyFile(File src, File dst) {
        return TkUtil.copyFile(src, dst);
    }

    public static boolean copyStream(InputStream in, OutputStream out) {
        return TkUtil.copyStream(in, out);
    }

    /**
     * This overload takes a Context and returns a String. The other overload takes a last-modified
     * time and a target directory and returns nothing.
     */
    public static String saveTextFile(String fileName, String text, Context context) {
        return TkUtil.saveTextFile(fileName, text, context);
    }

    public static void saveTextFile(String fileName, String text, long lastModified, File dir) {
        TkUtil.saveTextFile(fileName, text, lastModified, dir);
    }

    // ----------------------------------------------------------------------
    // ImageUtil
    // ----------------------------------------------------------------------

    public static Bitmap downloadBitmap(String url) throws IOException {
        // Declares IOException, as loadImage does; loadImageFile declares none.
        return ImageUtil.downloadBitmap(url);
    }

    public static LoadImageResult loadImage(String url, File localFile, int maxWidth, int maxHeight) throws IOException {
        return ImageUtil.loadImage(url, localFile, maxWidth, maxHeight);
    }

    public static LoadImageResult loadImageFile(File file, int maxWidth, int maxHeight) {
        return ImageUtil.loadImageFile(file, maxWidth, maxHeight);
    }

    /**
     * Arguments are forwarded in the same order: size first, then context and local path.
     */
    public static Bitmap loadBitmapFromUri(Uri uri, int width, int height, Context context, String localPath) {
        return ImageUtil.loadBitmapFromUri(uri, width, height, context, localPath);
    }

    /**
     * Here the context comes before the Uri, unlike loadBitmapFromUri.
     */
    public static Bitmap rotateByExif(Bitmap bitmap, Context context, Uri uri, String localPath) {
        return ImageUtil.rotateByExif(bitmap, context, uri, localPath);
    }

    public static Bitmap resize(Bitmap src, int width, int height) {
        return ImageUtil.resize(src, width, height);
    }

    /**
     * The only image helper that declares TkUtilException, which propagates from ImageUtil.shrink.
     */
    public static Bitmap shrink(Bitmap src, int maxWidth, int maxHeight) throws TkUtilException {
        return ImageUtil.shrink(src, maxWidth, maxHeight);
    }

    public static void saveBitmapToFile(String fileName, Bitmap bitmap, Context context) {
        ImageUtil.saveBitmapToFile(fileName, bitmap, context);
    }
}
