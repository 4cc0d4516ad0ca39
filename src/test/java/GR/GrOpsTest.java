/*
 * Runs the grOps operations on a 40x30 PPM written before each test, then checks the text they
 * print or the pictures they write. Every op except display goes through grOps(), which puts "-f"
 * after the op name and runs GR.grOps in a child JVM in the temporary folder, where the tests name
 * their files. Display runs in this JVM so that its window can be found and painted. Pictures are
 * read back as [channel][y][x].
 */
package GR;

import static GR.GrProgramsTest.*;
import static org.junit.Assert.*;

import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.File;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import testutil.Jvm;

/** J32: GR.grOps op -f files, one test an op. */
public class GrOpsTest {
   @Rule public TemporaryFolder tmp = new TemporaryFolder();

   /** red step 40|200 at x=20, one 250 red pixel at (7,5); green 100; blue a 255 triangle below the diagonal */
   File in;

   @Before
   public void picture() throws Exception {
      in = writePpm(tmp.getRoot(), "in.ppm", 40, 30, (x, y) ->
         (x == 7 && y == 5 ? 250 : x >= 20 ? 200 : 40) << 16 | 100 << 8 | (y > x ? 255 : 0));
   }

   /**
    * args[0] must be the op: ("diff", "in.ppm", "in2.ppm", "d.ppm") becomes diff -f in.ppm in2.ppm
    * d.ppm. A non-zero exit fails the test with the child's output as the message.
    */
   Jvm grOps(String... args) throws Exception {
      String[] a = new String[args.length + 1];
      a[0] = args[0]; a[1] = "-f";
      System.arraycopy(args, 1, a, 2, args.length - 1);
      Jvm r = Jvm.run(tmp.getRoot(), 60, "GR.grOps", a);
      assertEquals(r.out, 0, r.exit);
      return r;
   }

   int[][][] out(String name) throws Exception { return readPnm(new File(tmp.getRoot(), name)); }

   @Test
   public void displayShowsThePictureInAWindow() throws Exception {
      grOps.main(new String[] { "display", "-f", in.getPath() });
      JFrame f = null;
      // Keeps the last showing JFrame whose first content component is a GRJPanel.
      for (Frame w : Frame.getFrames()) if (w instanceof JFrame && w.isShowing() && ((JFrame)w).getContentPane().getComponent(0) instanceof GRJPanel) f = (JFrame)w;
      assertNotNull(f);
      GRJPanel p = (GRJPanel)f.getContentPane().getComponent(0);
      BufferedImage b = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
      // Paints on the event thread into 40x30 pixels, the picture's own size; the frame is
      // disposed only after the paint.
      SwingUtilities.invokeAndWait(() -> p.paint(b.createGraphics()));
      f.dispose();
      assertEquals(0x27, b.getRGB(2, 2) >> 16 & 0xff, 1);
      assertEquals(200, b.getRGB(30, 2) >> 16 & 0xff, 1);
      assertEquals(100, b.getRGB(30, 2) >> 8 & 0xff, 1);
      assertEquals(255, b.getRGB(2, 20) & 0xff, 1);
   }

   @Test
   public void diffWritesTheAbsoluteDifferenceAndNamesTheFiles() throws Exception {
      writePpm(tmp.getRoot(), "in2.ppm", 40, 30, (x, y) -> (x >= 20 ? 200 : 40) << 16 | 100 << 8 | (y > x ? 255 : 0));
      Jvm r = grOps("diff", "in.ppm", "in2.ppm", "d.ppm");
      // The only difference between the pictures is the speck at (7,5), 250 - 40 = 210 in red.
      assertTrue(r.out, r.out.contains("in.ppm in2.ppm max diff3 3372 at 7,5"));
      int[][][] d = out("d.ppm");
      assertEquals(210, d[0][5][7]);
      // With that pixel zeroed, every other value in all three planes must be 0.
      d[0][5][7] = 0;
      for (int c = 0; c < 3; c++) assertEquals(0, max(d[c]));
   }

   @Test
   public void infoPrintsTheSize() throws Exception {
      assertTrue(grOps("info", "in.ppm").out.contains("in.ppm40 x 30 x 3"));
   }

   @Test
   public void statsPrintsEachPlanesRange() throws Exception {
      String o = grOps("stats", "in.ppm").out;
      // (?s) lets .* cross line breaks, and the r, g and b planes must appear in that order.
      assertTrue(o, o.matches("(?s).*ppm\\.r 642 \\.\\.\\. 4014\\s.*ppm\\.g 1605 \\.\\.\\. 1605\\s.*ppm\\.b 0 \\.\\.\\. 4094\\s.*"));
   }

   @Test
   public void medianRemovesTheSpeckAndKeepsTheStep() throws Exception {
      grOps("median", "in.ppm", "m.ppm");
      int[][] m = out("m.ppm")[0];
      // The speck takes its neighbours' value of 40, while the step at x = 20 stays sharp.
      assertEquals(40, m[5][7]);
      assertEquals(40, m[15][19]);
      assertEquals(200, m[15][20]);
   }

   @Test
   public void sobelGivesTheStepAtEdgesClippedTo4095() throws Exception {
      grOps("sobel", "in.ppm", "s.ppm");
      int[][][] s = out("s.ppm");
      // Both columns beside the step get the full 200 - 40 = 160, while x = 30 and the constant
      // green plane give 0.
      assertEquals(160, s[0][15][19]);
      assertEquals(160, s[0][15][20]);
      assertEquals(0, s[0][15][30]);
      assertEquals(0, max(s[1]));
      assertEquals(255, s[2][10][10]);   // 1.06 x 4095 on the diagonal, clipped
      assertEquals(0, s[2][25][2]);
   }

   @Test
   public void ihsGivesIntensityHueAndSaturation() throws Exception {
      writePpm(tmp.getRoot(), "c.ppm", 3, 1, (x, y) -> new int[] { 0xff0000, 0x00ff00, 0x808080 }[x]);
      grOps("ihs", "c.ppm", "i.ppm");
      int[][][] p = out("i.ppm");
      // want[x][c]: intensity is the channel mean (255 / 3 = 85), hue is 0 for red and 85 for
      // green, and saturation is 255 for pure colours and 0 for grey, each within 1.
      int[][] want = { {85, 0, 255}, {85, 85, 255}, {128, 0, 0} };   // red, green, grey
      for (int x = 0; x < 3; x++)
         for (int c = 0; c < 3; c++) assertEquals(x + "," + c, want[x][c], p[c][0][x], 1);
   }

   @Test
   public void anidiffuseSmoothsTheSpeckButNotTheStep() throws Exception {
      grOps("anidiffuse", "in.ppm", "a.ppm", "3", "64");
      int[][] a = out("a.ppm")[0];
      assertTrue("" + a[5][7], a[5][7] < 150);
      assertTrue("" + a[15][19], a[15][19] < 60);
      assertTrue("" + a[15][20], a[15][20] > 180);
   }
}
