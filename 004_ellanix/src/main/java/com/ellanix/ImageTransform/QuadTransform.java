/*
 * A PolyTransform that defaults to order 2, which has six terms, along with an identity factory
 * for that order.
 */
package com.ellanix.ImageTransform;

import java.io.Serializable;

public class QuadTransform extends PolyTransform implements Serializable, Cloneable {

	/**
	 * Term getIndex(1,1) is x0 and term getIndex(1,0) is x1, so output 0 equals x0 and output 1
	 * equals x1.
	 */
	public static QuadTransform getIdentity() {
		QuadTransform ret = new QuadTransform();
		ret.setCoefficient(0, getIndex(1,1), 1);
		ret.setCoefficient(1, getIndex(1,0), 1);
		return ret;
	}
	
    public Object clone() {
        return super.clone();
    }

    public QuadTransform() {
        super(2);
    }

    public QuadTransform(double[][] coefs) {
        super(2, coefs);
    }

    public QuadTransform(int order) {
        super(order);
    }

    public QuadTransform(int order, double[][] coefs) {
        super(2, coefs);
    }

    /**
     * Copies the first six coefficients, then throws if the source order exceeds 2.
     */
    public QuadTransform(PolyTransform copy) throws Exception {
        super(2, copy);
        if (copy.m_order > 2) {
            throw new Exception("PolyTransform must be of max order 2.");
        }
    }

}
