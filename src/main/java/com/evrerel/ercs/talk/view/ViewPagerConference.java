/*
 * A ViewPager that ignores touches while it sits on page 0 with no child views, so it neither
 * swipes nor intercepts until pages exist.
 */
package com.evrerel.ercs.talk.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ViewPagerConference extends ViewPager {
  public ViewPagerConference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    // Returning false lets the event pass on to other views instead of being consumed.
    if(this.getCurrentItem()==0 && this.getChildCount()==0){
        return false;
    } else {
      return super.onTouchEvent(ev);
    }
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    if(this.getCurrentItem()==0 && this.getChildCount()==0){
      return false;
    } else{
      return super.onInterceptTouchEvent(ev);
    }
  }
}
