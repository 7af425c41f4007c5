package com.evrerel.ercs.task.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The tabs above a ViewPager: one title per page (the adapter's page titles), the current one
 * underlined and highlighted; a tap shows that page. makeUpdateNotify puts a red dot on tabs
 * with news.
 */
public class TabPageIndicator extends LinearLayout {

    private static final int COLOR_SELECTED = 0xFF3399FF;
    private static final int COLOR_NORMAL = 0xFF666666;

    private final Paint mLinePaint = new Paint();
    private final int mLineHeight;
    private ViewPager mViewPager;
    private int mCurrent;

    public TabPageIndicator(Context context) {
        this(context, null);
    }

    public TabPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setWillNotDraw(false);
        mLineHeight = dp(2);
        mLinePaint.setColor(COLOR_SELECTED);
    }

    private int dp(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    public void setViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                select(position);
            }
        });
        removeAllViews();
        PagerAdapter adapter = viewPager.getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            FrameLayout tab = new FrameLayout(getContext());
            TextView title = new TextView(getContext());
            title.setText(adapter.getPageTitle(i));
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            title.setGravity(Gravity.CENTER);
            title.setPadding(0, dp(12), 0, dp(12));
            tab.addView(title, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            DotView dot = new DotView(getContext());
            dot.setVisibility(View.GONE);
            FrameLayout.LayoutParams dotParams = new FrameLayout.LayoutParams(dp(6), dp(6), Gravity.TOP | Gravity.RIGHT);
            dotParams.topMargin = dp(10);
            dotParams.rightMargin = dp(16);
            tab.addView(dot, dotParams);
            final int index = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem(index);
                }
            });
            addView(tab, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        select(viewPager.getCurrentItem());
    }

    private void select(int position) {
        mCurrent = position;
        for (int i = 0; i < getChildCount(); i++) {
            TextView title = (TextView) ((ViewGroup) getChildAt(i)).getChildAt(0);
            title.setTextColor(i == position ? COLOR_SELECTED : COLOR_NORMAL);
        }
        invalidate();
    }

    /**
     * @param flags flags[i] &gt; 0 shows the red dot on tab i, 0 hides it
     */
    public void makeUpdateNotify(int[] flags) {
        for (int i = 0; i < getChildCount(); i++) {
            View dot = ((ViewGroup) getChildAt(i)).getChildAt(1);
            dot.setVisibility(flags != null && i < flags.length && flags[i] > 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mCurrent >= 0 && mCurrent < getChildCount()) {
            View tab = getChildAt(mCurrent);
            canvas.drawRect(tab.getLeft(), getHeight() - mLineHeight, tab.getRight(), getHeight(), mLinePaint);
        }
    }

    private static class DotView extends View {
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        DotView(Context context) {
            super(context);
            mPaint.setColor(Color.RED);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, mPaint);
        }
    }
}
