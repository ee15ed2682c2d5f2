/*
 * Base of every list row: a subclass fixes the Type tag and id at construction, while the paging,
 * read, record-id and selection fields stay mutable for callers. getId reports any negative id as
 * -1.
 */
package com.zenratia.ui.fragments.data;

public abstract class ListData {
    public final Type type;

    public boolean pagerLoading = false;

    public ReadStatus readStatus = ReadStatus.Unread;

    public long id = -1;

    public long rid = -1;

    public boolean selected = false;

    public enum Type {
        STATUS,
        PAGER,
        SEARCH_NEXT_QUERY,
        ONE_STATUS_LOADER,
        CURSOR,
        USER,
        RT_USER,
        PAGE,
        DUMMY_SPACER,
        SEARCH_AROUND_TWEETS_PAGER,
        NOTIFICATION,
        SEARCH,
    }

    public enum ReadStatus {
        Unread,
        Read,
    }

    public ListData(Type type, long id) {
        this.type = type;
        this.id = id;
    }

    public long getId() {
        if (id >= 0) {
            return id;
        }
        return -1;
    }

    /**
     * DB登録ID
     */
    public long getRecordId() {
        return rid;
    }

    public void setRecordId(long rid) {
        this.rid = rid;
    }

    public <T> T as(Class<T> clazz) {
        // Checking the runtime class first makes a mismatched cast throw IllegalStateException
        // naming the row's Type, rather than ClassCastException.
        if (!clazz.isInstance(this)) {
            throw new IllegalStateException(type.toString());
        }
        return clazz.cast(this);
    }
}
