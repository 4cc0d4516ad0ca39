/*
 * Produces synthetic images for testing quadratic transforms. The "create" command builds a
 * blurred random-noise background with a white grid and writes eleven Cineon frames, each warped
 * by a stronger fitted quadratic transform, the first being an identity warp. The "art" command
 * draws a white square and writes it before and after one full-strength warp. getQuadTransforms
 * builds each warp by sampling random points in the square region, moving each with getNewY, and
 * fitting degree-2 polynomials to the point pairs made by getTrajectoryResult.
 */
package com.ellanix.test;

import com.ellanix.BasicPixelProviderShort;
import com.ellanix.Cineon;
import com.ellanix.DQFile;
import com.ellanix.ImageMatch.TrajectoryResult;
import com.ellanix.ImageTransform.PointFloat;
import com.ellanix.ImageTransform.ConeBlur;
import com.ellanix.ImageTransform.PolyTransform;
import com.ellanix.ImageTransform.PolyTransformFinder;
import com.ellanix.ImageTransform.QuadTransform;
import com.ellanix.ImageTransform.Transform;

import java.util.Random;

/**
 *
 * Generate test data for quadratic transform testing.
 */

public class GenData {

	/**
	 * Unseeded, so the noise and the sampled points differ on every run.
	 */
	static Random rnd = new Random();

	private static final int width = 256;
	private static final int height = 256;
	private static final int nframes = 11;
	/**
	 * With artcol and artrow, this bounds a square spanning pixels 92 to 162 in both axes, used
	 * both for drawing the artwork and for sampling points.
	 */
	private static final int artwidth = 71;
	private static final int artheight = 71;
	private static final int artcol = 92;
	private static final int artrow = 92;
	// Maximum rotation angle in radians (8 degrees)
	private static final double maxAngle = 0.13962634015954636;

	public static void main(String[] args) throws Exception {
		// The command is the first argument.
		if (args.length < 1 || (args[0].equals("create") && args.length < 2)) {
			System.err.println("Usage: Gendata (\"create\" | \"art\" ) filename");
			System.exit(1);
		}

		if (args[0].equals("create")) {
			BasicPixelProviderShort img = new BasicPixelProviderShort(0, 0,
			                                                          width, height);
			BasicPixelProviderShort noise = new BasicPixelProviderShort(0, 0,
			                                                            width, height);
			short[] data = noise.getActualData();
			for (int i = 0; i < data.length; i++) {
				// Noise values stay in 0..1023, the same 10-bit range as the white value 1023 used
				// for the grid.
				data[i] = (short) (Math.abs(rnd.nextInt()) % 1024);
			}

			BasicPixelProviderShort back = noise.convolve(ConeBlur.getConeBlur(8).getKernel());
			// Draw a white grid line every 16 pixels, rows and columns.
			int gs = 16;
			// Lines fall at 8, 24, 40, ..., 248, centred in each 16-pixel cell.
			for (int i = gs / 2; i < height; i += gs) {
				for (int j = 0; j < width; j++) {
					back.setPixel(j, i, (short) 1023);
				}
			}

			for (int i = gs / 2; i < width; i += gs) {
				for (int j = 0; j < height; j++) {
					back.setPixel(i, j, (short) 1023);
				}
			}


			new Transform();
			DQFile out = new DQFile(args[1]);
			// Using zero-order interpolation so our background doesn't become
			// blurry.
			back.setInterpolation(0);
			for (int i = 1; i <= nframes; i++) {
				// The angle rises linearly: frame 1 gets 0 (identity warp), frame 6 gets half of
				// maxAngle and frame 11 gets all of it.
				QuadTransform[] qt = getQuadTransforms((i - 1) * maxAngle / (double) (nframes - 1));
				// img is reused for every frame, so it is cleared before the new warp is written
				// into it.
				img.clear();

				img.write((BasicPixelProviderShort) back.getQuadTransformed(qt[0],
				                                                            qt[1]));
				Cineon.writeAsRGBCineon(img, out.getFullPathOfFrame(i));
				System.out.println("Frame " + i + " written.");

			}
		} else if (args[0].equals("art")) {
			BasicPixelProviderShort img = new BasicPixelProviderShort(0, 0,
			                                                          width, height);
			BasicPixelProviderShort back = new BasicPixelProviderShort(0, 0,
			                                                           width, height);
			for (int i = artcol; i < artcol + artwidth; i++) {
				for (int j = artrow; j < artrow + artheight; j++) {
					img.setPixel(i, j, (short) 1023);
				}
			}

			Cineon.writeAsRGBCineon(img, "initialArtwork.cin");
			System.out.println("Initial artwork written.");

			img.setInterpolation(0);

			QuadTransform[] qt = getQuadTransforms(maxAngle);

			back.write((BasicPixelProviderShort) img.getQuadTransformed(qt[0],
			                                                            qt[1]));

			Cineon.writeAsRGBCineon(back, "finalArtwork.cin");
			System.out.println("Final artwork written.");

		} else {
			System.out.println("Unknown command: " + args[0]);
			System.exit(1);
		}
	}

	private static QuadTransform[] getQuadTransforms(double maxAngle) throws Exception {
		int np = 15;
		TrajectoryResult[] tj = new TrajectoryResult[np];
		float slope = (float) Math.tan(maxAngle);
		// Make random points inside the artwork box
		for (int i = 0; i < np; i++) {
			float x = rnd.nextFloat() * artwidth + artcol;
			float y = rnd.nextFloat() * artheight + artrow;
			// Only y moves, so each target point keeps its source x.
			tj[i] = getTrajectoryResult(x, y, x,
			                            getNewY(x, y, slope));
		}

		// Fits degree 2 from the 15 point pairs; the two calculateTransform calls swap their
		// argument order, and the results are passed together to getQuadTransformed.
		PolyTransformFinder pf = new PolyTransformFinder(tj, 2);
		QuadTransform[] qt = new QuadTransform[2];
		PolyTransform t = pf.calculateTransform(0, 1);
		qt[0] = new QuadTransform(t);

		t = pf.calculateTransform(1, 0);
		qt[1] = new QuadTransform(t);

		System.out.println(qt[0]);
		System.out.println("");

		return qt;
	}

	private static float getNewY(float oldx, float oldy, float slope) {
		// Scales y toward row 128 by a factor that is 1 at the box's left edge (x=92) and
		// 1-2*slope at x=163. With maxAngle, slope is about 0.1405, so x=163, y=160 maps to
		// 128+0.719*32, about 151.0; slope 0 leaves y unchanged.
		return 128 + (1 - 2 * (oldx - artcol) / artwidth * slope) * (oldy - 128);
	}

	private static TrajectoryResult getTrajectoryResult(float startx, float starty,
	                                                    float endx, float endy) {
		// Two-point trajectory, start first and end second.
		TrajectoryResult tj = new TrajectoryResult();
		tj.trajectory = new PointFloat[2];
		tj.trajectory[0] = new PointFloat(startx, starty);
		tj.trajectory[1] = new PointFloat(endx, endy);
		return tj;
	}

}
