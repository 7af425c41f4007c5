package com.evrerel.ercs.message.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

/**
 * The picture of a chat message: an ImageView with rounded corners that can be dimmed by a
 * translucent cover while the picture is still being sent or loaded.
 */
public class BubbleImageView extends ImageView {

    private final Path mPath = new Path();
    private final RectF mRect = new RectF();
    private final float mRadius;
    private boolean mLoadingCovered;

    public BubbleImageView(Context context) {
        this(context, null);
    }

    public BubbleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
    }

    public void setLoadingCovered() {
        mLoadingCovered = true;
        invalidate();
    }

    public void clearLoadingCovered() {
        mLoadingCovered = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mRect.set(0, 0, getWidth(), getHeight());
        mPath.reset();
        mPath.addRoundRect(mRect, mRadius, mRadius, Path.Direction.CW);
        int save = canvas.save();
        canvas.clipPath(mPath);
        super.onDraw(canvas);
        if (mLoadingCovered) {
            canvas.drawColor(0x80000000);
        }
        canvas.restoreToCount(save);
    }
}
