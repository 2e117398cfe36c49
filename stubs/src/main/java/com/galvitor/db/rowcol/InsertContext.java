package com.galvitor.db.rowcol;

/** Stand-in: how a value is written into a row. */
public final class InsertContext {

  private InsertContext() {
  }

  public enum OpType {
    /** Set, refusing to change the kind of an existing value. */
    SET,
    /** Set, replacing whatever stands at the path. */
    SET_OR_REPLACE,
    /** Any other change. */
    NONE
  }
}
