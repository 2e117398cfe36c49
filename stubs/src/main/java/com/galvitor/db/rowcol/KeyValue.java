package com.galvitor.db.rowcol;

import org.ojai.Value;
import org.ojai.json.impl.JsonValue;

/**
 * Stand-in: a value of the platform's documents, with how it is written (its op type) and, read
 * from a row, its place among the fields of its map.
 */
public class KeyValue extends JsonValue {

  private final InsertContext.OpType opType;
  private int orderOfField;

  public KeyValue(Value.Type type) {
    this(type, null, InsertContext.OpType.NONE);
  }

  KeyValue(Value.Type type, Object value, InsertContext.OpType opType) {
    super(type, value);
    this.opType = opType;
  }

  /** The same value with the given op type. */
  static KeyValue of(Value value, InsertContext.OpType opType) {
    JsonValue v = (JsonValue) value;
    return new KeyValue(v.getType(), v.getType() == Value.Type.BINARY ? v.getBinary().array()
        : v.getObject(), opType);
  }

  /** The same value with its place among the fields of its map. */
  static KeyValue of(Value value, InsertContext.OpType opType, int orderOfField) {
    KeyValue keyValue = of(value, opType);
    keyValue.orderOfField = orderOfField;
    return keyValue;
  }

  public int getOrderOfField() {
    return orderOfField;
  }

  public InsertContext.OpType getOpType() {
    return opType;
  }
}
