/*
 * Command-line tool that loads an image, applies a radial frequency-domain filter to each
 * component through fft2.grfilter, and saves the result chosen by file extension. Only the filter
 * name "diffusion" is accepted. Any other name, or fewer than four arguments, prints the usage
 * text and exits with status 1.
 */
package GR;

import ZS.fft2;
import ZS.func2;
import ZS.zmath;

import zlib.zliberror;

public class fftfilter 
{
    static final class Diffusionfilt implements func2
    {
	/**
	 * Returns _s/r, where r is the scaled radius; e.g. rscale 2 at (3,4) gives r=10 and 0.1, while
	 * the origin returns 1.
	 */
	public final float call(float x, float y)
	{
	    float r2 = x*x+y*y;
	    float r = _rscale*(float)Math.sqrt(r2);
	    float val = 1;
	    if(r>0) val = _s*(1/r);
	    return val;
	}

	float _rscale;
	float _s=0;
	public Diffusionfilt(float rscale, float fudge)
	{
	    System.out.println("oof "+rscale+" "+ fudge);
	    _rscale = rscale;

	    float minr = rscale;
	    float valatmin = 1/minr;
	    _s = 1;
	    System.out.println("s = "+_s);
	}
    }


    static int verbose = 1;
    static void usage()
    {
	System.out.println("java GR.fftfilter infile outfile filtername args");
	System.out.println("filters:");
	System.out.println("oof <scale>\t1/f");
	System.exit(1);
    }
    public static boolean _clip = true;
    public static void main(String[] cmdline)
    {
	try
	{
	    if(cmdline.length < 4)
		usage();

	    String inpath = cmdline[0];
	    String outpath = cmdline[1];
	    func2 filt;
	    filt = null;
	    if(cmdline[2].equals("diffusion"))
	    {
		float scale = Float.parseFloat(cmdline[3]);
		filt = new Diffusionfilt(scale, 2);
	    }
	    else
	    {
		usage();
	    }
	    gr[] in = grUtil.loadByExt(inpath);

	    int res = in[0].xres();
	    if(in[0].yres() > res)
		res = in[0].yres();
	    // Rounded up to a power of two and only printed.
	    res = 1<<ZS.Grid.GridUtil.nextPowerOf2(res);
	    System.out.println("RES = "+res);
	    for(int ic=0; ic<in.length; ic++)
		fft2.grfilter(in[ic], filt, 1, _clip);

	    grUtil.saveByExt(
		in,
		outpath
		);
	    System.exit(0);
	}
	catch(Exception x)
	{
	    zliberror.die(x);
	    return;
	}
    }
}
