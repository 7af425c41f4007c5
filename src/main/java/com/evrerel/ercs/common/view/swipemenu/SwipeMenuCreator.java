package com.evrerel.ercs.common.view.swipemenu;

/**
 * Fills the SwipeMenu of a list row with its items; called once for each row view made.
 */
public interface SwipeMenuCreator {

    void create(SwipeMenu menu);
}
