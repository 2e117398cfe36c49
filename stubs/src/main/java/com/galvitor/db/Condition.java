package com.galvitor.db;

import org.ojai.store.QueryCondition;

/** Stand-in: the platform's condition, a query condition (its comparisons are QueryCondition.Op). */
public interface Condition extends QueryCondition {
}
