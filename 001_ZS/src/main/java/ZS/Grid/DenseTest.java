/*
 * Builds small synthetic float grids with known samples and null-valued gaps, then runs several
 * gap-filling solvers on one of them and compares each against a reference. main turns a scattered
 * grid into a mask grid, a zero-filled double matrix and an int mask, and solves with LaplaceFill;
 * that result is the reference. PoissonMatrix, LinearMultiGrid and PoissonMultigrid then fill the
 * same grid, and each output is checked cell by cell against the reference with a tolerance of
 * 0.5. Row 10 of each result is printed and each grid is saved as a PPM image for inspection.
 */
package ZS.Grid;

import GR.grFloat;
import GR.grFloatArr;
import GR.grf;
import GR.grfUtil;

import java.text.NumberFormat;

import zlib.zliberror;

public class DenseTest
{
  /**
   * Any value above 0 makes grimg2msk and grf2msk print the edge values of each mask row.
   */
  static int verbose = 0;

// border of zeros, interior nullvalue except for three sample points
public static grf mkTestScattered(int xres, int yres, float nullvalue)
    {
    // nullvalue must differ from 0 so the zero border counts as known data rather than as gaps.
    zliberror.assert_(xres> 20);
    zliberror.assert_(nullvalue!=0);
    grf img = new grFloatArr("img", xres, yres);
    float ibuf[] = img.allocrow();
    for(int x=0; x<xres; x++) ibuf[x]=0.0f; // initialize edges
    img.wrblk(0,0, xres-1,0, ibuf); // top
    img.wrblk(0,yres-1, xres-1,yres-1, ibuf); // bottom
    // The buffer keeps the zeros at index 0 and xres-1, so interior rows get a known left and
    // right edge.
    for(int x=1; x<xres-1; x++) ibuf[x]=nullvalue; // interior of the row, first and last stay 0
    for(int y=1; y<yres-1; y++)
        img.wrblk(0,y, xres-1,y, ibuf);
    // These three writes need yres above 20, since two of them go to row 20; only xres is checked.
    img.wr(10,10, 0.5f);
    img.wr( 5,20, -1.5f);
    img.wr(25,20, 1.1f);
    return img;
    }

// 256x256 nullvalue grid with a few scattered sample points
public static grf mkTestScattered2(float nullvalue)
{
    int xres = 256;
    int yres = 256;
    zliberror.assert_(xres>20);
    grf img = new grFloatArr("img", xres, yres);
    float ibuf[] = img.allocrow();
    // Unlike mkTestScattered there is no zero border, so every cell not written below stays a gap.
    for(int x=0; x<xres; x++) ibuf[x]=nullvalue; // fill everything with nullvalue
    for(int y=0; y<yres; y++)
        img.wrblk(0,y, xres-1,y, ibuf);
    float v1=1365.0f;

    float v2=2730.0f;

    // This loop sets rows 60, 80, …, 180, seven of them, in columns 80, 100 and 120, with v2 in
    // the middle column.
    for(int y=60; y<=180; y+=20) {
	img.wr(80, y, v1);
	img.wr(100, y, v2);
	img.wr(120, y, v1);
    }
    img.wr(100,200, v2);
    img.wr( 80,200, v1);
    img.wr( 80,220, v1);
    img.wr(100,220, v1);
    // This loop sets columns 120, 140, …, 200, five of them, in rows 180, 200 and 220.
    for(int x=120; x<=200; x+=20) {
	img.wr(x, 180, v1);
	img.wr(x, 200, v2);
	img.wr(x, 220, v1);
    }
    return img;
}

static grf mkTestFillin(int xres, int yres, float nullvalue)
    {
    zliberror.assert_(xres>20);
    grf img = new grFloatArr("img", xres, yres);
    float afx=(float)(Math.PI/xres);
    float afy=(float)(Math.PI/yres);
    float ibuf[] = img.allocrow();
    for(int y=0; y<yres; y++)
        {
	for(int x=0; x<xres; x++)
	    {
	    // The gap covers rows 4 to yres/2-1 and columns 11 to xres-11; every other cell keeps the
	    // known curve value.
	    if(y>3 && y<yres/2 && x>10 && x<xres-10)
	        ibuf[x]=nullvalue;
	    else
		// simple curve
                ibuf[x] = 10.0f*(float)(Math.sin(afx*x)*Math.sin(afy*y));
	    }
        img.wrblk(0,y, xres-1,y, ibuf);
        }
    return img;
    }

/**
 * Shared by both testPrint overloads; it prints exactly four decimals, so 0.5 appears as 0.5000,
 * using the default locale's separator.
 */
static NumberFormat _nf;
static { _nf =  NumberFormat.getInstance();
         _nf.setMinimumFractionDigits(4);
         _nf.setMaximumFractionDigits(4);
        }

static void testPrint(String msg, double arr[][]) {
    System.out.print(msg + " 10,8....: ");
    // Prints row index 10, columns 8 to 15, so the matrix needs at least 11 rows and 16 columns.
    for(int x=8; x<16; x++) System.out.print(_nf.format(arr[10][x]) + " ");
    System.out.println("");
}

static void testPrint(String msg, grf g) {
    System.out.print(msg + " 10,8....: ");
    float gbuf[] = g.allocrow();
    // Reads grid row y=10, the same row the matrix overload prints, so the outputs line up.
    g.rdblk(0, 10, g.xres()-1, 10, gbuf);
    for(int x=8; x<16; x++) System.out.print(_nf.format(gbuf[x]) + " ");
    System.out.println("");
}

// converts to doubles, replacing nullvalue entries by 0
static double[][] denseimg2double(grf gdata, float nullvalue)
{
    double image[][] = grfUtil.toDouble(gdata);
    int yres = gdata.yres();
    int xres = gdata.xres();
    for(int iy=0; iy<yres; iy++) {
	for(int ix=0; ix<xres; ix++) {
	    // Exact equality works because each float cell widens to double exactly, as nullvalue
	    // does.
	    if(image[iy][ix] == nullvalue)  image[iy][ix] = 0.0;
	}
    }
    return image;
}

static grf grimg2msk(grf img, float nullvalue)
{
    int xres = img.xres();
    int yres = img.yres();
    zliberror.assert_(xres>20);
    grf msk = new grFloat("msk", xres, yres,-1);
    float ibuf[] = img.allocrow();
    float mbuf[] = img.allocrow();
    for(int y=0; y<yres; y++) {
	img.rdblk(0,y, xres-1,y, ibuf);
        for(int x=0; x<xres; x++) {
	    // Gap cells get grf.DTMAX and known cells get 0; grf2msk later sets a cell to 1 only when
	    // its value is above 2047.5.
	    if(ibuf[x]==nullvalue) mbuf[x]=grf.DTMAX; else mbuf[x]=0.0f;
	}
	if(verbose > 0) {
	    System.out.println(mbuf[0] + ", " + mbuf[1] + " ... " + mbuf[xres-2] + ", " + mbuf[xres-1]); // verbose
	}
	msk.wrblk(0,y, xres-1,y, mbuf);
    }
    return msk;
}

public static int[][] grf2msk(grf msk)
{
    int yres = msk.yres();
    int xres = msk.xres();
    int mask[][] = new int[yres][xres];
    float mbuf[] = msk.allocrow();
    boolean found=false;
    for(int y=0; y<yres; y++) {
	msk.rdblk(0,y, xres-1,y, mbuf);
        for(int x=0; x<xres; x++) {
	    // found records whether at least one gap exists; the assert after the loop stops the run
	    // when the mask has no gaps.
	    if(mbuf[x] > 2047.5f) found=true;
	    if(mbuf[x] > 2047.5f) mask[y][x]=1; else mask[y][x]=0;
	}
	if(verbose > 0) {
	    System.out.println(mask[y][0] + ", " + mask[y][1] + ", ... " + mask[y][xres/2] + ", ... "+ mask[y][xres-2] + ", " + mask[y][xres-1]); // verbose
	}
    }
    zliberror.assert_(found);
    return mask;
}

static double[][] laplacefill(double image[][], int imask[][])
{
    LaplaceFill lpf = new LaplaceFill(image, imask);
    double lap[][] = lpf.exec();
    // A null result from exec ends the run through the assert, so later steps can rely on a
    // matrix.
    zliberror.assert_(lap != null);
    return lap;
}

// auxiliary for grids
public static void compare(String m1name, grf m1, String m2name, grf m2, float errthresh)
{
    System.out.println("comparing " + m1name + " and " + m2name);
    int yres = m1.yres();
    int xres = m1.xres();
    // The grids must be congruent before rows are read with shared xres and yres.
    grfUtil.assertCongruent(m1, m2);
    float maxerr=0;
    int nerr=0;
    float min=Float.POSITIVE_INFINITY;
    float max=Float.NEGATIVE_INFINITY;
    float m1buf[] = m1.allocrow();
    float m2buf[] = m2.allocrow();
    for(int y=0; y<yres; y++) {
        m1.rdblk(0,y, xres-1,y, m1buf);
        m2.rdblk(0,y, xres-1,y, m2buf);
        for(int x=0; x<xres; x++) {
	    // m1 is the expected grid and m2 the tested one; each cell whose difference is above
	    // errthresh is printed and counted.
	    final float err = Math.abs(m2buf[x]-m1buf[x]);
	    if(err> errthresh) {
		System.out.print("ERROR y/x "+y+ "," + x);
		System.out.println(" wanted " + m1buf[x] + ", got " + m2buf[x]);
		nerr++;
	    }
	    if(err>maxerr) maxerr=err;
	    // min and max cover only the expected grid, giving a scale for judging maxerr.
	    if(m1buf[x]<min) min = m1buf[x];
	    if(m1buf[x]>max) max = m1buf[x];
	}
    }
    System.out.println("max error " + maxerr + ", " + nerr + " errors " + "min/max " + min + " .. " + max);
}

// auxiliary for matrices
public static void compare(String m1name, double[][] m1,
                        String m2name, double[][] m2,float errthresh)
{
    System.out.println("comparing " + m1name + " and " + m2name);
    int yres = m1.length;
    // Sizes come from m1 alone, and its first row sets the width, so m2 must be at least as large
    // in both dimensions.
    int xres = m1[0].length;
    float maxerr=0;
    int nerr=0;
    for(int y=0; y<yres; y++) {
        for(int x=0; x<xres; x++) {
	    final float err = (float)Math.abs(m2[y][x]-m1[y][x]);
	    if(err> errthresh) {
		System.out.print("ERROR y/x "+y+ "," + x);
		System.out.println(" wanted " + m1[y][x] + ", got " + m2[y][x]);
		nerr++;
	    }
	    if(err>maxerr) maxerr=err;
	}
    }
    System.out.println("max error " + maxerr + ", " + nerr + " errors");
}

public static void main(String[] args)
{
try {
    final float NULLVALUE = -10.0f;
    final int xres=40;
    final int yres=35;
    grf gdata = mkTestScattered(xres, yres, NULLVALUE);
    grfUtil.stats("Original min/max", gdata, null);
    grf msk = grimg2msk(gdata, NULLVALUE);
    // Gaps become 0 in this matrix, and the int mask built next marks where they were, so
    // LaplaceFill can tell gaps from real zeros.
    double image[][] = denseimg2double(gdata, NULLVALUE);
    int mask[][] = grf2msk(msk);
    grfUtil.saveppm(grfUtil.fromDouble("om", image), "_tmporiginal.ppm");
    testPrint("image", image);

    System.out.println("----------------LaplaceFill----------------");
    // This LaplaceFill result, stored as glap, is the reference that each later solver is compared
    // against.
    double lap[][] = laplacefill(image, mask);
    testPrint("laplacefill.solve", lap);
    grf glap = grfUtil.fromDouble("lap", lap);
    grfUtil.saveppm(glap, "_tmppoissonlap.ppm");

    System.out.println("----------------PoissonMatrix----------------");
    ScatterInterpDense2 interp = new PoissonMatrix();
    grf pmresult = new grFloat("result", xres, yres, -1);
    interp.interp(gdata, pmresult, NULLVALUE);
    grfUtil.stats("Result min/max", pmresult, null);
    grfUtil.saveppm(pmresult, "_tmppoissonmat.ppm");
    testPrint("matresult.solve", pmresult);
    compare("lap(good)", glap, "PoissonMat", pmresult, 0.5f);

    System.out.println("----------------LinearMultiGrid----------------");
    grf lmgresult = new grFloatArr("lmg", xres, yres);
    final LinearMultiGrid.foperator op = new PoissonOp();
    final LinearMultiGrid lmg = new LinearMultiGrid(op, 20, 200, 50, 50);
    DenseUtil.initialPin(gdata, lmgresult, NULLVALUE);
    lmg.interp(gdata, lmgresult, NULLVALUE);
    testPrint("linearmgrid.solve", lmgresult);
    grfUtil.saveppm(lmgresult, "_tmplinearmultigrid.ppm");
    compare("lap(good)", glap, "LinearMultigrid", lmgresult, 0.5f);

    System.out.println("----------------PoissonMultigrid----------------");
    // Works on a copy so gdata stays unchanged; gaps are set to 0 before the V-cycles, and msk
    // marks which cells are gaps.
    final grf pmgresult = grFloat.makecongruent("pmgresult", gdata);
    grfUtil.copy(gdata, pmgresult);
    DenseUtil.replacenullvalues(pmgresult, NULLVALUE, 0.0f);
    // Exactly two V-cycles are run, so the comparison measures the result after a fixed amount of
    // work.
    for(int i=0; i<2; ++i)
        PoissonMultigrid.singleVCycle(pmgresult, msk);
    testPrint("PoissonMultigrid.solve", pmgresult);
    grfUtil.saveppm(pmgresult, "_tmppoissonmultigrid.ppm");
    compare("lap(good)", glap, "poissonmultigrid", pmgresult, 0.5f);
    return;
}
catch(Exception x) {
    System.err.println(x);
    x.printStackTrace();
    System.exit(1);
}
} // main

} // class DenseTest
