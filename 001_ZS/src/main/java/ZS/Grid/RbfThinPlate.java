package ZS.Grid;

import VisualNumerics.math.DoubleMatrix;

import ZS.matrix;

import java.io.PrintWriter;

import zlib.zlib_2;
import zlib.zliberror;

/**Creates an interpolation function thru a set of values at arbitrary locations,
 * using a Radial Basis Function (RBF) (thin plate spline).
 * Learning ends up  being linear solution of a square system whose dimension
 * is the size of the input.
 * Interpolation is a summation too.
 *<p>
 * Points are copied into the object locally, so modifications to the input
 * point array will have no effect on this object.
 *<p>
 * In set-up, solves a square system of size n+3.  Interp is a sum of n terms.
 */

public final class RbfThinPlate implements ScatterInterpSparse2 {
  int    _verbose= 1;
  PrintWriter _stdout = new PrintWriter(System.out);

  int _npts; //number of points
  double[][] _pts;
  double[]   _w;
  double     _a1, _ax, _ay; //affine coofs

  private final void setup (double[][] pts, double[] values) {
    _npts = pts.length;
    zliberror.assert_(_npts == values.length);

    //pre-compute distance array
    _pts = zlib_2.cloneArray(pts);
    // There are n data rows plus three affine rows. If all points lie on one line, the 1, x and y
    // columns are dependent and the system is singular.
    double[][] L = new double[_npts + 3][_npts + 3];
    //the main part
    for (int r = 0; r < _npts; r++) {
      for (int c = 0; c < _npts; c++) {
        if (r != c) {
          double r2 = dist2(r,c,pts);
          // r2*log(r2) equals 2 r^2 log r, the thin plate kernel, and the factor 2 is absorbed
          // into the weights. The diagonal stays zero because log(0) is -infinity, while the
          // kernel's limit at 0 is 0.
          L[r][c] = r2*Math.log(r2);
        }
        else {//leave it zero
          L[r][c] = 0.;
        }
      }
    }
    //affine coof columns
    for (int r = 0; r < _npts; r++) {
      L[r][_npts  ] = 1;
      L[r][_npts+1] = pts[r][0]; //x0
      L[r][_npts+2] = pts[r][1]; //y0
    }
    //the extra rows.  (Transposed columns.)
    for (int c = 0; c < _npts; c++) {
      // These rows have zero right-hand sides. They force the weights to sum to zero and to have
      // zero first moments in x and y.
      L[_npts  ][c] = 1;
      L[_npts+1][c] = pts[c][0]; //x0
      L[_npts+2][c] = pts[c][1]; //y0
    }
    if (_verbose > 1)
      matrix.print(_stdout, "L=", L);

    //yvals
    double[] rhs = new double[_npts + 3];
    for (int i = 0; i < _npts; i++) rhs[i] = values[i];

    //solution
    try {
      _w = DoubleMatrix.solve(L, rhs);
    }
    catch (Exception e) {
      zliberror.die(e);
    }
    _a1 = _w[_npts  ];
    _ax = _w[_npts+1];
    _ay = _w[_npts+2];

    // _verbose starts at 1, so every construction prints one line per point. interp takes floats,
    // so the values match only to float precision.
    if (_verbose > 0) { //test that interpolant works at data points
      for (int i = 0; i < _npts; i++) {
        double v = interp((float)pts[i][0], (float)pts[i][1]);
        System.out.println("wanted "+values[i]+", got "+v);
      }
    }
  }

  public final float interp (float xf, float yf) {
    //time 3*_npts (?)
    double sum = 0.;
    double x = xf, y = yf;
    int npts = _npts;
    for (int i = 0; i < npts; i++) {
      double dx = x - _pts[i][0];
      double dy = y - _pts[i][1];
      double r2 = dx*dx + dy*dy; //inline for speed?
      // Same zero-distance rule as the diagonal in setup.
      if (r2 != 0)
        sum += _w[i] * (r2 * Math.log(r2));
    }
    sum += _a1 + _ax * x + _ay * y;
    return (float) sum;
  }


  //==Utility functions ==
  private final static double dist2 (int a, int b, double[][] pts) {
    double dx = pts[a][0] - pts[b][0];
    double dy = pts[a][1] - pts[b][1];

    return dx*dx + dy*dy;
  }

  public final static void main (String[] cmdline) {
    //test

    matrix._nf.setMinimumFractionDigits(5);  matrix._nf.setMaximumFractionDigits(5);
    float[][] pts = {{0,0}, {1,0}, {0,1}, {.5f,.5f}};
    float[] vals = {0, 1, 1, .5f};
    ScatterInterpSparse2 interp = new RbfThinPlate(pts, vals);
    //print interps
    int ntest = 21;
    for (int i =0; i < ntest; i++) {
      float ti = (float) i / (ntest-1);
      float x, y;

      x = ti;
      y = x;
      float v = interp.interp(x,y);
      System.out.println(v);
    }
  }

  public RbfThinPlate (double[][] pts, double[] values) {
    setup(pts, values);
  }

  public RbfThinPlate (float[][] fpts, float[] fvalues) {
    double[][] pts = zlib_2.toDouble(fpts);
    double[]values = zlib_2.toDouble(fvalues);
    setup(pts, values);
  }
} //class
