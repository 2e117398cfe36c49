package com.galvitor.db.impl;

import com.galvitor.db.TableDescriptor;

import org.ojai.json.JsonOptions;
import org.ojai.json.impl.JsonDocument;

/**
 * Stand-in: the properties of a table, as its descriptor document holds them: the column families
 * (id, name, JSON path), the bulk-load flag and the indexes.
 */
public class TableDescriptorImpl implements TableDescriptor {

  private final String path;
  private final JsonDocument desc;

  TableDescriptorImpl(String path, JsonDocument desc) {
    this.path = path;
    this.desc = desc;
  }

  @Override
  public String toString() {
    JsonDocument shown = new JsonDocument();
    shown.set("path", path);
    shown.set("families", desc.getList("families"));
    shown.set("bulkload", desc.getBoolean("bulkload"));
    return shown.asJsonString(new JsonOptions().pretty());
  }
}
