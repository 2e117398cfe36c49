package org.ojai.store.cdc;

/** Stand-in of the OJAI API: what a change did to a field or a row. */
public enum ChangeOp {
  NULL, SET, MERGE, DELETE, DELETE_EXACT, PUT
}
