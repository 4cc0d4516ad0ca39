package com.ellanix.Interpolation;

/**
 * Bicubic spline interpolation over row-major short data (data[y*w + x]):
 * the Catmull-Rom spline, a cubic through the samples over the 4x4
 * neighbourhood, in x and then in y. Samples outside the data read as 0.
 */
public class BicubicSpline extends ShortBilinear {

	public BicubicSpline(short[] data, int w, int h) {
		super(data, w, h);
	}

	public float getValueAt(float x, float y) {
		int x0 = (int) Math.floor(x), y0 = (int) Math.floor(y);
		float tx = x - x0, ty = y - y0;

		// Catmull-Rom weights for the samples at -1, 0, 1, 2
		float[] wx = {
				((-tx + 2) * tx - 1) * tx / 2,
				((3 * tx - 5) * tx * tx + 2) / 2,
				((-3 * tx + 4) * tx + 1) * tx / 2,
				(tx - 1) * tx * tx / 2 };
		float[] wy = {
				((-ty + 2) * ty - 1) * ty / 2,
				((3 * ty - 5) * ty * ty + 2) / 2,
				((-3 * ty + 4) * ty + 1) * ty / 2,
				(ty - 1) * ty * ty / 2 };

		float v = 0;
		for (int j = 0; j < 4; j++) {
			float row = 0;
			for (int i = 0; i < 4; i++)
				row += wx[i] * get(x0 - 1 + i, y0 - 1 + j);
			v += wy[j] * row;
		}
		return v;
	}
}
