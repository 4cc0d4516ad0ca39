/*
 * Composites a numbered sequence of Cineon frames. For each frame number it loads a source image,
 * an art image and a matte, blends source and art through the matte, and writes the result as an
 * RGB Cineon file. All four arguments are parsed as DQFile frame-sequence names.
 */
package com.ellanix;

public class Compositor
	{
	public static void main(String[] args) throws Exception
		{
		if(args.length != 4)
			{
			System.err.println("Usage: Compositor source.0000.cin art.0000.cin matte.0000.cin out.0000.cin");
			System.err.println("where '0000' can be replaced by any range (e.g. 0001-0010), which must be the same for all arguments");
			System.exit(1);
			}

		DQFile source	= new DQFile(args[0]);
		DQFile art		= new DQFile(args[1]);
		DQFile matte	= new DQFile(args[2]);
		DQFile out		= new DQFile(args[3]);

		// Only the source argument's frame range drives the loop. The other three DQFiles supply
		// just their base path and extension, so frame 7 becomes art.0007.cin whatever range art
		// named.
		for(int i=source.getFirstFrame(); i<=source.getLastFrame(); ++i)
			{
			String sourceFilename	= source.getFullPathOfFrame(i);
			String artFilename		= art.getFullPathOfFrame(i);
			String matteFilename	= matte.getFullPathOfFrame(i);
			String outFilename		= out.getFullPathOfFrame(i);

			MultiPixelProviderShort sourceMPPS= Cineon.loadRGBCineon(sourceFilename);
			MultiPixelProviderShort artMPPS	  = Cineon.loadRGBCineon(artFilename);
			AlphaMaskShort matteShort= AlphaMaskShort.loadCineonMask(matteFilename, null, 0, 0.0f, 0);
			MultiPixelProviderShort outMPPS	  = MultiPixelProviderShort.blend(sourceMPPS, artMPPS, matteShort);

			Cineon.writeAsRGBCineon(outMPPS, outFilename);

			System.out.println("Wrote " + outFilename);
			}
		}
	}
