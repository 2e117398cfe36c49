package com.galvitor.db.rowcol;

/** Stand-in: what the encoded bytes of a column family do to the row. */
public enum SerializationAction {
  /** The family holds no value, only times (e.g. a deleted row). */
  NO_ACTION,
  /** The family's values are set. */
  SET
}
