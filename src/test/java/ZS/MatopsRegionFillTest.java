/*
 * Builds one 33x33 three-channel picture with a rectangular hole and fills it through five matops
 * routines. These cover float arrays, float channels and short channels, using matrix, MultiGrid
 * and PoissonMultigrid solvers. The matrix fill is the reference: each other fill must match it
 * inside the hole within its own tolerance and leave the rest of the picture alone. Standard
 * output is swapped during the fills, and a dump file the fill writes is removed only if the test
 * created it. A second test checks how blkproc tiles a 5x3 grid and pads its edge blocks.
 */
package ZS;

import static org.junit.Assert.*;

import GR.*;
import ZS.Grid.PoissonMultigrid;
import java.io.*;
import org.junit.Test;

/** J13: the region-fill library of matops, and PoissonMultigrid.verifyMG against ZS.Grid.MultiGrid. */
public class MatopsRegionFillTest {
   static final int N = 33, X0 = 8, X1 = 19, Y0 = 11, Y1 = 20;   // 2^5+1 a side; hole [X0,X1) x [Y0,Y1)

   static boolean inHole(int x, int y) { return x >= X0 && x < X1 && y >= Y0 && y < Y1; }

   static float picture(int c, int x, int y) {
      // Outside the hole the values stay between about 700 and 2620, since 1500 ± 800 plus 10x
      // with x up to 32; each channel c shifts the phase of the sine.
      return inHole(x, y) ? 0 : 1500 + 800*(float)(Math.sin(0.13*x + c)*Math.cos(0.09*y)) + 10*x;
   }

   /** roifill (PoissonMultigrid), _roifill (MultiGrid) and the LaplaceFill ones fill the hole alike and keep the rest */
   @Test
   public void fillsAgreeInsideTheRegionAndKeepTheRest() throws Exception {
      // The same picture is stored three ways: as float channels, as short channels holding
      // rounded values, and as plain float arrays; the mask marks hole pixels with 4095.
      grf[] img = grFloat.makechannels("img", N, N, 3);
      gr[] simg = new gr[3];
      float[][][] arr = new float[3][N][N];
      grf mask = new grFloat("mask", N, N);
      gr smask = new grShort("mask", N, N);
      for (int c = 0; c < 3; c++) {
         simg[c] = new grShort("s", N, N);
         for (int y = 0; y < N; y++)
            for (int x = 0; x < N; x++) {
               float v = picture(c, x, y);
               img[c].wr(x, y, v);
               simg[c].wr(x, y, Math.round(v));
               arr[c][y][x] = v;
               mask.wr(x, y, inHole(x, y) ? 4095f : 0f);
               smask.wr(x, y, inHole(x, y) ? 4095 : 0);
            }
      }
      File dump = new File("_tmp_laplace_m.dat");   // LaplaceFill writes its solution here
      // The file is deleted afterwards only if it did not already exist, so an existing dump is
      // left in place.
      boolean dumpWasThere = dump.exists();
      PrintStream stdout = System.out;
      ByteArrayOutputStream verifyOut = new ByteArrayOutputStream();
      grf[] lap, lap2, pmg, mg;
      gr[] slap;
      try {
         // Output printed by the fills is thrown away here; only the output of verifyMG is kept,
         // for its last line.
         System.setOut(new PrintStream(new ByteArrayOutputStream()));
         lap = matops.roifill_matrix(arr, mask);
         lap2 = matops._roifill_matrix(img, mask);
         slap = matops._roifill_matrix(simg, smask);
         mg = matops._roifill(img, mask);
         pmg = matops.roifill(img, mask);
         System.setOut(new PrintStream(verifyOut, true));
         PoissonMultigrid.verifyMG(pmg[0], mask);
      } finally {
         // Standard output is restored even if a fill throws, so later tests still print normally.
         System.setOut(stdout);
         if (!dumpWasThere) dump.delete();
      }
      for (int c = 0; c < 3; c++)
         for (int y = 0; y < N; y++)
            for (int x = 0; x < N; x++) {
               float want = lap[c].rd(x, y);
               String at = " c" + c + " " + x + "," + y;
               if (inHole(x, y)) {
                  // The reference fill must stay inside a band a little narrower than the
                  // picture's own range.
                  assertTrue(at, want > 500 && want < 2600);
                  assertEquals("_roifill_matrix" + at, want, lap2[c].rd(x, y), 1e-3f);
                  assertEquals("_roifill_matrix(gr)" + at, want, slap[c].rd(x, y), 1.5f);   // rounded in, truncated out
                  // The multigrid fills are allowed to differ from the matrix reference, by up to
                  // 10 for _roifill and 20 for roifill.
                  assertEquals("_roifill" + at, want, mg[c].rd(x, y), 10f);
                  assertEquals("roifill" + at, want, pmg[c].rd(x, y), 20f);
               } else {
                  float v = picture(c, x, y);
                  assertEquals(at, v, want, 0f);
                  assertEquals("_roifill_matrix" + at, v, lap2[c].rd(x, y), 0f);
                  // _roifill may move kept pixels slightly, by up to 0.01, while the other fills
                  // must keep them exactly.
                  assertEquals("_roifill" + at, v, mg[c].rd(x, y), 0.01f);
                  assertEquals("roifill" + at, v, pmg[c].rd(x, y), 0f);
               }
            }
      String[] lines = verifyOut.toString().trim().split("\n");
      String last = lines[lines.length - 1];
      assertTrue(last, last.startsWith("max error "));
      // The error value is read from just after the 10 characters of "max error " up to the first
      // comma.
      float maxerr = Float.parseFloat(last.substring(10, last.indexOf(',')));
      assertTrue(last, maxerr > 0.5f && maxerr < 20f);   // two independent solvers: close, not identical
   }

   /** blkproc tiles the callback's blocks; edge blocks are padded (grf: last row/column repeated, gr: zeros) */
   @Test
   public void blkprocTilesBlocksAndPadsTheEdges() {
      grf g = new grFloat("g", 5, 3);
      gr s = new grShort("s", 5, 3);
      for (int y = 0; y < 3; y++)
         for (int x = 0; x < 5; x++) { g.wr(x, y, 10*y + x); s.wr(x, y, 10*y + x); }
      // The values 10y+x summed over the 5x3 grid give 180, and 180/15 is 12.
      assertEquals(12f, matops.mean2(g), 1e-6f);
      matops.blkprocCB copy = blk -> {
         float[][] r = new float[blk.length][];
         for (int i = 0; i < blk.length; i++) r[i] = blk[i].clone();
         return r;
      };
      // With 2x2 blocks, the 5x3 grid is tiled as 6x4, so one padding column and one padding row
      // are added.
      float[][] padded = matops.blkproc(g, new int[] { 2, 2 }, copy);
      PrintStream stdout = System.out;
      float[][] zeros;
      try {
         // The short-grid call prints output, which is discarded here.
         System.setOut(new PrintStream(new ByteArrayOutputStream()));
         zeros = matops.blkproc(s, new int[] { 2, 2 }, copy);
      } finally {
         System.setOut(stdout);
      }
      for (int y = 0; y < 4; y++)
         for (int x = 0; x < 6; x++) {
            // In the float padding the last row and column are repeated, so the corner (5,3) reads
            // 10*2+4 = 24.
            assertEquals(x + "," + y, 10*Math.min(y, 2) + Math.min(x, 4), padded[y][x], 0f);
            // In the short-grid padding every pixel outside the 5x3 grid is zero.
            assertEquals(x + "," + y, y < 3 && x < 5 ? 10*y + x : 0, zeros[y][x], 0f);
         }
   }
}
