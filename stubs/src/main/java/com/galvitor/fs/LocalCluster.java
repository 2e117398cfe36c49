package com.galvitor.fs;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in: the stand-in host keeps its whole local "cluster" in one folder on local disk. The
 * folder is the system property galvitor.root, else the environment variable GALVITOR_ROOT, else
 * ${java.io.tmpdir}/galvitor.
 */
public final class LocalCluster {

  private LocalCluster() {
  }

  public static Path root() {
    String root = System.getProperty("galvitor.root");
    if (root == null || root.isEmpty()) {
      root = System.getenv("GALVITOR_ROOT");
    }
    if (root == null || root.isEmpty()) {
      root = Paths.get(System.getProperty("java.io.tmpdir"), "galvitor").toString();
    }
    return Paths.get(root).toAbsolutePath();
  }
}
