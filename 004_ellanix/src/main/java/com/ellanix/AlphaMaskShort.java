/*
 * Wraps a single-channel short pixel provider as an alpha mask, dividing each stored value by
 * maxValue to give the fraction that AlphaMask and the blend code read. The transform methods
 * convert the provider to a BasicPixelProviderShort when it is not one already, keep that
 * converted provider as this mask's own, and build a new mask from the transformed pixels with the
 * same maxValue. loadCineonMask reads the green channel of a Cineon file. It can optionally crop,
 * binarize, blur and scale that channel, then crops the result tightly around its nonzero pixels.
 */
package com.ellanix;

import com.ellanix.ImageTransform.CircleBlur;
import com.ellanix.ImageTransform.ConeBlur;
import com.ellanix.ImageTransform.QuadTransform;
import com.ellanix.ImageTransform.QuadTransformable;
import com.ellanix.ImageTransform.Transform;
import com.ellanix.ImageTransform.Transformable;

public class AlphaMaskShort extends AlphaMask implements Transformable,
		QuadTransformable {

	/**
	 * Source of every alpha value; the transform methods may replace it with a converted copy.
	 */
	private IPixelProviderShort pixels;
	/**
	 * Divisor that maps stored values to alpha, e.g. a stored 512 gives 512 / 1023, about 0.5.
	 */
	private float maxValue = 1023.0f;

	public final IPixelProviderShort getPixels() {
		return pixels;
	}

	public final float getAlpha(int col, int row) {
		return pixels.getPixel(col, row) / maxValue;
	}

	public final float[] getAlpha() {
		short[] data = pixels.getData();
		float[] ret = new float[data.length];

		for (int i = 0; i < ret.length; i++) {
			ret[i] = data[i] / maxValue;
		}

		return ret;
	}

	public final float getMaxValue() {
		return maxValue;
	}

	////////////////////////////////////////////////////////////////////////////
	// Required Transformable functions //////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////

	private int interpType = DEFAULT_INTERP_TYPE;

	/**
	 * The replaced field means later calls reuse the converted provider instead of copying again;
	 * the interpolation is set because the converted provider samples fractional coordinates
	 * through it.
	 */
	public final Object getTransformed(Transform t) {
		BasicPixelProviderShort bpps = null;

		if (!(pixels instanceof BasicPixelProviderShort)) {
			bpps = new BasicPixelProviderShort(pixels);
			pixels = bpps;
			bpps.setInterpolation(interpType);
		} else {
			bpps = (BasicPixelProviderShort) pixels;
		}

		return new AlphaMaskShort((BasicPixelProviderShort) bpps
				.getTransformed(t), maxValue);
	}

	public final Object getQuadTransformed(QuadTransform t, QuadTransform inv_t) {
		BasicPixelProviderShort bpps = null;

		if (!(pixels instanceof BasicPixelProviderShort)) {
			bpps = new BasicPixelProviderShort(pixels);
			pixels = bpps;
			bpps.setInterpolation(interpType);
		} else {
			bpps = (BasicPixelProviderShort) pixels;
		}

		return new AlphaMaskShort((BasicPixelProviderShort) bpps
				.getQuadTransformed(t, inv_t), maxValue);
	}

	////////////////////////////////////////////////////////////////////////////
	// Functions for setting the interpolation method to use
	////////////////////////////////////////////////////////////////////////////

	// 0 = bilinear
	public static final int DEFAULT_INTERP_TYPE = 0;

	/**
	 * The type is stored so a later conversion in the transform methods uses it, and is passed on
	 * at once when the provider already supports it.
	 */
	public void setInterpolation(int type) {
		interpType = type;
		if (pixels instanceof BasicPixelProviderShort)
			((BasicPixelProviderShort) pixels).setInterpolation(type);
	}

	public static final AlphaMaskShort loadCineonMask(String fn,
			IRectangularImageRegion extent, int blur, float scale, int circleBlur)
			throws Exception {
		Cineon cin = new Cineon(fn, true);

		BasicPixelProviderShort bpps;
		// close runs in finally so the file is released even when the read throws.
		try {
			bpps = cin.readRectGreen(cin.getOffsetX(), cin
					.getOffsetY(), cin.getWidth(), cin.getHeight());
		} finally {
			cin.close();
		}

		// Every positive value becomes the provider's maxValue, leaving only zero and full values
		// inside the extent.
		if (extent != null) {
			// only keep 1's & 0's (for processing precise masks w/ edges)
			bpps.cropTo(extent);
			short[] data = bpps.getActualData();
			short max = (short) bpps.maxValue;
			for (int i = 0; i < data.length; i++) {
				if (data[i] > 0)
					data[i] = max;
			}
			
			// A kernel width of 2*circleBlur+1 is always odd, e.g. 7 for circleBlur 3. The result
			// is forced back to the same two levels.
			if(circleBlur != 0) {
				bpps = bpps.convolve(CircleBlur.getCircleBlur(2*circleBlur+1).getKernel());
				data = bpps.getActualData();
				max = (short) bpps.maxValue;
				for (int i = 0; i < data.length; i++) {
					if (data[i] > 0)
						data[i] = max;
				}
			}

			if (blur != 0) {
				bpps = bpps.convolve(ConeBlur.getConeBlur(blur).getKernel());
			}
			
			// The offset (1-scale)*cm keeps the center of mass fixed under p -> scale*p + offset.
			// For example, scale 0.5 and cm x 100 give dx 50, and 0.5*100 + 50 = 100.
			if(scale != 1) {
				float[] cm = getCM(bpps);
				
				Transform t = new Transform();
				t.setDx((1-scale)*cm[0]);
				t.setDy((1-scale)*cm[1]);
				double[][] m = {{scale, 0},{0, scale}};
				t.setM(m);
				// bilinear interpolation
				bpps.setInterpolation(0);
				bpps = (BasicPixelProviderShort) bpps.getTransformed(t);
			}
		}

		// Resize the array so it is tightly bounded around the alpha mask.
		int minCol = Integer.MAX_VALUE;
		int maxCol = Integer.MIN_VALUE;
		int minRow = Integer.MAX_VALUE;
		int maxRow = Integer.MIN_VALUE;

		int upperlx = bpps.getCol();
		int upperly = bpps.getRow();
		int w = bpps.getW();
		int h = bpps.getH();

		short[] data = bpps.getData();

		// idx advances once per x inside each row, matching the row-major layout of data, so
		// data[idx] is the pixel at (x, y).
		for (int idx = 0, y = upperly; y < upperly + h; y++) {
			for (int x = upperlx; x < upperlx + w; x++, idx++) {
				if (data[idx] != 0) {
					if (x > maxCol)
						maxCol = x;
					if (x < minCol)
						minCol = x;
					if (y > maxRow)
						maxRow = y;
					if (y < minRow)
						minRow = y;
				}
			}
		}

		int offsetCol = minCol;
		int offsetRow = minRow;

		int croppedWidth = maxCol - minCol + 1;
		int croppedHeight = maxRow - minRow + 1;

		System.out.println("Mask origin at (" + offsetCol + ", " + offsetRow
				+ ")");
		System.out.println("Cropping mask to size: " + croppedWidth + "x"
				+ croppedHeight);

		// The crop keeps minCol..maxCol inclusive, hence the +1 in the sizes above; cropTo also
		// rebuilds the interpolator if one is set.
		bpps.cropTo(offsetCol, offsetRow, croppedWidth, croppedHeight);

		return new AlphaMaskShort(bpps, bpps.maxValue);
	}
	
	/**
	 * Weights each absolute pixel coordinate by its value and divides by the summed values, giving
	 * the value-weighted mean column and row; the sums are kept in longs.
	 */
	private static final float[] getCM(BasicPixelProviderShort bpps) {
		long[] cm = {0, 0};
		long total=0;
		
		int col = bpps.getCol(), row = bpps.getRow();
		
		for(int x=0; x<bpps.getW(); x++) {
			for(int y=0; y<bpps.getH(); y++) {
				short pixel= bpps.getPixel(col+x, row+y);
				cm[0] += (col+x)*pixel;
				cm[1] += (row+y)*pixel;
				total += pixel;
			}
		}
		
		float[] ret = new float[2];
		
		for(int i=0; i<2; i++) {
			ret[i] = ((float) cm[i])/total;
		}
		
		return ret;
	}

	public AlphaMaskShort(IPixelProviderShort pixels) {
		super(pixels.getCol(), pixels.getRow(), pixels.getW(), pixels.getH());
		this.pixels = pixels;
	}

	public AlphaMaskShort(IPixelProviderShort pixels, float maxValue) {
		this(pixels);
		this.maxValue = maxValue;
	}

}
