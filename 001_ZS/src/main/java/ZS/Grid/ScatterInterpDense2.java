/*
 * Interpolates a data grid into a result grid, treating nullvalue cells as missing.
 */
package ZS.Grid;

import GR.grf;

public interface ScatterInterpDense2 {
  public void interp (grf gdata, grf ginterp, float nullvalue);
}
