package zlib;

/**
 * zliberror .. preconditions, fatal errors and warnings
 */
public class zliberror {

   public static void assert_(boolean cond) {
      if (!cond) throw new Error("assertion failed");
   }//assert_()

   public static void assert_(boolean cond, String msg) {
      if (!cond) throw new Error("assertion failed: " + msg);
   }//assert_()

   /** print the exception and exit (called from the catch block of a main) */
   public static void die(Exception e) {
      e.printStackTrace();
      System.exit(1);
   }//die()

   /** fatal: does not return */
   public static void error(String msg) {
      throw new Error(msg);
   }//error()

   /** not fatal: print msg when cond is false */
   public static void warn(boolean cond, String msg) {
      if (!cond) warning(msg);
   }//warn()

   public static void warning(String msg) {
      System.err.println("warning: " + msg);
   }//warning()

} //class
