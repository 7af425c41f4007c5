/*
 * Draws effects around a solid circle centered in a fixed 180 dp square: either expanding
 * water-wave rings or one pulsing breath circle, plus an optional progress sector. Sizes come from
 * dp values in init, not from measurement. A Handler loop calls onDrawWater every WAVE_DRAW_TIME
 * ms. Each tick steps the active mode's counters, advances progress, invalidates and reposts only
 * while a wave mode is on. The two wave modes exclude each other, and startProgress does not start
 * the loop itself, so progress moves only while a wave runs. stopWave clears all flags, and the
 * loop ends at its next tick.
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

import com.evrerel.ercs.common.utils.ThemeUtil;

/**
 * 利用此类可以画出水波效果，并且中间可以绘制进度条
 * <p>
 * 1. 提供stratBreathWave()， 和stratWaterWave()方法，用以实现水波或呼吸灯的效果
 * 2. 提供startProgress(int time) 和 stopProgress() 方法，time表示进度条走满一圈所对应的秒数，
 * 什么时候进度条会消失，与是否点击了stopProgress有关
 */
public class WaterWaveView extends View {

    private Paint mRipplePaint = new Paint();
    private Paint mProgressPaint = new Paint();

    private int mBitmapWidth;
    private int mBitmapHeight;

    private static final int WAVE_DRAW_TIME = 25;
    private int firstRadius;//原始的，实体圆的半径

    private boolean isStartProgress = false;
    private boolean isStartWaterWave = false;
    private boolean isStartBreathWave = false;

    /**
     * Ticks since startProgress, and ticks for a full turn.
     */
    private int timeProgress = 0;
    private int timeTotalProgress = 0;


    /*呼吸灯动画*/
    private int breathRadius = 0;
    /*水波纹动画*/
    private int rippleFirstRadius = 0;
    /**
     * The ring counters are staggered by 25, so rings leave the center a quarter cycle apart.
     * Negative values are not drawn yet.
     */
    private int rippleSecendRadius = -25;
    private int rippleThirdRadius = -50;
    private int rippleFourthRadius = -75;

    /**
     * Created lazily by startProgress and reused afterwards.
     */
    private RectF mRoundOval;

    public WaterWaveView(Context context) {
        super(context);
        init();
    }

    public WaterWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WaterWaveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mRipplePaint.setColor(Color.parseColor("#f5da21"));
        mRipplePaint.setAntiAlias(true);
        mRipplePaint.setStyle(Paint.Style.FILL);

        mProgressPaint.setColor(Color.parseColor("#fcf445"));
        mProgressPaint.setAntiAlias(true);
        mProgressPaint.setStyle(Paint.Style.FILL);

        mBitmapWidth = ThemeUtil.dpToPx(getContext(), 180);
        mBitmapHeight = ThemeUtil.dpToPx(getContext(), 180);

        // Half of 100 dp, that is a 50 dp radius.
        firstRadius = ThemeUtil.dpToPx(getContext(), 100) / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Ring band width: 90 − 50 = 40 dp with these sizes. Ring radii add a 0–100 share of it to
        // the solid radius.
        float r = mBitmapHeight / 2 - firstRadius;

        if (isStartBreathWave) {
            // A quarter of the band, 10 dp, so the breath circle swings between about 60 and 70 dp
            // radius as breathRadius runs near 0..100.
            float currentR = r / 4 * 1;
            mRipplePaint.setAlpha(51);
            canvas.drawCircle(mBitmapWidth / 2, mBitmapHeight / 2, firstRadius + currentR + breathRadius * currentR / 100, mRipplePaint);
        }

        if (isStartWaterWave) {

            // Outer rings are drawn first so newer inner ones paint over them. At k = 50 a ring
            // has a 70 dp radius and alpha 220 − 100 = 120.
            if (rippleFourthRadius >= 0) {
                int alpha = 220 - rippleFourthRadius * 2;
                mRipplePaint.setAlpha(alpha);
                canvas.drawCircle(mBitmapWidth / 2, mBitmapHeight / 2, firstRadius + rippleFourthRadius * r / 100, mRipplePaint);
            }
            if (rippleThirdRadius >= 0) {
                int alpha = 220 - rippleThirdRadius * 2;
                mRipplePaint.setAlpha(alpha);
                canvas.drawCircle(mBitmapWidth / 2, mBitmapHeight / 2, firstRadius + rippleThirdRadius * r / 100, mRipplePaint);
            }
            if (rippleSecendRadius >= 0) {
                int alpha = 220 - rippleSecendRadius * 2;
                mRipplePaint.setAlpha(alpha);
                canvas.drawCircle(mBitmapWidth / 2, mBitmapHeight / 2, firstRadius + rippleSecendRadius * r / 100, mRipplePaint);
            }
            // The first ring starts at 0, so it never needs the negative check.
            int alpha = 220 - rippleFirstRadius * 2;
            mRipplePaint.setAlpha(alpha);
            canvas.drawCircle(mBitmapWidth / 2, mBitmapHeight / 2, firstRadius + rippleFirstRadius * r / 100, mRipplePaint);

        }

        // Restores the opacity that the ring passes changed, before the center disc is drawn.
        mRipplePaint.setAlpha(255);
        if (isStartProgress) {
            // The sector starts at 12 o'clock and runs clockwise; 100 of 400 ticks sweeps 90°.
            float sweep = 360f * timeProgress / timeTotalProgress;
            canvas.drawArc(mRoundOval, -90, sweep, true, mProgressPaint);
        }
        // Drawn after the sector, so only the sector's rim beyond the solid radius shows, as a
        // ring.
        canvas.drawCircle(mBitmapWidth / 2, mBitmapHeight / 2, firstRadius, mRipplePaint);

    }

    private void onDrawWater() {
        invalidate();

        if (isStartWaterWave) {
            rippleFirstRadius++;
            // Each counter wraps from 101 to 0: a 101-tick cycle of about 2.5 s at 25 ms.
            if (rippleFirstRadius > 100) {
                rippleFirstRadius = 0;
            }
            rippleSecendRadius++;
            if (rippleSecendRadius > 100) {
                rippleSecendRadius = 0;
            }

            rippleThirdRadius++;
            if (rippleThirdRadius > 100) {
                rippleThirdRadius = 0;
            }
            rippleFourthRadius++;
            if (rippleFourthRadius > 100) {
                rippleFourthRadius = 0;
            }

            // Progress advances only with loop ticks, so it counts frames rather than wall time.
            if (isStartProgress) {
                timeProgress++;
            }
            // Move to the next frame
            handler.sendEmptyMessageDelayed(0, WAVE_DRAW_TIME);
        }

        if (isStartBreathWave) {

            // breathRadius bounces between −2 and 102 in steps of 2, flipping direction after
            // crossing 100 or 0.
            if (isUp) {
                breathRadius += 2;
            } else {
                breathRadius -= 2;
            }
            if (breathRadius > 100) {
                isUp = false;
            }
            if (breathRadius < 0) {
                isUp = true;
            }

            if (isStartProgress) {
                timeProgress++;
            }
            // Move to the next frame
            handler.sendEmptyMessageDelayed(0, WAVE_DRAW_TIME);
        }


    }

    public void stratWaterWave() {
        // Does nothing while water waves already run, so repeated calls don't reset the rings.
        // Switching from breath mode cancels its queued tick before posting a new one.
        if (!isStartWaterWave) {
            isStartWaterWave = true;
            isStartBreathWave = false;
            rippleFirstRadius = 0;
            rippleSecendRadius = -25;
            rippleThirdRadius = -50;
            rippleFourthRadius = -75;
            handler.removeMessages(0);
            handler.sendEmptyMessage(0);
        }
    }

    /**
     * Pulse direction. It persists across stratBreathWave calls, which reset only breathRadius.
     */
    boolean isUp = true;

    public void stratBreathWave() {
        if (!isStartBreathWave) {
            isStartBreathWave = true;
            isStartWaterWave = false;
            breathRadius = 0;
            handler.removeMessages(0);
            handler.sendEmptyMessage(0);
        }
    }

    public void startProgress(int timeInterval) {
        timeProgress = 0;
        // Converts seconds to ticks: 10 s gives 10 * 1000 / 25 = 400.
        timeTotalProgress = timeInterval * 1000 / WAVE_DRAW_TIME;
        isStartProgress = true;
        if (mRoundOval == null) {
            mRoundOval = new RectF();
            // Insetting three quarter-bands (30 dp) per side gives a 120 dp oval. Its 60 dp radius
            // matches the breath circle's smallest size.
            float r = (mBitmapHeight / 2 - firstRadius) / 4 * 1;
            mRoundOval.set(3 * r,  3 * r, mBitmapWidth - 3 * r, mBitmapHeight - 3 * r);
        }
    }

    public void stopProgress() {
        // Hides the sector at the next redraw but keeps the count and the oval.
        isStartProgress = false;
    }


    public void stopWave() {
        isStartBreathWave = false;
        isStartWaterWave = false;
        isStartProgress = false;
        // Repaints once without effects; the queued tick then sees both wave flags off and stops.
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resumes the loop cancelled on detach.
        if (isStartWaterWave || isStartBreathWave) {
            handler.removeMessages(0);
            handler.sendEmptyMessage(0);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeMessages(0);
        super.onDetachedFromWindow();
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            onDrawWater();
        }
    };
}
