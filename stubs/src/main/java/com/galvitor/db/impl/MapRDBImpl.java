package com.galvitor.db.impl;

import com.galvitor.db.JsonTable;
import com.galvitor.db.index.IndexDesc;
import com.galvitor.db.rowcol.DBDocumentImpl;
import com.galvitor.fs.MapRFileSystem;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.ojai.Document;
import org.ojai.json.Json;
import org.ojai.store.QueryCondition;

/** Stand-in: the factory of the platform's database objects. */
public final class MapRDBImpl {

  private static final Configuration CONF = new Configuration();

  private MapRDBImpl() {
  }

  /** The default file system of the stand-in host; relative paths are resolved against it. */
  static MapRFileSystem fs() {
    try {
      return (MapRFileSystem) FileSystem.get(CONF);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public static JsonTable getTable(Path path) {
    return new MapRDBTableImpl(fs().makeAbsolute(path));
  }

  public static JsonTable getTable(String path) {
    return getTable(new Path(path));
  }

  public static JsonTable getIndexTable(IndexDesc index) {
    return new MapRDBIndexImpl(index);
  }

  public static QueryCondition newCondition() {
    return new ConditionImpl();
  }

  public static Document newDocument() {
    return new DBDocumentImpl();
  }

  public static Document newDocument(String json) {
    return MapRDBTableImpl.copy(Json.newDocument(json));
  }
}
