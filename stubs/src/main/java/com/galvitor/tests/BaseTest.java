package com.galvitor.tests;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Permission;

/**
 * Stand-in: the base of the platform's cluster test suites. On a cluster the tables a suite names
 * exist; on the stand-in some do not (replicas, which it does not make), and a table tool run inside
 * a test then ends the JVM through its usage exit. While a test runs, such an exit fails that test
 * instead, so the suite runs on to its summary.
 */
public class BaseTest {

  static {
    System.setSecurityManager(new SecurityManager() {
      @Override
      public void checkPermission(Permission permission) {
      }

      @Override
      public void checkExit(int status) {
        if (StackWalker.getInstance().walk(frames -> frames.anyMatch(
            frame -> frame.getClassName().startsWith("org.junit.runners.")))) {
          throw new SecurityException("System.exit(" + status + ") in a test");
        }
      }
    });
  }

  /**
   * The root of the source tree the suite runs in: the first folder, from the working folder up,
   * that holds stubs/bin. Null when there is none.
   */
  public static Path getSourceRoot() {
    for (Path dir = Paths.get("").toAbsolutePath(); dir != null; dir = dir.getParent()) {
      if (Files.isDirectory(dir.resolve("stubs").resolve("bin"))) {
        return dir;
      }
    }
    return null;
  }
}
