/*
 * Draws a circular indicator with three parts. A full track circle, a number equal to `totalTime -
 * usedTime` followed by a smaller "/totalTime", and a fixed label centred below the number. On top
 * of these it draws an arc with round caps, starting from the top. The sweep angle is set
 * separately from the two times, so callers must derive it themselves. The time setters do not
 * redraw; callers usually set the times and then call `setSweepAngle`, which invalidates the view.
 */
package com.evrerel.ercs.main.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.evrerel.ercs.R;

public class CircleIndicatorView extends View {

    private RectF oval;

    private float height;

    private float width;

    private float cx;

    private int totalTime;

    /**
     * Subtracted from `totalTime` for the big number, with no clamping. For example, `usedTime` 35
     * with `totalTime` 30 shows "-5".
     */
    private int usedTime;

    private float swipeAngle;

    /**
     * mediumTextSize: 中号字体的大小 smallTextSize: 小号字体的大小
     */
    private float bigTextSize, mediumTextSize, smallTextSize,
            gapBetweenTimerNumberAndText,
            circleStorkeWidth;

    private int defaultTextColor;

    private float cy;

    private Paint wholePaint;

    private Paint consumePaint;

    private Paint bigTextPaint;

    private Paint smallTextPaint;

    private Paint mediumTextPaint;

    private final static int DEFAULT_CIRCLE_COLOR = 0xFF5C9AFE;

    /**
     * Extra vertical distance in pixels between the number's baseline and the label below it.
     */
    private final static float DEFAULT_GAP_BETWEEN_TIMER_NUMBER_AND_TEXT = 30;

    public CircleIndicatorView(Context context) {
        this(context, null);
    }

    public CircleIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(attrs);
    }

    public CircleIndicatorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(attrs);
    }

    /**
     * The paints are built before the attributes are read. Both circle paints use a fixed 15px
     * stroke, and `circleStorkeWidth` only insets the oval. Without attributes, the text paints
     * keep the default Paint text size and the colours set here.
     */
    private void initialize(AttributeSet attrs) {
        wholePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        wholePaint.setStyle(Paint.Style.STROKE);
        wholePaint.setStrokeWidth(15f);

        consumePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        consumePaint.setStyle(Paint.Style.STROKE);
        consumePaint.setStrokeWidth(15f);
        consumePaint.setStrokeCap(Paint.Cap.ROUND);

        smallTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        smallTextPaint.setColor(Color.BLACK);
        smallTextPaint.setStrokeWidth(1f);
        smallTextPaint.setTextAlign(Paint.Align.LEFT);

        bigTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bigTextPaint.setColor(DEFAULT_CIRCLE_COLOR);
        bigTextPaint.setStrokeWidth(1f);
        bigTextPaint.setTextAlign(Paint.Align.RIGHT);

        mediumTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mediumTextPaint.setColor(DEFAULT_CIRCLE_COLOR);
        mediumTextPaint.setStrokeWidth(1f);
        mediumTextPaint.setTextAlign(Paint.Align.CENTER);

        if (attrs != null) {
            TypedArray typedArray = this.getContext().obtainStyledAttributes(attrs,
                    R.styleable.ConcentricCircles);
            defaultTextColor = typedArray.getColor(4,
                    DEFAULT_CIRCLE_COLOR);
            bigTextSize = typedArray.getDimension(1, 46);
            mediumTextSize = typedArray.getDimension(2, 30);
            smallTextSize = typedArray.getDimension(3, 24);
            circleStorkeWidth = typedArray.getDimension(0, 10);
            bigTextPaint.setTextSize(bigTextSize);
            mediumTextPaint.setTextSize(mediumTextSize);
            smallTextPaint.setTextSize(smallTextSize);
            bigTextPaint.setColor(defaultTextColor);
            mediumTextPaint.setColor(defaultTextColor);
            smallTextPaint.setColor(defaultTextColor);

            // Index 5 is the track colour, defaulting to light grey. Index 6 is the consumed-arc
            // colour, defaulting to `DEFAULT_CIRCLE_COLOR`.
            int whole = typedArray.getColor(5, 0xffe6e6e6);
            int consume = typedArray.getColor(6, DEFAULT_CIRCLE_COLOR);
            wholePaint.setColor(whole);
            consumePaint.setColor(consume);
            swipeAngle = 0;
            typedArray.recycle();
        }
        gapBetweenTimerNumberAndText = DEFAULT_GAP_BETWEEN_TIMER_NUMBER_AND_TEXT;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        height = MeasureSpec.getSize(heightMeasureSpec);
        width = MeasureSpec.getSize(widthMeasureSpec);
        cx = width / 2;
        cy = height / 2;
        // Unlike the stroke-based inset in CircleGradientView, the oval here is inset by the full
        // `circleStorkeWidth` on every side.
        oval = new RectF(circleStorkeWidth, circleStorkeWidth, width - circleStorkeWidth, height
                - circleStorkeWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        String time = (totalTime - usedTime) + "";
        String countTime = "/" + totalTime;

        // `bigTextPaint` is right-aligned and `smallTextPaint` is left-aligned, and both are drawn
        // at the same x. The number therefore ends exactly where "/total" begins. Shifting by half
        // the big width minus half the small width centres the pair: 60px and 40px give +10, so
        // the number spans cx-50..cx+10 and the suffix spans cx+10..cx+50.
        float bigToSmallOffset = bigTextPaint.measureText(time) / 2;
        float smallOffset = smallTextPaint.measureText(countTime) / 2;
        float offsetTimer = bigToSmallOffset - smallOffset;

        canvas.save();
        canvas.drawArc(oval, 0, 360, false, wholePaint);
        canvas.restore();

        canvas.save();
        canvas.drawText(time, cx + offsetTimer, cy, bigTextPaint);
        canvas.drawText(countTime, cx + offsetTimer, cy, smallTextPaint);
        canvas.restore();

        canvas.save();
        // The label is centre-aligned at `cx`. It sits below the number's baseline by the gap plus
        // half the height of "1" measured in the big font.
        canvas.drawText("分钟", cx, cy + gapBetweenTimerNumberAndText
                + getFontHeight(bigTextPaint) / 2, mediumTextPaint);
        canvas.restore();

        canvas.save();
        // In Android's convention, 0 degrees is 3 o'clock, so a start of 270 is the top. The arc
        // then runs clockwise.
        canvas.drawArc(oval, 270, swipeAngle, false, consumePaint);
        canvas.restore();
        super.onDraw(canvas);
    }

    public void setSweepAngle(int angle) {
        swipeAngle = angle;
        invalidate();
    }

    /**
     * Does not invalidate, so the new value appears only on the next draw, for example after
     * `setSweepAngle`.
     */
    public void setTotalTime(int totalTime) {
        this.totalTime = totalTime;
    }

    /**
     * Does not invalidate either; see `setTotalTime`.
     */
    public void setUsedTime(int usedTime) {
        this.usedTime = usedTime;
    }

    /**
     * Approximates the font height using the bounds of the digit "1".
     */
    private float getFontHeight(Paint paint) {
        Rect rect = new Rect();
        paint.getTextBounds("1", 0, 1, rect);
        return rect.height();
    }
}
