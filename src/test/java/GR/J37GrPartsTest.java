/*
 * Exercises GR drawing, geometry, file-output, image-conversion, pixel-provider, filtering and
 * spline routines through their public calls, checking the pixel values that rd reads back. Most
 * tests start from plane, a GR_2 cleared to 0, draw with one routine, and then compare every pixel
 * or chosen pixels with values worked out by hand. The helper inside gives a signed distance to a
 * polygon's edges, so the Gouraud test can skip pixels lying on an edge and check the rest. square
 * builds the six-value vertices that the z-buffer test feeds to the scanner, and the file tests
 * write into a JUnit temporary folder.
 */
package GR;

import static org.junit.Assert.*;

import com.ellanix.BasicPixelProviderShort;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import javax.imageio.ImageIO;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** J37: GR library parts that no program calls, through their public calls. */
public class J37GrPartsTest {
   /**
    * Gives each test a fresh folder for its .pgm and .jpg files, which JUnit deletes afterwards.
    */
   @Rule public TemporaryFolder tmp = new TemporaryFolder();

   /**
    * Clearing to 0 means any nonzero pixel a test reads was written by the routine under test.
    */
   static GR_2 plane(int xres, int yres) {
      GR_2 g = new GR_2("t", xres, yres, -1);
      GR_2.clr(g, (short)0);
      return g;
   }

   /** signed distance of (x,y) inside a clockwise (screen) polygon: >0 inside */
   static double inside(float[][] v, double x, double y) {
      // Starts far above any distance on these small planes, so the result is the distance to the
      // nearest edge line, and it turns negative once the point lies outside any edge.
      double d = 1e9;
      for (int i = 0; i < v.length; i++) {
         // The modulo wraps the last vertex back to the first, which closes the polygon.
         float[] a = v[i], b = v[(i + 1) % v.length];
         double dx = b[0] - a[0], dy = b[1] - a[1];
         // The cross product of the edge with the point offset, divided by the edge length, gives
         // the perpendicular distance; the minus makes it positive inside for vertices listed
         // clockwise on screen, where y grows downward. Example: for edge (0,0)->(4,0) and point
         // (1,3), -(1*0 - 3*4)/4 = 3.
         d = Math.min(d, -((x - a[0]) * dy - (y - a[1]) * dx) / Math.hypot(dx, dy));
      }
      return d;
   }

   @Test
   public void gouraudTriangleFillsExactlyInsideItsEdges() {
      GR_2 g = plane(20, 20);
      // The vertex colours rise by 1000 from one vertex to the next, so the interpolated colour
      // changes across every pixel.
      float[][] v = {{2.5f, 2.5f, 1000}, {17.5f, 5.5f, 2000}, {5.5f, 16.5f, 3000}};
      new GRcvp(g).scan(3, 3, v, new GRcvpFillCB(new GR_2[]{g}), true);
      int filled = 0;
      for (int y = 0; y < 20; y++)
         for (int x = 0; x < 20; x++) {
            double d = inside(v, x, y);
            int p = g.rd(x, y);
            // Pixels within 0.01 of an edge are skipped, because rounding may put them on either
            // side. Inside pixels must match the plane within 2, and outside pixels must stay 0.
            if (d > 0.01) {
               filled++;
               // colour is the plane through the three vertex colours
               double c = 1000 + 1000 * ((x - 2.5) * 14 - (y - 2.5) * 3) / 201.0
                  + 2000 * ((y - 2.5) * 15 - (x - 2.5) * 3) / 201.0;
               // c is 1000, plus 1000 times the second vertex's weight, plus 2000 times the
               // third's. 201 is the cross product of the edge vectors (15,3) and (3,14), so at
               // (17.5,5.5) the weights are 1 and 0 and c = 2000.
               assertEquals("(" + x + "," + y + ")", c, p, 2);
            } else if (d < -0.01) assertEquals("(" + x + "," + y + ")", 0, p);
         }
      // The triangle covers about 100 pixels, so this rejects a scan that draws almost nothing and
      // passes the per-pixel checks trivially.
      assertTrue(filled > 80);
   }

   @Test
   public void zBufferKeepsTheNearestFace() {
      GR_2 g = plane(20, 20);
      float[][] zb = new float[20][20];
      // Depth starts at 1e9, so the first face drawn at a pixel is nearer than the stored depth
      // and gets written.
      for (float[] r : zb) java.util.Arrays.fill(r, 1e9f);
      GRcvpFillCB cb = new GRcvpFillCB(new GR_2[]{g}, zb);
      // vertices x,y,r,g,b,z: colour from g, depth from z
      new GRcvp(g).scan(4, 6, square(5, 14, 3000, 1), cb, true);
      // This square has depth 9, worse than the first square's 1, so it keeps 1000 only where the
      // first square did not reach, such as (2,2) and (15,15).
      new GRcvp(g).scan(4, 6, square(0, 19, 1000, 9), cb, true);
      // With depth 0, the smallest of the three, this square replaces the first square's 3000
      // around (9,9), although it is drawn last.
      new GRcvp(g).scan(4, 6, square(8, 10, 2000, 0), cb, true);
      assertEquals(1000, g.rd(2, 2));
      assertEquals(3000, g.rd(6, 13));
      assertEquals(2000, g.rd(9, 9));
      assertEquals(1000, g.rd(15, 15));
   }

   /**
    * Gives the corners (lo,lo), (hi,lo), (hi,hi), (lo,hi) in clockwise screen order, with colour c
    * at index 3 and depth z at index 5.
    */
   static float[][] square(float lo, float hi, float c, float z) {
      return new float[][]{{lo, lo, 0, c, 0, z}, {hi, lo, 0, c, 0, z}, {hi, hi, 0, c, 0, z}, {lo, hi, 0, c, 0, z}};
   }

   @Test
   public void antiAliasedThickLineCoversItsWidthWithSoftEnds() {
      GR_2 g = plane(24, 16);
      new GRaaline(g).linedrawa(3, 8, 20, 8, 3, 4000, 5);
      for (int y = 0; y < 16; y++)
         for (int x = 0; x < 24; x++) {
            int p = g.rd(x, y);
            // Rows 7..9 away from the ends must be solid, and nothing may be drawn beyond rows
            // 6..10 or columns 2..21. The pixels in between go unchecked, since the soft edge may
            // touch them.
            if (y >= 7 && y <= 9 && x >= 4 && x <= 19) assertEquals(4000, p);
            else if (y < 6 || y > 10 || x < 2 || x > 21) assertEquals(0, p);
         }
      for (int x : new int[]{3, 20}) {   // ends half covered: partly blended
         // A sum strictly between 0 and three full pixels shows the end is blended, neither
         // missing nor solid.
         int end = g.rd(x, 7) + g.rd(x, 8) + g.rd(x, 9);
         assertTrue(end > 0 && end < 3 * 4000);
      }
   }

   @Test
   public void g2PointInPolyAndBoxes() {
      float[][] sq = {{0, 0}, {4, 0}, {4, 4}, {0, 4}};
      // (1,3) lies inside the 4x4 square, (5,2) lies to its right, and (2,-0.1) lies just above
      // its top edge.
      assertTrue(G2.pointInPoly(4, sq, new float[]{1, 3}));
      assertFalse(G2.pointInPoly(4, sq, new float[]{5, 2}));
      assertFalse(G2.pointInPoly(4, sq, new float[]{2, -0.1f}));
      G2.ibbox b = new G2.ibbox();
      assertTrue(b.isEmpty());
      b.extendBy(-3, 5);
      b.extendBy(12, 2);
      // The two points stretch the empty box to x -3..12 and y 2..5.
      assertEquals("bbox[-3..12, 2..5]", b.toString());
      b.clipToGR(plane(10, 4));
      // A 10x4 plane clips x to 0..9 and y to 0..3, the last pixel on each axis, so the bounds are
      // inclusive; the next line confirms (9,3) is in and (9,4) is out.
      assertEquals("bbox[0..9, 2..3]", b.toString());
      assertTrue(b.isInside(9, 3) && !b.isInside(9, 4));
      G2.bbox f = new G2.bbox();
      f.extendBy(1.5f, -2);
      f.extendBy(new G2.bbox(0, 1, 0, 3));
      // The two extends give x 0..1.5 and y -2..3. Clipping lifts the y floor to -1, and the upper
      // limit of 10 lies beyond both maxima.
      f.clipTo(0, -1, 10, 10);
      assertEquals("bbox[0.0..1.5, -1.0..3.0]", f.toString());
   }

   @Test
   public void makeNamesComponentsRgbaThenNumbers() {
      // Of the five components asked for, the first four are named r, g, b, a and the fifth by its
      // index.
      gr[] c = new GR_2().make("pic", 6, 4, 5);
      String names = "";
      for (gr g : c) names += g.name() + " ";
      assertEquals("pic.r pic.g pic.b pic.a pic.4 ", names);
      assertEquals(6, c[4].xres());
      assertEquals(GR_2.DTMAX, c[1].rd(3, 3));   // a fresh buffer holds its diagonal
      assertEquals(0, c[1].rd(4, 3));
   }

   @Test
   public void ppmsvWritesA255Pgm() throws Exception {
      GR_2 g = plane(3, 2);
      // On the 8-bit .pgm scale, 4095 becomes 255 and 2048 (127.5 exactly) becomes 128, so the
      // writer rounds.
      g.wr(0, 0, 4095);
      g.wr(2, 1, 2048);
      File f = new File(tmp.getRoot(), "g.pgm");
      GR_2.ppmsv(new GR_2[]{g}, 1, f.getPath());
      byte[] b = Files.readAllBytes(f.toPath());
      String head = "P5\n# GRjava pgm\n3 2\n255\n";
      assertEquals(head, new String(b, 0, head.length(), "US-ASCII"));
      // The file holds one byte for each of the 3x2 pixels after the header, with no row padding.
      assertEquals(head.length() + 6, b.length);
      assertEquals(255, b[head.length()] & 0xff);
      // Byte 5 is pixel (2,1), the last one, so rows are stored top to bottom with x varying
      // fastest.
      assertEquals(128, b[head.length() + 5] & 0xff);
   }

   @Test
   public void jpgsvSavesTheDisplayBufferAsJpeg() throws Exception {
      GR_2 g = plane(40, 30);
      for (int y = 0; y < 30; y++) for (int x = 0; x < 40; x++) g.wr(x, y, x < 20 ? 3500 : 500);
      GRDisp d = new GRDisp(40, 30);
      // flush copies the plane into the display buffer that jpgsv then saves.
      GR_2.flush(g, d);
      File f = new File(tmp.getRoot(), "g.jpg");
      GR_2.jpgsv(d, f.getPath());
      BufferedImage bi = ImageIO.read(f);
      assertEquals(40, bi.getWidth());
      assertEquals(30, bi.getHeight());
      // 3500 and 500 scaled to 8 bits are about 217.9 and 31.1. The margin of 4 absorbs JPEG loss,
      // and the sample points sit well away from the edge at x = 20.
      assertEquals(217, bi.getRGB(5, 15) & 0xff, 4);
      assertEquals(31, bi.getRGB(35, 15) & 0xff, 4);
   }

   @Test
   public void image2grThenToImageKeepThePixels() {
      GRDisp d = new GRDisp(30, 20);
      // Each pixel gets green (i*7) mod 256 with full alpha, so neighbouring pixels differ and a
      // shifted copy would be caught.
      for (int i = 0; i < d._pixels.length; i++) { int v = (i * 7) & 0xff; d._pixels[i] = 0xff000000 | (v << 8); }
      Image img = d.toImage();
      GR_2 g = plane(30, 20);
      GRDisp.Image2GR(img, new GR_2[]{g});
      GRDisp back = new GRDisp(30, 20);
      GR_2.flush(g, back);
      // A margin of 1 covers rounding on the way from 8 bits into the plane's 12-bit range and
      // back.
      for (int i = 0; i < d._pixels.length; i++)
         assertEquals(i + "", (d._pixels[i] >> 8) & 0xff, back._pixels[i] & 0xff, 1);
      // a buffer smaller than the image takes its top-left corner
      GR_2 s = plane(12, 5);
      GRDisp.Image2GR(img, new GR_2[]{s});
      assertEquals(g.rd(11, 4), s.rd(11, 4));
      assertEquals(g.rd(3, 2), s.rd(3, 2));
   }

   @Test
   public void guBoxIsClosedSoFillStaysInside() {
      GR_2 g = plane(24, 16);
      GRU.box(g, 10, 8, 4000, 4);
      // This is a flood fill from the centre: any gap in the outline would let 1000 leak out and
      // break the 0 expected outside.
      GRU.fill(g, 10, 8, (short)1000);
      for (int y = 0; y < 16; y++)
         for (int x = 0; x < 24; x++) {
            // Chebyshev distance from the centre: 4 is the outline, and anything less is the
            // filled interior.
            int in = Math.max(Math.abs(x - 10), Math.abs(y - 8));
            assertEquals("(" + x + "," + y + ")", in < 4 ? 1000 : in == 4 ? 4000 : 0, g.rd(x, y));
         }
      GR_2 c = plane(10, 10);
      GRU.cursor(c, 4, 4, 2000, 2);
      int n = 0;
      for (int y = 0; y < 10; y++) for (int x = 0; x < 10; x++) if (c.rd(x, y) != 0) n++;
      assertEquals(9, n);   // a cross reaching size pixels each way
      assertTrue(c.rd(2, 4) == 2000 && c.rd(6, 4) == 2000 && c.rd(4, 2) == 2000 && c.rd(4, 6) == 2000);
   }

   @Test
   public void grImagePlanesShareTheArgbInts() {
      gr[] c = new grImage("x", new int[1], 1, 1, 0, 0).make("q", 4, 3, 4);
      c[0].wr(1, 1, 4095);
      c[2].setblk(0, 0, 3, 2, (short)2048);
      // The margins allow for passing through an 8-bit ARGB int: 4095 comes back within 1 and 2048
      // within one 8-bit step of 16.
      assertEquals(4095, c[0].rd(1, 1), 1);
      // The components share one int per pixel, yet writing component 0 leaves component 1 at 0,
      // so each keeps its own bits.
      assertEquals(0, c[1].rd(1, 1));
      assertEquals(2048, c[2].rd(1, 1), 16);
      grImage.store st = new grImage.store("s", new int[]{0xff102030, 0xff405060}, 2, 1);
      // 0x30 is the lowest byte of 0xff102030, so component 2 reads the lowest 8 bits, scaled to
      // 0..4095.
      assertEquals((int)(0x30 * 4095f / 255f), st.getComponent(2).rd(0, 0));
      st.getComponent(0).wr(1, 0, 0);
      // rebuild writes the changed component back into the ARGB ints. The expected value shows
      // component 0's byte (0x40) of the second pixel cleared.
      st.rebuild();
      assertEquals(0xff005060, IF.imageUtil.getPixels(st.getImage())[1]);
      grImage.store fromImg = new grImage.store("i", st.getImage());
      // Building a store from the image splits it again, and component 1 of the second pixel comes
      // from its 0x50 byte.
      assertEquals(0x50 * 4095 / 255, fromImg.getComponent(1).rd(1, 0), 1);
   }

   @Test
   public void grBPPShortMapsGrRangeToTheProvidersRange() {
      BasicPixelProviderShort bpp = new BasicPixelProviderShort(0, 0, 6, 4);
      grBPPShort g = new grBPPShort(bpp, "b");
      g.wr(2, 1, 4095);
      // 4095 on the gr side maps to 1023 on the provider side, and rd maps it back to 4095.
      assertEquals(1023, bpp.getPixel(2, 1));
      assertEquals(4095, g.rd(2, 1));
      bpp.setPixel(5, 3, (short)512);
      short[] row = g.allocrow();
      // Reads row 3 from x 0 to 5 into a row buffer sized by allocrow.
      g.rdblk(0, 3, 5, 3, row);
      // 512 is half the provider's 1023, which reads back as about 2049.5, within the margin of 2.
      assertEquals(2048, row[5], 2);
      assertEquals(1023, grBPPShort.getbpp(g).getPixel(2, 1), 1);
   }

   @Test
   public void derivativesOfARampAndAParabola() {
      grf I = new grFloat("I", 12, 10), Ix = new grFloat("Ix", 12, 10), Iy = new grFloat("Iy", 12, 10);
      // For I = 3x + 5y², the x derivative is 3 everywhere, and central differences of 5y² give
      // exactly 10y.
      for (int y = 0; y < 10; y++) for (int x = 0; x < 12; x++) I.wr(x, y, 3 * x + 5 * y * y);
      grfDerivatives.Ix(new grf[]{I}, new grf[]{Ix});
      grfDerivatives.Iy(new grf[]{I}, new grf[]{Iy});
      for (int y = 0; y < 10; y++)
         for (int x = 0; x < 12; x++) {
            assertEquals(3f, Ix.rd(x, y), 0f);
            float dy = y == 0 ? 5 : y == 9 ? 85 : 10 * y;   // one-sided at top and bottom
            // At y 0 the forward step gives 5·1 − 0 = 5; at y 9 the backward step gives 405 − 320
            // = 85.
            assertEquals(dy, Iy.rd(x, y), 0f);
         }
   }

   @Test
   public void separableFilterAlongEachAxis() {
      grf[] in = new grf[3];
      for (int z = 0; z < 3; z++) {
         in[z] = new grFloat("f" + z, 5, 4);
         // Steps of one pixel along x, y and z change the value by 1, 10 and 100.
         for (int y = 0; y < 4; y++) for (int x = 0; x < 5; x++) in[z].wr(x, y, x + 10 * y + 100 * z);
      }
      // Each pair is an inclusive low..high range on x, y and z, covering the whole 5x4x3 input.
      int[][] all = {{0, 4}, {0, 3}, {0, 2}};
      double[] diff = {1, 0, -1};
      // The taps 1, 0, −1 take f(x−1) − f(x+1). In slice 1 at (2,2) that is 121 − 123 = −2; along
      // y it is −20, and along z it is −200.
      assertEquals(-2f, grfFilterSep3D.filterSep3DX(in, all, diff)[1].rd(2, 2), 1e-4f);
      assertEquals(-121f, grfFilterSep3D.filterSep3DX(in, all, diff)[1].rd(0, 2), 1e-4f); // edge: missing taps left out
      assertEquals(-20f, grfFilterSep3D.filterSep3DY(in, all, diff)[1].rd(2, 2), 1e-4f);
      assertEquals(-200f, grfFilterSep3D.filterSep3DZ(in, all, diff)[1].rd(2, 2), 1e-4f);
      // The ranges x 1..3, y 1..2 and z 1..1 shrink the output to one 3x2 slice. The all-ones taps
      // add the three z neighbours.
      grf[] part = grfFilterSep3D.filterSep3DZ(in, new int[][]{{1, 3}, {1, 2}, {1, 1}}, new double[]{1, 1, 1});
      assertEquals(1, part.length);
      assertEquals(3, part[0].xres());
      assertEquals(2, part[0].yres());
      // Output (1,1) is input (2,2), so it adds 22, 122 and 222 from slices 0..2, giving 366.
      assertEquals(3 * (2 + 20) + 300, part[0].rd(1, 1), 1e-3f);
   }

   @Test
   public void bsplineGlobalEvalFollowsLinearControlPoints() {
      // 7x6 control points on a plane: a cubic B-spline reproduces it, shifted by one point
      float[][][] cvs = new float[7][6][3];
      // Control points (i, j, 2i+j) lie on one plane, which the spline must reproduce.
      for (int i = 0; i < 7; i++) for (int j = 0; j < 6; j++) cvs[i][j] = new float[]{i, j, 2 * i + j};
      float[] xyz = new float[3];
      for (float gu : new float[]{0f, 0.3f, 0.7f, 0.95f}) {
         // Seven points give four cubic spans in u and six give three in v, so x runs 1..5 as
         // 1+4gu and y is 1+3·0.6. z follows the plane 2x+y.
         Bspline2D.globalEval(cvs, false, false, gu, 0.6f, xyz);
         assertEquals(1 + 4 * gu, xyz[0], 1e-4f);
         assertEquals(1 + 3 * 0.6f, xyz[1], 1e-4f);
         assertEquals(2 * xyz[0] + xyz[1], xyz[2], 1e-4f);
      }
   }
}
