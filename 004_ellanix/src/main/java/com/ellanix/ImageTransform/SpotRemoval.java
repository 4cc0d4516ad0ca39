package com.ellanix.ImageTransform;

import com.ellanix.DQFile;
import com.ellanix.ImageMatch.ImageSequenceMatcher;
import com.ellanix.ImageMatch.NormCorrCost;
import com.ellanix.ImageMatch.RGBImageMatchData;
import com.ellanix.ImageMatch.TrajectoryResult;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.util.Vector;

import javax.swing.ImageIcon;

/**
 * Holds the setup for spot removal over a series of images, for example
 * the DQFile series <faClayCrack11.jpg, faClayCrack12.jpg, ..., faClayCrack56.jpg>,
 * together with the initial and final artwork and masks marking the spot,
 * and finds the transform sequence that follows the masked region through
 * the images.
 */
public class SpotRemoval {
	//
	// CONSTANTS
	//

	public final static int DEFAULT_SEARCH_SIZE = 21;
	public final static int DEFAULT_MATCH_SIZE = 25;
	public final static int DEFAULT_BLUR_SIZE = 9;
	public final static int DEFAULT_TOTAL_TRAJECTORIES = 100;
	public final static int DEFAULT_TRAJECTORIES = 20;

	//
	// INSTANCE VARIABLES
	//

	private DQFile sourceFiles = null;
	// These files are purely documentary. There's no problem with them being null.
	// The same holds true for the next set of strings.
	private String initialMaskFile = null;
	private String finalMaskFile = null;
	private Mask initialMask = null;
	private Mask finalMask = null;
	private TransformSequence tseq = null;
	private String initialArtworkFile = null;
	private String finalArtworkFile = null;

	// Not documentary.
	private BufferedImage initialArtwork = null;
	private BufferedImage finalArtwork = null;

	private boolean blendDC = false;
	private float blendFactor = 1.0f;
	private BufferedImage[] sourceFilesCache;
	private int firstFrame;
	private int nImages;

	public int searchSize = DEFAULT_SEARCH_SIZE;
	public int matchSize = DEFAULT_MATCH_SIZE;
	public int blurSize = DEFAULT_BLUR_SIZE;
	public int totalTrajectories = DEFAULT_TOTAL_TRAJECTORIES;
	public int trajectories = DEFAULT_TRAJECTORIES;

	private Vector argsv = new Vector();

	//
	// CONSTRUCTORS
	//

	public SpotRemoval(DQFile sourceFiles,
	                   BufferedImage initialArtwork, BufferedImage finalArtwork,
	                   Mask initialMask, Mask finalMask,
	                   float blendFactor, boolean blendDC) {
		super();
		this.sourceFiles = sourceFiles;
		this.initialArtwork = initialArtwork; this.finalArtwork = finalArtwork;
		this.initialMask = initialMask; this.finalMask = finalMask;
		this.blendFactor = blendFactor; this.blendDC = blendDC;
		setup();
	}

	/**
	 * Args are recorded in argsv before they are processed, so a nested "-f" file's tokens land
	 * after the command-line tokens. sanityCheck must run before setup, because setup reads
	 * sourceFiles.
	 */
	public SpotRemoval(String[] args) throws Exception {
		super();
		addArgs(args);
		processArgs(args);
		sanityCheck();
		setup();
	}

	//
	// METHODS
	//

	public static void main(String[] args) throws Exception {
		new SpotRemoval(args);
		System.exit(0);
	}

	/**
	 * Requires sourceFiles to be non-null. The cache has one slot per frame, indexed from
	 * firstFrame, so frame firstFrame is slot 0.
	 */
	private void setup() {
		firstFrame = sourceFiles.getFirstFrame(); nImages = sourceFiles.getNFrames();
		sourceFilesCache = new BufferedImage[sourceFiles.getNFrames()];
		for (int i = 0; i < sourceFilesCache.length; i++) {
			sourceFilesCache[i] = null;
		}
	}

	private void sanityCheck() throws Exception {
		if (sourceFiles == null) throw new Exception("Must specify source files (\"-s files\")");
		if (initialArtwork == null) throw new Exception("Must specify initial artwork (\"-ai file\")");
		if (finalArtwork == null) throw new Exception("Must specify final artwork (\"-af file\")");
		if ( (initialMask == null) && (finalMask == null) ) throw new Exception("Must specify at least one mask (\"-mi initialMask\"  \"-mf finalMask\")");
	}

	private void processArgs(String[] args) throws Exception {
		for (int i = 0; i < args.length; i++) {
			String arg = args[i];
			// May or may not be a parameter
			String parameter = null;
			// A value-taking flag given last gets null as its value.
			if (i < args.length - 1) {
				parameter = args[i+1];
			}
			// Flags are applied in order and later ones override earlier ones. For example, "-dc
			// -nodc" leaves blendDC false. Unrecognised tokens are skipped one at a time.
			if (arg.equals("-af")) {
				// Final artwork image file
				finalArtworkFile = parameter;
				finalArtwork = loadBufferedImage(parameter);
				// Skips the token just consumed as this flag's value. Only -dc and -nodc take no
				// value.
				i++;
			} else if (arg.equals("-ai")) {
				// Initial artwork image file
				initialArtworkFile = parameter;
				initialArtwork = loadBufferedImage(parameter);
				i++;
			} else if (arg.equals("-bf")) {
				// blend factor
				blendFactor = (new Float(parameter)).floatValue();
				i++;
			} else if (arg.equals("-bs")) {
				// Blur size
				blurSize = (new Integer(parameter)).intValue();
				i++;
			} else if (arg.equals("-dc")) {
				// Blend DC
				blendDC = true;
			} else if (arg.equals("-f")) {
				// File of other args, with data in it
				String[] fargs = readFileAsStrings(parameter);
				addArgs(fargs);
				processArgs(fargs);
				i++;
			} else if (arg.equals("-mf")) {
				// Final artwork mask file
				finalMaskFile = parameter;
				finalMask = new Mask(loadBufferedImage(parameter));
				i++;
			} else if (arg.equals("-mft")) {
				// Final artwork mask file, thresholded
				finalMaskFile = parameter;
				// The last of -mf and -mft wins for the final mask and its recorded file name.
				finalMask = new Mask(loadBufferedImage(parameter), 7);
				i++;
			} else if (arg.equals("-mi")) {
				// Initial artwork mask file
				initialMaskFile = parameter;
				initialMask = new Mask(loadBufferedImage(parameter));
				i++;
			} else if (arg.equals("-mit")) {
				// Initial artwork mask file, thresholded
				initialMaskFile = parameter;
				initialMask = new Mask(loadBufferedImage(parameter), 7);
				i++;
			} else if (arg.equals("-ms")) {
				// Matching size
				matchSize = (new Integer(parameter)).intValue();
				i++;
			} else if (arg.equals("-nodc")) {
				// Not blend DC
				blendDC = false;
			} else if (arg.equals("-s")) {
				sourceFiles = new DQFile(parameter);
				i++;
			} else if (arg.equals("-ss")) {
				// Search size
				searchSize = (new Integer(parameter)).intValue();
				i++;
			} else if (arg.equals("-tt")) {
				// Total trajectories
				totalTrajectories = (new Integer(parameter)).intValue();
				i++;
			} else if (arg.equals("-t")) {
				// Trajectories
				trajectories = (new Integer(parameter)).intValue();
				i++;
			}
		}
	}

	private void addArgs(String[] args) {
		int i;
		for (i = 0; i < args.length; i++) {
			argsv.addElement(args[i]);
		}
	}

	/**
	 * Returns every whitespace-separated token in the file, with no quoting or comment handling.
	 * An empty file gives an empty array.
	 */
	private String[] readFileAsStrings (String fileName)
		throws IOException {
		FileInputStream fis;
		fis = new FileInputStream(fileName);
		Reader r = new BufferedReader(new InputStreamReader(fis));
		StreamTokenizer st = new StreamTokenizer(r);
		// After resetSyntax, only '!'..127 are word characters and 0..32 are separators. Any other
		// character comes back as a non-word token, is dropped, and splits the word around it.
		st.resetSyntax();
		st.wordChars('!', (char)127);
		st.whitespaceChars(0, 32);
		Vector v = new Vector();
		while (st.nextToken() != StreamTokenizer.TT_EOF) {
			if (st.ttype == StreamTokenizer.TT_WORD) {
				v.addElement(st.sval);
			}
		}
		r.close();
		String[] sarray = new String[v.size()];
		v.copyInto(sarray);
		return sarray;
	}

	//----------------------------------------------------------------------
	// Input processing
	//----------------------------------------------------------------------
	public BufferedImage getFrame (int frameNumber, boolean doCache)
	    throws Exception {
		// Frames are numbered from firstFrame. A frame outside firstFrame .. firstFrame+nFrames-1
		// throws ArrayIndexOutOfBoundsException.
		int index = frameNumber - firstFrame;
		// A cached frame is returned even when doCache is false. Callers share that same object.
		if (sourceFilesCache[index] != null) {
			return sourceFilesCache[index];
		}
		// else
		BufferedImage bi = loadBufferedImage(sourceFiles.getFullPathOfFrame(frameNumber));
		if (doCache == true) {
			sourceFilesCache[index] = bi;
		}
		return bi;
	}

	public BufferedImage getImage (int imageNumber, boolean doCache)
		throws Exception {
		// imageNumber is zero-based. With firstFrame 11, image 0 is frame 11.
		return getFrame(imageNumber + firstFrame, doCache);
	}

	/**
	 * @return Returns the final artwork.
	 */
	public BufferedImage getFinalArtwork() {
		return finalArtwork;
	}
	/**
	 * @param finalArtwork The finalArtwork to set.
	 */
	public void setFinalArtwork(BufferedImage finalArtwork) {
		this.finalArtwork = finalArtwork;
	}
	/**
	 * @return Returns the initial artwork.
	 */
	public BufferedImage getInitialArtwork() {
		return initialArtwork;
	}
	/**
	 * @param initialArtwork The initialArtwork to set.
	 */
	public void setInitialArtwork(BufferedImage initialArtwork) {
		this.initialArtwork = initialArtwork;
	}
	/**
	 * @return Returns the tseq.
	 */
	public TransformSequence getTseq() {
		return tseq;
	}
	/**
	 * @param tseq The tseq to set.
	 */
	public void setTseq(TransformSequence tseq) {
		this.tseq = tseq;
	}
	/**
	 * @return Returns the initialMask.
	 */
	public Mask getInitialMask() {
		return initialMask;
	}
	/**
	 * @param initialMask The initialMask to set.
	 */
	public void setInitialMask(Mask initialMask) {
		this.initialMask = initialMask;
	}
	/**
	 * @return Returns the finalMask.
	 */
	public Mask getFinalMask() {
		return finalMask;
	}
	/**
	 * @param finalMask The finalMask to set.
	 */
	public void setFinalMask(Mask finalMask) {
		this.finalMask = finalMask;
	}
	/**
	 * @return Returns the sourceFiles.
	 */
	public DQFile getSourceFiles() {
		return sourceFiles;
	}
	/**
	 * @param sourceFiles The sourceFiles to set.
	 */
	public void setSourceFiles(DQFile sourceFiles) {
		this.sourceFiles = sourceFiles;
	}
	/**
	 * @return Returns the blendFactor.
	 */
	public float getBlendFactor() {
		return blendFactor;
	}
	/**
	 * @param blendFactor The blendFactor to set.
	 */
	public void setBlendFactor(float blendFactor) {
		this.blendFactor = blendFactor;
	}
	/**
	 * @return Returns the blendDC.
	 */
	public boolean getBlendDC() {
		return blendDC;
	}
	/**
	 * @param blendDC The blendDC to set.
	 */
	public void setBlendDC(boolean blendDC) {
		this.blendDC = blendDC;
	}

	public static BufferedImage loadBufferedImage (String fileName)
	    throws Exception {
	    File f = new File(fileName);
	    // Checked up front so a missing file gets its own message, apart from a load error.
	    if (f.exists() == false) {
	        throw new Exception("File " + fileName + " not found.");
	    }
   
	    // Wait until the image dimensions are known
	    ImageIcon icon = new ImageIcon(fileName);
	    Image image = icon.getImage();
	    // Polls every 100 ms until both dimensions are known. An interrupt does not end the wait;
	    // only an ERRORED load status does.
	    while (image.getWidth(null) == -1 || image.getHeight(null) == -1) {
	        if (icon.getImageLoadStatus() == MediaTracker.ERRORED) {
	            throw new Exception("File " + fileName + " can't be loaded.");
	        }
	        try {
	            Thread.sleep(100);
	        } catch (InterruptedException ie) {
	        }
	    }
   
	    System.out.println("Loaded: " + fileName);
   
	    int h = image.getHeight(null);
	    int w = image.getWidth(null);
	    // Every image is redrawn into TYPE_INT_ARGB, so callers always get the same pixel layout
	    // whatever the file format.
	    BufferedImage bimg = new BufferedImage(w, h,
	            BufferedImage.TYPE_INT_ARGB);
	    Graphics2D g = bimg.createGraphics();
	    g.drawImage(image, null, null);
	    image.flush();
   
	    return bimg;
	}

	/**
	 * Loads all nImages frames without caching, so this does not fill the frame cache. Each frame
	 * is enlarged by scaleFactor first; for example, 2 turns 640x480 into 1280x960.
	 */
	public ImageSequenceMatcher getISM(int matchSize, int searchSize, int scaleFactor, boolean matchOriginal) throws Exception {
		// Create match data for all the images in the sequence
		RGBImageMatchData[] matchData = new RGBImageMatchData[nImages];
		for (int i = 0; i < nImages; i++) {
			// Do _not_ cache things when loading in bulk like this;
			// that's what getImage(i)'s caching system is for.
			BufferedImage bi = getImage(i, false);
			if (scaleFactor != 1) {
				bi = getScaledImage(bi, scaleFactor);
			}
			matchData[i] = new RGBImageMatchData(bi);
		}
		// Create the correlator
		NormCorrCost correlator = new NormCorrCost(matchSize, 0.0f);
		// Build match data from the images
		ImageSequenceMatcher ism = new ImageSequenceMatcher(matchData, correlator, matchOriginal);
		ism.setSearchRange(searchSize);
		return ism;
	}

	public TransformSequence getTransformSequence(int scaleFactor, boolean matchOriginal) throws Exception {
		// Set up ISM, set up TrajectoryFinder, then get best candidates,
		// then find transform sequence
		TrajectoryFinder tf = new TrajectoryFinder(getISM(matchSize, searchSize, scaleFactor, matchOriginal));
		// Without an initial mask, one is built from the initial artwork. The mask is blurred at
		// original resolution, so after scaling the blur spans about blurSize * scaleFactor
		// pixels; for example, 9 at scale 2 spans about 18.
		Mask initialBlurMask = (initialMask != null ? initialMask : new Mask(initialArtwork, 7)).getBlurred(ConeBlur.getConeBlur(blurSize));
		if (scaleFactor != 1) {
			// Scaled so mask coordinates line up with the scaled match data.
			initialBlurMask = new Mask(getScaledImage(initialBlurMask.getBI(), scaleFactor));
		}
		TrajectoryResult[] bestTrajectories = tf.getBestRandomTrajectories(
				initialBlurMask,
				totalTrajectories,
				trajectories);
		TransformFinder tfinder = new TransformFinder(bestTrajectories);
		TransformSequence ts = tfinder.calculateTransformSequence();
		if (scaleFactor == 1) {
			return ts;
		}
		// Brings the transforms back to original image coordinates; a scaleFactor of 2 scales them
		// by 0.5.
		return ts.getScaled(1.0 / scaleFactor);
	}

	/**
	 * Returns the token after the first occurrence of optionName, which may be a command-line
	 * value rather than the one processArgs applied last. A name with nothing after it gives null.
	 */
	public String getOption(String optionName) {
		// Fall out when there's only one thing or nothing left.
		if (argsv.size() <= 1) {
			return null;
		}
		// Search for the next thing after optionName.
		for (int n = 0; n < argsv.size() - 1; n++) {
			if (optionName.equals((String)argsv.elementAt(n))) {
				// argsv.size() checked above
				return (String)argsv.elementAt(n+1);
			}
		}
		// Not found
		return null;
	}

	public static String getUsage() {
		return  " -s sourceFrames" +
		        " -ai initialArtwork" +
				" -af finalArtwork" +
		        " [-mi initialMask]" +
		        " [-mf finalMask]" +
				" [-ms matchSize]" +
				" [-ss searchSize]" +
				" [-dc]" +
		        " [-nodc]" +
				" [-bf blendFactor]";
	}

	private BufferedImage getScaledImage(BufferedImage bi, int scalar) {
		int width = bi.getWidth();
		int height = bi.getHeight();
		// The output is scalar times wider and higher, drawn with bicubic interpolation.
		BufferedImage biOut = new BufferedImage(scalar * width, scalar * height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = biOut.createGraphics();
		setupGraphics(g);
		AffineTransform at = AffineTransform.getScaleInstance(scalar,scalar);
		g.transform(at);
		g.drawImage(bi, null, null);
		return biOut;
	}

	private static void setupGraphics(Graphics2D g)
	{
	    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("Source files: " + sourceFiles + "\n");
		sb.append("Initial artwork: " + initialArtworkFile + "\n");
		sb.append("Final artwork: " + finalArtworkFile + "\n");
		// The file names are set only from args. A mask passed to the first constructor still
		// shows as the artwork here.
		sb.append("Initial mask: " + (initialMaskFile == null ? "<initial artwork>" : initialMaskFile) + "\n");
		sb.append("Final mask: " + (finalMaskFile == null ? "<final artwork>" : finalMaskFile) + "\n");
		sb.append("Blend factor: " + blendFactor + "\n");
		sb.append("Blend DC: " + blendDC + "\n");
		sb.append((tseq == null ? "No t" : "T") + "ransform sequence specified.\n");
		sb.append("Search size for matching: " + searchSize + "\n");
		sb.append("Match size for correlating: " + matchSize + "\n");
		sb.append("Blur size for masks: " + blurSize + "\n");
		sb.append("Total match trajectories to find: " + totalTrajectories + "\n");
		sb.append("Number of best trajectories to keep: " + trajectories + "\n");
		return sb.toString();
	}

	public static String getHelp() {
		StringBuffer sb = new StringBuffer();
		sb.append("Sources are image sources in DQFile format\n");
		sb.append("output are output files in DQFile format\n");
		sb.append("TransformSeq is a file containing a serialized TransformSequence object\n");
		sb.append("blendFactor is between 0.0 and 1.0; 0.0 means use average artwork, 1.0 means\n");
		sb.append("blend between the initial and final artwork linearly thru the sequence.\n");
		sb.append("-dc means to blend DC; -nodc means not to (default behavior)\n");
		return sb.toString();
	}
}
