package org.ojai;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import org.ojai.types.ODate;
import org.ojai.types.OInterval;
import org.ojai.types.OTime;
import org.ojai.types.OTimestamp;

/**
 * Stand-in of the OJAI API: one typed value of a document. The numeric getters convert between
 * the numeric types; getMap, getList and getObject give plain Java objects.
 */
public interface Value extends JsonString {

  enum Type {
    NULL, BOOLEAN, STRING, BYTE, SHORT, INT, LONG, FLOAT, DOUBLE, DECIMAL, DATE, TIME, TIMESTAMP,
    INTERVAL, BINARY, MAP, ARRAY
  }

  Type getType();

  byte getByte();

  short getShort();

  int getInt();

  long getLong();

  float getFloat();

  double getDouble();

  BigDecimal getDecimal();

  boolean getBoolean();

  String getString();

  ODate getDate();

  int getDateAsInt();

  OTime getTime();

  int getTimeAsInt();

  OTimestamp getTimestamp();

  long getTimestampAsLong();

  OInterval getInterval();

  long getIntervalAsLong();

  ByteBuffer getBinary();

  Map<String, Object> getMap();

  List<Object> getList();

  Object getObject();
}
