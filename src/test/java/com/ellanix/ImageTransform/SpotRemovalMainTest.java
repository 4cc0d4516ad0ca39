/*
 * Tests the two spot-removal programs by running each in a child JVM inside a temporary folder,
 * then checking its exit code and exact printed output; one test instead builds a SpotRemoval
 * directly to check the transform sequence it tracks. The helpers cineonFrames and pictures write
 * the inputs into that folder, so each test calls the ones it needs before any run.
 */
package com.ellanix.ImageTransform;

import static org.junit.Assert.*;

import com.ellanix.CineonFrames;
import java.awt.image.BufferedImage;
import java.io.*;
import java.util.Random;
import javax.imageio.ImageIO;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import testutil.Jvm;

/** J46: CineonSpotRemoval and SpotRemoval parse their options and load the frames, artwork and masks named. */
public class SpotRemovalMainTest {
   /**
    * A fresh folder for each test, so the inputs one test writes never reach another.
    */
   @Rule public TemporaryFolder tmp = new TemporaryFolder();
   static final String CSR = "com.ellanix.ImageTransform.CineonSpotRemoval", SR = "com.ellanix.ImageTransform.SpotRemoval";

   /**
    * Writes two source frames and an artwork as 32x32 Cineon ramps of 30*x, plus a mask whose only
    * nonzero pixels form a 4x4 block at (12,10).
    */
   void cineonFrames() throws Exception {
      File d = tmp.getRoot();
      for (String n : new String[] { "s.0001.cin", "s.0002.cin", "art.cin" })
         CineonFrames.write(new File(d, n), 0, 0, 32, 32, (x, y) -> 30 * x);
      // the mask: 4x4 at (12,10)
      CineonFrames.write(new File(d, "m.cin"), 0, 0, 32, 32, (x, y) -> x >= 12 && x < 16 && y >= 10 && y < 14 ? 1023 : 0);
   }

   /**
    * One 40x30 picture with a white rectangle over [10,25) x [10,20), saved under four names; the
    * last three letters of each name pick the ImageIO format.
    */
   void pictures() throws Exception {
      BufferedImage b = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
      for (int y = 10; y < 20; y++) for (int x = 10; x < 25; x++) b.setRGB(x, y, 0xffffff);
      for (String n : new String[] { "f.0001.jpg", "f.0002.jpg", "a.png", "m.png" })
         ImageIO.write(b, n.substring(n.length() - 3), new File(tmp.getRoot(), n));
   }

   @Test
   public void cineonSpotRemovalLoadsCineonMasksAndAppliesTemplateOptionsInOrder() throws Exception {
      cineonFrames();
      Jvm r = Jvm.run(tmp.getRoot(), 30, CSR, "-s", "s.0001-0002.cin", "-ai", "art.cin", "-af", "art.cin", "-mi", "m.cin", "-mf", "m.cin");
      assertEquals(r.out, 0, r.exit);
      // The -mi and -mf masks each print their origin and cropped size, in the order the options
      // appear.
      assertEquals("Mask origin at (12, 10)\nCropping mask to size: 4x4\nMask origin at (12, 10)\nCropping mask to size: 4x4\n", r.out);
      // templates: dilated by -md, cone-blurred by -bs, scaled by -msf about their centre; each option holds from where it stands
      r = Jvm.run(tmp.getRoot(), 30, CSR, "-s", "s.0001-0002.cin", "-ai", "art.cin", "-af", "art.cin",
                  "-bs", "3", "-md", "1", "-mit", "m.cin", "-msf", "2", "-mft", "m.cin");
      assertEquals(r.out, 0, r.exit);
      // Both templates keep the block's centre (14,12): the first grows 4x4 at (12,10) to 8x8 at
      // (10,8), and the second, after -msf 2, is 18x18 at (5,3), since 5+9=14 and 3+9=12.
      assertEquals("Mask origin at (10, 8)\nCropping mask to size: 8x8\nMask origin at (5, 3)\nCropping mask to size: 18x18\n", r.out);
   }

   @Test
   public void spotRemovalLoadsItsPictures() throws Exception {
      pictures();
      Jvm r = Jvm.run(tmp.getRoot(), 30, SR, "-s", "f.0001-0002.jpg", "-ai", "a.png", "-af", "a.png", "-mi", "m.png", "-mft", "m.png",
                      "-ms", "9", "-ss", "5", "-bs", "3", "-bf", "0.5", "-dc", "-t", "5", "-tt", "10");
      assertEquals(r.out, 0, r.exit);
      // Each artwork and mask prints one line, in option order; the other tuning options print
      // nothing.
      assertEquals("Loaded: a.png\nLoaded: a.png\nLoaded: m.png\nLoaded: m.png\n", r.out);
   }

   @Test
   public void withOnlyAFinalMaskTheInitialArtworkMarksWhereToTrack() throws Exception {
      pictures();
      // a blocky texture moving 2 right and 1 down a frame
      Random rnd = new Random(5);
      // Read as rows of 25 blocks of 3x3 pixels; the largest index used is 17*25+23=448, so 500
      // entries are enough.
      int[] tex = new int[500];
      for (int i = 0; i < tex.length; i++) tex[i] = 30 + rnd.nextInt(196);
      for (int f = 0; f < 3; f++) {
         BufferedImage b = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
         for (int y = 0; y < 48; y++)
            for (int x = 0; x < 64; x++) b.setRGB(x, y, tex[(y + 6 - f) / 3 * 25 + (x + 6 - 2 * f) / 3] * 0x10101);
         ImageIO.write(b, "png", new File(tmp.getRoot(), "t.000" + (f + 1) + ".png"));
      }
      String d = tmp.getRoot().getPath() + File.separator;
      SpotRemoval sr = new SpotRemoval(new String[] { "-s", d + "t.0001-0003.png", "-ai", d + "a.png", "-af", d + "a.png",
                                                      "-mf", d + "m.png", "-tt", "20", "-t", "20" });
      TransformSequence ts = sr.getTransformSequence(1, false);
      assertEquals(3, ts.getNTransforms());
      // Over two frames the point (17,15) should move 4 right and 2 down, to (21,17).
      PointFloat q = ts.getTransformFromInitial(2).transform(17, 15);
      assertEquals(21, q.x, 0.5);
      assertEquals(17, q.y, 0.5);
   }

   @Test
   public void optionsComeFromAnArgumentFileAndTheRequiredOnesMustBeThere() throws Exception {
      cineonFrames();
      pictures();
      File d = tmp.getRoot();
      // The options are split by newlines, leading spaces and a tab, so the file is tokenised on
      // any whitespace.
      try (Writer w = new FileWriter(new File(d, "csr.args"))) { w.write("-s s.0001-0002.cin\n  -ai art.cin\n-af art.cin\t-mit m.cin\n"); }
      try (Writer w = new FileWriter(new File(d, "sr.args"))) { w.write("-s f.0001-0002.jpg\n-ai a.png -af a.png\n-mit m.png\n"); }
      // An option given before -f still applies; with -bs 0 the template stays the plain 4x4
      // block.
      Jvm r = Jvm.run(d, 30, CSR, "-bs", "0", "-f", "csr.args");
      assertEquals(r.out, 0, r.exit);
      assertEquals("Mask origin at (12, 10)\nCropping mask to size: 4x4\n", r.out);
      r = Jvm.run(d, 30, SR, "-f", "sr.args");
      assertEquals(r.out, 0, r.exit);
      assertEquals("Loaded: a.png\nLoaded: a.png\nLoaded: m.png\n", r.out);

      // -af missing
      r = Jvm.run(d, 30, CSR, "-s", "s.0001-0002.cin", "-ai", "art.cin", "-mi", "m.cin");
      assertEquals(1, r.exit);
      assertTrue(r.out, r.out.contains("Must specify final artwork (\"-af file\")"));
      r = Jvm.run(d, 30, SR, "-s", "f.0001-0002.jpg", "-ai", "a.png", "-mi", "m.png");
      assertEquals(1, r.exit);
      assertTrue(r.out, r.out.contains("Must specify final artwork (\"-af file\")"));
      // no mask at all
      r = Jvm.run(d, 30, SR, "-s", "f.0001-0002.jpg", "-ai", "a.png", "-af", "a.png");
      assertEquals(1, r.exit);
      assertTrue(r.out, r.out.contains("Must specify at least one mask"));
      // a mask template needs the source frames first
      r = Jvm.run(d, 30, CSR, "-mit", "m.cin", "-s", "s.0001-0002.cin");
      assertEquals(1, r.exit);
      assertTrue(r.out, r.out.contains("Must specify source images before loading any mask templates."));
   }
}
