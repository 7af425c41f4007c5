package com.evrerel.ercs.common.view.slidingmenu;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A menu lying behind an activity's content. Opening slides the content aside (to the right for
 * LEFT mode) so that the menu shows, leaving behindOffset pixels of the content visible. The menu
 * opens by toggle() or by dragging, as the touch mode allows: TOUCHMODE_MARGIN from the screen
 * edge, TOUCHMODE_FULLSCREEN anywhere, TOUCHMODE_NONE not at all. An open menu closes on a tap or
 * a drag on the visible strip of content.
 */
public class SlidingMenu extends FrameLayout {

    public static final int LEFT = 0;
    public static final int RIGHT = 1;

    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int TOUCHMODE_NONE = 2;

    public static final int SLIDING_WINDOW = 0;
    public static final int SLIDING_CONTENT = 1;

    public interface OnOpenListener {
        void onOpen();
    }

    private final FrameLayout mBehind;
    private final FrameLayout mAbove;
    private View mMenu;
    private int mMode = LEFT;
    private int mTouchModeAbove = TOUCHMODE_MARGIN;
    private int mBehindOffset;
    private float mFadeDegree;
    private boolean mMenuShowing;
    private OnOpenListener mOpenListener;

    private final int mTouchSlop;
    private final int mMarginWidth;
    private boolean mDragging;
    private boolean mTracking;
    private float mDownX;
    private float mDownY;
    private float mStartOffset;

    public SlidingMenu(Activity activity) {
        this((Context) activity);
    }

    public SlidingMenu(Context context) {
        this(context, null);
    }

    public SlidingMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mMarginWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());
        mBehind = new FrameLayout(context);
        mBehind.setVisibility(View.INVISIBLE);
        addView(mBehind, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mAbove = new FrameLayout(context);
        addView(mAbove, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setMode(int mode) {
        mMode = mode;
        updateBehindPadding();
        setOffset(mMenuShowing ? menuWidth() : 0);
    }

    public void setTouchModeAbove(int touchMode) {
        mTouchModeAbove = touchMode;
    }

    public void setBehindOffset(int offset) {
        mBehindOffset = offset;
        updateBehindPadding();
    }

    public void setBehindOffsetRes(int resId) {
        setBehindOffset(getResources().getDimensionPixelSize(resId));
    }

    /**
     * @param degree how much the menu is dimmed while closed, 0..1
     */
    public void setFadeDegree(float degree) {
        mFadeDegree = degree;
    }

    public void setOnOpenListener(OnOpenListener listener) {
        mOpenListener = listener;
    }

    public void setMenu(int layoutId) {
        setMenu(LayoutInflater.from(getContext()).inflate(layoutId, mBehind, false));
    }

    public void setMenu(View menu) {
        mBehind.removeAllViews();
        mMenu = menu;
        mBehind.addView(menu);
    }

    public View getMenu() {
        return mMenu;
    }

    public void setContent(View content) {
        mAbove.removeAllViews();
        mAbove.addView(content, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public View getContent() {
        return mAbove.getChildCount() > 0 ? mAbove.getChildAt(0) : null;
    }

    /**
     * Puts the menu under the activity: SLIDING_CONTENT moves the activity's content view (set
     * before this call) into this view, SLIDING_WINDOW the whole window decor including the
     * action bar.
     */
    public void attachToActivity(Activity activity, int slideStyle, boolean actionbarOverlay) {
        if (getParent() != null) {
            throw new IllegalStateException("This SlidingMenu appears to already be attached");
        }
        ViewGroup parent;
        if (slideStyle == SLIDING_WINDOW) {
            parent = (ViewGroup) activity.getWindow().getDecorView();
        } else {
            parent = (ViewGroup) activity.findViewById(android.R.id.content);
        }
        View content = parent.getChildCount() > 0 ? parent.getChildAt(0) : null;
        if (content != null) {
            parent.removeView(content);
            setContent(content);
        }
        parent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public boolean isMenuShowing() {
        return mMenuShowing;
    }

    public void toggle() {
        if (mMenuShowing) {
            showContent();
        } else {
            showMenu();
        }
    }

    public void showMenu() {
        boolean wasShowing = mMenuShowing;
        mMenuShowing = true;
        setOffset(menuWidth());
        if (!wasShowing && mOpenListener != null) {
            mOpenListener.onOpen();
        }
    }

    public void showContent() {
        mMenuShowing = false;
        setOffset(0);
    }

    private void updateBehindPadding() {
        if (mMode == RIGHT) {
            mBehind.setPadding(mBehindOffset, 0, 0, 0);
        } else {
            mBehind.setPadding(0, 0, mBehindOffset, 0);
        }
    }

    private int menuWidth() {
        int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        return Math.max(0, width - mBehindOffset);
    }

    /**
     * Moves the content aside by offset pixels (0 = closed, menuWidth() = open).
     */
    private void setOffset(float offset) {
        int max = menuWidth();
        offset = Math.max(0, Math.min(max, offset));
        mAbove.setTranslationX(mMode == RIGHT ? -offset : offset);
        mBehind.setVisibility(offset > 0 ? View.VISIBLE : View.INVISIBLE);
        float open = max == 0 ? 0 : offset / max;
        mBehind.setAlpha(1 - mFadeDegree * (1 - open));
    }

    private float getOffset() {
        return Math.abs(mAbove.getTranslationX());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        setOffset(mMenuShowing ? menuWidth() : 0);
    }

    /**
     * True when x lies on the part of the content that is still visible while the menu is open.
     */
    private boolean onOpenContent(float x) {
        return mMode == RIGHT ? x < getWidth() - menuWidth() : x > menuWidth();
    }

    private boolean mayStartDrag(float x) {
        if (mMenuShowing) {
            return onOpenContent(x);
        }
        switch (mTouchModeAbove) {
            case TOUCHMODE_FULLSCREEN:
                return true;
            case TOUCHMODE_MARGIN:
                return mMode == RIGHT ? x > getWidth() - mMarginWidth : x < mMarginWidth;
            default:
                return false;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mStartOffset = getOffset();
                mDragging = false;
                mTracking = mayStartDrag(mDownX);
                // A touch on the visible strip of an open menu's content belongs to this view.
                return mMenuShowing && mTracking;
            case MotionEvent.ACTION_MOVE:
                if (mTracking && startsDrag(ev)) {
                    mDragging = true;
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    private boolean startsDrag(MotionEvent ev) {
        float dx = ev.getX() - mDownX;
        float dy = ev.getY() - mDownY;
        if (Math.abs(dx) <= mTouchSlop || Math.abs(dx) <= Math.abs(dy)) {
            return false;
        }
        boolean towardsOpen = mMode == RIGHT ? dx < 0 : dx > 0;
        return mMenuShowing != towardsOpen;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mTracking) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && startsDrag(ev)) {
                    mDragging = true;
                }
                if (mDragging) {
                    float dx = ev.getX() - mDownX;
                    setOffset(mStartOffset + (mMode == RIGHT ? -dx : dx));
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!mDragging) {
                    // A tap on the content of an open menu closes it.
                    if (mMenuShowing) {
                        showContent();
                    }
                } else if (getOffset() > menuWidth() / 2f) {
                    showMenu();
                } else {
                    showContent();
                }
                mTracking = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (mMenuShowing) {
                    showMenu();
                } else {
                    showContent();
                }
                mTracking = false;
                return true;
            default:
                return true;
        }
    }
}
