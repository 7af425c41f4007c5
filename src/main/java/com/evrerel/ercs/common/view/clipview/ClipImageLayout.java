package com.evrerel.ercs.common.view.clipview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evrerel.ercs.common.utils.MyLogger;

/**
 * Shows a picture under a square frame centred in the view. The picture can be dragged and
 * pinch-zoomed but always covers the frame; clip() returns the part inside the frame.
 */
public class ClipImageLayout extends FrameLayout {

    private final ImageView mImageView;
    private final Matrix mMatrix = new Matrix();
    private final RectF mRect = new RectF();
    private final int mHorizontalPadding;
    private final ScaleGestureDetector mScaleDetector;
    private Bitmap mBitmap;
    private float mMinScale;
    private float mLastX;
    private float mLastY;
    private int mLastPointerCount;

    public ClipImageLayout(Context context) {
        this(context, null);
    }

    public ClipImageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mHorizontalPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
        mImageView = new ImageView(context);
        mImageView.setScaleType(ImageView.ScaleType.MATRIX);
        addView(mImageView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(new FrameView(context), new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = currentScale();
                float target = Math.max(mMinScale, Math.min(mMinScale * 4, scale * detector.getScaleFactor()));
                mMatrix.postScale(target / scale, target / scale, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
    }

    /**
     * Loads the picture at the given file path, scaled down to about the screen's size.
     */
    public void setImageResource(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int sample = 1;
        while (options.outWidth / (sample * 2) >= dm.widthPixels || options.outHeight / (sample * 2) >= dm.heightPixels) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        mBitmap = BitmapFactory.decodeFile(path, options);
        if (mBitmap == null) {
            MyLogger.getLogger().w("ClipImageLayout cannot decode " + path);
        }
        mImageView.setImageBitmap(mBitmap);
        resetMatrix();
    }

    /**
     * @return the part of the picture inside the frame, as shown on screen
     */
    public Bitmap clip() {
        int side = frameSide();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
        mImageView.draw(new Canvas(bitmap));
        return Bitmap.createBitmap(bitmap, (getWidth() - side) / 2, (getHeight() - side) / 2, Math.max(1, side), Math.max(1, side));
    }

    private int frameSide() {
        return Math.max(0, Math.min(getWidth() - 2 * mHorizontalPadding, getHeight()));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST
                    ? MeasureSpec.getSize(heightMeasureSpec) : MeasureSpec.getSize(widthMeasureSpec);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetMatrix();
    }

    /**
     * Scales the picture so that it just covers the frame and centres it.
     */
    private void resetMatrix() {
        int side = frameSide();
        mMatrix.reset();
        if (mBitmap != null && side > 0) {
            mMinScale = Math.max(side / (float) mBitmap.getWidth(), side / (float) mBitmap.getHeight());
            mMatrix.setScale(mMinScale, mMinScale);
            mMatrix.postTranslate((getWidth() - mBitmap.getWidth() * mMinScale) / 2, (getHeight() - mBitmap.getHeight() * mMinScale) / 2);
        }
        applyMatrix();
    }

    private float currentScale() {
        float[] values = new float[9];
        mMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /**
     * Moves the picture back so that it covers the frame, then shows it.
     */
    private void applyMatrix() {
        if (mBitmap != null) {
            int side = frameSide();
            float left = (getWidth() - side) / 2f;
            float top = (getHeight() - side) / 2f;
            mRect.set(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
            mMatrix.mapRect(mRect);
            float dx = 0;
            float dy = 0;
            if (mRect.left > left) {
                dx = left - mRect.left;
            } else if (mRect.right < left + side) {
                dx = left + side - mRect.right;
            }
            if (mRect.top > top) {
                dy = top - mRect.top;
            } else if (mRect.bottom < top + side) {
                dy = top + side - mRect.bottom;
            }
            mMatrix.postTranslate(dx, dy);
        }
        mImageView.setImageMatrix(mMatrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        mScaleDetector.onTouchEvent(ev);
        int action = ev.getActionMasked();
        float x = 0;
        float y = 0;
        int used = 0;
        for (int i = 0; i < ev.getPointerCount(); i++) {
            if (action == MotionEvent.ACTION_POINTER_UP && i == ev.getActionIndex()) {
                continue;
            }
            x += ev.getX(i);
            y += ev.getY(i);
            used++;
        }
        if (used > 0) {
            x /= used;
            y /= used;
        }
        if (action == MotionEvent.ACTION_MOVE && used == mLastPointerCount && !mScaleDetector.isInProgress()) {
            mMatrix.postTranslate(x - mLastX, y - mLastY);
            applyMatrix();
        }
        mLastX = x;
        mLastY = y;
        mLastPointerCount = used;
        return true;
    }

    /**
     * Darkens everything outside the frame and draws the frame's border.
     */
    private class FrameView extends View {
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        FrameView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int side = frameSide();
            float left = (getWidth() - side) / 2f;
            float top = (getHeight() - side) / 2f;
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(0xAA000000);
            canvas.drawRect(0, 0, getWidth(), top, mPaint);
            canvas.drawRect(0, top + side, getWidth(), getHeight(), mPaint);
            canvas.drawRect(0, top, left, top + side, mPaint);
            canvas.drawRect(left + side, top, getWidth(), top + side, mPaint);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(2);
            mPaint.setColor(Color.WHITE);
            canvas.drawRect(left, top, left + side, top + side, mPaint);
        }
    }
}
