package com.galvitor.db;

import java.nio.ByteBuffer;

import org.apache.hadoop.fs.Path;
import org.ojai.store.DocumentStore;

/** Stand-in: a table of the platform's database, a document store. */
public interface Table extends DocumentStore {

  enum TableOption {
    /** Buffer the writes (the stand-in writes through at once). */
    BUFFERWRITE,
    /** Leave _id out of the documents that findById returns. */
    EXCLUDEID
  }

  Table setOption(TableOption option, boolean value);

  /** Deletes the document with that binary id. */
  void delete(ByteBuffer id);

  Path getPath();

  String getName();

  /** The tablets of the table, in key order. */
  TabletInfo[] getTabletInfos();
}
