package com.galvitor.db;

import org.apache.hadoop.fs.Path;

/** Stand-in: the administration of the platform's tables. */
public interface Admin {

  boolean tableExists(String path);

  TableDescriptor getTableDescriptor(String path);

  Table createTable(String path);

  Table createTable(TableDescriptor desc);

  void alterTable(TableDescriptor desc);

  /** Deletes the table; false (and nothing else) when there is none. */
  boolean deleteTable(String path);

  boolean deleteTable(Path path);

  void close();
}
