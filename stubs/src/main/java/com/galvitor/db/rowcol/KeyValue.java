package com.galvitor.db.rowcol;

import org.ojai.Value;
import org.ojai.json.impl.JsonValue;

/** Stand-in: a scalar value of the platform's documents, with how it is written (its op type). */
public class KeyValue extends JsonValue {

  private final InsertContext.OpType opType;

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

  public InsertContext.OpType getOpType() {
    return opType;
  }
}
