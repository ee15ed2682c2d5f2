/*
 * Pairs each fetched status with its raw JSON body by index and hands both lists to
 * SaveStatusToDatabaseTask, which writes them in the background.
 */
package com.zenratia.ui.fragments.task;

import android.content.Context;

import com.miderix.mastodon4j.api.entity.Status;

import java.util.ArrayList;
import java.util.List;

import jp.quasatro.util.MyLog;

public class MastodonLoadTaskUtil {
    /**
     * データ取得後の内部格納処理。
     */
    public static void saveToDatabase(Context context, String tabKey, List<Status> statuses, ArrayList<String> jsonArray, long tabAccountId, String cacheFilename) {
        final long t1 = System.currentTimeMillis();

        // データダンプ受け渡し用オブジェクト生成
        ArrayList<SaveStatusToDatabaseTask.StatusDumpInfo> dumpInfoList = new ArrayList<>();

        // Pairing is all-or-nothing. With 20 statuses and 19 bodies the dump list stays empty, but
        // the statuses are still passed on.
        if (statuses.size() == jsonArray.size()) {
            for (int i=0; i<statuses.size(); ++i) {
                SaveStatusToDatabaseTask.StatusDumpInfo dumpInfo = new SaveStatusToDatabaseTask.StatusDumpInfo();
                dumpInfo.id = statuses.get(i).getId();
                dumpInfo.jsonText = jsonArray.get(i);
                // A null body is logged but still kept in the list.
                if (dumpInfo.jsonText == null) {
                    MyLog.w("json is null [" + dumpInfo.id + "]");
                }

                dumpInfoList.add(dumpInfo);
            }
        }

        MyLog.e("dumpInfo gathered [" + tabKey + "] elapsed[{elapsed}ms]", t1);

        // バックグラウンドでDBに保存
        new SaveStatusToDatabaseTask(context, dumpInfoList, statuses, tabKey, tabAccountId).parallelExecute();
    }
}
