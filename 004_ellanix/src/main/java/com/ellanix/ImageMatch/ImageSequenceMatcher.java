package com.ellanix.ImageMatch;

import com.ellanix.AlphaMask;
import com.ellanix.ImageTransform.PointFloat;

import java.awt.Point;

/**
 * Tracks a set of feature points on a set of frames, returning the trajectory that ends up with the lowest
 * match cost.
 *
 */
public class ImageSequenceMatcher
{
	public final static int DEFAULT_SEARCH_RANGE = 5;
	
	private MatchCost mc;
	private ImageMatchData[] imageData;
		
	private int searchRange = DEFAULT_SEARCH_RANGE;
	
	private boolean matchOriginal = true;
	
	/**
	 * Forms a trajectory from the start frame to the last frame by greedily
	 * matching the point from frame to frame
	 * @param origPoint the point to track in the start frame
	 * @param startFromZero where in our sequence to set the conventional "start" of zero.
	 * @param xShift x offset added to the previous position before searching
	 * @param yShift y offset added to the previous position before searching
	 * @return the trajectory of length sequence.length with its mean and worst match cost
	 */
	public TrajectoryResult getBestTrajectoryGreedy(Point origPoint, int startFromZero, int xShift, int yShift)
	{
		int x = origPoint.x;
		int y = origPoint.y;

		float cost_mean = 0.0f;
		float cost_max = 0.0f;
		// p[0] is the reference position in the earlier frame, and p[1] is moved in place by
		// findBestMatch.
		Point pairL = new Point(x,y);
		Point pairR = new Point(x,y);
		Point p[] = new Point[2];
		p[0] = pairL;
		p[1] = pairR;
		
		PointFloat returner[] = new PointFloat[imageData.length];
		// Entries before startFromZero stay null.
		returner[startFromZero] = new PointFloat(x,y);
		
		int pointCount = 0;
		for(int i=startFromZero; i < imageData.length-1; i++)
		{
			System.out.print(i+" "); System.out.flush();
			// set up positions:
			if (!matchOriginal) {p[0].x = x; p[0].y = y; }
			int tx = x+xShift;
			int ty = y+yShift;
			p[1].x = tx;
			p[1].y = ty;
			float error;
			if (matchOriginal)
				error = findBestMatch(startFromZero,i+1, p);
			else
				error = findBestMatch(i, i+1, p);
			cost_mean += error;
			if (error > cost_max) cost_max = error;
			x = p[1].x;
			y = p[1].y;
			returner[i+1] = new PointFloat(x,y);
			pointCount++;
		}
		System.out.println();
		
		TrajectoryResult tr = new TrajectoryResult();
		tr.trajectory = returner;
		// If startFromZero is the last frame, pointCount is 0 and the float division gives NaN.
		tr.cost = cost_mean / pointCount;
		tr.worstCost = cost_max;
		return tr;
	}

	public boolean getMatchOriginal()
	{
		return matchOriginal;
	}
	
	public float findBestMatch(int f1, int f2, Point p[])
	{
		return findBestMatch(f1,f2,p,searchRange);
	}
	
	public float findBestMatch(int f1, int f2, Point p[], int searchRange)
	{
		float bestError = Float.MAX_VALUE;
		int eDX = 0, eDY = 0;
		// searchRange 5 gives offsets -2..2, which is 25 candidates. An even value such as 4 gives
		// the same set.
		int sr = searchRange/2;
		int x1 = p[0].x;
		int y1 = p[0].y;
		int x2 = p[1].x;
		int y2 = p[1].y;
		ImageMatchData im1 = imageData[f1];
		ImageMatchData im2 = imageData[f2];
		
		for(int dx=-sr; dx <= sr; dx++)
			for(int dy=-sr; dy <= sr; dy++)
			{
				float error = mc.getCost(im1, x1, y1, im2, x2+dx, y2+dy);
				// The strict comparison keeps the first lowest cost in dx-then-dy order. If every
				// cost is Float.MAX_VALUE, p[1] does not move.
				if (error < bestError)
				{
					eDX = dx;
					eDY = dy;
					bestError = error;
				}
			}
		p[1].x += eDX;
		p[1].y += eDY;
		return bestError;
	}
	
	/**
	 * Convenience function for getting the top feature points of the first frame
	 * @param quadrantSize size of window to search for features
	 * @param mask region to search, null for the whole frame
	 * @param threshold minimum mask alpha for a point to be considered
	 * @return the best feature points, best first
	 */
	public Point[] getBestFeatures(int quadrantSize, AlphaMask mask, float threshold)
	{
		// Always searches frame 0.
		return
		 new FeaturePointFinder(imageData[0], quadrantSize, mask).
		  getBestFeatures(threshold);
	}
	
	
	public ImageMatchData[] getImageMatchData() { return imageData; }
	public int getSearchRange() { return searchRange; }
	public void setSearchRange(int sr) { searchRange = sr; }
	
	public ImageSequenceMatcher(ImageMatchData[] imageData, MatchCost mc, boolean matchOriginal)
	{
		this.imageData = imageData;
		this.mc = mc;
		this.matchOriginal = matchOriginal;
	}
}
