/*
 * initFromObject dispatches on the object's class. It recurses through maps, collections and
 * arrays, keying document fields by toString of each map key. Any other object goes through
 * typeOf, which throws IllegalArgumentException for a class it does not list. An existing
 * JsonValue is returned as it is, not copied.
 */
package org.ojai.json.impl;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Map;

import org.ojai.Value;
import org.ojai.Value.Type;
import org.ojai.types.ODate;
import org.ojai.types.OInterval;
import org.ojai.types.OTime;
import org.ojai.types.OTimestamp;

/** Stand-in of the OJAI API: turns plain Java objects into document values. */
public final class JsonValueBuilder {

  private JsonValueBuilder() {
  }

  /**
   * Maps become documents and collections or Java arrays (of objects or of primitives, but bytes)
   * become arrays, recursively; binary values are copied. A value of another implementation is
   * rebuilt from its type and object.
   */
  public static JsonValue initFromObject(Object o) {
    if (o instanceof JsonValue) {
      return (JsonValue) o;
    } else if (o instanceof Value) {
      Value v = (Value) o;
      return initFromObject(v.getType() == Type.NULL ? null : v.getObject());
    } else if (o instanceof Map) {
      JsonDocument doc = new JsonDocument();
      for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
        doc.fields.put(e.getKey().toString(), initFromObject(e.getValue()));
      }
      return doc;
    } else if (o instanceof Collection) {
      JsonList list = new JsonList();
      for (Object item : (Collection<?>) o) {
        list.items.add(initFromObject(item));
      }
      return list;
    } else if (o != null && o.getClass().isArray() && !(o instanceof byte[])) {
      JsonList list = new JsonList();
      for (int i = 0; i < Array.getLength(o); i++) {
        list.items.add(initFromObject(Array.get(o, i)));
      }
      return list;
    } else if (o instanceof ByteBuffer) {
      ByteBuffer buf = ((ByteBuffer) o).duplicate();
      byte[] bytes = new byte[buf.remaining()];
      buf.get(bytes);
      return new JsonValue(Type.BINARY, bytes);
    }
    return new JsonValue(typeOf(o), o instanceof byte[] ? ((byte[]) o).clone() : o);
  }

  private static Type typeOf(Object o) {
    if (o == null) {
      return Type.NULL;
    } else if (o instanceof Boolean) {
      return Type.BOOLEAN;
    } else if (o instanceof String) {
      return Type.STRING;
    } else if (o instanceof Byte) {
      return Type.BYTE;
    } else if (o instanceof Short) {
      return Type.SHORT;
    } else if (o instanceof Integer) {
      return Type.INT;
    } else if (o instanceof Long) {
      return Type.LONG;
    } else if (o instanceof Float) {
      return Type.FLOAT;
    } else if (o instanceof Double) {
      return Type.DOUBLE;
    } else if (o instanceof BigDecimal) {
      return Type.DECIMAL;
    } else if (o instanceof ODate) {
      return Type.DATE;
    } else if (o instanceof OTime) {
      return Type.TIME;
    } else if (o instanceof OTimestamp) {
      return Type.TIMESTAMP;
    } else if (o instanceof OInterval) {
      return Type.INTERVAL;
    } else if (o instanceof byte[]) {
      return Type.BINARY;
    }
    throw new IllegalArgumentException("A document cannot hold a " + o.getClass().getName());
  }
}
