package com.ellanix;

public class RGBCineonHeader extends CineonHeader
	{
	private int width;
	private int height;

	public int getWidth()	{ return width; }
	public int getHeight()	{ return height; }

	public RGBCineonHeader(int width, int height)
		{
		this(0, 0, width, height);
		}

	public RGBCineonHeader(int x, int y, int width, int height)
		{
		this.width = width;
		this.height = height;

		setImageOrientation((byte)0);
		setNumChannels((byte)3);
		setDataInterleave((byte)0);
		setDataPacking((byte)5);
		setOffsetX(x);
		setOffsetY(y);

		for(int ch=0; ch<3; ++ch)
			{
			CineonChannelSpecifier cs = new CineonChannelSpecifier();
			cs.setDesignator0((byte)0); // 0=universal
			switch(ch)
				{
				case 0:	cs.setDesignator1((byte)1); break; // 1 R
				case 1:	cs.setDesignator1((byte)2); break; // 2 G
				case 2:	cs.setDesignator1((byte)3); break; // 3 B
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
