/*
 * Builds a Cineon header for a three-channel, 10-bit, pixel-interleaved RGB image of a given size,
 * optionally placed at an (x, y) offset.
 */
package com.ellanix;

public class RGBCineonHeader extends CineonHeader
	{
	private int width;
	private int height;

	public int getWidth()	{ return width; }
	public int getHeight()	{ return height; }

	public RGBCineonHeader(int width, int height)
		{
		// Places the image at offset (0, 0).
		this(0, 0, width, height);
		}

	public RGBCineonHeader(int x, int y, int width, int height)
		{
		this.width = width;
		this.height = height;

		setImageOrientation(ORIENT_LEFT_TOP);
		setNumChannels((byte)3);
		setDataInterleave(INTERLEAVE_PIXEL);
		setDataPacking(PACK_S_LEFT_32);
		setOffsetX(x);
		setOffsetY(y);

		// Every channel gets the same size and the data range 0 to 1023, the largest 10-bit value
		// (2^10 - 1). Only the designator differs: channel 0 is red, 1 green and 2 blue.
		for(int ch=0; ch<3; ++ch)
			{
			CineonChannelSpecifier cs = new CineonChannelSpecifier();
			cs.setDesignator0(CineonChannelSpecifier.DESIGNATOR_UNIVERSAL);
			switch(ch)
				{
				case 0:	cs.setDesignator1(CineonChannelSpecifier.DESIGNATOR_RED_PRINT); break;
				case 1:	cs.setDesignator1(CineonChannelSpecifier.DESIGNATOR_GREEN_PRINT); break;
				case 2:	cs.setDesignator1(CineonChannelSpecifier.DESIGNATOR_BLUE_PRINT); break;
				}
			cs.setBitsPerPixel((byte)10);
			cs.setPixelsPerLine(width);
			cs.setLinesPerImage(height);
			cs.setMinDataValue(0.0f);
			cs.setMinQuantity(0.0f);
			cs.setMaxDataValue(1023.0f);
			cs.setMaxQuantity(2.0f);

			setChannelSpecifier(ch, cs);
			}
		}
	}
