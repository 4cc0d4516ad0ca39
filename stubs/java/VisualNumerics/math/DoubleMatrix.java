// Stand-in for VisualNumerics.math.DoubleMatrix from the Visual Numerics
// numerical library (not in this repository, served by no registry). A small
// stand-in written from its callers: only the static methods they use, on
// plain Java arrays, handing the work on to Jama (gov.nist.math:jama).
package VisualNumerics.math;

import Jama.LUDecomposition;
import Jama.Matrix;

public class DoubleMatrix {

    public static double[][] multiply(double[][] a, double[][] b) {
        return new Matrix(a).times(new Matrix(b)).getArray();
    }

    public static double[] multiply(double[][] a, double[] x) {
        return new Matrix(a).times(new Matrix(x, x.length)).getColumnPackedCopy();
    }

    public static double[][] transpose(double[][] a) {
        return new Matrix(a).transpose().getArray();
    }

    public static double[][] inverse(double[][] a) throws MathException {
        return lu(a).solve(Matrix.identity(a.length, a.length)).getArray();
    }

    public static double[] solve(double[][] a, double[] b) throws MathException {
        return lu(a).solve(new Matrix(b, b.length)).getColumnPackedCopy();
    }

    private static LUDecomposition lu(double[][] a) throws MathException {
        LUDecomposition lu = new LUDecomposition(new Matrix(a));
        if (!lu.isNonsingular())
            throw new MathException("matrix is singular");
        return lu;
    }
}
