/*
 * Runs the DenseTest program in its own JVM inside a temporary folder. It then reads the printed
 * output to check that each solver prints the same row through the fixed sample, and that each
 * comparison against LaplaceFill reports zero errors within its tolerance. It also checks that
 * every picture and data dump file was written.
 */
package ZS.Grid;

import static org.junit.Assert.*;

import java.io.File;
import java.util.regex.*;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import testutil.Jvm;

/** J10: DenseTest fills its scattered test grid four ways and finds all within its 0.5 tolerance of LaplaceFill. */
public class DenseTestProgramTest {
   @Rule public TemporaryFolder tmp = new TemporaryFolder();

   @Test
   public void fourSolversAgreeWithLaplaceFill() throws Exception {
      File dir = tmp.getRoot();
      Jvm r = Jvm.run(dir, 120, "ZS.Grid.DenseTest");
      assertEquals(r.out, 0, r.exit);
      String[] solves = { "laplacefill", "matresult", "linearmgrid", "PoissonMultigrid" };
      for (String s : solves)   // the row printed through the sample 0.5 at (10,10)
         assertTrue(r.out, Pattern.compile(s + "\\.solve 10,8\\.\\.\\.\\.: \\S+ \\S+ 0\\.5000 ").matcher(r.out).find());
      assertTrue(r.out, r.out.contains("laplacefill.solve 10,8....: 0.1694 0.2748 0.5000 0.3003"));
      assertTrue(r.out, r.out.contains("matresult.solve 10,8....: 0.1694 0.2748 0.5000 0.3003"));
      // Each find() continues after the previous match, so the three comparisons must be printed
      // in the same order as names.
      Matcher m = Pattern.compile("comparing lap\\(good\\) and (\\w+)\nmax error (\\S+), (\\d+) errors").matcher(r.out);
      String[] names = { "PoissonMat", "LinearMultigrid", "poissonmultigrid" };
      // The tolerances get looser from the matrix solver to the two multigrid solvers.
      float[] within = { 1e-6f, 0.05f, 0.25f };
      for (int i = 0; i < 3; i++) {
         assertTrue(r.out, m.find());
         assertEquals(names[i], m.group(1));
         assertEquals(m.group(), "0", m.group(3));
         assertTrue(m.group(), Float.parseFloat(m.group(2)) <= within[i]);
      }
      // Checks the files in dir because the program wrote them relative to the folder it was
      // started in.
      for (String f : new String[] { "_tmporiginal.ppm", "_tmppoissonlap.ppm", "_tmppoissonmat.ppm",
            "_tmplinearmultigrid.ppm", "_tmppoissonmultigrid.ppm", "_tmp_laplace_m.dat", "_tmp_poissonmatrix.dat" })
         assertTrue(f, new File(dir, f).length() > 0);
   }
}
