package com.ellanix.ImageTransform;

import java.io.Serializable;
import java.text.DecimalFormat;

/**
 * Representation of 2D general polynomial transformation.
 * This class is for holding already calculated transforms.
 */
public class PolyTransform implements Cloneable, Serializable {
	/**
	 * Exponent tables shared by all instances: term t is x0^s_order0[t] * x1^s_order1[t]. Terms
	 * are grouped by total power, so for order 2 the sequence is 1, x1, x0, x1^2, x0*x1, x0^2.
	 * Lower orders form a prefix, so term indices agree between transforms of different order.
	 */
	protected static int[] s_order0;
	protected static int[] s_order1;
	static {
		// Precomputes terms up to order 4 (15 terms). Higher orders are added later by
		// ensureOrder.
		computePowers(4);
	}

	/**
	 * Number formatter used in calls to toString()
	 */
	protected static final DecimalFormat s_df = new DecimalFormat("##0.####");

	/**
	 * The transform coefficients, indexed by output coordinate and term.
	 */
	protected double[][] m_coef;

	/**
	 * The order of the transformation polynomial.
	 */
	protected int m_order;

	/**
	 * The number of terms that the polynomial contains.
	 */
	protected int m_numTerms;

	/**
	 * Allocator function; allocates array space for coefficients.
	 */
	private void allocateCoefs() {
		m_coef = new double[2][m_numTerms]; // 2-dim
	}

	/**
	 * Creates identity transformation of given order.
	 */
	public static PolyTransform getIdentity(int order) {
		PolyTransform ret = new PolyTransform(order);
		// Output 0 takes x0 (index 2) and output 1 takes x1 (index 1), which gives the identity.
		ret.setCoefficient(0, getIndex(1,1), 1);
		ret.setCoefficient(1, getIndex(1,0), 1);
		return ret;
	}

	/**
	 * Sets one of the coefficients of the transformation.
	 */
	public final void setCoefficient(int index, int term, double value) {
		m_coef[index][term] = value;
	}

	/**
	 * Gets One of the coefficients of the transformation.
	 */
	public final double getCoefficient(int index, int term) {
		// Terms beyond this transform's order read as zero, so a lower-order transform can be
		// queried with higher-order indices.
		if (term >= m_numTerms) return 0;
		return m_coef[index][term];
	}

	/**
	 * Computes one of the polynomial terms, given the term index.
	 * @param term the index of the term to compute.
	 * @param u    data point
	 * @return computed polynomial term value
	 */
	public static final double computeTerm(int term, double[] u) {
		int[] powers = getPowers(term);
		// Math.pow(0, 0) is 1, so the constant term stays 1 even at the origin.
		return Math.pow(u[0], powers[0]) * Math.pow(u[1], powers[1]);
	}

	public static final double computeTerm(int term, int[] u) {
		int[] powers = getPowers(term);
		return Math.pow(u[0], powers[0]) * Math.pow(u[1], powers[1]);
	}

	/**
	 * Applies the transformation to the provided coordinates.
	 * @param u input coordinates array
	 * @return transformed coordinates
	 */
	public final double[] transform(double[] u) {
		// calculate terms
		double[] terms = new double[m_numTerms];
		for (int i=0; i<m_numTerms; i++) {
			terms[i] = computeTerm(i, u);
		}
		// calculate coordinate transform with each coordinate
		double[] coord = new double[2];
		coord[1] = coord[0] = 0;
		for (int i=0; i<2; i++) {
			for (int t=0; t<m_numTerms; t++) {
				coord[i] += m_coef[i][t] * terms[t];
			}
		}
		return coord;
	}

	public final void transform(double[] u, double[] dst) {
		// calculate terms
		double[] terms = new double[m_numTerms];
		for (int i=0; i<m_numTerms; i++) {
			terms[i] = computeTerm(i, u);
		}
		// calculate coordinate transform with each coordinate
		dst[1] = dst[0] = 0;
		for (int i=0; i<2; i++) {
			for (int t=0; t<m_numTerms; t++) {
				dst[i] += m_coef[i][t] * terms[t];
			}
		}
	}

	/**
	 * Same as function above but offers different input parameter array type.
	 * @see PolyTransform#transform(double[])
	 */
	public final double[] transform(int[] u) {
		return transform(new double[]{u[0], u[1]});
	}

	public static final int[] getPowers(int term) {
		return new int[]{s_order0[term], s_order1[term]};
	}
	public static final int getTotalPower(int term) {
		return s_order0[term] + s_order1[term];
	}
	public static final synchronized void ensureOrder(int order) {
		// Rebuilding produces the same prefix, so indices already in use stay valid.
		if (s_order0.length < numTerms(order)) {
			computePowers(order);
		}
	}
	private static final synchronized void computePowers(int order) {
		int maxMono = numTerms(order);
		s_order0 = new int[maxMono];
		s_order1 = new int[maxMono];
		int index = 0;
		for (int totalOrder=0; totalOrder<=order; totalOrder++) {
			for (int i=0; i<=totalOrder; i++) {
				s_order0[index] = i;
				s_order1[index] = totalOrder - i;
				index++;
			}
		}
	}
	public static final int numTerms(int order) {
		return ((order+1)*(order+2))/2;
	}
	public static final int getIndex(int totalOrder, int x0power) {
		// Triangular offset of the total power plus the x0 exponent. For example, getIndex(2,1) =
		// 3 + 1 = 4, the x0*x1 term.
		return ((totalOrder*(totalOrder+1))>>1) + x0power;
	}

	/**
	 * Returns the transform for coordinates scaled by scaleRatio, s*T(x/s): each term of total
	 * power p is multiplied by scaleRatio^(1-p). With scaleRatio 2, constants double, linear terms
	 * stay the same and quadratic terms halve.
	 */
	public final PolyTransform getScaled(double scaleRatio) {
		PolyTransform outGoing = (PolyTransform)clone();
		double[] pows = new double[m_order + 1];
		for (int i=2; i<m_order; i++) {
			pows[i] = Math.pow(scaleRatio, i);
		}
		pows[0] = 1;
		pows[1] = scaleRatio;
		for (int i=0; i<outGoing.m_numTerms; i++) {
			int order = getTotalPower(i);
			int diff = 1 - order;
			if (diff != 0) {
				if (diff < 0) {
					for (int j=0; j<2; j++) {
						outGoing.m_coef[j][i] = (outGoing.m_coef[j][i]/pows[-diff]);
					}
				} else {
					for (int j=0; j<2; j++) {
						outGoing.m_coef[j][i] = (outGoing.m_coef[j][i]*pows[diff]);
					}
				}
			}
		}
		return outGoing;
	}

	/**
	 * Creator for object copy.
	 * @return copy of the current transformation object.
	 */
	public Object clone() {
		// Builds a fresh object of the same order and copies the coefficients, so the copy shares
		// no array with this one.
		PolyTransform ret = new PolyTransform(m_order);
		for (int i=0; i<2; i++) { // copy array
			for (int j=0; j<m_numTerms; j++) {
				ret.m_coef[i][j] = this.m_coef[i][j];
			}
		}
		return ret;
	}

	/**
	 * Returns human-readable representation of the transformation.
	 */
	public String toString() {
		StringBuffer ret = new StringBuffer();
		ret.append("Transform of order "+m_order);
		ret.append("\n");
		for (int dim=0; dim<2; dim++) {
			ret.append("u_");
			ret.append(dim);
			ret.append(" = ");
			for (int i=0; i<m_numTerms; i++) {
				int[] powers = getPowers(i);
				ret.append((float)m_coef[dim][i]);
				ret.append(" (x0)^");
				ret.append(powers[0]);
				ret.append(" (x1)^");
				ret.append(powers[1]);
				if (i != m_numTerms-1) {
					ret.append("  +  ");
				}
			}
			ret.append("\n");
		}
		return ret.toString();
	}

	/**
	 * Creates a blank polynomial transformation, where all coefficients are zero.
	 * @param order the order of the transformation.
	 */
	public PolyTransform(int order) {
		PolyTransform.ensureOrder(order);
		m_order = order;
		m_numTerms = numTerms(m_order);
		allocateCoefs();
	}

	/**
	 * Creates a polynomial of given order and assigns transformation coefficient values
	 * to the provided terms.
	 * @param order  the order of the polynomial.
	 * @param coefs  the array of transformation coefficients.
	 */
	public PolyTransform(int order, double[][] coefs) {
		this(order);
		// Copies only as many terms as coefs supplies, and missing higher terms stay zero.
		// coefs[1] must be at least as long as coefs[0].
		for (int i=0; i<m_numTerms; i++) {
			if (i<coefs[0].length) {
				for (int j=0; j<2; j++) {
					m_coef[j][i] = coefs[j][i];
				}
			}
			else {
				break; // input coefficients not of same or more order.
			}
		}
	}

	/**
	 * Creates a polynomial of given order and assigns transformation coefficient values
	 * to the provided terms.
	 * If the given transform is of higher order than the one passed in the constructor,
	 * only the coefficients for terms of the lower order will be taken.
	 * @param order  the order of the polynomial.
	 * @param orig   original transformation that coefficients will be based on.
	 */
	public PolyTransform(int order, PolyTransform orig) {
		this(order, orig.m_coef);
	}

}
