/*
 * Resolves directories for app files, caches, logs and downloads, preferring app-specific external
 * storage and falling back to named folders on shared storage or in the app's data directory. Most
 * getters call mkdirs before returning and ignore whether creation succeeded;
 * getExternalStorageDirectoryAsFile does not create the path it returns.
 */
package com.zenratia.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

import jp.quasatro.util.MyLog;

public class StorageUtil {

	public static File _getInternalStorageDirectoryAsFile( String dirname, Context context ) {

		File dir;
		// When shared storage is not mounted, dirname is ignored and <dataDir>/files/ is used
		// instead; with no context there is no such fallback, so null is returned.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// デバイス上のストレージが使用できない
			if( context == null ) {
				return null;
			}
			dir = new File(context.getApplicationInfo().dataDir + "/files/");
		} else {
			// Otherwise dirname sits directly under the shared storage root, for example
			// <root>/download/.
			dir = new File(Environment.getExternalStorageDirectory() + "/" + dirname + "/");
		}
		dir.mkdirs();

		return dir;
	}

	/**
	 * Android 4.4 以上でも呼び出し可能
	 */
	public static File getExternalStorageDirectoryAsFile(Context context, final String dirname) {
		// The first entry of getExternalFilesDirs is the primary volume, the same path that
		// getExternalFilesDir returns; any other non-null entry is a secondary volume.
		File[] files = context.getExternalFilesDirs(null);
		File external = context.getExternalFilesDir(null);

		if( external == null ) {
			// 内部ストレージを返す
			MyLog.t("Android 4.4 以降なら通常あり得ないが fallback する");
			return _getInternalStorageDirectoryAsFile(dirname, context);
		}

		// 外部が無ければ内部で代用
		for (File file : files) {
			// Returns the first volume whose path differs from the primary one, with dirname
			// appended.
			if (file != null && !file.getAbsolutePath().equals(external.getAbsolutePath())) {
				// 外部有り
				MyLog.b("外部ストレージ取得[" + external.getAbsolutePath() + "]"
						+ ", [" + file.getAbsolutePath() + "]"
				);
				return new File(file.getAbsolutePath() + "/" + dirname + "/");
			}
		}

		// 外部ストレージが無い
		MyLog.t("外部ストレージがないので内部ストレージを返却する[" + external.getAbsolutePath() + "]");
		// When there is no secondary volume, dirname goes under the primary app files directory.
		return new File(external.getAbsolutePath() + "/" + dirname + "/");
	}

	public static File getInternalStorageClassicTwitPaneDirectoryAsFile(Context context) {
		return _getInternalStorageDirectoryAsFile("ZenraTia", context);
	}

	public static File getInternalStorageClassicImageSaveDirectoryAsFile(Context context) {
		return _getInternalStorageDirectoryAsFile("download", context);
	}

	/**
	 * 画像のローカルキャッシュディレクトリを返す
	 *
	 */
	public static File getInternalStorageAppImageCacheDirectoryAsFile(Context context) {
		if( context == null ) {
			return null;
		}

		// When there is no external cache directory, this falls back to "ZenraTia/image" on
		// shared or internal storage.
		File imageDir = context.getExternalCacheDir();
		if( imageDir == null ) {
			return _getInternalStorageDirectoryAsFile( "ZenraTia/image", context );
		}

		// Images are kept in an "image" subfolder of the external cache directory.
		imageDir = new File( imageDir, "image" );
		imageDir.mkdirs();
		return imageDir;
	}

	/**
	 * 外部アプリからは書き込み不可の、アプリ個別ストレージ（"Android/data/パッケージ名" の下）の外部ストレージディレクトリを返す
	 *
	 * Android 4.4 以降でアプリアンインストール時に削除される
	 *
	 */
	public static File getInternalStorageAppFilesDirectoryAsFile(Context context) {
		if( context == null ) {
			return null;
		}

		// When there is no external files directory, this falls back to the "ZenraTia" directory.
		File logDir = context.getExternalFilesDir(null);
		if( logDir == null ) {
			// Falls back to the "ZenraTia" directory resolved by
			// _getInternalStorageDirectoryAsFile.
			return getInternalStorageClassicTwitPaneDirectoryAsFile(context);
		}

		logDir.mkdirs();
		return logDir;
	}

	/**
	 * 外部アプリからは書き込み不可の、アプリ個別ストレージ（"Android/data/パッケージ名" の下）の外部キャッシュディレクトリを返す
	 *
	 * Android 4.4 以降でアプリアンインストール時に削除される
	 */
	public static File getInternalStorageAppCacheDirectoryAsFile(Context context) {
		if (context == null) {
			return null;
		}

		File logDir = context.getExternalCacheDir();
		if (logDir == null) {
			// Uses the same "ZenraTia" fallback as the files directory, so in that case cache and
			// files share one directory.
			return getInternalStorageClassicTwitPaneDirectoryAsFile(context);
		}

		logDir.mkdirs();
		return logDir;
	}

}
