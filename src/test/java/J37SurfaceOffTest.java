/*
 * Checks that Surface.writeOFF writes OFF text for a cube whose six Polygon faces share eight
 * Vertex objects. The expected text lists each vertex once, numbered in the order the faces first
 * use it, and then gives each face as its vertex count followed by those numbers.
 */
import static org.junit.Assert.*;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Vector;
import org.junit.Test;

/** J37: Surface.writeOFF writes a polygon surface (faces sharing Vertex objects) as OFF text. */
public class J37SurfaceOffTest {
   /**
    * Puts the same Vertex objects into every face that names an index, so the output numbering
    * depends on vertex identity across faces.
    */
   static Polygon face(Vertex[] v, int... ix) {
      Vector f = new Vector();
      for (int i : ix) f.addElement(v[i]);
      return new Polygon(f);
   }

   @Test
   public void cubeListsEachVertexOnceAndFacesByIndex() throws Exception {
      Vertex[] v = new Vertex[8];
      // Bits 0, 1 and 2 of i give x, y and z; for example, i=6 gives the vertex (0,1,1).
      for (int i = 0; i < 8; i++) v[i] = new Vertex(i & 1, (i >> 1) & 1, (i >> 2) & 1);
      Vector faces = new Vector();
      int[][] q = {{0,1,3,2},{4,6,7,5},{0,4,5,1},{2,3,7,6},{0,2,6,4},{1,5,7,3}};
      for (int[] f : q) faces.addElement(face(v, f));
      Surface s = new Surface(faces);
      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);
      s.writeOFF(pw);
      pw.flush();
      String[] lines = sw.toString().split("\n");
      // One header line, one count line, eight vertex lines and six face lines make sixteen.
      assertEquals(1 + 1 + 8 + 6, lines.length);
      assertEquals("OFF", lines[0]);
      String[] counts = lines[1].trim().split("\\s+");
      assertEquals("8", counts[0]);
      assertEquals("6", counts[1]);
      // vertices in first-use order: 0,1,3,2,4,6,7,5
      int[] order = {0,1,3,2,4,6,7,5};
      for (int i = 0; i < 8; i++)
         assertEquals((order[i] & 1) + " " + ((order[i] >> 1) & 1) + " " + ((order[i] >> 2) & 1), lines[2 + i]);
      assertEquals("4 0 1 2 3", lines[10]);
      assertEquals("4 4 5 6 7", lines[11]);
      // Under first-use numbering 1→1, 5→7, 7→6 and 3→2, so the last face {1,5,7,3} becomes "4 1 7
      // 6 2".
      assertEquals("4 1 7 6 2", lines[15]);
      assertEquals("(0 0 0)(1 0 0)(1 1 0)(0 1 0)", s.toString().split("\n")[0]);
   }
}
