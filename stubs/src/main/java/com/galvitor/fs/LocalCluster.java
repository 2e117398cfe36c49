package com.galvitor.fs;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in: the stand-in host keeps its whole local "cluster" in one folder on local disk. The
 * folder is the system property galvitor.root, else the environment variable GALVITOR_ROOT, else
 * ${java.io.tmpdir}/galvitor. A cluster path /a/b is the folder root/a/b; /mapr/NAME/a/b names the
 * cluster NAME, and for the local cluster (galvitor.cluster, default "local") it is root/a/b too.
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

  public static String name() {
    return System.getProperty("galvitor.cluster", "local");
  }

  /** The local folder or file of a cluster path. */
  public static Path resolve(String clusterPath) {
    String prefix = "/mapr/" + name();
    if (clusterPath.equals(prefix) || clusterPath.startsWith(prefix + "/")) {
      clusterPath = clusterPath.substring(prefix.length());
    }
    return root().resolve(clusterPath.replaceFirst("^/+", "")).normalize();
  }

  /** The cluster path of a local folder or file under the root. */
  public static String clusterPath(Path local) {
    return "/" + root().relativize(local.toAbsolutePath().normalize()).toString();
  }
}
