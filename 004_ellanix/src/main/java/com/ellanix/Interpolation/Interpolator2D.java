package com.ellanix.Interpolation;

/**
 * A value at any fractional position of a sampled 2-D picture.
 */
public interface Interpolator2D {
	float getValueAt(float x, float y);
}
