/*
 * Declares read access to a rectangular region of short pixel samples, either by coordinate or as
 * a whole array.
 */
package com.ellanix;

public interface IPixelProviderShort extends IRectangularImageRegion
	{
	public boolean contains			(int x, int y);
	public short getPixel			(int x, int y);
	public short getPixelNoCheck	(int i, int j);
	public short[] getDataCopy		();
	public short[] getData			();
	}
