/*
 * Draws a ring in two layers: a full light-grey track, then an arc of `swipeAngle` degrees that
 * starts at 12 o'clock and runs clockwise. The arc uses either one solid colour or a sweep
 * gradient built from a semicolon-separated colour attribute. `onMeasure` computes the oval that
 * both layers share. The paints are created on the first `onDraw`, so the colours and stroke width
 * in use at that moment stay fixed. `setSwipeAngle` stores the new angle and triggers a redraw.
 */
package com.evrerel.ercs.main.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.evrerel.ercs.R;
import com.evrerel.ercs.common.utils.ThemeUtil;

@SuppressLint("DrawAllocation")
public class CircleGradientView extends View {

    /**
     * Default gradient colours. The first and last entries are equal, so the sweep gradient has no
     * visible step where it wraps around.
     */
    private int[] doughnutColors = { 0xff5cd7ff, 0xff5c9aff, 0xff5cd7ff };

    private RectF oval;

    private float height;

    private float width;

    private float cx;

    private float cy;

    private float swipeAngle;

    /**
     * Stroke width in pixels. It also sets how far the oval is inset from the view edges. When no
     * attributes are supplied it stays 0.
     */
    private float circleStorkeWidth;

    private Paint gradientPoint;

    private Paint greyBgPoint;

    /**
     * Screen coordinates captured once, during construction. They are added to the half-size to
     * place the sweep gradient's centre.
     */
    private int[] position;

    public CircleGradientView(Context context) {
        this(context, null);
    }

    public CircleGradientView(Context context, AttributeSet arrts) {
        super(context, arrts);
        initialize(arrts);
    }

    public CircleGradientView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(attrs);
    }

    /**
     * Attribute index 0 is the stroke width, defaulting to 10dp. Index 1 is a colour list such as
     * "#ff0000;#00ff00", which becomes a two-entry array. Color.parseColor throws
     * IllegalArgumentException for any malformed entry.
     */
    private void initialize(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray typedArray = this.getContext().obtainStyledAttributes(attrs,
                    R.styleable.CircleGradient);
            circleStorkeWidth = typedArray.getDimension(0,
                    ThemeUtil.dpToPx(getContext(), 10));
            String color = typedArray.getString(1);
            if (!TextUtils.isEmpty(color)) {
                String[] rgb = color.split(";");
                if (rgb != null) {
                    int length = rgb.length;
                    doughnutColors = new int[length];
                    for (int i = 0; i < length; i++) {
                        doughnutColors[i] = Color.parseColor(rgb[i]);
                    }
                }
            }
            swipeAngle = 0;
            typedArray.recycle();
        }
        position = new int[2];
        getLocationOnScreen(position);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        height = MeasureSpec.getSize(heightMeasureSpec);
        width = MeasureSpec.getSize(widthMeasureSpec);
        cx = width / 2;
        cy = height / 2;
        // The oval is inset by half the stroke so the stroke stays inside the view. For example,
        // with width 200 and stroke 20, the oval spans 10..190 and the stroke covers 0..200.
        oval = new RectF(circleStorkeWidth / 2, circleStorkeWidth / 2, width - circleStorkeWidth / 2,
                height - circleStorkeWidth / 2);
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Rotating by -90 degrees makes angle 0 point to 12 o'clock, so both arcs grow clockwise
        // from the top.
        canvas.rotate(-90, width / 2, height / 2);
        if (greyBgPoint == null) {
            greyBgPoint = new Paint();
            greyBgPoint.setAntiAlias(true);
            greyBgPoint.setStrokeWidth(circleStorkeWidth);
            greyBgPoint.setStyle(Paint.Style.STROKE);
            greyBgPoint.setColor(Color.parseColor("#f5f5f5"));
        }
        canvas.drawArc(oval, 0, 360, false, greyBgPoint);

        if (gradientPoint == null) {
            gradientPoint = new Paint();
            gradientPoint.setAntiAlias(true);
            gradientPoint.setStrokeWidth(circleStorkeWidth);
            gradientPoint.setStyle(Paint.Style.STROKE);
            // A single colour is painted solid, because a SweepGradient needs at least two
            // colours.
            if (doughnutColors.length == 1) {
                gradientPoint.setColor(doughnutColors[0]);
            } else {
                float xx = position[0] + width / 2;
                float yy = position[1] + height / 2;
                gradientPoint
                        .setShader(new SweepGradient(xx, yy, doughnutColors, null));
            }
        }

        // A sweep of 0 draws no coloured arc, and 360 covers the whole grey track.
        canvas.drawArc(oval, 0, swipeAngle, false, gradientPoint);
    }

    /**
     * Takes degrees measured clockwise from the top and invalidates the view so `onDraw` runs
     * again.
     */
    public void setSwipeAngle(float swipeAngle) {
        this.swipeAngle = swipeAngle;
        invalidate();
    }
}
