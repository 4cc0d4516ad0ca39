package ZS;

import static org.junit.Assert.*;

import java.io.*;
import org.junit.Test;

/** J19: the 2-D FFT demos print the spectrum of their 8x4 test matrix, then the spectrum padded to 16x8. */
public class F2DTest {

   static String[] runMain(Class<?> c) throws Exception {
      PrintStream old = System.out;
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      System.setOut(new PrintStream(buf, true));
      try {
         c.getMethod("main", String[].class).invoke(null, (Object)new String[0]);
      } finally {
         System.setOut(old);
      }
      return buf.toString().split("\n\n");
   }

   @Test
   public void bothDemosPrintTheSpectrumAndItsPadding() throws Exception {
      for (Class<?> c : new Class<?>[] { ZS.F2D.class, com.ellanix.ImageFrame.F2D.class }) {
         String[] blocks = runMain(c);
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
