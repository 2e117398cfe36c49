package com.galvitor.ojai.store.impl;

import com.galvitor.db.impl.ConditionImpl;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.ojai.FieldPath;
import org.ojai.json.JsonOptions;
import org.ojai.json.impl.JsonDocument;
import org.ojai.json.impl.JsonDocumentStream;
import org.ojai.json.impl.JsonValueBuilder;
import org.ojai.store.Query;
import org.ojai.store.QueryCondition;
import org.ojai.store.SortOrder;
import org.ojai.util.Fields;

/**
 * Stand-in: the platform's query: the fields to return (none: all), a condition, an order, an offset
 * and a limit. In JSON: {"$select":[...],"$where":{...},"$orderby":[{"f":"asc"}],"$offset":n,
 * "$limit":n}.
 */
public class OjaiQuery implements Query {

  private String[] select;
  private ConditionImpl where;
  private final List<Map.Entry<String, SortOrder>> orderBy = new ArrayList<>();
  private long offset;
  private long limit = -1;

  @Override
  public OjaiQuery select(String... fieldPaths) {
    select = fieldPaths.length == 0 ? null : fieldPaths;
    return this;
  }

  public OjaiQuery select(FieldPath... fieldPaths) {
    return select(Fields.toFieldPathStringArray(fieldPaths));
  }

  @Override
  public OjaiQuery where(QueryCondition condition) {
    where = (ConditionImpl) condition;
    return this;
  }

  @Override
  public OjaiQuery orderBy(String field, SortOrder order) {
    orderBy.add(new SimpleEntry<>(field, order));
    return this;
  }

  @Override
  public OjaiQuery offset(long offset) {
    this.offset = offset;
    return this;
  }

  @Override
  public OjaiQuery limit(long limit) {
    this.limit = limit;
    return this;
  }

  /**
   * build() flags nothing and returns the same object, so select, where, orderBy, offset and limit
   * still change the query after it, unlike the OJAI Query contract, under which build() closes a
   * query to further changes.
   */
  @Override
  public OjaiQuery build() {
    return this;
  }

  public boolean hasCondition() {
    return where != null;
  }

  /** The selected fields, or null for all. */
  public String[] getSelectListAsArray() {
    return select;
  }

  public ConditionImpl getCondition() {
    return where;
  }

  public List<Map.Entry<String, SortOrder>> getOrderBy() {
    return orderBy;
  }

  public long getOffset() {
    return offset;
  }

  /** The limit, or -1 for none. */
  public long getLimit() {
    return limit;
  }

  @Override
  public String asJsonString() {
    JsonDocument doc = new JsonDocument();
    if (select != null) {
      doc.setValue("$select", JsonValueBuilder.initFromObject(Arrays.asList((Object[]) select)));
    }
    if (where != null) {
      doc.setValue("$where", JsonDocumentStream.parse(where.asJsonString()));
    }
    List<Object> orders = new ArrayList<>();
    for (Map.Entry<String, SortOrder> e : orderBy) {
      orders.add(Map.of(e.getKey(), e.getValue().name().toLowerCase()));
    }
    if (!orders.isEmpty()) {
      doc.setValue("$orderby", JsonValueBuilder.initFromObject(orders));
    }
    if (offset != 0) {
      doc.set("$offset", offset);
    }
    if (limit >= 0) {
      doc.set("$limit", limit);
    }
    return doc.asJsonString(JsonOptions.WITH_TAGS);
  }

  @Override
  public String toString() {
    return asJsonString();
  }
}
