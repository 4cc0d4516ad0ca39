/*
 * Renders a frame sequence in which artwork is warped, blended and composited over each source
 * frame. After the superclass has loaded sources, artworks and masks, processLocalArgs reads the
 * transform-sequence file, output paths and blend settings from the stored tokens. run then loads
 * the PolyTransformSequence, crops each artwork around its mask, optionally measures the
 * mask-weighted mean colour of both artworks, and writes every frame. For each frame the initial
 * and final artworks and masks are warped by that frame's transforms and mixed by the frame's
 * position in the sequence, giving three images: composite, overlay and matte.
 */
package com.ellanix.ImageTransform;

import com.ellanix.AlphaMaskShort;
import com.ellanix.BasicPixelProviderShort;
import com.ellanix.Cineon;
import com.ellanix.DQFile;
import com.ellanix.IPixelProviderShort;
import com.ellanix.MultiPixelProviderShort;
import com.ellanix.RectangularImageRegion;

/**
 * Command line program that transforms source images to 
 * destination images, using a transformsequence and two
 * artwork files
 */
public class CineonTransformer extends CineonSpotRemoval {
  
  public static final float DEFAULT_BLEND_FACTOR = 1.0f;
  public static final boolean DEFAULT_BLEND_DC = false;
  
  /**
   * Loaded in run; every per-frame method reads it, so none of them can be called before run.
   */
  private PolyTransformSequence tseq;
  /**
   * Range 0 to 1, checked in sanityCheck; scales how far the artwork mix moves away from an even
   * 0.5 mix, see getEffectiveAlpha.
   */
  private float blendFactor = DEFAULT_BLEND_FACTOR;
  private boolean blendDC = DEFAULT_BLEND_DC;  // Use DC sub/add stuff?
  /**
   * Mask-weighted mean RGB of each artwork, set in run only when blendDC is on.
   */
  private float[] initialDC;
  private float[] finalDC;
  private String outputFile;
  private String tseqFile;
  private String overlayOutputFile;
  private String matteOutputFile;
  /**
   * Set to false by -saveFullSized, which crops the overlay and matte to the source frame.
   */
  private boolean fitToSize = true;

  /**
   *  Called when class is run as a command line application
   */
  public static void main(String[] args) throws Exception {
    
    // The constructor parses and checks both option sets; run does the work.
    CineonTransformer tran = new CineonTransformer(args);
    tran.run();
    System.exit(0);
  }
  
  private void run() 
    throws Exception {

    /* Load transform sequence & all that */
    tseq = PolyTransformSequence.loadFromFile(tseqFile);
        
    // Crop each artwork to a region somewhat larger than its mask
    float cropScale = 1.2f;
    // Each artwork is cropped to its mask's region scaled by cropScale, 1.2, but only when that
    // mask exists.
    if (initialMask != null) {
      initialMask.setInterpolation(0);
      RectangularImageRegion scaled = RectangularImageRegion.getScaled(initialMask, cropScale);
      initialArtwork.cropTo(scaled);
    }
    if (finalMask != null) {
      finalMask.setInterpolation(0);
      RectangularImageRegion scaled = RectangularImageRegion.getScaled(finalMask, cropScale);
      finalArtwork.cropTo(scaled);
    }
    
    initialArtwork.setInterpolation(0);
    finalArtwork.setInterpolation(0);
    
    // The null check comes after cropping, but before any use of tseq.
    if (tseq == null) {
      throw new Exception("Transform sequence must be non-null");
    }
    
    // Both means need tseq to be loaded: the initial one uses the mask at the first image, the
    // final one the mask at the last image.
    if (blendDC) {
      initialDC = getDCRGB(initialArtwork, getTransformedBlendedMask(0));
      finalDC = getDCRGB(finalArtwork, getTransformedBlendedMask(nImages-1));
    }
    
    DQFile outputFilesDQ = null;
    DQFile overlayOutputFilesDQ = null;
    DQFile matteOutputFilesDQ = null;
    // An output sequence is opened only for each path that was given.
    if (outputFile != null)
      outputFilesDQ = new DQFile(outputFile);
    if (overlayOutputFile != null)
      overlayOutputFilesDQ = new DQFile(overlayOutputFile); 
    if (matteOutputFile != null)
      matteOutputFilesDQ = new DQFile(matteOutputFile); 
    
    doTransformsAndWrite(outputFilesDQ, overlayOutputFilesDQ, 
                         matteOutputFilesDQ, fitToSize);
  }
  
  /**
   * Runs after the superclass constructor, so argsv already holds the command-line and -f tokens.
   * Any failure, including an unparseable -bf value or a failed check, prints the message and
   * usage and exits with status 1.
   */
  private void processLocalArgs() throws Exception {
    
    try {
      
      tseqFile = getOption("-ts");
      outputFile = getOption("-o");
      overlayOutputFile = getOption("-overlayOut");
      matteOutputFile = getOption("-matteOut");
      
      if (isOptionSelected("-saveFullSized")) {
        fitToSize = false;
      }
      else {
        fitToSize = true;
      }
      
      if (isOptionSelected("-dc")) {
        blendDC = true;
      }
      // Checked after -dc, so -nodc wins when both appear.
      if (isOptionSelected("-nodc")) {
        blendDC = false;
      }
      
      String blendFactorStr = getOption("-bf");
      if (blendFactorStr != null) {
        blendFactor = (new Float(blendFactorStr)).floatValue();
      }
      sanityCheck();
      
    }
    catch (Exception e) {
      System.err.println(e);
      System.err.println("Usage: CineonTransformer" + 
                         " -ts TransformSeq -o ouputFile" + 
                         " [-bf blendfactor] [-dc] [-nodc]" +
                         CineonSpotRemoval.getUsage());
      System.err.println(CineonSpotRemoval.getHelp());
      System.exit(1);
    }
    System.out.println(super.toString());
    System.out.println("Transform sequence file: " + tseqFile);
    System.out.println("Comp Output File: " + outputFile);
    System.out.println("Overlay Output File: " + overlayOutputFile);
    System.out.println("Matte Output File: " + matteOutputFile);
    System.out.println("Save full sized: " + !fitToSize);
    System.out.println("Blend factor: " + blendFactor);
    System.out.println("Blend DC: " + (blendDC ? "True" : "False"));    
  }
  
  /**
   * Private and separate from the superclass check of the same name, which has already run.
   */
  private void sanityCheck() throws Exception {
    if (blendFactor < 0.0f || blendFactor > 1) {
      throw new Exception("Bad blendFactor: " + blendFactor + 
                          ".  Must range from 0 to 1");
    }
    if (tseqFile == null) {
      throw new Exception("Transform sequence file must be specified");
    }
    if (outputFile == null && overlayOutputFile == null && matteOutputFile == null) {
      throw new Exception("Must specify at least one comp, overlay, or matte output file.");
    }
  }
  
  public void doTransformsAndWrite(DQFile outputFilesDQ, 
                                   DQFile overlayOutputFilesDQ, 
                                   DQFile matteOutputFilesDQ, boolean fitToSize) 
    throws Exception {

    int count = 0;
    // Frames run from firstFrame to lastFrame inclusive; each output sequence is written under the
    // same frame number as its source frame.
    for (int frameNumber=firstFrame; 
      frameNumber<=lastFrame; frameNumber++) {
      
      MultiPixelProviderShort[] images = 
        doTransformForFrame(frameNumber, fitToSize);
      
      if (outputFilesDQ != null) {
        String outputFileName = 
          outputFilesDQ.getFullPathOfFrame(frameNumber);
        Cineon.writeAsRGBCineon(images[0], outputFileName);
        System.out.println("Wrote comp to " + outputFileName);
      }
      if (overlayOutputFilesDQ != null) {
        String outputFileName = 
          overlayOutputFilesDQ.getFullPathOfFrame(frameNumber);
        Cineon.writeAsRGBCineon(images[1], outputFileName);
        System.out.println("Wrote overlay to " + outputFileName);
      }
      if (matteOutputFilesDQ != null) {
        String outputFileName = 
          matteOutputFilesDQ.getFullPathOfFrame(frameNumber);
        Cineon.writeAsRGBCineon(images[2], outputFileName);
        System.out.println("Wrote matte to " + outputFileName);
      }
      count++;
    }
  }

  public MultiPixelProviderShort[] doTransformForImage(int imageNumber, boolean fitToSize    ) throws Exception {
    return doTransformForFrame(firstFrame + imageNumber, fitToSize);
  }

  /**
   * Produces three images: [0] the source frame composited with the artwork through the mask,
   * cropped to the frame; [1] the warped, blended artwork; [2] the mask expanded to three
   * channels. The artwork mix uses the effective alpha, while the mask mix and the DC target use
   * the raw alpha.
   */
  public MultiPixelProviderShort[] doTransformForFrame(int frameNumber, boolean fitToSize        ) throws Exception {

    int index = frameNumber-firstFrame;
    
    float alpha = getEffectiveAlpha(index);
    
    MultiPixelProviderShort artwork =
      getTransformedBlendedArtwork(index, alpha);
    
    AlphaMaskShort mask = 
      getTransformedBlendedMask(index);
    
    MultiPixelProviderShort[] outputs =  new MultiPixelProviderShort[3];
    outputs[1] = artwork;
    outputs[2] = new MultiPixelProviderShort((BasicPixelProviderShort) mask.getPixels(), 3);
    
    // The target mean lies on a straight line between the two artwork means, e.g. raw alpha 0.25
    // with initial red 400 and final red 800 gives 500.
    if (blendDC) {
      float ma = getAlpha(index);
      float[] dc = new float[3];
      for (int i=0; i<3; i++) {
        dc[i] = (1-ma)*initialDC[i] + ma * finalDC[i];
      }
      // Adjusts the artwork in place; outputs[1] is the same object, so the overlay carries the
      // shift too, and the shift happens before the composite is made.
      setDCRGB(artwork, mask, dc);
    }
    
    MultiPixelProviderShort sourceFrame = getFrame(frameNumber, false);

    outputs[0] =
      MultiPixelProviderShort.blend(sourceFrame, artwork, mask);
      
    outputs[0].cropTo(sourceFrame);

    // With fitToSize false the overlay and matte are cropped to the source frame as well;
    // otherwise they keep the extent they already have.
    if (!fitToSize) {
       for (int i=1; i<3; i++) {
         outputs[i].cropTo(sourceFrame);
       }
    }
    
    return outputs;
  }

  /**
   * Each artwork is warped with the From and To transforms the sequence gives for its own end at
   * this index, then the two results are mixed by alpha.
   */
  public MultiPixelProviderShort getTransformedBlendedArtwork(int index, float alpha) 
    throws Exception {

    // OPTIMIZE
    MultiPixelProviderShort a0 = 
      (MultiPixelProviderShort) initialArtwork.
      getQuadTransformed(new QuadTransform(tseq.getTransformFromInitial(index)), 
                         new QuadTransform(tseq.getTransformToInitial(index)));
    MultiPixelProviderShort a1 = 
      (MultiPixelProviderShort) finalArtwork.
      getQuadTransformed(new QuadTransform(tseq.getTransformFromFinal(index)), 
                         new QuadTransform(tseq.getTransformToFinal(index)));

    return MultiPixelProviderShort.blend(a0, a1, alpha);
  }


  /**
   * With one mask present, only that mask is warped. With both, their pixel data are warped and
   * mixed by the raw alpha, and the result is wrapped as a mask using the initial mask's maximum
   * value. The superclass check guarantees at least one mask, so the last branch always has both.
   */
  public AlphaMaskShort getTransformedBlendedMask(int index) 
    throws Exception {
    
    AlphaMaskShort om;
    if (initialMask != null && finalMask == null) {
      om = (AlphaMaskShort) initialMask.
        getQuadTransformed(new QuadTransform(tseq.getTransformFromInitial(index)), 
                           new QuadTransform(tseq.getTransformToInitial(index)));
    }
    else if (initialMask == null && finalMask != null) {
      om = (AlphaMaskShort) finalMask.
        getQuadTransformed(new QuadTransform(tseq.getTransformFromFinal(index)), 
                           new QuadTransform(tseq.getTransformToFinal(index)));
    }
    else {
      BasicPixelProviderShort tmpIm = BasicPixelProviderShort.blend((BasicPixelProviderShort) ((BasicPixelProviderShort) initialMask.getPixels()).
        getQuadTransformed(new QuadTransform(tseq.getTransformFromInitial(index)), 
                           new QuadTransform(tseq.getTransformToInitial(index))), (BasicPixelProviderShort) ((BasicPixelProviderShort)finalMask.getPixels()).
        getQuadTransformed(new QuadTransform(tseq.getTransformFromFinal(index)), 
                           new QuadTransform(tseq.getTransformToFinal(index))),
        getAlpha(index));
      om = new AlphaMaskShort(tmpIm, initialMask.getMaxValue());
    }

    return om;
  }

  /**
   * Pulls the alpha toward 0.5 by blendFactor: e.g. alpha 0.25 with blendFactor 0.5 gives 0.5 +
   * 0.5 * (0.25 - 0.5) = 0.375. blendFactor 0 gives 0.5 for every frame, and 1 leaves alpha
   * unchanged.
   */
  private float getEffectiveAlpha(int index) {
    return(0.5f + blendFactor*(getAlpha(index) - 0.5f));
  }
  
  /**
   * 0 at the first image, 1 at the last, and linear in between: with 5 images, index 1 gives 0.25.
   */
  private float getAlpha(int index) {
    return ((float)(index)/(float)(nImages-1));
  }

  
  /**
   * Shifts each channel of R by the rounded difference between the target dc and R's current
   * mask-weighted mean, clamping every pixel to 0..maxValue. E.g. a current red mean of 487.4 and
   * a target of 500 add 13 to every red pixel.
   */
  private void setDCRGB(MultiPixelProviderShort R, AlphaMaskShort m, float[] dc) {
    
    BasicPixelProviderShort[] Rpr = R.pps;
    float[] dcRGB = getDCRGB(R, m);
    short[] subDC = new short[3];
    for (int j=0; j<3; j++) {
      dcRGB[j] = dc[j] - dcRGB[j];
      subDC[j] = (short) Math.round(dcRGB[j]);
    }
    for (int i=0; i<3; i++) {
      // Writes straight into the array getActualData returns; no copy is made here.
      short[] pix = Rpr[i].getActualData();       
      for (int j=0; j<pix.length; j++) {
        pix[j] = (short) Math.max(0, Math.min(Rpr[i].maxValue, pix[j] + subDC[i]));
      }
    }
  }
  
  /*
   *  Returns DC as a float array
   *
   *  Uses alpha mask as a weighting factor
   */
  private float[] getDCRGB(MultiPixelProviderShort R, AlphaMaskShort m) {

    // Averages each of the three channels over the mask's bounds, weighting each pixel by its mask
    // value. E.g. mask values 100 and 300 over red values 200 and 600 give (20000 + 180000) / 400
    // = 500.
    BasicPixelProviderShort[] RBrs = R.pps;

    long[] dcRGB = new long[3];
    
    long totalWeight = 0;  // Sum of mask weights
    for (int i=0; i<3; i++) {
      dcRGB[i] = 0;
    }

    IPixelProviderShort mp = m.getPixels();

    // Loop bounds are inclusive; i is the column and j the row, in both the mask lookup and the
    // artwork lookup.
    for (int i=mp.getCol(); i<=mp.getMaxCol(); i++) {
      for (int j=mp.getRow(); j<=mp.getMaxRow(); j++) {

        short mval = mp.getPixelNoCheck(i,j);

        for (int k=0; k<3; k++) {            
          // The short-by-short product is computed as an int and summed in a long.
          dcRGB[k] += (long) (mval * RBrs[k].getPixel(i,j));  // mval is the weighting
        }
        totalWeight += mval;
      }
    }

    float[] result = new float[3];
    for (int i=0;i<result.length; i++) {
      result[i] = ((float)dcRGB[i]) / ((float)totalWeight);
    }
    
    return result;
  }


  /**
   * Superclass parsing and checks run first, then this class's options are read from the stored
   * tokens.
   */
  public CineonTransformer(String[] args) throws Exception {
    
    super(args);
    processLocalArgs();
  }
}
