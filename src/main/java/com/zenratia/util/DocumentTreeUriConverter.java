/*
 * Turns a Storage Access Framework tree URI into a file-system style path by splitting its tree
 * document id into a volume id and a path relative to that volume.
 */
package com.zenratia.util;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import jp.quasatro.util.MyLog;

/**
 * SAF のツリーURI (content://.../tree/primary%3APictures%2Fxxx) をファイルパス表記にする
 */
public class DocumentTreeUriConverter {

    /**
     * 例: tree "primary:Pictures/xxx" は "/storage/emulated/0/Pictures/xxx"、
     * "1234-5678:DCIM" は "/storage/1234-5678/DCIM"。変換できなければ URI の文字列を返す。
     */
    public static String getFullPathFromTreeUri(Uri treeUri, Context context) {
        if (treeUri == null) {
            return null;
        }

        final String docId;
        try {
            docId = DocumentsContract.getTreeDocumentId(treeUri);
        } catch (IllegalArgumentException e) {
            // A URI with no readable tree document id is logged and returned as its plain string.
            MyLog.i(e);
            return treeUri.toString();
        }

        // Without a colon the whole id is taken as the volume and the path is empty, so only the
        // volume root is returned.
        final int colon = docId.indexOf(':');
        final String volumeId = colon >= 0 ? docId.substring(0, colon) : docId;
        final String path = colon >= 0 ? docId.substring(colon + 1) : "";

        final String volumePath;
        // Only the primary volume maps to the external storage directory; any other id becomes a
        // directory under /storage.
        if ("primary".equalsIgnoreCase(volumeId)) {
            volumePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        } else {
            volumePath = "/storage/" + volumeId;
        }

        if (path.length() == 0) {
            return volumePath;
        }
        return volumePath + "/" + path;
    }
}
