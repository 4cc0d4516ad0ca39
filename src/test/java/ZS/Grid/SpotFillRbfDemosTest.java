/*
 * Starts the SpotFill and RbfThinPlate demos in separate JVMs and checks what they print. For
 * SpotFill, the test pairs each printed picture row with its Laplace-filled row, then checks that
 * pixels outside the masked block are unchanged and that the fill inside lies below the picture.
 * It also checks the header and size of the written picture. For RbfThinPlate, it checks that each
 * sample is reproduced and that values along the diagonal rise.
 */
package ZS.Grid;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.*;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import testutil.Jvm;

/** J11 ZS.Grid.SpotFill and J12 ZS.Grid.RbfThinPlate, run as users start them. */
public class SpotFillRbfDemosTest {

   @Rule public TemporaryFolder tmp = new TemporaryFolder();

   /** J11: prints each row of the test picture (x100) and its Laplace fill, writes laplacefill_f.ppm. */
   @Test
   public void spotFillFillsTheMaskedBlockAndWritesThePicture() throws Exception {
      File dir = tmp.getRoot();
      Jvm r = Jvm.run(dir, 60, "ZS.Grid.SpotFill");
      assertEquals(r.out, 0, r.exit);
      List<int[]> rows = new ArrayList<>();
      for (String l : r.out.split("\n")) {
         String[] t = l.trim().split(" ");
         // Only lines with exactly 50 tokens count as picture rows, so any other printed text is
         // skipped.
         if (t.length != 50) continue;
         int[] v = new int[50];
         for (int j = 0; j < 50; j++) v[j] = Integer.parseInt(t[j]);
         rows.add(v);
      }
      // There are 40 picture rows, each printed just before its filled row, which makes 80 lines.
      assertEquals(80, rows.size());
      for (int i = 0; i < 40; i++) {
         int[] s = rows.get(2*i), f = rows.get(2*i+1);
         for (int j = 0; j < 50; j++) {
            // The masked block covers rows 4 to 19 and columns 11 to 39.
            boolean masked = i > 3 && i < 20 && j > 10 && j < 40;
            if (!masked) assertEquals("row " + i + " col " + j, s[j], f[j]);
            else assertTrue("harmonic fill lies below the concave picture", f[j] <= s[j]);
         }
      }
      // At the middle of the block (row 12, column 25), the fill must sit clearly lower, by more
      // than 5 after the x100 scaling.
      assertTrue(rows.get(2*12+1)[25] < rows.get(2*12)[25] - 5);
      byte[] ppm = Files.readAllBytes(new File(dir, "laplacefill_f.ppm").toPath());
      // The header is decoded byte for byte, so P5 and the "50 40" width and height line can be
      // found as text.
      String head = new String(ppm, 0, 40, "ISO-8859-1");
      assertTrue(head, head.startsWith("P5\n") && head.contains("\n50 40\n"));
      // The file must hold the header plus at least one byte for each of the 50*40 pixels.
      assertTrue(ppm.length > 50*40);
   }

   /** J12: the thin-plate interpolant goes through its four samples; prints it along the diagonal. */
   @Test
   public void rbfThinPlateHitsItsSamples() throws Exception {
      Jvm r = Jvm.run(tmp.getRoot(), 60, "ZS.Grid.RbfThinPlate"); // it sets the digits of matrix's shared format
      assertEquals(r.out, 0, r.exit);
      String[] lines = r.out.trim().split("\n");
      // Four "wanted, got" lines come first, followed by 21 diagonal values.
      assertEquals(4 + 21, lines.length);
      for (int i = 0; i < 4; i++) {
         String[] wg = lines[i].replace("wanted ", "").split(", got ");
         assertEquals(lines[i], Double.parseDouble(wg[0]), Double.parseDouble(wg[1]), 1e-5);
      }
      assertEquals(0.0, Double.parseDouble(lines[4]), 1e-5);      // (0,0)
      assertEquals(0.5, Double.parseDouble(lines[4 + 10]), 1e-5); // (.5,.5)
      // The diagonal values must rise strictly from one line to the next.
      for (int i = 5; i < lines.length; i++)
         assertTrue(lines[i], Double.parseDouble(lines[i]) > Double.parseDouble(lines[i-1]));
   }
}
