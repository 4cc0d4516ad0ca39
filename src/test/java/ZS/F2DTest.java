package ZS;

import static org.junit.Assert.*;

import org.junit.Test;

/** J19: the 2-D FFT demos print the spectrum of their 8x4 test matrix, then the spectrum padded to 16x8. */
public class F2DTest {

   @Test
   public void bothDemosPrintTheSpectrumAndItsPadding() throws Exception {
      for (Class<?> c : new Class<?>[] { ZS.F2D.class, com.ellanix.ImageFrame.F2D.class }) {
         String[] blocks = testutil.Stdout.ofMain(c).split("\n\n");
         String[] spec = blocks[0].trim().split("\n");
         String[] pad = blocks[1].trim().split("\n");
         assertEquals(8, spec.length);
         // DC is the sum of i - 3j over the 8x4 matrix
         assertTrue(spec[0], spec[0].startsWith("(-32.0,0.0) (48.0,48.0) (48.0,0.0) (48.0,-48.0)"));
         assertTrue(spec[4], spec[4].startsWith("(-16.0,0.0) (0.0,0.0)"));
         assertEquals(16, pad.length);
         assertEquals(8, pad[0].trim().split(" ").length);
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
}
