package com.galvitor.db.rowcol;

import org.ojai.Value;
import org.ojai.json.impl.JsonList;
import org.ojai.json.impl.JsonValueBuilder;

/** Stand-in: an array of the platform's documents. */
public class DBList extends JsonList {

  /** An empty array; the stand-in does not keep the op type. */
  public DBList(InsertContext.OpType opType) {
  }

  /** Appends an item: a scalar, a document or an array. */
  public void addToDBListAndSetOpTypeAndFlags(Value item) {
    items.add(JsonValueBuilder.initFromObject(item));
  }
}
