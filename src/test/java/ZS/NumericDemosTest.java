package ZS;

import static org.junit.Assert.*;

import java.io.File;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import testutil.Jvm;
import testutil.Stdout;

/** J14 ICA, J15 Stats/anovascore, J16 EigenJacobi, J17 Rnd/rnd, J18 _sqrt/fft, run as users start them. */
public class NumericDemosTest {

   @Rule public TemporaryFolder tmp = new TemporaryFolder();

   /** J14: whitened mixture has unit covariance; the unmixing rows come out normalized. */
   @Test
   public void icaWhitensAndPrintsUnitWeightRows() throws Exception {
      Jvm r = Jvm.run(tmp.getRoot(), 60, "ZS.ICA");
      assertEquals(r.out, 0, r.exit);
      assertTrue(r.out, r.out.contains("cov(sphered)\n 1 0\n 0 1\n"));
      assertTrue(r.out.contains("original weights: 1.0, 0.3; 0.4, 0.6"));
      // "recovered weights: " is 19 characters, so the +19 skips the label and leaves the rows up
      // to the end of the output.
      String w = r.out.substring(r.out.indexOf("recovered weights: ") + 19).trim();
      String[] rows = w.split("; ");
      for (String row : rows) {
         String[] ab = row.split(", ");
         double a = Double.parseDouble(ab[0]), b = Double.parseDouble(ab[1]);
         // Each printed unmixing row must be a unit vector, so a*a + b*b is within 1e-9 of 1.
         assertEquals(row, 1.0, a*a + b*b, 1e-9);
      }
   }

   /** J14: main's mixture, sphered, is unmixed by hyvfp into one source a row, from the demo's and other random starts. */
   @Test
   public void icaRecoversOneSourceEachRow() {
      int npts = 1000;
      double s[][] = new double[npts][2], v[][] = new double[npts][2];
      Rnd rndf = new Rnd(), rndg = new Rnd();
      for (int ip = 0; ip < npts; ip++) {
         s[ip][0] = 2*rndf.rndf11();
         s[ip][1] = rndg.rndg();
      }
      // The sources are demeaned before mixing, so v, p and every y below have zero mean. That
      // lets the correlation further down skip subtracting means.
      Stats.demean(s);
      for (int ip = 0; ip < npts; ip++) {
         v[ip][0] = 1.0*s[ip][0] + 0.3*s[ip][1];
         v[ip][1] = 0.4*s[ip][0] + 0.6*s[ip][1];
      }
      Stats.demean(v);
      // hyvfp gets the sphered p, and the rows of W are applied to p, not to v.
      double p[][] = Stats.sphere(v);
      for (int seed : new int[] { 31415927, 1, 12345 }) {
         // Reseeding the shared rnd generator gives hyvfp a different random start. The first seed
         // is the demo's.
         rnd.rndsetseed(seed);
         double W[][] = ICA.hyvfp(p, 10);
         double[][] corr = new double[2][2];
         for (int r = 0; r < 2; r++)
            for (int k = 0; k < 2; k++) {
               double ys = 0, yy = 0, ss = 0;
               for (int ip = 0; ip < npts; ip++) {
                  double y = W[r][0]*p[ip][0] + W[r][1]*p[ip][1];
                  ys += y*s[ip][k]; yy += y*y; ss += s[ip][k]*s[ip][k];
               }
               // The absolute value is taken because ICA recovers a source only up to sign and
               // scale, and this normalized correlation ignores both.
               corr[r][k] = Math.abs(ys / Math.sqrt(yy*ss));
            }
         // ICA also leaves the order of the sources open. Row 0 is matched to whichever source it
         // tracks best, and row 1 must then track the other one.
         int k0 = corr[0][0] > corr[0][1] ? 0 : 1;
         assertTrue(seed + ": " + corr[0][k0], corr[0][k0] >= 0.99);
         assertTrue(seed + ": " + corr[1][1-k0], corr[1][1-k0] >= 0.99);
      }
   }

   /** J15: both ANOVA programs print the same one-way table of the sample data. */
   @Test
   public void anovaTablesAgree() throws Exception {
      String s = Stdout.ofMain(Stats.class), a = Stdout.ofMain(anovascore.class);
      assertEquals(s, a);
      assertTrue(s, s.startsWith("ngroups = 3, pergroup = 8\nsquared sum for groups: 12012.5 29403.125 17672.0 \n"));
      // SSbetween 1952.585/2 over SSwithin 4545.375/21
      assertTrue(s, s.contains("F = 4.5105464345626"));
   }

   /** J16: Jacobi eigenvalues of 100 random symmetric 2x2 matrices match the closed form. */
   @Test
   public void jacobiMatchesClosedForm() throws Exception {
      String[] lines = Stdout.ofMain(EigenJacobi.class).trim().split("\n");
      assertEquals(100, lines.length);
      for (String l : lines) {
         assertFalse(l, l.startsWith("*"));
         // Pairs are separated by a comma and two spaces; each pair reads "computed vs closed
         // form".
         String[] p = l.split(",  ");
         for (String pair : p) {
            String[] dv = pair.split(" vs ");
            assertEquals(l, Double.parseDouble(dv[1]), Double.parseDouble(dv[0]), 1e-4);
         }
      }
   }

   /** J17: both generators pass the seed check and, after as many draws, give the same numbers. */
   @Test
   public void generatorsPassTheSeedCheck() throws Exception {
      Jvm big = Jvm.run(tmp.getRoot(), 60, "ZS.Rnd"), small = Jvm.run(tmp.getRoot(), 60, "ZS.rnd");
      assertEquals(big.out, 0, big.exit);
      assertEquals(small.out, 0, small.exit);
      String check = "_rndseed_ = 1043618065, should be 1043618065\n";
      assertTrue(big.out, big.out.startsWith(check));
      // The small run prints the check line twice. Splitting with limit -1 keeps a trailing empty
      // piece, so pieces - 1 counts every occurrence, even one at the very end.
      assertEquals(small.out, 2, small.out.split(check, -1).length - 1);
      String[] b = big.out.trim().split("\n"), s = small.out.trim().split("\n");
      // The big run prints the check and then 30 draws, 31 lines. The small run prints two such
      // blocks, 62 lines.
      assertEquals(31, b.length);
      assertEquals(62, s.length);
      for (int i = 1; i <= 30; i++) {
         // s[31 + i] is draw i after the small run's second seed check.
         assertEquals(b[i], s[31 + i]);
         float f = Float.parseFloat(b[i].substring("rndf = ".length()));
         assertTrue(f >= 0 && f < 1);
      }
   }

   /** J17: rndin(a, b) of both generators is uniform on [a, b], the ends drawn as often as the middle. */
   @Test
   public void rndinIsUniformOnTheClosedRange() {
      Rnd g = new Rnd(7);
      int[][] n = new int[2][3];
      for (int i = 0; i < 30000; i++) {
         // Subtracting 4 maps 4, 5, 6 to the counts 0..2. 30000 draws give 10000 each, with a
         // standard deviation near 82, so 500 is about six deviations.
         n[0][g.rndin(4, 6) - 4]++;
         n[1][rnd.rndin(4, 6) - 4]++;
      }
      for (int[] c : n)
         for (int k : c) assertEquals(java.util.Arrays.toString(c), 10000, k, 500);
   }

   /** J18: the sqrt run prints the 2-step Newton root of its last sample; the fft run the sums of its imaginary parts. */
   @Test
   public void sqrtAndFftRuns() throws Exception {
      String s = Stdout.ofMain(_sqrt.class).trim();
      // main has run in this JVM, so rnd's seed is the last sample's. Dividing by 2^31 gives [0,
      // 1), and the factor 100 gives [0, 100).
      float v = 100 * ((float)rnd.rndgetseed() / 2147483648.0f);
      assertEquals(Float.toString(_sqrt.lsqrt(v)), s);
      // After one Newton step for a square root, every iterate lies at or above the root (AM-GM).
      assertTrue(_sqrt.lsqrt(v) >= Math.sqrt(v));
      Jvm r = Jvm.run(tmp.getRoot(), 60, "ZS.fft");
      assertEquals(r.out, 0, r.exit);
      assertEquals("0.0\n2.0478976E7", r.out.trim()); // 1024 * 19999
   }

   /** fft.fft is the forward DFT, sum x[n] e^(-2 pi i k n/N). */
   @Test
   public void fftMatchesTheDft() {
      int n = 16;
      float[] re = new float[n], im = new float[n];
      double[] x = new double[n];
      for (int i = 0; i < n; i++) {
         double t = 0.375*i;
         re[i] = (float)(x[i] = Math.exp(-t)*Math.sin(t));
         // A unit imaginary impulse at index 3 is added on top of the real damped sine, so both
         // input parts are exercised.
         im[i] = (i == 3) ? 1 : 0;
      }
      // 16 = 2^4 points. The result replaces re and im in place.
      fft.fft(re, im, 4);
      for (int k = 0; k < n; k++) {
         double sr = 0, si = 0;
         for (int i = 0; i < n; i++) {
            double a = -2*Math.PI*k*i/n;
            sr += x[i]*Math.cos(a);
            si += x[i]*Math.sin(a);
         }
         double a3 = -2*Math.PI*k*3/n;   // the unit imaginary sample at 3
         // The DFT term of i at n = 3 is i(cos a3 + i sin a3) = -sin a3 + i cos a3.
         sr -= Math.sin(a3);
         si += Math.cos(a3);
         assertEquals("re " + k, sr, re[k], 1e-5);
         assertEquals("im " + k, si, im[k], 1e-5);
      }
   }
}
