/*
 * A QuadTransform fixed at order 1, meaning linear or affine.
 */
package com.ellanix.ImageTransform;

import java.io.Serializable;

public class LinTransform extends QuadTransform implements Serializable, Cloneable {
	public Object clone() {
		return super.clone();
	}
	public LinTransform() {
		super(1); // Linear
	}
	public LinTransform(double[][] c) {
		super(1, c);
	}
	/**
	 * Accepts only an order-1 PolyTransform and shares its coefficient array instead of copying
	 * it.
	 */
	public LinTransform(PolyTransform t) throws Exception {
		super(1); 
		if (t.m_order != 1) {
			throw new Exception("PolyTransform must be of order 1.");
		}
		m_coef = t.m_coef;
	}
}
