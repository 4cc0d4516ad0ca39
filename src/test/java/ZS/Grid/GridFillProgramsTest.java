package ZS.Grid;

import static org.junit.Assert.*;

import GR.gr;
import GR.grUtil;
import java.io.*;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import testutil.Jvm;

/**
 * J1-J9: each grid-fill program, started as a user starts it on a small 8-bit ramp picture
 * with a hole of zero pixels, writes a picture whose hole holds values within the range of
 * the pixels around the hole.
 */
public class GridFillProgramsTest {
   @Rule public TemporaryFolder tmp = new TemporaryFolder();

   /**
    * The hole's lower bounds are inclusive and its upper bounds exclusive.
    */
   static final int W = 24, H = 20, X0 = 8, X1 = 16, Y0 = 6, Y1 = 14;   // hole [X0,X1) x [Y0,Y1)

   File writeHolePicture() throws IOException {
      File f = tmp.newFile("in.pnm");
      try (OutputStream o = new FileOutputStream(f)) {
         o.write(("P5\n" + W + " " + H + "\n255\n").getBytes("US-ASCII"));
         for (int y = 0; y < H; y++)
            for (int x = 0; x < W; x++)
               o.write(x >= X0 && x < X1 && y >= Y0 && y < Y1 ? 0 : 40 + 4*x + 3*y);
      }
      return f;
   }

   static boolean inHole(int x, int y) { return x >= X0 && x < X1 && y >= Y0 && y < Y1; }

   /** runs cls in on out.pnm with args; checks the output and the filled hole; returns what it printed */
   String fill(String cls, String... args) throws Exception {
      File dir = tmp.getRoot();
      // TemporaryFolder.newFile refuses an existing name, so a test can call this only once.
      writeHolePicture();
      String[] all = new String[args.length + 2];
      all[0] = "in.pnm"; all[1] = "out.pnm";
      System.arraycopy(args, 0, all, 2, args.length);
      // The input and output names come first, then the program's own arguments.
      Jvm r = Jvm.run(dir, 60, cls, all);
      assertEquals(r.out, 0, r.exit);
      File out = new File(dir, "out.pnm");
      assertTrue(r.out, out.isFile());
      gr g = grUtil.loadByExt(out.getPath())[0];
      assertEquals(W, g.xres());
      assertEquals(H, g.yres());
      int rmin = Integer.MAX_VALUE, rmax = Integer.MIN_VALUE, hmin = rmin, hmax = rmax;
      // This scans the hole plus a one-pixel border around it.
      for (int y = Y0-1; y <= Y1; y++)
         for (int x = X0-1; x <= X1; x++) {
            int v = g.rd(x, y);
            if (inHole(x, y)) { hmin = Math.min(hmin, v); hmax = Math.max(hmax, v); }
            else { rmin = Math.min(rmin, v); rmax = Math.max(rmax, v); }
         }
      String range = "hole " + hmin + ".." + hmax + ", around it " + rmin + ".." + rmax;
      // In the input the border spans 83..146, only 63 steps, so this holds only if the output is
      // on a wider scale than the 8-bit input.
      assertTrue(range, rmax - rmin > 1000);          // the ramp is still there around the hole
      assertTrue(range, hmin >= rmin && hmax <= rmax);
      // The hole must not be filled flat.
      assertTrue(range, hmax - hmin > 500);           // and carries on through it
      return r.out;
   }

   void fltWritten() { assertTrue(new File(tmp.getRoot(), "out.pnm.flt").isFile()); }

   /** the first and last rows are data too: the ramp carries on through them */
   @Test public void poissonMultigrid() throws Exception {
      fill("ZS.Grid.PoissonMultigrid", "1");
      gr g = grUtil.loadByExt(new File(tmp.getRoot(), "out.pnm").getPath())[0];
      // Along the top and bottom rows, values rise strictly from left to right.
      for (int y : new int[] { 0, H-1 })
         for (int x = 0; x < W-1; x++) assertTrue(x + "," + y, g.rd(x, y) < g.rd(x+1, y));
   }

   /** J2: one LinearMultiGrid fills grids of other sizes in turn; a grid pinned to 7 at two points fills toward 7 */
   @Test public void linearMultiGridTakesGridsOfOtherSizes() {
      LinearMultiGrid lmg = new LinearMultiGrid(new PoissonOp(), 5, 50, 10, 10);
      for (int[] s : new int[][] { {16, 16}, {16, 32}, {32, 32} }) {
         // s[1] is the width and s[0] the height, so {16, 32} gives a grid that is not square.
         GR.grFloatArr d = new GR.grFloatArr("d", s[1], s[0]), u = new GR.grFloatArr("u", s[1], s[0]);
         // -100 marks unknown cells; interp is given the same value.
         d.setblk(0, 0, s[1]-1, s[0]-1, -100f);
         d.wr(2, 2, 7f);
         d.wr(s[1]-3, s[0]-3, 7f);
         lmg.interp(d, u, -100f);
         float v = u.rd(s[1]/2, s[0]/2);
         // The centre lies between the two pinned 7s and may not overshoot them.
         assertTrue(s[0] + "x" + s[1] + ": " + v, v > 5 && v <= 7);
      }
   }

   @Test public void poissonOp() throws Exception { fill("ZS.Grid.PoissonOp", "10"); fltWritten(); }

   @Test public void thinPlateOp() throws Exception { fill("ZS.Grid.ThinPlateOp", "10"); fltWritten(); }

   @Test public void thinPlateRelax() throws Exception { fill("ZS.Grid.ThinPlateRelax", "500", "2"); fltWritten(); }

   @Test public void zMembraneGS() throws Exception { fill("ZS.Grid.ZMembraneGS", "300"); fltWritten(); }

   @Test public void zsMembraneGS() throws Exception { fill("ZS.Grid.ZSMembraneGS", "300", "0.5"); fltWritten(); }

   /** the SOR starts from the RBF guess (RbfScatterInterp), not the hold-value fallback */
   @Test public void membrane() throws Exception {
      String out = fill("ZS.Grid.Membrane", "20", "0.5");
      assertTrue(out, out.contains("DenseGrid initial guess found") && out.contains("...initialGuess done."));
      fltWritten();
   }

   /** the smoothing argument reaches the thin-plate relaxation */
   @Test public void pyrRelax() throws Exception {
      String out = fill("ZS.Grid.PyrRelax", "50", "1.5");
      assertTrue(out, out.contains("E_L=1.5"));
      fltWritten();
   }

   @Test public void sparseUtil() throws Exception { fill("ZS.Grid.SparseUtil"); fltWritten(); }

   /** too few arguments: the usage line and no output, both for the gnu.Args programs and SparseUtil's own check */
   @Test public void tooFewArgumentsGiveTheUsageAndNoOutput() throws Exception {
      File dir = tmp.getRoot();
      writeHolePicture();
      Jvm r = Jvm.run(dir, 30, "ZS.Grid.ZSMembraneGS", "in.pnm", "out.pnm", "100");
      assertNotEquals(0, r.exit);
      assertTrue(r.out, r.out.contains("usage: <inpic.pnm> <outpic.pnm> <iterations> <smoothing lambda>"));
      r = Jvm.run(dir, 30, "ZS.Grid.SparseUtil", "in.pnm");
      assertTrue(r.out, r.out.contains("interpPic inpic outpic"));
      // Only in.pnm is left, so neither program created an output file.
      assertArrayEquals(new String[] { "in.pnm" }, dir.list());
   }
}
