package com.ellanix.test;

import static org.junit.Assert.*;
import static com.ellanix.CineonFrames.*;

import com.ellanix.BasicPixelProviderShort;
import java.io.File;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import testutil.Jvm;

/** J40: GenData create writes a grid tilting up to 8 degrees over 11 frames; art the square before and after. */
public class GenDataMainTest {
   @Rule public TemporaryFolder tmp = new TemporaryFolder();

   @Test
   public void createWarpsTheGridFrameByFrameAndArtWarpsTheSquareTheSameWay() throws Exception {
      File d = tmp.getRoot();
      // The name stands for frames 1 through 11, written as gd.0001.cin to gd.0011.cin.
      Jvm r = Jvm.run(d, 60, "com.ellanix.test.GenData", "create", "gd.0001-0011.cin");
      assertEquals(r.out, 0, r.exit);
      assertTrue(r.out, r.out.contains("Frame 11 written."));
      for (int i = 1; i <= 11; i++)
         assertEquals(2048 + 256 * 256 * 4, new File(d, String.format("gd.%04d.cin", i)).length());
      BasicPixelProviderShort[] f1 = load(new File(d, "gd.0001.cin")), f11 = load(new File(d, "gd.0011.cin"));
      // frame 1 is the unwarped grid: white lines on rows and columns 8, 24, ...
      assertEquals(1023, f1[0].getPixel(8, 100));
      assertEquals(1023, f1[2].getPixel(100, 8));
      assertEquals(1023, f1[1].getPixel(248, 248));
      // by frame 11 the right side has shrunk towards row 128
      assertTrue(f1[0].getPixel(250, 5) > 0);
      // Lit in frame 1 but dark in frame 11, so the warp moved this corner.
      assertEquals(0, f11[0].getPixel(250, 5));
      assertEquals(0, f11[0].getPixel(250, 250));

      // Run in the same folder as create, so its outputs land beside the frames.
      r = Jvm.run(d, 60, "com.ellanix.test.GenData", "art");
      assertEquals(r.out, 0, r.exit);
      assertTrue(r.out, r.out.contains("Initial artwork written.") && r.out.contains("Final artwork written."));
      BasicPixelProviderShort[] ini = load(new File(d, "initialArtwork.cin")), fin = load(new File(d, "finalArtwork.cin"));
      assertEquals(1023, ini[0].getPixel(92, 92));
      assertEquals(1023, ini[0].getPixel(162, 162));
      // One pixel left of the lit edge at 92, which pins the square's left edge exactly.
      assertEquals(0, ini[0].getPixel(91, 92));
      assertEquals(1023, ini[0].getPixel(160, 95));
      assertEquals(1023, fin[0].getPixel(92, 92));     // the left edge stays
      assertEquals(1023, fin[0].getPixel(160, 128));
      assertEquals(0, fin[0].getPixel(160, 95));       // the right edge is shorter
   }
}
