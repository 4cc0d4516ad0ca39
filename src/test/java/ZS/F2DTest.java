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
}
