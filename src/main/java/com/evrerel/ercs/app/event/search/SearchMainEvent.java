/*
 * Delivers main search results as SearchInfo items with a result code. The items are copied into
 * an owned ArrayList, so later changes to the caller's list do not affect the event.
 */
package com.evrerel.ercs.app.event.search;

import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.search.bean.SearchInfo;

import java.util.ArrayList;
import java.util.List;

public class SearchMainEvent implements IEventType {
    /**
     * 操作结果：结果出错
     */
    public static final int RESULT_ERROR = 0;

    /**
     * 操作结果：结果正常
     */
    public static final int RESULT_SUCCESS = 1;

    private int result = RESULT_ERROR;

    private List<SearchInfo> searchList = null;


    /**
     * A null searchList is allowed and leaves an empty list; for example, (null, RESULT_ERROR)
     * gives an empty list with result 0.
     */
    public SearchMainEvent(List<SearchInfo> searchList, int result) {
        if (this.searchList == null) {
            this.searchList = new ArrayList<SearchInfo>();
        }
        // addAll copies the element references, so the SearchInfo objects themselves are shared
        // with the caller.
        if (searchList != null) {
            this.searchList.addAll(searchList);
        }

        this.result = result;
    }

    public int getResult() {
        return result;
    }

    public List<SearchInfo> getSearchList() {
        if (searchList == null) {
            searchList = new ArrayList<SearchInfo>();
        }
        return searchList;
    }
}
