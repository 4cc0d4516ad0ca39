/*
 * Renders a numbered source sequence frame by frame, pasting artwork into each frame. The artwork
 * is warped by a per-frame affine transform and cross-faded from an initial image to a final one.
 * A SpotRemoval object supplies the options, artworks, masks, source frames and the
 * TransformSequence, and the constructor checks them and caches them in fields.
 * doTransformsAndWrite calls doTransformForFrame for each frame, which renders the faded artwork
 * and the frame's mask, turns the mask into alpha, and may shift the mean colour. The result is
 * alpha-blended over the source frame, and the composite, the unmasked artwork and the mask are
 * written as JPGs. Drawing a frame rewrites the alpha samples of finalArtwork and of the image
 * from finalMask.getBI(), so each call depends on that state.
 */
package com.ellanix.ImageTransform;

import com.ellanix.DQFile;
import com.ellanix.ImageFrame.ImageFrame;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

import javax.swing.ImageIcon;

public class Transformer {
    private TransformSequence tseq;
    private BufferedImage initialArtwork;
    private BufferedImage finalArtwork;
    private Mask initialMask;
    private Mask finalMask;
    private DQFile sourceFiles;
    private int width, height;

    private int firstFrame, lastFrame, nFrames;
    
    /**
     * Checked to lie in 0..1; scales how far the effective artwork alpha moves away from the
     * midpoint 127.5.
     */
    private float blendFactor;
    private boolean blendDC;
    /**
     * Alpha raster of finalArtwork; per java.awt it shares storage with the image, so writing it
     * changes how opaque finalArtwork draws.
     */
    private WritableRaster finalArtworkAlphaWR;

    private SpotRemoval sr;
    
    /**
     * Alpha-weighted mean RGB of each masked artwork, filled in only when blendDC is set.
     */
    private float[] initialDC;
    private float[] finalDC;
    
    /**
     * Options are parsed through SpotRemoval; on any parse error the usage and help text are
     * printed and the process exits with status 1.
     */
    public static void main(String[] args) throws Exception {
	SpotRemoval sr = null;
	String tseqfn = null;
	String outputFSpec = null;
	try {
	    sr = new SpotRemoval(args);
	    tseqfn = sr.getOption("-ts");
	    outputFSpec = sr.getOption("-o");
	} catch (Exception e) {
	    System.err.println(e);
	    System.err.println(
		"Usage: Transformer" +
		" -ts TransformSeq" +
		" -o ouputFile" +
		 SpotRemoval.getUsage());
	    System.err.println(SpotRemoval.getHelp());
	    System.exit(1);
	}
	System.out.println(sr);
	System.out.println("Transform sequence file: " + tseqfn);	
	System.out.println("Output File: " + outputFSpec);

	// Must run before the Transformer is built, because the constructor throws when getTseq() is
	// null.
	sr.setTseq(TransformSequence.loadFromFile(tseqfn));
	DQFile outputFile = new DQFile(outputFSpec);
	Transformer tfm = new Transformer(sr);
	tfm.doTransformsAndWrite(outputFile);
	
	System.exit(0);
    }

    /**
     * Output names are derived by appending to the base path, so a base "out" also gives
     * "outOverlay" and "outAlpha", both with a jpg extension.
     */
    public void doTransformsAndWrite(DQFile outputFile) throws Exception {
	DQFile outputFileOverlay = (DQFile)outputFile.clone();
	outputFileOverlay.setBasePath(
	    outputFile.getBasePath() + "Overlay");
	outputFileOverlay.setExtension("jpg");

	DQFile outputFileAlpha = (DQFile)outputFile.clone();
	outputFileAlpha.setBasePath(
	    outputFile.getBasePath() + "Alpha");
	outputFileAlpha.setExtension("jpg");

	// Source frame numbers run from firstFrame to lastFrame inclusive, and all three outputs use
	// the same frame number.
	for (int i = firstFrame, iout = 0; i <= lastFrame; ++i, ++iout) {
	    String outputFSpec = outputFile.getFullPathOfFrame(i);
	    String outputFSpecOverlay = outputFileOverlay.getFullPathOfFrame(i);
	    String outputFSpecAlpha = outputFileAlpha.getFullPathOfFrame(i);
	    BufferedImage[] bi = doTransformForFrame(i);
	    ImageFrame.saveImageAsJPG(bi[0], outputFSpec);
	    System.out.println("Wrote " + outputFSpec);
	    ImageFrame.saveImageAsJPG(bi[1], outputFSpecOverlay);
	    System.out.println("Wrote " + outputFSpecOverlay);
	    ImageFrame.saveImageAsJPG(bi[2], outputFSpecAlpha);
	    System.out.println("Wrote " + outputFSpecAlpha);
	}	
    }

    public BufferedImage[] doTransformForImage(int iImg) throws Exception {
	return doTransformForFrame(firstFrame + iImg);
    }

    /**
     * Returns three images: [0] is the composite over the source frame, [1] is the faded artwork
     * before masking, and [2] is the mask.
     */
    public BufferedImage[] doTransformForFrame(int iFrm) throws Exception {
	int iImg = iFrm - firstFrame;
	BufferedImage ita = 
	    getTransformedBlendedArtwork(iImg, getEffectiveAlpha(iImg));
	BufferedImage itmask = getTransformedMask(iImg);
      
	BufferedImage[] frameAndOverlay = new BufferedImage[3];
	frameAndOverlay[1] = ita;
	frameAndOverlay[2] = itmask;

	// The low byte of each mask pixel becomes the alpha of the artwork pixel.
	BufferedImage tbmit = alphaMask(itmask, ita);
	// The target mean colour moves linearly from initialDC to finalDC. For example, with nFrames 5
	// and iImg 2, a is 127.5, so each channel is half initial plus half final.
	if (blendDC) {
	    float a = getAlphaFloat(iImg);
	    float[] dcRGB = new float[3];
	    for (int ic = 0; ic < 3; ++ic) {
		dcRGB[ic] = (
		    (255 - a) * initialDC[ic] + a * finalDC[ic])/(float)255;
	    }
	    setDCRGB(tbmit, dcRGB);
	}

	frameAndOverlay[0] = blendImages(
	    sr.getFrame(iFrm, false), tbmit);
      
	return frameAndOverlay;
    }
											
    /**
     * The initial artwork is drawn first at its own opacity. Every alpha sample of finalArtwork is
     * then set to effAlpha and it is drawn on top, so the final artwork covers the initial one at
     * effAlpha/255.
     */
    public BufferedImage getTransformedBlendedArtwork(int iImg, int effAlpha) {
	BufferedImage bi = 
	    new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
	Graphics2D g2d = bi.createGraphics();
	setupGraphics(g2d);

	AffineTransform initialXForm = 
	    tseq.getTransformFromInitial(iImg).getAffineTransform();
	g2d.drawImage(initialArtwork, initialXForm, null);

	// This covers the whole of finalArtwork, because the constructor ensures it has the canvas's
	// width and height.
	for (int x = 0; x < width; ++x) {
	    for (int y = 0; y < height; ++y) {
		finalArtworkAlphaWR.setSample(x, y, 0, effAlpha);
	    }
	}

	AffineTransform finalXForm = 
	    tseq.getTransformFromFinal(iImg).getAffineTransform();
	g2d.drawImage(finalArtwork, finalXForm, null);

	return bi;
    }

    public BufferedImage getTransformedBlendedMaskedArtwork(int iImg, int alpha) {
	BufferedImage ita = getTransformedBlendedArtwork(iImg, alpha); 
	BufferedImage itmask = getTransformedMask(iImg);

	return alphaMask(itmask, ita);
    }

    /**
     * If only one mask exists, it is drawn with its own transform. Otherwise the final mask's
     * alpha is set to the linear alpha for this frame and it is drawn over the initial mask,
     * cross-fading the two.
     */
    public BufferedImage getTransformedMask(int iImg) {
	BufferedImage itmask = 
	    new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
	Graphics2D g2d = itmask.createGraphics();
	setupGraphics(g2d);

	int a;
	if (initialMask != null && finalMask == null) {
	    AffineTransform initialXForm = 
		tseq.getTransformFromInitial(iImg).getAffineTransform();
	    g2d.drawImage(initialMask.getBI(), initialXForm, null);
	} else if (initialMask == null && finalMask != null) {
	    AffineTransform finalXForm = 
		tseq.getTransformFromFinal(iImg).getAffineTransform();
	    g2d.drawImage(finalMask.getBI(), finalXForm, null);
	} else {
	    AffineTransform initialXForm = 
		tseq.getTransformFromInitial(iImg).getAffineTransform();
	    g2d.drawImage(initialMask.getBI(), initialXForm, null);
	    a = getAlpha(iImg);
	    setAlpha(finalMask.getBI(), a);
	    AffineTransform finalXForm = 
		tseq.getTransformFromFinal(iImg).getAffineTransform();
	    g2d.drawImage(finalMask.getBI(), finalXForm, null);
	}
	return itmask;
    }
	
    /**
     * Pulls the linear alpha toward 127.5 by blendFactor and rounds. For example, blendFactor 0.5
     * at a=255 gives 127.5+63.75+0.5=191.75, which becomes 191. blendFactor 0 gives 128 for every
     * image.
     */
    private int getEffectiveAlpha(int iImg) {
	float a = getAlphaFloat(iImg);
	return (int)(127.5f + 
			     blendFactor * (a - 127.5f) + 0.5f);
    }

    /**
     * Runs from 0 at the first image to 255 at the last; for example, nFrames 11 and iImg 4 give
     * 102.
     */
    private float getAlphaFloat(int iImg) {
	return 255.0f * iImg / (nFrames - 1);
    }

    private int getAlpha(int iImg) {
	return (int)(getAlphaFloat(iImg) + 0.5f);
    }

    private float[] getDCRGB(int iImg) {
	return getDCRGB(
	    getTransformedBlendedMaskedArtwork(
		iImg,
		getEffectiveAlpha(iImg)));
    }

    /**
     * Adds the rounded difference between the target and current means to every non-transparent
     * pixel, clamped to 0..255. For example, a current red mean of 100.4 and a target of 110 give
     * +10, so a red value of 250 becomes 255. Because of the clamping, the new mean can miss the
     * target.
     */
    private void setDCRGB(BufferedImage tnbmit, float[] destDC) {
	float[] srcDC = getDCRGB(tnbmit);
	for (int irgb = 0; irgb < 3; ++irgb) {
	    srcDC[irgb] = destDC[irgb] - srcDC[irgb]; // dc difference
	}
	int drI = Math.round(srcDC[0]);
	int dgI = Math.round(srcDC[1]);
	int dbI = Math.round(srcDC[2]);
	int[] rgbArray = new int[width*height];
	tnbmit.getRGB(0, 0, width, height, rgbArray, 0, width);
	for (int i = 0; i < rgbArray.length; ++i) {
	    int argb = rgbArray[i];
	    // Fully transparent pixels are left as they are, just as they are skipped when the mean is
	    // computed.
	    if ((argb & 0xff000000) != 0) {
		int rI = ((argb & 0x00ff0000) >> 16);
		int gI = ((argb & 0x0000ff00) >> 8);
		int bI = (argb & 0x000000ff);
		rI = Math.max(0, Math.min(255, rI + drI));
		gI = Math.max(0, Math.min(255, gI + dgI));
		bI = Math.max(0, Math.min(255, bI + dbI));
		rgbArray[i] = (argb & 0xff000000) | (rI << 16) | (gI << 8) | bI;
	    }
	}
	tnbmit.setRGB(0, 0, width, height, rgbArray, 0, width);
    }

    /**
     * Copies the image into a fresh ARGB buffer so the caller's image is left unchanged, then
     * masks it with this image index's mask. The constructor uses index 0 for the initial artwork
     * and nFrames-1 for the final one.
     */
    private float[] getDCRGB(BufferedImage tbmit, int iImg) {
	BufferedImage itmask = getTransformedMask(iImg);
	
	BufferedImage tnbmit = new BufferedImage(
	    width, height, BufferedImage.TYPE_INT_ARGB);
	int[] rgbArray = new int[width*height];
	tbmit.getRGB(0, 0, width, height, rgbArray, 0, width);
	tnbmit.setRGB(0, 0, width, height, rgbArray, 0, width);

	tnbmit = alphaMask(itmask, tnbmit);
	
	return getDCRGB(tnbmit);
    }

    /**
     * Each channel is weighted by pixel alpha. For example, red 200 at alpha 255 and red 40 at
     * alpha 85 give (51000+3400)/340 = 160.
     */
    private float[] getDCRGB(BufferedImage tbmit) {
	float[] dcRGB = new float[3];
	float sumA = 0;
	int[] rgbArray = new int[width*height];
	tbmit.getRGB(0, 0, width, height, rgbArray, 0, width);
	for (int i = 0; i < rgbArray.length; ++i) {
	    int argb = rgbArray[i];
	    if ((argb & 0xff000000) != 0) {
		// The unsigned shift keeps alpha in 0..255 instead of sign-extending it.
		int a = (argb & 0xff000000) >>> 24;
		dcRGB[0] += a * ((argb & 0x00ff0000) >> 16);
		dcRGB[1] += a * ((argb & 0x0000ff00) >> 8);
		dcRGB[2] += a * (argb & 0x000000ff);
		sumA += a;
	    }
	}
	for (int i = 0; i < dcRGB.length; ++i) {
	    dcRGB[i] /= sumA;
	}
	
	return dcRGB;
    }
    
    /**
     * Writes one constant into band 0 of the alpha raster, which changes the image itself.
     */
    public static void setAlpha(BufferedImage bi, int a) {
	WritableRaster m = bi.getAlphaRaster();
	int width = m.getWidth();
	int height = m.getHeight();
	for (int x = 0; x < width; ++x) {
	    for (int y = 0; y < height; ++y) {
		m.setSample(x, y, 0, a);
	    }
	}
    }
    
    /**
     * The output takes its size from the alpha material; it keeps the colour material's RGB and
     * replaces its alpha with the mask's low byte. The loops only step a linear index, so their
     * axis order does not matter.
     */
    public static BufferedImage alphaMask(
	BufferedImage alphaMaterial, 
	BufferedImage colorMaterial) {

	int height = alphaMaterial.getHeight(null);
	int width = alphaMaterial.getWidth(null);
	BufferedImage maskedImage = new BufferedImage( 
	    width, height, BufferedImage.TYPE_INT_ARGB );

	int[] imgData = new int[ width * height ];
	int[] mskData = new int[ width * height ];
    
	colorMaterial.getRGB( 0, 0, width, height, imgData, 0, width );
	alphaMaterial.getRGB( 0, 0, width, height, mskData, 0, width );
    
	int maskIndex = 0;
	for( int i = 0; i < width; ++i ) {
	    for( int j = 0; j < height; ++j ) {
		imgData[maskIndex] = 
		    (imgData[maskIndex] & 0x00FFFFFF) |
		    ((mskData[maskIndex] & 0x000000FF) << 24);
		++maskIndex;
	    }
	}
    
	maskedImage.setRGB( 0, 0, width, height, imgData, 0, width );
    
	return maskedImage;
    }

    /**
     * Composites the blend material over the base using the blend material's alpha. For example,
     * blend red 200 at alpha 128 over base red 100 gives about 150.
     */
    public static BufferedImage blendImages(
	BufferedImage baseMaterial, 
	BufferedImage blendMaterial) 
    {
	int width = baseMaterial.getWidth(null);
	int height = baseMaterial.getHeight(null);
	BufferedImage blendedImage = new BufferedImage( 
	    width, height, BufferedImage.TYPE_INT_ARGB );

	int[] imgData = new int[ width * height ];
	int[] mskData = new int[ width * height ];
    
	blendMaterial.getRGB( 0, 0, width, height, mskData, 0, width );
	baseMaterial.getRGB( 0, 0, width, height, imgData, 0, width );
    
	int maskIndex = 0;
	for( int j = 0; j < height; ++j ) {
	    for( int i = 0; i < width; ++i ) {
		int mskPix = mskData[maskIndex];
		int imgPix = imgData[maskIndex];
		float mskA = ((mskPix & 0xff000000) >>> 24) / 255f;
		int oup = (255 & // ff to ignore numerical overflow because round
			   (int)Math.round(
			       (((mskPix & 0x00ff0000) >> 16)) * mskA +
			       (((imgPix & 0x00ff0000) >> 16)) * (1.0 - mskA))) << 16 |
		    (255 & // ff to ignore numerical overflow because round
		     (int)Math.round(
			 (((mskPix & 0x0000ff00) >> 8)) * mskA +
			 (((imgPix & 0x0000ff00) >> 8)) * (1.0 - mskA))) << 8 |
		    (255 & // ff to ignore numerical overflow because round
		     (int)Math.round(
			 ((mskPix & 0x000000ff)) * mskA +
			 ((imgPix & 0x000000ff)) * (1.0 - mskA)));
		// The result is always opaque, and the base image's alpha is discarded.
		imgData[maskIndex] = oup | (255 << 24);
		++maskIndex;
	    }
	}
    
	blendedImage.setRGB( 0, 0, width, height, imgData, 0, width );
    
	return blendedImage;
    }

    /**
     * ImageIcon may report -1 for the size until loading has progressed, so this polls every 100
     * ms. It stops with an exception if the load status is ERRORED, and interrupts do not end the
     * wait.
     */
    public static BufferedImage loadBufferedImage(String fSpec) throws Exception {
	ImageIcon icon = new ImageIcon(fSpec);
	Image img = icon.getImage();
	// wait until the image dimensions are known
	while (
	    img.getWidth(null) == -1 || 
	    img.getHeight(null) == -1) {
	    if (icon.getImageLoadStatus() == MediaTracker.ERRORED) {
		throw new Exception("File " + fSpec + " can't be loaded.");
	    }

	    try {
		Thread.sleep(100);
	    } catch (InterruptedException e) {
	    }
	}
	System.out.println("Loaded: " + fSpec);
	int height = img.getHeight(null);
	int width = img.getWidth(null);
	BufferedImage bi = 
	    new BufferedImage( width, height, BufferedImage.TYPE_INT_ARGB );
	Graphics2D g = bi.createGraphics();
	// A null transform draws at the identity, copying the picture into an ARGB buffer of the same
	// size.
	g.drawImage( img, null, null );
	img.flush();
	return bi;
    }

    /**
     * Bicubic interpolation and antialiasing smooth the affine warps applied in drawImage.
     */
    private static void setupGraphics(Graphics2D g2D) {
	g2D.setRenderingHint(
	    RenderingHints.KEY_ANTIALIASING,
	    RenderingHints.VALUE_ANTIALIAS_ON);
	g2D.setRenderingHint(
	    RenderingHints.KEY_INTERPOLATION,
	    RenderingHints.VALUE_INTERPOLATION_BICUBIC);
    }

    /**
     * Rejects a blendFactor outside 0..1, artworks of unequal size, and a null transform sequence;
     * the masks are not size-checked here.
     */
    public Transformer(SpotRemoval sr) throws Exception {
	this.sr = sr;
	blendFactor = sr.getBlendFactor();
	blendDC = sr.getBlendDC();
	if (blendFactor < 0 || blendFactor > 1) {
	    throw new Exception(
		"Bad blendFactor: " + blendFactor + 
		".  Must range from 0 to 1");
	}
	initialArtwork = sr.getInitialArtwork();
	finalArtwork = sr.getFinalArtwork();
	finalArtworkAlphaWR = finalArtwork.getAlphaRaster();

	initialMask = sr.getInitialMask();
	finalMask = sr.getFinalMask();

	width = initialArtwork.getWidth();
	height = initialArtwork.getHeight();
	if (width != finalArtwork.getWidth() || 
	    height != finalArtwork.getHeight()) {
	    throw new Exception("Artwork sizes not compatible.");
	}

	sourceFiles = sr.getSourceFiles();
	tseq = sr.getTseq();
	if (tseq == null) {
	    throw new Exception("Transform sequence must be non-null");
	}
	firstFrame = sourceFiles.getFirstFrame();
	lastFrame = sourceFiles.getLastFrame();
	// Inclusive frame count; getAlphaFloat divides by nFrames-1 so that the last image reaches
	// 255.
	nFrames = lastFrame - firstFrame + 1;
	// These means are taken under the masks at the first and last images, so at the two ends the
	// target colour matches each artwork's own masked mean.
	if (blendDC) {
	    initialDC = getDCRGB(initialArtwork, 0);
	    finalDC = getDCRGB(finalArtwork, nFrames-1);
	}	
    }
}
