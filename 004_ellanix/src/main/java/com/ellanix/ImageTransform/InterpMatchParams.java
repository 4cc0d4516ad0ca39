/*
 * Parses a command line that names exactly one DQ file range of source frames and the required
 * initial artwork, final artwork and mask files, with an optional integer scale. It rejects the
 * command line if any of these is missing or if the range has fewer than two frames.
 */
package com.ellanix.ImageTransform;

import com.ellanix.BadDQFilenameException;
import com.ellanix.DQFile;

class InterpMatchParams {
	int nImages;
	String initialArtworkFile;
	String finalArtworkFile;
	String maskFile;
	int scaleFactor;
	DQFile sourceFiles;

	/**
	 * i is a local copy, so the caller must step past both the flag and its value itself. A value
	 * that starts with "-" is rejected, which also rules out negative numbers.
	 */
	private String nextArg(String args[], int i) throws Exception {
		i++;
		if (i >= args.length || args[i].startsWith("-")) throw new Exception("Expecting argument after flag.");
		return args[i];
	}
	InterpMatchParams(String args[]) throws Exception {
		String sourceFileName = null;
		scaleFactor = 1;
		maskFile = null;
		finalArtworkFile = null;
		initialArtworkFile = null;
		int i = 0;
		while (i < args.length) {
			String arg = args[i];
			if (arg.equals("-s")) {
				scaleFactor = (new Integer(nextArg(args, i))).intValue();
				i += 2;
				continue;
			} else if (arg.equals("-i")) {
				initialArtworkFile = nextArg(args, i);
				i += 2;
				continue;
			} else if (arg.equals("-f")) {
				finalArtworkFile = nextArg(args, i);
				i += 2;
				continue;
			} else if (arg.equals("-m")) {
				maskFile = nextArg(args, i);
				i += 2;
				continue;
			} else if (sourceFileName != null) {
				throw new Exception("Must specify a single range of input files.");
			} else {
				sourceFileName = arg;
				try {
					sourceFiles = new DQFile(sourceFileName);
				} catch (BadDQFilenameException e) {
					throw new Exception("Bad DQ filename: " + e);
				}
				nImages = sourceFiles.getNFrames();
				i++;
			}
		}
		if (initialArtworkFile == null) throw new Exception("Must specify initial artwork file.");
		if (finalArtworkFile == null) throw new Exception("Must specify final artwork file.");
		if (maskFile == null) throw new Exception("Must specify mask file.");
		if (nImages < 2) throw new Exception("Must specify at least two frames.");
	}
}
