/*
 * Helpers that delete aged files from a single directory, without entering subdirectories, and
 * return how many deletions succeeded. Each call reads the clock once and computes each file's age
 * in whole seconds from its last-modified time. A file is deleted only when that age exceeds
 * maxElapsedSecs, with an optional 1 ms pause after each attempt. A null or unlistable directory
 * returns 0, and so does any Throwable, even if some files were already removed before it.
 */
package com.zenratia.main;

import android.os.SystemClock;

import com.zenratia.C;
import com.zenratia.util.TPUtil;

import java.io.File;

import jp.quasatro.util.MyLog;

public class CacheDeleteTaskUtil {

    /**
     * 画像キャッシュディレクトリのファイルを削除する
     *
     * @param cacheDir       対象のディレクトリ
     * @param maxElapsedSecs 指定の経過時間[sec]より古いファイルのみを削除する
     * @param doSleep        1ファイル毎に 1ms スリープを仕込む場合はtrue
     * @return 削除したファイルの数(例外発生時は0)
     */
    public static int deleteImageCacheFiles(final File cacheDir, final long maxElapsedSecs, final boolean doSleep) {
        // Returns before touching the clock or the file system.
        if (cacheDir == null) {
            MyLog.j("invalid directory(null)");
            return 0;
        }

        int totalDeleteCount = 0;
        try {
            final long now = System.currentTimeMillis();

            // icon_ から始まるファイル名を対象にする
            final File[] filteredFiles = cacheDir.listFiles(TPUtil.getFileRegexFilter("icon_.+"));
            if (filteredFiles != null && filteredFiles.length > 0) {
                for (File file : filteredFiles) {
                    // 長期間ヒットしていないファイルは削除
                    long elapsedSecs = (now - file.lastModified()) / 1000;   // 最終ヒットからの経過時間[sec]
                    if (elapsedSecs > maxElapsedSecs) {
                        MyLog.d(" delete(1)[" + elapsedSecs + "][" + file.getName() + "]");
                        final boolean delResult = file.delete();
                        if (delResult) {
                            ++totalDeleteCount;
                        }
                        if (doSleep) {
                            SystemClock.sleep(1);
                        }
                    }
                }
            }
        } catch (Throwable e) {
            MyLog.i(e);
            return 0;
        }
        return totalDeleteCount;
    }

    /**
     * アプリキャッシュディレクトリのファイルを削除する
     *
     * @param cacheDir       対象のディレクトリ
     * @param maxElapsedSecs 指定の経過時間[sec]より古いファイルのみを削除する
     * @param doSleep        1ファイル毎に 1ms スリープを仕込む場合はtrue
     * @return 削除したファイルの数(例外発生時は0)
     */
    public static int deleteOtherCacheFiles(final File cacheDir, final long maxElapsedSecs, final boolean doSleep) {
        if (cacheDir == null) {
            MyLog.j("invalid directory(null)");
            return 0;
        }

        int totalDeleteCount = 0;
        try {
            final long now = System.currentTimeMillis();

            // 接頭辞が一致するファイルを削除
            final File[] lst = cacheDir.listFiles();
            if (lst != null && lst.length > 0) {
                MyLog.n("delete: external files: " + lst.length);
                for (File file : lst) {
                    final String filePath = file.getName();

                    for (String prefix : C.AUTO_CACHE_DELETE_FILE_PREFIXES) {
                        if (filePath.startsWith(prefix)) {

                            // 最終更新日時より経過時間を求める
                            long lastUpdatedSec = (now - file.lastModified()) / 1000;   // 最終更新日からの経過時間[sec]
                            if (lastUpdatedSec > maxElapsedSecs) {
                                MyLog.d(" auto delete(2)[" + lastUpdatedSec + "][" + file.getName() + "]");
                                final boolean delResult = file.delete();
                                if (delResult) {
                                    ++totalDeleteCount;
                                }
                                if (doSleep) {
                                    SystemClock.sleep(1);
                                }
                            }
                            // The scan stops at the first matching prefix even when the file was
                            // too new to delete, so later prefixes are never checked for it.
                            break;
                        }
                    }
                }
            }
        } catch (Throwable e) {
            MyLog.i(e);
            return 0;
        }
        return totalDeleteCount;
    }
}
