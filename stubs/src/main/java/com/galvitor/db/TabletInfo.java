package com.galvitor.db;

import org.ojai.store.QueryCondition;

/** Stand-in: a tablet of a table: a range of row keys. */
public interface TabletInfo {

  /** The condition that selects the tablet's rows. */
  QueryCondition getCondition();

  /** The hosts that serve the tablet. */
  String[] getLocations();
}
