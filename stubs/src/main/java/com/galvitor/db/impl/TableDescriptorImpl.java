package com.galvitor.db.impl;

import com.galvitor.db.FamilyDescriptor;
import com.galvitor.db.TableDescriptor;
import com.galvitor.fs.proto.Dbserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.ojai.Document;
import org.ojai.FieldPath;
import org.ojai.json.JsonOptions;
import org.ojai.json.impl.JsonDocument;
import org.ojai.json.impl.JsonValueBuilder;

/**
 * Stand-in: the properties of a table: its path, its column families (id, name, JSON path; the
 * default family at the root), the bulk-load flag and its secondary indexes. A table keeps them in
 * its descriptor document (see TableStore).
 */
public class TableDescriptorImpl implements TableDescriptor {

  static final String DEFAULT_FAMILY = "default";

  private String path;
  private boolean bulkLoad;
  private final List<FamilyDescriptor> families = new ArrayList<>();
  private List<Object> indexes = new ArrayList<>();
  private Properties stream;

  /**
   * The descriptor of a stream read as a table of messages: the default family only, and the
   * stream's own descriptor, which a table created from this one is made with.
   */
  public static TableDescriptorImpl ofStream(String path, Properties streamDescriptor) {
    TableDescriptorImpl d = new TableDescriptorImpl().setPath(path);
    d.stream = streamDescriptor;
    d.families.add(new FamilyDescriptorImpl(1, DEFAULT_FAMILY, FieldPath.parseFrom("")));
    return d;
  }

  /** The descriptor a table's descriptor document holds. */
  static TableDescriptorImpl of(String path, Document desc) {
    TableDescriptorImpl d = new TableDescriptorImpl();
    d.path = path;
    d.bulkLoad = desc.getBoolean("bulkload");
    for (Object family : desc.getList("families")) {
      Map<?, ?> f = (Map<?, ?>) family;
      d.families.add(new FamilyDescriptorImpl(((Number) f.get("id")).intValue(),
          (String) f.get("name"), FieldPath.parseFrom((String) f.get("path"))));
    }
    d.indexes = desc.getList("indexes");
    return d;
  }

  /** The descriptor document, with ids for the families that have none (the default family first). */
  JsonDocument toDocument() {
    List<FamilyDescriptor> all = new ArrayList<>(families);
    if (all.stream().noneMatch(f -> f.getJsonFieldPath().getSegments().isEmpty())) {
      all.add(0, new FamilyDescriptorImpl(null, DEFAULT_FAMILY, FieldPath.parseFrom("")));
    }
    int next = 1;
    for (FamilyDescriptor f : all) {
      Integer id = ((FamilyDescriptorImpl) f).getId();
      next = Math.max(next, id == null ? 0 : id + 1);
    }
    List<Object> list = new ArrayList<>();
    for (FamilyDescriptor f : all) {
      Integer id = ((FamilyDescriptorImpl) f).getId();
      list.add(Map.of("id", id == null ? next++ : id, "name", f.getName(),
          "path", f.getJsonFieldPath().asPathString()));
    }
    JsonDocument doc = new JsonDocument();
    doc.set("families", list).set("bulkload", bulkLoad).set("indexes", indexes);
    return doc;
  }

  @Override
  public TableDescriptorImpl setPath(String path) {
    this.path = path;
    return this;
  }

  public String getPath() {
    return path;
  }

  @Override
  public TableDescriptorImpl setBulkLoad(boolean bulkLoad) {
    this.bulkLoad = bulkLoad;
    return this;
  }

  @Override
  public boolean isBulkLoad() {
    return bulkLoad;
  }

  @Override
  public TableDescriptorImpl addFamily(FamilyDescriptor family) {
    families.add(family);
    return this;
  }

  @Override
  public List<FamilyDescriptor> getFamilies() {
    return new ArrayList<>(families);
  }

  /** Whether the table is the message view of a stream. */
  public boolean isStream() {
    return stream != null;
  }

  /** The stream's own descriptor; null for a table. */
  public Properties getStreamDescriptor() {
    return stream;
  }

  /** The access control of the table; the stand-in host keeps none, so it has no entries. */
  public Dbserver.TableAces.Builder getTableAces() {
    return Dbserver.TableAces.newBuilder();
  }

  /** Leaves the indexes out, for a copy of the table that is made without them. */
  public void resetHasSecondaryIndex() {
    indexes = new ArrayList<>();
  }

  @Override
  public String toString() {
    JsonDocument shown = toDocument();
    shown.set("path", path);
    return shown.asJsonString(new JsonOptions().pretty());
  }
}
