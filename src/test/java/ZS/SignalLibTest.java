package ZS;

import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.Test;

/** J24: the signal helpers vf and v through their user fftshape, and zspline, Permute. */
public class SignalLibTest {

   static float[] cosine(int len, int bin) {
      float[] c = new float[len];
      for (int i = 0; i < len; i++) c[i] = (float)Math.cos(2*Math.PI*bin*i/len);
      return c;
   }

   /** vf.filtspec: shape e=0 is a flat spectrum and gives the vector back; e>0 damps high bins more. */
   @Test
   public void periodicShapeFiltersBySpectrum() {
      float[] r = v.rnd11(16), f = r.clone();
      // With e = 0 the shape is flat. The same array comes back, filtered in place and unchanged
      // up to float rounding.
      assertSame(f, fftshape.fftperiodicshape(4, 0f, f));
      for (int i = 0; i < 16; i++) assertEquals(r[i], f[i], 1e-5);

      float[] gain = new float[2];
      int[] bins = {1, 4};
      for (int b = 0; b < 2; b++) {
         // A cosine at one bin stays a cosine of that bin, only scaled. The gain is therefore the
         // ratio at sample 0, where cos is 1.
         float[] c = cosine(16, bins[b]), g = fftshape.fftperiodicshape(4, 1f, c.clone());
         gain[b] = g[0] / c[0];
         for (int i = 0; i < 16; i++) assertEquals(gain[b]*c[i], g[i], 1e-5);
      }
      // Bin 4 is damped more than bin 1, and neither bin passes unchanged or is removed.
      assertTrue(Arrays.toString(gain), 1 > gain[0] && gain[0] > gain[1] && gain[1] > 0);
   }

   /** the non-periodic shape is the head of a periodic one twice as long, drawn from the same numbers (v.headof). */
   @Test
   public void nonPeriodicShapeIsHeadOfDoubleLength() {
      // The same seed precedes both calls, so both draw the same numbers. The 2^5 = 32
      // non-periodic samples must equal the head of the 2^6 = 64 periodic ones.
      rnd.rndsetseed(12345);
      float[] p = fftshape.fftperiodicshape(6, 2f);
      rnd.rndsetseed(12345);
      float[] h = fftshape.fftnonperiodicshape(5, 2f);
      assertEquals(32, h.length);
      assertArrayEquals(Arrays.copyOf(p, 32), h, 0f);
   }

   /** a = {dc, -, cos1, sin1}: 1 + 2 sin(2 pi m/8) over 8 samples (v.distribute for the dc). */
   @Test
   public void fourierSeriesShape() {
      float[] f = fftshape.fourierseriesshape(new float[] {1, 0, 0, 2}, 3);
      assertEquals(8, f.length);
      // For example, m = 2 gives 1 + 2 sin(pi/2) = 3.
      for (int m = 0; m < 8; m++) assertEquals(1 + 2*Math.sin(2*Math.PI*m/8), f[m], 1e-5);
   }

   /** de Boor points of the linear spline u on knots 0,1,3,4,6 give Bezier points at the thirds of each span. */
   @Test
   public void bsplineToBezierKeepsALine() {
      float[] k = {0, 1, 3, 4, 6};
      // Each point is the average of three consecutive knots with the end knots repeated, e.g.
      // (1+3+4)/3 = 8/3. This makes the spline u itself.
      float[] bsp = {0, 1f/3, 4f/3, 8f/3, 13f/3, 16f/3, 6};
      // 4 knot spans of 3 Bezier steps each, plus the end point: 4*3 + 1 = 13.
      float[] bez = new float[13];
      zspline.bspline2bezier(bsp, k, 4, bez);
      float[] want = {0, 1f/3, 2f/3, 1, 5f/3, 7f/3, 3, 10f/3, 11f/3, 4, 14f/3, 16f/3, 6};
      assertArrayEquals(want, bez, 1e-5f);
   }

   /** permute shuffles in place: the same entries, and every order can come out (all 6 of three entries). */
   @Test
   public void permuteShuffles() {
      int[] t = new int[10];
      for (int i = 0; i < 10; i++) t[i] = i;
      Permute.permute(t, 10);
      int[] s = t.clone();
      Arrays.sort(s);
      for (int i = 0; i < 10; i++) assertEquals(i, s[i]);
      java.util.Set<String> seen = new java.util.HashSet<>();
      for (int k = 0; k < 300; k++) {
         // A boxed array, so the object-array permute is also exercised. In 300 shuffles, any one
         // of the 6 orders is missed with chance (5/6)^300.
         Integer[] p = {0, 1, 2};
         Permute.permute(p, 3);
         seen.add(Arrays.toString(p));
      }
      assertEquals(seen.toString(), 6, seen.size());
   }

   /** vf.scale scales by the largest magnitude, here a negative first entry */
   @Test
   public void scaleUsesTheLargestMagnitude() {
      float[] c = {-4, 1, 2};
      vf.scale(c, 1);
      // -4 has the largest magnitude, so every entry is divided by 4 and the signs are kept.
      assertArrayEquals(new float[] {-1, .25f, .5f}, c, 1e-6f);
   }
}
