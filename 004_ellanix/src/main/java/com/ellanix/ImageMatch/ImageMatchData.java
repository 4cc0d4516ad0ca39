package com.ellanix.ImageMatch;

import com.ellanix.IRectangularImageRegion;
import com.ellanix.RectangularImageRegion;

/**
 * Used to prepare image data to be matched on.
 * This way, it can be converted to floats
 * one time and allow much faster matches
 */
public abstract class ImageMatchData extends RectangularImageRegion implements Cloneable
{
	/** the array of pixel values. CAN BE NULL IF THE IMAGE DATA ISN'T BEEN FETCHED YET */
	protected float[] floatData = null;
	
	/**
	 * ensureData always runs first, so subclasses must fill floatData there. The field itself is
	 * returned.
	 */
	public final float[] getData()
	{
		ensureData();
		return floatData;
		
	}
	
	protected abstract void ensureData();
	public abstract float getPixel(int x, int y);
	public abstract Object clone();
	/**
	 * FeaturePointFinder calls this on a clone to limit the data to the mask region.
	 */
	public abstract void cropTo(IRectangularImageRegion r);
	
	protected ImageMatchData(int c, int r, int w, int h) { super(c,r,w,h); }

	
}
