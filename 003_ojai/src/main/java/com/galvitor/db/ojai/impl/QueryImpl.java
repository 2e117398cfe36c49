package com.galvitor.db.ojai.impl;

import com.galvitor.ojai.store.impl.OjaiQuery;

import org.ojai.store.Query;

/**
 * The thin driver's query. It prints itself (asJsonString) in the gateway's JSON query syntax,
 * {"$select":[...],"$where":{...},"$orderby":[...],"$offset":n,"$limit":n}, values with type tags,
 * which the gateway reads back with the same syntax.
 */
public class QueryImpl extends OjaiQuery {

  /** The query of every document with all its fields. */
  static final Query EMPTY_QUERY = new QueryImpl().build();
}
