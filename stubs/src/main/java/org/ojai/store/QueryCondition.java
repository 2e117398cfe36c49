package org.ojai.store;

import org.ojai.JsonString;

/**
 * Stand-in of the OJAI API: a condition on the fields of a document. and() and or() open a block
 * that close() ends; build() completes the condition. Every method changes the condition itself
 * and returns it.
 */
public interface QueryCondition extends JsonString {

  enum Op {
    LESS, LESS_OR_EQUAL, EQUAL, NOT_EQUAL, GREATER_OR_EQUAL, GREATER
  }

  QueryCondition and();

  QueryCondition or();

  QueryCondition close();

  QueryCondition build();

  QueryCondition condition(QueryCondition conditionToAdd);

  QueryCondition is(String fieldPath, Op op, int value);

  QueryCondition is(String fieldPath, Op op, double value);

  QueryCondition is(String fieldPath, Op op, String value);
}
