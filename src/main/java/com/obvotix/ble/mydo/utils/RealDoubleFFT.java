package com.obvotix.ble.mydo.utils;

import org.jtransforms.fft.DoubleFFT_1D;

/**
 * 实数序列的快速傅里叶正变换（原地）。
 * 输出排列: x[0] = 直流分量, 之后依次为各频率的实部与虚部
 * (x[1]=Re1, x[2]=Im1, x[3]=Re2, x[4]=Im2 ...), n 为偶数时 x[n-1] = Re(n/2)。
 * 计算交给 JTransforms。
 */
public class RealDoubleFFT {
	private final int n;
	private final DoubleFFT_1D fft;

	public RealDoubleFFT(int n) {
		this.n = n;
		fft = new DoubleFFT_1D(n);
	}

	public void ft(double[] x) {
		fft.realForward(x);
		// JTransforms 把 Re(n/2)（n 为奇数时是最后一个虚部）放在 x[1]，移到末尾
		if (n > 1) {
			double last = x[1];
			System.arraycopy(x, 2, x, 1, n - 2);
			x[n - 1] = last;
		}
	}
}
