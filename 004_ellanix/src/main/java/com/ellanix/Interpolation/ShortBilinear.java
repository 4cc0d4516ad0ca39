package com.ellanix.Interpolation;

/**
 * Bilinear interpolation over row-major short data (data[y*w + x]).
 * Samples outside the data read as 0.
 */
public class ShortBilinear implements Interpolator2D {

	private short[] m_data;
	private int m_w, m_h;

	public ShortBilinear(short[] data, int w, int h) {
		m_data = data;
		m_w = w;
		m_h = h;
	}

	protected float get(int x, int y) {
		if (x < 0 || y < 0 || x >= m_w || y >= m_h)
			return 0;
		return m_data[y * m_w + x];
	}

	public float getValueAt(float x, float y) {
		int x0 = (int) Math.floor(x), y0 = (int) Math.floor(y);
		float fx = x - x0, fy = y - y0;

		return (1 - fy) * ((1 - fx) * get(x0, y0) + fx * get(x0 + 1, y0))
				+ fy * ((1 - fx) * get(x0, y0 + 1) + fx * get(x0 + 1, y0 + 1));
	}
}
