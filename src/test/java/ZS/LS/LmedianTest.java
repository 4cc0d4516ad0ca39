package ZS.LS;

import static org.junit.Assert.*;

import java.util.regex.*;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import testutil.Jvm;

/** J20 ZS.LS.Lmedian: least-median line fit drawn in a window. */
public class LmedianTest {

   @Rule public TemporaryFolder tmp = new TemporaryFolder();

   /** prints its 30 points, the best pair, and the inlier weights of the other 28; the window stays open. */
   @Test
   public void lmedianRunsAndPrintsItsFit() throws Exception {
      // The window stays open, so the run stops once the 28 weights have been printed.
      Jvm r = Jvm.runUntil(tmp.getRoot(), "\n[01]{28}\n", "ZS.LS.Lmedian");
      String[] lines = r.out.trim().split("\n");
      // 30 point lines, the best-pair line and the weights line.
      assertEquals(r.out, 32, lines.length);
      for (int i = 0; i < 30; i++)
         assertTrue(lines[i], lines[i].matches(i + " \\S+ \\S+ (true|false)"));
      Matcher m = Pattern.compile("best points are (\\d+) (\\d+)").matcher(lines[30]);
      assertTrue(lines[30], m.matches());
      assertNotEquals(m.group(1), m.group(2));
      // 28 weights: the 30 points minus the best pair.
      assertTrue(lines[31], lines[31].matches("[01]{28}"));
   }

   /** the 0/1 weights sit on the points they were worked out for (LSWfit reads weights[i] for point i). */
   @Test
   public void weightsAreIndexedByPoint() {
      float[][] xy = {{.1f,.1f}, {.9f,.9f}, {.2f,.2f}, {.3f,.6f}, {.5f,.5f}, {.7f,.7f}};
      boolean plot = Lmedian._plot;
      // Plotting is turned off so no window opens; the flag is restored in finally for other
      // tests.
      Lmedian._plot = false;
      try {
         float[] w = Lmedian.getMedianResidual(0, 1, xy, 0.1f);
         // Point 3 at (.3,.6) lies 0.3 off the line y=x, beyond 0.1.
         assertArrayEquals(new float[] {1, 1, 1, 0, 1, 1}, w, 0f);   // the defining pair 0, 1 lies on its line
         assertEquals(0f, Lmedian.getMedianResidual(0, 1, xy, 0)[0], 1e-6f);
      } finally {
         Lmedian._plot = plot;
      }
   }
}
