package ZS;

import static org.junit.Assert.*;

import GR.gr;
import GR.grShort;
import org.junit.Test;

/** fft2: the frequency response layout (DC at res/2), edge-repeat padding and clipping that fftfilter and dirfilter rest on. */
public class Fft2Test {

   static gr plane() {
      gr g = new grShort("g", 5, 3);
      // Values are 100x + 10y, so (4,2) holds 420.
      for (int y = 0; y < 3; y++) for (int x = 0; x < 5; x++) g.wr(x, y, (short)(100 * x + 10 * y));
      return g;
   }

   @Test
   public void dcOnlyGivesTheMeanOfTheEdgePaddedPlane() {
      gr g = plane();
      float[][] k = new float[8][8];
      // In an 8x8 response, DC sits at res/2 = 4 in both directions.
      k[4][4] = 1;
      fft2.filter(g, k, true);
      // 8x8 padding repeats column 4 (400) and row 2 (20): mean 291.25
      for (int y = 0; y < 3; y++) for (int x = 0; x < 5; x++) assertEquals(291, g.rd(x, y));

      g = plane();
      // grfilter's callback sees frequencies with DC at (0,0).
      fft2.grfilter(g, (fx, fy) -> (fx == 0 && fy == 0) ? 1 : 0, 1, true);
      assertEquals(291, g.rd(0, 0));
   }

   @Test
   public void negativeResultsAreClippedOnlyWhenAsked() {
      float[][] k = new float[8][8];
      for (float[] r : k) java.util.Arrays.fill(r, -1f);
      gr g = plane();
      fft2.filter(g, k, false);
      // An all -1 response negates the plane: -(400 + 20) at (4,2), left unclipped.
      assertEquals(-420, g.rd(4, 2));
      g = plane();
      fft2.filter(g, k, true);
      assertEquals(0, g.rd(4, 2));
   }
}
