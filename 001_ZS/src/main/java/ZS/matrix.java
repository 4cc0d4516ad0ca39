package ZS;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.NumberFormat;

/**
 * matrix .. print double arrays
 */
public class matrix {

   /** the format print uses */
   public static NumberFormat _nf = NumberFormat.getInstance();

   public static void print(PrintWriter out, String label, double[][] a) {
      out.println(label);
      for (int r = 0; r < a.length; r++)
         printrow(out, a[r]);
      out.flush();
   }//print()

   public static void print(PrintWriter out, String label, double[] a) {
      out.println(label);
      printrow(out, a);
      out.flush();
   }//print()

   private static void printrow(PrintWriter out, double[] row) {
      StringBuffer s = new StringBuffer();
      for (int c = 0; c < row.length; c++)
         s.append(' ').append(_nf.format(row[c]));
      out.println(s.toString());
   }//printrow()

   /** write all of a, full precision, a row a line, to file */
   public static void printFull(String label, double[][] a, String file)
      throws IOException
   {
      PrintWriter out = new PrintWriter(new FileWriter(file));
      for (int r = 0; r < a.length; r++) {
         for (int c = 0; c < a[r].length; c++)
            out.print((c > 0 ? " " : "") + a[r][c]);
         out.println();
      }
      out.close();
      System.out.println(label + " -> " + file);
   }//printFull()

   /** write all of a, full precision, a value a line, to file */
   public static void printFull(String label, double[] a, String file)
      throws IOException
   {
      PrintWriter out = new PrintWriter(new FileWriter(file));
      for (int i = 0; i < a.length; i++)
         out.println(a[i]);
      out.close();
      System.out.println(label + " -> " + file);
   }//printFull()

} //class
