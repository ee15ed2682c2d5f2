/*
 * Row created with id -1 that only carries an inReplyToStatusId value.
 */
package com.zenratia.ui.fragments.data;

public class OneStatusLoaderListData extends ListData {

    public final long inReplyToStatusId;

    public OneStatusLoaderListData(long inReplyToStatusId) {
        super(Type.ONE_STATUS_LOADER, -1L);
        this.inReplyToStatusId = inReplyToStatusId;
    }
}
