package testutil;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.TimeUnit;

/** Runs a program's main in a child JVM, as a user starts it, with the test class path. */
public class Jvm {
   public final int exit;
   public final String out;

   private Jvm(int exit, String out) { this.exit = exit; this.out = out; }

   /** Runs cls with args in dir; stdin is empty; fails the run after timeoutSec. */
   public static Jvm run(File dir, int timeoutSec, String cls, String... args) throws Exception {
      return run(Collections.emptyMap(), dir, timeoutSec, cls, args);
   }

   /** The same, with env added to the child's environment. */
   public static Jvm run(Map<String, String> env, File dir, int timeoutSec, String cls, String... args) throws Exception {
      List<String> cmd = new ArrayList<>();
      cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
      cmd.add("-Djava.library.path=" + System.getProperty("java.library.path", ""));
      cmd.add("-cp");
      cmd.add(System.getProperty("java.class.path"));
      cmd.add(cls);
      cmd.addAll(Arrays.asList(args));
      ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true);
      pb.environment().putAll(env);
      pb.redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")));
      File log = File.createTempFile("jvm", ".log");
      pb.redirectOutput(log);
      Process p = pb.start();
      boolean done = p.waitFor(timeoutSec, TimeUnit.SECONDS);
      if (!done) p.destroyForcibly().waitFor();
      String out = new String(java.nio.file.Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
      log.delete();
      return new Jvm(done ? p.exitValue() : -1, out);
   }
}
