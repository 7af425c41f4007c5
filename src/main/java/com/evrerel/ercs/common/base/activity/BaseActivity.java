package com.evrerel.ercs.common.base.activity;

import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;

import com.evrerel.ercs.R;
import com.evrerel.ercs.common.utils.ScreenUtil;
import com.evrerel.ercs.common.utils.ThemeUtil;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import de.greenrobot.event.EventBus;

/**
 * Base of the app's plain screens: the toolbar (R.id.toolbar) with its navigation button, and the
 * swipe-from-the-left-edge gesture that closes the screen.
 * A subclass that declares public onEvent* handlers is registered on the EventBus at its first
 * start (unless it registered itself already) and unregistered when it is destroyed.
 */
public class BaseActivity extends ActivityEx {

    /** Width of the left edge, in dp, where a swipe-back gesture may start. */
    private static final int SWIPE_EDGE_DP = 24;

    protected Toolbar mToolbar;

    private boolean swipeBackEnable = true;
    private boolean swipeTracking = false;
    private float swipeStartX;
    private float swipeStartY;

    private boolean eventBusChecked = false;
    private boolean eventBusRegisteredHere = false;

    @Override
    protected void onStart() {
        super.onStart();
        if (!eventBusChecked) {
            eventBusChecked = true;
            if (!EventBus.getDefault().isRegistered(this) && hasEventHandlers()) {
                EventBus.getDefault().register(this);
                eventBusRegisteredHere = true;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (eventBusRegisteredHere && EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        eventBusRegisteredHere = false;
    }

    /** True if a class below BaseActivity declares a public one-argument onEvent* method. */
    private boolean hasEventHandlers() {
        for (Class<?> c = getClass(); c != null && c != BaseActivity.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().startsWith("onEvent") && method.getParameterTypes().length == 1
                        && Modifier.isPublic(method.getModifiers()) && !Modifier.isStatic(method.getModifiers())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The layout's R.id.toolbar, looked up on first use; null if the layout has none.
     */
    public Toolbar getToolbar() {
        if (mToolbar == null) {
            View view = findViewById(R.id.toolbar);
            if (view instanceof Toolbar) {
                mToolbar = (Toolbar) view;
            }
        }
        return mToolbar;
    }

    /**
     * Makes the toolbar the action bar (so setTitle and the options menu go to it) and sets its
     * navigation button.
     *
     * @param iconRes  navigation icon, 0 for the default back arrow
     * @param listener called when the navigation button is tapped
     */
    public void initNavigation(int iconRes, View.OnClickListener listener) {
        Toolbar toolbar = getToolbar();
        if (toolbar == null) {
            return;
        }
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(iconRes == 0 ? R.drawable.gloab_back : iconRes);
        toolbar.setNavigationOnClickListener(listener);
    }

    /** Turns the swipe-from-the-left-edge gesture that finishes this screen on or off. */
    public void setSwipeBackEnable(boolean enable) {
        swipeBackEnable = enable;
        if (!enable) {
            swipeTracking = false;
        }
    }

    /**
     * Watches for a mostly horizontal swipe that starts at the left edge and crosses a third of
     * the screen; it finishes the activity. Touches still reach the views as usual.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (swipeBackEnable) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    swipeTracking = ev.getX() <= ThemeUtil.dpToPx(this, SWIPE_EDGE_DP);
                    swipeStartX = ev.getX();
                    swipeStartY = ev.getY();
                    break;
                case MotionEvent.ACTION_UP:
                    if (swipeTracking) {
                        swipeTracking = false;
                        float dx = ev.getX() - swipeStartX;
                        float dy = Math.abs(ev.getY() - swipeStartY);
                        if (dx > ScreenUtil.getScreenWidth(this) / 3 && dy < dx / 2) {
                            finish();
                        }
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    swipeTracking = false;
                    break;
                default:
                    break;
            }
        }
        return super.dispatchTouchEvent(ev);
    }
}
