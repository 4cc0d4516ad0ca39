package zlib;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * zlib_2 .. small stream, file name and array helpers
 */
public class zlib_2 {

   /**
    * read one line, without its newline, a byte at a time,
    * so that the stream can be read on as binary data.
    */
   public static String InputStreamReadLine(BufferedInputStream f)
      throws IOException
   {
      StringBuffer line = new StringBuffer();
      int c;
      while ((c = f.read()) >= 0 && c != '\n')
         line.append((char)c);
      return line.toString();
   }//InputStreamReadLine()

   public static void writeString(BufferedOutputStream f, String s)
      throws IOException
   {
      f.write(s.getBytes());
   }//writeString()

   /** index of the extension's dot, or -1 */
   private static int extdot(String path) {
      int dot = path.lastIndexOf('.');
      if (dot < path.lastIndexOf(File.separatorChar)) return -1;
      return dot;
   }//extdot()

   /** ".jpg" from "a/b.jpg" (case kept), null if there is none */
   public static String getExtension(String path) {
      int dot = extdot(path);
      if (dot < 0) return null;
      return path.substring(dot);
   }//getExtension()

   /** "a/b" from "a/b.jpg" */
   public static String getRoot(String path) {
      int dot = extdot(path);
      if (dot < 0) return path;
      return path.substring(0, dot);
   }//getRoot()

   public static float min(float[] v) {
      float m = v[0];
      for (int i = 1; i < v.length; i++)
         if (v[i] < m) m = v[i];
      return m;
   }//min()

   public static float max(float[] v) {
      float m = v[0];
      for (int i = 1; i < v.length; i++)
         if (v[i] > m) m = v[i];
      return m;
   }//max()

   public static double[] toDouble(float[] v) {
      double[] d = new double[v.length];
      for (int i = 0; i < v.length; i++)
         d[i] = v[i];
      return d;
   }//toDouble()

   public static double[][] toDouble(float[][] v) {
      double[][] d = new double[v.length][];
      for (int r = 0; r < v.length; r++)
         d[r] = toDouble(v[r]);
      return d;
   }//toDouble()

   /** deep copy */
   public static double[][] cloneArray(double[][] a) {
      double[][] c = new double[a.length][];
      for (int r = 0; r < a.length; r++)
         c[r] = a[r].clone();
      return c;
   }//cloneArray()

   /** wait for Enter, as the unix more; returns at once at the end of input */
   public static void more() {
      try {
         int c;
         while ((c = System.in.read()) >= 0 && c != '\n')
            ;
      }
      catch (IOException e) {
      }
   }//more()

} //class
