package com.galvitor.db.rowcol;

import org.ojai.Value;
import org.ojai.json.impl.JsonList;
import org.ojai.json.impl.JsonValueBuilder;

/** Stand-in: an array of the platform's documents, with how it is written (its op type). */
public class DBList extends JsonList {

  private final InsertContext.OpType opType;

  public DBList(InsertContext.OpType opType) {
    this.opType = opType;
  }

  public InsertContext.OpType getOpType() {
    return opType;
  }

  /** Appends an item: a scalar, a document or an array. */
  public void addToDBListAndSetOpTypeAndFlags(Value item) {
    items.add(JsonValueBuilder.initFromObject(item));
  }
}
