/*
 * Contract for an indicator bound to a ViewPager: it receives page changes, can follow data and
 * selection updates, and accepts another page-change listener.
 */
package com.evrerel.ercs.talk.view;

import android.support.v4.view.ViewPager;

public interface PageIndicator extends ViewPager.OnPageChangeListener {

    void setViewPager(ViewPager view);

    void setViewPager(ViewPager view, int initialPosition);

    void notifyDataSetChanged();

    void setCurrentItem(int item);

    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
}
