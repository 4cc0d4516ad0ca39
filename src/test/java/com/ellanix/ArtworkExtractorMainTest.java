package com.ellanix;

import static org.junit.Assert.*;
import static com.ellanix.CineonFrames.*;

import java.io.File;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import testutil.Jvm;

/** J41: ArtworkExtractor keeps the painted pixels that differ from the originals, cropped to their bounds. */
public class ArtworkExtractorMainTest {
   @Rule public TemporaryFolder tmp = new TemporaryFolder();

   @Test
   public void keepsOnlyThePaintCroppedToItsBounds() throws Exception {
      File d = tmp.getRoot();
      write(new File(d, "orig.0001.cin"), 0, 0, 16, 16, (x, y) -> 400);
      // a 3x2 dab of paint at (5,6), and one pixel off by 1 at (1,1)
      write(new File(d, "pnt.0001.cin"), 0, 0, 16, 16, (x, y) -> x >= 5 && x < 8 && y >= 6 && y < 8 ? 900 : x == 1 && y == 1 ? 401 : 400);

      // With threshold 2 the pixel off by 1 is not paint, so the region is the dab alone.
      Jvm r = Jvm.run(d, 30, "com.ellanix.ArtworkExtractor", "orig.0001.cin", "pnt.0001.cin", "art.0001.cin", "2");
      assertEquals(r.out, 0, r.exit);
      assertTrue(r.out, r.out.contains("Pixel difference threshold: 2\nRectangularImageRegion: 3x2 at (5, 6)\n"));
      File art = new File(d, "art.0001.cin");
      // A 2048-byte header, then 3x2 pixels of 4 bytes each.
      assertEquals(2048 + 3 * 2 * 4, art.length());
      // The header words at 712 and 716 hold the region's x and y offset.
      assertEquals(5, word(art, 712));
      assertEquals(6, word(art, 716));
      // Pixels load at frame coordinates; (7,7) lies in the dab's x 5..7, y 6..7.
      assertEquals(900, load(art)[1].getPixel(7, 7));

      // the default threshold 1 counts the pixel off by 1 as paint; the rest becomes 0
      r = Jvm.run(d, 30, "com.ellanix.ArtworkExtractor", "orig.0001.cin", "pnt.0001.cin", "all.0001.cin");
      assertEquals(r.out, 0, r.exit);
      // The region from (1,1) to (7,7) covers both the stray pixel and the dab.
      assertTrue(r.out, r.out.contains("RectangularImageRegion: 7x7 at (1, 1)"));
      BasicPixelProviderShort[] p = load(new File(d, "all.0001.cin"));
      assertEquals(401, p[0].getPixel(1, 1));
      // (2,2) lies within the bounds but was not painted, so it is written as 0.
      assertEquals(0, p[0].getPixel(2, 2));
      assertEquals(900, p[0].getPixel(5, 6));

      // orig names two frames and pnt only one, so the counts disagree.
      r = Jvm.run(d, 30, "com.ellanix.ArtworkExtractor", "orig.0001-0002.cin", "pnt.0001.cin", "x.0001.cin");
      assertEquals(1, r.exit);
      assertTrue(r.out, r.out.contains("Number of frames in shots not identical."));
   }
}
