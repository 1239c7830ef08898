/*
 * Receives Visualizer captures and turns them into two outputs. FFT captures drive 25 decaying
 * bars drawn in onDraw, and waveform captures go through a 2048-point real FFT whose peak bin
 * becomes a frequency estimate. updateText smooths that estimate over the last six readings into
 * currentFrequency, and broadcasts a rate string from it while music plays over a connected
 * Bluetooth link.
 */
package com.obvotix.ble.mydo.view;

import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.audiofx.Visualizer;
import android.os.Handler;
import android.view.View;

import com.obvotix.ble.mydo.BluetoothService;
import com.obvotix.ble.mydo.chat.RateUtils;
import com.obvotix.ble.mydo.fragment.MusicFragment;
import com.obvotix.ble.mydo.utils.RealDoubleFFT;
import com.obvotix.ble.mydo.utils.VariableNoteFinder;

import java.util.ArrayList;

public class BaseVisualizerView extends View implements Visualizer.OnDataCaptureListener {

	private static final int DN_W = 480;
	private static final int DN_H = 240;
	private static final int DN_SW = 6;
	private static final int DN_SL = 14;
	protected static final int CYLINDER_NUM = 25;
	protected static final int MAX_LEVEL = 13;

	private int hgap = 0;
	private int vgap = 0;
	private int levelStep = 0;
	private float strokeWidth = 0;
	private float strokeLength = 0;

	protected Visualizer mVisualizer = null;
	protected Paint mPaint = null;
	protected byte[] mData = new byte[CYLINDER_NUM];
	boolean mDataEn = true;
	boolean jisuan = true;// guards against overlapping waveform processing
	ArrayList<String> previousNotes = new ArrayList<String>();
	String[] note = new String[3];
	String[] previousNote = new String[3];
	String[] currentNote = new String[3];
	ArrayList<Integer> storedMaxFreq = new ArrayList<Integer>();
	double threshold = 1;
	int[] topFreq = new int[3];
	int[] maxIndex = { 1, 4, 9 };
	double[] max = new double[3];
	boolean[] getNew = { true, true, true };
	private int blockSize = 2048;
	private boolean flag = true;
	private RealDoubleFFT transformer;
	private int currentFrequency;
	private Handler handler;
	private Runnable callback;
	private Context context;
	VariableNoteFinder noteFinder;
	int previousNoteIndex;

	public BaseVisualizerView(Context context, Handler handler,
			Runnable callback) {
		super(context);
		this.handler = handler;
		this.callback = callback;
		this.context = context;
		transformer = new RealDoubleFFT(blockSize);
		noteFinder = new VariableNoteFinder(440);
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setColor(Color.WHITE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Scales the 480x240 design sizes to the laid-out size: for a 960-pixel width,
		// strokeLength is 28, the 25 bars use 700 pixels, and hgap splits the remaining 260 into
		// 26 gaps of 10.
		float determinedHeight = (bottom - top) / (float) DN_H;
		float determinedWidth = (right - left) / (float) DN_W;
		strokeWidth = DN_SW * determinedHeight;
		strokeLength = DN_SL * determinedWidth;

		hgap = (int) ((right - left - CYLINDER_NUM * strokeLength) / (CYLINDER_NUM + 1));
		vgap = (int) ((bottom - top) / 15.0F);

		mPaint.setStrokeWidth(strokeWidth);
	}

	protected void drawCylinder(Canvas canvas, float x, byte level) {
		float v;
		int vCount;

		// negative levels draw nothing
		vCount = (level < 0) ? 0 : level;
		for (int i = 0; i < vCount; i++) {
			v = getHeight() - vgap * i - vgap;
			canvas.drawLine(x, v, x + strokeLength, v, mPaint);
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		for (int i = 0; i < CYLINDER_NUM; i++) {
			// Bars are drawn right to left in data order, so the leftmost bar shows mData[24].
			drawCylinder(canvas, hgap + (hgap + strokeLength) * i
					+ strokeWidth / 2, mData[CYLINDER_NUM - i - 1]);
		}
	}

	public void setVisualizer(Visualizer visualizer) {
		/* enable listener */
		if (visualizer != null) {
			// The capture size is only changed while the visualizer is disabled; here it is set to
			// the largest size allowed.
			if (!visualizer.getEnabled()) {
				visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
			}

			// levelStep must be set before captures arrive, because onFftDataCapture divides by
			// it.
			levelStep = 9;
			visualizer.setDataCaptureListener(this,
					Visualizer.getMaxCaptureRate(), true, true);
		} else {
			if (mVisualizer != null) {
				mVisualizer.setEnabled(false);
				mVisualizer.release();
			}
		}

		mVisualizer = visualizer;
	}

	@Override
	public void onFftDataCapture(Visualizer visualizer, byte[] fft,
			int samplingRate) {
		byte[] model = new byte[fft.length / 2 + 1];

		if (mDataEn) {
			// Visualizer FFT bytes start with the real parts of the DC and highest bins, then
			// real/imaginary pairs; slot 0 takes the size of fft[1], and each later pair becomes
			// one magnitude.
			model[0] = (byte) Math.abs(fft[1]);
			int j = 1;
			// calculate the fft data
			for (int i = 2; i < fft.length;) {
				model[j] = (byte) Math.hypot(fft[i], fft[i + 1]);
				i += 2;
				j++;
			}
		} else {
			// flush after disable data input
			for (int i = 0; i < CYLINDER_NUM; i++) {
				model[i] = 0;
			}
		}

		// calc level per cylinder
		for (int i = 0; i < CYLINDER_NUM; i++) {
			// Bar i reads bin 25 - i, and a magnitude of 45 gives level 5. A higher level jumps up
			// at once, while a lower one lets the bar fall by only one step per capture.
			byte level = (byte) (Math.abs(model[CYLINDER_NUM - i]) / levelStep);
			if (level > mData[i])
				mData[i] = level;
			else if (mData[i] > 0) {
				mData[i]--;
			}
		}
		// redraw on every other capture
		if (flag) {
			flag = false;
			postInvalidate();
		} else {
			flag = true;
		}
	}

	@Override
	public void onWaveFormDataCapture(Visualizer visualizer, byte[] waveform,
			int samplingRate) {
		// jisuan is cleared while a capture is processed and set again afterward, so a capture
		// arriving mid-processing is skipped.
		if (jisuan) {
			jisuan = false;
			double[] temp = new double[blockSize];
			for (int i = 0; i < waveform.length; i++) {
				temp[i] = ((waveform[i] & 0xff) - 128) / (256.0 * 32); // unsigned 8-bit, 128 is silence
			}
			transformer.ft(temp);
			getFrequency(temp, 0, 1, 2);
			updateText(0, 1, 2);
			jisuan = true;
		}
	}

	public void enableDataProcess(boolean en) {
		mDataEn = en;
	}

	/**
	 * 
	 * @param temp
	 *            the transformed waveform data from the sound.
	 */
	public void getFrequency(double[] temp, int best, int index1, int index2) {
		// getNew is never cleared in this class, so the search always runs: it scans bins 25 to
		// 299 for the largest value above temp[0], skipping the other two slots' bins, and keeps
		// the previous peak bin if none is larger.
		if (getNew[best]) {
			max[best] = temp[0];
			for (int j = 25; j < 300; j++) {
				if (temp[j] > max[best] && j != maxIndex[index1]
						&& j != maxIndex[index2] && j != 0) {
					max[best] = temp[j];
					maxIndex[best] = j;
				}
			}

			// The bin is scaled by 12, so bin 37 gives 444.
			topFreq[best] = maxIndex[best] * 12;
		} else {
			max[best] = temp[maxIndex[best]];
		}
	}

	public int getCurrentFrequency() {
		return currentFrequency;
	}

	public void updateText(int best, int index1, int index2) {
		// Readings whose peak is not above threshold are ignored, and the first six accepted ones
		// only fill the history.
		if (max[best] > threshold) {
			if (storedMaxFreq.size() < 6) {
				storedMaxFreq.add(topFreq[best]);
			} else {
				int[][] fIndex = new int[8][2];
				ArrayList<Integer> bigIndex = new ArrayList<Integer>();
				ArrayList<Integer> smallIndex = new ArrayList<Integer>();
				ArrayList<Integer> temp = new ArrayList<Integer>();
				temp.addAll(storedMaxFreq);
				storedMaxFreq.clear();
				// The newest reading goes first and the seventh, oldest, is dropped, keeping six
				// entries.
				storedMaxFreq.add(0, topFreq[best]);
				storedMaxFreq.addAll(1, temp);
				storedMaxFreq.remove(6);
				for (int i = 0; i < storedMaxFreq.size(); i++) {
					// fIndex holds up to eight distinct values; column 1 counts repeats beyond the
					// first, and a 0 value marks an empty slot.
					for (int j = 0; j < fIndex.length; j++) {
						if (fIndex[j][0] != 0
								&& storedMaxFreq.get(i) == fIndex[j][0]) {
							fIndex[j][1]++;
							break;
						} else if (fIndex[j][0] == 0) {
							fIndex[j][0] = storedMaxFreq.get(i);
							break;
						}
					}
				}

				int midAverage = 0;
				for (int j = 0; j < storedMaxFreq.size(); j++) {
					midAverage += storedMaxFreq.get(j);
				}
				midAverage = midAverage / storedMaxFreq.size();
				int minVar = 100000;
				int newMaxFreq = 0;
				for (int i = 0; i < storedMaxFreq.size(); i++) {
					if (Math.abs(midAverage - storedMaxFreq.get(i)) < minVar) {
						minVar = Math.abs(midAverage - storedMaxFreq.get(i));
						newMaxFreq = storedMaxFreq.get(i);
					}
				}

				int result = 0;
				int divider = 0;
				// find the most repeated occurrences...
				for (int m = 0; m < fIndex.length; m++) {
					if (fIndex[m][1] > 0) {
						bigIndex.add(m);
						// Each repeated value counts once per occurrence; singletons wait in
						// smallIndex, which also collects the 0 values of empty slots.
						result += fIndex[m][0] * (fIndex[m][1] + 1);
						divider += fIndex[m][1] + 1;
					} else
						smallIndex.add(fIndex[m][0]);
				}
				for (int m = 0; m < bigIndex.size(); m++) {
					// Repeated values outside 79% to 121% of newMaxFreq are taken back out, and
					// singletons only join when within 10% of it.
					if (fIndex[bigIndex.get(m)][0] != newMaxFreq) {
						if (fIndex[bigIndex.get(m)][0] < newMaxFreq * 0.79
								|| fIndex[bigIndex.get(m)][0] > newMaxFreq * 1.21) {
							result -= fIndex[bigIndex.get(m)][0]
									* (fIndex[bigIndex.get(m)][1] + 1);
							divider -= fIndex[bigIndex.get(m)][1] + 1;
						}
					}
				}
				for (int m = 0; m < smallIndex.size(); m++) {
					if (smallIndex.get(m) > newMaxFreq * 0.9
							&& smallIndex.get(m) < newMaxFreq * 1.1) {
						result += smallIndex.get(m);
						divider += 1;
					}
				}
				// Example: history 444, 444, 456, 444, 600, 444 has mean 472, so newMaxFreq is
				// 456; 444 counts four times, 456 joins, 600 is left out, giving 2232 / 5, rounded
				// to 446. If nothing remains the estimate is 0.
				if (divider > 0)
					currentFrequency = (int) Math.round((double) result / divider);
				else
					currentFrequency = 0;

				// The rate string is only broadcast while MusicFragment reports playback and
				// BluetoothService reports a connected state.
				if (MusicFragment.isPlaying
						&& BluetoothService.mConnectionState == BluetoothProfile.STATE_CONNECTED) {
					String rate = RateUtils.getRateForMusic(currentFrequency);
					Intent send = new Intent("com.obvotix.ble.dolp.ACTION_SEND");
					send.putExtra("STR", rate);
					context.sendBroadcast(send);
				}

			}
		}
	}
}
