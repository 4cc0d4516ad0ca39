package com.ellanix.ImageMatch;

/**
 * The idea is to provide stereo and image tracking functions with different
 * functions to use for matching/score.
 */
public abstract class MatchCost
{	
	/**
	 * 
	 * @param im1 first image bit to match to second
	 * @param c1 center column of the patch in image 1
	 * @param r1 center row of the patch in image 1
	 * @param im2 second image bit
	 * @param c2 center column of the patch in image 2
	 * @param r2 center row of the patch in image 2
	 * @return some value of how well they match. (lower is better)
	 */
	public abstract float getCost(ImageMatchData im1, int c1, int r1,  
			ImageMatchData im2, int c2, int r2);

}
