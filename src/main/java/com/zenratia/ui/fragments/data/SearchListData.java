/*
 * Row built from an MspStatus and keyed by its mspId; localStatus starts null for callers to fill
 * in.
 */
package com.zenratia.ui.fragments.data;

import com.miderix.mastodon4j.api.entity.Status;

public class SearchListData extends ListData {

    public final MspStatus ms;
    public Status localStatus = null;

    public SearchListData(MspStatus mspStatus) {
        super(Type.SEARCH, mspStatus.getMspId());
        this.ms = mspStatus;
    }
}
