/*
 * Runs com.ellanix.Cineon's commands in a child JVM whose working folder is the test's temporary
 * folder, then reads the Cineon files they leave there through CineonFrames' load and word
 * helpers. The display check instead runs main in this JVM, so that the window it opens can be
 * fetched through SwingDrive and disposed. The last test calls BasicPixelProviderShort's crop,
 * interpolation and scaling directly, with no files involved.
 */
package com.ellanix;

import static org.junit.Assert.*;
import static com.ellanix.CineonFrames.*;

import com.ellanix.ImageFrame.ImageFrame;
import java.io.File;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import testutil.Jvm;
import testutil.Stdout;
import testutil.SwingDrive;

/** J39: com.ellanix.Cineon create | header | display | art | mask | munge, run as a user runs it. */
public class CineonMainTest {
   /**
    * A fresh, empty folder for each test; it is also the child JVM's working folder, so relative
    * file names in the arguments resolve there.
    */
   @Rule public TemporaryFolder tmp = new TemporaryFolder();

   /**
    * Passes the timeout straight through to Jvm.run, with the folder fixed to this test's root.
    */
   Jvm cineon(int timeout, String... args) throws Exception {
      return Jvm.run(tmp.getRoot(), timeout, "com.ellanix.Cineon", args);
   }

   @Test
   public void createWritesElevenShiftedFramesThatHeaderAndDisplayRead() throws Exception {
      Jvm r = cineon(60, "create", "seq.0001-0011.cin");
      assertEquals(r.out, 0, r.exit);
      assertTrue(r.out, r.out.contains("Frame 11 written."));
      // Each frame is a 2048-byte header plus 256 x 256 pixels of 4 bytes: 2048 + 262144 = 264192
      // bytes.
      for (int i = 1; i <= 11; i++)
         assertEquals(2048 + 256 * 256 * 4, new File(tmp.getRoot(), String.format("seq.%04d.cin", i)).length());
      File f1 = new File(tmp.getRoot(), "seq.0001.cin"), f3 = new File(tmp.getRoot(), "seq.0003.cin");
      assertEquals(0x802a5fd7, word(f1, 0));   // magic
      assertEquals(2048, word(f1, 4));         // offset to data
      assertEquals(256, word(f1, 196 + 4));    // channel 0: pixels per line
      assertEquals(256, word(f1, 196 + 8));    //            lines per image
      // frame 3 is frame 1 moved 2 x 3.5 = 7 pixels right, the 7 columns it leaves are 0
      BasicPixelProviderShort[] a = load(f1), c = load(f3);
      // Every 15th row is checked (0, 15, ..., 255), so the first and last rows are both covered.
      for (int y = 0; y < 256; y += 15) {
         for (int x = 0; x < 7; x++) assertEquals(0, c[0].getPixel(x, y));
         // x stops at 248 so that x + 7 reaches at most 255, the last column of frame 3; the
         // second check requires channel 0 and channel 2 to be identical.
         for (int x = 0; x < 249; x++) {
            assertEquals(a[0].getPixel(x, y), c[0].getPixel(x + 7, y));
            assertEquals(c[0].getPixel(x, y), c[2].getPixel(x, y));
         }
      }

      r = cineon(30, "header", "seq.0003.cin");
      assertEquals(r.out, 0, r.exit);
      assertTrue(r.out, r.out.contains("Offset to data: 2048\n"));
      assertTrue(r.out, r.out.contains("Channels: 3\n"));
      assertTrue(r.out, r.out.contains("Ppl: 256  Lpi: 256"));

      // display prints the first header and shows the frames in an ImageFrame
      String out = Stdout.ofMain(Cineon.class, "display", f1.getPath(), new File(tmp.getRoot(), "seq.0002.cin").getPath());
      assertTrue(out, out.startsWith("Magic number valid: true"));
      ImageFrame shown = (ImageFrame)SwingDrive.frame("");
      // The window is disposed in finally, so a failed assertion does not leave it open.
      try {
         assertEquals(2, shown.getImages().length);
      } finally { shown.dispose(); }
   }

   @Test
   public void artAndMaskWriteTheSquareAtItsStartAndEnd() throws Exception {
      Jvm r = cineon(30, "art");
      assertEquals(r.out, 0, r.exit);
      BasicPixelProviderShort[] ini = load(new File(tmp.getRoot(), "initialArtwork.cin")), fin = load(new File(tmp.getRoot(), "finalArtwork.cin"));
      // In the initial artwork the square spans 100..149 on both axes; (150, 120) is the first
      // column past its right edge.
      assertEquals(1023, ini[1].getPixel(100, 100));
      assertEquals(1023, ini[1].getPixel(149, 149));
      assertEquals(0, ini[1].getPixel(125, 125));   // the centre dot
      assertEquals(0, ini[1].getPixel(150, 120));
      // In the final artwork the same square spans 135..184, so (134, 120) is the last column
      // before it.
      assertEquals(1023, fin[1].getPixel(135, 100)); // 35 pixels right
      assertEquals(1023, fin[1].getPixel(184, 149));
      assertEquals(0, fin[1].getPixel(160, 125));
      assertEquals(0, fin[1].getPixel(134, 120));

      r = cineon(30, "mask");
      assertEquals(r.out, 0, r.exit);
      File mi = new File(tmp.getRoot(), "initialMask.cin"), mf = new File(tmp.getRoot(), "finalMask.cin");
      // The mask file holds only the 50 x 50 square: 2048 + 50 * 50 * 4 = 12048 bytes, with its
      // placement in the frame carried by the header words at 712 and 716.
      assertEquals(2048 + 50 * 50 * 4, mi.length());
      assertEquals(100, word(mi, 712));   // x offset
      assertEquals(100, word(mi, 716));   // y offset
      assertEquals(135, word(mf, 712));
      assertEquals(1023, load(mf)[0].getPixel(184, 149));

      // An unknown command must end the process with exit status 1.
      r = cineon(30, "bogus");
      assertEquals(1, r.exit);
      assertTrue(r.out, r.out.contains("Unknown command: bogus"));
   }

   @Test
   public void mungeBlursTheFileInPlaceWithAnEightByEightBox() throws Exception {
      // A flat frame makes each blurred value depend only on how many box pixels fall inside the
      // frame.
      File f = write(new File(tmp.getRoot(), "flat.cin"), 0, 0, 32, 32, (x, y) -> 640);
      Jvm r = cineon(30, "munge", "flat.cin");
      assertEquals(r.out, 0, r.exit);
      assertTrue(r.out, r.out.startsWith("Magic number valid: true"));
      BasicPixelProviderShort[] p = load(f);
      // At the centre all 64 box pixels are inside, so 640 * 64 / 64 = 640 and the value is
      // unchanged.
      assertEquals(640, p[0].getPixel(16, 16));
      // 640 * 25 / 64 = 250, so pixels outside the frame count as 0 while the sum is still divided
      // by 64; 5 x 5 at the corner means the box reaches 3 pixels back and 4 forward.
      assertEquals(250, p[1].getPixel(0, 0));    // 5 x 5 of the 64 box pixels inside
      // 640 * 16 / 64 = 160.
      assertEquals(160, p[2].getPixel(31, 31));  // 4 x 4
   }

   @Test
   public void aCroppedFrameSamplesItsOwnPixelsAndScalesEveryChannel() throws Exception {
      BasicPixelProviderShort b = new BasicPixelProviderShort(0, 0, 16, 16);
      for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) b.setPixel(x, y, (short) (10 * x + y));
      b.setInterpolation(0);
      // Both neighbours of (7.5, 8) lie inside the crop, so the expected value is drawn from the
      // frame's own pixels, 10 * 7 + 8 = 78 and 10 * 8 + 8 = 88.
      b.cropTo(4, 4, 8, 8);
      assertEquals(83, b.getPixel(7.5f, 8f), 1);   // halfway from (7,8) = 78 to (8,8) = 88
      // Scaling a provider that holds one channel must return exactly one channel.
      assertEquals(1, new MultiPixelProviderShort(new BasicPixelProviderShort[] { b }).getScaledImage(2).pps.length);
   }
}
