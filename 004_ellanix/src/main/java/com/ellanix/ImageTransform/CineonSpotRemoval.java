/*
 * Parses command-line options for a spot removal run and loads what they name: a numbered sequence
 * of source frames, initial and final RGB artwork, and initial and final alpha masks. The
 * constructor stores every argument token, applies the options left to right, then requires source
 * frames, both artworks and at least one mask. An option file given with -f is read, stored and
 * applied at the point where it appears. Source frames are read lazily by frame number through an
 * optional per-frame cache. Subclasses read their own options afterwards from the stored tokens
 * through getOption and isOptionSelected.
 */
package com.ellanix.ImageTransform;

import com.ellanix.AlphaMaskShort;
import com.ellanix.Cineon;
import com.ellanix.DQFile;
import com.ellanix.MultiPixelProviderShort;
import com.ellanix.RectangularImageRegion;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.util.Vector;

/**
 * Class to do basic operations of the spot removal tool.  If you need to, for
 * some reason, do other write processors based on basic spot remover stuff, you
 * can subclass CineonSpotRemoval
 *
 */
public class CineonSpotRemoval {

  /**
   * Blur size used when a mask template is loaded with -mit or -mft, unless a -bs earlier in the
   * arguments changes it.
   */
  public static final int DEFAULT_BLUR_SIZE = 9;
  public static final int DEFAULT_DILATION_PIXELS = 0;
  public static final float DEFAULT_MASK_SCALE_FACTOR = 1.0f;
  
  /**
   * Set by -s; gives the frame range and the path of each frame.
   */
  protected DQFile sourceFiles = null;
  protected String initialMaskFile = null;
  protected String finalMaskFile = null;
  protected AlphaMaskShort initialMask = null;
  protected AlphaMaskShort finalMask = null;
  protected String initialArtworkFile = null;
  protected String finalArtworkFile = null;
  protected MultiPixelProviderShort initialArtwork = null;
  protected MultiPixelProviderShort finalArtwork = null;
  protected float maskScaleFactor = DEFAULT_MASK_SCALE_FACTOR;
  
  /**
   * One slot per source frame, indexed by frame number minus firstFrame; a slot stays null until
   * getFrame loads that frame with caching requested.
   */
  protected MultiPixelProviderShort[] sourceFilesCache;
  protected int firstFrame;
  protected int lastFrame;
  protected int nImages;
  
  /**
   * Bounds of the first source frame, set by -s; mask templates loaded with -mit or -mft are
   * fitted against it, so -s must come before them.
   */
  protected RectangularImageRegion imageRegion = null;
    
  private int blurSize = DEFAULT_BLUR_SIZE;
  private int dilationPixels = DEFAULT_DILATION_PIXELS;
  
  /**
   * Every argument token in order: command-line tokens first, then the tokens of each -f file as
   * it is reached. getOption and isOptionSelected search this list.
   */
  private Vector argsv = new Vector();

  /**
   *  Called when class is run as a command line application
   */
  public static void main(String[] args) throws Exception {
    
    // The constructor does all parsing, loading and checking; an exception thrown there ends main
    // before the exit call.
    new CineonSpotRemoval(args);
    System.exit(0);
  }

  /**
   * Private, so the subclass's check of the same name neither overrides nor replaces it; it runs
   * once, from this constructor, after all options have been applied.
   */
  private void sanityCheck() throws Exception {
    
    if (sourceFiles == null) {
      throw new Exception("Must specify source files (\"-s files\")");
    }
    if (initialArtwork == null) {
      throw new Exception("Must specify initial artwork (\"-ai file\")");
    }
    if (finalArtwork == null) {
      throw new Exception("Must specify final artwork (\"-af file\")");
    }
    // One mask is enough; the subclass warps whichever mask is present.
    if (initialMask == null && finalMask == null) {
      throw new Exception("Must specify at least one mask (\"-mi initialMask\"  \"-mf finalMask\")");
    }
  }
    
  /* Getter/setter stuff */
  public int getNImages() {
    return nImages;
  }
      
  /**
   * Walks the tokens left to right; a recognized option takes the next token as its value and
   * skips it. Unrecognized tokens are passed over one at a time, which leaves subclass options for
   * getOption. Blur, dilation and scale settings are read at the moment a template is loaded, so
   * -bs, -md and -msf only affect -mit or -mft options that come after them.
   */
  private void processArgs(String[] args) throws Exception {
    
    for (int i=0; i<args.length; i++) {
      
      String option = args[i];
      String optarg = null;
      // For the last token there is no following token, so optarg stays null.
      if (i<(args.length-1)) {
        optarg = args[i+1];
      }
      
      if (option.equals("-af")) {
        finalArtworkFile = optarg;
        finalArtwork = Cineon.loadRGBCineon(optarg);
        i++;
      }
      else if (option.equals("-ai")) {
        initialArtworkFile = optarg;
        initialArtwork = Cineon.loadRGBCineon(optarg);
        i++;
      }
      else if (option.equals("-bs")) {
        blurSize = (new Integer(optarg)).intValue();
        i++;
      }
      else if (option.equals("-f")) {
        // The file's tokens are appended to argsv and applied recursively right here, so they act
        // as if inserted at the -f position; later command-line options can still override them.
        String[] optionStrings = readFileAsStrings(optarg);
        addArgs(optionStrings);
        processArgs(optionStrings);
        i++;
      }
      else if (option.equals("-md")) {
        dilationPixels = (new Integer(optarg)).intValue();
        i++;
      }
      else if (option.equals("-mf")) {
        finalMaskFile = optarg;
        // A plain mask is loaded with no region, no blur, scale 1 and no dilation; only the
        // template forms use the stored settings.
        finalMask = AlphaMaskShort.loadCineonMask(optarg, null, 0, 1.0f, 0);
        i++;
      }
      else if (option.equals("-mft")) {
        // Exits the process with status 1 instead of throwing, so the caller never sees an
        // exception for this case.
        if (imageRegion == null) {
          System.err.println("Must specify source images before loading any mask templates.");
          System.exit(1);
        }
        finalMaskFile = optarg;
        finalMask = AlphaMaskShort.loadCineonMask(optarg, imageRegion, blurSize, 
                                                maskScaleFactor, dilationPixels);
        i++;
      }
      else if (option.equals("-mi")) {
        initialMaskFile = optarg;
        initialMask = AlphaMaskShort.loadCineonMask(optarg, null, 0, 1.0f, 0);
        i++;
      }
      else if (option.equals("-mit")) {
        if (imageRegion == null) {
          System.err.println("Must specify source images before loading any mask templates.");
          System.exit(1);
        }
        initialMaskFile = optarg;
        initialMask = AlphaMaskShort.loadCineonMask(optarg, imageRegion, blurSize, 
                                          maskScaleFactor, dilationPixels);
        i++;
      }
      else if (option.equals("-msf")) {
        maskScaleFactor = (new Float(optarg)).floatValue();
        i++;
      }
      else if (option.equals("-s")) {
        sourceFiles = new DQFile(optarg);
        firstFrame = sourceFiles.getFirstFrame();
        lastFrame = sourceFiles.getLastFrame();
        nImages = sourceFiles.getNFrames();
        // A fresh cache for the new frame range; the loop sets each slot to null, which is also
        // the array default.
        sourceFilesCache = new MultiPixelProviderShort[sourceFiles.getNFrames()];
        for (int j=0; j<sourceFilesCache.length; j++) {
          sourceFilesCache[j] = null;
        }
        // The first frame is loaded without caching, only to take its bounds.
        imageRegion = 
          new RectangularImageRegion(getImage(0, false));
        i++;
      }
    }
  }
  
  private void addArgs(String[] strArr) {
    for (int i=0; i<strArr.length; i++) {
      argsv.addElement(strArr[i]);
    }
  }

  /**
   * Splits a text file into tokens on character codes 0 to 32 (controls and space); runs of codes
   * 33 to 127 form words. An options file can therefore spread arguments across lines, e.g. "-bs
   * 5" and "-md 2" on two lines give four tokens.
   */
  private String[] readFileAsStrings(String fname) throws IOException {
    
    FileInputStream fstream = 
      new FileInputStream(fname);
    Reader r = new BufferedReader(new InputStreamReader(fstream));
    StreamTokenizer st = new StreamTokenizer(r);
    st.resetSyntax();
    st.wordChars(33, 127);
    st.whitespaceChars(0, 32);
    Vector strv = new Vector();
    while (st.nextToken() != StreamTokenizer.TT_EOF) {
      if (st.ttype == StreamTokenizer.TT_WORD) {
        strv.addElement(st.sval);
      }
    }
    r.close();
    String[] strs = new String[strv.size()];
    strv.copyInto(strs);
    
    return strs;
  }


  /**
   * Gets a frame corresponding to the given frame number.  Caching can be
   * optionally done -- if the source frame is already in the cache, it is 
   * returned.
   * 
   * @param   frameNumber represents the number of the frame in the file series
   * that is specified on the command line
   * @param   loadIntoCache   Whether or not to load the resulting image into the
   * cache.
   * 
   **/
  public MultiPixelProviderShort getFrame(int frameNumber, boolean loadIntoCache) 
    throws Exception {

    // e.g. firstFrame 100 and frameNumber 103 give slot 3.
    int arrayIndex = frameNumber - firstFrame;
    
    // A cached frame is returned whatever loadIntoCache says.
    if (sourceFilesCache[arrayIndex] != null) {
      return(sourceFilesCache[arrayIndex]);
    }
    else {
      MultiPixelProviderShort result = 
        Cineon.loadRGBCineon(sourceFiles.getFullPathOfFrame(frameNumber));
      
      if (loadIntoCache) {
        sourceFilesCache[arrayIndex] = result;
      }
      
      return result;
    }
  }
  
  /**
   * Gets a frame that is indexed by the order of the image in the sequence
   * that is specified on the command line.  This method calls
   * getFrame(firstFrame + index, loadIntoCache)
   * 
   * @param   index represents the number of the frame in the file series
   * that is specified on the command line
   * @param   loadIntoCache   Whether or not to load the resulting image into the
   * cache.
   **/
  public MultiPixelProviderShort getImage(int index, boolean loadIntoCache)
    throws Exception {

    // Index 0 is firstFrame.
    return getFrame(index + firstFrame, loadIntoCache);
  }

  public MultiPixelProviderShort getFinalArtwork() {
    return finalArtwork;
  }

  public void setFinalArtwork(MultiPixelProviderShort finalArtwork) {
    this.finalArtwork = finalArtwork;
  }

  public MultiPixelProviderShort getInitialArtwork() {
    return initialArtwork;
  }

  public void setInitialArtwork(MultiPixelProviderShort initialArtwork) {
    this.initialArtwork = initialArtwork;
  }

  public AlphaMaskShort getInitialMask() {
    return initialMask;
  }

  public void setInitialMask(AlphaMaskShort initialMask) { 
    this.initialMask = initialMask;
  }

  public AlphaMaskShort getFinalMask() {
    return finalMask;
  }

  public void setFinalMask(AlphaMaskShort finalMask) {
    this.finalMask = finalMask;
  }

  public DQFile getSourceFiles() {
    return sourceFiles;
  }

  public void setSourceFiles(DQFile sourceFiles) {
    this.sourceFiles = sourceFiles;
  }
        
  /**
   * Returns the token after the first occurrence of option; the loop stops one short of the end,
   * so an option given as the last token yields null, as does an empty list.
   */
  public String getOption(String option) {
    if (argsv.size() == 0) {
      return null;
    }
    else {
      for (int i=0; i<argsv.size()-1; i++) {
        if (option.equals((String)argsv.elementAt(i))) {
          return (String)argsv.elementAt(i+1);
        }
      }
      return null;
    }
  }
  
  /**
   * True if option appears as any token, including the last one or as the value of another option.
   */
  public boolean isOptionSelected(String option) {
    if (argsv.size() == 0) {
      return false;
    }
    else {
      for (int i=0; i<argsv.size(); i++) {
        if (option.equals((String)argsv.elementAt(i))) {
          return true;
        }
      }
      return false;
    }
  }
  
  /**
   * Subclasses put their own options in front of this string when printing usage.
   */
  public static String getUsage() {
    return " -s sourceFrames -ai initialArtwork -af finalArtwork " +
      "[-md maskDilationPixels] " +
      "[-mi initialMask] [-mf finalMask] [-ms matchSize] [-ss searchSize] " +
      "[-msf maskScaleFactor] [-to trajectoryOutputImages]";
  }
  
  public String toString() {
    StringBuffer sb = new StringBuffer();

    sb.append("Source files: " + sourceFiles +"\n");
    sb.append("Initial artwork: " + initialArtworkFile +"\n");
    sb.append("Final artwork: " + finalArtworkFile +"\n");
    // With no mask file the line shows a placeholder label instead of null.
    sb.append("Initial mask: " + ((initialMaskFile == null) ? "<initial artwork>" : initialMaskFile) +"\n");
    sb.append("Final mask: " + ((finalMaskFile == null) ? "<final artwork>" : finalMaskFile) +"\n");
    sb.append("Blur size for masks: " + blurSize + "\n");
    sb.append("Dilation size for masks: " + dilationPixels + "\n");
    sb.append("Scale factor for mask templates: " + maskScaleFactor + "\n");

    return sb.toString();
  }
  
  public static String getHelp() {
    StringBuffer sb = new StringBuffer();
    
    sb.append("Sources are image sources in DQFile format\n");
    sb.append("output are output files in DQFile format\n");
    sb.append("TransformSeq is a file containing a serialized TransformSequence object\n");
    
    return sb.toString();
  }
  
  public CineonSpotRemoval(String[] args) throws Exception {

    // Tokens are stored before processing, so the contents of any -f file land after the
    // command-line tokens in argsv.
    addArgs(args);
    processArgs(args);
    sanityCheck();
  }
}
