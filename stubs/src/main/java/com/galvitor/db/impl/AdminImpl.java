package com.galvitor.db.impl;

import com.galvitor.db.Admin;
import com.galvitor.db.FamilyDescriptor;
import com.galvitor.db.Table;
import com.galvitor.db.TableDescriptor;
import com.galvitor.db.exceptions.DBException;
import com.galvitor.db.index.IndexDesc;
import com.galvitor.fs.MapRFileSystem;
import com.galvitor.kafka.eventstreams.impl.StreamStore;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;
import org.ojai.Document;
import org.ojai.Value;
import org.ojai.json.impl.JsonDocument;
import org.ojai.json.impl.JsonValueBuilder;

/** Stand-in: the administration of the platform's tables, on the stand-in host. */
public class AdminImpl implements Admin {

  private final MapRFileSystem fs;

  public AdminImpl(MapRFileSystem fs) {
    this.fs = fs;
  }

  private TableStore store(String path) {
    return TableStore.of(fs.makeAbsolute(new Path(path)).toString());
  }

  @Override
  public Table createTable(String path) {
    return createTable(new TableDescriptorImpl().setPath(path));
  }

  @Override
  public Table createTable(TableDescriptor desc) {
    return createTable(desc, (Value[]) null);
  }

  /** Creates the table presplit at the given ids (none: one tablet). */
  public Table createTable(TableDescriptor desc, String[] splitIds) {
    Value[] splits = new Value[splitIds.length];
    for (int i = 0; i < splitIds.length; i++) {
      splits[i] = JsonValueBuilder.initFromObject(splitIds[i]);
    }
    return createTable(desc, splits);
  }

  /** Creates the table presplit at the given ids (null: one tablet). */
  public Table createTable(TableDescriptor desc, Value[] splits) {
    String path = ((TableDescriptorImpl) desc).getPath();
    if (((TableDescriptorImpl) desc).isStream()) {
      try {
        StreamStore.of(fs.makeAbsolute(new Path(path)).toString())
            .create(((TableDescriptorImpl) desc).getStreamDescriptor());
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
      return MapRDBImpl.getTable(path);
    }
    List<ByteBuffer> keys = new ArrayList<>();
    for (Value split : splits == null ? new Value[0] : splits) {
      keys.add(IdCodec.encode(split));
    }
    Collections.sort(keys);
    JsonDocument doc = ((TableDescriptorImpl) desc).toDocument();
    doc.set("splits", new ArrayList<Object>(keys));
    store(path).create(doc);
    return MapRDBImpl.getTable(path);
  }

  /** Writes the descriptor's families, flags and indexes; the tablets and changelogs stay. */
  @Override
  public void alterTable(TableDescriptor desc) {
    TableStore table = store(((TableDescriptorImpl) desc).getPath());
    JsonDocument doc = ((TableDescriptorImpl) desc).toDocument();
    doc.set("splits", table.getDescriptor().getList("splits"));
    doc.set("changelogs", Changelog.list(table.getPath()));
    table.setDescriptor(doc);
  }

  /** Adds a column family to the table; it gets the next free id. */
  public void addFamily(Path path, FamilyDescriptor family) {
    alterTable(getTableDescriptor(path).addFamily(family));
  }

  /** Gives the table's family of that name the name and JSON path of the family; its id stays. */
  public void alterFamily(Path path, String familyName, FamilyDescriptor family) {
    TableStore table = store(path.toString());
    JsonDocument doc = table.getDescriptor();
    List<Object> families = new ArrayList<>();
    boolean found = false;
    for (Object f : doc.getList("families")) {
      Map<?, ?> old = (Map<?, ?>) f;
      if (familyName.equals(old.get("name"))) {
        f = Map.of("id", old.get("id"), "name", family.getName(),
            "path", family.getJsonFieldPath().asPathString());
        found = true;
      }
      families.add(f);
    }
    if (!found) {
      throw new DBException("Table " + path + " has no column family " + familyName);
    }
    doc.set("families", families);
    table.setDescriptor(doc);
  }

  /** Has nothing to release: the stand-in's admin holds no connection. */
  public void close() {
  }

  /** Deletes the table, or the stream, at the path. */
  @Override
  public boolean deleteTable(String path) {
    if (fs.isStream(new Path(path))) {
      try {
        StreamStore.of(fs.makeAbsolute(new Path(path)).toString()).delete();
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
      return true;
    }
    return store(path).delete();
  }

  @Override
  public boolean deleteTable(Path path) {
    return deleteTable(path.toString());
  }

  @Override
  public boolean tableExists(String path) {
    return fs.isJsonTable(new Path(path));
  }

  @Override
  public TableDescriptor getTableDescriptor(String path) {
    if (fs.isStream(new Path(path))) {
      return ((MapRDBTableImpl) MapRDBImpl.getTable(path)).getTableDescriptor();
    }
    TableStore table = store(path);
    return TableDescriptorImpl.of(table.getPath(), table.getDescriptor());
  }

  public TableDescriptor getTableDescriptor(Path path) {
    return getTableDescriptor(path.toString());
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

  /** Adds an index on the fields to the table's descriptor. */
  public void addIndex(Path path, String indexName, String[] indexedFields) {
    TableStore store = store(path.toString());
    JsonDocument desc = store.getDescriptor();
    JsonDocument index = new JsonDocument();
    index.set("name", indexName).set("fields", Arrays.asList((Object[]) indexedFields));
    List<Object> indexes = desc.getList("indexes");
    indexes.add(index.asMap());
    desc.set("indexes", indexes);
    store.setDescriptor(desc);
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
