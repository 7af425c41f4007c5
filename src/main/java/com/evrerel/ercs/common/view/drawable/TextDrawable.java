package com.evrerel.ercs.common.view.drawable;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;

/**
 * A rectangle filled with one colour with a text drawn in its centre (used for text avatars).
 * Made through builder().beginConfig()...endConfig().buildRect(text, color).
 */
public class TextDrawable extends ShapeDrawable {

    private final Paint mTextPaint;
    private final String mText;
    private final int mWidth;
    private final int mHeight;
    private final int mFontSize;

    private TextDrawable(Builder builder, String text, int color) {
        super(new RectShape());
        getPaint().setColor(color);
        mText = text == null ? "" : text;
        mWidth = builder.mWidth;
        mHeight = builder.mHeight;
        mFontSize = builder.mFontSize;
        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(builder.mTextColor);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Rect r = getBounds();
        int width = mWidth < 0 ? r.width() : mWidth;
        int height = mHeight < 0 ? r.height() : mHeight;
        mTextPaint.setTextSize(mFontSize < 0 ? Math.min(width, height) / 2f : mFontSize);
        float x = r.left + r.width() / 2f;
        float y = r.top + r.height() / 2f - (mTextPaint.descent() + mTextPaint.ascent()) / 2f;
        canvas.drawText(mText, x, y, mTextPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        return mWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return mHeight;
    }

    public static IShapeBuilder builder() {
        return new Builder();
    }

    public interface IConfigBuilder {
        IConfigBuilder width(int width);

        IConfigBuilder height(int height);

        IConfigBuilder textColor(int color);

        /**
         * @param size text size in pixels; without it the text is half the smaller side
         */
        IConfigBuilder fontSize(int size);

        IShapeBuilder endConfig();
    }

    public interface IShapeBuilder {
        IConfigBuilder beginConfig();

        TextDrawable buildRect(String text, int color);
    }

    private static class Builder implements IConfigBuilder, IShapeBuilder {
        private int mWidth = -1;
        private int mHeight = -1;
        private int mTextColor = 0xFFFFFFFF;
        private int mFontSize = -1;

        @Override
        public IConfigBuilder width(int width) {
            mWidth = width;
            return this;
        }

        @Override
        public IConfigBuilder height(int height) {
            mHeight = height;
            return this;
        }

        @Override
        public IConfigBuilder textColor(int color) {
            mTextColor = color;
            return this;
        }

        @Override
        public IConfigBuilder fontSize(int size) {
            mFontSize = size;
            return this;
        }

        @Override
        public IShapeBuilder endConfig() {
            return this;
        }

        @Override
        public IConfigBuilder beginConfig() {
            return this;
        }

        @Override
        public TextDrawable buildRect(String text, int color) {
            return new TextDrawable(this, text, color);
        }
    }
}
