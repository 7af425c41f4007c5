/*
 * Delivers search results for one category as SearchChildInfo items with a result code. The
 * constructor copies the input into a new ArrayList, and the getter returns that same owned list.
 */
package com.evrerel.ercs.app.event.search;

import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.search.bean.SearchChildInfo;

import java.util.ArrayList;
import java.util.List;

public class SearchTypeEvent implements IEventType {
    /**
     * 操作结果：结果出错
     */
    public static final int RESULT_ERROR = 0;

    /**
     * 操作结果：结果正常
     */
    public static final int RESULT_SUCCESS = 1;

    private int result = RESULT_ERROR;

    private List<SearchChildInfo> searchList = null;

    /**
     * The list field is still null on entry, so the check always creates a list. A null argument
     * therefore gives an empty list rather than null.
     */
    public SearchTypeEvent(List<SearchChildInfo> searchList, int result) {
        if (this.searchList == null) {
            this.searchList = new ArrayList<SearchChildInfo>();
        }
        if (searchList != null) {
            this.searchList.addAll(searchList);
        }

        this.result = result;
    }

    public int getResult() {
        return result;
    }

    /**
     * The constructor has already set the list, so this branch does not run, and callers may
     * iterate without a null check.
     */
    public List<SearchChildInfo> getSearchList() {
        if (searchList == null) {
            searchList = new ArrayList<SearchChildInfo>();
        }
        return searchList;
    }
}
