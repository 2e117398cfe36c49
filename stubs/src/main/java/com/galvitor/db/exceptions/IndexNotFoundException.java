package com.galvitor.db.exceptions;

import org.apache.hadoop.fs.Path;

/** Stand-in: the table has no index of that name. */
public class IndexNotFoundException extends DBException {

  private static final long serialVersionUID = 1L;

  public IndexNotFoundException(Path table, String indexName) {
    super("Index " + indexName + " not found on table " + table);
  }
}
