/*
 * Computes a polynomial transform sequence that registers a run of images to each other and saves
 * it to the file given by -ts. The steps are: parse this class's options after the base class has
 * parsed its own, build match data from one channel of each image, pick start points inside the
 * initial mask, track them through every frame, and fit an affine or quadratic transform to the
 * tracks. Options set in the constructor are read by run, which does all the work and then exits
 * the process. When -to is given, each frame is also written out with the tracked and fitted
 * points drawn on it.
 */
package com.ellanix.ImageTransform;

import com.ellanix.AlphaMaskShort;
import com.ellanix.BasicPixelProviderShort;
import com.ellanix.Cineon;
import com.ellanix.DQFile;
import com.ellanix.ImageMatch.ImageSequenceMatcher;
import com.ellanix.ImageMatch.NormCorrCost;
import com.ellanix.ImageMatch.NormCorrelationTracker;
import com.ellanix.ImageMatch.RGBImageMatchDataShort;
import com.ellanix.ImageMatch.TrajectoryResult;
import com.ellanix.MultiPixelProviderShort;

import java.awt.Point;
import java.util.Arrays;

/**
 *	Finds a polynomial transform between images.
 */
public class FindCineonTransform extends CineonSpotRemoval {
	// Defaults
	public static final int DEFAULT_TOTAL_TRAJECTORIES = 15;
	/**
	 * How many of the tracked trajectories are kept for fitting. When this equals the total, no
	 * sorting or trimming takes place.
	 */
	public static final int DEFAULT_NUM_TRAJECTORIES = 15;
	public static final int DEFAULT_SEARCH_SIZE = 25;
	public static final int DEFAULT_MATCH_SIZE = 21;
	public static final int DEFAULT_XFORM_ORDER = 2; // quadratic
	// Point selection types
	private static final int BEST_RANDOM = 0;
	private static final int GOOD_FEATURES = 1;
	// GFT defaults
	public static final int DEFAULT_GFT_WINDOW_SIZE = 5;
	public static final float DEFAULT_GFT_THRESHOLD = 0.9f;
	// Point selection type
	public static final int DEFAULT_POINT_SELECTION_TYPE = BEST_RANDOM;
	// Tracker/matcher types
	public static final int DAN_TRACKER = 0;
	public static final int NORMCORR_TRACKER = 1;
	// Other
	public static final int DEFAULT_SCALE_FACTOR = 1;
	public static final boolean DEFAULT_MATCH_ORIGINAL = true;
	
	/**
	 * Stays "" only until processLocalArgs runs. A missing -ts makes that method exit.
	 */
	private String outputFile = "";
	/**
	 * When null, no trajectory images are written. It is set by -to.
	 */
	private com.ellanix.DQFile trajDQFile = null;
	/**
	 * How many start points are requested from the point pickers, and so how many trajectories are
	 * tracked.
	 */
	private int totalTrajectories = DEFAULT_TOTAL_TRAJECTORIES;
	private int numTrajectories = DEFAULT_NUM_TRAJECTORIES;
	private int searchSize = DEFAULT_SEARCH_SIZE;
	private int matchSize = DEFAULT_MATCH_SIZE;
	/**
	 * 1 means affine and 2 means quadratic. It is passed as the order to PolyTransformFinder.
	 */
	private int xformOrder = DEFAULT_XFORM_ORDER;
	private CineonSpotRemoval csr;
	/**
	 * Images and mask are scaled by this before matching, and the fitted transform is scaled by
	 * its reciprocal afterwards. Any value other than 1 turns off trajectory image output.
	 */
	private int scaleFactor = DEFAULT_SCALE_FACTOR;
	/**
	 * Passed to ImageSequenceMatcher and then read back from it for the normalized correlation
	 * tracker, so both trackers use the same matching mode.
	 */
	private boolean matchOriginal = DEFAULT_MATCH_ORIGINAL;
	private int pointSelectionType = DEFAULT_POINT_SELECTION_TYPE;
	private int gftWindowSize = DEFAULT_GFT_WINDOW_SIZE;
	private float gftThreshold = DEFAULT_GFT_THRESHOLD;

	/**
	 * Public, so callers can change the tracker after construction. Only NORMCORR_TRACKER selects
	 * the correlation tracker; any other value uses TrajectoryFinder.
	 */
	public int trackerType = DAN_TRACKER;

	public static void main(String args[]) throws Exception {
		FindCineonTransform fct = new FindCineonTransform(args);
		fct.run();
	}
	/**
	 * Any failure here, including a missing -ts or a number that will not parse, prints the usage
	 * and ends the process with status 1 instead of throwing.
	 */
	private void processLocalArgs() throws Exception {
		try {
			outputFile = getOption("-ts");
			if (outputFile == null) throw new Exception("Must specify output file");
			// Get scale factor
			String value = getOption("-sc");
			// Parsed with Integer, so a value like "1.5" fails and leads to the usage exit below.
			if (value != null) scaleFactor = (new Integer(value)).intValue();
			else scaleFactor = DEFAULT_SCALE_FACTOR;
			// Set matchOriginal
			if (isOptionSelected("-matchOriginal") == true) matchOriginal = true;
			// Checked after -matchOriginal, so when both flags are given, successive matching
			// wins.
			if (isOptionSelected("-matchSuccessive") == true) matchOriginal = false;
			// Set tracker type
			if (isOptionSelected("-nctracker") == true) trackerType = NORMCORR_TRACKER;
			// Get point selection type
			if (isOptionSelected("-gft") == true) pointSelectionType = GOOD_FEATURES;
			else pointSelectionType = BEST_RANDOM;
			// The threshold and window are read even without -gft, but they are only used when
			// -gft selects good features.
			value = getOption("-gftthresh");
			if (value != null) gftThreshold = (new Float(value)).floatValue();
			value = getOption("-gftwin");
			if (value != null) gftWindowSize = (new Integer(value)).intValue();
			// Get match size
			value = getOption("-ms");
			if (value != null) matchSize = (new Integer(value)).intValue();
			// Get search size
			value = getOption("-ss");
			if (value != null) searchSize = (new Integer(value)).intValue();
			// Get number of best trajectories
			value = getOption("-t");
			if (value != null) numTrajectories = (new Integer(value)).intValue();
			// Get DQ file in which to put trajectory images.
			value = getOption("-to");
			if (value != null) trajDQFile = new com.ellanix.DQFile(value); 
			// Get total number of trajectories
			value = getOption("-tt");
			if (value != null) totalTrajectories = (new Integer(value)).intValue();
			// Get transform type: default is quadratic
			if (isOptionSelected("-affine") == true) xformOrder = 1;
			// Checked last, so giving both -affine and -quadratic yields quadratic.
			if (isOptionSelected("-quadratic") == true) xformOrder = 2;
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println("Usage: FindCineonTransform" + getUsage() + CineonSpotRemoval.getUsage());
			System.err.println(e);
			System.exit(1);
		} 
	}
	/**
	 * Adds this class's settings after the base class's description. Any xformOrder other than 1
	 * is reported as quadratic.
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append(super.toString());
		buf.append("\n");
		if (trackerType == NORMCORR_TRACKER) {
			buf.append("Using normalized correlation tracker.\n");
		} else {
			buf.append("Using simple tracker.\n");
		}
		if (trajDQFile == null) {
			buf.append("Not saving trajectory images.\n");
		} else {
			buf.append("Saving trajectory images in " + trajDQFile + "\n");
		}
		buf.append("Total match trajectories to find: " + totalTrajectories + "\n");
		buf.append("Number of best trajectories to keep: " + numTrajectories + "\n");
		buf.append("Tracking point selection: ");
		if (pointSelectionType == GOOD_FEATURES) {
			buf.append("good features\n");
			buf.append("Good features window: " + gftWindowSize + "\n");
			buf.append("Good features mask threshold: " + gftThreshold + "\n");
		} else { 
			buf.append("best random\n");
		}
		buf.append("Sequence output file: "); buf.append(outputFile); buf.append("\n");
		buf.append("Scale factor: "); buf.append(scaleFactor); buf.append("\n");
		buf.append("Match original: "); buf.append(matchOriginal); buf.append("\n");
		buf.append("Search size for matching: " + searchSize + "\n");
		buf.append("Match size for correlating: " + matchSize + "\n");
		buf.append("Transform type: " + (xformOrder == 1 ? "affine" : "quadratic") + "\n");
		return buf.toString();
	}
	/**
	 * Prints the settings, computes and saves the transform, then exits with status 0. Nothing
	 * runs after this call returns control to the caller.
	 */
	public void run() throws Exception {
		System.out.println(toString());
		PolyTransformSequence pts = getPolyTransformSequence();
		System.out.println("Saving transform to: " + outputFile);
		pts.saveToFile(outputFile);
		System.out.println("Done saving.");
		System.exit(0);
	}
	/**
	 * Builds one RGBImageMatchDataShort per frame from channel index 1 of each image. Every frame
	 * goes through the same scaling, so matched coordinates stay comparable across the sequence.
	 */
	private ImageSequenceMatcher getISM() throws Exception {
		// Get the image matching data
		RGBImageMatchDataShort[] imds = new RGBImageMatchDataShort[nImages];
		for (int i = 0; i < nImages; i++) {
			BasicPixelProviderShort bpps = getImage(i, false).pps[1];
			if (scaleFactor != 1) {
				// Sets interpolation mode 0 on the source before scaling.
				bpps.setInterpolation(0);
				bpps = bpps.getScaledImage(scaleFactor);
			}
			imds[i] = new RGBImageMatchDataShort(bpps);
		}
		// Set up the sequence matcher
		NormCorrCost ncc = new NormCorrCost(matchSize, 0.f);
		ImageSequenceMatcher ism = new ImageSequenceMatcher(imds, ncc, matchOriginal);
		ism.setSearchRange(searchSize);
		return ism;
	}
	private com.ellanix.ImageTransform.TransformSequence getTransformSequence() throws Exception {
		ImageSequenceMatcher ism = getISM();
		TrajectoryFinder tf = new TrajectoryFinder(ism);
		// Create mask
		BasicPixelProviderShort bpps = (BasicPixelProviderShort)getInitialMask().getPixels();
		if (scaleFactor != 1) {
			bpps.setInterpolation(0);
			bpps = bpps.getScaledImage(scaleFactor);
		}
		AlphaMaskShort ams = new AlphaMaskShort(bpps, getInitialMask().getMaxValue());
		// Get the initial points
		Point[] pts;
		if (pointSelectionType == BEST_RANDOM) {
			pts = tf.getRandomPoints(ams, totalTrajectories);
		} else {
			pts = tf.getBestFeaturePoints(ams, gftWindowSize, gftThreshold, totalTrajectories);
		}
		System.out.println("Got " + pts.length + " initial points");
		// Track the points
		TrajectoryResult[] trajectoryResults;
		if (trackerType == NORMCORR_TRACKER) {
			System.out.println("Tracking using normalized correlation tracker");
			NormCorrelationTracker nct = new NormCorrelationTracker(ism.getImageMatchData(), matchSize, searchSize, ism.getMatchOriginal(), true);
			trajectoryResults = nct.getTrajectories(pts);
		} else {
			System.out.println("Tracking using simple tracker.");
			trajectoryResults = tf.getTrajectories(pts);
		}
		System.out.println("Done tracking: got " + trajectoryResults.length + " trajectories");
		// Sort trajectory results
		if (numTrajectories != totalTrajectories) {
			Arrays.sort(trajectoryResults);
			TrajectoryResult[] trs1 = new TrajectoryResult[Math.min(numTrajectories, trajectoryResults.length)];
			for (int i = 0; i < trs1.length; i++) trs1[i] = trajectoryResults[i];
			trajectoryResults = trs1;
		}
		// Calculate results
		System.out.println("Calculating transform sequence");
		TransformSequence ts = new TransformFinder(trajectoryResults).calculateTransformSequence();
		TransformSequence res = ts;
		if (scaleFactor != 1) res = ts.getScaled(1. / (double)scaleFactor);
		// Get trajectories (for debugging/viewing)
		if (trajDQFile != null) {
			if (scaleFactor == 1) {
				try {
					System.out.println("Saving trajectories");
					saveTrajectories(trajDQFile, trajectoryResults, getTrajectories(trajectoryResults, res));
				} catch(Exception e) {System.err.println(e);}
			} else {
				System.err.println("Unable to save trajectories if scale is not 1");
			}
		}
		return res;
	}
	/**
	 * The main pipeline: match data, then a mask, then start points, then tracks, then an optional
	 * trim, then a polynomial fit, then a rescale. The mask gets the same scaling as the images,
	 * so the chosen points lie in the same coordinate space that the trackers search.
	 */
	private com.ellanix.ImageTransform.PolyTransformSequence getPolyTransformSequence() throws Exception {
		ImageSequenceMatcher ism = getISM();
		TrajectoryFinder tf = new TrajectoryFinder(ism);
		// Create mask
		BasicPixelProviderShort bpps = (BasicPixelProviderShort)getInitialMask().getPixels();
		if (scaleFactor != 1) {
			bpps.setInterpolation(0);
			bpps = bpps.getScaledImage(scaleFactor);
		}
		// The mask's maximum value is taken from the unscaled mask, because scaling only changes
		// its size.
		AlphaMaskShort ams = new AlphaMaskShort(bpps, getInitialMask().getMaxValue());
		// Get the initial points
		Point[] pts;
		if (pointSelectionType == BEST_RANDOM) {
			pts = tf.getRandomPoints(ams, totalTrajectories);
		} else {
			pts = tf.getBestFeaturePoints(ams, gftWindowSize, gftThreshold, totalTrajectories);
		}
		System.out.println("Got " + pts.length + " initial points");
		// Track the points
		TrajectoryResult[] trajectoryResults;
		if (trackerType == NORMCORR_TRACKER) {
			System.out.println("Tracking using normalized correlation tracker");
			// The final true argument is passed through as given.
			NormCorrelationTracker nct = new NormCorrelationTracker(ism.getImageMatchData(), matchSize, searchSize, ism.getMatchOriginal(), true);
			trajectoryResults = nct.getTrajectories(pts);
		} else {
			System.out.println("Tracking using simple tracker.");
			trajectoryResults = tf.getTrajectories(pts);
		}
		System.out.println("Done tracking: got " + trajectoryResults.length + " trajectories");
		// Sort trajectory results
		if (numTrajectories != totalTrajectories) {
			Arrays.sort(trajectoryResults);
			TrajectoryResult[] trs1 = new TrajectoryResult[Math.min(numTrajectories, trajectoryResults.length)];
			for (int i = 0; i < trs1.length; i++) trs1[i] = trajectoryResults[i];
			trajectoryResults = trs1;
		}
		// Calculate results
		System.out.println("Calculating transform sequence");
		PolyTransformSequence ts = new PolyTransformFinder(trajectoryResults, xformOrder).calculatePolyTransformSequence();
		PolyTransformSequence res = ts;
		// This undoes the scaling of the images. For example, scaleFactor 2 rescales the transform
		// by 0.5.
		if (scaleFactor != 1) res = ts.getScaled(1. / (double)scaleFactor);
		// Get trajectories (for debugging/viewing)
		if (trajDQFile != null) {
			// Trajectory coordinates are in scaled-image space, while the frames drawn on are
			// unscaled, so drawing is only done at scale 1.
			if (scaleFactor == 1) {
				try {
					System.out.println("Saving trajectories");
					saveTrajectories(trajDQFile, trajectoryResults, getTrajectories(trajectoryResults, res));
				} catch(Exception e) {e.printStackTrace();}
			} else {
				System.err.println("Unable to save trajectories if scale is not 1");
			}
		 }
		return res;
	}
	public static String getUsage() {
		return " -ts sequenceOutputFile [-sc scaleFactor] [-matchOriginal] [-matchSuccessive]" +
			" [-nctracker] [-gft] [-ms matchSize] [-ss searchSize] [-to trajectoryImageOutputFiles]";
	}

	// For debugging: fill each of the trajectories with a given fill value.
	// Saves an image sequence with dots along each trajectory.
	// Red is original, green is transformed.
	private void saveTrajectories(com.ellanix.DQFile dqfile,
									TrajectoryResult[] trajectoryResults,
									TrajectoryResult[] transformedTrajectoryResults) throws Exception {
		// Each frame is loaded again, then marked and written to its own path in dqfile. Every
		// trajectory must hold at least nImages points. The original points get 1023 in channel 0
		// and 0 in the others. The transformed points get 1023 in channel 1 and 0 in the others.
		for (int i = 0; i < nImages; i++) {
			MultiPixelProviderShort mpps = getImage(i, false);
			for (int j = 0; j < trajectoryResults.length; j++) {
				float x = trajectoryResults[j].trajectory[i].x;
				float y = trajectoryResults[j].trajectory[i].y;
				setAntialiasedPixel(x, y, mpps.pps[0], (short)1023);
				setAntialiasedPixel(x, y, mpps.pps[1], (short)0);
				setAntialiasedPixel(x, y, mpps.pps[2], (short)0);
				x = transformedTrajectoryResults[j].trajectory[i].x;
				y = transformedTrajectoryResults[j].trajectory[i].y;
				setAntialiasedPixel(x, y, mpps.pps[0], (short)0);
				setAntialiasedPixel(x, y, mpps.pps[1], (short)1023);
				setAntialiasedPixel(x, y, mpps.pps[2], (short)0);
			}
			Cineon.writeAsRGBCineon(mpps, dqfile.getFullPathOfImage(i));
			System.out.println("Wrote trajectory image " + i);
		}
	}
	// Blend fillValue into the pixels around the point (x, y), antialiased by distance.
	private void setAntialiasedPixel(float x, float y, BasicPixelProviderShort bpps, short fillValue) {
			// Visits the 3x3 pixels around the rounded point and skips any that fall outside the
			// image. The blend weight falls off linearly to zero at a distance of 1.1. A point
			// exactly on a pixel centre sets that pixel fully, and its side neighbours, at a
			// distance of 1, get a weight of about 0.09. The diagonal neighbours, at about 1.41,
			// are left unchanged.
			int ixo = (int)(x + .5f); int iyo = (int)(y + .5f);
			int maxJ = bpps.getMaxCol();
			int maxI = bpps.getMaxRow();
			float radius = 1.1f;
			for (int iy = iyo - 1; iy <= iyo + 1; iy++) {
				if (iy < 0 || iy > maxI) continue;
				int maxIx = ixo + 1;
				float dy = y - iy;
				float dy2 = dy * dy;
				for (int ix = ixo - 1; ix <= maxIx; ix ++) {
					if (ix < 0 || ix > maxJ) continue;
					float dx = ix - x;
					float rad = (float)Math.sqrt(dy2 + dx * dx);
					float alpha = 1.f - rad / radius;
					if (alpha > 0.f) {
						// Fill pixel
                        short pv = bpps.getPixel(ix, iy);
                        // Moves the pixel toward fillValue by alpha. The cast truncates the
                        // blended value.
                        bpps.setPixel(ix, iy, (short)(pv + alpha * (fillValue - pv)));
					}
				}
			}
	}
	// Just for debugging and viewing: get the TrajectoryResults of the PolyTransformSequence,
	// i.e. the initial points of each trajectory moved along by the transform to each frame.
	private TrajectoryResult[] getTrajectories(TrajectoryResult[] trajectoryResults,
									PolyTransformSequence polyTransformSequence) {
		int nTrajectories = trajectoryResults.length;
		// The input must be non-empty, and every trajectory is assumed to be as long as the first
		// one.
		int trajectoryLength = trajectoryResults[0].trajectory.length;
		TrajectoryResult[] transformedTrajectoryResults = new TrajectoryResult[nTrajectories];
		// These buffers are reused for every point, and each result is copied into a new
		// PointFloat.
		double[] pIn = new double[2];
		double[] pOut = new double[2];
		for (int i = 0; i < nTrajectories; i++) {
			transformedTrajectoryResults[i] = new TrajectoryResult();
			TrajectoryResult tr = transformedTrajectoryResults[i];
			tr.trajectory = new PointFloat[trajectoryLength];
			pIn[0] = trajectoryResults[i].trajectory[0].x;
			pIn[1] = trajectoryResults[i].trajectory[0].y;
			for (int j = 0; j < trajectoryLength; j++) {
				// Every frame, including frame 0, is computed by mapping the trajectory's first
				// point through the transform from the initial frame. This shows where the fit
				// predicts the point, independent of the tracking.
				polyTransformSequence.getTransformFromInitial(j).transform(pIn, pOut);
				tr.trajectory[j] = new PointFloat((float)pOut[0], (float)pOut[1]);
			}
		}
		return transformedTrajectoryResults;
	}
	private TrajectoryResult[] getTrajectories(TrajectoryResult[] trajectoryResults,
									TransformSequence ts) {
		int nTrajectories = trajectoryResults.length;
		int trajectoryLength = trajectoryResults[0].trajectory.length;
		TrajectoryResult[] transformedTrajectoryResults = new TrajectoryResult[nTrajectories];
		PointFloat pIn = new PointFloat();
		PointFloat pOut = new PointFloat();
		for (int i = 0; i < nTrajectories; i++) {
			transformedTrajectoryResults[i] = new TrajectoryResult();
			TrajectoryResult tr = transformedTrajectoryResults[i];
			tr.trajectory = new PointFloat[trajectoryLength];
			tr.trajectory[0] = trajectoryResults[i].trajectory[0];
			pIn.x = tr.trajectory[0].x; pIn.y = tr.trajectory[0].y;
			for (int j = 1; j < trajectoryLength; j++) {
				ts.getTransformFromInitial(j).transform(pIn, pOut);
				tr.trajectory[j] = new PointFloat(pOut.x, pOut.y);
			}
		}
		return transformedTrajectoryResults;
	}
	/**
	 * Java runs this class's field initializers after super returns, so the defaults are in place
	 * before processLocalArgs overrides them.
	 */
	public FindCineonTransform(String[] args) throws Exception {
		super(args);
		processLocalArgs();
	}
}
