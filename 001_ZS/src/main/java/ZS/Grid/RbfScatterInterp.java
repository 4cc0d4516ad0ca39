package ZS.Grid;

import VisualNumerics.math.DoubleMatrix;

import zlib.zlib_2;
import zlib.zliberror;

/**Creates an interpolation function thru a set of values at arbitrary locations,
 * using a Radial Basis Function (RBF) of a given width.
 *<p>
 * The kernel taken for "width" is a Gaussian, exp(-(r/width)^2), plus a
 * constant term, so that far from all the points the interpolant goes to a
 * constant rather than to zero.  (DenseUtil.initialGuessRbf passes up to 100
 * points, about one per tenth of the picture, with width = xres/5.)
 *<p>
 * Points are copied into the object locally.
 * In set-up, solves a square system of size n+1.  Interp is a sum of n terms.
 */

public final class RbfScatterInterp implements ScatterInterpSparse2 {

  int _npts; //number of points
  double[][] _pts;
  double[]   _w;
  double     _a1; //constant coof
  double     _s2; //1/width^2

  public RbfScatterInterp (double[][] pts, double[] values, double width) {
    _npts = pts.length;
    zliberror.assert_(_npts == values.length);
    _s2 = 1. / (width*width);

    _pts = zlib_2.cloneArray(pts);
    double[][] L = new double[_npts + 1][_npts + 1];
    for (int r = 0; r < _npts; r++) {
      for (int c = 0; c < _npts; c++) {
        double dx = pts[r][0] - pts[c][0];
        double dy = pts[r][1] - pts[c][1];
        L[r][c] = Math.exp(-(dx*dx + dy*dy) * _s2);
      }
      L[r][_npts] = 1;   //constant coof column
      L[_npts][r] = 1;   //and its row: weights sum to zero
    }

    double[] rhs = new double[_npts + 1];
    for (int i = 0; i < _npts; i++) rhs[i] = values[i];

    try {
      _w = DoubleMatrix.solve(L, rhs);
    }
    catch (Exception e) {
      zliberror.die(e);
    }
    _a1 = _w[_npts];
  } //constructor

  public final float interp (float xf, float yf) {
    double sum = _a1;
    double x = xf, y = yf;
    int npts = _npts;
    for (int i = 0; i < npts; i++) {
      double dx = x - _pts[i][0];
      double dy = y - _pts[i][1];
      sum += _w[i] * Math.exp(-(dx*dx + dy*dy) * _s2);
    }
    return (float) sum;
  }//interp()

} //class
