// Stand-in for VisualNumerics.math.MathException from the Visual Numerics
// numerical library (not in this repository, served by no registry). A small
// stand-in written from its callers: a checked exception, thrown here by
// DoubleMatrix.inverse and DoubleMatrix.solve for a singular matrix.
package VisualNumerics.math;

public class MathException extends Exception {
    MathException(String message) {
        super(message);
    }
}
