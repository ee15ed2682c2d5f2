/*
 * Picks where a batch load from the database should start, so that a remembered record is shown
 * along with some of the rows before it.
 */
package com.zenratia.db;

import java.util.List;

/**
  DBから取得するための個別スレッドクラス用のユーティリティ
 *
 */
public class DBLoadTaskUtil {

    /**
     * Only the first lastIndex entries are scanned. A dataId of -1, or no match, gives 0; a match
     * gives the index ten before it, floored at 0. For example, a match at 25 gives 15, and a
     * match at 4 gives 0.
     */
    public static int getLoadStartIndex(List<TabRecord> list, int lastIndex, long dataId) {

        int loadStartIndex = 0;
        if (dataId != -1) {
            for (int i = 0; i < lastIndex; ++i) {
                // dataId が見つかった場合は、その 10 件前から読み込む
                if (list.get(i).did == dataId) {
                    loadStartIndex = i - 10;
                    if (loadStartIndex < 0) {
                        loadStartIndex = 0;
                    }
                    break;
                }
            }
        }

        return loadStartIndex;
    }
}
