/*
 * Writes two frames each of source, art and matte, runs Compositor in a child JVM over the
 * numbered ranges, and checks blended values where the matte is 0, 300 and 1023. A second run with
 * only two arguments must exit with usage text.
 */
package com.ellanix;

import static org.junit.Assert.*;
import static com.ellanix.CineonFrames.*;

import java.io.File;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import testutil.Jvm;

/** J42: Compositor blends art over the source through the matte's green channel, frame by frame. */
public class CompositorMainTest {
   @Rule public TemporaryFolder tmp = new TemporaryFolder();

   @Test
   public void blendsArtOverSourceByTheMatte() throws Exception {
      File d = tmp.getRoot();
      for (int i = 1; i <= 2; i++) {
         write(new File(d, "src.000" + i + ".cin"), 0, 0, 16, 16, (x, y) -> 400);
         write(new File(d, "art.000" + i + ".cin"), 0, 0, 16, 16, (x, y) -> 1000);
         // The matte is 0 in columns 0..7 and non-zero in every row of columns 8..15, which gives
         // the mask origin (8, 0) and the 8 x 16 crop expected below.
         write(new File(d, "matte.000" + i + ".cin"), 0, 0, 16, 16, (x, y) -> x == 15 && y == 15 ? 1023 : x < 8 ? 0 : 300);
      }
      Jvm r = Jvm.run(d, 30, "com.ellanix.Compositor", "src.0001-0002.cin", "art.0001-0002.cin", "matte.0001-0002.cin", "out.0001-0002.cin");
      assertEquals(r.out, 0, r.exit);
      assertTrue(r.out, r.out.contains("Mask origin at (8, 0)\nCropping mask to size: 8x16\nWrote out.0001.cin"));
      assertTrue(r.out, r.out.contains("Wrote out.0002.cin"));
      for (int i = 1; i <= 2; i++) {
         File out = new File(d, "out.000" + i + ".cin");
         // The output keeps the full 16 x 16 frame even though the mask was cropped: 2048 + 1024 =
         // 3072 bytes.
         assertEquals(2048 + 16 * 16 * 4, out.length());
         BasicPixelProviderShort[] p = load(out);
         assertEquals(400, p[0].getPixel(3, 3));      // matte 0: source
         // 300 / 1023 * 600 = 175.95, and 400 + 175.95 rounds to 576.
         assertEquals(576, p[1].getPixel(10, 3));     // matte 300: 400 + 300/1023 * (1000 - 400), rounded
         assertEquals(1000, p[2].getPixel(15, 15));   // matte 1023: art
      }

      // Only two of the four file ranges are given.
      r = Jvm.run(d, 30, "com.ellanix.Compositor", "src.0001.cin", "art.0001.cin");
      assertEquals(1, r.exit);
      assertTrue(r.out, r.out.startsWith("Usage: Compositor"));
   }
}
