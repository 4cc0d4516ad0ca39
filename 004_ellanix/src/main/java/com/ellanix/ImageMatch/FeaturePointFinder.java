package com.ellanix.ImageMatch;

import Jama.Matrix;

import com.ellanix.AlphaMask;
import com.ellanix.AlphaMaskShort;
import com.ellanix.BasicPixelProviderShort;
import com.ellanix.Cineon;
import com.ellanix.IRectangularImageRegion;
import com.ellanix.ImageFrame.ImageFrame;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Finds feature points to track in an image.
 * Uses a square detection window (w x w).
 *
 * Computes the minimum eigenvalue of the windowed image gradient matrix.
 */
public class FeaturePointFinder
{
    /**
         * A class returned by the FeaturePointFinder
         * Subclasses Point and implements comparable
         */
        public static class FeaturePointResult extends Point implements Comparable<Object>
        {
            /**
             * Minimum eigenvalue of the averaged gradient matrix at (x, y). Ordering uses only
             * this value, so two points with equal lambda compare as 0 whatever their position.
             */
            public double lambda;
            private final FeaturePointFinder finder;
            /**
             * The argument is cast to FeaturePointResult, so comparing with any other type throws
             * ClassCastException.
             */
            public int compareTo(Object other)
            {
                FeaturePointResult otherp = (FeaturePointResult) other;
                if (lambda < otherp.lambda) return -1;
                if (lambda > otherp.lambda) return 1;
                return 0;
            }
            public FeaturePointResult(FeaturePointFinder f, int x, int y, double lambda)
            {
                this.finder = f;
                this.x = x;
                this.y = y;
                this.lambda = lambda;
            }
        }
    
	private ImageMatchData imd = null;
	private int wnd = 13;
	private AlphaMask mask = null;
	private boolean active = false;
	
	private Matrix gxx = null;
	private Matrix gxy = null;
	private Matrix gyy = null;
	private Matrix minLambda = null;

	
	/**
	 * @param args args[0] is the Cineon file to analyse
	 */
	public static void main(String[] args) {
		try
		{
			Cineon c = new Cineon(args[0], true);
			BasicPixelProviderShort bpps[] = c.readRect(c.getOffsetX(),c.getOffsetY(),c.getWidth(),c.getHeight());
			
			// Uses channel 1 of the Cineon read and a 5x5 window.
			FeaturePointFinder fpf = new FeaturePointFinder(bpps[1], 5, null);
			BasicPixelProviderShort b = matrix2BPPS(fpf.getFeatureValues(), 0, 0);
			BufferedImage bi[] = { bpps[1].getBufferedImage(), b.getBufferedImage() };
			new ImageFrame(bi).setVisible(true);
			
						
			Point p[] = fpf.getBestFeatures(0.9f);
			System.out.println("Best locations and values:");
			// Prints at most the 100 best points.
			for(int i=0; i<p.length && i<100; i++)
			{
				FeaturePointResult fpr = (FeaturePointResult) p[i];
				System.out.println(fpr.x + " " + fpr.y + " " + fpr.lambda);
			}
			
		}
		catch (FileNotFoundException e)
		{
			System.out.println("Error in Cineon loading");
		}
		catch (IOException ioe)
		{
			System.out.println(ioe.toString());
		}

	}
	
	public void setIMD(ImageMatchData imd)
	{
		if (imd == null) return;
		this.imd = imd;
		// The gradient products depend on the image, so they are dropped here. setMask(null) must
		// run after imd is assigned because it builds a full mask from imd's region.
		gxx = gxy = gyy = null;
		setMask(null);
		minLambda = null;
		checkIntegrity();
	}
		
	public void setWindow(int window)
	{
		wnd = window;
		// The window affects only the box sums, not the gradients, so gxx, gxy and gyy are kept
		// and only the result is cleared.
		minLambda = null;
		checkIntegrity();
	}
	
	public void setMask(AlphaMask mask)
	{
		minLambda = null;
		if (mask == null)
		{
			// Builds a mask covering the whole image region, with every pixel set to the same
			// value that is passed as the mask maximum below.
			BasicPixelProviderShort b = 
				new BasicPixelProviderShort(imd.getCol(),imd.getRow(), imd.getW(), imd.getH());
			for(int y=imd.getRow(); y < imd.getRow()+imd.getH(); y++)
			{
				for(int x=imd.getCol(); x < imd.getCol()+imd.getW(); x++)
					b.setPixel(x,y, (short) 1023);  // I have to hardcode a 1023 here because 
				                                    // I access the address space directly without using upsampling
			}
			this.mask = new AlphaMaskShort(b, 1023f); // now, both these guys need to be coordinated.
		}
		else
		{
			// A mask whose region does not equal the image's ends the process with status 1.
			if (!mask.equals(imd))
			{
				System.err.println("The mask image size is different from the real image!");
				System.err.println("Image: " + rectString(this.imd));
				System.err.println("Mask: " + rectString(mask));
				System.exit(1);
			}
			this.mask = mask;
		}
		checkIntegrity();
	}
	
	private String rectString(IRectangularImageRegion r)
	{
		return "("+r.getCol()+", "+r.getRow()+") "+r.getW()+"x"+r.getH();
	}
	
	/**
	 * Decides whether the finder has everything it needs to compute feature values
	 */
	private void checkIntegrity()
	{
		// active is true only when both image and mask are set, the window fits inside the image
		// in both directions, and the regions are equal.
		if (this.imd == null || this.mask == null
		  || this.wnd > this.imd.getW() || this.wnd > this.imd.getH()
		  || !imd.equals(mask))
		{
			active = false;
			return;
		}
		else active = true;
	}
	
	/**
	 * Returns the minimum eigenvalue of the windowed
	 * gradient matrix
	 * @return matrix containing the minimum eigenvalue at each point, or null if not active
	 */
	public Matrix getFeatureValues()
	{
		if (!active) return null;
		// The cached result stays valid until setIMD, setWindow or setMask clears it.
		if (minLambda != null) return minLambda;
		
		if (gxx == null)
		{
			float imgData[] = imd.getData();
			double[] rawData = new double[imgData.length];
			for(int i=0; i<rawData.length; i++) rawData[i] = imgData[i];
			
			// Jama reads the array column-packed with getW() rows, so matrix rows index x and
			// columns index y. The array length must be a multiple of getW().
			gxx = new Matrix(rawData, imd.getW());
			gyy = new Matrix(rawData, imd.getW());
			gxy = new Matrix(imd.getW(),imd.getH()); // a 0 matrix temporarily
			
			for(int r=1; r<gxx.getRowDimension(); r++)
			{
				// Runs from high to low index so each difference uses the still-unchanged left
				// neighbour. For example, values 3, 5, 9 become 0, 2, 4.
				for(int c=gxx.getColumnDimension()-1; c > 0; c--)
				{
					gxx.set(r,c, gxx.get(r,c)-gxx.get(r,c-1));
				}
				gxx.set(r,0, 0.0);
			}
			for(int c=1; c<gyy.getColumnDimension(); c++)
			{
				// Same backward difference along the other axis, again descending so the neighbour
				// above is read before it is overwritten.
				for(int r=gyy.getRowDimension()-1; r>0; r--)
				{
					gyy.set(r,c, gyy.get(r,c)-gyy.get(r-1,c));
				}
				gyy.set(0,c, 0.0);
			}
			// Turns the gradients into Ix*Ix, Ix*Iy and Iy*Iy. Only indices from 1 upward are
			// converted, matching the window sums below.
			for(int c=1; c<gyy.getRowDimension(); c++)
			{
				for(int r=1; r<gyy.getColumnDimension(); r++)
				{
					gxy.set(c,r, gxx.get(c,r)*gyy.get(c,r));
					gxx.set(c,r, gxx.get(c,r)*gxx.get(c,r));
					gyy.set(c,r, gyy.get(c,r)*gyy.get(c,r));
				}
			}
		}
		
		Matrix newxx = new Matrix(gxx.getRowDimension(),gxx.getColumnDimension());
		Matrix newxy = new Matrix(gxx.getRowDimension(),gxx.getColumnDimension());
		Matrix newyy = new Matrix(gxx.getRowDimension(),gxx.getColumnDimension());
		for(int c=1; c<gyy.getRowDimension(); c++)
		{
			for(int r=1; r<gyy.getColumnDimension(); r++)
			{
				// The window starts wnd/2 before the point, is clamped to index 1, and is cut at
				// the matrix end. With wnd=13 at index 3 it starts at 1 and ends before 14.
				int sc = Math.max(1,r-wnd/2);
				int sr = Math.max(1,c-wnd/2);
				int mc = Math.min(sc+wnd,gxx.getColumnDimension());
				int mr = Math.min(sr+wnd,gxx.getRowDimension());
				double mxx = 0, myy = 0, mxy = 0;
				for(int i=sc; i<mc; i++)
					for(int j=sr; j<mr; j++)
					{
						mxx += gxx.get(j,i);
						myy += gyy.get(j,i);
						mxy += gxy.get(j,i);
					}
				// The mean uses the actual number of samples, which is smaller near the far edges.
				// Index 0 of the new matrices stays 0.
				float n = (mc-sc)*(mr-sr);
				newxx.set(c,r, mxx/n);
				newxy.set(c,r, mxy/n);
				newyy.set(c,r, myy/n);
			}
		}
		// Closed-form smaller eigenvalue of the 2x2 matrix [[xx, xy], [xy, yy]]. sum holds the
		// trace.
		Matrix sum = newxx.plus(newyy);
		
		newxy.arrayTimesEquals(newxy);
		newxy.timesEquals(4.0);
		
		newxx.minusEquals(newyy);
		
		newxx.arrayTimesEquals(newxx);
		newxx.plusEquals(newxy);
		
		for(int i=0; i < newyy.getRowDimension(); i++)
		{
			for(int j=0; j < newyy.getColumnDimension(); j++)
			{
				// The argument is a sum of squares, so it is never negative.
				newxx.set(i,j,Math.sqrt(newxx.get(i,j)));
			}
		}
		
		// lambda_min = ((xx + yy) - sqrt((xx - yy)^2 + 4 xy^2)) / 2
		sum.minusEquals(newxx);
		sum.timesEquals(0.5);
		minLambda = sum;
		
		return sum;
	}
	
	public BasicPixelProviderShort getFeaturePoints()
	{
		return matrix2BPPS(StatisticAlgorithms.ThreeSevenThresholding(getFeatureValues()),
				imd.getCol(),imd.getRow());
	}
	
	/**
	 * Gets the best feature points, sampled every wnd points.
	 * @param percent minimum mask alpha for a point to be considered
	 * @return a set of Points describing the best feature points, best first.
	 */
	public Point[] getBestFeatures(float percent)
	{
		Matrix eigs = getFeatureValues();
		if (eigs == null) return new Point[0];
		
		// rowoff takes the column (x) offset and coloff the row (y) offset, because matrix rows
		// are x and matrix columns are y.
		int rowoff = imd.getCol(), coloff = imd.getRow();
		ArrayList<FeaturePointResult> results = new ArrayList<FeaturePointResult>();
		
		int totalpts = eigs.getRowDimension()*eigs.getColumnDimension();
		System.out.println("Region is "+eigs.getColumnDimension()+"x"+eigs.getRowDimension()+": "+totalpts+" points total");
		System.out.println("Searching "+(totalpts/(wnd*wnd))+" of them");
		// Only every wnd-th point in each direction is considered.
		for(int r=0; r<eigs.getRowDimension(); r+=wnd)
		{
			for(int c=0; c<eigs.getColumnDimension(); c+=wnd)
			{
				if (mask.getAlpha(rowoff+r, coloff+c) < percent) continue;
				
				results.add(new FeaturePointResult(this, rowoff+r, coloff+c, eigs.get(r,c)));
			}
		}
		
		// Sorting ascending and then reversing puts the largest lambda first.
		Collections.sort(results);
		Collections.reverse(results);
		Point[] ret = new Point[results.size()];
		results.toArray(ret);
		return ret;
	}

	/**
	 * Converts the result of getFeatureValues into a PixelProvider
	 * @param matrix the result of getFeatureValues
	 * @param minx column offset, x coordinate of upper left
	 * @param miny row offset, y coordinate of upper left
	 * @return the new BasicPixelProvider
	 */
	public static BasicPixelProviderShort matrix2BPPS(Matrix matrix, int minx, int miny)
	{
		double colPack[] = matrix.getColumnPackedCopy();
		double maxValue = -Double.MAX_VALUE;
		double minValue = Double.MAX_VALUE;
		for(int i=0; i < colPack.length; i++)
		{
			// Zero values become negative infinity and are left out of the minimum. For example,
			// logs ranging from -2 to 8 give mult = 102.3, mapping into 0..1023.
			colPack[i] = Math.log(colPack[i]);
			if (maxValue < colPack[i])
				maxValue = colPack[i];
			if (minValue > colPack[i] && colPack[i] > Double.NEGATIVE_INFINITY)
				minValue = colPack[i];
		}
		System.out.println("Max value: "+maxValue);
		double mult = 1023/(maxValue-minValue);
		short[] newData = new short[colPack.length];
		for(int i=0; i < colPack.length; i++)
			newData[i] = (short) ((colPack[i]-minValue) * mult);
			
		BasicPixelProviderShort bpps = new BasicPixelProviderShort(newData,minx,miny,
				matrix.getRowDimension(),matrix.getColumnDimension());
		bpps.maxValue = 1023f;
		return bpps;
	}

	/**
	 * @param bpps the image to search
	 * @param wnd size of the detection window
	 * @param mask = null for whole mask
	 */
	public FeaturePointFinder(BasicPixelProviderShort bpps, int wnd, AlphaMask mask)
	{
		setIMD(new RGBImageMatchDataShort(bpps));
		setWindow(wnd);
		setMask(mask);
		minLambda = null;
	}

	/**
	 * @param img the image to search; a copy is cropped to the mask
	 * @param wnd size of the detection window
	 * @param mask = null for whole mask
	 */
	public FeaturePointFinder(ImageMatchData img, int wnd, AlphaMask mask)
	{
		// Works on a clone so cropping does not change the caller's data.
		ImageMatchData newImd = (ImageMatchData) img.clone();
		if (mask != null)
		{
			newImd.cropTo(mask);
		}
		setIMD(newImd);
		setWindow(wnd);
		setMask(mask);
		minLambda = null;
	}
	
	public FeaturePointFinder() {}
}
