package org.ojai.store;

/** Stand-in of the OJAI API: the order of a query's results on a field. */
public enum SortOrder {
  ASC, DESC
}
