package ZS;

import java.io.PrintWriter;
import java.text.NumberFormat;

import zlib.zliberror;

/** set of statistical tools.
 * This implements what is intended to be a base set of statistical tools. Leaning most heavily on linear algebra results, it can be thought of more as a library of programs rather than a statistical library in the usual sense.
 *
 */
public class Stats {
    static int verbose  = 1;
    static PrintWriter stdout = new PrintWriter(System.out);
        
    /** makes a matrix zero mean.
     *  @param x a matrix nxp (n=npts,p=nparm)
     */
    public static void demean(double x[][]) {
        // Works in place. An empty x throws here, and every row needs at least x[0].length
        // columns.
        int npts= x.length;
        int ndim= x[0].length;
        double sum;
        double mean;
        
        for (int c = 0; c < ndim; c++) {
            
            sum = 0;
            for (int r = 0; r < npts; r++)
                sum = sum + x[r][c];
            mean = sum/npts;
            
            for (int r = 0; r < npts; r++)
                x[r][c] = x[r][c] - mean;
            
        }
    }
    
    /** gives the summed products of the columns, divided by n if ndiv.
     * If demean is set, demeans x "in-place" (it modifies the dataset)
     * @param x matrix nxd (wherein each row i an instance of a d-vector r.v.)
     * @return dxd matrix of summed products (normalized by n if ndiv==true)
     */
    public static double[][] covariance(double x[][], boolean demean, boolean ndiv) {
        // demean changes the caller's array. Without it the result is the raw summed-products
        // matrix, not a covariance.
        if (demean) demean(x);
        
        int npts  = x.length;
        int ndim  = x[0].length;
        
        double cov[][] = new double[ndim][ndim];
        for (int ip = 0; ip < npts; ip++)
            for (int r = 0; r < ndim; r++)
                for (int c = 0; c < ndim; c++)
                    cov[r][c] +=   x[ip][r] * x[ip][c];
        
        if (ndiv) {
            // scale by 1/n
            double f = 1.0 / npts;
            for (int r = 0; r < ndim; r++)
                for (int c = 0; c < ndim; c++)
                    cov[r][c] *= f;
            
        }
        return cov;
    }
    
    /** uses singular decomposition to "whiten" x.
     * @pre pts x dim  (ie: row-samples)
     * @post the whitened data is returned (pts x dim)
     */
    static double[][] sphere(double x[][]) {
        double[][] xt = VisualNumerics.math.DoubleMatrix.transpose(x);
        
        VisualNumerics.math.DoubleSVD svd = new VisualNumerics.math.DoubleSVD(xt);
        double s[] = svd.S();
        double[][] u = svd.U();
        
        int ndim   = x[0].length;
        // U comes from the SVD of the dim x pts transpose, so it is dim x dim.
        zliberror.assert_(ndim == u.length);
        
        double[][] d = new double[ndim][ndim];
        for (int i = 0; i < ndim; i++) {
            // A zero singular value makes this entry infinite.
            d[i][i] = 1 / s[i];
        }
        
        if (verbose > 0) {
            // demean=false, so this diagnostic leaves x unchanged.
            double[][] cov = covariance(x, false, false);
            matrix.print(stdout, "cov(x)", cov);
            System.out.println("sphere.ndim = " + ndim);
            System.out.println("sphere.S.len = " + s.length);
            System.out.println("sphere.U.dim = " + u.length + "," + u[0].length);
            matrix.print(stdout, "D", s);
            matrix.print(stdout, "Dinv", d);
            matrix.print(stdout, "U", u);
        }
        
        double[][] uT = VisualNumerics.math.DoubleMatrix.transpose(u);
        d = VisualNumerics.math.DoubleMatrix.multiply(d, uT);
        // Builds W = U D^-1 U^T and applies it to xt. If xt = U S V^T, then W xt = U V^T, whose
        // summed products form the identity. That identity is not divided by n, and x is not
        // demeaned first.
        d = VisualNumerics.math.DoubleMatrix.multiply(u, d);
        double[][] sphered = VisualNumerics .math.DoubleMatrix.multiply(d, xt);
        sphered = VisualNumerics.math.DoubleMatrix.transpose(sphered);
        
        if (verbose > 0) {
            System.out.println("sphere.result.dim = " +sphered.length + "x" + sphered[0].length);
            double cov[][] = covariance(sphered, false, false);
            matrix.print(stdout, "cov(sphered)", cov);
        }
        
        return sphered;
    }
    
    
    /** sample data for the ANOVA, one row per group. */
    static double[][] data =  {
            { 63,  53,  53,   38,   9,  47,  28, 19 },
            { 61,  59,  55,  75, 75,  63,  53, 44 },
            { 38,  44,  47,  38,  59,  41,  75, 34 }
    };
    
    
     /** One-Way ANOVA on 'data'.
      */
    public static void anovascore() {
        // pergroup is taken from row 0, so every group must have the same count.
        int ngroups = data.length; int pergroup = data[0].length;
        System.out.println("ngroups = " + ngroups + ", pergroup = " + pergroup);
        
        double[] meansquare = new double[ngroups];
        
        double totalsum = 0, totalsquare = 0;
        for (int i = 0; i < ngroups; i++) meansquare[i] = 0;
        for (int i = 0; i < pergroup; i++)
            for (int g = 0; g < ngroups; g++) {
                meansquare[g] += data[g][i];
                totalsum      += data[g][i];
                totalsquare   += data[g][i] * data[g][i];
            }
        // total is the correction term (sum of all values)^2 / N. SSbetween starts at -total and
        // gains each group's sum^2/n.
        double total = (totalsum*totalsum/(ngroups*pergroup)); double SSbetween = -total;
        double SStotal = totalsquare - total;
        
        System.out.print("squared sum for groups: ");
        for (int g = 0; g < ngroups;g++) {
            // Before this line meansquare held each group's sum. Afterwards it holds sum^2/n.
            meansquare[g] = meansquare[g]*meansquare[g]/pergroup;
            System.out.print(meansquare[g] + " ");
            SSbetween += meansquare[g];
        }
        System.out.println("");
        double SSwithin = SStotal - SSbetween;
        
        int SStotal_df = ngroups*pergroup - 1;
        int SSbetween_df = ngroups - 1;
        // With 3 groups of 8 the degrees of freedom are 23, 2 and 21. Between plus within equals
        // total.
        int SSwithin_df = ngroups*(pergroup - 1);
        
        double MSbetween = SSbetween/SSbetween_df;
        double MSwithin = SSwithin/SSwithin_df;
        double F = MSbetween/MSwithin;
        
        System.out.println("------------------------------------------");
        System.out.println("source of variation\tSS\tdf\tMS");
        System.out.println("------------------------------------------");
        System.out.println("between-groups\t\t" + _nf.format(SSbetween)  + "\t" + _nf.format(SSbetween_df) + "\t" + _nf.format(MSbetween));
        System.out.println("within-groups\t\t" + _nf.format(SSwithin) + "\t" + _nf.format(SSwithin_df) + "\t" + _nf.format(MSwithin));
        System.out.println("total-groups\t\t" + _nf.format(SStotal)  + "\t" + _nf.format(SStotal_df) + "\t");
        System.out.println("F = " + F);
    }
    
    
    /**
     * Static initializers run before main, so _nf is set before anovascore formats with it.
     */
    static NumberFormat _nf;

    static {
        _nf = NumberFormat.getInstance();
        _nf.setMaximumFractionDigits(2);
    }
    
    
    public static void main(String args[]) {
        anovascore();
    }
    
}
