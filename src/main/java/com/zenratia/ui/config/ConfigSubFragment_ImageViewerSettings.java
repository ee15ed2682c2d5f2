package com.zenratia.ui.config;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import com.atermenji.android.iconicdroid.icon.EntypoIcon;
import com.zenratia.R;
import com.zenratia.TPConfig;
import com.zenratia.util.DocumentTreeUriConverter;
import com.zenratia.util.StorageUtil;
import com.zenratia.util.TPUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.quasatro.ui.MyAlertDialog;
import jp.quasatro.util.FolderSelectDialog;
import jp.quasatro.util.MyLog;

/**
 * 画像ビューア設定関連のPreferenceFragment
 */
public class ConfigSubFragment_ImageViewerSettings extends ConfigFragmentBase {

    /**
     * Kept as a field so dialog callbacks and activity results can refresh its summary; it is
     * assigned in addPreferenceContents, so _updateImageSaveDirectoryPreferenceScreenSummary must
     * not run before that.
     */
    public PreferenceScreen mImageSaveDirectoryPreferenceScreen;

    /**
     * Adds three rows in a fixed order: the checkbox, the save-folder row, then the reset row.
     */
    @Override
    public void addPreferenceContents(final Activity activity, PreferenceScreen rootScreen) {
        // 画像ビューア：タップ時に戻るボタンを押したことにする
        {
            // The key binds the checkbox to the shared preference of that name, and the default of
            // true applies until the user changes it.
            CheckBoxPreference preference = new CheckBoxPreference(activity, null);
            preference.setKey("ImageViewerBackOnTap");
            preference.setTitle(R.string.config_image_viewer_back_on_tap_title);
            preference.setSummary(R.string.config_image_viewer_back_on_tap_summary);
            mySetIcon(preference, EntypoIcon.BACK, -15435521);
            preference.setDefaultValue(true);
            rootScreen.addPreference(preference);
        }

        // 画像の保存先フォルダ
        {
            // A bare PreferenceScreen is used as a clickable row; its click listener opens the
            // folder dialog instead of navigating.
            mImageSaveDirectoryPreferenceScreen = getPreferenceManager().createPreferenceScreen(activity);
            mImageSaveDirectoryPreferenceScreen.setTitle(R.string.config_image_save_directory);
            mySetIcon(mImageSaveDirectoryPreferenceScreen, EntypoIcon.SAVE, -15435521);
            mImageSaveDirectoryPreferenceScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showImageSaveFolderTypeDialog();
                    return true;
                }
            });
            // The summary is filled before the row is added, so the current folder is visible as
            // soon as the screen appears.
            _updateImageSaveDirectoryPreferenceScreenSummary();
            rootScreen.addPreference(mImageSaveDirectoryPreferenceScreen);
        }
        // 画像の保存先フォルダ：リセット
        {
            Preference current = getPreferenceManager().createPreferenceScreen(activity);
            current.setTitle(R.string.config_reset_image_save_directory);
            mySetIcon(current, EntypoIcon.CCW, -15435521);
            current.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Exactly one of the two builders is non-null, chosen by
                    // MyAlertDialog.useFrameworkDialog, and every later step branches on builder
                    // != null to call the matching API.
                    AlertDialog.Builder builder;
                    androidx.appcompat.app.AlertDialog.Builder compatBuilder;
                    if (MyAlertDialog.useFrameworkDialog) {
                        builder = new AlertDialog.Builder(activity);
                        compatBuilder = null;
                    } else {
                        compatBuilder = new androidx.appcompat.app.AlertDialog.Builder(activity);
                        builder = null;
                    }
                    if (builder != null) {
                        builder.setMessage(R.string.config_reset_image_save_directory_confirm);
                    } else {
                        compatBuilder.setMessage(R.string.config_reset_image_save_directory_confirm);
                    }
                    final DialogInterface.OnClickListener onOk = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The default directory is resolved when OK is pressed; if it is null,
                            // nothing is saved and the summary stays as it was.
                            final File defaultDir = TPConfig.getDefaultImageSaveDirectory(getActivity());
                            if (defaultDir != null) {
                                saveImageSaveFolder(defaultDir.getAbsolutePath());
                                _updateImageSaveDirectoryPreferenceScreenSummary();
                            }
                        }
                    };
                    if (builder != null) {
                        builder.setPositiveButton(R.string.common_ok, onOk);
                    } else {
                        compatBuilder.setPositiveButton(R.string.common_ok, onOk);
                    }
                    if (builder != null) {
                        // A null listener makes Cancel simply dismiss the dialog.
                        builder.setNegativeButton(R.string.common_cancel, null);
                    } else {
                        compatBuilder.setNegativeButton(R.string.common_cancel, null);
                    }
                    if (builder != null) {
                        builder.show();
                    } else {
                        compatBuilder.create().show();
                    }
                    return true;
                }
            });
            rootScreen.addPreference(current);
        }
    }

    private void _updateImageSaveDirectoryPreferenceScreenSummary() {
        String summary = TPConfig.getImageSaveDirectory(getActivity());
        if (summary != null && summary.startsWith("content://")) {
            // TreeUri→フルパス変換
            summary = DocumentTreeUriConverter.getFullPathFromTreeUri(Uri.parse(summary), getActivity());
        }
        mImageSaveDirectoryPreferenceScreen.setSummary(summary);
    }

    /**
     * Item positions in items and labels match, so the dialog's index maps straight back to the
     * chosen string.
     */
    private void showImageSaveFolderTypeDialog() {
        // SharedStorageサブディレクトリ名
        final String SUB_DOCUMENT_DIRECTORY = "download";

        final Context context = getActivity();

        AlertDialog.Builder builder;
        androidx.appcompat.app.AlertDialog.Builder compatBuilder;
        if (MyAlertDialog.useFrameworkDialog) {
            builder = new AlertDialog.Builder(context);
            compatBuilder = null;
        } else {
            compatBuilder = new androidx.appcompat.app.AlertDialog.Builder(context);
            builder = null;
        }

        final List<String> items = new ArrayList<>();

        final File documentDir = StorageUtil.getInternalStorageClassicImageSaveDirectoryAsFile(getActivity());
        if (documentDir != null) {
            items.add(documentDir.getAbsolutePath());
        }
        // getExternalFilesDirs returns one entry per storage volume, and an entry can be null for
        // an unavailable volume, so null entries are skipped. For example, with a classic
        // directory and two volumes the list becomes [classicDir, vol0/download, vol1/download,
        // "..."].
        for (File file : context.getExternalFilesDirs(null)) {
            if (file != null) {
                items.add(file.getAbsolutePath() + "/" + SUB_DOCUMENT_DIRECTORY);
            }
        }
        // "..." is always the last item, and the handler recognises it by its text rather than by
        // its index.
        items.add("...");

        final CharSequence[] labels = items.toArray(new CharSequence[items.size()]);
        final DialogInterface.OnClickListener onSelect = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String item = items.get(which);
                if ("...".equals(item)) {
                    showImageSaveFolderPicker();
                } else {
                    // ローカルディレクトリ
                    final File f = new File(item);
                    // A missing local directory is created before its path is saved and shown in
                    // the summary.
                    if (!f.exists()) {
                        f.mkdirs();
                    }
                    saveImageSaveFolder(item);
                    Toast.makeText(context, "changed[" + item + "]", Toast.LENGTH_SHORT).show();
                    _updateImageSaveDirectoryPreferenceScreenSummary();
                }
            }
        };
        if (builder != null) {
            builder.setItems(labels, onSelect);
        } else {
            compatBuilder.setItems(labels, onSelect);
        }
        if (builder != null) {
            builder.show();
        } else {
            compatBuilder.create().show();
        }
    }

    private void showImageSaveFolderPicker() {
        // The request code 3 must match the check in onActivityResult for the chosen tree to be
        // handled.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        startActivityForResult(intent, 3);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only request code 3 with RESULT_OK is handled here; a cancelled picker or any other
        // request goes to the superclass.
        if (requestCode == 3 && resultCode == Activity.RESULT_OK) {

            final Uri treeUri = data.getData();

            _saveImageSaveFolderTreeUri(treeUri);

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static String queryForString(Context context, Uri uri, String column, String defaultValue) {
        Cursor c = null;
        try {
            c = context.getContentResolver().query(uri, new String[] { column }, null, null, null);
            if (c.moveToFirst() && !c.isNull(0)) {
                return c.getString(0);
            }
            return defaultValue;
        } catch (Exception e) {
            Log.w("DocumentFile", "Failed query: " + e);
            return defaultValue;
        } finally {
            closeQuietly(c);
        }
    }

    /**
     * Exceptions thrown by close are swallowed so cleanup cannot replace the caller's result.
     */
    private static void closeQuietly(Cursor c) {
        if (c != null) {
            try {
                c.close();
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * Column queries need a document URI, so the tree URI is first turned into the URI of the
     * tree's root document; then permission is persisted, writability checked, and the tree URI
     * saved.
     */
    private void _saveImageSaveFolderTreeUri(Uri treeUri) {
        final Context context = getActivity();

        final Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(
                treeUri,
                DocumentsContract.getTreeDocumentId(treeUri));

        final String treeUriPath = String.valueOf(treeUri);
        final String fileName = queryForString(context, documentUri, "_display_name", null);
        final String fileUri = String.valueOf(documentUri);
        MyLog.d("treeUri[" + treeUriPath + "], file[" + fileName + "][" + fileUri + "]");

        // persistable 属性を付与
        getActivity().getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        final FragmentActivity activity = getActivity();

        // 選択したディレクトリが書き込み可能かどうかのチェック
        boolean isWriteable;
        // Without write permission on the root document, isWriteable is false and no queries are
        // made.
        if (context.checkCallingOrSelfUriPermission(documentUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION) == PackageManager.PERMISSION_GRANTED) {
            final String mimeType = queryForString(context, documentUri, "mime_type", null);
            // flags starts at 0, so a failed or empty query leaves every capability bit clear.
            long flags = 0;
            final ContentResolver resolver = context.getContentResolver();

            Cursor c = null;
            try {
                c = resolver.query(documentUri, new String[] { DocumentsContract.Document.COLUMN_FLAGS }, null, null, null);
                if (c.moveToFirst() && !c.isNull(0)) {
                    flags = c.getLong(0);
                }
            } catch (Exception e) {
                Log.w("DocumentFile", "Failed query: " + e);
            } finally {
                closeQuietly(c);
            }

            // Requires a non-empty MIME type plus one of delete support, a directory that supports
            // creating children, or write support. For example, a MIME_TYPE_DIR entry with
            // FLAG_DIR_SUPPORTS_CREATE passes even without FLAG_SUPPORTS_WRITE.
            isWriteable = !TextUtils.isEmpty(mimeType) &&
                    ((flags & DocumentsContract.Document.FLAG_SUPPORTS_DELETE) != 0 ||
                            (DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType) &&
                                    (flags & DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE) != 0) ||
                            (!TextUtils.isEmpty(mimeType) && (flags & DocumentsContract.Document.FLAG_SUPPORTS_WRITE) != 0));
        } else {
            isWriteable = false;
        }

        // On failure nothing is saved, and the previously stored folder stays in effect.
        if (!isWriteable) {
            Toast.makeText(activity, "Cannot write to directory, select other.", Toast.LENGTH_SHORT).show();
            return;
        }

        saveImageSaveFolder(treeUri.toString());
        _updateImageSaveDirectoryPreferenceScreenSummary();
    }

    /**
     * Opens a folder browser at the stored save directory; a selected folder is probed with
     * canCreateDummyFileToDirectory, failing paths bring up an alert, and passing paths are saved.
     */
    private void showClassicImageSaveFolderSelectDialog() {
        final Activity activity = getActivity();

        final FolderSelectDialog dialog = new FolderSelectDialog(activity);

        dialog.listener = new FolderSelectDialog.OnFileSelectDialogListener() {

            @Override
            public void onClickFileSelect(File selectedFile) {
                // A null selection is ignored.
                if (selectedFile == null) return;

                final String path = selectedFile.getAbsolutePath();
                if (!canCreateDummyFileToDirectory(path)) {

                    MyLog.w("保存不可：他を選ばせる[" + path + "]");

                    AlertDialog.Builder builder;
                    androidx.appcompat.app.AlertDialog.Builder compatBuilder;
                    if (MyAlertDialog.useFrameworkDialog) {
                        builder = new AlertDialog.Builder(activity);
                        compatBuilder = null;
                    } else {
                        compatBuilder = new androidx.appcompat.app.AlertDialog.Builder(activity);
                        builder = null;
                    }
                    final String message = "Cannot write to [" + path + "].\nSelect another path.";
                    if (builder != null) {
                        builder.setMessage(message);
                    } else {
                        compatBuilder.setMessage(message);
                    }
                    if (builder != null) {
                        builder.setPositiveButton(R.string.common_ok, null);
                    } else {
                        compatBuilder.setPositiveButton(R.string.common_ok, null);
                    }
                    if (builder != null) {
                        builder.show();
                    } else {
                        compatBuilder.create().show();
                    }
                } else {

                    saveImageSaveFolder(path);

                    Toast.makeText(activity, "changed[" + path + "]", Toast.LENGTH_SHORT).show();

                    _updateImageSaveDirectoryPreferenceScreenSummary();
                }
            }
        };
        dialog.showFolders(TPConfig.getImageSaveDirectory(activity));
    }

    /**
     * 指定したパスが画像保存先として有効かどうかのチェック（判定のみ、保存はしない）
     *
     * 具体的にはダミーファイルを生成して成功すればtrue
     */
    private boolean canCreateDummyFileToDirectory(String path) {

        MyLog.d("[" + path + "]");

        File dir = new File(path);
        if (!dir.exists()) {
            // 指定パスを生成してみる
            if (!dir.mkdirs()) {
                MyLog.w("ディレクトリ作成失敗[" + path + "]");
                return false;
            }
            MyLog.d("ディレクトリ作成成功[" + path + "]");
        }

        // ダミーファイルの生成を試みる
        final String filename = "dummy_file_" + System.currentTimeMillis() + ".txt";
        // The result is true only when the write, the close and the delete all succeed, so a
        // folder that accepts the file but refuses to delete it counts as unusable.
        boolean result = false;
        File file = new File(path, filename);
        try {
            // Writing one byte proves the directory accepts new files; the timestamped name makes
            // a clash with an existing file unlikely.
            FileOutputStream os = new FileOutputStream(file);
            try {
                os.write(0x01);
            } finally {
                os.close();
            }

            result = file.delete();
        } catch (IOException e) {
            MyLog.logException(e);
            result = false;
        }

        MyLog.d("result[" + result + "][" + path + "]");

        return result;
    }

    /**
     * 画像保存先フォルダの保存
     */
    private void saveImageSaveFolder(String path) {
        final FragmentActivity activity = getActivity();

        MyLog.d("[" + path + "]");

        // Overwrites any earlier value, whether it was a path or a tree URI, and the TPUtil helper
        // applies the edit.
        final SharedPreferences pref = TPConfig.getSharedPreferences(activity);
        SharedPreferences.Editor e = pref.edit();
        e.putString("ImageSaveDirectory", path);
        TPUtil.doSharedPreferencesEditorApplyOrCommit(e);
    }

}
