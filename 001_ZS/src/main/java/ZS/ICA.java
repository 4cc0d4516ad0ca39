/*
 * Estimates unmixing weight rows from whitened data by a fixed-point iteration, and includes a
 * test run on two mixed synthetic sources. hyvfp starts from random weights, applies a cubic
 * update, orthonormalizes the rows in order, and stops once every row barely changes direction.
 * The private dot and normalize helpers do the vector arithmetic, and dotthresh is the stopping
 * tolerance.
 */
package ZS;

import java.io.PrintWriter;

import zlib.zliberror;

public class ICA {

   static PrintWriter stdout = new PrintWriter(System.out);

   /**
    * A row counts as converged when the absolute cosine between it and its previous value reaches
    * this; the float literal widens to roughly 0.99.
    */
   static double dotthresh = 0.99f;

   /**
    * FastICA algorithm from
    *    Aapo Hyvärinen. New Approximations of Differential Entropy for
    *    Independent Component Analysis and Projection Pursuit.
    *
    * @param x observed (mixed) signals, whitened
    * @param maxiter number of iterations of main loop
    *
    * @return weights
    */
   public static double[][] hyvfp (double x[][], int maxiter) {
      // Rows of x are sample points and columns are dimensions; x[0] is read, so an empty x
      // throws.
      int npts = x.length;
      final int ndim = x[0].length;
      double W[][] = new double[ndim][ndim];

      for (int r = 0; r < ndim; r++)
         for (int c = 0; c < ndim; c++)
            W[r][c] = rnd.rndf11();

      for (int iter=0; iter<maxiter; iter++) {
         double Exwx[][] = new double[ndim][ndim];
         // For each row r, sums over all points x times (w_r·x)^3, the cubic nonlinearity of the
         // projection.
         for (int ip = 0; ip < npts; ip++) {
            for (int r = 0; r < ndim; r++) {
               double dot = 0;
               for (int c = 0; c < ndim; c++)
                  dot += W[r][c] * x[ip][c];
               double dot3 = dot*dot*dot;
               for (int c = 0; c < ndim; c++)
                  Exwx[r][c] += x[ip][c]*dot3;
            }
         }

         double fnpts = npts;  //x is sphered to a unit sum of x x', so the mean is npts times the sum

         for (int r = 0; r < ndim; r++)
            for (int c = 0; c < ndim; c++)
               Exwx[r][c] *= fnpts;

         // Subtracting 3w completes the fixed-point step E{x(w·x)^3} - 3w for unit-variance
         // projections.
         for (int r = 0; r < ndim; r++)
            for (int c = 0; c < ndim; c++)
               Exwx[r][c] -= (3 * W[r][c]);

         // oldW keeps the previous iterate for the convergence test; no copy is needed because W
         // now points at the fresh Exwx array.
         double oldW[][] = W;
         W = Exwx;  //keep the array just allocated
         for (int r = 0; r < ndim; r++) {
            // Earlier rows are already unit length, so d*W[j] is the projection onto W[j];
            // removing it orthogonalizes row by row, and row 0 is only normalized.
            for (int j = 0; j < r; j++) {  //decorrelate: orthogonal to the rows before
               double d = dot(W[r], W[j]);
               for (int c = 0; c < ndim; c++)
                  W[r][c] -= d * W[j][c];
            }
            normalize(W[r]);
         }

         boolean allok = true;
         // Uses the absolute cosine because a sign-flipped row has the same direction; the loop
         // stops at the first row below the threshold, so later rows are not printed.
         for (int r = 0; r < ndim; r++) {
            double absdot = Math.abs(dot(W[r], oldW[r]));
            System.out.println("iter "+iter+" absdot = "+absdot);
            if (absdot < dotthresh) {allok = false; break;}
         }
         if (allok) return W;
      }
      // After maxiter iterations the latest W is returned whether or not it converged; maxiter 0
      // returns the random start.
      return W;
   } //hyvfp()

   private final static double dot (double v1[], double v2[]) {
      int len = v1.length;
      zliberror.assert_(v2.length == len);
      double sum = 0;
      for (int i = 0; i < len; i++)
         sum += v1[i] * v2[i];
      return sum;
   }

   private final static void normalize (double v[]) {
      int len = v.length;
      double sum = 0;
      for (int i = 0; i < len; i++) {
         double v1 = v[i];
         sum += v1*v1;
      }
      // An all-zero vector gives an infinite scale and NaN entries.
      double scale = 1/Math.sqrt(sum);
      for (int i = 0; i < len; i++)
         v[i] *= scale;
   }

   public static void main (String[] cmdline) {
      double s1[] = new double[] {0.9003,  -0.5377,   0.2137,  -0.0280,   0.7826,
                                  0.5242,  -0.0871,  -0.9630,  0.6428,  -0.1106,
                                  0.2309,   0.5839,   0.8436,   0.4764,  -0.6475,
                                  -0.1886,   0.8709,   0.8338,  -0.1795,   0.7873};
      double s2[] = new double[] {-0.4326,  -1.6656,   0.1253,   0.2877,  -1.1465,
                                  1.1909,   1.1892,  -0.0376,   0.3273,   0.1746,
                                  -0.1867,   0.7258,  -0.5883,   2.1832,  -0.1364,
                                  0.1139,   1.0668,   0.0593,  -0.0956,  -0.8323};

      int npts = 1000;
      double s[][] = new double[npts][2];
      double v[][] = new double[npts][2];

      double
         m11 = 1.0, m12 = 0.3,
         m21 = 0.4, m22 = 0.6;

      Rnd rndf = new Rnd(), rndg = new Rnd();
      for (int ip = 0; ip < npts; ip++) {
         s[ip][0] = 2*rndf.rndf11();
         s[ip][1] = rndg.rndg();
      }

      Stats.demean(s);

      double cov[][] = Stats.covariance(s, false, false);

      matrix.print(stdout, "cov(s)", cov);

      for (int ip = 0; ip < npts; ip++) {
         v[ip][0] = m11*s[ip][0] + m12*s[ip][1];
         v[ip][1] = m21*s[ip][0] + m22*s[ip][1];
      }

      Stats.demean(v);

      double cov1[][] = Stats.covariance(v, false, false);

      matrix.print(stdout, "cov(v)", cov1);

      // hyvfp expects whitened input, so the mixed signals are sphered before the weights are
      // estimated.
      double p[][] = Stats.sphere(v);

      double W[][] = hyvfp(p, 10);

      System.out.println("original weights: "+m11+", "+m12+"; "+m21+", "+m22);
      System.out.println("recovered weights: "+W[0][0]+", "+W[0][1]+"; "+W[1][0]+", "+W[1][1]);

      System.exit(0);
   }
}
