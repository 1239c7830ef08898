/*
 * Draws two sine waves across the view and redraws every 40 ms with a shifted phase, so the waves
 * seem to travel. The second wave is fainter and smaller. init sets the height of the band the
 * waves use.
 */
package com.obvotix.ble.mydo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * 声音波形: 两条移动的正弦波
 */
public class WaveView extends View {
	private Paint mPaint;
	private Path mPath = new Path();
	private int mWaveHeight; // 波形区域的高度
	private float mPhase = 0;

	public WaveView(Context context) {
		super(context);
		initPaint();
	}

	public WaveView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}

	private void initPaint() {
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(3);
		mPaint.setColor(Color.WHITE);
	}

	/**
	 * @param height 波形区域的高度（像素）
	 */
	public void init(int height) {
		mWaveHeight = height;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = getWidth();
		int h = getHeight();
		if (w == 0 || h == 0) {
			return;
		}
		// Falls back to the full height when init was not called or the band is not smaller than
		// the view. Example: h 400 and mWaveHeight 200 give amplitudes of 50 and 30.
		int area = (mWaveHeight > 0 && mWaveHeight < h) ? mWaveHeight : h;
		float centerY = h / 2f;
		float amplitude = area / 4f;
		for (int k = 0; k < 2; k++) {
			mPaint.setAlpha(k == 0 ? 255 : 120);
			float a = amplitude * (k == 0 ? 1f : 0.6f);
			float phase = mPhase + k * 1.5f;
			mPath.reset();
			for (int x = 0; x <= w; x += 4) {
				// The term x / w * 2 gives two full periods across the width.
				float y = (float) (centerY + a * Math.sin(2 * Math.PI * x / w * 2 + phase));
				if (x == 0) {
					mPath.moveTo(x, y);
				} else {
					mPath.lineTo(x, y);
				}
			}
			canvas.drawPath(mPath, mPaint);
		}
		mPhase += 0.15f;
		// Each draw schedules the next one, so the animation runs for as long as the view keeps
		// drawing.
		postInvalidateDelayed(40);
	}
}
