package com.galvitor.db.mapreduce;

import com.galvitor.db.rowcol.DBDocumentImpl;

/** Hadoop serialization of the platform's documents (see DocumentSerialization). */
public class DBDocumentSerialization extends DocumentSerialization {

  @Override
  public boolean accept(Class<?> c) {
    return DBDocumentImpl.class.isAssignableFrom(c);
  }
}
