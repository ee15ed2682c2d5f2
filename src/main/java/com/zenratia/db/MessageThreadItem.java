/*
 * Holds one direct-message thread summary as a tab row of type 1, exposing did as its id.
 */
package com.zenratia.db;

public class MessageThreadItem extends TabRecordBase {

    /** ユーザID */
    public long dmUserId = -1;

    /** ダイレクトメッセージID */
    public long did = -1;

    /** 件数 */
    public int count = 0;

    @Override
    public long getDid() {
        return did;
    }

    @Override
    public int getRowType() {
        return 1;
    }
}
