/*
 * Exposes the (row type, did) pair that identifies a record.
 */
package com.zenratia.db;

public abstract class TabRecordBase {
    // row_type
    public abstract int getRowType();

    // ID
    public abstract long getDid();
}
