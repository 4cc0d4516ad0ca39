/*
 * Single-channel image of shorts over a rectangle with origin (col, row) and size w by h, stored
 * row-major so pixel (x, y) sits at (y-row)*w + (x-col). Integer reads and writes check the
 * rectangle, with reads outside returning 0. Fractional reads go through an interpolator that
 * setInterpolation builds on the current array. Transforms, blends, convolution and scaling
 * therefore read neighbours as zero at the edges and sample between pixels by interpolation. Those
 * operations return new objects, while cropTo, write and clear change this one in place.
 */
package com.ellanix;

import com.ellanix.ImageTransform.PointFloat;
import com.ellanix.ImageTransform.QuadTransform;
import com.ellanix.ImageTransform.QuadTransformable;
import com.ellanix.ImageTransform.Transform;
import com.ellanix.ImageTransform.Transformable;
import com.ellanix.Interpolation.BicubicSpline;
import com.ellanix.Interpolation.Interpolator2D;
import com.ellanix.Interpolation.ShortBilinear;

import java.awt.image.BufferedImage;
import java.awt.image.Kernel;

public class BasicPixelProviderShort extends RectangularImageRegion implements
		IPixelProviderShort, Transformable, BufferedImageSource,
		QuadTransformable {

	////////////////////////////////////////////////////////////////////////////
	// Instance Variables
	////////////////////////////////////////////////////////////////////////////

	protected short[] data;

	/**
	 * Null until setInterpolation runs; fractional getPixel, the transforms and getScaledImage
	 * depend on it.
	 */
	protected Interpolator2D interpolator;

	////////////////////////////////////////////////////////////////////////////
	// Operations on the data                                                 //
	////////////////////////////////////////////////////////////////////////////

	/**
	 * Return the data array directly.
	 */
	public final short[] getData() {
		return getActualData();
	}

	/**
	 * Alias for getData(), but indicates clearly that no extra copy is being
	 * made.
	 */
	public final short[] getActualData() {
		return data;
	}

	/**
	 * Make and return a copy of this channel's data.
	 */
	public final short[] getDataCopy() {
		return (short[]) data.clone();
	}

	////////////////////////////////////////////////////////////////////////////
	// Interpolation Methods
	////////////////////////////////////////////////////////////////////////////

	// 0 = bilinear, 1 = bicubic spline
	public final void setInterpolation(int type) {
		// The interpolator is built on the current array and size, so it must be rebuilt whenever
		// data, w or h change. An unknown type prints a message and keeps the previous
		// interpolator.
		switch (type) {
		case 0:
			interpolator = new ShortBilinear(data, w, h);
			break;
		case 1:
			interpolator = new BicubicSpline(data, w, h);
			break;
		default:
			System.err.println("Bad interpolation type: " + type);
		}
	}

	/**
	 * Applies the same type to each channel of a multi-channel set.
	 */
	public static final void setInterpolation(
			BasicPixelProviderShort[] bppsarray, int type) {
		for (int i = 0; i < bppsarray.length; i++) {
			bppsarray[i].setInterpolation(type);
		}
	}

	////////////////////////////////////////////////////////////////////////////
	// Access methods for the data, such as getPixel() setPixel(), and various
	// Operations
	////////////////////////////////////////////////////////////////////////////

	////////////////////////////////////////////////////////////////////////////
	// Required ImagePixelArray functions
	////////////////////////////////////////////////////////////////////////////

	/**
	 * Set the pixel at (x,y) to value. If out of bounds, return without
	 * touching the data.
	 */
	public final void setPixel(int x, int y, short value) {
		if (!contains(x, y)) {
			return;
		}

		// With col 10, row 20 and w 5, pixel (12, 21) maps to index 1*5 + 2 = 7.
		data[(y - row) * w + (x - col)] = value;
	}

	/**
	 * Set the pixel at (x,y) to value. (No bounds checking is done.)
	 */
	public final void setPixelNoCheck(int x, int y, short value) {
		data[(y - row) * w + (x - col)] = value;
	}

	/**
	 * Get the pixel at (x,y). If out of bounds, return 0.
	 */
	public final short getPixel(int x, int y) {
		if (!contains(x, y)) {
			return 0;
		}
		return data[(y - row) * w + (x - col)];
	}

	/**
	 * Get the pixel at (x,y). (No bounds checking is done.)
	 */
	public final short getPixelNoCheck(int x, int y) {
		return data[(y - row) * w + (x - col)];
	}

	/**
	 * Return an interpolated value of the pixel at the given fractional
	 * coordinate.
	 */
	public final short getPixel(float x, float y) {
		// The interpolator indexes the array from zero, so absolute coordinates are shifted by the
		// origin first.
		x -= col;
		y -= row;

		// Rounds the interpolated value to the nearest integer before narrowing it to short.
		return (short) Math.round(interpolator.getValueAt(x, y));

	}

	public final short getPixel(PointFloat p) {
		return getPixel(p.x, p.y);
	}

	////////////////////////////////////////////////////////////////////////////
	// Required Transformable functions //////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////

	public final Object getTransformed(Transform t) {

		// The output covers the transformed bounding rectangle of this region.
		Rectangle newRect = (Rectangle) (getRectangle().getTransformed(t));

		int newCol = newRect.getCol(), newRow = newRect.getRow(), newW = newRect
				.getW(), newH = newRect.getH();

		// Each destination pixel is mapped back into the source and sampled there, so every output
		// pixel gets a value and none is left unset.
		Transform inverse = (Transform) t.clone();
		inverse.invert();

		short[] transData = new short[newW * newH];

		PointFloat newCoord = new PointFloat(0, 0), oldCoord = new PointFloat(
				0, 0);

		for (int idx = 0, newy = 0; newy < newH; newy++) {
			newCoord.y = newRow + newy;

			for (int newx = 0; newx < newW; newx++, idx++) {
				newCoord.x = newCol + newx;

				inverse.transform(newCoord, oldCoord);

				transData[idx] = getPixel(oldCoord.x, oldCoord.y);
			}
		}

		return new BasicPixelProviderShort(transData, newCol, newRow, newW,
				newH);
	}

	/**
	 * Same inverse sampling as getTransformed, but uses the supplied inverse instead of inverting
	 * t.
	 */
	public final Object getQuadTransformed(QuadTransform t,
			QuadTransform inv_t) {

		Rectangle newRect = (Rectangle) (getRectangle().getQuadTransformed(t,
				inv_t));

		int newCol = newRect.getCol(), newRow = newRect.getRow(), newW = newRect
				.getW(), newH = newRect.getH();

		short[] transData = new short[newW * newH];

		double[] newCoord = { 0, 0 }, oldCoord = { 0, 0 };

		for (int idx = 0, newy = 0; newy < newH; newy++) {
			newCoord[1] = newRow + newy;

			for (int newx = 0; newx < newW; newx++, idx++) {
				newCoord[0] = newCol + newx;

				inv_t.transform(newCoord, oldCoord);

				transData[idx] = getPixel((float) (oldCoord[0]),
						(float) (oldCoord[1]));
			}
		}

		return new BasicPixelProviderShort(transData, newCol, newRow, newW,
				newH);
	}

	////////////////////////////////////////////////////////////////////////////
	// Blend operations
	////////////////////////////////////////////////////////////////////////////

	/**
	 * Compute a blend of ipps0 and ipps1 with interp as frac of ipps1, over the
	 * region covering both. For example, if you pass ipps0, ipps1, and a value
	 * of 0, the returned value should be indistinguishable from ipps0.
	 */
	public static final BasicPixelProviderShort blend(IPixelProviderShort ipps0,
			IPixelProviderShort ipps1, float interp) {

		// The result spans the union of both regions. For example, ipps0 at col 0 with w 10 and
		// ipps1 at col 5 with w 10 give newCol 0, and right edges 10 and 15 give newW 15.
		int newCol = (ipps0.getCol() < ipps1.getCol()) ? ipps0.getCol() : ipps1
				.getCol();
		int newRow = (ipps0.getRow() < ipps1.getRow()) ? ipps0.getRow() : ipps1
				.getRow();

		int newW = (ipps0.getCol() + ipps0.getW() > ipps1.getCol()
				+ ipps1.getW()) ? ipps0.getCol() + ipps0.getW() - newCol
				: ipps1.getCol() + ipps1.getW() - newCol;
		int newH = (ipps0.getRow() + ipps0.getH() > ipps1.getRow()
				+ ipps1.getH()) ? ipps0.getRow() + ipps0.getH() - newRow
				: ipps1.getRow() + ipps1.getH() - newRow;

		short[] theData = new short[newW * newH];

		float frac0 = 1 - interp, frac1 = interp;

		for (int idx = 0, y = newRow; y < newRow + newH; y++) {
			for (int x = newCol; x < newCol + newW; x++) {
				// Adding .5f rounds non-negative results to the nearest integer. For example,
				// interp 0.25 with values 100 and 200 gives 75 + 50 + 0.5 = 125.5, stored as 125.
				theData[idx++] = (short) (frac0 * ipps0.getPixel(x, y) + frac1
						* ipps1.getPixel(x, y) + .5f);
			}
		}

		return new BasicPixelProviderShort(theData, newCol, newRow, newW, newH);
	}

	public static final BasicPixelProviderShort blend(IPixelProviderShort a,
			IPixelProviderShort b, AlphaMaskShort alpha) {
		// Covers the union of a and b from the smaller start to the larger getMaxCol and
		// getMaxRow, plus one.
		int startCol = Math.min(a.getCol(), b.getCol());
		int startRow = Math.min(a.getRow(), b.getRow());

		int w = Math.max(a.getMaxCol(), b.getMaxCol()) - startCol + 1;
		int h = Math.max(a.getMaxRow(), b.getMaxRow()) - startRow + 1;

		short[] out = new short[w * h];

		for (int idx = 0, y = startRow; y < startRow + h; y++) {
			for (int x = startCol; x < startCol + w; x++) {
				// The mask gives a per-pixel weight of b, so 0 keeps a and 1 takes b.
				float frac = alpha.getAlpha(x, y);

				out[idx++] = (short) ((1 - frac) * (a.getPixel(x, y))
						+ frac * (b.getPixel(x, y)) + .5f);
			}
		}

		return new BasicPixelProviderShort(out, startCol, startRow, w, h);
	}

	////////////////////////////////////////////////////////////////////////////
	// Simple image processing functions, such as getRegion, convolution, etc.//
	////////////////////////////////////////////////////////////////////////////

	/**
	 * Get the results of a convolution as a new object.
	 */
	public final BasicPixelProviderShort convolve(Kernel k) {
		// For output (x, y), multiplies kernel entry (i, j) by pixel (x+i-kx, y+j-ky) and sums the
		// products. The row-major kernel data is read in the same order as i and j. The kernel is
		// not flipped, and the result covers the same rectangle as the source.
		float[] kernData = k.getKernelData(null);

		int kw = k.getWidth();
		int kh = k.getHeight();

		int kx = k.getXOrigin();
		int ky = k.getYOrigin();

		int kIdx;

		short[] newData = new short[w * h];
		float val;

		for (int oi = 0, y = row; y < row + h; y++) {
			for (int x = col; x < col + w; x++, oi++) {
				kIdx = 0;
				val = 0;

				for (int sy, j = 0; j < kh; j++) {
					sy = j - ky;
					for (int i = 0; i < kw; i++) {
						// The bounds-checked read makes neighbours outside the region count as
						// zero near the edges.
						val += kernData[kIdx++]
								* getPixel(x + i - kx, y + sy);
					}
				}
				// Rounds to nearest for non-negative sums before narrowing to short.
				newData[oi] = (short) (val + .5f);
			}
		}

		return new BasicPixelProviderShort(newData, col, row, w, h);
	}

	public final BasicPixelProviderShort getRegion(int startCol, int startRow,
			int w, int h) {
		// Copies through bounds-checked reads and writes, so parts of the requested rectangle
		// outside this region stay zero.
		BasicPixelProviderShort newppa = new BasicPixelProviderShort(startCol,
				startRow, w, h);

		for (int x = startCol; x < startCol + w; x++) {
			for (int y = startRow; y < startRow + h; y++) {
				newppa.setPixel(x, y, getPixel(x, y));
			}
		}

		return newppa;
	}

	////////////////////////////////////////////////////////////////////////////
	// Variables/Methods for creating/storing a BufferedImage for this data
	////////////////////////////////////////////////////////////////////////////

	// convenience value for the maximum value the datatype will hold.
	public float maxValue = 1023.0f;

	/**
	 * Produces an opaque grey image, putting the same 8-bit value in red, green and blue.
	 */
	public final BufferedImage getBufferedImage() {
		final BufferedImage theImage = new BufferedImage(w, h,
				BufferedImage.TYPE_INT_ARGB);

		final int[] rgbdata = new int[w * h];

		for (int i = 0; i < rgbdata.length; i++) {
			// Scales to 0..255 with rounding. For example, with maxValue 1023, a stored 512 gives
			// 127.6 + 0.5, which becomes 128. The mask keeps the low 8 bits.
			int eightbit = ((int) (255f * data[i] / maxValue + .5f)) & 0xFF;
			rgbdata[i] = (0xFF << 24) | (eightbit << 16) | (eightbit << 8)
					| eightbit;
		}

		theImage.setRGB(0, 0, w, h, rgbdata, 0, w);

		return theImage;
	}

	////////////////////////////////////////////////////////////////////////////
	// Methods for returning a scaled image of this data. Useful for generating//
	// thumbnails, quick screen redraws, etc. //
	////////////////////////////////////////////////////////////////////////////

	public BasicPixelProviderShort getScaledImage(int scale) {
		// Multiplies the origin and size by scale; each new pixel samples the source at its
		// coordinate divided by scale. For example, with scale 2, new pixel (3, 0) reads the
		// source at (1.5, 0) through the interpolator.
		int newStartCol = scale * col;
		int newStartRow = scale * row;

		int newW = scale * w;
		int newH = scale * h;

		short[] newData = new short[newW * newH];

		for (int pidx = 0, ynew = newStartRow; ynew < newStartRow + newH; ynew++) {
			float yold = ((float) ynew) / ((float) scale);
			for (int xnew = newStartCol; xnew < newStartCol + newW; xnew++, pidx++) {
				newData[pidx] = getPixel((float) xnew / (float) scale, yold);
			}
		}

		return new BasicPixelProviderShort(newData, newStartCol, newStartRow,
				newW, newH);
	}

	////////////////////////////////////////////////////////////////////////////
	// Write/Clear Methods
	////////////////////////////////////////////////////////////////////////////

	public void write(IPixelProviderShort ipps) {
		int startCol = ipps.getCol();
		int endCol = ipps.getCol() + ipps.getW() - 1;
		int startRow = ipps.getRow();
		int endRow = ipps.getRow() + ipps.getH() - 1;

		// Clips ipps's rectangle to this one, so only the overlap is copied and the rest of this
		// image is left unchanged.
		if (startCol < col)
			startCol = col;
		if (startRow < row)
			startRow = row;
		if (endCol > col + w - 1)
			endCol = col + w - 1;
		if (endRow > row + h - 1)
			endRow = row + h - 1;

		for (int x = startCol; x <= endCol; x++) {
			for (int y = startRow; y <= endRow; y++) {
				this.setPixel(x, y, ipps.getPixel(x, y));
			}
		}
	}

	public final void clear() {
		for (int i = 0; i < data.length; i++) {
			data[i] = 0;
		}
	}

	// /////////////////////////////////////////////////////////////////////////
	// Cropping Methods //
	// /////////////////////////////////////////////////////////////////////////

	public final void cropTo(IRectangularImageRegion r) {
		cropTo(r.getCol(), r.getRow(), r.getW(), r.getH());
	}

	public final void cropTo(int newCol, int newRow, int newW, int newH) {
		// The new rectangle may extend beyond the old one; those pixels read as 0.
		short[] newdata = new short[newW * newH];

		for (int idx = 0, y = 0; y < newH; y++) {
			for (int x = 0; x < newW; x++) {
				newdata[idx++] = getPixel(newCol + x, newRow + y);
			}
		}

		col = newCol;
		row = newRow;
		w = newW;
		h = newH;
		data = newdata;
		// The old interpolator refers to the replaced array and size, so one of the same kind is
		// rebuilt on the new data.
		if (interpolator != null)
			setInterpolation(interpolator instanceof BicubicSpline ? 1 : 0);
	}

	// /////////////////////////////////////////////////////////////////////////
	// General getTranslated method //
	// /////////////////////////////////////////////////////////////////////////

	public final BasicPixelProviderShort getTranslated(int xoff, int yoff) {
		// The copy gets its own data array but no interpolator; only its origin moves, not its
		// pixels.
		BasicPixelProviderShort retval = new BasicPixelProviderShort(this);

		retval.col += xoff;
		retval.row += yoff;

		return retval;
	}

	public final BasicPixelProviderShort getTranslatedToOrigin() {
		// Moves the origin to (0, 0) while keeping the size and pixel values.
		return getTranslated(-col, -row);
	}

	// /////////////////////////////////////////////////////////////////////////
	// Array Conversion Method //
	// /////////////////////////////////////////////////////////////////////////

	public static final BasicPixelProviderShort[] convert(IPixelProviderShort[] ppas) {
		// Each element is copied through the copy constructor, so the result does not share arrays
		// with the inputs.
		BasicPixelProviderShort[] bppsa = new BasicPixelProviderShort[ppas.length];

		for (int idx = 0; idx < bppsa.length; idx++) {
			bppsa[idx] = new BasicPixelProviderShort(ppas[idx]);
		}

		return bppsa;
	}

	////////////////////////////////////////////////////////////////////////////
	// Constructor
	////////////////////////////////////////////////////////////////////////////

	public BasicPixelProviderShort(int startCol, int startRow, int w, int h) {
		super(startCol, startRow, w, h);

		// New arrays start at zero.
		data = new short[w * h];
	}

	public BasicPixelProviderShort(short[] imgdata, int startCol, int startRow,
			int w, int h) {
		super(startCol, startRow, w, h);

		// Keeps the given array as is, so later changes through either reference affect both.
		this.data = imgdata;
	}

	public BasicPixelProviderShort(IPixelProviderShort ppa) {
		super(ppa.getCol(), ppa.getRow(), ppa.getW(), ppa.getH());

		// Takes its pixels from the source's getDataCopy.
		this.data = ppa.getDataCopy();
	}
}
