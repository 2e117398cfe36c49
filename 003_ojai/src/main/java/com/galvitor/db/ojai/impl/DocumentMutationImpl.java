package com.galvitor.db.ojai.impl;

import com.galvitor.db.rowcol.MutationImpl;

/**
 * The thin driver's document mutation. It prints itself (asJsonString) in the gateway's JSON
 * mutation syntax, one operator per change in order, e.g. {"$set":{"a":{"$numberInt":1}},
 * "$increment":{"n":{"$numberInt":2}}}, values with type tags, which the gateway reads back with
 * the same syntax.
 */
public class DocumentMutationImpl extends MutationImpl {
}
