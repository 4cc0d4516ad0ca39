/*
 * Edge-preserving smoothing: each pass replaces every pixel by a weighted average of its eight
 * neighbours. Each neighbour is weighted 1/(1+scale*|difference|), so pixels across strong edges
 * contribute little. Passes write into a scratch buffer that is then copied back, so every pass
 * reads only the previous pass's values.
 */
package GR;

import java.io.IOException;

public class grAniDiffuse 
{
    static int verbose = 1;

    public static void anidiffuse(gr[] g, int niter, float disval)
    {
	for(int ic=0; ic<g.length; ic++)
	    anidiffuse(g[ic], niter, disval);
    }

    public static void anidiffuse(gr g, int niter, float disval)
    {
	gr gout = grUtil.makecongruent("gout",g);
	for(int i=0; i<niter; i++)
	{
	    if(verbose > 0 && (i%10)==0)
		System.out.println("iteration "+i);
	    anidiffuse1(g, gout, disval);
	    grUtil.copy(gout, g);
	}
    }

    static int[] _nx = new int[]{-1,0,1,-1,1,-1,0,1};
    static int[] _ny = new int[]{-1,-1,-1,0,0,1,1,1};
    public static void anidiffuse1(gr g, gr gout, float disval)
    {
	int xres = g.xres();
	int yres = g.yres();

	int nn = _nx.length;
	float[] w = new float[nn];

	int yresm1 = yres-1;
	int xresm1 = xres-1;
	int xmin = 0;
	int ymin = 0;
	int xmax = xresm1;
	int ymax = yresm1;

	for(int iy=ymin; iy<=ymax; iy++)
	{
	    for(int ix=xmin; ix<=xmax; ix++)
	    {
		// Diagnostic output: prints the normalised weights and the old and new values for this one
		// pixel.
		boolean probe = ix==345 && iy==187;

		// E.g. disval 160 gives scale 0.0625, so a neighbour differing by 16 gets weight 0.5 and
		// an equal neighbour gets 1.
		float scale = 10/disval;
		float sum=0;
		int centerval = g.rd(ix,iy);
		for(int i=0; i<nn; i++)
		{
		    final int ixn = ix+_nx[i];
		    // Neighbours on the outermost rows and columns are never used, and the pixel itself is
		    // not part of the average.
		    if(ixn>0 && ixn<xresm1)
		    {
			final int iyn = iy+_ny[i];
			if(iyn>0 && iyn<yresm1)
			{
			    float diff = g.rd(ixn,iyn)-centerval;
			    if(diff<0) diff = -diff;
			    w[i] = 1/(1+scale*diff);
			    sum += w[i];
			}
		    }
		}

		float avg=0;
		for(int i=0; i<nn; i++)
		{
		    // The same bounds tests are repeated, so stale w entries left from earlier pixels are
		    // never read.
		    final int ixn = ix+_nx[i];
		    if(ixn>0 && ixn<xresm1)
		    {
			final int iyn = iy+_ny[i];
			if(iyn>0 && iyn<yresm1)
			{
			    if(probe)
			    System.out.print(" ws="+(w[i]/sum));
			    avg += w[i]*g.rd(ixn,iyn);
			}
		    }
		}
		if(probe)
		    System.out.println();
		avg /= sum;
		if(probe)
		    System.out.println("original "+g.rd(ix,iy)+" vs "+avg);
		gout.wr(ix,iy,(short)avg);
	    }
	}
    }

	public static boolean runnit(String[] bufnames)
	throws IOException
	{
	    if(bufnames.length != 4)
	    {
		System.err.println("anidiffuse in out niter disval");
		System.err.println("disval is grey level difference to be");
		System.err.println("supressed in the average, on a 255 scale");
		return false;
	    }

	    gr[] in = grUtil.load(bufnames[0]);
	    int niter = Integer.parseInt(bufnames[2]);
	    float disval = Float.parseFloat(bufnames[3]);
	    // translate disval from 256 to 4096 dt range
	    disval = gr.DTMAX*disval/256;
	    System.out.println("anidiffuse "+niter+" "+disval);
	    anidiffuse(
		in,
		niter,
		disval
		);
	    grUtil.saveByExt(
		in,
		bufnames[1]
		);
	    return true;
	}

}
