/*
 * Pager row created with id -1 that holds a target status's id and creation time, plus a user id
 * and screen name. The constructor takes userId before screenName, unlike the field order.
 */
package com.zenratia.ui.fragments.data;

import java.util.Date;

public class SearchAroundTweetsPagerListData extends ListData {

    public final long targetStatusId;
    public final Date targetStatusCreatedAt;
    public final String screenName;
    public final long userId;

    public SearchAroundTweetsPagerListData(long targetStatusId, Date targetStatusCreatedAt,
                                           long userId, String screenName) {
        super(Type.SEARCH_AROUND_TWEETS_PAGER, -1L);
        this.targetStatusId = targetStatusId;
        this.targetStatusCreatedAt = targetStatusCreatedAt;
        this.userId = userId;
        this.screenName = screenName;
    }
}
