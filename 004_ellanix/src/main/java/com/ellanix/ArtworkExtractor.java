/*
 * Command-line tool that, frame by frame, compares an original RGB Cineon with its painted
 * counterpart and keeps only the painted pixels that changed. DQFile supplies the per-frame paths
 * of the three sequences. extractArtwork zeroes every painted pixel whose three channels all lie
 * within the threshold of the original. It then crops the painted image to the box around the
 * remaining nonzero pixels, and main writes that as an RGB Cineon.
 */
package com.ellanix;

import java.io.IOException;

public class ArtworkExtractor {
	public static void main(String[] args) throws Exception	{
		if (args.length < 3) {
			System.err
					.println("Usage: ArtworkExtractor originals painted output [difference-threshold]");
			System.err.println("originals = original Cineons (ex: orig.0001-0010.cin)");
			System.err.println("painted = painted Cineons (ex: pnt.0001-0010.cin)");
			System.err.println("output = result Cineons (ex: art.0001-0010.cin)");
			System.err.println("difference-threshold = how different two pixel values have to be to say they are not the same value (default=1)");
			System.exit(1);
		}
		
		DQFile originals = new DQFile(args[0]);
		DQFile painted = new DQFile(args[1]);
		DQFile output = new DQFile(args[2]);
		
		// Default amount to consider a pixel different.
		int diffThresh = 1;

		// The threshold is read only when exactly four arguments are given.
		if (args.length == 4) {
			diffThresh = (new Integer(args[3])).intValue();
		}

		// Frames are paired by index, so all three sequences must have the same length.
		if(originals.getNFrames() != painted.getNFrames() || originals.getNFrames() != output.getNFrames()) {
			System.err.println("Number of frames in shots not identical.");
			System.exit(1);
		}

		System.out.println("Pixel difference threshold: "+diffThresh);
		
		for(int frame=0; frame<originals.getNFrames(); frame++) {
			String origpath = originals.getFullPathOfImage(frame);
			String paintpath=painted.getFullPathOfImage(frame);
			String outputpath=output.getFullPathOfImage(frame);
			
			Cineon.writeAsRGBCineon(extractArtwork(origpath,	paintpath, diffThresh), outputpath);
			System.out.println("Wrote differences between "+origpath+" and "+paintpath+" to "+outputpath);
		}
	}

	/**
	 * Works on the painted channel arrays in place; the returned provider is built from those same
	 * arrays.
	 */
	private static MultiPixelProviderShort extractArtwork(String origfile,
			String paintedfile, int threshold) throws IOException {
		MultiPixelProviderShort originals = Cineon.loadRGBCineon(origfile);
		MultiPixelProviderShort painted = Cineon.loadRGBCineon(paintedfile);

		BasicPixelProviderShort[] originalsAll = originals.pps;
		BasicPixelProviderShort[] paintedAll = painted.pps;

		// Make sure images are same size
		if (!originals.equals(painted)) {
			System.err.println("Images have incompatible sizes.");
			System.exit(1);
		}

		// Needs to be there for this to work.
		if (originalsAll.length != 3 || paintedAll.length != 3) {
			System.err.println("Number of image channels must be 3 (RGB)");
			System.exit(1);
		}
		
		// Stop values are inclusive, so the loops below use <=.
		int startRow = originals.getRow();
		int stopRow = startRow + originals.getH() - 1;
		
		int startCol = originals.getCol();
		int stopCol = startCol + originals.getW() - 1;

		// Set pixels in the painted frames equal to zero IF the original pixel and painted
		// pixel lie within difference threshold.
		for(int r=startRow; r<=stopRow; r++) {
			for(int c=startCol; c<=stopCol; c++) {
				// Changes below the threshold in every channel are treated as unpainted and
				// cleared.
				if(pixelsEqual(originalsAll, paintedAll, c, r, threshold)) {
					zeroPixel(paintedAll, c, r);
				}
			}
		}

		// Now determine smallest rectangle that bounds all the artwork
		int minCol = Integer.MAX_VALUE;
		int maxCol = Integer.MIN_VALUE;
		int minRow = Integer.MAX_VALUE;
		int maxRow = Integer.MIN_VALUE;
		
		// Any channel being nonzero keeps a pixel inside the bounding box.
		for(int r=startRow; r<=stopRow; r++) {
			for(int c=startCol; c<=stopCol; c++) {
				if(!pixelIsZero(paintedAll, c, r)) {
					if(c < minCol)
						minCol = c;
					if(c > maxCol)
						maxCol = c;
					if(r < minRow)
						minRow = r;
					if(r > maxRow)
						maxRow = r;
				}
			}
		}

		MultiPixelProviderShort retval = new MultiPixelProviderShort(paintedAll);
		
		// Crop the image to bound the smallest possible area that specks of paint can touch.
		retval.cropTo(minCol, minRow, maxCol-minCol+1, maxRow-minRow+1);

		System.out.println(retval.toString());
		
		return retval;
	}
	
	/**
	 * Clears the pixel in every channel so pixelIsZero sees it as empty.
	 */
	private static void zeroPixel(BasicPixelProviderShort[] paintedAll, int x, int y) {
		for(int i=0; i<paintedAll.length; i++) {
			paintedAll[i].setPixel(x, y, (short) 0);
		}
	}
	
	/**
	 * A pixel counts as unchanged only if every channel differs by less than threshold. With 1,
	 * only exact matches count; with 3, differences 0 to 2 count. With 0 no pixel ever counts,
	 * because abs(...) >= 0 always holds.
	 */
	private static boolean pixelsEqual(BasicPixelProviderShort[] originalsAll,
			BasicPixelProviderShort[] paintedAll, int x, int y, int threshold) {

		for (int q = 0; q < originalsAll.length; q++) {
			if(Math.abs(originalsAll[q].getPixel(x, y) - paintedAll[q].getPixel(x,y))
					>= threshold) {
				return false;
			}
		}
		
		return true;
	}

	/**
	 * True only when all channels are zero at (x, y).
	 */
	private static final boolean pixelIsZero(
			BasicPixelProviderShort[] paintedAll, int x, int y) {
		for(int i=0; i<paintedAll.length; i++) {
			if(paintedAll[i].getPixel(x, y) != 0) {
				return false;
			}
		}
		
		return true;
	}
}
