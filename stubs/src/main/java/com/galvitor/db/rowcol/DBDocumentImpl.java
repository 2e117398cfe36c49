package com.galvitor.db.rowcol;

import com.galvitor.db.DBDocument;
import com.galvitor.db.ojai.DBDocumentReader2;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.ojai.Document;
import org.ojai.DocumentReader;
import org.ojai.FieldPath;
import org.ojai.Value;
import org.ojai.json.JsonOptions;
import org.ojai.json.impl.JsonDocument;
import org.ojai.json.impl.JsonValueBuilder;

/**
 * Stand-in: the platform's document, as the database stores and returns it. A document read from
 * a table also holds the times of its nodes (by field path; the row itself at the empty path) and
 * the table's column families (JSON path to family id); a document decoded from an exported row
 * also holds the encoded bytes of each family it has values in.
 */
public class DBDocumentImpl extends JsonDocument implements DBDocument {

  private Map<FieldPath, TimeDescriptor> times = Collections.emptyMap();
  private Map<FieldPath, Integer> jsonPathMap = Collections.emptyMap();
  private Map<Integer, ByteBuffer> cachedBuffers = Collections.emptyMap();

  /** A copy of the document's fields as the platform's document (no times). */
  public static DBDocumentImpl copyOf(Document doc) {
    DBDocumentImpl copy = new DBDocumentImpl();
    for (Map.Entry<String, Value> e : doc) {
      copy.setValue("`" + e.getKey() + "`", JsonValueBuilder.initFromObject(e.getValue().getObject()));
    }
    return copy;
  }

  /** The times of the nodes, by field path; empty for a document that was never stored. */
  public Map<FieldPath, TimeDescriptor> getTimes() {
    return times;
  }

  public void setTimes(Map<FieldPath, TimeDescriptor> times) {
    this.times = times;
  }

  /** The column families of the document's table: JSON path to family id. */
  public Map<FieldPath, Integer> getJsonPathMap() {
    return jsonPathMap;
  }

  public void setJsonPathMap(Map<FieldPath, Integer> jsonPathMap) {
    this.jsonPathMap = jsonPathMap;
  }

  /** The encoded bytes of each family that holds values, by family id. */
  public Map<Integer, ByteBuffer> getCachedBuffers() {
    return cachedBuffers;
  }

  void setCachedBuffers(Map<Integer, ByteBuffer> cachedBuffers) {
    this.cachedBuffers = cachedBuffers;
  }

  /** Reads the document as events, each node with its times (a DBDocumentReader2). */
  public DocumentReader asReader() {
    return new DBDocumentReader2(this);
  }

  /** The value at the path, with its place among the fields of its map (null when missing). */
  public KeyValue getKeyValue(String fieldPath) {
    Value value = getValue(fieldPath);
    if (value == null) {
      return null;
    }
    List<Object> segments = FieldPath.parseFrom(fieldPath).getSegments();
    Object parent = asMap();
    for (Object segment : segments.subList(0, segments.size() - 1)) {
      parent = segment instanceof Integer ? ((List<?>) parent).get((Integer) segment)
          : ((Map<?, ?>) parent).get(segment);
    }
    Object last = segments.get(segments.size() - 1);
    return KeyValue.of(value, InsertContext.OpType.NONE, last instanceof Integer ? (Integer) last
        : new ArrayList<>(((Map<?, ?>) parent).keySet()).indexOf(last));
  }

  /**
   * The fields as text, each leaf with its update time: "a.b":1@1700000000000.0, ... (the stand-in
   * shows no family, so the families are not needed).
   */
  public String getStringWithTs(Map<FieldPath, Integer> families) {
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<FieldPath, TimeDescriptor> e : new TreeMap<>(times).entrySet()) {
      Value value = getValue(e.getKey().asPathString());
      if (value != null && value.getType() != Value.Type.MAP && value.getType() != Value.Type.ARRAY) {
        sb.append('"').append(e.getKey().asPathString()).append("\":")
            .append(value.asJsonString(JsonOptions.WITH_TAGS)).append('@')
            .append(e.getValue().updateTime).append(", ");
      }
    }
    return sb.length() == 0 ? "" : sb.substring(0, sb.length() - 2);
  }
}
