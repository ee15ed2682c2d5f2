package com.zenratia.util;

import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import com.zenratia.R;
import com.zenratia.TPConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jp.quasatro.util.MyLog;
import jp.quasatro.util.TkUtil;

public class ImageDumpUtil {

    /**
     * Returns null when the target cannot be created: either createFile refuses the tree document,
     * or the plain file already exists, which is never overwritten. For tree URIs only
     * fileBaseName and mimeType are used; for plain paths only fileName is used.
     */
    public static OutputStream getImageSaveOutputStream(String imageSaveDirectory, Context context, String mimeType, String fileBaseName, String fileName) throws FileNotFoundException {
        final OutputStream output;
        if (imageSaveDirectory.startsWith("content://")) {
            // ASSERT: ツリーURI

            DocumentFile treeDocument = DocumentFile.fromTreeUri(context, Uri.parse(imageSaveDirectory));
            DocumentFile file = treeDocument.createFile(mimeType, fileBaseName);

            if (file == null) {
                return null;
            }
            output = context.getContentResolver().openOutputStream(file.getUri());

        } else {
            // ASSERT: ファイルパス

            String fullpath = imageSaveDirectory + "/" + fileName;
            File file = new File(fullpath);
            if (file.exists()) {
                MyLog.warn("既にファイルが存在しているので保存不可[" + fileName + "]");
                return null;
            }
            output = new FileOutputStream(fullpath);
        }
        return output;
    }

    /**
     * Copies in 8 KB chunks and, on success, flushes and closes output itself. On failure output
     * is left open for the caller, while input is closed in finally.
     */
    public static void _downloadAndSaveTo(String url, OutputStream output) throws IOException {

        InputStream input = null;
        try {
            // ダウンロード
            input = TkUtil.openStreamWithRedirect(url);
            if (input == null) {
                // A null stream from the opener becomes an IOException, so the caller's error path
                // handles it.
                throw new IOException("connection error[" + url + "]");
            }

            // 保存
            byte data[] = new byte[8192];
            int count;
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }

            output.flush();
            output.close();

        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Every outcome, success or failure, comes back as a message string instead of an exception.
     * Only IOException is caught.
     */
    public static String downloadAndSaveTo(Context context, String url, String mimeType, String fileBaseName, String fileExt) {
        final long startFullTime = System.currentTimeMillis();

        final String imageSaveDirectory = TPConfig.getImageSaveDirectory(context);
        if (imageSaveDirectory == null) {
            // Unlike the other messages, this one is a literal and not a resource string.
            return "Cannot resolve image save directory";
        }

        final String fileName = fileBaseName + "." + fileExt;
        OutputStream output = null;
        try {
            // 保存先ファイルの準備
            output = getImageSaveOutputStream(imageSaveDirectory, context, mimeType, fileBaseName, fileName);
            if (output == null) {
                // 保存先を用意できなかった
                return context.getString(R.string.browser_save_image_cannot_save);
            }

            _downloadAndSaveTo(url, output);

            // Registration runs only for plain paths, after the file is complete and closed.
            // Tree-URI saves skip it.
            if (!imageSaveDirectory.startsWith("content://")) {
                // MediaStoreに登録
                String filePath1 = imageSaveDirectory + "/" + fileName;
                TkUtil.insertImageToMediaStore(context, filePath1, mimeType, fileName, fileName);
            }

            MyLog.printWithElapsed("loaded, [" + fileName + "] [" + url + "] elapsed[{elapsed}ms]", startFullTime);
            return context.getString(R.string.browser_save_image_saved, fileName);

        } catch (IOException e) {
            MyLog.logException(e);

            // A partial plain file is closed and deleted, so a retry is not refused because the
            // file already exists. A partial tree document is left in place.
            if (output != null && !imageSaveDirectory.startsWith("content://")) {
                try {
                    output.close();
                } catch (IOException ignored) {
                }
                new File(imageSaveDirectory + "/" + fileName).delete();
            }

            return context.getString(R.string.browser_save_image_cannot_save) + "\n" + e.getMessage();

        } finally {
            // Runs on every path, even after _downloadAndSaveTo or the catch block has already
            // closed the stream. Close errors are ignored.
            if (output != null) {
                try {
                    output.close();
                } catch (IOException ignored) {

                }
            }
        }
    }
}
