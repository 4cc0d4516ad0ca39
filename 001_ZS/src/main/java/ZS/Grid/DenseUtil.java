/*
 * Static helpers for filling a grid of scattered samples, where the value nullvalue marks an
 * unknown cell. Initial-guess methods fill the unknown cells of an output grid with zero, a held
 * value or an RBF fit. initialPin copies the known samples back in, and maxError measures the fit
 * at the known cells. The restrict methods map fine samples onto a coarser grid, and projectAndAdd
 * adds a coarse correction into a finer array. The grf methods read and write one row at a time
 * into row buffers. The relaxPic drivers load an image, run an interpolator on it, print the error
 * and stats, and save the result.
 */
package ZS.Grid;

import GR.gr;
import GR.grFloat;
import GR.grFloatArr;
import GR.grUtil;
import GR.grf;
import GR.grfArrUtil;
import GR.grfUtil;

import java.io.IOException;
import java.util.ArrayList;

import zlib.zliberror;

public class DenseUtil {

/** copies the input data to the target, filling
 * nulls (gaps) with zero.
 */
public static void initialGuess0 (grf data, grf interp, float nullvalue) {
	int yres = data.yres();
	int xres = data.xres();
    float[] dbuf = data.allocrow();
    float[] ibuf = interp.allocrow();
    for (int iy=0; iy<yres; iy++) {
    	data.rdblk(0, iy, xres-1, iy, dbuf);
		// A known cell is copied as is and an unknown cell becomes 0, so interp must be at least
		// as large as data.
		for (int ix=0; ix<xres; ix++)
			if (dbuf[ix]!=nullvalue) ibuf[ix] = dbuf[ix];
			else ibuf[ix]=0;		    	
    	interp.wrblk(0, iy, xres-1, iy, ibuf);
	}
}
	
/**
 * rough initial guess based on smallish RBF.
 *
 */
public static void initialGuessRbf (grf idata, grf interp, float nullvalue) {
		int yres = idata.yres();
		int xres = idata.xres();
		
		// fill in interp from d
	    float[] dbuf = idata.allocrow();
	    float[] ibuf = idata.allocrow();
	    
	    // take the first non-null point from each of 10x10 blocks
	    int xres10 = xres / 10;
	    int yres10 = yres / 10;
	    float[] blkbuf = new float[xres10*yres10];
	    ArrayList xpts = new ArrayList();
	    ArrayList ypts = new ArrayList();
	    ArrayList vpts = new ArrayList();	    
	    for (int bi=0; bi<10; bi++)
	    for (int bj=0; bj<10; bj++) {
	    	// The block origin is the rounded fraction of the extent: for yres=50 and bi=3, .5+15
	    	// gives 15; for xres=105 and bj=9, it gives 95, so that block covers 95..104.
	    	int y = (int)(.5f + yres*(bi/10f));
	    	int x = (int)(.5f + xres*(bj/10f));
	    	idata.rdblk (x, y, x+xres10-1, y+yres10-1, blkbuf);
	    	// The labelled break stops at the first non-null cell in row-major order, so each
	    	// block adds at most one point and the list holds at most 100.
	    	forloop:
	    	for (int iy=0; iy<yres10; iy++)
	    	for (int ix=0; ix<xres10; ix++) {
	    		int off = iy*xres10 + ix;
	    		if (blkbuf[off]!=nullvalue) {
	    			xpts.add(new Double(x+ix));
	    			ypts.add(new Double(y+iy));
	    			vpts.add(new Double(blkbuf[off]));
	    			break forloop;
	    		}
	    	}
	    }
	    // With fewer than three points the RBF is skipped and initialGuessHold fills interp
	    // instead.
	    if (xpts.size()>2) { // 1 or 2 points can't help us
		    int npts = xpts.size();
		    System.out.println("DenseGrid initial guess found "+npts+" points");
		    double[][] pts = new double[npts][2];
		    double[] vals = new double[npts];
		    for (int n=0; n<npts; n++) {
		    	pts[n][0] = ((Double)xpts.get(n)).doubleValue();
		    	pts[n][1] = ((Double)ypts.get(n)).doubleValue();
		    	vals[n] = ((Double)vpts.get(n)).doubleValue();
		    }
		    // The third argument is xres/5.0, for example 40.0 when xres is 200.
		    ScatterInterpSparse2 rbf = new RbfScatterInterp (pts, vals, xres/5.0);
		    for (int iy=0; iy<yres; iy++) {
		    	idata.rdblk(0, iy, xres-1, iy, dbuf);
		    	for (int ix=0; ix<xres; ix++) {
		    		// Only unknown cells take the RBF value; known samples pass through unchanged.
		    		if (dbuf[ix]!=nullvalue)
		    			ibuf[ix] = dbuf[ix];
		    		else {
		    			float v = rbf.interp(ix, iy);
		    			ibuf[ix] = v;
		    		}
		    	}    	
		    	interp.wrblk(0, iy, xres-1, iy, ibuf);
		    }   
		    System.out.println("...initialGuess done.");
	    } else {
	    	System.out.println("initialGuess found only "+vpts.size()+", holding");
	    	initialGuessHold(idata, interp, nullvalue);
	    }
}

/**
 * holds out the closest value found scanning across in x 
 */
public static void initialGuessHold (grf data, grf interp, float nullvalue) {
	int yres = data.yres();
	int xres = data.xres();
    float[] dbuf = data.allocrow();
    float[] ibuf = data.allocrow();
    // holdval starts at the first non-null value in raster order, so unknown cells before it get
    // that value. If every cell is null, it stays 0.
    float holdval = 0;
    // start with first nonnull value found
	forloop:
    for (int iy=0; iy<yres; iy++) {
    	data.rdblk(0, iy, xres-1, iy, dbuf);
		for (int ix=0; ix<xres; ix++)
			if (dbuf[ix]!=nullvalue) {
				holdval = dbuf[ix];
				break forloop;
			}
	}
    // holdval is not reset at each row, so the last value carries across row ends. A row
    // [n,5,n,n,7] becomes [5,5,5,5,7], and the next row begins with 7.
    for (int iy=0; iy<yres; iy++) {
    	data.rdblk(0, iy, xres-1, iy, dbuf);
		for (int ix=0; ix<xres; ix++) {
			if (dbuf[ix]!=nullvalue) 
				holdval = dbuf[ix];
			ibuf[ix] = holdval;
		}
    	interp.wrblk(0, iy, xres-1, iy, ibuf);
	}
}



/** 
 * copy data values into interp, leaving interp
 * unchanged where data==nullvalue.
 */
public static void initialPin (grf data, grf interp, float nullvalue) {

	int yres = data.yres();
	int xres = data.xres();
    float[] dbuf = data.allocrow();
    float[] ibuf = data.allocrow();

    for (int iy=0; iy<yres; iy++) {
    	data.rdblk(0, iy, xres-1, iy, dbuf);
    	// The interp row is read first so that unknown cells keep their current estimate; interp
    	// must already hold one.
    	interp.rdblk(0, iy, xres-1, iy, ibuf);
		for (int ix=0; ix<xres; ix++)
			if (dbuf[ix]!=nullvalue) ibuf[ix] = dbuf[ix];
    	interp.wrblk(0, iy, xres-1, iy, ibuf);
	}
}
	
/**
 * return max err interplated from data vs scatter data.
 */
public static float maxError (String msg, grf data, grf interp, float nullvalue) {
	// Only strictly larger differences update err, so a perfect fit or an all-null grid returns 0
	// with the location -1,-1. For data 3 and interp 2.5, d is 0.5.
	float err = 0f;
	grfUtil.assertCongruent (data, interp);
	int yres = data.yres();
	int xres = data.xres();
	int ex = -1, ey=-1;
	float ed = 0, ei=0;
    float[] dbuf = data.allocrow();
    float[] ibuf = data.allocrow();
    for (int iy=0; iy<yres; iy++) {
    	data.rdblk(0, iy, xres-1, iy, dbuf);
    	interp.rdblk(0, iy, xres-1, iy, ibuf);
		for (int ix=0; ix<xres; ix++)
			if (dbuf[ix]!=nullvalue) {			
				float d = dbuf[ix]-ibuf[ix];
				if (d<0) d = -d;
				if (d>err) {
					err = d;
					ex = ix;
					ey = iy;
					ed = dbuf[ix];
					ei = ibuf[ix];
				}
			}
	}
    // A null msg suppresses the printout and only returns the value.
    if (msg!=null)
    	System.out.println (msg+" max interpolation error "+err+" at "+ex+","+ey+" data="+ed+" interp="+ei);
    return err;
}

/**
 * return max err interplated from data vs scatter data vs nullvalue.
 */
public static float maxError (String msg, float[][] data, float[][] interp, float nullvalue) {
	float err = 0f;
	grfArrUtil.assertCongruent (data, interp);
	int yres = data.length;
	// The grid is taken as rectangular, with the width read from row 0.
	int xres = data[0].length;
	int ex = -1, ey=-1;
	float ed = 0, ei=0;
    for (int iy=0; iy<yres; iy++) {
    	float[] dbuf = data[iy];
    	float[] ibuf = interp[iy];
		for (int ix=0; ix<xres; ix++)
			if (dbuf[ix]!=nullvalue) {			
				float d = dbuf[ix]-ibuf[ix];
				if (d<0) d = -d;
				if (d>err) {
					err = d;
					ex = ix;
					ey = iy;
					ed = dbuf[ix];
					ei = ibuf[ix];
				}
			}
	}
    if (msg!=null)
    	System.out.println (msg+" max interpolation error "+err+" at "+ex+","+ey+" data="+ed+" interp="+ei);
    return err;
}


/** 
 * sub-sampling for multigrid
 */
public static void restrictSubsample (grf fine, grf coarse, float nullvalue) {
	System.out.println ("restrictSubsample "+coarse.xres()+"->"+fine.xres());
	// Coarse starts as nullvalue everywhere, so cells that no fine sample maps to stay unknown.
	coarse.setblk(0, 0, coarse.xres()-1, coarse.yres()-1, nullvalue);
	int xres = fine.xres();
	int yres = fine.yres();

    float[] dbuf = fine.allocrow();
    // The scales map the end indices onto each other. With fine 9 and coarse 5 the scale is 0.5,
    // so fine 3 goes to round(1.5)=2. When several samples land on one coarse cell, the last one
    // in raster order wins.
    float yscale = (float)(coarse.yres()-1) / (fine.yres()-1);
    float xscale = (float)(coarse.xres()-1) / (fine.xres()-1);
    int cx, cy;
    for (int iy=0; iy<yres; iy++) {
    	fine.rdblk(0, iy, xres-1, iy, dbuf);
		cy = (int)(.5f+yscale*iy);
		for (int ix=0; ix<xres; ix++)
			if (dbuf[ix]!=nullvalue) {				
				cx = (int)(.5f+xscale*ix);
				coarse.wr(cx,cy,dbuf[ix]);
			}
	}		
}

/** 
 * sub-sampling for multigrid
 */
public static void restrictZerosample (grf fine, grf coarse, float nullvalue) {
	System.out.println ("restrictZerosample "+coarse.xres()+"->"+fine.xres());
	// Known cells are written as 0, so nullvalue must differ from 0 to keep them apart from
	// unknown cells.
	zliberror.assert_ (nullvalue!=0);
	coarse.setblk(0, 0, coarse.xres()-1, coarse.yres()-1, nullvalue);
	int xres = fine.xres();
	int yres = fine.yres();

    float[] dbuf = fine.allocrow();
    float yscale = (float)(coarse.yres()-1) / (fine.yres()-1);
    float xscale = (float)(coarse.xres()-1) / (fine.xres()-1);
    int cx, cy;
    for (int iy=0; iy<yres; iy++) {
    	fine.rdblk(0, iy, xres-1, iy, dbuf);
		cy = (int)(.5f+yscale*iy);
		for (int ix=0; ix<xres; ix++)
			if (dbuf[ix]!=nullvalue) {				
				cx = (int)(.5f+xscale*ix);
				// The mapped cell gets 0 instead of the sample, so coarse holds 0 where fine has
				// data and nullvalue elsewhere.
				coarse.wr(cx,cy,0);
			}
	}		
}

/**
 * Each fine cell maps to a fractional coarse coordinate with the same end scaling, and the
 * bilinear coarse value is added in place. With coarse width 5 and fine width 9, x=3 maps to 1.5,
 * midway between coarse columns 1 and 2.
 */
public static final void projectAndAdd(float[][] fine, float[][] coarse) {
	int yres = coarse.length;
	int xres = coarse[0].length;

	int yres2 = fine.length;
	int xres2 = fine[0].length;

	float yscale = (float)(yres-1) / (yres2-1);
	float xscale = (float)(xres-1) / (xres2-1);
	for (int y=0; y<yres2; y++) {
		float yf = yscale*y;
		for (int x=0; x<xres2; x++) {
			float xf = xscale*x;
			fine[y][x] += grfArrUtil.bilerp(coarse, xres, yres, xf, yf); 
		}
	}
}

/**
 * replace data=nullvalue to data=newvalue
 */
public static void replacenullvalues(grf g, float nullvalue, float newvalue) {
	// The row is rewritten in place; matching uses exact float equality with nullvalue.
	int yres = g.yres();
	int xres = g.xres();
    float[] gbuf = g.allocrow();
    for (int iy=0; iy<yres; iy++) {
    	g.rdblk(0, iy, xres-1, iy, gbuf);
    	for (int ix=0; ix<xres; ix++)
    		if (gbuf[ix]==nullvalue) gbuf[ix] = newvalue;
    	g.wrblk(0, iy, xres-1, iy, gbuf);
    }
}

/**
 * Zero pixels are treated as unknown (nullvalue 0). The result is saved raw as outpath.flt, then
 * scaled into the loaded image and written by ppmsv.
 */
public static void relaxPic (String path, String outpath, ScatterInterpDense2 interp) throws IOException {	
	gr[] grs = grUtil.loadByExt (path);
	gr g = grs[0];
	grs = null;
	
	grf d = new grFloat(g);
	grf u = new grFloat("u", d.xres(), d.yres());
	
	float nullvalue = 0;
	interp.interp(d, u, nullvalue);
	maxError ("relaxpic final ", d, u, nullvalue);
	grfUtil.stats("d min/max for comparison", d, null);
	grfUtil.stats("u min/max for comparison", u, null);
	grfUtil.save(u, outpath+".flt");
	grfUtil.copyscalein(u, g);
	grUtil.ppmsv(g, outpath);	
}

public static void relaxPic (String path, String outpath, LinearMultiGrid.foperator op, int nit) throws IOException {	
	gr[] grs = grUtil.loadByExt (path);
	gr gtmp = grs[0];
	
	grFloatArr gd = new grFloatArr(gtmp, 0);
	float[][] d = gd.getData();
	float[][] u = grfArrUtil.makeCongruent(d);
	grf gu = grFloatArr.wrap("u", u);
		
	float nullvalue = -100f;
	
	// Zero pixels are first rewritten to -100, so -100 becomes the marker for unknown cells from
	// here on.
	replacenullvalues(gd, 0f, nullvalue);
	
	ScatterInterpDense2 interp;
	// The settings follow from nit: for nit=4 they are 2, 40, 4, 4.
	interp = new LinearMultiGrid(op, nit/2, 10*nit, nit, nit);		

	// The known pixels are copied into u before solving, and unknown cells keep what makeCongruent
	// put there.
	initialPin(gd, gu, nullvalue);
	
	interp.interp(gd, gu, nullvalue);

	// This call uses the float[][] overload on the arrays d and u, with the same -100 marker.
	maxError ("relaxpic final ", d, u, nullvalue);

	grfArrUtil.stats("d min/max for comparison", d, null);
	grfArrUtil.stats("u min/max for comparison", u, null);
	grfArrUtil.save(u, outpath+".flt");
	grfArrUtil.stats("u final min/max", u, null);
	grfUtil.copyscalein(gu, gtmp);
	grUtil.ppmsv(gtmp, outpath);	
}


} // end class DenseUtil
