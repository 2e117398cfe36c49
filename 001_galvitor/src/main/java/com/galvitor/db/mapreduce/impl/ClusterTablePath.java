package com.galvitor.db.mapreduce.impl;

import java.net.URI;
import java.util.Objects;

/**
 * A table path that may name its cluster: /mapr/CLUSTER/path, or a path on the local cluster
 * (clusterName null).
 */
public class ClusterTablePath {

  private static final String CLUSTER_PREFIX = "/mapr/";

  public final String clusterName;
  public final String tablePathName;

  private ClusterTablePath(String clusterName, String tablePathName) {
    this.clusterName = clusterName;
    this.tablePathName = tablePathName;
  }

  public static ClusterTablePath parse(String path) {
    if (path.startsWith(CLUSTER_PREFIX)) {
      int end = path.indexOf('/', CLUSTER_PREFIX.length());
      return end < 0 ? new ClusterTablePath(path.substring(CLUSTER_PREFIX.length()), "/")
          : new ClusterTablePath(path.substring(CLUSTER_PREFIX.length(), end), path.substring(end));
    }
    return new ClusterTablePath(null, path);
  }

  /** Whether both name the same table on the same cluster. */
  public static boolean equal(ClusterTablePath a, ClusterTablePath b) {
    return Objects.equals(a.clusterName, b.clusterName) && a.tablePathName.equals(b.tablePathName);
  }

  /** The URI of the cluster's file system, to which a path is appended. */
  public URI getClusterUri() {
    return URI.create(clusterName == null ? "maprfs:///" : "maprfs://" + clusterName);
  }
}
