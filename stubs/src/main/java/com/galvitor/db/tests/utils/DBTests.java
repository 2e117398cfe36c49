package com.galvitor.db.tests.utils;

import com.galvitor.db.JsonTable;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.impl.TableStore;

import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.fs.Path;
import org.ojai.json.impl.JsonDocument;

/** Stand-in: the platform's test helpers for tables; test tables live under /tests. */
public final class DBTests {

  private DBTests() {
  }

  public static Path getTablePath(String name) {
    return new Path("/tests/" + name);
  }

  /** A new, empty table of that name, replacing one that exists. */
  public static JsonTable createOrReplaceTable(String name) {
    TableStore store = TableStore.of(getTablePath(name).toString());
    store.delete();
    store.create(TableStore.newDescriptor());
    return MapRDBImpl.getTable(getTablePath(name));
  }

  /** Adds an index on the fields to the table's descriptor. */
  public static void createIndex(String tableName, String indexName, String[] indexedFields) {
    TableStore store = TableStore.of(getTablePath(tableName).toString());
    JsonDocument desc = store.getDescriptor();
    JsonDocument index = new JsonDocument();
    index.set("name", indexName).set("fields", Arrays.asList((Object[]) indexedFields));
    List<Object> indexes = desc.getList("indexes");
    indexes.add(index.asMap());
    desc.set("indexes", indexes);
    store.setDescriptor(desc);
  }
}
