/*
 * getObject, write and equality each go over the items in order, recursing into each item.
 */
package org.ojai.json.impl;

import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Stand-in of the OJAI API: an array value of a document. */
public class JsonList extends JsonValue {

  protected final List<JsonValue> items = new ArrayList<>();

  public JsonList() {
    super(Type.ARRAY, null);
  }

  @Override
  public Object getObject() {
    List<Object> list = new ArrayList<>();
    for (JsonValue item : items) {
      list.add(item.getObject());
    }
    return list;
  }

  @Override
  protected void write(JsonGenerator gen, boolean withTags) throws IOException {
    gen.writeStartArray();
    for (JsonValue item : items) {
      item.write(gen, withTags);
    }
    gen.writeEndArray();
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof JsonList && ((JsonList) o).items.equals(items);
  }

  @Override
  public int hashCode() {
    return items.hashCode();
  }
}
