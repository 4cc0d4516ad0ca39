package zlib;

/**
 * cstdio .. C-style printf
 */
public class cstdio {

   /** the C formats used here (%d, %f, %.3f, %s, \n) are also Java's */
   public static void printf(String format, Object... args) {
      System.out.print(String.format(format, args));
   }//printf()

} //class
