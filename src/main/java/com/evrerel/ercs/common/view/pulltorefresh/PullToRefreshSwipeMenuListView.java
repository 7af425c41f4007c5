package com.evrerel.ercs.common.view.pulltorefresh;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import com.evrerel.ercs.common.view.swipemenu.SwipeMenu;
import com.evrerel.ercs.common.view.swipemenu.SwipeMenuCreator;
import com.evrerel.ercs.common.view.swipemenu.SwipeMenuItem;

/**
 * A ListView with
 * <ul>
 * <li>a header holding the pull-to-refresh area and a bar with "mark all read" and "batch edit";
 * pulling the list down at its top past 60dp and letting go calls onRefresh,</li>
 * <li>a footer ("more") shown by showFooter; a tap on it, or stopping a scroll at the end of the
 * list, calls onLoadMore,</li>
 * <li>rows that reveal the buttons of a SwipeMenu when swiped to the left.</li>
 * </ul>
 * The batch state turns pulling and swiping off. Positions given to OnMenuItemClickListener are
 * adapter positions (without the header).
 */
public class PullToRefreshSwipeMenuListView extends ListView implements AbsListView.OnScrollListener {

    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();

        void onMarkAllReadClick();

        void onBatchEditClick();
    }

    public interface OnMenuItemClickListener {
        void onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    private static final float PULL_RATIO = 1.8f;
    private static final int TOUCH_NONE = 0;
    private static final int TOUCH_PULL = 1;
    private static final int TOUCH_SWIPE = 2;
    /**
     * The gesture only closed an open menu and is eaten.
     */
    private static final int TOUCH_EAT = 3;

    private int mTouchSlop;
    private int mRefreshHeight;

    private View mRefreshView;
    private ProgressBar mRefreshProgress;
    private TextView mRefreshText;
    private TextView mMarkAllReadText;
    private TextView mBatchEditText;
    private View mFooterContent;
    private ProgressBar mFooterProgress;
    private TextView mFooterText;

    private boolean mPullRefreshEnable = true;
    private boolean mPullLoadEnable = true;
    private boolean mRefreshing;
    private boolean mLoading;
    private boolean mBatch;
    private IXListViewListener mListener;
    private SwipeMenuCreator mMenuCreator;
    private OnMenuItemClickListener mMenuItemClickListener;

    private int mTouchState;
    private float mDownX;
    private float mDownY;
    private int mStartOffset;
    private SwipeItemLayout mTouchRow;
    private SwipeItemLayout mOpenRow;

    public PullToRefreshSwipeMenuListView(Context context) {
        super(context);
        init(context);
    }

    public PullToRefreshSwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private int dp(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    private void init(Context context) {
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mRefreshHeight = dp(60);

        LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.VERTICAL);
        LinearLayout refresh = new LinearLayout(context);
        refresh.setOrientation(LinearLayout.HORIZONTAL);
        refresh.setGravity(Gravity.CENTER);
        mRefreshProgress = new ProgressBar(context);
        refresh.addView(mRefreshProgress, new LinearLayout.LayoutParams(dp(24), dp(24)));
        mRefreshText = new TextView(context);
        mRefreshText.setPadding(dp(8), 0, 0, 0);
        refresh.addView(mRefreshText);
        mRefreshView = refresh;
        header.addView(refresh, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));

        LinearLayout bar = new LinearLayout(context);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        mMarkAllReadText = newBarText(context, "全部标为已读", Gravity.LEFT | Gravity.CENTER_VERTICAL);
        mMarkAllReadText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onMarkAllReadClick();
                }
            }
        });
        bar.addView(mMarkAllReadText, new LinearLayout.LayoutParams(0, dp(40), 1));
        mBatchEditText = newBarText(context, "批量编辑", Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        mBatchEditText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null && !mBatch) {
                    mListener.onBatchEditClick();
                }
            }
        });
        bar.addView(mBatchEditText, new LinearLayout.LayoutParams(0, dp(40), 1));
        header.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addHeaderView(header, null, false);

        LinearLayout footer = new LinearLayout(context);
        LinearLayout footerContent = new LinearLayout(context);
        footerContent.setGravity(Gravity.CENTER);
        mFooterProgress = new ProgressBar(context);
        mFooterProgress.setVisibility(View.GONE);
        footerContent.addView(mFooterProgress, new LinearLayout.LayoutParams(dp(24), dp(24)));
        mFooterText = new TextView(context);
        mFooterText.setPadding(dp(8), 0, 0, 0);
        footerContent.addView(mFooterText);
        footerContent.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        footerContent.setVisibility(View.GONE);
        mFooterContent = footerContent;
        footer.addView(footerContent, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
        addFooterView(footer, null, false);

        stopRefresh();
        stopLoadMore();
        super.setOnScrollListener(this);
    }

    private TextView newBarText(Context context, String text, int gravity) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setGravity(gravity);
        view.setPadding(dp(16), 0, dp(16), 0);
        return view;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter == null ? null : new SwipeMenuAdapter(adapter));
    }

    public void setXListViewListener(IXListViewListener listener) {
        mListener = listener;
    }

    public void setMenuCreator(SwipeMenuCreator creator) {
        mMenuCreator = creator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        mMenuItemClickListener = listener;
    }

    public void setPullRefreshEnable(boolean enable) {
        mPullRefreshEnable = enable;
    }

    public void setPullLoadEnable(boolean enable) {
        mPullLoadEnable = enable;
    }

    public void setMarkAllReadTextColor(int color) {
        mMarkAllReadText.setTextColor(color);
    }

    public void setBatchEditTextColor(int color) {
        mBatchEditText.setTextColor(color);
    }

    public void showFooter() {
        mFooterContent.setVisibility(View.VISIBLE);
    }

    public void hideFooter() {
        mFooterContent.setVisibility(View.GONE);
    }

    private void setRefreshHeight(int height) {
        ViewGroup.LayoutParams params = mRefreshView.getLayoutParams();
        params.height = Math.max(0, height);
        mRefreshView.setLayoutParams(params);
    }

    /**
     * Shows the refreshing header and starts a refresh through the listener.
     */
    public void setRefreshingState() {
        showRefreshing();
        post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onRefresh();
                }
            }
        });
    }

    private void showRefreshing() {
        mRefreshing = true;
        mRefreshProgress.setVisibility(View.VISIBLE);
        mRefreshText.setText("正在刷新…");
        setRefreshHeight(mRefreshHeight);
    }

    /**
     * Leaves the batch state: pulling and swiping work again.
     */
    public void setNormalState() {
        mBatch = false;
    }

    /**
     * Enters the batch state: pulling and swiping are off and an open menu closes.
     */
    public void setBatchState() {
        mBatch = true;
        closeOpenRow();
    }

    /**
     * @param refreshing true to show the refresh area at full height, false to fold it away
     */
    public void resetHeaderHeight(boolean refreshing) {
        setRefreshHeight(refreshing ? mRefreshHeight : 0);
    }

    public void stopRefresh() {
        mRefreshing = false;
        mRefreshProgress.setVisibility(View.GONE);
        mRefreshText.setText("下拉刷新");
        setRefreshHeight(0);
    }

    public void stopLoadMore() {
        mLoading = false;
        mFooterProgress.setVisibility(View.GONE);
        mFooterText.setText("查看更多");
    }

    private void startLoadMore() {
        if (!mPullLoadEnable || mLoading || mFooterContent.getVisibility() != View.VISIBLE) {
            return;
        }
        mLoading = true;
        mFooterProgress.setVisibility(View.VISIBLE);
        mFooterText.setText("正在加载…");
        if (mListener != null) {
            mListener.onLoadMore();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE && getCount() > 0 && getLastVisiblePosition() == getCount() - 1) {
            startLoadMore();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    private void closeOpenRow() {
        if (mOpenRow != null) {
            mOpenRow.setOffset(0);
            mOpenRow = null;
        }
    }

    private boolean isAtTop() {
        return getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
    }

    /**
     * Starts a pull or a swipe once the finger has moved far enough in one direction.
     */
    private boolean decide(MotionEvent ev) {
        float dx = ev.getX() - mDownX;
        float dy = ev.getY() - mDownY;
        if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy) && mTouchRow != null && mMenuCreator != null && !mBatch
                && (dx < 0 || mTouchRow.getOffset() > 0)) {
            mTouchState = TOUCH_SWIPE;
            mStartOffset = mTouchRow.getOffset();
        } else if (dy > mTouchSlop && dy > Math.abs(dx) && mPullRefreshEnable && !mBatch && isAtTop()) {
            mTouchState = TOUCH_PULL;
        } else {
            return false;
        }
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
        return true;
    }

    private void onDown(MotionEvent ev) {
        mDownX = ev.getX();
        mDownY = ev.getY();
        mTouchState = TOUCH_NONE;
        int position = pointToPosition((int) mDownX, (int) mDownY);
        View child = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
        mTouchRow = child instanceof SwipeItemLayout ? (SwipeItemLayout) child : null;
        if (mOpenRow != null && (mOpenRow != mTouchRow || mDownX < mOpenRow.getWidth() - mOpenRow.getOffset())) {
            // A touch anywhere but on the open menu's buttons closes the menu and nothing else.
            closeOpenRow();
            mTouchState = TOUCH_EAT;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onDown(ev);
                super.onInterceptTouchEvent(ev);
                return mTouchState == TOUCH_EAT;
            case MotionEvent.ACTION_MOVE:
                if (mTouchState == TOUCH_NONE && decide(ev)) {
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN && mTouchState == TOUCH_NONE) {
            onDown(ev);
        }
        if (action == MotionEvent.ACTION_MOVE && mTouchState == TOUCH_NONE) {
            decide(ev);
        }
        switch (mTouchState) {
            case TOUCH_EAT:
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    mTouchState = TOUCH_NONE;
                }
                return true;
            case TOUCH_SWIPE:
                if (action == MotionEvent.ACTION_MOVE) {
                    mTouchRow.setOffset((int) (mStartOffset - (ev.getX() - mDownX)));
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    if (mTouchRow.getOffset() > mTouchRow.getMenuWidth() / 2) {
                        mTouchRow.setOffset(mTouchRow.getMenuWidth());
                        mOpenRow = mTouchRow;
                    } else {
                        mTouchRow.setOffset(0);
                        mOpenRow = null;
                    }
                    mTouchState = TOUCH_NONE;
                }
                return true;
            case TOUCH_PULL:
                int height = (int) ((ev.getY() - mDownY) / PULL_RATIO) + (mRefreshing ? mRefreshHeight : 0);
                if (action == MotionEvent.ACTION_MOVE) {
                    setRefreshHeight(height);
                    if (!mRefreshing) {
                        mRefreshText.setText(height > mRefreshHeight ? "松开刷新" : "下拉刷新");
                    }
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    if (mRefreshing) {
                        setRefreshHeight(mRefreshHeight);
                    } else if (height > mRefreshHeight && action == MotionEvent.ACTION_UP) {
                        showRefreshing();
                        if (mListener != null) {
                            mListener.onRefresh();
                        }
                    } else {
                        stopRefresh();
                    }
                    mTouchState = TOUCH_NONE;
                }
                return true;
            default:
                return super.onTouchEvent(ev);
        }
    }

    private SwipeItemLayout newRow(View content) {
        final SwipeMenu menu = new SwipeMenu(getContext());
        if (mMenuCreator != null) {
            mMenuCreator.create(menu);
        }
        final SwipeItemLayout row = new SwipeItemLayout(getContext(), content);
        LinearLayout menuView = new LinearLayout(getContext());
        menuView.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < menu.getMenuItems().size(); i++) {
            SwipeMenuItem item = menu.getMenuItem(i);
            TextView button = new TextView(getContext());
            button.setGravity(Gravity.CENTER);
            button.setText(item.getTitle());
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTitleSize());
            button.setTextColor(item.getTitleColor());
            button.setBackground(item.getBackground());
            final int index = i;
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = row.getPosition();
                    closeOpenRow();
                    if (mMenuItemClickListener != null) {
                        mMenuItemClickListener.onMenuItemClick(position, menu, index);
                    }
                }
            });
            menuView.addView(button, new LinearLayout.LayoutParams(item.getWidth(), ViewGroup.LayoutParams.MATCH_PARENT));
        }
        row.setMenuView(menuView);
        return row;
    }

    /**
     * Wraps each row of the caller's adapter in a SwipeItemLayout.
     */
    private class SwipeMenuAdapter implements WrapperListAdapter {
        private final ListAdapter mAdapter;

        SwipeMenuAdapter(ListAdapter adapter) {
            mAdapter = adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SwipeItemLayout row;
            if (convertView instanceof SwipeItemLayout) {
                row = (SwipeItemLayout) convertView;
                View content = mAdapter.getView(position, row.getContentView(), parent);
                if (content != row.getContentView()) {
                    row.setContentView(content);
                }
                if (row == mOpenRow) {
                    mOpenRow = null;
                }
                row.setOffset(0);
            } else {
                row = newRow(mAdapter.getView(position, null, parent));
            }
            row.setPosition(position);
            return row;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return mAdapter;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return mAdapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return mAdapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            mAdapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mAdapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return mAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mAdapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mAdapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return mAdapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return mAdapter.isEmpty();
        }
    }

    /**
     * A row: the caller's view across the full width with the menu laid out just right of it;
     * the offset moves both to the left to reveal the menu.
     */
    private static class SwipeItemLayout extends ViewGroup {
        private View mContent;
        private View mMenuView;
        private int mOffset;
        private int mPosition;

        SwipeItemLayout(Context context, View content) {
            super(context);
            setContentView(content);
        }

        View getContentView() {
            return mContent;
        }

        void setContentView(View content) {
            if (mContent != null) {
                removeView(mContent);
            }
            mContent = content;
            ViewGroup.LayoutParams params = content.getLayoutParams();
            addView(content, 0, params != null ? params
                    : new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        void setMenuView(View menuView) {
            mMenuView = menuView;
            addView(menuView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        int getPosition() {
            return mPosition;
        }

        void setPosition(int position) {
            mPosition = position;
        }

        int getOffset() {
            return mOffset;
        }

        int getMenuWidth() {
            return mMenuView == null ? 0 : mMenuView.getMeasuredWidth();
        }

        void setOffset(int offset) {
            mOffset = Math.max(0, Math.min(getMenuWidth(), offset));
            mContent.setTranslationX(-mOffset);
            if (mMenuView != null) {
                mMenuView.setTranslationX(-mOffset);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int contentHeight = getChildMeasureSpec(heightMeasureSpec, 0, mContent.getLayoutParams().height);
            mContent.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), contentHeight);
            int height = mContent.getMeasuredHeight();
            if (mMenuView != null) {
                mMenuView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            }
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int width = r - l;
            int height = b - t;
            mContent.layout(0, 0, width, height);
            if (mMenuView != null) {
                mMenuView.layout(width, 0, width + mMenuView.getMeasuredWidth(), height);
            }
        }
    }
}
