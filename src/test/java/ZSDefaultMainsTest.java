import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import testutil.Jvm;
import testutil.Stdout;

/** J21 MF, J22 Relax1D, J23 T3test (001_ZS programs in the default package). */
public class ZSDefaultMainsTest {

   @Rule public TemporaryFolder tmp = new TemporaryFolder();

   /** J21: a 20x20 patch of the unit sphere in orig.out; its 2-D embedding in new.out keeps the grid's order. */
   @Test
   public void mfUnrollsTheSpherePatch() throws Exception {
      File dir = tmp.getRoot();
      Jvm r = Jvm.run(dir, 60, "MF");
      assertEquals(r.out, 0, r.exit);
      // MF writes both files into its working directory, the run's dir.
      List<String> orig = Files.readAllLines(new File(dir, "orig.out").toPath());
      List<String> emb = Files.readAllLines(new File(dir, "new.out").toPath());
      assertEquals(400, orig.size());
      assertEquals(400, emb.size());
      double[][] e = new double[400][];
      for (int n = 0; n < 400; n++) {
         String[] p = orig.get(n).trim().split(" ");
         assertEquals(3, p.length);
         double s = 0;
         for (String c : p) s += Double.parseDouble(c) * Double.parseDouble(c);
         // Every original point lies on the unit sphere.
         assertEquals(1.0, s, 1e-9);
         String[] q = emb.get(n).trim().split(" ");
         assertEquals(2, q.length);
         e[n] = new double[] {Double.parseDouble(q[0]), Double.parseDouble(q[1])};
      }
      // first coordinate runs along each row of the grid (phi), second along each column (theta)
      for (int a = 0; a < 20; a++) {
         // Point a*20 + b is grid row a, column b. dr is the direction row a moves along the first
         // coordinate, and dc the direction column a moves along the second. Either axis may come
         // out flipped, so only consistency is required.
         double dr = Math.signum(e[a*20 + 1][0] - e[a*20][0]), dc = Math.signum(e[20 + a][1] - e[a][1]);
         // A zero direction would mean neighbours collapse onto one coordinate.
         assertNotEquals(0.0, dr, 0);
         assertNotEquals(0.0, dc, 0);
         for (int b = 1; b < 20; b++) {
            assertEquals("row " + a, dr, Math.signum(e[a*20 + b][0] - e[a*20 + b - 1][0]), 0);
            assertEquals("column " + a, dc, Math.signum(e[b*20 + a][1] - e[(b-1)*20 + a][1]), 0);
         }
      }
   }

   /** J22: relaxes between the pinned values and plots each listed step; with no input it runs on. */
   @Test
   public void relax1DRunsThroughItsPlots() throws Exception {
      // Relax1D keeps running without input; runUntil stops it once step 200 has printed.
      Jvm r = Jvm.runUntil(tmp.getRoot(), "\n200: .*\n", "Relax1D");
      assertTrue(r.out, r.out.startsWith("0.0 .. 0.0\n0: -1.0 .. 1.0 data error=0.0\n"));
      assertTrue(r.out.contains("\n99: -1.0 .. 1.0 data error=0.0\n100: -1.0 .. 1.0 data error=0.0\n200: "));
      // Only listed steps are plotted, so nothing appears between 100 and 200.
      assertFalse(r.out.contains("\n150: "));
   }

   /** J23: Perlin noise along a line: zero at the lattice point it starts on, smooth, within [-1,1]. */
   @Test
   public void t3testPrintsSmoothNoise() throws Exception {
      String[] lines = Stdout.ofMain(T3test.class).trim().split("\n");
      assertEquals(501, lines.length); // x from -5 by 0.02 in floats, while x < 5
      assertEquals("-5.0 0.0", lines[0]);
      // min and max start at 0, which is also the value of the first sample on the lattice point.
      float min = 0, max = 0, last = 0;
      for (String l : lines) {
         float n = Float.parseFloat(l.split(" ")[1]);
         // Samples are 0.02 apart; a change under 0.1 between neighbours is the smoothness check.
         assertTrue(l, Math.abs(n) <= 1 && Math.abs(n - last) < 0.1f);
         min = Math.min(min, n); max = Math.max(max, n); last = n;
      }
      // A spread above 0.3 rules out a line that stays at zero.
      assertTrue(min + " " + max, max - min > 0.3f);
   }
}
