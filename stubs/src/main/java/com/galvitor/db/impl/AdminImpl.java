package com.galvitor.db.impl;

import com.galvitor.db.Table;
import com.galvitor.db.TableDescriptor;
import com.galvitor.db.index.IndexDesc;
import com.galvitor.fs.MapRFileSystem;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;
import org.ojai.Document;
import org.ojai.json.impl.JsonValueBuilder;

/** Stand-in: the administration of the platform's tables, on the stand-in host. */
public class AdminImpl {

  private final MapRFileSystem fs;

  public AdminImpl(MapRFileSystem fs) {
    this.fs = fs;
  }

  private TableStore store(String path) {
    return TableStore.of(fs.makeAbsolute(new Path(path)).toString());
  }

  public Table createTable(String path) {
    store(path).create(TableStore.newDescriptor());
    return new MapRDBTableImpl(fs.makeAbsolute(new Path(path)));
  }

  public boolean deleteTable(String path) {
    return store(path).delete();
  }

  public boolean tableExists(String path) {
    return store(path).exists();
  }

  public TableDescriptor getTableDescriptor(String path) {
    TableStore table = store(path);
    return new TableDescriptorImpl(table.getPath(), table.getDescriptor());
  }

  /**
   * The tables in a folder, the table itself, or those matching a glob pattern; the working folder
   * when null. Null when nothing is at the path.
   */
  public List<Path> listTables(String pathOrPattern) throws IOException {
    Path path = fs.makeAbsolute(new Path(pathOrPattern == null ? "." : pathOrPattern));
    FileStatus[] found = fs.globStatus(path);
    if (found == null || found.length == 0) {
      return null;
    }
    if (found.length == 1 && found[0].isDirectory() && !fs.isJsonTable(found[0].getPath())) {
      found = fs.listStatus(found[0].getPath());
    }
    List<Path> tables = new ArrayList<>();
    for (FileStatus status : found) {
      if (fs.isJsonTable(status.getPath())) {
        tables.add(fs.makeAbsolute(status.getPath()));
      }
    }
    return tables;
  }

  public Collection<IndexDesc> getTableIndexes(Path path, boolean includeDisabled) {
    Path table = fs.makeAbsolute(path);
    List<IndexDesc> indexes = new ArrayList<>();
    TableStore store = TableStore.of(table.toString());
    if (store.exists()) {
      for (Object index : store.getDescriptor().getList("indexes")) {
        indexes.add(new IndexDesc(table, (Document) JsonValueBuilder.initFromObject(index)));
      }
    }
    return indexes;
  }

  public Iterable<IndexDesc> getTableIndexes(String path) {
    return getTableIndexes(new Path(path), true);
  }
}
