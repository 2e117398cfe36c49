package com.galvitor.fs.utils.ssh;

import com.galvitor.fs.LocalCluster;
import com.galvitor.tests.BaseTest;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

/**
 * Stand-in: the cluster of the platform's test suites, which runs their commands on its nodes.
 * The stand-in host is this machine: a command runs here through bash, with the source tree's
 * stubs/bin (the platform's commands) first on PATH and GALVITOR_ROOT set to the stand-in root.
 */
public final class TestCluster {

  private TestCluster() {
  }

  /** What a command printed and its exit code. */
  public static final class CommandResult {
    private final int exitCode;
    private final String stdOut;
    private final String stdErr;

    CommandResult(int exitCode, String stdOut, String stdErr) {
      this.exitCode = exitCode;
      this.stdOut = stdOut;
      this.stdErr = stdErr;
    }

    public int getExitCode() {
      return exitCode;
    }

    public String getStdOut() {
      return stdOut;
    }

    /** Standard output, then standard error. */
    public String getOutput() {
      return stdOut + stdErr;
    }
  }

  /** Runs the command line and waits for it to end. */
  public static CommandResult runCommand(String command) throws IOException, InterruptedException {
    ProcessBuilder builder = new ProcessBuilder("/bin/bash", "-c", command);
    Map<String, String> env = builder.environment();
    Path sourceRoot = BaseTest.getSourceRoot();
    if (sourceRoot != null) {
      String path = env.get("PATH");
      env.put("PATH", sourceRoot.resolve("stubs").resolve("bin")
          + (path == null ? "" : File.pathSeparator + path));
    }
    env.put("GALVITOR_ROOT", LocalCluster.root().toString());
    Path out = Files.createTempFile("command", ".out");
    Path err = Files.createTempFile("command", ".err");
    try {
      Process process = builder.redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")))
          .redirectOutput(out.toFile()).redirectError(err.toFile()).start();
      int exitCode = process.waitFor();
      return new CommandResult(exitCode, Files.readString(out, StandardCharsets.UTF_8),
          Files.readString(err, StandardCharsets.UTF_8));
    } finally {
      Files.delete(out);
      Files.delete(err);
    }
  }
}
