/*
 * Wraps one BasicPixelProviderShort per channel and applies each image operation to every channel
 * in turn, so region, crop, translate, convolve, scale and blend results are again multi-channel
 * images. Geometry is read from channel 0, and the inherited rectangle is initialized from it, so
 * all channels are expected to share one position and size. Geometric transforms first compute the
 * destination bounds, then fill them by mapping each destination pixel back through an inverse
 * mapping and sampling every source channel there. getBufferedImage converts the result to 8-bit
 * ARGB.
 */
package com.ellanix;

import com.ellanix.ImageTransform.PointFloat;
import com.ellanix.ImageTransform.QuadTransform;
import com.ellanix.ImageTransform.QuadTransformable;
import com.ellanix.ImageTransform.Transform;
import com.ellanix.ImageTransform.Transformable;

import java.awt.image.BufferedImage;
import java.awt.image.Kernel;

public class MultiPixelProviderShort  extends RectangularImageRegion implements BufferedImageSource, Transformable, QuadTransformable
	{
	/**
	 * Channel order matters: getBufferedImage treats indices 0 to 2 as red, green and blue, and
	 * index 3, if present, as alpha.
	 */
	public BasicPixelProviderShort[] pps;

	public void setInterpolation(int interpolation)
		{
		for(int i=0; i<pps.length; ++i)
			pps[i].setInterpolation(interpolation);
		}
	
	public final MultiPixelProviderShort getRegion(int col, int row, int w, int h)
		{
		BasicPixelProviderShort[] newPPS = new BasicPixelProviderShort[pps.length];
	
		for(int i=0; i<pps.length; ++i)
			newPPS[i] = pps[i].getRegion(col, row, w, h);

		return new MultiPixelProviderShort(newPPS);
		}
	
	// --- Transformable ------------------------------------------------------------------------------------------------

	public final Object getTransformed(Transform transform)
		{
		// The destination bounds are channel 0's rectangle mapped forward through transform; the
		// loops below fill exactly w by h pixels starting at (col, row).
		Rectangle rect	= (Rectangle)pps[0].getRectangle().getTransformed(transform);
		int	col			= rect.getCol();
		int	row			= rect.getRow();
		int w			= rect.getW();
		int	h			= rect.getH();
	
		// A clone is inverted so the caller's transform is left unchanged.
		Transform invXform = (Transform)transform.clone();
		invXform.invert();
	
		short[][] data = new short[pps.length][];
		for(int i=0; i<pps.length; ++i)
			data[i] = new short[w * h];
	
		// i runs row-major over the destination buffer, so pixel (x, y) lands at index y * w + x.
		int i=0;
		PointFloat pDest = new PointFloat(0,0);
		PointFloat pSrc  = new PointFloat(0,0);
	
		for(int y=0; y<h; ++y)
			{
			pDest.y	= (float)(row+y);
			
			for(int x=0; x<w; ++x)
				{
				pDest.x	= (float)(col+x);
				// Backward mapping asks where each destination pixel came from, so every
				// destination pixel receives a value and none are left empty.
				invXform.transform(pDest, pSrc);

				for(int j=0; j<pps.length; ++j)
					{
					data[j][i] = pps[j].getPixel(pSrc.x, pSrc.y);
					}

				++i;
				}
			}
	
		BasicPixelProviderShort[] newPPS = new BasicPixelProviderShort[pps.length];
		for(int p=0; p<pps.length; ++p)
			newPPS[p] = new BasicPixelProviderShort(data[p], col, row, w, h);
		return new MultiPixelProviderShort(newPPS);
		}
	
	/**
	 * tf is used only for the bounding rectangle and inv only for sampling, so the two must be
	 * inverses of each other for the pixels to match their bounds.
	 */
	public final Object getQuadTransformed(QuadTransform tf, QuadTransform inv)
		{
		Rectangle rect1	= pps[0].getRectangle();
		Rectangle rect	= (Rectangle)rect1.getQuadTransformed(tf, inv);
		int	col			= rect.getCol();
		int	row			= rect.getRow();
		int w			= rect.getW();
		int	h			= rect.getH();
	
		short[][] data = new short[pps.length][];
		for(int i=0; i<pps.length; ++i)
			data[i] = new short[w * h];
	
		int i=0;
		double pDest[] = new double[2];
		double pSrc[]  = new double[2];
	
		for(int y=0; y<h; ++y)
			{
			pDest[1] = (double)(row+y);
			
			for(int x=0; x<w; ++x)
				{
				pDest[0] = (double)(col+x);
				inv.transform(pDest, pSrc);

				for(int j=0; j<pps.length; ++j)
					{
					data[j][i] = pps[j].getPixel((float)pSrc[0], (float)pSrc[1]);
					}

				++i;
				}
			}
	
		BasicPixelProviderShort[] newPPS = new BasicPixelProviderShort[pps.length];
		for(int p=0; p<pps.length; ++p)
			newPPS[p] = new BasicPixelProviderShort(data[p], col, row, w, h);
		return new MultiPixelProviderShort(newPPS);
		}
	
	public final MultiPixelProviderShort convolve(Kernel k)
		{
		BasicPixelProviderShort[] newPPS = new BasicPixelProviderShort[pps.length];
		for(int i=0; i<pps.length; ++i)
			newPPS[i] = pps[i].convolve(k);
		return new MultiPixelProviderShort(newPPS);
		}

	/**
	 * The channel count comes from p0; p1 must have at least as many channels or the array
	 * indexing throws.
	 */
	public static final MultiPixelProviderShort blend(MultiPixelProviderShort p0, MultiPixelProviderShort p1, float f)
		{
		BasicPixelProviderShort[] newPPS = new BasicPixelProviderShort[p0.pps.length];
		for(int i=0; i<newPPS.length; ++i)
			newPPS[i] = BasicPixelProviderShort.blend(p0.pps[i], p1.pps[i], f);
		return new MultiPixelProviderShort(newPPS);
		}
	
	public static final MultiPixelProviderShort blend(MultiPixelProviderShort p0, MultiPixelProviderShort p1, AlphaMaskShort alpha)
		{
		BasicPixelProviderShort[] newPPS = new BasicPixelProviderShort[p0.pps.length];
		for(int i=0; i<newPPS.length; ++i)
			newPPS[i] = BasicPixelProviderShort.blend(p0.pps[i], p1.pps[i], alpha);
		return new MultiPixelProviderShort(newPPS);
		}

	// --- BufferedImageSource ---------------------------------------------------------------------------------------------------

	public final BufferedImage getBufferedImage()
		{
		int w = pps[0].getW();
		int h = pps[0].getH();
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);

		int[] argb = new int[w * h];
			
		// Without a fourth channel the image is fully opaque (alpha 0xFF); missing colour channels
		// below produce 0.
		short[] alphaData = null;
		float alphaMax = 0f;
		if(pps.length >= 4)
			{
			alphaData = pps[3].getData();
			alphaMax = pps[3].maxValue;
			}
		short[][] colorData = new short[3][];
		float[]  colorMax = new float[3];
		for(int c=0; c<3; ++c)
			if(pps.length > c)
				{
				colorData[c] = pps[c].getData();
				colorMax[c]  = pps[c].maxValue;
				}
			else
				colorData[c] = null;
			
		for(int i=0; i<argb.length; ++i)
			{
			int pixel = 0;
			if(alphaData == null)
				pixel |= 0xFF;
			else
				pixel |= getBytePixelValue(alphaData[i], alphaMax);
			
			for(int c=0; c<3; ++c)
				{
				int cc = 0;
				if(colorData[c] != null)
					cc = getBytePixelValue(colorData[c][i], colorMax[c]);
				// Alpha enters the low byte first and each shift moves it up, so alpha 0xFF with
				// red 0x10, green 0x20 and blue 0x30 packs to 0xFF102030.
				pixel = (pixel << 8) | (cc & 0xFF);
				}
			
			argb[i] = pixel;
			}
		
		img.setRGB(0, 0, w, h, argb, 0, w);

		return img;
		}
	
	/**
	 * Scales a sample to 0..255 relative to the channel's maxValue and rounds: 512 with max 1023
	 * gives 255 * 512 / 1023 = 127.6, plus 0.5, truncated to 128.
	 */
	private final int getBytePixelValue(short sampleVal, float max)
		{
		return (int)((255f * (float)sampleVal / max) + 0.5f);
		}
	// --- Other ------------------------------------------------------------------------------------------------------------
	
	public final short[] getPixel(int x, int y)
		{
		// Returns one sample per channel, in channel order.
		short[] ret = new short[pps.length];
		for(int i=0; i<ret.length; ++i)
			ret[i] = pps[i].getPixel(x, y);
		return ret;
		}
		
	public MultiPixelProviderShort getScaledImage(int scale)
		{
		BasicPixelProviderShort[] ret = new BasicPixelProviderShort[pps.length];
		for(int i=0; i<pps.length; ++i)
			ret[i] = pps[i].getScaledImage(scale);
		return new MultiPixelProviderShort(ret);
		}

	// Copies the overlapping part of source into this image, channel by channel.
	public void write(MultiPixelProviderShort source)
		{
		// Coordinates are absolute, so only the intersection of the two rectangles is copied: a
		// source spanning columns 5 to 14 written into a target spanning 0 to 7 copies columns 5
		// to 7.
		BasicPixelProviderShort[] srcPPS = source.pps;
		int minCol	= srcPPS[0].getCol();
		int maxCol	= srcPPS[0].getCol() + srcPPS[0].getW() - 1;
		int minRow	= srcPPS[0].getRow();
		int maxRow	= srcPPS[0].getRow() + srcPPS[0].getH() - 1;

		int col		= this.pps[0].getCol();
		int row		= this.pps[0].getRow();
		int w		= this.pps[0].getW();
		int h		= this.pps[0].getH();

		if(minCol < col)
			minCol = col;
		if(minRow < row)
			minRow = row;
		if(maxCol > col + w - 1)
			maxCol = col + w - 1;
		if(maxRow > row + h - 1)
			maxRow = row + h - 1;

		// Channels are paired by index, so the source needs at least as many channels as this
		// image.
		for(int x=minCol; x<=maxCol; ++x)
			for(int y=minRow; y<=maxRow; ++y)
				for(int i=0; i<this.pps.length; ++i)
					this.pps[i].setPixel(x, y, srcPPS[i].getPixel(x, y));
		}

	// --- Constructors -----------------------------------------------------------------------------------------------------

	public MultiPixelProviderShort(BasicPixelProviderShort[] p)
		{
		super(p[0]);
		this.pps = p;
		}

	public MultiPixelProviderShort(IPixelProviderShort ppss[])
		{
		this(BasicPixelProviderShort.convert(ppss));
		}
		
	/**
	 * Every slot holds the same provider instance, so a setPixel through any channel shows in all
	 * of them.
	 */
	public MultiPixelProviderShort(BasicPixelProviderShort pps, int no)
		{
		super(pps);
		this.pps = new BasicPixelProviderShort[no];
		for(int i=0; i<no; ++i)
			this.pps[i] = pps;
		}
	public MultiPixelProviderShort(IPixelProviderShort pps, int no)
		{
		this(new BasicPixelProviderShort(pps), no);
		}

	public final void clear()
		{
		for(int i=0; i<pps.length; ++i)
			pps[i].clear();
		}

	public final void cropTo(IRectangularImageRegion rect)
		{
		cropTo(rect.getCol(), rect.getRow(), rect.getW(), rect.getH());
		}
	
	// --- Changes in place instead of returning newly-allocated object
	public final void cropTo(int col, int row, int w, int h)
		{
		for(int i=0; i<pps.length; ++i)
			pps[i].cropTo(col, row, w, h);
		// After the channels are cropped in place, the inherited region is reset from channel 0 so
		// it stays in step with them.
		resetRectangle(pps[0]);
		}

	public final MultiPixelProviderShort getTranslated(int dx, int dy)
		{
		BasicPixelProviderShort[] newPPS = new BasicPixelProviderShort[pps.length];
		for(int i=0; i<pps.length; ++i)
			newPPS[i] = pps[i].getTranslated(dx, dy);
		return new MultiPixelProviderShort(newPPS);		
		}

	public final MultiPixelProviderShort getTranslatedToOrigin()
		{
		// Passes the negated position of channel 0, e.g. col 5, row 3 gives getTranslated(-5, -3).
		return getTranslated(-pps[0].getCol(), -pps[0].getRow());
		}
	}
