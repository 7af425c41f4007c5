/*
 * Serializable summary holding up to three child results, their result type and a flag showing
 * there are more results.
 */
package com.evrerel.ercs.search.bean;

import java.io.Serializable;

public class SearchInfo implements Serializable {

    public SearchChildInfo seachChild1Info;
    public SearchChildInfo seachChild2Info;
    public SearchChildInfo seachChild3Info;
	public int searchType = 0;//record result Type
    public boolean hasMore = false;//just for more
}
