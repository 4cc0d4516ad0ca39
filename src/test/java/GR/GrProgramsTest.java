/*
 * Runs GR programs in a child JVM whose output files land in the temporary folder, then reads
 * those files back and checks chosen pixels, printed numbers or that the files exist. writePpm and
 * readPnm move pictures between a pixel function and 8-bit PNM files, with readPnm returning
 * [channel][y][x]. min, max and square are shared with GrOpsTest through a static import. One test
 * calls a private subtract method directly by reflection instead of running a program.
 */
package GR;

import static org.junit.Assert.*;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.IntBinaryOperator;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import testutil.Jvm;

/** J27-J31, J33-J35: the GR programs run in a child JVM on small pictures they are given. */
public class GrProgramsTest {
   @Rule public TemporaryFolder tmp = new TemporaryFolder();

   /** writes a P6 picture, rgb(x,y) = 0xRRGGBB */
   static File writePpm(File dir, String name, int w, int h, IntBinaryOperator rgb) throws IOException {
      // The header is the magic, then width and height, then maxval 255, each line ended by "\n".
      // write(int) keeps only the low 8 bits, so c >> 16 and c >> 8 give the red and green bytes
      // of 0xRRGGBB.
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      b.write(("P6\n" + w + " " + h + "\n255\n").getBytes(StandardCharsets.US_ASCII));
      for (int y = 0; y < h; y++)
         for (int x = 0; x < w; x++) {
            int c = rgb.applyAsInt(x, y);
            b.write(c >> 16); b.write(c >> 8); b.write(c);
         }
      File f = new File(dir, name);
      Files.write(f.toPath(), b.toByteArray());
      return f;
   }

   /** reads a P5/P6 file as [channel][y][x] */
   static int[][][] readPnm(File f) throws IOException {
      byte[] d = Files.readAllBytes(f.toPath());
      String[] t = new String[4];
      int i = 0;
      // Collects the four header tokens (magic, width, height, maxval), skipping whitespace and
      // '#' lines up to their '\n'. A truncated file throws ArrayIndexOutOfBoundsException.
      for (int n = 0; n < 4; ) {
         while (Character.isWhitespace(d[i])) i++;
         if (d[i] == '#') { while (d[i] != '\n') i++; continue; }
         int j = i;
         while (!Character.isWhitespace(d[j])) j++;
         t[n++] = new String(d, i, j - i, StandardCharsets.US_ASCII);
         i = j;
      }
      // Skips the single whitespace byte after maxval. Each sample is then one byte, so maxval
      // must be below 256, and any magic other than P6 is read as one channel.
      i++;
      int w = Integer.parseInt(t[1]), h = Integer.parseInt(t[2]), nc = t[0].equals("P6") ? 3 : 1;
      int[][][] p = new int[nc][h][w];
      for (int y = 0; y < h; y++)
         for (int x = 0; x < w; x++)
            for (int c = 0; c < nc; c++) p[c][y][x] = d[i++] & 0xff;
      return p;
   }

   /**
    * The start values 255 and 0 are the ends of the byte range, so an empty plane gives 255 for
    * min and 0 for max.
    */
   static int min(int[][] p) { int m = 255; for (int[] r : p) for (int v : r) m = Math.min(m, v); return m; }
   static int max(int[][] p) { int m = 0; for (int[] r : p) for (int v : r) m = Math.max(m, v); return m; }

   /** red: a 20x14 square of 200 on 40; green rises along x; blue rises along y */
   static File square(File dir) throws IOException {
      // Red is 200 for x 10..29 and y 8..21. Green is x*255/39, running from 0 at x = 0 to 255 at
      // x = 39, and blue y*255/29 runs from 0 to 255 down the rows.
      return writePpm(dir, "in.ppm", 40, 30, (x, y) ->
         ((x >= 10 && x < 30 && y >= 8 && y < 22) ? 200 : 40) << 16 | (x * 255 / 39) << 8 | y * 255 / 29);
   }

   @Test
   public void grTestDrawsTheSameTestPictureThroughThreePlaneTypes() throws Exception {
      Jvm r = Jvm.run(tmp.getRoot(), 60, "GR.grTest");
      assertEquals(r.out, 0, r.exit);
      int[][][] s = readPnm(new File(tmp.getRoot(), "_tmp_testgrshort.ppm"));
      // The short, float and floatarr runs must write byte-identical pictures.
      for (String n : new String[] { "float", "floatarr" })
         assertArrayEquals(n, Files.readAllBytes(tmp.getRoot().toPath().resolve("_tmp_testgrshort.ppm")),
            Files.readAllBytes(tmp.getRoot().toPath().resolve("_tmp_testgr" + n + ".ppm")));
      // bars red 0..19, green 20..39, blue 40..59, copied to 100..159; red diagonal; blue middle row
      int[][] px = { {5, 100, 84, 0, 0}, {25, 100, 0, 168, 0}, {45, 100, 0, 0, 168}, {70, 100, 0, 0, 0},
                     {105, 100, 84, 0, 0}, {145, 100, 0, 0, 168}, {300, 300, 255, 0, 0}, {300, 256, 0, 0, 127} };
      // Each row of px is {x, y, r, g, b}, and s[c][q[1]][q[0]] indexes by y, then x.
      for (int[] q : px)
         for (int c = 0; c < 3; c++) assertEquals(q[0] + "," + q[1], q[2 + c], s[c][q[1]][q[0]]);
   }

   @Test
   public void grfArrUtilFindsInterpolate2AndUpresOpenAgree() throws Exception {
      Jvm r = Jvm.run(tmp.getRoot(), 60, "GR.grfArrUtil");
      assertEquals(r.out, 0, r.exit);
      // find() must succeed before group() can be read, and both differences must be 0 within
      // 1e-5.
      java.util.regex.Matcher m = java.util.regex.Pattern.compile("mindiff=(\\S+), maxdiff=(\\S+)").matcher(r.out);
      assertTrue(r.out, m.find());
      assertEquals(0, Float.parseFloat(m.group(1)), 1e-5);
      assertEquals(0, Float.parseFloat(m.group(2)), 1e-5);
   }

   @Test
   public void grfFilterSmoothsTheFirstPlane() throws Exception {
      Jvm r = Jvm.run(tmp.getRoot(), 60, "GR.grfFilter", square(tmp.getRoot()).getPath());
      assertEquals(r.out, 0, r.exit);
      int[][] o = readPnm(new File(tmp.getRoot(), "_tmp_original.ppm"))[0];
      int[][] s = readPnm(new File(tmp.getRoot(), "_tmp_smooth.ppm"))[0];
      assertEquals(40, o[15][9]); assertEquals(200, o[15][10]);
      // Row 15 crosses the left edge at x = 10: smoothing brings the two sides toward each other
      // without meeting. Meanwhile x = 20 and x = 2, 10 and 8 pixels from the edge, keep 200 and
      // 40.
      assertTrue(s[15][9] > 60 && s[15][9] < s[15][10] && s[15][10] < 180);
      assertEquals(200, s[15][20]);
      assertEquals(40, s[15][2]);
   }

   @Test
   public void grFilterWritesTheImpulseResponses() throws Exception {
      Jvm r = Jvm.run(tmp.getRoot(), 60, "GR.grFilter");
      assertEquals(r.out, 0, r.exit);
      int[][] box = readPnm(new File(tmp.getRoot(), "filtBox55.ppm"))[0];
      int[][] it = readPnm(new File(tmp.getRoot(), "filtIterBox55.ppm"))[0];
      // The five pixels of the anti-diagonal through (128,128) lie inside the 5x5 box and are 255,
      // while three pixels out along the row is 0.
      for (int d = -2; d <= 2; d++) assertEquals(255, box[128 + d][128 - d]);
      assertEquals(0, box[128][131]);
      assertTrue(it[128][134] > 0);                  // three 5x5 boxes reach 6 pixels out
      assertEquals(0, it[128][135]);
      for (String n : new String[] { "filtSmooth5.ppm", "filtSeperable.ppm" }) {
         int[][] p = readPnm(new File(tmp.getRoot(), n))[0];
         // A smooth kernel peaks at 255 in the centre, and its neighbours fall between 0 and 255
         // and are equal along x and y.
         assertEquals(n, 255, p[128][128]);
         assertTrue(n, p[128][127] > 0 && p[128][127] < 255 && p[128][127] == p[127][128]);
      }
   }

   @Test
   public void grDerivativesMarksTheCornersOfASquare() throws Exception {
      Jvm r = Jvm.run(tmp.getRoot(), 60, "GR.grDerivatives", square(tmp.getRoot()).getPath(), "out.ppm");
      assertEquals(r.out, 0, r.exit);
      int[][] c = readPnm(new File(tmp.getRoot(), "out.ppm"))[0];
      // q is {x, y}: the four corners of the red square.
      for (int[] q : new int[][] { {10, 8}, {29, 8}, {10, 21}, {29, 21} })
         assertTrue(q[0] + "," + q[1], c[q[1]][q[0]] > 128);
      assertTrue(c[15][20] < 20);   // inside
      assertTrue(c[8][20] < 20);    // along an edge
   }

   @Test
   public void fftfilterDiffusionSmoothsAndThreeArgumentsGiveTheUsage() throws Exception {
      // A 200/40 checkerboard in all three channels; * 0x010101 copies the value into each byte.
      File in = writePpm(tmp.getRoot(), "in.ppm", 40, 30, (x, y) -> ((x + y) % 2 == 0 ? 200 : 40) * 0x010101);
      Jvm r = Jvm.run(tmp.getRoot(), 60, "GR.fftfilter", in.getPath(), "out.ppm", "diffusion", "1");
      assertEquals(r.out, 0, r.exit);
      assertTrue(r.out, r.out.contains("RES = 64"));
      int[][] o = readPnm(new File(tmp.getRoot(), "out.ppm"))[1];
      assertTrue(max(o) - min(o) < 40);   // the 160 checker step is mostly gone
      // Each value must be within 15 of the checkerboard mean, (200 + 40) / 2 = 120.
      assertEquals(120, o[15][20], 15);

      // Without the argument after the filter name, the program exits with 1 and prints its usage
      // line.
      r = Jvm.run(tmp.getRoot(), 60, "GR.fftfilter", in.getPath(), "out2.ppm", "diffusion");
      assertEquals(r.out, 1, r.exit);
      assertTrue(r.out, r.out.startsWith("java GR.fftfilter infile outfile filtername args"));
   }

   @Test
   public void dirfilterSplitsARampByDirection() throws Exception {
      Jvm r = Jvm.run(tmp.getRoot(), 60, "GR.Altavel.dirfilter", square(tmp.getRoot()).getPath(), "d");
      assertEquals(r.out, 0, r.exit);
      // For k = 0..3, the d0_k output and its fkernel.k picture must exist. The boolean
      // assertEquals also requires the other directions to leave green and blue flat.
      for (int k = 0; k < 4; k++) {
         int[][][] p = readPnm(new File(tmp.getRoot(), "d0_" + k + ".ppm"));
         // green varies along x only: direction 0 carries it; blue along y: direction 2
         assertEquals("green " + k, k == 0, max(p[1]) > min(p[1]));
         assertEquals("blue " + k, k == 2, max(p[2]) > min(p[2]));
         assertTrue(new File(tmp.getRoot(), "fkernel." + k + ".ppm").exists());
      }
      assertTrue(new File(tmp.getRoot(), "grSUM.ppm").exists());
   }

   @Test
   public void dirfilterSubtractWritesTheDifferenceIntoTheResult() throws Exception {
      for (Class<?> c : new Class<?>[] { GR.Altavel.dirfilter.class, GR.Altavel.dirfilterpyramid.class }) {
         // subtract is private and static, so it is reached by reflection and invoked with a null
         // receiver.
         java.lang.reflect.Method m = c.getDeclaredMethod("subtract", grf[].class, grf[].class, grf[].class);
         m.setAccessible(true);
         grf a[] = { new grFloatArr("a", 2, 2) }, b[] = { new grFloatArr("b", 2, 2) }, d[] = { new grFloatArr("d", 2, 2) };
         a[0].wr(1, 0, 5f); b[0].wr(1, 0, 2f);
         m.invoke(null, a, b, d);
         // 5 - 2 = 3 goes to the third array, and the first array is left at 5.
         assertEquals(c.getName(), 3f, d[0].rd(1, 0), 0f);
         assertEquals(c.getName(), 5f, a[0].rd(1, 0), 0f);
      }
   }

   @Test
   public void dirfilterpyramidFiltersEachBandAndDirection() throws Exception {
      Jvm r = Jvm.run(tmp.getRoot(), 120, "GR.Altavel.dirfilterpyramid", square(tmp.getRoot()).getPath());
      assertEquals(r.out, 0, r.exit);
      // The resolutions are 256, 128, 64, 32, 16 and 8, giving 24 filtered_ files per run, each
      // with a pyr_ file.
      for (int res = 256; res >= 8; res /= 2)
         for (int k = 0; k < 4; k++) {
            int[][][] p = readPnm(new File(tmp.getRoot(), "filtered_" + res + "_" + k + ".ppm"));
            assertTrue(new File(tmp.getRoot(), "pyr_" + res + "_" + k + ".ppm").exists());
            if (k != 0) assertEquals("green " + res + " " + k, min(p[1]), max(p[1]));
            if (k != 2) assertEquals("blue " + res + " " + k, min(p[2]), max(p[2]));
            // At the coarsest level, directions 0 and 2 must still carry the green and blue ramps,
            // so the flat checks above cannot pass on an all-flat output.
            if (res == 8) assertEquals(k == 0, max(p[1]) > min(p[1]));
            if (res == 8) assertEquals(k == 2, max(p[2]) > min(p[2]));
         }
   }
}
