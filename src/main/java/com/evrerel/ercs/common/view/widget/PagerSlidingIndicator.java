/*
 * Builds a bottom tab bar for a ViewPager, with one icon-over-title tab per page, and keeps the
 * highlighted tab in step with the pager. setViewPager routes the pager's page-change events
 * through the inner PageListener, which records positions, passes each callback on to an optional
 * outside listener and restyles the tabs when a page is selected. notifyDataSetChanged rebuilds
 * the tabs from the icon and title arrays and then applies the selected style. Tapping a tab moves
 * the pager, and the resulting selection callback updates the highlight.
 */
package com.evrerel.ercs.common.view.widget;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrerel.ercs.R;

public class PagerSlidingIndicator extends LinearLayout {

    /**
     * Last position reported by onPageScrolled; this is the value written to and read back from
     * SavedState.
     */
    private int currentPosition = 0;

    /**
     * Index of the tab drawn as selected; it starts at 0 and changes only through onPageSelected.
     */
    private int selectedPosition = 0;

    private ViewPager pager;
    private final PageListener pageListener = new PageListener();

    /**
     * Outside listener that gets every pager callback after this view's own handling, because
     * setViewPager replaces the pager's listener with pageListener.
     */
    public ViewPager.OnPageChangeListener mListener;

    private LinearLayout tabsContainer;

    /**
     * Indexed by tab position, in parallel with mTabSelected and title, so each array needs an
     * entry for every tab built.
     */
    private int[] mTabUnselected = new int[]{R.drawable.public_icon_tabbar_msg_nm,
            R.drawable.public_icon_tabbar_ads_nm,
            R.drawable.public_icon_tabbar_task_nm,
            R.drawable.public_icon_tabbar_more_nm
    };

    private int[] mTabSelected = new int[]{R.drawable.public_icon_tabbar_msg_pre,
            R.drawable.public_icon_tabbar_ads_pre,
            R.drawable.public_icon_tabbar_task_pre,
            R.drawable.public_icon_tabbar_more_pre
    };

    private String title[]=new String[]{"消息","通讯录","任务","更多"};

    public PagerSlidingIndicator(Context context) {
        this(context, null);
    }

    public PagerSlidingIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // All tabs live in this inner horizontal container, so rebuilding only clears it and not
        // this view.
        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        tabsContainer.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        tabsContainer.setGravity(Gravity.CENTER_HORIZONTAL);
        addView(tabsContainer);
    }

    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        // The check runs after the pager is stored; updateTabStyle later reads the adapter's page
        // count.
        if (pager.getAdapter() == null) {
            throw new IllegalStateException("Viewpager does not have a adapter instance");
        }
        // Replaces any listener already on the pager, so callers should register through
        // setOnPageChangeListener on this view instead.
        pager.setOnPageChangeListener(pageListener);
        notifyDataSetChanged();
    }

    public void notifyDataSetChanged() {
        // Old tabs are removed first; otherwise the new ones would be added next to them and child
        // indices would no longer match page indices.
        tabsContainer.removeAllViews();
        addAllTab();
        updateTabStyle();
    }

    private class PageListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            currentPosition = position;

            if (mListener != null) {
                mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (mListener != null) {
                mListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // Stored before updateTabStyle runs so the loop highlights the new page.
            selectedPosition = position;

            if (mListener != null) {
                mListener.onPageSelected(position);
            }
            updateTabStyle();
        }
    }


    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.mListener = listener;
    }


    /**
     * Only swaps the arrays; the tabs show them after the next notifyDataSetChanged or
     * setViewPager call.
     */
    public void setTabsIcon(int[] tabUnselected, int[] tabSelected,String[] name)
    {
        mTabUnselected=tabUnselected;
        mTabSelected=tabSelected;
        title=name;
    }

    /**
     * Always builds exactly four tabs, at positions 0 to 3, so the icon and title arrays need at
     * least four entries each.
     */
    private void addAllTab()
    {
        int position=0;
        addTab(position, generateTabView(position));
        position++;
        addTab(position,generateTabView(position));
        position++;
        addTab(position, generateTabView(position));
        position++;
        addTab(position, generateTabView(position));
    }

    private  View generateTabView(int type)
    {
        RelativeLayout rl = new RelativeLayout(getContext());
        rl.setGravity(Gravity.CENTER_HORIZONTAL);
        // Zero width with weight 1 gives every tab an equal share of the row.
        LinearLayout.LayoutParams lllp= new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f);
        ImageView imageView = new ImageView(getContext());
        imageView.setImageResource(mTabUnselected[type]);
        RelativeLayout.LayoutParams ivLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        imageView.setPadding(0, 10, 0, 0);
        ivLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // The ImageView needs an id so the title can be placed below it, for example id 1000002
        // for tab 2.
        int id =1000000+type;
        imageView.setId(id);
        imageView.setLayoutParams(ivLayoutParams);
        rl.addView(imageView);
        TextView textView = new TextView(getContext());
        RelativeLayout.LayoutParams tvLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textView.setTextSize(15);
        textView.setText(title[type]);


        tvLayoutParams.addRule(RelativeLayout.BELOW, id);
        tvLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        textView.setLayoutParams(tvLayoutParams);
        rl.addView(textView);
        rl.setLayoutParams(lllp);
        return rl;
    }

    /**
     * The position is final because the click handler captures it; tapping calls setCurrentItem,
     * whose selection callback then restyles the tabs.
     */
    private void addTab(final int position, View tab) {
        LinearLayout.LayoutParams lllp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f);
        tab.setFocusable(true);
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(position);
            }
        });
        // Inserting at the given index keeps the child order equal to the page order that
        // updateTabStyle relies on.
        tabsContainer.addView(tab, position);
    }

    /**
     * Resets each tab to its unselected icon and opaque black text, then gives the selected tab
     * its pressed icon and opaque blue text. The page count must not exceed the number of tabs or
     * icon entries, because both are indexed with the same i.
     */
    private void updateTabStyle() {
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            RelativeLayout v = (RelativeLayout) tabsContainer.getChildAt(i);

            ((ImageView) v.getChildAt(0)).setImageResource(mTabUnselected[i]);
            ((TextView)v.getChildAt(1)).setTextColor(0xFF000000);

            if (i == selectedPosition) {
                ((ImageView) v.getChildAt(0)).setImageResource(mTabSelected[i]);
                ((TextView)v.getChildAt(1)).setTextColor(0xFF0000FF);

            }
        }
    }

    /**
     * Parcelable state that carries currentPosition across view recreation, on top of the parent's
     * saved state.
     */
    static class SavedState extends BaseSavedState {
        int currentPosition;

        @SuppressWarnings("unused")
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        private SavedState(Parcelable superState) {
            super(superState);
        }

        public SavedState(Parcel in) {
            super(in);
            // The int is read after the parent's data, in the same order that writeToParcel writes
            // it.
            this.currentPosition = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(currentPosition);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState savedState = new SavedState(superState);
        savedState.currentPosition = currentPosition;
        return savedState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The cast assumes the state came from onSaveInstanceState above.
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        currentPosition = savedState.currentPosition;
        requestLayout();
    }
}
