/*
 * Once per class, generates an 11-frame sequence and its artwork with GenData in child JVMs, then
 * runs FindCineonTransform and CineonTransformer on them as a user would. Fitted sequences are
 * loaded back and compared through fitError with warp, the closed form of GenData's warp. The
 * compositing tests first write an exact sequence from warp with PolyTransformFinder, so their
 * checks do not depend on tracking. All tests share the static folder, so files such as warp.ts
 * are rewritten by each test that needs them; TrajectoryFinder and Transform are also called in
 * process.
 */
package com.ellanix.ImageTransform;

import static org.junit.Assert.*;

import com.ellanix.AlphaMaskShort;
import com.ellanix.Cineon;
import com.ellanix.CineonFrames;
import com.ellanix.ImageMatch.ImageSequenceMatcher;
import com.ellanix.ImageMatch.NormCorrCost;
import com.ellanix.ImageMatch.RGBImageMatchDataShort;
import com.ellanix.ImageMatch.TrajectoryResult;
import com.ellanix.MultiPixelProviderShort;
import java.io.File;
import java.util.*;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import testutil.Jvm;

/**
 * J43 FindCineonTransform and J44 CineonTransformer on a sequence made by test.GenData create and art
 * (256x256 frames; the artwork box 92..162 square doubles as the initial mask).
 */
public class CineonTransformJobsTest {
	/**
	 * One folder for the whole class: it is created before genData runs and deleted after the last
	 * test.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static File dir;
	/**
	 * The initial artwork is also passed as the initial mask, matching the class comment.
	 */
	static final String[] INPUT = { "-ai", "initialArtwork.cin", "-af", "finalArtwork.cin", "-mi", "initialArtwork.cin" };

	@BeforeClass
	public static void genData() throws Exception {
		dir = tmp.getRoot();
		// If either GenData run fails, every test in the class fails with it.
		assertEquals(0, Jvm.run(dir, 60, "com.ellanix.test.GenData", "create", "seq.0001-0011.cin").exit);
		assertEquals(0, Jvm.run(dir, 60, "com.ellanix.test.GenData", "art", "x").exit);
	}

	/** GenData's warp of frame index f: y' = 128 + (1 - 2 (x-92)/71 tan(f 0.8 deg)) (y-128), x' = x */
	static double[] warp(int f, double x, double y) {
		// Frame 0 gives c = 0, the identity. For f = 5, tan(4 deg) ≈ 0.0699, so c ≈ 0.00197, and
		// corner (162, 162) moves by c * 70 * 34 ≈ 4.7 pixels; column x = 92 never moves.
		double c = 2 * Math.tan(f * 0.13962634015954636 / 10) / 71;
		return new double[] { x, y - c * (x - 92) * (y - 128) };
	}

	/** worst over frames of the mean distance, over the artwork box, of the fitted transform from the warp */
	static double fitError(PolyTransformSequence s, int frames, boolean affinePart) {
		double worst = 0;
		for (int f = 0; f < frames; f++) {
			// c is the same coefficient as in warp, recomputed here for the affine branch.
			double c = 2 * Math.tan(f * 0.13962634015954636 / 10) / 71, sum = 0;
			int n = 0;
			// 8 x 8 = 64 sample points at 92, 102, ..., 162 on each axis; n counts them.
			for (int x = 92; x <= 162; x += 10)
				for (int y = 92; y <= 162; y += 10, n++) {
					double[] o = s.getTransformFromInitial(f).transform(new double[] { x, y });
					// the affine part drops the x y term, which has no affine share over the box centred on 127,127
					double ty = affinePart ? y - c * (35 * (y - 127) - (x - 127) - 35) : warp(f, x, y)[1];
					sum += Math.hypot(o[0] - x, o[1] - ty);
				}
			// Each frame's mean distance is taken, and the worst frame decides the result.
			worst = Math.max(worst, sum / n);
		}
		return worst;
	}

	static PolyTransformSequence find(String ts, String... opts) throws Exception {
		// 4 fixed arguments plus the 6 of INPUT plus the options; only frames 1 to 6 of the 11 are
		// used.
		String[] args = new String[opts.length + 10];
		System.arraycopy(new String[] { "-s", "seq.0001-0006.cin", "-ts", ts }, 0, args, 0, 4);
		System.arraycopy(INPUT, 0, args, 4, 6);
		System.arraycopy(opts, 0, args, 10, opts.length);
		Jvm r = Jvm.run(dir, 120, "com.ellanix.ImageTransform.FindCineonTransform", args);
		assertEquals(r.out, 0, r.exit);
		assertTrue(r.out, r.out.contains("Done saving."));
		return PolyTransformSequence.loadFromFile(new File(dir, ts).getPath());
	}

	@Test
	public void findCineonTransformFitsTheWarp() throws Exception {
		// over 6 frames the warp moves the box corners up to 5 pixels (1.4 on average)
		PolyTransformSequence s = find("simple.ts", "-tt", "30", "-t", "30");
		// Six terms, 1, x, y, x², xy and y², are the full quadratic in two variables.
		assertEquals(6, s.getTransformFromInitial(5).m_numTerms); // quadratic
		double e = fitError(s, 6, false);
		assertTrue("mean error " + e, e < 0.7);
	}

	@Test
	public void nctrackerOnGoodFeaturesFitsTheWarpAndDrawsTrajectories() throws Exception {
		PolyTransformSequence s = find("nc.ts", "-nctracker", "-gft", "-tt", "30", "-t", "20", "-to", "traj.0001-0006.cin");
		double e = fitError(s, 6, false);
		assertTrue("mean error " + e, e < 0.7);
		for (int i = 1; i <= 6; i++) {
			// dots on the grey frame: the tracked points red, the fitted ones green over them
			assertEquals(0, countColoured(load("seq.000" + i + ".cin")));
			assertTrue("frame " + i, countColoured(load("traj.000" + i + ".cin")) > 0);
		}
	}

	/**
	 * Counts pixels in the 96 x 96 square 80..175 where the first two channels differ by more than
	 * 100.
	 */
	static int countColoured(MultiPixelProviderShort m) {
		int n = 0;
		for (int y = 80; y <= 175; y++)
			for (int x = 80; x <= 175; x++)
				if (Math.abs(m.pps[0].getPixel(x, y) - m.pps[1].getPixel(x, y)) > 100) n++;
		return n;
	}

	@Test
	public void affineAtScaleTwoFitsTheAffinePartOfTheWarp() throws Exception {
		PolyTransformSequence s = find("affine.ts", "-affine", "-sc", "2", "-tt", "40", "-t", "40");
		// Three terms, 1, x and y, form the affine part.
		assertEquals(3, s.getTransformFromInitial(5).m_numTerms);
		double e = fitError(s, 6, true);
		assertTrue("mean error " + e, e < 0.8);
	}

	@Test
	public void trajectoryFinderKeepsTheLowestCostTrajectoriesAndNoMoreThanItTracked() throws Exception {
		RGBImageMatchDataShort[] imds = new RGBImageMatchDataShort[4];
		// The matcher is fed channel 1 of frames 1 to 4.
		for (int i = 0; i < 4; i++) imds[i] = new RGBImageMatchDataShort(load("seq.000" + (i + 1) + ".cin").pps[1]);
		TrajectoryFinder tf = new TrajectoryFinder(new ImageSequenceMatcher(imds, new NormCorrCost(21, 0f), true));
		AlphaMaskShort mask = AlphaMaskShort.loadCineonMask(new File(dir, "initialArtwork.cin").getPath(), null, 0, 1f, 0);
		TrajectoryResult[] best = tf.getBestRandomTrajectories(mask, 8, 8);
		// The returned trajectories must be sorted by non-decreasing cost.
		for (int i = 1; i < 8; i++) assertTrue(best[i - 1].cost + " then " + best[i].cost, best[i - 1].cost <= best[i].cost);
		// With arguments 3 and 5, exactly 3 trajectories come back.
		assertEquals(3, tf.getBestRandomTrajectories(mask, 3, 5).length);
	}

	@Test
	public void findCineonTransformWantsAnOutputFile() throws Exception {
		Jvm r = Jvm.run(dir, 60, "com.ellanix.ImageTransform.FindCineonTransform", "-s", "seq.0001-0002.cin",
				"-ai", "initialArtwork.cin", "-af", "finalArtwork.cin", "-mi", "initialArtwork.cin");
		// With no -ts output file, the tool exits with status 1.
		assertEquals(1, r.exit);
		assertTrue(r.out, r.out.contains("Must specify output file"));
	}

	/** the warp's exact sequence over all 11 frames (GenData's final artwork is the last frame's) */
	static void writeWarpSequence(String ts) throws Exception {
		// 25 trajectories on a 5 x 5 grid at 92, 109.5, 127, 144.5 and 162 cover the box's corners
		// and centre; i % 5 picks the column and i / 5 the row.
		TrajectoryResult[] trs = new TrajectoryResult[25];
		for (int i = 0; i < 25; i++) {
			trs[i] = new TrajectoryResult();
			trs[i].trajectory = new PointFloat[11];
			for (int f = 0; f < 11; f++) {
				double[] p = warp(f, 92 + 17.5 * (i % 5), 92 + 17.5 * (i / 5));
				trs[i].trajectory[f] = new PointFloat((float)p[0], (float)p[1]);
			}
		}
		new PolyTransformFinder(trs, 2).calculatePolyTransformSequence().saveToFile(new File(dir, ts).getPath());
	}

	static MultiPixelProviderShort load(String name) throws Exception {
		return Cineon.loadRGBCineon(new File(dir, name).getPath());
	}

	@Test
	public void cineonTransformerRefusesNoSequenceNoOutputAndABlendFactorAboveOne() throws Exception {
		writeWarpSequence("warp.ts");
		// Each argument set lacks one requirement, and says[i] holds the message expected for it.
		String[][] opts = { { "-o", "bad.0001-0002.cin" }, { "-ts", "warp.ts" }, { "-ts", "warp.ts", "-o", "bad.0001-0002.cin", "-bf", "2" } };
		String[] says = { "Transform sequence file must be specified", "Must specify at least one comp, overlay, or matte output file.",
				"Bad blendFactor: 2.0.  Must range from 0 to 1" };
		for (int i = 0; i < 3; i++) {
			List<String> args = new ArrayList<>(Arrays.asList("-s", "seq.0001-0002.cin"));
			args.addAll(Arrays.asList(INPUT));
			args.addAll(Arrays.asList(opts[i]));
			Jvm r = Jvm.run(dir, 60, "com.ellanix.ImageTransform.CineonTransformer", args.toArray(new String[0]));
			assertEquals(r.out, 1, r.exit);
			assertTrue(r.out, r.out.contains(says[i]) && r.out.contains("Usage: CineonTransformer"));
		}
		// None of the refused runs may write an output frame.
		assertFalse(new File(dir, "bad.0001.cin").exists());
	}

	@Test
	public void cineonTransformerDcCorrectionStopsAtWhite() throws Exception {
		// -dc with blend factor 0 lifts the half-blend of a grey and a half-white artwork back to the grey's level
		writeWarpSequence("warp.ts");
		CineonFrames.write(new File(dir, "grey.cin"), 0, 0, 256, 256, (x, y) -> 1000);
		// half.cin is white left of x = 127 and 0 from there on, so (110, 127) below falls on its
		// white half.
		CineonFrames.write(new File(dir, "half.cin"), 0, 0, 256, 256, (x, y) -> x < 127 ? 1023 : 0);
		Jvm r = Jvm.run(dir, 120, "com.ellanix.ImageTransform.CineonTransformer", "-s", "seq.0001-0002.cin", "-ai", "grey.cin",
				"-af", "half.cin", "-mi", "initialArtwork.cin", "-ts", "warp.ts", "-o", "dc.0001-0002.cin", "-dc", "-bf", "0");
		assertEquals(r.out, 0, r.exit);
		MultiPixelProviderShort comp = load("dc.0001.cin");
		// All three channels must read exactly 1023, the top of Cineon's 10-bit range.
		for (int k = 0; k < 3; k++) assertEquals(1023, comp.pps[k].getPixel(110, 127));
	}

	@Test
	public void cineonTransformerCompositesTheArtworkWhereTheWarpPutsIt() throws Exception {
		writeWarpSequence("warp.ts");
		// The three output names sit 5, 3 and 1 places from the end; the second run below replaces
		// them by those positions.
		String[] args = { "-s", "seq.0001-0011.cin", "-ai", "initialArtwork.cin", "-af", "finalArtwork.cin",
				"-mi", "initialArtwork.cin", "-ts", "warp.ts", "-o", "comp.0001-0011.cin",
				"-overlayOut", "over.0001-0011.cin", "-matteOut", "matte.0001-0011.cin" };
		Jvm r = Jvm.run(dir, 120, "com.ellanix.ImageTransform.CineonTransformer", args);
		assertEquals(r.out, 0, r.exit);
		for (String frame : new String[] { "0006", "0011" }) {
			// The frame index is the file number minus one, so seq.0001 is warp frame 0.
			int f = Integer.parseInt(frame) - 1;
			MultiPixelProviderShort comp = load("comp." + frame + ".cin"), seq = load("seq." + frame + ".cin");
			MultiPixelProviderShort over = load("over." + frame + ".cin"), matte = load("matte." + frame + ".cin");
			assertEquals(256, comp.pps[0].getW());
			assertTrue(matte.pps[0].getW() < 100); // fitted to the moved mask
			// inside the box: the artwork (white); outside: the frame; (158, 89) lies in the unmoved box
			double[][] in = { { 96, 96 }, { 158, 96 }, { 96, 158 }, { 158, 158 }, { 127, 127 } };
			double[][] out = { { 88, 88 }, { 166, 88 }, { 88, 166 }, { 166, 166 }, { 158, 89 }, { 158, 165 } };
			// Each point is moved by warp for this frame and rounded to the nearest pixel before
			// sampling.
			for (double[] p : in) {
				double[] q = warp(f, p[0], p[1]);
				int x = (int)Math.round(q[0]), y = (int)Math.round(q[1]);
				for (int k = 0; k < 3; k++) {
					assertEquals(frame + " at " + x + "," + y, 1023, comp.pps[k].getPixel(x, y));
					assertEquals(1023, over.pps[k].getPixel(x, y));
					assertEquals(1023, matte.pps[k].getPixel(x, y));
				}
			}
			// Outside the moved box the composite must equal the source frame and the matte must
			// be 0.
			for (double[] p : out) {
				double[] q = warp(f, p[0], p[1]);
				int x = (int)Math.round(q[0]), y = (int)Math.round(q[1]);
				for (int k = 0; k < 3; k++) {
					assertEquals(frame + " at " + x + "," + y, seq.pps[k].getPixel(x, y), comp.pps[k].getPixel(x, y));
					assertEquals(0, matte.pps[k].getPixel(x, y));
				}
			}
		}
		// -saveFullSized crops overlay and matte to the frame instead
		args[args.length - 1] = "matte2.0001-0011.cin";
		args[args.length - 3] = "over2.0001-0011.cin";
		args[args.length - 5] = "comp2.0001-0011.cin";
		// The same arguments are rerun with -saveFullSized appended.
		String[] full = new String[args.length + 1];
		System.arraycopy(args, 0, full, 0, args.length);
		full[args.length] = "-saveFullSized";
		r = Jvm.run(dir, 120, "com.ellanix.ImageTransform.CineonTransformer", full);
		assertEquals(r.out, 0, r.exit);
		MultiPixelProviderShort matte = load("matte2.0011.cin"), over = load("over2.0011.cin");
		assertEquals(256, matte.pps[0].getW());
		assertEquals(256, over.pps[0].getH());
		assertEquals(0, matte.pps[0].getCol());
	}

	@Test
	public void transformRebuildsItsMatrixAfterAnAngleIsSet() {
		// Both paths, one applied directly after setThetaDeg and one through concatenate with an
		// identity, must rotate (1, 0) by 90 degrees to (0, 1).
		Transform a = new Transform(), b = new Transform();
		a.setThetaDeg(90);
		PointFloat q = new PointFloat();
		a.transform(new PointFloat(1, 0), q);
		b.setThetaDeg(90);
		PointFloat r = b.concatenate(new Transform()).transform(1, 0);
		assertEquals(0, q.x, 1e-6);
		assertEquals(1, q.y, 1e-6);
		assertEquals(0, r.x, 1e-6);
		assertEquals(1, r.y, 1e-6);
	}
}
