/*
 * Row holding a SearchTask.Query, with the query's getMaxMspId value as its list id.
 */
package com.zenratia.ui.fragments.data;

import com.zenratia.ui.fragments.task.SearchTask;

public class QueryListData extends ListData {

    public final SearchTask.Query query;

    public QueryListData(SearchTask.Query query) {
        super(Type.SEARCH_NEXT_QUERY, query.getMaxMspId());
        this.query = query;
    }
}
