package com.ellanix.ImageTransform;

import static org.junit.Assert.*;
import static testutil.SwingDrive.*;

import com.ellanix.ImageFrame.ImageFrame;
import com.ellanix.ImageFrame.ImagePanel;
import com.ellanix.ImageFrame.ImagePoint;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Random;
import java.util.function.IntBinaryOperator;
import javax.imageio.ImageIO;
import javax.swing.*;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import testutil.Jvm;

/** J48 InterpMatch, a session up to saved overlays and a saved sequence; J49 Transformer on that sequence:
    one test of the whole session, as Transformer needs the sequence InterpMatch saves. */
public class InterpMatchSessionTest {
   @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();
   static File dir;
   static final int W = 64, H = 48;

   static String jpg(String name, IntBinaryOperator rgb) throws Exception {
      BufferedImage b = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
      for (int y = 0; y < H; y++)
         for (int x = 0; x < W; x++) b.setRGB(x, y, rgb.applyAsInt(x, y));
      File f = new File(dir, name);
      ImageIO.write(b, "jpg", f);
      return f.getPath();
   }

   /** Three frames of a blocky random texture moving 2 right and 1 down a frame; red and blue artwork;
       a white square mask on 8x8 blocks, [24,40) x [16,32). */
   static void inputs() throws Exception {
      dir = tmp.getRoot();
      // The fixed seed makes the texture, and so every tracked position below, repeatable.
      Random r = new Random(5);
      // 20 x 25 blocks of 3 pixels. The offset 6 keeps (x + 6 - sx) / 3 at 0 or more for shifts up
      // to 6, and the largest row index is (47 + 6) / 3 = 17.
      int[][] tex = new int[H / 3 + 4][W / 3 + 4];
      for (int[] row : tex) for (int i = 0; i < row.length; i++) row[i] = 30 + r.nextInt(196);
      for (int f = 0; f < 3; f++) {
         int sx = 2 * f, sy = f;
         // Multiplying by 0x10101 copies the value into red, green and blue, giving grey.
         jpg("seq.000" + (f + 1) + ".jpg", (x, y) -> tex[(y + 6 - sy) / 3][(x + 6 - sx) / 3] * 0x10101);
      }
      jpg("ai.jpg", (x, y) -> 0xff0000);
      jpg("af.jpg", (x, y) -> 0x0000ff);
      jpg("mask.jpg", (x, y) -> x >= 24 && x < 40 && y >= 16 && y < 32 ? 0xffffff : 0);
      jpg("grey.jpg", (x, y) -> 0xfafafa);
      jpg("half.jpg", (x, y) -> x < 32 ? 0xffffff : 0);
   }

   static String in(String name) { return new File(dir, name).getPath(); }

   /**
    * A shift of 16 reads red, 8 green and 0 blue.
    */
   static int px(BufferedImage b, int x, int y, int shift) { return b.getRGB(x, y) >> shift & 255; }

   static BufferedImage read(String name) throws Exception { return ImageIO.read(new File(dir, name)); }

   static void mouse(ImagePanel p, int id, int x, int y) throws Exception {
      // ImagePanel.BORDER turns image coordinates into panel ones. invokeAndWait makes the handler
      // finish before the next assertion.
      SwingUtilities.invokeAndWait(() -> p.dispatchEvent(new MouseEvent(p, id, 0, 0,
         ImagePanel.BORDER + x, ImagePanel.BORDER + y, 1, false)));
   }

   static void assertAt(InterpMatch im, int frame, int k, int x, int y) {
      ImagePoint p = (ImagePoint)im.selectedPoints[frame].elementAt(k);
      assertEquals("frame " + frame + " point " + k, x + "," + y, p.m_x + "," + p.m_y);
   }

   @Test(timeout = 150000)
   public void interpMatchTracksWarpsAndSavesThenTransformerCompositesItsSequence() throws Exception {
      inputs();
      InterpMatch im = new InterpMatch();
      im.go(new String[] { in("seq.0001-0003.jpg"), "-i", in("ai.jpg"), "-f", in("af.jpg"), "-m", in("mask.jpg") });
      try {
         JFrame orig = frame("Original Images"), editor = frame("Mask editor"), current = frame("Current mask");

         // a click on frame 1 tracks the point through frames 2 and 3; a second click removes it
         int[][] clicks = { { 20, 14 }, { 44, 14 }, { 32, 34 }, { 30, 24 } };
         for (int[] c : clicks) mouse(im.imagePanels[0], MouseEvent.MOUSE_CLICKED, c[0], c[1]);
         for (int k = 0; k < 4; k++)
            for (int j = 0; j < 3; j++) assertAt(im, j, k, clicks[k][0] + 2 * j, clicks[k][1] + j);
         // Clicking an existing point removes it, leaving 3 of the 4.
         mouse(im.imagePanels[0], MouseEvent.MOUSE_CLICKED, 30, 24);
         assertEquals(3, im.selectedPoints[2].size());

         // dragging the point in frame 2 re-tracks it from there on; drag it back again
         mouse(im.imagePanels[1], MouseEvent.MOUSE_PRESSED, 22, 15);
         mouse(im.imagePanels[1], MouseEvent.MOUSE_RELEASED, 23, 17);
         assertAt(im, 0, 0, 20, 14);
         assertAt(im, 1, 0, 23, 17);
         // Frame 3 follows the dragged point with the same +2, +1 step.
         assertAt(im, 2, 0, 25, 18);
         mouse(im.imagePanels[1], MouseEvent.MOUSE_PRESSED, 23, 17);
         mouse(im.imagePanels[1], MouseEvent.MOUSE_RELEASED, 22, 15);
         assertAt(im, 2, 0, 24, 16);

         fill("Match parameters", "19", "15");
         menu(orig, "Match parameters");
         assertEquals(19, im.mc.getMatchSize());
         assertEquals(15, im.ism.getSearchRange());

         // two points picked at random in the mask, each tracked
         fill("Automatch parameters", "2", "3", "9");
         menu(orig, "Parameters");
         assertEquals(2, im.nAutoPoints);
         assertEquals(9, im.maxError, 0);
         menu(orig, "Autoselect");
         // 4 clicks, minus 1 removed, plus 2 automatic points.
         assertEquals(5, im.selectedPoints[0].size());
         for (int k = 3; k < 5; k++) {
            ImagePoint p = (ImagePoint)im.selectedPoints[0].elementAt(k);
            assertTrue(p.m_x >= 24 && p.m_x < 40 && p.m_y >= 16 && p.m_y < 32);
            assertAt(im, 2, k, p.m_x + 4, p.m_y + 2);
         }

         // half blend: frame 1 gets a quarter of the final (blue) artwork
         fill("Blend parameters", "0.5");
         menu(orig, "Blend parameters");
         menu(orig, "Warp images");
         ImageFrame comp = (ImageFrame)frame("Composite");
         frame("Blend");
         frame("Transformed Mask");
         BufferedImage c1 = comp.getImages()[0];
         // Red stays high while blue sits near a quarter of 255, about 64.
         assertTrue(px(c1, 32, 24, 16) > 150 && px(c1, 32, 24, 0) > 40 && px(c1, 32, 24, 0) < 100);
         // a second warp replaces the pictures, the shown one stays current
         menu(comp, "Next");
         menu(orig, "Warp images");
         assertSame(comp.getImages()[1], comp.getCurrentImage());

         choose(new File(dir, "ov"));
         menu(orig, "Save overlays");
         BufferedImage ov1 = read("ov.0001.jpg"), ov3 = read("ov.0003.jpg"), a3 = read("ovAlpha.0003.jpg");
         assertTrue(px(ov1, 32, 24, 16) > px(ov1, 32, 24, 0));
         // (36, 26) is (32, 24) moved +4, +2 by frame 3.
         assertTrue(px(ov3, 36, 26, 0) > px(ov3, 36, 26, 16));
         // The mask [24,40) moved 4 right covers [28,44), so x = 25 lies outside it in frame 3.
         assertTrue(px(a3, 36, 26, 0) > 200 && px(a3, 25, 24, 0) < 50);

         choose(new File(dir, "seq.ts"));
         menu(orig, "Save sequence");
         TransformSequence ts = TransformSequence.loadFromFile(in("seq.ts"));
         assertEquals(3, ts.getNTransforms());
         PointFloat q = ts.getTransformFromInitial(2).transform(32, 24);
         assertEquals(36, q.x, 0.5);
         assertEquals(26, q.y, 0.5);

         menu(orig, "Clear points");
         for (int j = 0; j < 3; j++) assertEquals(0, im.selectedPoints[j].size());

         // three points on a line fit no transform: Warp and Save sequence report it, the session goes on
         BufferedImage shown = comp.getImages()[0];
         // Three points at y = 14 are collinear.
         for (int x = 20; x <= 40; x += 10) mouse(im.imagePanels[0], MouseEvent.MOUSE_CLICKED, x, 14);
         menu(orig, "Warp images");
         menu(orig, "Save sequence");
         // The same image object shows the failed warp left the pictures unchanged.
         assertSame(shown, comp.getImages()[0]);
         menu(orig, "Clear points");

         // mask editor: a blur of size 3 reaches one pixel past the square; invert; make it the mask
         fill("Blur parameters", "3");
         menu(editor, "Blur parameters");
         menu(editor, "Blur");
         BufferedImage e = ((ImageFrame)editor).getCurrentImage();
         // x = 23 is one pixel left of the square's edge at 24, and x = 22 is two.
         assertTrue(px(e, 23, 24, 0) > 40 && px(e, 22, 24, 0) < 10);
         menu(editor, "Invert");
         menu(editor, "Set mask");
         BufferedImage m = ((ImageFrame)current).getCurrentImage();
         assertTrue(px(m, 32, 24, 0) < 10 && px(m, 10, 10, 0) > 245);
      } finally {
         // Disposing in finally closes every window even when an assertion fails.
         for (Window w : Window.getWindows()) w.dispose();
      }

      // J49: Transformer moves the artwork along the saved sequence
      Jvm r = Jvm.run(dir, 60, "com.ellanix.ImageTransform.Transformer", "-s", "seq.0001-0003.jpg",
         "-ai", "ai.jpg", "-af", "af.jpg", "-mi", "mask.jpg", "-ts", "seq.ts", "-o", "out.0001-0003.jpg");
      assertEquals(r.out, 0, r.exit);
      BufferedImage o1 = read("out.0001.jpg"), o3 = read("out.0003.jpg"), src = read("seq.0003.jpg");
      assertTrue(px(o1, 32, 24, 16) > 200 && px(o1, 32, 24, 0) < 50);
      assertTrue(px(o3, 36, 26, 0) > 200 && px(o3, 36, 26, 16) < 50);
      // Outside the mask the output keeps the source; 12 allows for JPEG loss.
      assertEquals(px(src, 5, 5, 8), px(o3, 5, 5, 8), 12);
      assertTrue(px(read("outOverlay.0003.jpg"), 36, 26, 0) > 200);
      assertTrue(px(read("outAlpha.0003.jpg"), 25, 24, 0) < 50);
      // At x = 25 the pixel is inside the unmoved mask in frame 1 but outside the moved one in
      // frame 3.
      assertTrue(px(read("outAlpha.0001.jpg"), 25, 24, 0) > 200);

      // -dc with blend factor 0 lifts the half-blend back to the grey artwork's level: the bright side stops at white
      r = Jvm.run(dir, 60, "com.ellanix.ImageTransform.Transformer", "-s", "seq.0001-0003.jpg", "-ai", "grey.jpg", "-af", "half.jpg",
         "-mi", "mask.jpg", "-ts", "seq.ts", "-o", "dc.0001-0003.jpg", "-dc", "-bf", "0");
      assertEquals(r.out, 0, r.exit);
      // half.jpg is white at x = 25, so the corrected value must end near 255.
      assertTrue(px(read("dc.0001.jpg"), 25, 24, 8) > 245);
   }

   @Test
   public void findTransformOfAShiftedShapeIsTheShiftAlone() throws Exception {
      // The same triangle is shifted by (4, 3), so only the offset should differ.
      int[][] from = new int[40][40], to = new int[40][40];
      for (int y = 0; y < 12; y++)
         for (int x = 0; x < 20 - y; x++) { from[10 + y][8 + x] = 200; to[13 + y][12 + x] = 200; }
      double[][] m = InterpMatch.findTransform(from, to, 40, 40, 40, 20, 20, 20, 20).getM();
      assertArrayEquals(new double[] { 1, 0, 0, 1 }, new double[] { m[0][0], m[0][1], m[1][0], m[1][1] }, 1e-6);
   }

   @Test(timeout = 20000)
   public void transformerFailsOnAPictureThatCannotBeLoaded() throws Exception {
      try {
         Transformer.loadBufferedImage(new File(tmp.getRoot(), "nosuch.jpg").getPath());
         fail("loaded a missing picture");
      } catch (Exception e) {
         // The message must name the file that failed to load.
         assertTrue(e.getMessage(), e.getMessage().contains("nosuch.jpg"));
      }
   }
}
