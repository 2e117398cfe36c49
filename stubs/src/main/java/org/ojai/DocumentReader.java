package org.ojai;

import java.math.BigDecimal;
import java.nio.ByteBuffer;

import org.ojai.types.ODate;
import org.ojai.types.OInterval;
import org.ojai.types.OTime;
import org.ojai.types.OTimestamp;

/**
 * Stand-in of the OJAI API: reads a document as a stream of events; the getters read the value of
 * the current event.
 */
public interface DocumentReader {

  enum EventType {
    NULL, BOOLEAN, STRING, BYTE, SHORT, INT, LONG, FLOAT, DOUBLE, DECIMAL, DATE, TIME, TIMESTAMP,
    INTERVAL, BINARY, START_MAP, END_MAP, START_ARRAY, END_ARRAY
  }

  /** The next event, or null at the end of the document. */
  EventType next();

  boolean inMap();

  String getFieldName();

  int getArrayIndex();

  byte getByte();

  short getShort();

  int getInt();

  long getLong();

  float getFloat();

  double getDouble();

  BigDecimal getDecimal();

  int getDecimalPrecision();

  int getDecimalScale();

  int getDecimalValueAsInt();

  long getDecimalValueAsLong();

  ByteBuffer getDecimalValueAsBytes();

  boolean getBoolean();

  String getString();

  ODate getDate();

  int getDateInt();

  OTime getTime();

  int getTimeInt();

  OTimestamp getTimestamp();

  long getTimestampLong();

  OInterval getInterval();

  int getIntervalDays();

  long getIntervalMillis();

  ByteBuffer getBinary();
}
