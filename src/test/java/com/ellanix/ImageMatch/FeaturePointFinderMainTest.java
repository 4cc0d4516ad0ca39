package com.ellanix.ImageMatch;

import static org.junit.Assert.*;

import Jama.Matrix;
import com.ellanix.BasicPixelProviderShort;
import com.ellanix.CineonFrames;
import java.io.File;
import java.util.*;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import testutil.Jvm;

/** J45: FeaturePointFinder shows the frame and its feature map, and prints the best points: corners first. */
public class FeaturePointFinderMainTest {
   @Rule public TemporaryFolder tmp = new TemporaryFolder();

   @Test
   public void printsTheCornersOfARectangleAsTheBestPoints() throws Exception {
      // a 64x64 frame, white on x 20..44, y 30..39
      CineonFrames.write(new File(tmp.getRoot(), "rect.cin"), 0, 0, 64, 64, (x, y) -> x >= 20 && x < 45 && y >= 30 && y < 40 ? 1023 : 0);
      // runUntil stops once the header line and five point lines have printed.
      Jvm r = Jvm.runUntil(tmp.getRoot(), "Best locations and values:\n(.*\n){5}", "com.ellanix.ImageMatch.FeaturePointFinder", "rect.cin");
      assertEquals(r.out, -1, r.exit);   // the window stays open
      String[] lines = r.out.split("\n");
      int i = Arrays.asList(lines).indexOf("Best locations and values:");
      assertTrue(r.out, i > 0 && r.out.contains("Region is 64x64: 4096 points total"));
      // points are sampled every 5 pixels; the four corners come first, then flat ground
      Set<String> best = new HashSet<>();
      for (int k = 1; k <= 4; k++) {
         String[] p = lines[i + k].split(" ");
         // Each corner has a strength well above 0.
         assertTrue(lines[i + k], Double.parseDouble(p[2]) > 0.05);
         best.add(p[0] + " " + p[1]);
      }
      // The rectangle's edges 20, 45, 30 and 40 are multiples of 5, so the 5-pixel sampling lands
      // on the corners exactly.
      assertEquals(new HashSet<>(Arrays.asList("20 30", "45 30", "20 40", "45 40")), best);
      // The fifth point is flat ground, with strength 0.
      assertEquals(0.0, Double.parseDouble(lines[i + 5].split(" ")[2]), 1e-9);
   }

   @Test
   public void aMistypedNameCreatesNoFile() throws Exception {
      Jvm r = Jvm.run(tmp.getRoot(), 60, "com.ellanix.ImageMatch.FeaturePointFinder", "nosuch.cin");
      // The output is exactly that one line.
      assertEquals("Error in Cineon loading\n", r.out);
      assertFalse(new File(tmp.getRoot(), "nosuch.cin").exists());
   }

   @Test
   public void withoutAMaskEveryPointOfARegionOffTheOriginIsSearched() {
      // 40x40 at column 20, row 0: points every 5 pixels, 8 x 8 of them
      BasicPixelProviderShort b = new BasicPixelProviderShort(20, 0, 40, 40);
      for (int y = 0; y < 40; y++)
         for (int x = 20; x < 60; x++) b.setPixel(x, y, (short)((x * 37 + y * 91) % 1024));
      // All 64 = 8x8 sample points come back; none is lost to the column offset 20.
      assertEquals(64, new FeaturePointFinder(b, 5, null).getBestFeatures(0.9f).length);
   }

   @Test
   public void aCroppedFramesCopyKeepsItsPlace() {
      java.awt.image.BufferedImage bi = new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_ARGB);
      for (int y = 0; y < 64; y++)
         for (int x = 0; x < 64; x++) bi.setRGB(x, y, 0xff000000 | (4 * x) << 8 | y);
      RGBImageMatchData imd = new RGBImageMatchData(bi);
      // The region starts at (10,20) and is 30x30; pixels keep their full-frame coordinates.
      imd.cropTo(new com.ellanix.RectangularImageRegion(10, 20, 30, 30));
      ImageMatchData copy = (ImageMatchData) imd.clone();
      assertTrue(copy.equals(imd));
      assertEquals(imd.getPixel(35, 45), copy.getPixel(35, 45), 0f);
      // 140 = 4*35 is the green value at x = 35, read on a 0..1 scale.
      assertEquals(140 / 255f, copy.getPixel(35, 45), 1e-6);
   }

   @Test
   public void featureMapRunsFromTheWeakestToTheStrongestPointOnALogScale() {
      // frames are matched as 0..1, so every eigenvalue is below 1; the first row and column are 0
      Matrix lambda = new Matrix(new double[][] { { 0, 0.001 }, { 0.01, 0.1 } });
      // A log scale from the smallest non-zero value 0.001 to the largest 0.1 puts 0.01 halfway,
      // at 511 of 1023. 0 maps to 0.
      BasicPixelProviderShort map = FeaturePointFinder.matrix2BPPS(lambda, 0, 0);
      assertEquals(0, map.getPixel(0, 0));
      assertEquals(0, map.getPixel(0, 1));
      assertEquals(511, map.getPixel(1, 0));
      assertEquals(1023, map.getPixel(1, 1));
   }
}
