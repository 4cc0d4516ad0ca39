package GR;

import static org.junit.Assert.*;

import java.io.*;
import java.nio.file.Files;
import java.util.Collections;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import testutil.Jvm;

/** J38: grDerivatives.testSharedbuf on VelvaNix shared buffers (VelvaNix.shm over the
    stand-in library of stubs/native), with two pictures in the folder VELVANIX_SHM_DIR names. */
public class grSharedBufferTest {

   @Rule public TemporaryFolder tmp = new TemporaryFolder();

   /** a caller of testSharedbuf */
   public static class Caller {
      public static void main(String args[]) throws Exception {
         grDerivatives.testSharedbuf(args);
      }
   }

   /** runs the caller in a child JVM with VELVANIX_SHM_DIR set */
   static String runCaller(File dir, String arg) throws Exception {
      // An environment variable can only be given to a new process, so the caller runs in a child
      // JVM.
      Jvm r = Jvm.run(Collections.singletonMap("VELVANIX_SHM_DIR", dir.getPath()), dir, 30, Caller.class.getName(), arg);
      // The child's output becomes the failure message, so a crash in the caller shows in the
      // report.
      assertEquals(r.out, 0, r.exit);
      return r.out;
   }

   static void writePpm(File f, int w, int h, byte pix[]) throws IOException {
      try (FileOutputStream o = new FileOutputStream(f)) {
         // P6 header with one comment line; the pixel bytes follow, 3 per pixel, w*h*3 in all.
         o.write(("P6\n# test\n" + w + " " + h + "\n255\n").getBytes());
         o.write(pix);
      }
   }

   @Test
   public void derivativeOfTheFirstPictureIsWrittenIntoTheSecond() throws Exception {
      int w = 7, h = 5;
      // rises in x and in y in each channel, so neither derivative goes below 0 (the buffers hold 0..255)
      byte pix[] = new byte[w * h * 3];
      // The largest value sits at x=6, y=4: 255 * 1 * 25/25 = 255, so every value fits an unsigned
      // byte without wrapping.
      for (int y = 0; y < h; y++)
         for (int x = 0; x < w; x++)
            for (int c = 0; c < 3; c++)
               pix[(y * w + x) * 3 + c] = (byte)Math.round(255 * Math.pow(x / 6.0, c + 2) * (y + 1) * (y + 1) / 25);
      for (String d : new String[] { "dx", "dy" }) {
         File dir = tmp.newFolder(d);
         File a = new File(dir, "a.ppm"), b = new File(dir, "b.ppm");
         writePpm(a, w, h, pix);
         // b starts all zero, so anything it holds afterwards was written by the caller.
         writePpm(b, w, h, new byte[w * h * 3]);
         String out = runCaller(dir, d);
         // The caller must report that it read a's w x h buffer and wrote into b.
         assertTrue(out, out.contains("a.ppm.g " + w + " " + h + " -> [gr b.ppm.g " + w + "," + h + "]"));

         gr in[] = grUtil.ppmld(a.getPath());
         gr want[] = grUtil.makecongruent("want", in);
         for (int c = 0; c < 3; c++) {
            if (d.equals("dx")) grDerivatives.Ix(in[c], want[c]); else grDerivatives.Iy(in[c], want[c]);
            grUtil.scalein(want[c]);
         }
         gr got[] = grUtil.ppmld(b.getPath());
         int worst = 0;
         for (int c = 0; c < 3; c++)
            for (int y = 0; y < h; y++)
               for (int x = 0; x < w; x++)
                  worst = Math.max(worst, Math.abs(want[c].rd(x, y) - got[c].rd(x, y)));
         // the buffers keep 8 bits, also between the derivative and its scaling: up to 3 8-bit steps
         assertTrue(d + " differs by " + worst, worst <= 48);
         byte back[] = Files.readAllBytes(a.toPath());      // written back unchanged
         // The caller may rewrite the header, so only the trailing pixel bytes of a are compared.
         assertArrayEquals(pix, java.util.Arrays.copyOfRange(back, back.length - pix.length, back.length));
      }
   }
}
