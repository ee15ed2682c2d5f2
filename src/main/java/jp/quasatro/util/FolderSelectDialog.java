/*
 * Lets the user browse directories in a dialog and choose one, which goes to the listener as a
 * File, or null on Cancel. showFolders lists only subdirectories, sorted by name, and opens a new
 * dialog. Tapping one of them or UP calls showFolders again, while OK selects the directory being
 * shown. folders maps each tapped position back to its File, and directory paths are expected to
 * end with "/".
 */
package jp.quasatro.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.zenratia.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.quasatro.ui.MyAlertDialog;

/**
 * The passed activity is the dialog context; this object is the item-click listener, and listener
 * must be set before OK or Cancel is tapped.
 */
public class FolderSelectDialog extends Activity implements DialogInterface.OnClickListener {
    public Activity activity = null;
    public OnFileSelectDialogListener listener = null;
    public List<File> folders = null;

    public FolderSelectDialog(Activity activity) {
        this.activity = activity;
    }

    public void showFolders(final String path) {

        // パス配下のフォルダ一覧を取得
        File[] tmpFiles = new File(path).listFiles();

        // フォルダ一覧を Ascending で作成
        List<String> list = new ArrayList<String>();
        // A null listing leaves the dialog empty and folders unchanged.
        if (tmpFiles != null) {
            Map<String, File> name2file = new HashMap<String, File>();
            for (File file : tmpFiles) {
                if (file.isDirectory()) {
                    list.add(file.getName() + "/");
                    // The map's size before the put equals the index of the name just added, so
                    // that name is the key.
                    name2file.put(list.get(name2file.size()), file);
                }
            }

            Collections.sort(list);

            // Rebuilt in sorted order so that item position i maps to folders.get(i).
            folders = new ArrayList<File>();
            for (String filename : list) {
                folders.add(name2file.get(filename));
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

        // フォルダリスト
        String[] items = list.toArray(new String[0]);
        if (b != null) {
            b.setItems(items, this);
        } else {
            bSupport.setItems(items, this);
        }

        // フォルダ選択モード
        DialogInterface.OnClickListener selectBtnListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int which) {
                // Selects the directory currently shown rather than any listed entry.
                listener.onClickFileSelect(new File(path));
            }
        };
        if (b != null) {
            b.setPositiveButton(R.string.common_ok, selectBtnListener);
        } else {
            bSupport.setPositiveButton(R.string.common_ok, selectBtnListener);
        }

        // UP
        DialogInterface.OnClickListener upBtnListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int which) {
                // 1つ上の階層に移動
                if (!"/".equals(path)) {
                    // "/a/b/" gives curDir "/a/b" and upperDir "/a/"; unlike FileSelectDialog, no
                    // history is kept here.
                    String curDir = path.substring(0, path.length() - 1);
                    String upperDir = curDir.substring(0, curDir.lastIndexOf("/") + 1);
                    showFolders(upperDir);
                } else {
                    //既にルートディレクトリなのでフォルダ再表示
                    showFolders(path);
                }
            }
        };
        if (b != null) {
            b.setNeutralButton("UP", upBtnListener);
        } else {
            bSupport.setNeutralButton("UP", upBtnListener);
        }

        // Cancel
        DialogInterface.OnClickListener cancelBtnListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int which) {
                listener.onClickFileSelect(null);
            }
        };
        if (b != null) {
            b.setNegativeButton(R.string.common_cancel, cancelBtnListener);
        } else {
            bSupport.setNegativeButton(R.string.common_cancel, cancelBtnListener);
        }

        if (b != null) {
            b.show();
        } else {
            bSupport.create().show();
        }
    }

    public void onClick(DialogInterface dialog, int which) {
        // フォルダ一覧から選択したときの処理
        File folder = folders.get(which);
        if (folder.isDirectory()) {
            // Entries are directories when listed, so the else branch runs only if one stopped
            // being a directory before the tap; the appended slash keeps the form UP expects.
            showFolders(folder.getAbsolutePath() + "/");
        } else {
            listener.onClickFileSelect(folder);
        }
    }

    public interface OnFileSelectDialogListener {
        public void onClickFileSelect(File f);
    }
}
