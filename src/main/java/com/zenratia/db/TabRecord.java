/*
 * A record holding rid, rowType, did, data and updatedAt. did defaults to -1 and data to null.
 */
package com.zenratia.db;

public class TabRecord extends TabRecordBase {

    public long rid = 0;

    public int rowType = 0;

    public long did = -1;

    public String data = null;

    public long updatedAt = 0;

    @Override
    public int getRowType() {
        return rowType;
    }

    @Override
    public long getDid() {
        return did;
    }
}
