/*
 * Status row that keeps only the id itself and stores the Status in the shared
 * AppBase.sStatusCache under that id. getStatus reads back from the cache. On a miss it returns
 * null whether or not raw JSON is stored, and it logs only when no raw JSON exists.
 */
package com.zenratia.ui.fragments.data;

import android.content.Context;

import com.zenratia.AppBase;
import com.zenratia.realm.RawDataUtil;
import com.miderix.mastodon4j.api.entity.Status;

import jp.quasatro.util.MyLog;

public class StatusListData extends ListData {

    public StatusListData(long statusId, Status status) {
        // Passing a null status just makes a row whose status must already be in the cache.
        super(Type.STATUS, statusId);
        if (status != null) {
            AppBase.sStatusCache.put(id, status);
        }
    }

    public StatusListData(Status status) {
        super(Type.STATUS, status.getId());
        AppBase.sStatusCache.put(id, status);
    }

    public Status getStatus(Context context) {

        Status status = AppBase.sStatusCache.get(id);
        if (status != null) {
            return status;
        }

        // raw JSON exists but is not parsed into a Status here
        final String rawJson = RawDataUtil.loadRawJson(context, 0, id);
        if (rawJson != null) {
            return null;
        }

        // failed...
        MyLog.t("status not found...[" + id + "]");

        return null;
    }
}
