package GR;

import java.io.IOException;

import zlib.zliberror;

/**
 * Convolution filters on grf images, replicating the edges.
 */
public class grfFilter
{
    /**
     * 3x3 filter.
     * This method performs a simple 2D filter operation on a grf (the low 
     * level floating point graph), replicating the edge pixels.
     * 
     * The kernel is a flat array of nine values; entries 0..2 weight the
     * column left of the pixel, 3..5 the pixel's column and 6..8 the column
     * to the right (each from the row above, the row itself and the row below).
     * 
     * clamp tells whether we should clamp the output to 0.0 to 4095.0
     * 
     * The only arrays allocated are three cached input rows and one
     * output row.
     */
    public static void filter3x3(grf g, float[] kernel,
	    boolean clamp)
    {
	int xres = g.xres();
	float[] line0 = g.allocrow();
	float[] line1 = g.allocrow();
	float[] line2 = g.allocrow();
	float[] oline = g.allocrow();
	float[] l0 = line0;
	float[] l1 = line1;
	float[] l2 = line2;
	float[] kern;
	float sum;
	int x, y;
	int ix;
	// Row 0 goes into both the row-above and current slots, so the first output row replicates the
	// top edge.
	g.rdblk(0,0, xres-1,0, l0);
	g.rdblk(0,0, xres-1,0, l1);
	for (y=0; y<g.yres(); ++y)
	{
	    ix = y+1;
	    // Past the bottom, the last row is reused as the row below, replicating the edge; with a
	    // single row all three taps read row 0.
	    if (ix >= g.yres())
		ix = g.yres()-1;
	    g.rdblk(0,ix, xres-1,ix, l2);
	    for (x=0; x<xres; ++x)
	    {
		kern = kernel;
		sum =  0.0f;
		
		ix = x-1;
		// Edge columns replicate: at x==0 the left tap reads column 0, and at the right edge the
		// right tap reads column xres-1.
		if (x == 0) ix = 0;
		sum += kern[0]*l0[ix];
		sum += kern[1]*l1[ix];
		sum += kern[2]*l2[ix];
		ix = x;
		sum += kern[3]*l0[ix];
		sum += kern[4]*l1[ix];
		sum += kern[5]*l2[ix];
		ix = x+1;
		if (ix == xres)
		    ix--;
		sum += kern[6]*l0[ix];
		sum += kern[7]*l1[ix];
		sum += kern[8]*l2[ix];
				
		if (clamp)
		{
		    if (sum < 0.f)
			sum = 0.f;
		    else if (sum > 4095.0f)
			sum = 4095.0f;
		}
		oline[x] = sum;
	    }
	    // Writing in place works because rows y-1..y+1 are already cached; later iterations read
	    // only rows below y, which still hold unfiltered values.
	    g.wrblk(0,y, xres-1,y, oline);
	    
	    // Rotate instead of reloading: the old row-above buffer becomes l2, which the next rdblk
	    // overwrites with the new row below.
	    float[] lt = l0;
	    l0 = l1;
	    l1 = l2;
	    l2 = lt;
	}
    }
    
    /**
     * Filter a grf.
     * This method performs a simple 2D filter operation on a grf (the low 
     * level floating point graph). 
     *
     * The kernel is taken as a single row-major array, and is given its
     * x and y extents. It is copied into a 2D array and passed on to
     * filter(grf, float[][], boolean) (replicate bounding edges).
     *
     * If clamp, the result is clamped to 0..grf.DTMAX, otherwise values are
     * allowed to become negative.
     * 
     * <br>Complexity: O( Ksizex * Ksizey * xres * yres )
     */
    public static void filter(grf g, float[] kernel, 
	    int Ksizex, int Ksizey, boolean clamp)
    {
	int verbose = 0;
	// kernel is read row-major and needs at least Ksizex*Ksizey entries; for Ksizex=3, entry 4
	// lands in k2[1][1], the centre.
	float[][] k2 = new float[Ksizey][Ksizex];
	int koff = 0;
	int x, y;
	for (y=0; y<Ksizey; ++y)
	    for (x=0; x<Ksizex; ++x)
		k2[y][x] = kernel[koff++];
		    
	filter(g, k2, clamp);
    }
    
    /**
     * Filter an array of grf's with a single filter (replicate edges)
     *
     * If clamp, the result is clamped to 0..grf.DTMAX, otherwise values are
     * allowed to become negative.
     */
    public static void filter(grf[] g, float[][] kernel, boolean clamp)
    {
	for (int ic=0; ic < g.length; ++ic)
	    filter(g[ic], kernel,  clamp);
    }
    
    /**
     * Filter a grf.
     * This method performs a simple 2D filter operation on a grf (the low 
     * level floating point graph). 
     * 
     * It responds to allocrow() (is scanline savvy): it only allocates
     * one cached row per kernel row plus one output row.
     *
     * The kernel is taken as a 2D array, and its extents are determined
     * from the array lengths. (replicate bounding edges).
     *
     * If clamp, the result is clamped to 0..grf.DTMAX, otherwise values are
     * allowed to become negative.
     * 
     * Kernel must have odd number of extent in both x and y for centering
     * <br>Complexity: O( Ksizex * Ksizey * xres * yres )
     */
    public static void filter(grf g, float[][] kernel,
	    boolean clamp)
    {
	final int Ksizey = kernel.length;
	final int Ksizex = kernel[0].length;
	zliberror.assert_((Ksizex&1) == 1);
	zliberror.assert_((Ksizey&1) == 1);
	
	int verbose = 0;
	final int yres = g.yres();
	final int xres = g.xres();
	final int xresm1 = xres-1;
	int x, y;
	int ix;
	int j, k;
	// Half-widths give the tap offsets; Ksizex=5 gives ksizexo2=2, so columns x-2..x+2 are used.
	final int ksizexo2 = Ksizex/2;
	final int ksizeyo2 = Ksizey/2;
	float sum;
	int iy;
	float[] ltmp;
	float[] row;

	final Object[] scanline = new Object[Ksizey];
	for (y=0; y<Ksizey; ++y)
	    scanline[y] = g.allocrow();
	final float[] oline = g.allocrow();
	
	//load the top rows of the kernel window less the last one 
	for (y=0; y<Ksizey-1; ++y)
	{   
	    // For y=0, slots 0..Ksizey-2 hold rows -ksizeyo2 onward, clamped at the top; with Ksizey=5
	    // they get rows 0,0,0,1, and the loop then fills slot 4 with row 2.
	    iy = y - ksizeyo2;
	    if (iy < 0)
		iy = 0;
	    g.rdblk(0,iy, xresm1,iy, (float[]) scanline[y]);
	}
	
	for (y=0; y<yres; ++y)
	{
	    iy = y + ksizeyo2;
	    if (iy >= yres)
		iy = yres-1;
	    g.rdblk(0,iy, xresm1,iy, (float[]) scanline[Ksizey-1]);
	    
	    for (x=0; x<xres; ++x)
	    {
		sum = 0.0f;
		for (j=0; j<Ksizey; ++j)
		{
		    row = (float[]) scanline[j];
		    for (k=0; k<Ksizex; ++k)
		    {
			ix = x + k - ksizexo2;
			if (ix <= 0)
			    ix = 0;
			else if (ix > xresm1)
			    ix = xresm1;
			sum += kernel[j][k] * row[ix];
		    }
		}
		if (clamp)
		{
		    if (sum < 0.f)
			sum = 0.f;
		    else if (sum > grf.DTMAX)
			sum = grf.DTMAX;
		}
		oline[x] = sum;
	    }
	    
	    // In-place write for the same reason as in filter3x3: every row read later lies below y,
	    // so no filtered row is ever read back.
	    g.wrblk(0,y, xresm1,y, oline);
	    //rotate the cached rows
	    ltmp = (float[]) scanline[0];
	    for (k=0; k<(Ksizey-1); ++k)
		scanline[k] = scanline[k+1];
	    scanline[Ksizey-1] = ltmp;
	}
    }

       
    /**
     * test.
     */
    public static void fileTest(String[] args) throws IOException
    {
	gr[] gbufsn = grUtil.ppmld(args[0]);
	gr[] gbufs = new gr[1];
	gbufs[0] = gbufsn[0];
	grUtil.ppmsv(gbufs, "_tmp_original.ppm");
	grf[] fbuf = grfUtil.copy(gbufs);
	int k;
	// Three passes of the same kernel, each done in place on fbuf[0].
	for (k=0; k<3; ++k)
	    filter(fbuf[0], grFilter.smooth5,
		true);
	grfUtil.copy(fbuf[0], gbufs[0]);
	grUtil.ppmsv(gbufs, "_tmp_smooth.ppm");
    }
    
    public static void main(String[] cmdline)
    {
	try
	{
	    fileTest(cmdline);
	}
	catch(Exception x)
	{
	    x.printStackTrace();
	    System.out.flush();
	    System.err.println(x);
	}
    }
}
