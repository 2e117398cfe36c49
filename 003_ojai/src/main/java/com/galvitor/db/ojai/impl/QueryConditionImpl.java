package com.galvitor.db.ojai.impl;

import com.galvitor.db.impl.ConditionImpl;

/**
 * The thin driver's condition. It prints itself (asJsonString) in the gateway's JSON condition
 * syntax, e.g. {"$and":[{"$eq":{"a":{"$numberInt":1}}},{"$gt":{"b":2.5}}]}, values with type tags,
 * which the gateway reads back with the same syntax.
 */
public class QueryConditionImpl extends ConditionImpl {
}
