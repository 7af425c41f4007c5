package com.evrerel.ercs.discover.workmoments.bean;

/**
 * Paging of the work-moment timeline and notify lists. page 1 (the default) asks for entries
 * newer than since_id, page -1 for entries older than max_id; "0" ids mean "from the newest".
 */
public class PageInfo {

    public static final int DEFAULT_ROWS = 20;

    private int page = 1;
    private int rows = DEFAULT_ROWS;
    private String since_id = "0";
    private String max_id = "0";

    public PageInfo() {
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getRows() {
        return rows;
    }

    public void setRows(int rows) {
        this.rows = rows;
    }

    public String getSince_id() {
        return since_id;
    }

    public void setSince_id(String since_id) {
        this.since_id = since_id;
    }

    public String getMax_id() {
        return max_id;
    }

    public void setMax_id(String max_id) {
        this.max_id = max_id;
    }
}
