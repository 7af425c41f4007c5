/*
 * Draws a rounded rectangle that fills the laid-out bounds, showing centered text or, while
 * loading, three dots that rise and fade in turn. startLoading seeds three WaveBean timers and
 * starts a Handler loop that invalidates every 25 ms while isStartRipple is set. Each onDraw then
 * advances every timer by 5, so the dots move once per redraw. stopLoading only clears the flag,
 * which lets the loop end at its next message. The window attach and detach hooks cancel and
 * resume that loop.
 */
package com.evrerel.ercs.message.jimao.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.evrerel.ercs.R;
import com.evrerel.ercs.common.utils.ThemeUtil;

import java.util.ArrayList;
import java.util.List;

public class LoadingButton extends View {


    /**
     * Only repaints; the dot state is stepped inside onDraw. It reposts with what 0, so
     * removeMessages(0) elsewhere can cancel pending frames.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            invalidate();
            if (isStartRipple) {
                handler.sendEmptyMessageDelayed(0, 25);
            }
        }

    };

    private RectF roundRect = new RectF();
    /**
     * Corner radius in pixels, set to 5 dp in init.
     */
    private float rect_adius = 0;
    private Paint mBackgPaint = new Paint();// 背景色的画笔
    private Paint mTextPaint = new Paint();
    private String text = "发 送";
    /**
     * Chooses the onDraw branch and keeps the Handler loop reposting; it is true only between
     * startLoading and stopLoading.
     */
    private boolean isStartRipple = false;

    /**
     * Holds exactly three timers after startLoading; onDraw reads index 2 directly.
     */
    private List<WaveBean> waveBeans = new ArrayList<>();

    public LoadingButton(Context context) {
        super(context);
        init();
    }

    public LoadingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LoadingButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mBackgPaint.setAntiAlias(true);
        mBackgPaint.setStyle(Paint.Style.FILL);
        mBackgPaint.setColor(Color.parseColor("#dcdcdc"));

        mTextPaint.setAntiAlias(true);
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setColor(getResources().getColor(R.color.cor0));
        mTextPaint.setTextSize(ThemeUtil.dpToPx(getContext(), 15));
        rect_adius = ThemeUtil.dpToPx(getContext(), 5);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRoundRect(roundRect, rect_adius, rect_adius, mBackgPaint);

        if (!isStartRipple) {
            mTextPaint.setAlpha(255);
            // The baseline is the vertical middle minus half of (descent + ascent), which centers
            // the glyphs. The y term omits roundRect.top, which onLayout sets to 0.
            canvas.drawText(text, (roundRect.right - roundRect.left - mTextPaint.measureText(text))/2 + roundRect.left, (roundRect.bottom - roundRect.top)/2
                    - (mTextPaint.descent() + mTextPaint.ascent()) / 2, mTextPaint);
        } else {

            // The group spans 3 + 16 + 16 + 3 = 38 dp: two gaps plus a 3 dp radius at each end.
            // Offsetting by half of (width − 38 dp) plus one radius centers the three dots.
            float ripple_centerX = roundRect.left + (roundRect.right - roundRect.left - ThemeUtil.dpToPx(getContext(), 38)) / 2 + ThemeUtil.dpToPx(getContext(), 3);
            float ripple_centerY = (roundRect.bottom - roundRect.top) / 2;

            for (WaveBean waveBean : waveBeans) {
                // Timers above 100 are skipped until the reset below. Zero or negative timers draw
                // an opaque dot resting on the centerline, so later dots wait there.
                if (waveBean.currentTimes <= 100) {
                    if (waveBean.currentTimes > 0) {
                        // At t = 50 alpha is 255 − 110 = 145 and the dot has risen 50/140 of the
                        // half height; at t = 100 alpha is 35.
                        mTextPaint.setAlpha(255 - (waveBean.currentTimes * 220 / 100));
                        canvas.drawCircle(ripple_centerX, roundRect.top + ripple_centerY - waveBean.currentTimes * ripple_centerY / 140, ThemeUtil.dpToPx(getContext(), 3), mTextPaint);
                    }else {
                        mTextPaint.setAlpha(255);
                        canvas.drawCircle(ripple_centerX, roundRect.top+ripple_centerY , ThemeUtil.dpToPx(getContext(), 3), mTextPaint);
                    }
                }
                ripple_centerX += ThemeUtil.dpToPx(getContext(),16);
                waveBean.currentTimes += 5;
            }
            // The third timer starts 50 behind, so it reaches 100 after 30 frames. All three then
            // return to the 0/−25/−50 stagger and the cycle repeats.
            if (waveBeans.get(2).currentTimes >= 100) {
                waveBeans.get(0).currentTimes = 0;
                waveBeans.get(1).currentTimes = -25;
                waveBeans.get(2).currentTimes = -50;
            }
        }
    }


    @Override
    public void setBackgroundColor(int backgroundColor) {
        mBackgPaint.setColor(backgroundColor);
        invalidate();
    }

    public void setTextColor(int textColor) {
        mTextPaint.setColor(textColor);
        invalidate();
    }

    public void setTextSize(float textSize) {
        mTextPaint.setTextSize(textSize);
        invalidate();
    }

    public void setText(String buttonText) {
        this.text = buttonText;
        invalidate();
    }

    /**
     * Rebuilds the timers and drops any queued frame before posting one, so repeated calls run a
     * single loop.
     */
    public void startLoading() {
        waveBeans.clear();
        waveBeans.add(new WaveBean(0));
        waveBeans.add(new WaveBean(-25));
        waveBeans.add(new WaveBean(-50));
        isStartRipple = true;
        handler.removeMessages(0);
        handler.sendEmptyMessage(0);

    }

    public void stopLoading() {
        // The queued message still runs once, repainting with plain text, and then stops
        // reposting.
        isStartRipple = false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts the loop that onDetachedFromWindow cancelled if loading is still on.
        if (isStartRipple) {
            handler.removeMessages(0);
            handler.sendEmptyMessage(0);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeMessages(0);
        super.onDetachedFromWindow();
    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int w = getWidth();
        int h = getHeight();

        // Local coordinates from (0,0), which the text and dot positions in onDraw rely on.
        roundRect.set(0, 0, w, h);

    }


    private class WaveBean {

        private int currentTimes = 0;

        WaveBean(int currentTimes) {
            this.currentTimes = currentTimes;
        }
    }

}
