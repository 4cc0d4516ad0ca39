/*
 * Runs a one-dimensional kernel along the x, y or z axis of a stack of float image planes, so a
 * separable 3D filter is applied as one pass per axis. Each plane is a grFloat whose data is read
 * row-major as y*xres+x, and bounds holds inclusive start/stop pairs for x, y and z in that order.
 * Each pass computes only the voxels inside the bounds and writes them into output shifted so the
 * bounds' start lands at index 0 on every axis. Kernel taps that fall outside the input are
 * skipped rather than edge-replicated, and the sum is not renormalized. The three-argument
 * overloads allocate the output and then call the four-argument pass.
 */
package GR;

import java.text.NumberFormat;

import zlib.zliberror;

/**
 * Separated 3D filtering.
 */

public final class grfFilterSep3D
{
    /**
     * Levels above 1 print a header and every output value, and levels above 2 also print
     * individual taps; the default of 1 prints nothing.
     */
    public static int verbose = 1;
    public static NumberFormat _nf = NumberFormat.getInstance();
    public  static NumberFormat _if;
    
    /**
     * Fixes the shared trace format to exactly three decimals with no grouping separators.
     */
    static 
    {
	_nf.setMinimumFractionDigits(3);	
	_nf.setMaximumFractionDigits(3);	
	_nf.setGroupingUsed(false);
    }
    
    /**
     * Filters along x inside the bounds; output[iz-zstart] must exist for every iz in the z range
     * and hold at least as many rows and columns as the bounded region.
     */
    final public static void filterSep3DX(grf[] input, 
     		  	          	  int[][] bounds,
     		                   	  double[] kernel,
     		  	          	  grf[] output)
    {
 	final int zres = input.length;
 	final int yres = input[0].yres();
 	final int xres = input[0].xres();
 	
 	final int ozres = output.length;
 	final int oyres = output[0].yres();
 	final int oxres = output[0].xres();
 	
 	zliberror.assert_((kernel.length & 1) == 1);
 	final int klen = (kernel.length);
 	final int kwido2 = klen/2;
 	
 	final int xstart = bounds[0][0];
 	final int xstop  = bounds[0][1];
 	final int ystart = bounds[1][0];
 	final int ystop  = bounds[1][1];
 	final int zstart = bounds[2][0];
 	final int zstop  = bounds[2][1];
 	
 	if (verbose>1)
 	    System.out.println("filterSep3DX  sigdim = "+zres+" "+yres+" "+xres +
 		       "\n"+
 		       "              kerdim = 1 1 "+klen+
 		       "\n"+
 		       "              resdim = "+ozres+" "+oyres+" "+oxres+
 		       "\n"+
 		       "              startstop = "+
 		       	zstart+".."+zstop+" "+ystart+".."+ystop+" "+xstart+".."+xstop);
 	double sum; 		       	
 	for (int iz = zstart; iz <= zstop; iz++)
 	{
 	    // The casts require every input and output plane to be a grFloat.
 	    float[] imgplane = ((grFloat) input[iz]).getData();
 	    float[] outplane = ((grFloat) output[iz-zstart]).getData();
 	    for (int ix = xstart; ix <= xstop; ix++) {
 	 	for (int iy = ystart; iy <= ystop; iy++)
 		{
 	     	    int  yoff = iy*xres;
 	    	    // Folds the -xstart shift into the row offset, so adding ix gives the shifted
 	    	    // column; with xstart=2, ystart=3, oxres=10, iy=5 and ix=4 the index is 18+4=22,
 	    	    // row 2 column 2.
 	    	    int oyoff = (iy-ystart)*oxres - xstart;
 		    // yxoffk+ik equals iy*xres+ixik, the input sample under tap ik.
 		    int yxoffk = yoff+ix - kwido2;
 		    int ixmkwido2 = ix - kwido2;
 		    sum = 0;
 		    for (int ik = 0; ik < klen; ik++)
 		    {
 		    	int ixik = ixmkwido2 + ik;
 		    	// Taps past the row's ends contribute nothing; with klen=5 and ix=1 the taps cover
 		    	// x=-1..3, so x=-1 is dropped and only four weights are summed.
 		    	if ((ixik) >= 0 && (ixik) < xres)
 		    	{
	 		    sum += kernel[ik] * imgplane[yxoffk + ik];
	 		    if (verbose>2 &&
	 		        ixik%3 == 0 && iy%4 == 0)
	 		        System.out.println("      Szyx="+iz+","+iy+","+ixik+
	 		            " Kzyx=0,0,"+ik+"  "+ 
	 		    	    _nf.format(imgplane[yxoffk + ik]) + " " + 
	 		    	    _nf.format(kernel[ik]));
 		    	}
 		    }
 		    outplane[oyoff + ix] = (float)sum;  
 		    if (verbose>1)
 		        System.out.println("      output["+(iz-zstart)+","+(iy-ystart)+","+(ix-xstart)
		  	    		+"] = "+_nf.format(sum)+"\n");
 		}	
 	    }
 	}
     }	
    
    /**
     * Same pass as filterSep3DX but stepping along y, so each tap reads a whole row stride of xres
     * away.
     */
    final public static void filterSep3DY(grf[] input, 
     		  	          	  int[][] bounds,
     		                   	  double[] kernel,
     		  	          	  grf[] output)
    {
 	final int zres = input.length;
 	final int yres = input[0].yres();
 	final int xres = input[0].xres();
 	
 	final int ozres = output.length;
 	final int oyres = output[0].yres();
 	final int oxres = output[0].xres();
 	
 	zliberror.assert_((kernel.length & 1) == 1);
 	final int klen = (kernel.length);
 	final int kwido2 = klen/2;
 	
 	final int xstart = bounds[0][0];
 	final int xstop  = bounds[0][1];
 	final int ystart = bounds[1][0];
 	final int ystop  = bounds[1][1];
 	final int zstart = bounds[2][0];
 	final int zstop  = bounds[2][1];
 	
 	if (verbose>1)
 	    System.out.println("filterSep3DY  sigdim = "+zres+" "+yres+" "+xres +
 		       "\n"+
 		       "              kerdim = 1 "+klen+" 1"+
 		       "\n"+
 		       "              resdim = "+ozres+" "+oyres+" "+oxres+
 		       "\n"+
 		       "              startstop = "+
 		       	zstart+".."+zstop+" "+ystart+".."+ystop+" "+xstart+".."+xstop);
 	double sum; 		       	
 	for (int iz = zstart; iz <= zstop; iz++)
 	{
 	    float[] imgplane = ((grFloat) input[iz]).getData();
 	    float[] outplane = ((grFloat) output[iz-zstart]).getData();
 	    for (int ix = xstart; ix <= xstop; ix++)
 	    {
 	 	for (int iy = ystart; iy <= ystop; iy++)
 		{
 		    
 		    int iymkwido2 = iy - kwido2;
 		    sum = 0;
 		    for (int ik = 0; ik < klen; ik++)
 		    {
 		    	int iyik = iymkwido2 + ik ;
 		    	// Skipping rows outside 0..yres-1 gives zero padding at the top and bottom edges.
 		    	if (iyik >= 0 && iyik < yres)
 		    	{
	 		    sum += kernel[ik] * imgplane[iyik*xres + ix];
	 		    if (verbose>2 &&
	 		      ix%3 == 0 && iy%4 == 0)
	 		        System.out.println("      Szyx="+iz+","+iyik+","+ix
	 		        	+" Kzyx=0,"+ik+",0  "+
	 		    		_nf.format(imgplane[iyik*xres+ix])+" "+
	 		    		_nf.format(kernel[ik]));
 		    	}
 		    }
 		    // Output rows and columns are both shifted by the bounds' start, like the x pass.
 		    outplane[(iy-ystart)*oxres + ix-xstart] = (float)sum;  
 		    if (verbose>1)
 		        System.out.println("      output["+(iz-zstart)+","+(iy-ystart)
			  +","+(ix-xstart)+"] = "+_nf.format(sum)+"\n");
 		}
 	    }
 	}
     }	
    
    /**
     * Filters along z, where each tap reads the same (x,y) position from a neighbouring plane.
     */
    final public static void filterSep3DZ(grf[] input, 
     		  	          	  int[][] bounds,
     		                   	  double[] kernel,
     		  	          	  grf[] output)
    {
 	final int zres = input.length;
 	final int yres = input[0].yres();
 	final int xres = input[0].xres();
 	
 	final int ozres = output.length;
 	final int oyres = output[0].yres();
 	final int oxres = output[0].xres();
 	
 	zliberror.assert_((kernel.length & 1) == 1);
 	final int klen = (kernel.length);
 	final int kwido2 = klen/2;
 	
 	final int xstart = bounds[0][0];
 	final int xstop  = bounds[0][1];
 	final int ystart = bounds[1][0];
 	final int ystop  = bounds[1][1];
 	final int zstart = bounds[2][0];
 	final int zstop  = bounds[2][1];
 	
 	if (verbose>1)
 	    System.out.println("filterSep3DZ  sigdim = "+zres+" "+yres+" "+xres +
 		       "\n"+
 		       "              kerdim = "+klen+" 1 1"+
 		       "\n"+
 		       "              resdim = "+ozres+" "+oyres+" "+oxres+
 		       "\n"+
 		       "              startstop = "+
 		       	zstart+".."+zstop+" "+ystart+".."+ystop+" "+xstart+".."+xstop);
 	double sum; 		       	
 	// z is innermost so xyoff and oxyoff are computed once per (x,y) and reused for every plane.
 	for (int ix = xstart; ix <= xstop; ix++) 
 	{
 	    for (int iy = ystart; iy <= ystop; iy++) 
	    {
 	    	int xyoff = iy*xres + ix;
 	     	int oxyoff = (iy-ystart)*oxres + (ix-xstart);
 		for (int iz = zstart; iz <= zstop; iz++)
 		{
 		    sum = 0;
 		    for (int ik = 0; ik < klen; ik++)
 		    {
 			int izik = iz +ik -kwido2;
 		    	// Planes below 0 or at and beyond zres are skipped, so the first and last planes
 		    	// get fewer taps.
 		    	if (izik >= 0 && izik < zres)
 		    	{
 		    	    float[] imgplane = ((grFloat) input[izik]).getData();
	 		    sum += kernel[ik] *  imgplane[xyoff];
	 		    if (verbose>2 &&
	 		        ix%3 == 0 && iy%4 == 0)
	 		        System.out.println("      Szyx="+izik+","+iy+","+ix
	 		        	+" Kzyx="+ik+",0,0  "+
	 		    	    _nf.format(imgplane[xyoff])+" "+
	 		    	    _nf.format(kernel[ik]));
 		    	}
 		    }
		    // The output plane is looked up per voxel because iz changes in the innermost loop.
		    float[] outplane = ((grFloat) output[iz-zstart]).getData();
 		    outplane[oxyoff] = (float)sum;  
 		    if (verbose>1)
 		        System.out.println("      output["+(iz-zstart)+","+(iy-ystart)
			  +","+(ix-xstart)+"] = "+_nf.format(sum)+"\n");
 		}
 	    }
 	}
     }	     
     
    /**
     * Allocates one full-size plane per input plane and filters into it; only the shifted bounded
     * region is written.
     */
    public static final grf[] filterSep3DX(grf[] input, 
    						int[][] bounds,
    						double[] kernel)
    {
       final int nframes = input.length;
 	final int yres = input[0].yres();
 	final int xres = input[0].xres();
 	grf[] output = new grf[nframes];
 	for (int i = 0; i < nframes; i++)
 	    output[i] = new grFloat(("filterSep_"+i), xres, yres);
  	filterSep3DX(input, bounds, kernel, output);
  	return output;
    }  
     
    /**
     * Same allocation as the x variant, followed by the y pass.
     */
    public static final grf[] filterSep3DY(grf[] input, 
    						int[][] bounds,
    						double[] kernel)
    {
       final int nframes = input.length;
 	final int yres = input[0].yres();
 	final int xres = input[0].xres();
 	grf[] output = new grf[nframes];
 	for (int i = 0; i < nframes; i++)
 	    output[i] = new grFloat(("filterSep_"+i), xres, yres);
  	filterSep3DY(input, bounds, kernel, output);
  	return output;
    } 
     
    public static final grf[] filterSep3DZ(grf[] input, 
    						int[][] bounds,
    						double[] kernel)
    {
    	// Sizes the output to the inclusive bounds, one plane per z index; z bounds of 4..6 give
    	// three planes of bxres by byres.
    	int bxres= 1+bounds[0][1]-bounds[0][0],
 	   byres= 1+bounds[1][1]-bounds[1][0],
 	   bzres= 1+bounds[2][1]-bounds[2][0];
 	
 	grf[] output = new grf[bzres];
 	for (int i = 0; i < bzres; i++)
 	    output[i] = new grFloat(("filterSep_"+i), bxres, byres);
  	filterSep3DZ(input, bounds, kernel, output);
  	return output;
    }    
}
