package com.ellanix.ImageMatch;

import static org.junit.Assert.*;

import com.ellanix.BasicPixelProviderShort;
import java.awt.Point;
import org.junit.Test;

/** The costs FindCineonTransform ranks trajectories by (-t/-tt), and the ncor tracking behind -nctracker. */
public class TrackingCostTest {

	/** a smooth texture moved by (sx, sy), so its sub-pixel shifts are known exactly */
	private static ImageMatchData frame(double sx, double sy) {
		// Values stay within 500 ± 350, so 150..850, which fits a short and never goes negative.
		BasicPixelProviderShort b = new BasicPixelProviderShort(0, 0, 64, 64);
		for (int y = 0; y < 64; y++)
			for (int x = 0; x < 64; x++) {
				// Sampling the texture at (x - sx, y - sy) moves the picture by +sx, +sy, so a
				// tracked point should move the same way.
				double u = x - sx, v = y - sy;
				b.setPixel(x, y, (short)(500 + 200 * Math.sin(0.31 * u) * Math.cos(0.23 * v) + 150 * Math.sin(0.17 * u + 0.37 * v)));
			}
		return new RGBImageMatchDataShort(b);
	}

	@Test
	public void normCorrelationTrackerFollowsThirdsOfAPixelAndCostsTheError() {
		// Each frame moves by (4/3, -2/3), a step of a third of a pixel that whole-pixel matching
		// alone would miss.
		ImageMatchData[] frames = { frame(0, 0), frame(4 / 3., -2 / 3.), frame(8 / 3., -4 / 3.) };
		// Both correlation paths run on the same frames and must give the same track.
		for (boolean fft : new boolean[] { true, false }) {
			TrajectoryResult[] trs = new NormCorrelationTracker(frames, 11, 15, true, fft)
				.getTrajectories(new Point[] { new Point(32, 32), null });
			// The null entry in the point array gives no trajectory, so only one result comes
			// back.
			assertEquals(1, trs.length);
			TrajectoryResult tr = trs[0];
			// the second frame lies within the first search box, the third only after updateSearch re-centres it
			float[][] want = { { 32, 32 }, { 32 + 4 / 3f, 32 - 2 / 3f }, { 32 + 8 / 3f, 32 - 4 / 3f } };
			for (int f = 0; f < 3; f++) {
				// The tolerance of 0.05 is far below the third-pixel step, so a rounded result
				// fails.
				assertEquals("fft " + fft + " frame " + f, want[f][0], tr.trajectory[f].x, 0.05f);
				assertEquals("fft " + fft + " frame " + f, want[f][1], tr.trajectory[f].y, 0.05f);
			}
			// the cost is the summed 1 - correlation, from zero: near 0 for a clean track
			assertTrue("cost " + tr.cost, tr.cost >= 0f && tr.cost < 0.01f);
			assertTrue("worst " + tr.worstCost, tr.worstCost >= 0f && tr.worstCost < 0.01f);
		}
	}

	@Test
	public void normCorrelationTrackerReportsThePointItselfNearTheTopLeftEdge() {
		// the template box is cut at the edge, so the point is not its centre
		ImageMatchData[] frames = { frame(0, 0), frame(4 / 3., 2 / 3.), frame(8 / 3., 4 / 3.) };
		// (3, 2) is nearer the corner than half the template, which is the case this test covers.
		TrajectoryResult tr = new NormCorrelationTracker(frames, 11, 21, true, true).getTrajectories(new Point[] { new Point(3, 2) })[0];
		for (int f = 0; f < 3; f++) {
			assertEquals("frame " + f, 3 + 4 * f / 3f, tr.trajectory[f].x, 0.05f);
			assertEquals("frame " + f, 2 + 2 * f / 3f, tr.trajectory[f].y, 0.05f);
		}
	}

	@Test
	public void fractionalChangeCostCountsAZeroPixelAsTheLargestChangeAndABlankPatchAsNoMatch() {
		BasicPixelProviderShort a = new BasicPixelProviderShort(0, 0, 5, 5), b = new BasicPixelProviderShort(0, 0, 5, 5);
		for (int y = 0; y < 5; y++)
			for (int x = 0; x < 5; x++) {
				a.setPixel(x, y, (short)100);
				b.setPixel(x, y, (short)100);
			}
		b.setPixel(2, 2, (short)0);
		FractionalChangeCost fcc = new FractionalChangeCost(3);
		// 3x3 window: eight equal pixels and one that fell from 100 to 0, a change of twice their mean
		assertEquals(2 / 9f, fcc.getCost(new RGBImageMatchDataShort(a), 2, 2, new RGBImageMatchDataShort(b), 2, 2), 1e-6);
		// nothing above the threshold: the worst cost, as for a search that matched nothing
		ImageMatchData blank = new RGBImageMatchDataShort(new BasicPixelProviderShort(0, 0, 5, 5));
		assertEquals(Float.MAX_VALUE, fcc.getCost(blank, 2, 2, blank, 2, 2), 0f);
	}

	@Test
	public void normCorrCostIsTheRmsOfTheMeanNormalizedDifference() {
		BasicPixelProviderShort a = new BasicPixelProviderShort(0, 0, 5, 5);
		BasicPixelProviderShort b = new BasicPixelProviderShort(0, 0, 5, 5);
		for (int y = 0; y < 5; y++)
			for (int x = 0; x < 5; x++) {
				a.setPixel(x, y, (short)100);
				b.setPixel(x, y, (short)200);
			}
		b.setPixel(2, 2, (short)400);
		// 3x3 window: means 100 and 2000/9; differences 0.1 (8 times) and -0.8
		float cost = new NormCorrCost(3).getCost(new RGBImageMatchDataShort(a), 2, 2, new RGBImageMatchDataShort(b), 2, 2);
		// 200 / (2000/9) = 0.9 and 400 / (2000/9) = 1.8, against 1 for every pixel of a, giving
		// the differences 0.1 and -0.8.
		assertEquals(Math.sqrt((8 * 0.01 + 0.64) / 9), cost, 1e-5);
	}
}
