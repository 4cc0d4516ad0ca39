/*
 * Declares the position and size accessors of an integer-aligned rectangular image region.
 */
package com.ellanix;

public interface IRectangularImageRegion
	{
	public int getRow();
	public int getCol();
	public int getW();
	public int getH();
	public int getMaxCol();
	public int getMaxRow();
	public boolean contains(int x, int y);
	}
