/*
 * Pager row that wraps a Range and is saved to, and restored from, a tab record as a small JSON
 * object. Null range bounds are written as -1, and a stored -1 always reads back as null.
 */
package com.zenratia.ui.fragments.data;

import com.zenratia.db.TabRecord;
import com.miderix.mastodon4j.api.Range;

import jp.quasatro.util.MyLog;

import org.json.JSONException;
import org.json.JSONObject;

public class PagingListData extends ListData {

    public final Range range;

    public PagingListData(Range range) {
        // The row id is derived from the upper bound: a maxId of 100 gives 101, and a null maxId
        // gives -1.
        super(Type.PAGER, (range.getMaxId() == null ? -1 : range.getMaxId() + 1));
        this.range = range;
    }

    public static PagingListData loadRecordData(TabRecord record) {
        if (record == null || record.data == null) {
            return null;
        }

        try {
            JSONObject json = new JSONObject(record.data);
            final long maxId = json.optLong("maxId", -1);
            final long sinceId = json.optLong("sinceId", -1);
            final int limit = json.optInt("limit", -1);
            Range range = new Range((maxId == -1 ? null : maxId), (sinceId == -1 ? null : sinceId), limit);
            final PagingListData dat = new PagingListData(range);

            // Carries the record's rid over to the restored row.
            dat.setRecordId(record.rid);

            return dat;
        } catch (JSONException e) {
            // Unparseable data is logged and yields null, the same as a missing record.
            MyLog.i(e);
            return null;
        }
    }

    public String getRecordData() {
        try {
            JSONObject json = new JSONObject();
            json.put("maxId", range.getMaxId() == null ? -1 : range.getMaxId());
            json.put("sinceId", range.getSinceId() == null ? -1 : range.getSinceId());
            json.put("limit", range.getLimit());

            return json.toString();
        } catch (JSONException e) {
            MyLog.i(e);
            return null;
        }
    }
}
