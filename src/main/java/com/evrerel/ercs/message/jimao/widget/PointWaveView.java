/*
 * Animates a row of colored dots that scroll rightward along the view's vertical middle, each
 * older dot drifting up or down by an amount taken from the current recording volume.
 * stratPointWave sizes the row from the measured width, fills a LinkedList and starts a Handler
 * loop that calls onDrawPoint every 20 ms. onDrawPoint steps the scroll offset and dot heights,
 * while onDraw only reads that state. Every 21 ticks a new dot is pushed at the head and the
 * offset resets, so dots appear to slide one spacing at a time. stratPointWave needs mBitmapWidth,
 * so it must run after measurement.
 */
package com.evrerel.ercs.message.jimao.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.evrerel.ercs.common.utils.ThemeUtil;
import com.evrerel.ercs.common.utils.VoiceRecorder;

import java.util.LinkedList;

public class PointWaveView extends View {

	/**
	 * Ticks for one spacing of scroll; a new dot arrives on the tick after these.
	 */
	private static final int SHOWTIMES = 20;

	private Paint mRipplePaint = new Paint();

	private boolean isStartRipple;

	/**
	 * Dot spacing is diffWidth + 2 * bigRudios = 3 + 10 = 13 dp.
	 */
	private float diffWidth = 0;
	private float bigRudios = 0;
	private float smallRudios = 0;
	private int lineSize = 0;
	private LinkedList<WaveBean> linkedList = new LinkedList<>();
	private float mBitmapWidth, mBitmapHeight;

	/**
	 * Radius and alpha cycles, indexed by currentItem % 4.
	 */
	private float[] radiusList = null;
	private float[] alphaList = null;
	/**
	 * Count of dots created so far. Its parity picks above or below, and its value mod 4 picks
	 * radius and alpha.
	 */
	private int currentItem = 0;

	/**
	 * Both counters start at −1, so the first tick brings them to 0.
	 */
	private int drawPointTimes = -1;
	private int drawoffsetYTimes = -1;
	private float drawTimeOfOffset = 0;

	public PointWaveView(Context context) {
		super(context);
		init();
	}

	public PointWaveView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PointWaveView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		mRipplePaint.setAntiAlias(true);
		mRipplePaint.setStyle(Paint.Style.FILL);
		diffWidth = ThemeUtil.dpToPx(getContext(), 3);
		bigRudios = ThemeUtil.dpToPx(getContext(), 5);
		smallRudios = ThemeUtil.dpToPx(getContext(), 4);
		radiusList = new float[] {smallRudios, bigRudios, bigRudios, smallRudios};
		alphaList = new float[]{60, 120, 180, 240};
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		mBitmapWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
		mBitmapHeight = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
	}

	/**
	 * 将录音时的音量大小换成相应的录音时的柱状高度
	 */
	private float decibel(float volume) {
		// Piecewise gain boosts quiet input most: 20 becomes 40 and 60 becomes 72. Values at or
		// below 0 or above 90 pass unchanged before dividing by the recorder's maximum.
		if (volume > 0 && volume <= 10) {
			volume = volume * 3;
		} else if (volume > 10 && volume <= 30) {
			volume = volume * 2;
		} else if (volume > 30 && volume <= 50) {
			volume = volume * 1.4F;
		} else if (volume > 50 && volume <= 90) {
			volume = volume * 1.2F;
		}
		float maxVolume = VoiceRecorder.getInstance().getMaxVoice_volume();
		return volume / maxVolume;
	}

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

			// drawPointTimes runs 0..20, adding spacing/20 on 20 ticks. The offset reaches one
			// full spacing just as a new dot shifts every index by one and the offset returns to
			// 0.
			if (drawPointTimes == SHOWTIMES + 1) {
				drawPointTimes = 0;
				// 开始新成
				float radis = radiusList[currentItem % 4];
				// 分配每个点的高度
				float height_volume = (mBitmapHeight/2 - bigRudios*2) * decibel(VoiceRecorder.getInstance().getVoice_volume());
				WaveBean wave = new WaveBean(currentItem % 2 == 0 ? 1 : -1, height_volume, radis,
						alphaList[currentItem % 4]);
				currentItem++;
				// 先进先出
				if (linkedList.size() > lineSize) {
					linkedList.removeLast();
				}
				linkedList.addFirst(wave);
				drawTimeOfOffset = 0;
			} else {
				drawTimeOfOffset += (diffWidth + bigRudios * 2) / SHOWTIMES;
			}

			// Indices 0 and 1, the newest dots, stay on the centerline. From index 2, each dot
			// moves toward its target by height/60 per tick, except on the tick where the counter
			// resets.
			if (drawoffsetYTimes < 60) {
				for (int i = 2; i < lineSize; i++) {
					WaveBean waveBean = linkedList.get(i);
					if (waveBean.y_offset < waveBean.height) {
						waveBean.y_offset += waveBean.height / 60;
					}
				}
			} else {
				drawoffsetYTimes = 0;
			}
			// Move to the next frame
			handler.sendEmptyMessageDelayed(0, 20);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (isStartRipple) {

			for (int i = 0; i < lineSize; i++) {
				WaveBean waveBean = linkedList.get(i);
				mRipplePaint.setColor(waveBean.color);
				mRipplePaint.setAlpha((int) waveBean.alpha);

				float offsetY;
				// Positive topOrBottom (even currentItem) draws above the middle, negative below.
				if (waveBean.topOrBottom > 0) {
					offsetY = mBitmapHeight / 2 - waveBean.y_offset;
				} else {
					offsetY = mBitmapHeight / 2 + waveBean.y_offset;
				}

				// Index 0 sits one spacing left of the origin, so new dots slide in from past the
				// left edge.
				canvas.drawCircle((i - 1) * (diffWidth + bigRudios * 2) + drawTimeOfOffset, offsetY, waveBean.radius,
						mRipplePaint);
			}
		}
	}

	public void stratPointWave() {
		// For example, 130 dp wide at 13 dp spacing gives 11 dots: enough to cover the width plus
		// the entering head.
		lineSize = (int) (mBitmapWidth / (diffWidth + bigRudios * 2) + 1);
		linkedList.clear();
		for (int i = 0; i < lineSize; i++) {
			// Seed dots have height 0, so they stay on the centerline until pushed out.
			linkedList.add(new WaveBean(1, 0, radiusList[currentItem % 4], alphaList[currentItem % 4]));
			currentItem++;
		}
		isStartRipple = true;
		handler.removeMessages(0);
		handler.sendEmptyMessage(0);
	}

	public void stopWave() {
		// The pending message still runs once, repainting an empty view because onDraw draws only
		// while started.
		isStartRipple = false;

	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (isStartRipple) {
			handler.removeMessages(0);
			handler.sendEmptyMessage(0);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Cancels queued frames; onAttachedToWindow restarts them if the wave is still on.
		handler.removeMessages(0);
		super.onDetachedFromWindow();
	}

	private class WaveBean {

		/**
		 * y_offset is the current drift from the middle, and height is the target it grows toward.
		 */
		private float y_offset = 0;
		private int color = Color.parseColor("#f9ca25");
		private float radius = 0, alpha = 0;

		private float topOrBottom;
		private float height;

		public WaveBean(float topOrBottom, float height, float radis, float alpha) {
			super();
			this.topOrBottom = topOrBottom;
			this.height = height;
			this.radius = radis;
			this.alpha = alpha;
		}

	}

}
