package com.ellanix;

import java.util.Random;
import java.util.Vector;

/**
 * This class is abstracted from the implementation of the underlying pixel
 * storage.
 */
public abstract class AlphaMask extends RectangularImageRegion {

	public static final float DEFAULT_WHITE_THRESHOLD = .05f;

	// used to cache white points so we only have to compute them once unless
	// there has been a bitmask operation on the underlying data structure.
	protected int[][] whitePoints = null;

	// used to determine whether a point has overlap by thresholding it.
	protected float whiteThreshold = DEFAULT_WHITE_THRESHOLD;

	protected Random rnd = new Random();

	////////////////////////////////////////////////////////////////////////////
	// Abstract Methods                                                       //
	////////////////////////////////////////////////////////////////////////////

	// return a value 0-1.
	public abstract float getAlpha(int col, int row);

	public abstract float[] getAlpha();

	////////////////////////////////////////////////////////////////////////////
	// Operations on the data                                    //
	////////////////////////////////////////////////////////////////////////////

	public void setWhiteThreshold(float whiteThreshold) {
		this.whiteThreshold = whiteThreshold;
		// This only rebuilds a cache that already exists. If none has been built, the new
		// threshold applies on the next lazy calculation.
		if (whitePoints != null)
			calculateWhitePoints();
	}

	public float getWhiteThreshold() {
		return whiteThreshold;
	}

	protected void ensureWhitePoints() {
		if (whitePoints == null) {
			calculateWhitePoints();
		}
	}

	protected void calculateWhitePoints() {
		Vector pointVector = new Vector();

		// The loops run in absolute image coordinates from this.col and this.row, because getAlpha
		// takes absolute positions.
		for (int col = this.col; col < this.col + w; col++) {
			for (int row = this.row; row < this.row + h; row++) {
				// Strictly greater, so a pixel exactly at the threshold is not a white point.
				if (getAlpha(col, row) > whiteThreshold) {
					pointVector.addElement(new int[] { col, row });
				}
			}
		}
		
		System.out.println("Mask contains " + pointVector.size() + " points.");

		whitePoints = new int[pointVector.size()][];
		pointVector.copyInto(whitePoints);
	}

	public int[] getRandomWhitePoint() {
		ensureWhitePoints();

		// If no pixel passes the threshold the cache is empty, and nextInt(0) throws
		// IllegalArgumentException.
		int randidx = rnd.nextInt(whitePoints.length);

		// Returns the cached {col, row} array itself, so writing into it changes the cache.
		return whitePoints[randidx];
	}

	/**
	 * To be called whenever operations that would effect the white points are
	 * done.
	 */
	protected void invalidateWhitePoints() {
		whitePoints = null;
	}

	protected AlphaMask(int col, int row, int w, int h) {
		super(col, row, w, h);
	}

}
