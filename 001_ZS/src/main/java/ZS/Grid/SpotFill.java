/*
 * Base for filling marked cells of a 2-D double image, indexed [row][column]. setData checks
 * shapes, keeps the image by reference and rebuilds the mask as per-cell indices; subclasses
 * implement exec() to produce the filled array, and exec(image, mask) runs setData first.
 */
package ZS.Grid;

import GR.grfUtil;

import java.io.IOException;

public abstract class SpotFill {
  static final int verbose = 0;
  protected double [] [] image = null;
  protected int    [] [] mask  = null;
  /**
   * Count of marked cells, set by makeMask.
   */
  protected int _nmax = 0;

  public abstract double [] [] exec ();

  public double [] [] exec(double [] [] image, int [] [] mask){
    setData (image, mask);
    return exec();
  }

  public void setData (double [] [] image, int [] [] mask) {
    // Only row 0 lengths are compared; on failure the previous image and mask stay in place.
    if (image.length == 0              ||
        image.length != mask.length    ||
        image[0].length != mask[0].length ||
        image[0].length == 0) {
      System.out.println ("No data is assigned to the SpotFill object");
      return;
    }

    int nx = mask[0].length;
    int ny = mask.length;
    this.image = image;
    // Local copy, so the caller's mask is not rewritten; any positive value counts as marked.
    this.mask = new int [ny] [nx];
    for (int i=0; i<ny; i++)
      for (int j=0; j<nx; j++)
        if (mask[i][j]> 0) this.mask[i][j] = 1;
        else this.mask[i][j] = 0;
    makeMask();
  }

  /**
   * Row-major numbering: marked cells become 0.._nmax-1 and unmarked cells -1, e.g. row [1,0,1]
   * gives [0,-1,1] with _nmax 2.
   */
  protected void makeMask () {
    int i, j, nx, ny;
    nx = mask[0].length;
    ny = mask.length;
    _nmax = 0;
    for (i=0; i<ny; i++)
    for (j=0; j<nx; j++) {
      if (mask[i][j] > 0) {
        _nmax++;
        mask[i][j] = _nmax;
      }
      mask[i][j]--;
    }
  }

  public static void main (String [] arg) {
    int i, j;
    int nx = 50, ny = 40;
    double [] [] a = new double [ny] [nx];
    int [] [] m = new int [ny] [nx];
    double afx = Math.PI / nx;
    double afy = Math.PI / ny;
    for (i=0; i<ny; i++)
    for (j=0; j<nx; j++) {
      a[i][j] = Math.sin (afx*j) * Math.sin (afy*i);
      if (i>3 && i<ny/2 &&
          j>10 && j < nx-10)
        m[i][j] = 1;
      else
        m[i][j] = 0;
    }
    // Marked block covers rows 4..19 and columns 11..39 of a sine surface.
    SpotFill spotfill = new LaplaceFill (a, m);
    double [] [] f = spotfill.exec();
    for (i=0; i<ny; i++) {
      String s = ""; String t = "";
      for (j=0; j<nx; j++) {
         s += (int)(a[i][j]*100) + " ";
         t += (int)(f[i][j]*100) + " ";
      }
      System.out.println (s);
      System.out.println (t);
      s = new String (); t = new String ();
    }
    try {
      grfUtil.saveppm (grfUtil.fromDouble ("lf", f), "laplacefill_f.ppm");
    }
    catch (IOException e) {
      System.err.println(e);
    }
  }

  SpotFill () {
  }
  SpotFill (double [] [] image, int [] [] mask) {
    setData (image, mask);
  }
}
