/*
 * Draws a pulsing ripple: a solid yellow disc with up to four rings that grow outward from it and
 * fade, all sharing one centre. stratRipple sets the running flag and posts the first message to
 * the handler. Each message requests a redraw, advances the four ring counters and posts the next
 * message after 35 ms for as long as the flag is set. onDraw turns each counter into a radius and
 * an alpha value.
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

public class WaterWaveView extends View {

	private Paint mRipplePaint = new Paint();

	private boolean isStartRipple;

	private int mBitmapWidth;
	private int mBitmapHeight;

	/**
	 * Each counter runs from 0 to 100. The counters start 25 apart, so the rings are evenly
	 * spaced. A negative value means that ring has not appeared yet; the second ring first shows
	 * after 25 ticks.
	 */
	private int rippleFirstRadius = 0;
	private int rippleSecendRadius = -25;
	private int rippleThirdRadius = -50;
	private int rippleFourthRadius = -75;

	public WaterWaveView(Context context) {
		super(context);
		init();
	}

	public WaterWaveView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public WaterWaveView(Context context, AttributeSet attrs,
						 int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		mRipplePaint.setColor(Color.parseColor("#f5da21"));
		mRipplePaint.setAntiAlias(true);
		mRipplePaint.setStrokeWidth(2);
		mRipplePaint.setStyle(Paint.Style.FILL);
		// The centre of every circle is (mBitmapWidth / 2, mBitmapHeight), so for a 180dp square
		// both coordinates are 90dp.
		mBitmapWidth = ThemeUtil.dpToPx(getContext(), 180);
		mBitmapHeight = ThemeUtil.dpToPx(getContext(), 180) / 2;
	}


	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (isStartRipple) {
			// startRadius is 40% of mBitmapHeight and endRadius is the other 60%, so a ring at
			// counter 100 reaches mBitmapHeight. For example, with a height of 270px, start is 108
			// and end is 162, and counter 50 gives 108 + 81 = 189px.
			float startRadius = mBitmapHeight * 4 / 10, endRadius = mBitmapHeight
					- startRadius;

			// Each ripple fades out and grows from the inner circle as its counter goes 0..100
			int radiuSpeed = 100;
			// Rings are drawn from the largest counter to the smallest, and the solid disc is
			// drawn last so it covers the inner edge of each ring.
			if (rippleFourthRadius >= 0) {
				// Alpha falls linearly from 250 at counter 0 to 10 at counter 100, so rings fade
				// as they grow.
				int alphe = (int) (250.0F - (float) (rippleFourthRadius) * 2.4F);
				mRipplePaint.setAlpha(alphe);
				canvas.drawCircle(
						mBitmapWidth / 2,
						mBitmapHeight,
						startRadius + (float) (rippleFourthRadius)
								* endRadius / (float) (radiuSpeed),
						mRipplePaint);
			}
			if (rippleThirdRadius >= 0) {
				int alphe = (int) (250.0F - (float) (rippleThirdRadius) * 2.4F);
				mRipplePaint.setAlpha(alphe);
				canvas.drawCircle(
						mBitmapWidth / 2,
						mBitmapHeight,
						startRadius + (float) (rippleThirdRadius)
								* endRadius / (float) (radiuSpeed),
						mRipplePaint);
			}
			if (rippleSecendRadius >= 0) {
				int alphe = (int) (250.0F - (float) (rippleSecendRadius) * 2.4F);
				mRipplePaint.setAlpha(alphe);
				canvas.drawCircle(
						mBitmapWidth / 2,
						mBitmapHeight,
						startRadius + (float) (rippleSecendRadius)
								* endRadius / (float) (radiuSpeed),
						mRipplePaint);
			}
			// The first counter starts at 0 and only wraps back to 0, so it is never negative and
			// needs no check.
			int alphe = (int) (250.0F - (float) (rippleFirstRadius) * 2.4F);
			mRipplePaint.setAlpha(alphe);
			canvas.drawCircle(
					mBitmapWidth / 2,
					mBitmapHeight,
					startRadius
							+ (float) (rippleFirstRadius)
							* endRadius / (float) (radiuSpeed),
					mRipplePaint);
			// Alpha is reset to opaque so the inner disc is not drawn with the last ring's
			// transparency.
			mRipplePaint.setAlpha(255);
			canvas.drawCircle(mBitmapWidth / 2, mBitmapHeight, startRadius,
					mRipplePaint);
		}
	}

	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// invalidate only schedules a redraw, so onDraw sees the counters as updated below.
			invalidate();
			if (isStartRipple) {
				rippleFirstRadius++;
				// Wrapping above 100 back to 0 makes each ring restart at the inner disc. Negative
				// counters simply climb until they reach 0.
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
				// Reposting only while the flag is set keeps the loop going at about one frame per
				// 35 ms.
				sendEmptyMessageDelayed(0, 35);
			}
		};
	};

	public void stratRipple() {
		isStartRipple = true;
		handler.sendEmptyMessage(0);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (isStartRipple && !handler.hasMessages(0)) {
			handler.sendEmptyMessage(0);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		handler.removeMessages(0);
		super.onDetachedFromWindow();
	}
}
