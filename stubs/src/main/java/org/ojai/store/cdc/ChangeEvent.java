package org.ojai.store.cdc;

/** Stand-in of the OJAI API: the kind of node a change-data reader stands on. */
public enum ChangeEvent {
  NULL, NODE, START_MAP, END_MAP, START_ARRAY, END_ARRAY
}
