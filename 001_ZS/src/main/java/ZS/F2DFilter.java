/*
 * Declares a callback that maps a pair of double coordinates to one double value.
 */
package ZS;

public interface F2DFilter {
   public double getValue(double ni, double nj);
}
