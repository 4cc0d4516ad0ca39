package com.ellanix.ImageMatch;

/**
 * A matching cost function.
 * Normalized correlation cost to be used in tracking
 *
 */
public class NormCorrCost extends MatchCost
{
	private int matchSize;
	private float threshold;
	
	public int getMatchSize() { return matchSize; }
	public void setMatchSize(int m) { matchSize = m; }
	public float getThreshold() { return threshold; }
	public void setThreshold(float t) { threshold = t; }
	
	public float getCost(ImageMatchData im1, int col1, int row1, ImageMatchData im2, int col2, int row2)
	{
		float ret = 0f;
		
		int n = matchSize / 2; // let's it be centered on (col,row)
		int w1 = im1.getW();
		int h1 = im1.getH();
		int x1 = im1.getCol();
		int y1 = im1.getRow();
		int w2 = im2.getW();
		int h2 = im2.getH();
		int x2 = im2.getCol();
		int y2 = im2.getRow();
		
		// clip to boundaries of the images and matchSize
		int leftClip = Math.min(n, Math.min(col1-x1,col2-x2));
		int rightClip = Math.min(n, Math.min(w1+x1-col1-1,w2+x2-col2-1));
		int upClip = Math.min(n, Math.min(row1-y1,row2-y2));
		int downClip = Math.min(n, Math.min(h1+y1-row1-1,h2+y2-row2-1));		
		
		int pct = 0;
		float val1, val2;
		
		// mean pixel values of both patches, used for normalizing
		float val1_avg = 0f;
		float val2_avg = 0f;
		// The means cover the whole clipped patch, including pixels that the threshold test below
		// skips.
		for(int x = -leftClip; x <= rightClip; x++)
		{
			for(int y = -upClip; y <= downClip; y++)
			{
				val1 = im1.getPixel(col1+x,row1+y);
				val2 = im2.getPixel(col2+x,row2+y);

				val1_avg += val1;
				val2_avg += val2;
				pct++;
			}
		}
		
		val1_avg /= pct;
		val2_avg /= pct;
		pct = 0;
		
		float check;
		for(int x = -leftClip; x <= rightClip; x++)
		{
			for(int y = -upClip; y <= downClip; y++)
			{
				val1 = im1.getPixel(col1+x,row1+y);
				val2 = im2.getPixel(col2+x,row2+y);
				// if both are at or below the threshold, then skip this point
				if (!(val1 <= threshold && val2 <= threshold))
				{	
					// Each value is divided by its own patch mean, so a patch that is uniformly
					// twice as bright gives the same ratios.
					check = val1/val1_avg - val2/val2_avg;
					ret += check * check;
					pct++;
				}
			}
		}
		if (pct == 0 || val1_avg == 0f || val2_avg == 0f) return Float.MAX_VALUE; // nothing to compare
		// Root mean square of the normalised differences.
		return (float) Math.sqrt(ret / pct);
	}
	
	public NormCorrCost(int matchSize, float threshold)
	{
		this.matchSize = matchSize;
		this.threshold = threshold;
	}
	
	public NormCorrCost(int matchSize)
	{
		this.matchSize = matchSize;
		this.threshold = 0f;
	}
	
}
