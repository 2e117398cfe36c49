package com.galvitor.db;

import org.ojai.store.QueryCondition;

/** Stand-in: the platform's condition, a query condition with its own comparison names. */
public interface Condition extends QueryCondition {

  enum Op {
    LESS_OR_EQUAL, GREATER_OR_EQUAL
  }
}
