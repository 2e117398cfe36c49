package org.ojai;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import org.ojai.types.ODate;
import org.ojai.types.OTime;
import org.ojai.types.OTimestamp;

/**
 * Stand-in of the OJAI API: a JSON document, itself a map Value. Field paths such as "a.b[2].c"
 * create and traverse nested maps and arrays. Setters change the document and return it.
 */
public interface Document extends Value, Iterable<Map.Entry<String, Value>> {

  Document setId(String _id);

  Document setId(Value _id);

  Value getId();

  String getIdString();

  int size();

  Document empty();

  Document set(String fieldPath, String value);

  Document set(String fieldPath, boolean value);

  Document set(String fieldPath, byte value);

  Document set(String fieldPath, short value);

  Document set(String fieldPath, int value);

  Document set(String fieldPath, long value);

  Document set(String fieldPath, float value);

  Document set(String fieldPath, double value);

  Document set(String fieldPath, byte[] value);

  Document set(String fieldPath, ByteBuffer value);

  Document set(String fieldPath, ODate value);

  Document set(String fieldPath, OTime value);

  Document set(String fieldPath, OTimestamp value);

  Document set(String fieldPath, Value value);

  Document set(String fieldPath, Document value);

  Document set(String fieldPath, List<? extends Object> value);

  Document set(String fieldPath, Map<String, ? extends Object> value);

  Document setArray(String fieldPath, Object... values);

  Document setArray(String fieldPath, int[] values);

  Document setArray(String fieldPath, boolean[] values);

  Document setNull(String fieldPath);

  Document delete(String fieldPath);

  /** Null when the field is missing. */
  Value getValue(String fieldPath);

  /** Null when the field is missing. */
  String getString(String fieldPath);

  /** The typed getters throw NoSuchElementException when the field is missing. */
  boolean getBoolean(String fieldPath);

  byte getByte(String fieldPath);

  short getShort(String fieldPath);

  int getInt(String fieldPath);

  long getLong(String fieldPath);

  double getDouble(String fieldPath);

  /** Null when the field is missing. */
  ODate getDate(String fieldPath);

  /** Null when the field is missing. */
  OTimestamp getTimestamp(String fieldPath);

  /** Null when the field is missing. */
  ByteBuffer getBinary(String fieldPath);

  Map<String, Object> getMap(String fieldPath);

  List<Object> getList(String fieldPath);

  Map<String, Object> asMap();
}
