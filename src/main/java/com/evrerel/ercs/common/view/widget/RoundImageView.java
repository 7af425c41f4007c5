package com.evrerel.ercs.common.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView drawn inside a rounded rectangle. The corner radius is capped at half the shorter
 * side, so the default (no radius set) and any large radius give a circle.
 */
public class RoundImageView extends ImageView {

    private final Path mPath = new Path();
    private final RectF mRect = new RectF();
    private float mRadius = Float.MAX_VALUE;

    public RoundImageView(Context context) {
        super(context);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param radius the corner radius in pixels
     */
    public void setRectAdius(int radius) {
        setRect_adius(radius);
    }

    /**
     * @param radius the corner radius in pixels (the form some callers use)
     */
    public void setRect_adius(float radius) {
        mRadius = radius;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mRect.set(0, 0, getWidth(), getHeight());
        float radius = Math.min(mRadius, Math.min(getWidth(), getHeight()) / 2f);
        mPath.reset();
        mPath.addRoundRect(mRect, radius, radius, Path.Direction.CW);
        int save = canvas.save();
        canvas.clipPath(mPath);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }
}
