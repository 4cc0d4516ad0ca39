/*
 * Evaluates an interpolant of scattered points at one (x, y) location.
 */
package ZS.Grid;

public interface ScatterInterpSparse2 {
  public float interp (float x, float y);
}
