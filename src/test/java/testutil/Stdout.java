package testutil;

import java.io.*;

/** Runs a program's main in this JVM, as a user starts it with empty standard input; returns what it printed. */
public class Stdout {
   public static String ofMain(Class<?> c, String... args) throws Exception {
      PrintStream out = System.out;
      InputStream in = System.in;
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      System.setOut(new PrintStream(buf, true));
      // Any read from standard input sees end of input at once.
      System.setIn(new ByteArrayInputStream(new byte[0]));
      try {
         java.lang.reflect.Method m = c.getMethod("main", String[].class);
         m.setAccessible(true); // a program's class may be package-private
         // The cast passes args as the single String[] parameter instead of spreading it as
         // varargs.
         m.invoke(null, (Object)args);
      } finally {
         // Flushed before restoring, so everything printed is in buf.
         System.out.flush();
         System.setOut(out);
         System.setIn(in);
      }
      return buf.toString();
   }
}
