/*
 * Each accessor parses its path into name and index segments and walks the nested maps and lists
 * to the parent of the last segment, creating parents only when setting; reads return null on a
 * missing parent, and only the typed number and boolean getters throw, through required().
 */
package org.ojai.json.impl;

import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.ojai.Document;
import org.ojai.DocumentConstants;
import org.ojai.FieldPath;
import org.ojai.Value;
import org.ojai.types.ODate;
import org.ojai.types.OTime;
import org.ojai.types.OTimestamp;

/**
 * Stand-in of the OJAI API: the document implementation, a map of fields in insertion order. A
 * setter creates the maps and arrays its path needs, replacing what stands in the way; an array
 * index past the end pads the array with nulls.
 */
public class JsonDocument extends JsonValue implements Document {

  protected final Map<String, JsonValue> fields = new LinkedHashMap<>();

  public JsonDocument() {
    super(Type.MAP, null);
  }

  private static JsonValue child(JsonValue container, Object segment) {
    if (segment instanceof String && container instanceof JsonDocument) {
      return ((JsonDocument) container).fields.get(segment);
    } else if (segment instanceof Integer && container instanceof JsonList) {
      List<JsonValue> items = ((JsonList) container).items;
      int i = (Integer) segment;
      return i < items.size() ? items.get(i) : null;
    }
    return null;
  }

  private static void put(JsonValue container, Object segment, JsonValue value) {
    if (container instanceof JsonDocument) {
      ((JsonDocument) container).fields.put((String) segment, value);
    } else {
      List<JsonValue> items = ((JsonList) container).items;
      int i = (Integer) segment;
      while (items.size() <= i) {
        items.add(new JsonValue(Type.NULL, null));
      }
      items.set(i, value);
    }
  }

  /** The container that holds the last segment of the path, created when create is true. */
  private JsonValue parentOf(List<Object> segments, boolean create) {
    JsonValue container = this;
    for (int i = 0; container != null && i < segments.size() - 1; i++) {
      JsonValue next = child(container, segments.get(i));
      boolean wantList = segments.get(i + 1) instanceof Integer;
      if (create && (wantList ? !(next instanceof JsonList) : !(next instanceof JsonDocument))) {
        next = wantList ? new JsonList() : new JsonDocument();
        put(container, segments.get(i), next);
      }
      container = next;
    }
    return container;
  }

  /** Sets the value at the path, as it is. */
  public Document setValue(String fieldPath, JsonValue value) {
    List<Object> segments = FieldPath.parseFrom(fieldPath).getSegments();
    put(parentOf(segments, true), segments.get(segments.size() - 1), value);
    return this;
  }

  private Document setObject(String fieldPath, Object value) {
    return setValue(fieldPath, JsonValueBuilder.initFromObject(value));
  }

  @Override
  public Value getValue(String fieldPath) {
    List<Object> segments = FieldPath.parseFrom(fieldPath).getSegments();
    if (segments.isEmpty()) {
      return this;
    }
    JsonValue parent = parentOf(segments, false);
    return parent == null ? null : child(parent, segments.get(segments.size() - 1));
  }

  @Override
  public Document delete(String fieldPath) {
    List<Object> segments = FieldPath.parseFrom(fieldPath).getSegments();
    JsonValue parent = parentOf(segments, false);
    Object last = segments.get(segments.size() - 1);
    if (child(parent, last) != null) {
      if (parent instanceof JsonDocument) {
        ((JsonDocument) parent).fields.remove(last);
      } else {
        ((JsonList) parent).items.remove((int) (Integer) last);
      }
    }
    return this;
  }

  private Value required(String fieldPath) {
    Value value = getValue(fieldPath);
    if (value == null) {
      throw new NoSuchElementException("The document has no field " + fieldPath);
    }
    return value;
  }

  @Override
  public Document setId(String _id) {
    return set(DocumentConstants.ID_FIELD, _id);
  }

  @Override
  public Document setId(Value _id) {
    return set(DocumentConstants.ID_FIELD, _id);
  }

  @Override
  public Value getId() {
    return fields.get(DocumentConstants.ID_FIELD);
  }

  @Override
  public String getIdString() {
    Value id = getId();
    return id == null ? null : id.getString();
  }

  @Override
  public int size() {
    return fields.size();
  }

  @Override
  public Document empty() {
    fields.clear();
    return this;
  }

  @Override
  public Iterator<Map.Entry<String, Value>> iterator() {
    return Collections.<String, Value>unmodifiableMap(fields).entrySet().iterator();
  }

  @Override
  public Document set(String fieldPath, String value) {
    return setObject(fieldPath, value);
  }

  @Override
  public Document set(String fieldPath, boolean value) {
    return setObject(fieldPath, value);
  }

  @Override
  public Document set(String fieldPath, byte value) {
    return setObject(fieldPath, value);
  }

  @Override
  public Document set(String fieldPath, short value) {
    return setObject(fieldPath, value);
  }

  @Override
  public Document set(String fieldPath, int value) {
    return setObject(fieldPath, value);
  }

  @Override
  public Document set(String fieldPath, long value) {
    return setObject(fieldPath, value);
  }

  @Override
  public Document set(String fieldPath, float value) {
    return setObject(fieldPath, value);
  }

  @Override
  public Document set(String fieldPath, double value) {
    return setObject(fieldPath, value);
  }

  @Override
  public Document set(String fieldPath, byte[] value) {
    return setObject(fieldPath, value);
  }

  @Override
  public Document set(String fieldPath, ByteBuffer value) {
    return setObject(fieldPath, value);
  }

  @Override
  public Document set(String fieldPath, ODate value) {
    return setObject(fieldPath, value);
  }

  @Override
  public Document set(String fieldPath, OTime value) {
    return setObject(fieldPath, value);
  }

  @Override
  public Document set(String fieldPath, OTimestamp value) {
    return setObject(fieldPath, value);
  }

  @Override
  public Document set(String fieldPath, Value value) {
    return setObject(fieldPath, value);
  }

  @Override
  public Document set(String fieldPath, Document value) {
    return setObject(fieldPath, value);
  }

  @Override
  public Document set(String fieldPath, List<? extends Object> value) {
    return setObject(fieldPath, value);
  }

  @Override
  public Document set(String fieldPath, Map<String, ? extends Object> value) {
    return setObject(fieldPath, value);
  }

  @Override
  public Document setArray(String fieldPath, Object... values) {
    return setObject(fieldPath, values);
  }

  @Override
  public Document setArray(String fieldPath, int[] values) {
    return setObject(fieldPath, values);
  }

  @Override
  public Document setArray(String fieldPath, boolean[] values) {
    return setObject(fieldPath, values);
  }

  @Override
  public Document setNull(String fieldPath) {
    return setObject(fieldPath, null);
  }

  @Override
  public String getString(String fieldPath) {
    Value value = getValue(fieldPath);
    return value == null ? null : value.getString();
  }

  @Override
  public boolean getBoolean(String fieldPath) {
    return required(fieldPath).getBoolean();
  }

  @Override
  public byte getByte(String fieldPath) {
    return required(fieldPath).getByte();
  }

  @Override
  public short getShort(String fieldPath) {
    return required(fieldPath).getShort();
  }

  @Override
  public int getInt(String fieldPath) {
    return required(fieldPath).getInt();
  }

  @Override
  public long getLong(String fieldPath) {
    return required(fieldPath).getLong();
  }

  @Override
  public double getDouble(String fieldPath) {
    return required(fieldPath).getDouble();
  }

  @Override
  public ODate getDate(String fieldPath) {
    Value value = getValue(fieldPath);
    return value == null ? null : value.getDate();
  }

  @Override
  public OTimestamp getTimestamp(String fieldPath) {
    Value value = getValue(fieldPath);
    return value == null ? null : value.getTimestamp();
  }

  @Override
  public ByteBuffer getBinary(String fieldPath) {
    Value value = getValue(fieldPath);
    return value == null ? null : value.getBinary();
  }

  @Override
  public Map<String, Object> getMap(String fieldPath) {
    Value value = getValue(fieldPath);
    return value == null ? null : value.getMap();
  }

  @Override
  public List<Object> getList(String fieldPath) {
    Value value = getValue(fieldPath);
    return value == null ? null : value.getList();
  }

  @Override
  public Map<String, Object> asMap() {
    return getMap();
  }

  @Override
  public Object getObject() {
    Map<String, Object> map = new LinkedHashMap<>();
    for (Map.Entry<String, JsonValue> e : fields.entrySet()) {
      map.put(e.getKey(), e.getValue().getObject());
    }
    return map;
  }

  @Override
  protected void write(JsonGenerator gen, boolean withTags) throws IOException {
    gen.writeStartObject();
    for (Map.Entry<String, JsonValue> e : fields.entrySet()) {
      gen.writeFieldName(e.getKey());
      e.getValue().write(gen, withTags);
    }
    gen.writeEndObject();
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof JsonDocument && ((JsonDocument) o).fields.equals(fields);
  }

  @Override
  public int hashCode() {
    return fields.hashCode();
  }
}
