package testutil;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/** Runs a program's main in a child JVM, as a user starts it, with the test class path. */
public class Jvm {
   public final int exit;
   public final String out;

   private Jvm(int exit, String out) { this.exit = exit; this.out = out; }

   /** Runs cls with args in dir; stdin is empty; fails the run after timeoutSec. */
   public static Jvm run(File dir, int timeoutSec, String cls, String... args) throws Exception {
      return run(Collections.emptyMap(), dir, timeoutSec, cls, args);
   }

   /** Runs cls, a program that stays open, until its output holds a match of done, then ends it (exit -1). */
   public static Jvm runUntil(File dir, String done, String cls, String... args) throws Exception {
      return run(Collections.emptyMap(), Pattern.compile(done), dir, 300, cls, args);
   }

   /** The same as run, with env added to the child's environment. */
   public static Jvm run(Map<String, String> env, File dir, int timeoutSec, String cls, String... args) throws Exception {
      return run(env, null, dir, timeoutSec, cls, args);
   }

   private static Jvm run(Map<String, String> env, Pattern done, File dir, int timeoutSec, String cls, String... args) throws Exception {
      List<String> cmd = new ArrayList<>();
      // The java of the running JVM, so the child runs on the same runtime.
      cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
      // Passes the library path on, so the child finds the same native libraries as the test.
      cmd.add("-Djava.library.path=" + System.getProperty("java.library.path", ""));
      cmd.add("-cp");
      cmd.add(System.getProperty("java.class.path"));
      cmd.add(cls);
      cmd.addAll(Arrays.asList(args));
      // Standard error is merged in, so out holds both streams in order.
      ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true);
      pb.environment().putAll(env);
      // The child sees end of input at once; this path exists only on Unix-like systems.
      pb.redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")));
      File log = File.createTempFile("jvm", ".log");
      // Output goes to a file, so the child never blocks on a full pipe and the log can be reread
      // while it runs.
      pb.redirectOutput(log);
      Process p = pb.start();
      // The L keeps this in long arithmetic: 300 seconds are 3e11 nanoseconds, beyond an int.
      long end = System.nanoTime() + timeoutSec * 1000000000L;
      boolean exited;
      // Polls every 100 ms until exit, timeout, or a match of done; with done, the whole log is
      // reread on each poll.
      while (!(exited = p.waitFor(100, TimeUnit.MILLISECONDS)) && System.nanoTime() < end
             && (done == null || !done.matcher(read(log)).find())) ;
      // Waits for the killed child, so its output is complete before the log is read and deleted.
      if (!exited) p.destroyForcibly().waitFor();
      String out = read(log);
      log.delete();
      return new Jvm(exited ? p.exitValue() : -1, out);
   }

   private static String read(File log) throws IOException {
      return new String(java.nio.file.Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
   }
}
