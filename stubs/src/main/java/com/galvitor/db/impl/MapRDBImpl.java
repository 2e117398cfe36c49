package com.galvitor.db.impl;

import com.galvitor.db.Admin;
import com.galvitor.db.FamilyDescriptor;
import com.galvitor.db.JsonTable;
import com.galvitor.db.TableDescriptor;
import com.galvitor.db.index.IndexDesc;
import com.galvitor.db.rowcol.DBDocumentImpl;
import com.galvitor.db.rowcol.MutationImpl;
import com.galvitor.fs.MapRFileSystem;
import com.galvitor.kafka.eventstreams.impl.MessageStore;
import com.galvitor.kafka.eventstreams.impl.StreamStore;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.ojai.Document;
import org.ojai.FieldPath;
import org.ojai.json.Json;
import org.ojai.store.DocumentMutation;
import org.ojai.store.QueryCondition;

/** Stand-in: the factory of the platform's database objects. */
public final class MapRDBImpl {

  private static final Configuration CONF = new Configuration();

  private MapRDBImpl() {
  }

  /** The default file system of the stand-in host; relative paths are resolved against it. */
  private static MapRFileSystem fs() {
    try {
      return (MapRFileSystem) FileSystem.get(CONF);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /** The table at the path; a stream gives the table of its messages. */
  public static JsonTable getTable(Path path) {
    Path absolute = fs().makeAbsolute(path);
    if (fs().isStream(absolute)) {
      return new MessageStore(StreamStore.of(absolute.toString()), topic -> true);
    }
    return new MapRDBTableImpl(absolute);
  }

  public static JsonTable getTable(String path) {
    return getTable(new Path(path));
  }

  /** The table with the options the configuration sets (maprdb.table.impl.*). */
  public static JsonTable getTable(Configuration conf, Path path) {
    MapRDBTableImpl table = (MapRDBTableImpl) getTable(path);
    String[][] keys = {{"maprdb.table.impl.preserve_timestamps", "PRESERVE_TIMESTAMP"},
        {"maprdb.table.impl.get_deletes", "GET_DELETES"},
        {"maprdb.table.impl.exclude_embeddedfamily", "EXCLUDE_EMBEDDEDFAMILY"},
        {"maprdb.table.impl.read_all_cfs", "READ_ALL_CFS"}};
    for (String[] key : keys) {
      if (conf.get(key[0]) != null) {
        table.setPrivateOption(BaseJsonTable.TablePrivateOption.valueOf(key[1]),
            conf.getBoolean(key[0], false));
      }
    }
    return table;
  }

  public static JsonTable getIndexTable(IndexDesc index) {
    return new MapRDBIndexImpl(index);
  }

  public static boolean tableExists(String path) {
    return newAdmin().tableExists(path);
  }

  public static boolean deleteTable(String path) {
    return newAdmin().deleteTable(path);
  }

  public static Admin newAdmin() {
    return new AdminImpl(fs());
  }

  public static TableDescriptor newTableDescriptor(String path) {
    return new TableDescriptorImpl().setPath(path);
  }

  public static TableDescriptor newTableDescriptor(Path path) {
    return newTableDescriptor(path.toString());
  }

  public static FamilyDescriptor newDefaultFamilyDescriptor() {
    return newFamilyDescriptor(TableDescriptorImpl.DEFAULT_FAMILY, "");
  }

  /** A family with no name and no path yet. */
  public static FamilyDescriptor newFamilyDescriptor() {
    return new FamilyDescriptorImpl(null, null, null);
  }

  public static FamilyDescriptor newFamilyDescriptor(String name, String jsonPath) {
    return new FamilyDescriptorImpl(null, name, FieldPath.parseFrom(jsonPath));
  }

  public static QueryCondition newCondition() {
    return new ConditionImpl();
  }

  public static DocumentMutation newMutation() {
    return new MutationImpl();
  }

  public static Document newDocument() {
    return new DBDocumentImpl();
  }

  public static Document newDocument(String json) {
    return DBDocumentImpl.copyOf(Json.newDocument(json));
  }
}
