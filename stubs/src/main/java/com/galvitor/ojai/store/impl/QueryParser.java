package com.galvitor.ojai.store.impl;

import com.galvitor.db.impl.ConditionImpl;

import java.util.List;
import java.util.Map;

import org.ojai.Document;
import org.ojai.Value;
import org.ojai.Value.Type;
import org.ojai.json.impl.JsonDocumentStream;
import org.ojai.json.impl.JsonValue;
import org.ojai.json.impl.JsonValueBuilder;
import org.ojai.store.Query;
import org.ojai.store.SortOrder;

/** Stand-in: reads a query in the platform's JSON query syntax (see OjaiQuery). */
public class QueryParser {

  public Query parseQuery(String json) {
    return parse(json);
  }

  public static OjaiQuery parse(String json) {
    OjaiQuery query = new OjaiQuery();
    for (Map.Entry<String, Value> e : JsonDocumentStream.parse(json)) {
      Value v = e.getValue();
      switch (e.getKey()) {
        case "$select":
          List<Object> fields = v.getType() == Type.ARRAY ? v.getList() : List.of(v.getString());
          query.select(fields.toArray(new String[0]));
          break;
        case "$where":
          query.where(ConditionImpl.parse((JsonValue) v));
          break;
        case "$orderby":
          for (Object order : v.getType() == Type.ARRAY ? v.getList() : List.of(v.getObject())) {
            if (order instanceof String) {
              query.orderBy((String) order, SortOrder.ASC);
              continue;
            }
            for (Map.Entry<String, Value> o : (Document) JsonValueBuilder.initFromObject(order)) {
              query.orderBy(o.getKey(), SortOrder.valueOf(o.getValue().getString().toUpperCase()));
            }
          }
          break;
        case "$offset":
          query.offset(v.getLong());
          break;
        case "$limit":
          query.limit(v.getLong());
          break;
        default:
          throw new IllegalArgumentException("Unknown query key " + e.getKey());
      }
    }
    return query;
  }
}
