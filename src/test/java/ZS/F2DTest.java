package ZS;

import static org.junit.Assert.*;

import org.junit.Test;

/** J19: the 2-D FFT demos print the spectrum of their 8x4 test matrix, then the spectrum padded to 16x8. */
public class F2DTest {

   @Test
   public void bothDemosPrintTheSpectrumAndItsPadding() throws Exception {
      // Both F2D classes must print the same spectra.
      for (Class<?> c : new Class<?>[] { ZS.F2D.class, com.ellanix.ImageFrame.F2D.class }) {
         // A blank line separates the spectrum from the padded spectrum.
         String[] blocks = testutil.Stdout.ofMain(c).split("\n\n");
         String[] spec = blocks[0].trim().split("\n");
         String[] pad = blocks[1].trim().split("\n");
         // One line per row of the 8x4 matrix.
         assertEquals(8, spec.length);
         // DC is the sum of i - 3j over the 8x4 matrix
         assertTrue(spec[0], spec[0].startsWith("(-32.0,0.0) (48.0,48.0) (48.0,0.0) (48.0,-48.0)"));
         assertTrue(spec[4], spec[4].startsWith("(-16.0,0.0) (0.0,0.0)"));
         assertEquals(16, pad.length);
         // The 4 columns are padded to 8.
         assertEquals(8, pad[0].trim().split(" ").length);
         // The padded DC is 4 times the unpadded -32, since 16*8 is 4 times 8*4.
         assertTrue(pad[0], pad[0].startsWith("(-128.0,"));
      }
   }

   /** Fourier padding of random real pictures of other shapes: transformed back, the even samples are the originals. */
   @Test
   public void fourierPaddingKeepsTheSamplesOfAnyShape() throws Exception {
      java.util.Random g = new java.util.Random(5);
      for (int[] s : new int[][] { {8, 4}, {8, 8}, {4, 8} }) {
         double[][] x = new double[s[0]][s[1]];
         for (double[] row : x)
            for (int c = 0; c < row.length; c++) row[c] = g.nextDouble();
         ZS.F2D a = new ZS.F2D(x);
         // The input is real, so the even samples of the result must come back with zero imaginary
         // part.
         a.fourier(); a.padTo(2*s[0], 2*s[1]); a.fourier();
         com.ellanix.ImageFrame.F2D b = new com.ellanix.ImageFrame.F2D(x);
         b.fourier(); b.padTo(2*s[0], 2*s[1]); b.fourier();
         for (double[][][] y : new double[][][][] { a.getComplex2D(), b.getComplex2D() })
            for (int r = 0; r < s[0]; r++)
               for (int c = 0; c < s[1]; c++) {
                  assertEquals(s[0] + "x" + s[1], x[r][c], y[2*r][2*c][0], 1e-9);
                  assertEquals(0, y[2*r][2*c][1], 1e-9);
               }
      }
   }

   /** the static inverse undoes the static forward, 1/(rows*cols) on the way back as in the instance form */
   @Test
   public void staticInverseGivesTheInputBack() {
      double[] x = new double[32];
      // Rows of 8 step down by 3; for example, x[9] = 9%5 - 3*1 = 1.
      for (int i = 0; i < 32; i++) x[i] = i % 5 - 3 * (i / 8);
      assertArrayEquals(x, ZS.F2D.fourierInverse(ZS.F2D.fourier(x, 4, 8), 4, 8), 1e-9);
      assertArrayEquals(x, com.ellanix.ImageFrame.F2D.fourierInverse(com.ellanix.ImageFrame.F2D.fourier(x, 4, 8), 4, 8), 1e-9);
   }

   /** filter takes a 6x5 picture (padded to powers of two inside): a 3-tap row mean, checked off the side columns */
   @Test
   public void filterTakesAnySize() throws Exception {
      double[][] x = new double[6][5];
      double[] flat = new double[30];
      for (int r = 0; r < 6; r++)
         for (int c = 0; c < 5; c++) flat[r*5 + c] = x[r][c] = (r*7 + c*c) % 11;
      // The checks below show that i runs along columns: the weights 1/3 at offsets -1, 0 and 1 in
      // one row make a 3-point mean.
      ZS.F2DFilter f = (i, j) -> j == 0 && Math.abs(i) <= 1 ? 1/3.0 : 0;
      // The method reference hands the same kernel to the second class's filter interface.
      com.ellanix.ImageFrame.F2DFilter g = f::getValue;
      double[][][] y = { ZS.F2D.filter(x, f), com.ellanix.ImageFrame.F2D.filter(x, g) };
      double[][] y1 = { ZS.F2D.filter(flat, 6, 5, f), com.ellanix.ImageFrame.F2D.filter(flat, 6, 5, g) };
      for (int k = 0; k < 2; k++) {
         assertEquals(30, y1[k].length);
         assertEquals(6, y[k].length);
         assertEquals(5, y[k][5].length);
         for (int r = 0; r < 6; r++)
            for (int c = 1; c < 4; c++) {
               double want = (x[r][c-1] + x[r][c] + x[r][c+1]) / 3;
               assertEquals(r + "," + c, want, y[k][r][c], 1e-9);
               assertEquals(r + "," + c, want, y1[k][r*5 + c], 1e-9);
            }
      }
   }
}
