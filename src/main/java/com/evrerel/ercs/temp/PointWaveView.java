/*
 * Animates a row of dots that drifts rightward. Each new dot enters at the left, and once it
 * reaches the third slot it moves up or down from the center line toward a random height.
 * stratRipple sizes the row from the measured width and fills a list of WaveBean entries. A
 * Handler then calls onDrawPoint every 20 ms to advance the offsets and invalidate, and onDraw
 * paints the list. Detaching clears pending ticks, and reattaching resumes them if the animation
 * was started.
 */
package com.evrerel.ercs.temp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.evrerel.ercs.common.utils.ThemeUtil;

import java.util.LinkedList;

public class PointWaveView extends View {
    private Paint mRipplePaint = new Paint();
    private float mBitmapWidth;
    private float mBitmapHeight;
    /**
     * 一次显示的次数
     */
    private static final int SHOWTIMES = 20;

    private boolean isStartRipple; //控制是否开始绘图

    private class WaveBean {
        private float topOrBottom;//浪花的方向
        private float height;//浪花的高度
        private float y_offset = 0;//实时y轴位置
        private float radius = 0;//圆半径大小
        private float alpha = 0;//透明度
        private int color = Color.parseColor("#E51400");//圆的颜色
        public WaveBean(float topOrBottom, float height, float radius, float alpha) {
            this.topOrBottom = topOrBottom;
            this.height = height;
            this.radius = radius;
            this.alpha = alpha;
        }
    }

    private float diffWidth = 0;//两个圆之间的宽度
    private float bigRudios = 0;//大圆半径
    private float smallRudios = 0;//小圆半径
    private int lineSize = 0;
    /**
     * Index 0 is the leftmost dot. New dots are added at the front and old ones drop off the back.
     */
    private LinkedList<WaveBean> linkedList = new LinkedList<>();

    public PointWaveView(Context context) {
        super(context);
        init();
    }

    public PointWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PointWaveView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private float[] radiusList = null;
    private float[] alphaList = null;
    private void init() {
        mRipplePaint.setAntiAlias(true);
        mRipplePaint.setStyle(Paint.Style.FILL);
        diffWidth = ThemeUtil.dpToPx(getContext(), 5);
        bigRudios = ThemeUtil.dpToPx(getContext(), 5);
        smallRudios = ThemeUtil.dpToPx(getContext(), 3);
        // Radius and alpha cycle through these four-entry patterns by currentItem % 4.
        radiusList = new float[]{smallRudios, bigRudios, bigRudios, smallRudios};
        alphaList = new float[]{60, 120, 180, 240};
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Content size excluding padding. stratRipple needs the width to be measured first.
        mBitmapWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        mBitmapHeight = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
    }

    private int currentItem = 0;

    private int drawPointTimes = -1;
    private int drawoffsetYTimes = -1;
    private float drawTimeOfOffset = 0;
    /**
     * Each message runs one animation tick. The Handler is bound to the looper of the thread that
     * constructs the view.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            onDrawPoint();
        }
    };

    private void onDrawPoint() {
        invalidate();
        if (isStartRipple) {
            drawPointTimes++;
            drawoffsetYTimes++;
            // A new dot is added every 21 ticks. On the other 20 ticks the offset grows by a
            // twentieth of the spacing, so it reaches exactly one spacing just as the new dot
            // shifts every index right by one.
            if (drawPointTimes == (SHOWTIMES + 1)) {
                drawPointTimes = 0;
                //画新的一个点
                float radius = radiusList[currentItem%4];
                // Heights stay below half the content height minus one big diameter, which keeps
                // each dot inside the view.
                float viewHeight = (mBitmapHeight / 2 - bigRudios*2);
                float height = (float) (viewHeight * Math.random());
                WaveBean wave = new WaveBean((currentItem % 2 == 0) ? 1 : -1, height, radius,alphaList[currentItem%4]);
                currentItem++;
                // The list holds at most lineSize + 1 entries, and the last one is never drawn.
                if (linkedList.size() > lineSize) {
                    linkedList.removeLast();
                }
                linkedList.addFirst(wave);
                drawTimeOfOffset = 0f;
            } else {
                drawTimeOfOffset += (diffWidth + bigRudios * 2) / SHOWTIMES;
            }
            // Example: with lineSize 21, a ramp lasts 21 * 20 / 3 = 140 ticks, and each dot from
            // index 2 on rises by height / 140 per tick until it reaches its height.
            if (drawoffsetYTimes < lineSize * SHOWTIMES / 3) {
                //前移Y轴位置
                for (int i = 2; i < lineSize; i++) {
                    WaveBean waveBean = linkedList.get(i);
                    if (waveBean.y_offset < waveBean.height) {
                        waveBean.y_offset += waveBean.height / (lineSize * SHOWTIMES / 3);
                    }
                }
            } else {
                drawoffsetYTimes = 0;
            }
            // A tick is rescheduled only while the animation is started, and detaching removes it.
            handler.sendEmptyMessageDelayed(0, 20);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isStartRipple) {
            for(int i=0;i< lineSize;i++) {
                WaveBean waveBean = linkedList.get(i);
                mRipplePaint.setColor(waveBean.color);
                mRipplePaint.setAlpha((int) waveBean.alpha);
                float offsetY;
                if (waveBean.topOrBottom > 0) {
                    offsetY = mBitmapHeight / 2 - waveBean.y_offset;
                } else {
                    offsetY = mBitmapHeight / 2 + waveBean.y_offset;
                }
                // x is (i - 1) spacings plus the drift offset, so index 0 starts one spacing left
                // of the view and slides in.
                canvas.drawCircle((i - 1) * (diffWidth + bigRudios * 2) + drawTimeOfOffset,
                        offsetY, waveBean.radius, mRipplePaint);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // hasMessages prevents a second loop when a tick is already queued.
        if (isStartRipple && !handler.hasMessages(0)) {
            handler.sendEmptyMessage(0);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }

    public void stratRipple() {
        // Example: a 300 px width with 15 px spacing (5 dp gap plus a 10 dp diameter at density 1)
        // gives 300 / 15 + 1 = 21 dots.
        lineSize = (int) (mBitmapWidth / (diffWidth + bigRudios * 2) + 1);
        for (int i = 0; i < lineSize; i++) {
            // Initial dots have zero height, so the row starts flat on the center line.
            linkedList.add(new WaveBean(1, 0f, radiusList[currentItem%4], alphaList[currentItem%4]));
            currentItem++;
        }
        isStartRipple = true;
        handler.sendEmptyMessage(0);
    }

}
