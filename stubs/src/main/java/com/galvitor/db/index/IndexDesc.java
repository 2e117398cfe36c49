package com.galvitor.db.index;

import java.util.List;

import org.apache.hadoop.fs.Path;
import org.ojai.Document;
import org.ojai.json.JsonOptions;

/**
 * Stand-in: a secondary index of a table, as its descriptor keeps it: a name and the indexed fields.
 * The stand-in keeps no index data; an index scan orders the table's rows by the fields.
 */
public class IndexDesc {

  private final Path table;
  private final Document desc;

  public IndexDesc(Path table, Document desc) {
    this.table = table;
    this.desc = desc;
  }

  public Path getTablePath() {
    return table;
  }

  public String getIndexName() {
    return desc.getString("name");
  }

  @SuppressWarnings("unchecked")
  public List<String> getIndexedFields() {
    return (List<String>) (List<?>) desc.getList("fields");
  }

  public String asJsonString(JsonOptions options) {
    return desc.asJsonString(options);
  }

  @Override
  public String toString() {
    return desc.asJsonString();
  }
}
