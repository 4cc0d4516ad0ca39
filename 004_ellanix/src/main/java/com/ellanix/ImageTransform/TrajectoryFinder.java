package com.ellanix.ImageTransform;

import com.ellanix.AlphaMask;
import com.ellanix.ImageMatch.ImageSequenceMatcher;
import com.ellanix.ImageMatch.TrajectoryResult;

import java.awt.Point;

/**
 * Finds and analyzes trajectories for movement by features in a
 * list of images.
 */
public class TrajectoryFinder {
	//
	// INSTANCE VARIABLES
	//
	
	// The matcher you wish to use with this TrajectoryFinder; the
	// relevant image sequence is captured in the data associated with
	// the ImageSequenceMatcher.
	private ImageSequenceMatcher ism;
	
	//
	// METHODS
	//
	
	public TrajectoryResult getTrajectory(Point start, int startFrame) {
		// Follows the point greedily from startFrame to the end of the sequence.
		return ism.getBestTrajectoryGreedy(start, startFrame,0, 0);
	}
	
	public TrajectoryResult getTrajectory(Point start) {
		return getTrajectory(start, 0);
	}
	
	public Point getRandomPoint(AlphaMask mask) {
		int[] xy = mask.getRandomWhitePoint();
		Point p = new Point();
		p.x = xy[0]; p.y = xy[1];
		return p;
	}
	
	/**
	 * Starting points are drawn independently and may repeat; duplicates are kept. The result
	 * holds min(bestTrajectories, found) entries, for example 20 of 100.
	 */
	public TrajectoryResult[] getBestRandomTrajectories(AlphaMask mask, int totalTrajectories, int bestTrajectories) {
		Point[] points = getRandomPoints(mask, totalTrajectories);
		TrajectoryResult[] trajectories = getTrajectories(points);
		java.util.Arrays.sort(trajectories); // lowest cost first
		TrajectoryResult[] bestTrajectoriesArray = new TrajectoryResult[Math.min(bestTrajectories, trajectories.length)];
		for (int i = 0; i < bestTrajectoriesArray.length; i++) {
			bestTrajectoriesArray[i] = trajectories[i];
		}
		return bestTrajectoriesArray;
	}
	
	/**
	 * Returns numberOfPoints white points in the AlphaMask sel (marking the
	 * region for which trajectories are desired) in order to define
	 * starting points for trajectories.  N.B.: Random points will not
	 * constitute the best ones to try.  By a sort of sampling theory,
	 * a combination of high feature points and whole-image points should
	 * be better.
	 * 
	 * @param sel the area for which trajectories are desired
	 * @param numberOfPoints the number of random points to return
	 * @return an array of numberOfPoints points lying in the region sel.
	 */
	public Point[] getRandomPoints(AlphaMask sel, int numberOfPoints) {
		// numberOfPoints 0 gives an empty array; a negative value throws
		// NegativeArraySizeException.
		Point[] points = new Point[numberOfPoints];
		for (int i = 0; i < numberOfPoints; i++) {
			points[i] = getRandomPoint(sel);
		}
		return points;
	}
	
	/**
	 * Returns 'best' feature points in the AlphaMask sel (marking the
	 * region for which trajectories are desired) in order to define
	 * starting points for trajectories.
	 * 
	 * @param sel the area for which trajectories are desired
	 * @return an array of numberOfPoints points lying in the region sel;
	 *         entries past the available candidates are null.
	 */
	public Point[] getBestFeaturePoints(AlphaMask sel, int neighborhoodSize, float threshold, int numberOfPoints) {
		Point[] points = new Point[numberOfPoints];
		Point[] candidates = ism.getBestFeatures(neighborhoodSize, sel, threshold);
		// Null padding goes at the end, which is where getTrajectories stops reading.
		for (int i = 0; i < numberOfPoints; i++) {
			if (i >= candidates.length) {
				points[i] = null;
			} else {
				points[i] = candidates[i];
			}
		}
		return points;
	}

	/**
	 * Returns the best trajectories through time starting at the points
	 * in startingPoint and proceeding to the ends of the sequences of
	 * images.
	 * 
	 * @param startingPoint the points (possibly) to start trajectories
	 * @return output results in this trajectory
	 */
	public TrajectoryResult[] getTrajectories(Point[] startingPoint) {
		// Count the non-null entries before the first null
		int i;
		int startingPointsLength = 0;
		// Counting stops at the first null, so any non-null points after it are ignored.
		for (i = 0; (i < startingPoint.length) && (startingPoint[i] != null); i++) {
			startingPointsLength++;
		}
		System.out.println("Found " + startingPointsLength + " non-null initial points out of " + startingPoint.length);
		TrajectoryResult[] result = new TrajectoryResult[startingPointsLength];
		for (i = 0; i < startingPointsLength; i++) {
			// Every trajectory starts at frame 0.
			result[i] = getTrajectory(startingPoint[i], 0);
			System.out.println("Found trajectory " + i);
		}
		return result;
	}
	
	public TrajectoryFinder (ImageSequenceMatcher ism) {
		super();
		this.ism = ism;
	}
}
