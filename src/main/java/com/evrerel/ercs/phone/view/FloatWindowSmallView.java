package com.evrerel.ercs.phone.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrerel.ercs.talk.manager.FloatViewManager;
import com.evrerel.ercs.talk.util.VoIPUtil;

/**
 * The small round window floating over other screens during a call in the background. It shows
 * the call state text (e.g. the duration), can be dragged, and a tap asks to go back to the call
 * (VoIPUtil.makeFloatOpenCall with the call saved in FloatViewManager).
 */
public class FloatWindowSmallView extends LinearLayout {

    private final WindowManager mWindowManager;
    private final TextView mContent;
    private final int mTouchSlop;
    private WindowManager.LayoutParams mParams;
    private float mDownRawX;
    private float mDownRawY;
    private int mStartX;
    private int mStartY;
    private boolean mMoved;

    public FloatWindowSmallView(Context context) {
        super(context);
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(0xCC1FB272);
        setBackground(background);

        TextView label = new TextView(context);
        label.setText("通话中");
        label.setTextColor(Color.WHITE);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        addView(label);
        mContent = new TextView(context);
        mContent.setTextColor(Color.WHITE);
        mContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        addView(mContent);
    }

    /**
     * The layout params the window was added with; dragging moves the window through them.
     */
    public void setParams(WindowManager.LayoutParams params) {
        mParams = params;
    }

    public void updateContent(String content) {
        mContent.setText(content);
    }

    public void remove() {
        mWindowManager.removeView(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownRawX = event.getRawX();
                mDownRawY = event.getRawY();
                mStartX = mParams == null ? 0 : mParams.x;
                mStartY = mParams == null ? 0 : mParams.y;
                mMoved = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - mDownRawX;
                float dy = event.getRawY() - mDownRawY;
                if (Math.abs(dx) > mTouchSlop || Math.abs(dy) > mTouchSlop) {
                    mMoved = true;
                }
                if (mMoved && mParams != null && getParent() != null) {
                    mParams.x = mStartX + (int) dx;
                    mParams.y = mStartY + (int) dy;
                    mWindowManager.updateViewLayout(this, mParams);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!mMoved) {
                    FloatViewManager manager = FloatViewManager.getInstance();
                    VoIPUtil.makeFloatOpenCall(manager.getTalkingNum(), manager.getTalkingName(), manager.getTalkingType());
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
