/*
 * Fills null grid cells by solving the discrete Laplace equation over them, with non-null cells
 * held fixed. interp builds a mask of null cells. setupAndSolve turns each masked cell into one
 * row of a dense linear system and writes the solution back into the image in place. interp then
 * copies that image to the output grid.
 */
package ZS.Grid;

import GR.grf;
import GR.grfUtil;

import ZS.matrix;

import zlib.zliberror;

public class PoissonMatrix implements ZS.Grid.ScatterInterpDense2
{
  static final boolean trace = true;

  public void interp(grf gdata, grf ginterp, float nullvalue)
  {
    grfUtil.assertCongruent(gdata, ginterp);
    int xres = gdata.xres(), yres = gdata.yres();
    double[][] img = grfUtil.toDouble(gdata);
    int[][] mask = new int[yres][xres];
    float[] buf = gdata.allocrow();
    for(int iy = 0; iy < yres; iy++)
    {
      gdata.rdblk(0, iy, xres - 1, iy, buf);
      for(int ix = 0; ix < xres; ix++)
	if (buf[ix] == nullvalue)
	  mask[iy][ix] = 1;
	else
	  mask[iy][ix] = 0;
    }
    setupAndSolve(img, mask);
    for(int iy = 0; iy < yres; iy++)
    {
      for(int ix = 0; ix < xres; ix++)
	buf[ix] = (float)img[iy][ix];
      ginterp.wrblk(0, iy, xres - 1, iy, buf);
    }
  }

  public final void residual(grf gd, grf gu, grf resid, float nullvalue)
  {
    zliberror.assert_(false);
  }

  public static void setupAndSolve(double[][] img, int[][] msk)
  {
    int yres = img.length, xres = img[0].length;
    // Row-major index of each unknown in the system, or -1 for a known cell; a 3-wide row with
    // only its middle cell null gets -1, 0, -1.
    int[][] off = new int[yres][xres];
    int alen = 0;
    for(int y = 0; y < yres; y++) {
      for(int x = 0; x < xres; x++) {
	if (msk[y][x] > 0) {
	  off[y][x] = alen;
	  alen++;
	}
	else
	  off[y][x] = -1;
      }
    }
    System.out.println(alen + " values to fill in.");
    // Dense storage grows with the square of the unknown count: 1000 null cells need a million
    // doubles.
    double[][] A = new double[alen][alen];
    double[] b = new double[alen];
    int[][] location = new int[alen][2];
    int[] xoff = new int[4];
    int[] yoff = new int[4];
    xoff[0] = -1; yoff[0] = 0;
    xoff[1] = 1; yoff[1] = 0;
    xoff[2] = 0; yoff[2] = -1;
    xoff[3] = 0; yoff[3] = 1;
    int aoff = 0;
    for(int y = 0; y < yres; y++)
    {
      for(int x = 0; x < xres; x++)
      {
	if (msk[y][x] == 0) continue;
	location[aoff][0] = x; location[aoff][1] = y;
	int count = 0;
	for(int i = 0; i < 4; i++)
	{
	  int xi = x + xoff[i];
	  int yi = y + yoff[i];
	  if (xi < 0 || xi >= xres || yi < 0 || yi >= yres)
	    continue;
	  count++;
	  if (msk[yi][xi] > 0)
	  {
	    int ax = off[yi][xi];
	    zliberror.assert_(ax >= 0 && ax < alen);
	    A[aoff][ax] = 1;
	  }
	  else
	  {
	    // A known neighbour moves to the right-hand side with its sign flipped.
	    b[aoff] -= img[yi][xi];
	  }
	}
	// The diagonal is minus the number of in-bounds neighbours, so each row says the cell equals
	// their average; a corner cell with two neighbours gets -2.
	A[aoff][aoff] = -count;
	aoff++;
      }
    }
    zliberror.assert_(aoff == alen);
    try
    {
      matrix.printFull("PoissonMatrix A", A, "_tmp_poissonmatrix.dat");
    }
    catch(Exception x)
    {
      System.err.println(x);
    }
    double[] xa = solve(A,b);
    for(int i = 0; i < alen; i++)
    {
      int x = location[i][0], y = location[i][1];
      img[y][x] = xa[i];
    }
  }

  static double[] solve(double[][] A, double[] b)
  {
    try
    {
      double[] xa = VisualNumerics.math.DoubleMatrix.solve(A, b);
      return xa;
    }
    catch(Exception x)
    {
      System.err.println(x);
      throw new Error(x);
    }
  }
}
