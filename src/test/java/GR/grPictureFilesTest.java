/*
 * Checks that pictures survive saving and loading through the readers and writers picked by file
 * extension, and that hand-built BMP and SGI files decode to the expected pixels. picture makes a
 * 13x7 grShort picture with a different gradient in each channel. diff compares two channel sets
 * pixel by pixel, and writeSgi with put assembles SGI files byte by byte, plain or run-length
 * coded. One test runs grUtil's main in a child JVM and compares the _tmp.sgi it writes, and
 * another expects a missing or undecodable file to raise an Error naming it.
 */
package GR;

import static org.junit.Assert.*;

import java.io.*;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** J25, J26: picture files picked by extension (grUtil.loadByExt / saveByExt, grBMP, IF.ImageFileSGI). */
public class grPictureFilesTest {

   /**
    * Holds every file a test writes, and JUnit removes it afterwards.
    */
   @Rule public TemporaryFolder tmp = new TemporaryFolder();

   /** a 13x7 picture: red runs along x, green along y, blue across both */
   static gr[] picture(int nc) {
      gr g[] = new gr[nc];
      for (int c = 0; c < nc; c++) {
         // The values reach at most 3600 in red, 3600 in green and 2700 in blue, all inside
         // 0..4095.
         g[c] = new grShort("p" + c, 13, 7);
         for (int y = 0; y < 7; y++)
            for (int x = 0; x < 13; x++)
               g[c].wr(x, y, c == 0 ? 300 * x : c == 1 ? 600 * y : 150 * (x + y));
      }
      return g;
   }

   /** largest and mean difference over a's channels */
   static int[] diff(gr a[], gr b[]) {
      // n counts every sample of every channel, so the mean covers all of them; integer division
      // rounds it down.
      int d = 0, sum = 0, n = 0;
      for (int c = 0; c < a.length; c++) {
         // Sizes must match before any pixel is compared.
         assertEquals(a[c].xres(), b[c].xres());
         assertEquals(a[c].yres(), b[c].yres());
         for (int y = 0; y < a[c].yres(); y++)
            for (int x = 0; x < a[c].xres(); x++, n++) {
               int e = Math.abs(a[c].rd(x, y) - b[c].rd(x, y));
               d = Math.max(d, e);
               sum += e;
            }
      }
      return new int[] { d, sum / n };
   }

   @Test
   public void eachKindSavedByExtensionLoadsBack() throws Exception {
      // name, channels saved, loaded (jpg adds alpha), largest and mean difference:
      // 8-bit files keep a value to within one 8-bit step (16), Cineon to one 10-bit step (4);
      // JPEG (quality 1, colour subsampled) to a few steps on the mean
      Object kinds[][] = { {"a.ppm", 3, 3, 16, 8}, {"a.pnm", 1, 1, 16, 8}, {"a.cin", 3, 3, 4, 4},
                           {"a.sgi", 3, 3, 16, 8}, {"a.rgb", 1, 1, 16, 8}, {"a.jpg", 3, 4, 320, 80} };
      for (Object k[] : kinds) {
         gr g[] = picture((Integer)k[1]);
         String path = new File(tmp.getRoot(), (String)k[0]).getPath();
         grUtil.saveByExt(g, path);
         gr back[] = grUtil.loadByExt(path);
         // JPEG loads back with four channels although three were saved. diff walks only the saved
         // channels, so the extra one goes unchecked.
         assertEquals((String)k[0], (int)(Integer)k[2], back.length);
         int d[] = diff(g, back);
         assertTrue(k[0] + " differs by " + d[0], d[0] <= (Integer)k[3]);
         assertTrue(k[0] + " differs by " + d[1] + " on the mean", d[1] <= (Integer)k[4]);
      }
   }

   @Test
   public void oddWidthBmpRowsSkipTheirPadding() throws Exception {
      // 3x2, 8 bits an index: each row is 3 bytes and 1 byte of padding; rows bottom-up
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      // The header fields are written little-endian, the first in 2 bytes and the rest in 4. Pixel
      // data starts after the 14-byte file header, the 40-byte info header and 256 palette entries
      // of 4 bytes each.
      int le[] = { 'B' | 'M' << 8, 14 + 40 + 1024 + 8, 0, 14 + 40 + 1024, 40, 3, 2, 1 | 8 << 16, 0, 8, 0, 0, 0, 0 };
      for (int i = 0; i < le.length; i++) {
         int n = (i == 0) ? 2 : 4;
         // ByteArrayOutputStream.write keeps only the low 8 bits, so shifting by 8k emits byte k.
         for (int k = 0; k < n; k++) b.write(le[i] >> (8 * k));
      }
      // Entry i holds red i, green 255−i and blue i/2, so each decoded channel reveals the index.
      for (int i = 0; i < 256; i++) { b.write(i / 2); b.write(255 - i); b.write(i); b.write(0); }   // B G R 0
      int rows[][] = { {40, 50, 60}, {10, 20, 30} };   // file order: bottom row first
      // Each 3-byte row is followed by one 0xee padding byte; a reader that did not skip it would
      // shift the next row.
      for (int r[] : rows) { for (int v : r) b.write(v); b.write(0xee); }
      File f = tmp.newFile("odd.bmp");
      try (FileOutputStream o = new FileOutputStream(f)) { b.writeTo(o); }

      gr g[] = grUtil.loadByExt(f.getPath());
      int want[][] = { {10, 20, 30}, {40, 50, 60} };
      for (int y = 0; y < 2; y++)
         for (int x = 0; x < 3; x++) {
            int i = want[y][x];
            // Expected values are palette bytes scaled from 0..255 to 0..4095 and truncated by the
            // short cast, so index 10 gives 160.
            assertEquals((short)(4095f / 255f * i), g[0].rd(x, y));
            assertEquals((short)(4095f / 255f * (255 - i)), g[1].rd(x, y));
            assertEquals((short)(4095f / 255f * (i / 2)), g[2].rd(x, y));
         }
   }

   @Test
   public void oddWidthBmpSavedIsReadRightByImageIOAndLoadsBack() throws Exception {
      for (int nc : new int[] { 1, 3 }) {            // 8-bit grey through a palette; 24-bit colour
         gr g[] = picture(nc);
         File f = new File(tmp.getRoot(), "s" + nc + ".bmp");
         grBMP.save(g, f.getPath());
         java.awt.image.Raster r = javax.imageio.ImageIO.read(f).getRaster();
         // The grey file must read back as one band and the colour file as three.
         assertEquals(nc, r.getNumBands());
         for (int c = 0; c < nc; c++)
            for (int y = 0; y < 7; y++)
               for (int x = 0; x < 13; x++)
                  assertEquals(nc + " " + c + " " + x + "," + y, (int)(255f / 4095f * g[c].rd(x, y)), r.getSample(x, y, c));
      }
      // s1.bmp is the 8-bit grey file saved in the loop's first pass.
      gr back[] = grUtil.loadByExt(new File(tmp.getRoot(), "s1.bmp").getPath());
      assertTrue(diff(picture(1), new gr[] { back[0] })[0] <= 16);
   }

   @Test
   public void fourBitBmpWithAShortPaletteLoads() throws Exception {
      // 5x2, 4 bits an index, 3 palette entries (biClrUsed 3): rows of 3 bytes and 1 of padding
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      // A 5-pixel row at 4 bits takes 3 bytes, padded to 4. The data offset counts only the 3
      // palette entries of 4 bytes.
      int le[] = { 'B' | 'M' << 8, 14 + 40 + 12 + 8, 0, 14 + 40 + 12, 40, 5, 2, 1 | 4 << 16, 0, 8, 0, 0, 3, 0 };
      for (int i = 0; i < le.length; i++)
         for (int k = 0; k < ((i == 0) ? 2 : 4); k++) b.write(le[i] >> (8 * k));
      for (int i = 0; i < 3; i++) { b.write(20 * i); b.write(200 - 50 * i); b.write(100 * i); b.write(0); }   // B G R 0
      b.write(new byte[] { 0x22, 0x01, 0x20, 0, 0x01, 0x21, 0x00, 0 });   // bottom row first, high nibble first
      File f = tmp.newFile("four.bmp");
      try (FileOutputStream o = new FileOutputStream(f)) { b.writeTo(o); }

      gr g[] = grUtil.loadByExt(f.getPath());
      // The first file row, 0x22 0x01 0x20, gives nibbles 2,2,0,1,2 plus an unused 0. It is the
      // bottom row, y 1.
      int want[][] = { {0, 1, 2, 1, 0}, {2, 2, 0, 1, 2} };
      for (int y = 0; y < 2; y++)
         for (int x = 0; x < 5; x++) {
            int i = want[y][x];
            // Only red (100i) and green (200−50i) are checked.
            assertEquals((short)(4095f / 255f * 100 * i), g[0].rd(x, y));
            assertEquals((short)(4095f / 255f * (200 - 50 * i)), g[1].rd(x, y));
         }
   }

   /**
    * The timeout turns a loader that waits forever into a failure rather than a hung build.
    */
   @Test(timeout = 30000)
   public void aMissingOrUndecodablePictureFailsInsteadOfWaiting() throws Exception {
      File bad = new File(tmp.getRoot(), "bad.png");
      Files.write(bad.toPath(), "not a picture".getBytes());
      String m1 = "", m2 = "";
      // The loaders signal failure with an Error, so Error is what the test catches before
      // checking that its message names the file.
      try { grUtil.loadByExt(new File(tmp.getRoot(), "missing.jpg").getPath()); } catch (Error e) { m1 = e.getMessage(); }
      try { grUtil.imgld(picture(3), bad.getPath()); } catch (Error e) { m2 = e.getMessage(); }
      assertTrue(m1, m1.contains("missing.jpg"));
      assertTrue(m2, m2.contains("bad.png"));
   }

   @Test
   public void sixteenBitSgiSavesAndLoadsBack() throws Exception {
      String path = new File(tmp.getRoot(), "wide16.sgi").getPath();
      grUtil.sgisv(picture(3), path, false, true);
      assertEquals(2, Files.readAllBytes(new File(path).toPath())[3]);   // bytes a value
      // Two bytes per value keep all 12 bits, so the round trip may differ by at most 1.
      assertTrue(diff(picture(3), grUtil.loadByExt(path))[0] <= 1);
   }

   /** an SGI file; v[chan][y][x] with y from the top, as grUtil sees it; bpc bytes a value */
   static void writeSgi(File f, boolean rle, int bpc, int v[][][]) throws IOException {
      int nc = v.length, h = v[0].length, w = v[0][0].length;
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      DataOutputStream d = new DataOutputStream(data);
      int start[] = new int[nc * h], len[] = new int[nc * h];
      // Plain data follows the 512-byte header directly. RLE first adds a table of start offsets
      // and a table of lengths, 4 bytes per row of every channel.
      int base = 512 + (rle ? 8 * nc * h : 0);
      for (int c = 0; c < nc; c++)
         for (int ys = 0; ys < h; ys++) {
            // Rows are stored bottom first, so file row ys holds picture row h−1−ys.
            int row[] = v[c][h - 1 - ys];
            // Offsets are absolute file positions: the header and tables plus the bytes written so
            // far.
            start[ys + c * h] = base + d.size();
            if (!rle) { for (int x : row) put(d, bpc, x); continue; }
            for (int x = 0; x < w; ) {
               int n = 1;
               // Two equal neighbours start a run, written as count then value. For example,
               // 0,0,0,9,200 becomes 3,0 and then 0x82,9,200.
               if (x + 1 < w && row[x] == row[x + 1]) {      // a run of one value
                  while (x + n < w && row[x + n] == row[x]) n++;
                  put(d, bpc, n); put(d, bpc, row[x]);
               } else {                                     // values up to the next run
                  while (x + n < w && !(x + n + 1 < w && row[x + n] == row[x + n + 1])) n++;
                  // A literal stretch stops before the next equal pair so that pair can start a
                  // run; the high bit marks the count as literal.
                  put(d, bpc, 0x80 | n);
                  for (int k = 0; k < n; k++) put(d, bpc, row[x + k]);
               }
               x += n;
            }
            // A zero count ends each row, and the row length below includes it.
            put(d, bpc, 0);
            len[ys + c * h] = base + d.size() - start[ys + c * h];
         }
      DataOutputStream o = new DataOutputStream(new FileOutputStream(f));
      o.writeShort(474); o.writeByte(rle ? 1 : 0); o.writeByte(bpc);
      o.writeShort(3); o.writeShort(w); o.writeShort(h); o.writeShort(nc);
      o.writeInt(0); o.writeInt(bpc == 1 ? 255 : 65535);
      // The fields so far take 20 bytes, and zeros pad the header to 512.
      o.write(new byte[512 - 20]);
      // The tables go between the header and the data, matching the base used for the offsets.
      if (rle) { for (int s : start) o.writeInt(s); for (int l : len) o.writeInt(l); }
      data.writeTo(o);
      o.close();
   }

   static void put(DataOutputStream d, int bpc, int x) throws IOException {
      if (bpc == 2) d.writeShort(x); else d.writeByte(x);
   }

   @Test
   public void sgiCopyProgramWritesTheRleFileBack() throws Exception {
      // The rows mix runs and single values so that both kinds of RLE packet get decoded.
      int v[][][] = { { {0, 0, 0, 9, 200}, {7, 7, 255, 255, 3} },
                      { {1, 2, 3, 4, 5}, {5, 5, 5, 5, 5} },
                      { {90, 91, 91, 92, 0}, {100, 0, 100, 0, 100} } };
      writeSgi(new File(tmp.getRoot(), "in.sgi"), true, 1, v);
      // Runs grUtil's main on in.sgi in a child JVM whose working folder is the temp folder.
      testutil.Jvm r = testutil.Jvm.run(tmp.getRoot(), 30, "GR.grUtil", "in.sgi");
      assertEquals(r.out, 0, r.exit);
      // The printed text reports width x height x channels followed by the storage kind.
      assertTrue(r.out, r.out.contains("5x2x3 RLE"));
      // Adding 0.5 before the short cast rounds, so 255 becomes exactly 4095.
      gr in[] = grUtil.loadByExt(new File(tmp.getRoot(), "in.sgi").getPath());
      for (int c = 0; c < 3; c++)
         for (int y = 0; y < 2; y++)
            for (int x = 0; x < 5; x++)
               assertEquals((short)(0.5f + 4095f / 255f * v[c][y][x]), in[c].rd(x, y));
      // _tmp.sgi, written by the program, must match the input exactly.
      assertEquals(0, diff(in, grUtil.loadByExt(new File(tmp.getRoot(), "_tmp.sgi").getPath()))[0]);
   }

   @Test
   public void twoByteSgiLoadsAsTwelveBits() throws Exception {
      // 4096 and 30000 fall between 16-bit steps of the 12-bit scale, which tests the rounding.
      int v[][][] = { { {0, 65535, 4096}, {1000, 30000, 65535} } };
      File f = new File(tmp.getRoot(), "wide.sgi");
      writeSgi(f, false, 2, v);
      gr g[] = grUtil.loadByExt(f.getPath());
      // One channel saved gives one channel loaded, with no alpha added.
      assertEquals(1, g.length);
      for (int y = 0; y < 2; y++)
         for (int x = 0; x < 3; x++)
            assertEquals((short)(0.5f + 4095f / 65535f * v[0][y][x]), g[0].rd(x, y));
   }
}
