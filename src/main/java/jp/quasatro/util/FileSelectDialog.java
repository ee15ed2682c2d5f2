/*
 * Lets the user browse directories in a dialog and pick one file, which goes to the listener, or
 * null on Cancel. showDirectory lists a directory's subdirectories and the files matching the
 * filter, sorted by name, and opens a new dialog. Tapping a subdirectory, Up or Back calls it
 * again. history keeps the visited paths for Back, and files maps each tapped position back to a
 * File. Directory paths are expected to end with "/".
 */
package jp.quasatro.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.quasatro.ui.MyAlertDialog;

/**
 * The passed activity, not this object, is the dialog context; this object serves as the
 * item-click listener.
 */
public class FileSelectDialog extends Activity implements DialogInterface.OnClickListener {
    public Activity activity = null;
    public OnFileSelectDialogListener listener = null;
    /**
     * Matched as "^.*" + filter + "$", so a filter of \.txt accepts "notes.txt"; the empty string
     * accepts every file.
     */
    public String filter = "";                     // ファイルフィルタ用正規表現文字列
    public List<File> files = null;
    public List<String> history = null;

    /**
     * listener is not set here and must be assigned before a file or Cancel is tapped, since both
     * call it without a null check.
     */
    public FileSelectDialog(Activity activity, String filter) {
        this.activity = activity;
        this.filter = filter;
        history = new ArrayList<String>();
    }

    public void showDirectory(final String path) {
        // ヒストリの更新
        if (history.size() != 0 && path.equals(history.get(history.size() - 1))) {
            // do nothing : 現在の階層なのでヒストリ更新しない
        } else {
            // Skipping an equal top entry stops redisplays, and the push done by Up, from adding
            // the same path twice.
            history.add(path);
        }

        // パス配下のファイル一覧を取得
        File[] tmpFiles = new File(path).listFiles();

        // ファイル一覧を Ascending で作成
        List<String> list = new ArrayList<String>();
        // listFiles returns null for an unreadable or non-directory path; the dialog then shows no
        // items and files keeps its previous contents.
        if (tmpFiles != null) {
            Map<String, File> name2file = new HashMap<String, File>();
            for (File file : tmpFiles) {
                String filename;
                if (file.isDirectory()) {
                    // Directories are always listed, whatever the filter, and the trailing slash
                    // marks them in the list.
                    filename = file.getName() + "/";
                } else if ("".equals(filter) || file.getName().matches("^.*" + filter + "$")) {
                    // ".*filter$" に合致したら追加する
                    filename = file.getName();
                } else {
                    continue;
                }
                list.add(filename);
                // Before the put, the map's size equals the index of the name just added, so that
                // name becomes the key; names within one directory are distinct, and "a/" differs
                // from "a".
                name2file.put(list.get(name2file.size()), file);
            }

            Collections.sort(list);

            // Rebuilt in the sorted order so that item position i in the dialog corresponds to
            // files.get(i).
            files = new ArrayList<File>();
            for (String filename : list) {
                files.add(name2file.get(filename));
            }
        }

        AlertDialog.Builder b = null;
        androidx.appcompat.app.AlertDialog.Builder bSupport = null;
        if (MyAlertDialog.useFrameworkDialog) {
            b = new AlertDialog.Builder(activity);
        } else {
            bSupport = new androidx.appcompat.app.AlertDialog.Builder(activity);
        }

        if (b != null) {
            b.setTitle(path);
        } else {
            bSupport.setTitle(path);
        }

        // ファイルリスト
        String[] items = list.toArray(new String[0]);
        if (b != null) {
            b.setItems(items, this);
        } else {
            bSupport.setItems(items, this);
        }

        // Up
        DialogInterface.OnClickListener upBtnListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int which) {

                // 1つ上の階層に移動
                if (!"/".equals(path)) {
                    // Strips the trailing slash, then cuts after the previous one:
                    // "/sdcard/Download/" gives curDir "/sdcard/Download" and upperDir "/sdcard/".
                    String curDir = path.substring(0, path.length() - 1);
                    String upperDir = curDir.substring(0, curDir.lastIndexOf("/") + 1);
                    // showDirectory then finds upperDir already on top and does not push it again,
                    // so Back pops it and returns to path.
                    history.add(upperDir);              // 戻る操作のために追加しておく
                    showDirectory(upperDir);
                } else {
                    //既にルートディレクトリなのでフォルダ再表示
                    showDirectory(path);
                }
            }
        };
        if (b != null) {
            b.setPositiveButton("Up", upBtnListener);
        } else {
            bSupport.setPositiveButton("Up", upBtnListener);
        }

        // Back
        DialogInterface.OnClickListener backBtnListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int which) {

                // 1つ前に戻る
                if (history.size() - 1 > 0) {
                    history.remove(history.size() - 1);
                    showDirectory(history.get(history.size() - 1));
                } else {
                    //戻り先がないので現在のフォルダを再表示
                    showDirectory(path);
                }
            }
        };
        if (b != null) {
            b.setNeutralButton("Back", backBtnListener);
        } else {
            bSupport.setNeutralButton("Back", backBtnListener);
        }

        // Cancel
        DialogInterface.OnClickListener cancelBtnListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int which) {
                listener.onClickFileSelect(null);
            }
        };
        if (b != null) {
            b.setNegativeButton("Cancel", cancelBtnListener);
        } else {
            bSupport.setNegativeButton("Cancel", cancelBtnListener);
        }

        if (b != null) {
            b.show();
        } else {
            bSupport.create().show();
        }
    }

    /**
     * which indexes files in the sorted item order; a slash is appended because getAbsolutePath
     * omits it and Up relies on it.
     */
    public void onClick(DialogInterface dialog, int which) {

        File file = files.get(which);
        if (file.isDirectory()) {
            showDirectory(file.getAbsolutePath() + "/");
        } else {
            // ファイル選択
            listener.onClickFileSelect(file);
        }
    }

    public interface OnFileSelectDialogListener {
        public void onClickFileSelect(File file);
    }
}
