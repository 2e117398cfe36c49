package org.ojai.store.cdc;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import org.ojai.Value;
import org.ojai.types.OTimestamp;

/** Stand-in of the OJAI API: one changed node of a change-data record, with its op and value. */
public interface ChangeNode {

  ChangeEvent getEvent();

  ChangeOp getOp();

  String getFieldName();

  boolean inMap();

  boolean inArray();

  Value getValue();

  @Deprecated
  Value.Type getType();

  byte getByte();

  short getShort();

  int getInt();

  long getLong();

  float getFloat();

  double getDouble();

  BigDecimal getDecimal();

  boolean getBoolean();

  String getString();

  OTimestamp getTimestamp();

  long getTimestampAsLong();

  ByteBuffer getBinary();

  Map<String, Object> getMap();

  List<Object> getList();

  Object getObject();
}
