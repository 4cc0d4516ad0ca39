// Stand-in for VisualNumerics.math.DoubleSVD from the Visual Numerics
// numerical library (not in this repository, served by no registry). A small
// stand-in written from its callers: the singular value decomposition
// A = U diag(S) V^T, handed on to Jama (gov.nist.math:jama). Jama wants
// rows >= columns, so a wide A is decomposed as its transpose, with U and V
// swapped.
package VisualNumerics.math;

import Jama.Matrix;
import Jama.SingularValueDecomposition;

public class DoubleSVD {
    private final double[] _s;
    private final double[][] _u, _v;

    public DoubleSVD(double[][] a) {
        Matrix m = new Matrix(a);
        boolean wide = m.getRowDimension() < m.getColumnDimension();
        SingularValueDecomposition svd =
            new SingularValueDecomposition(wide ? m.transpose() : m);
        _s = svd.getSingularValues();
        _u = (wide ? svd.getV() : svd.getU()).getArray();
        _v = (wide ? svd.getU() : svd.getV()).getArray();
    }

    /** singular values, largest first */
    public double[] S() {
        return _s;
    }

    public double[][] U() {
        return _u;
    }

    public double[][] V() {
        return _v;
    }
}
