package com.galvitor.db.impl;

import com.galvitor.db.Table;
import com.galvitor.db.exceptions.DBException;
import com.galvitor.db.rowcol.DBDocumentImpl;
import com.galvitor.db.rowcol.MutationImpl;
import com.galvitor.ojai.store.impl.OjaiQuery;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.fs.Path;
import org.ojai.Document;
import org.ojai.DocumentConstants;
import org.ojai.DocumentStream;
import org.ojai.Value;
import org.ojai.json.impl.JsonDocument;
import org.ojai.json.impl.JsonValue;
import org.ojai.json.impl.JsonValueBuilder;
import org.ojai.store.DocumentMutation;
import org.ojai.store.Query;
import org.ojai.store.QueryCondition;
import org.ojai.store.SortOrder;
import org.ojai.store.exceptions.DocumentExistsException;
import org.ojai.store.exceptions.DocumentNotFoundException;

/**
 * Stand-in: a handle on a JSON table of the stand-in host (TableStore). Handles of one table share
 * its rows; every write goes to disk at once. Documents read are copies.
 */
public class MapRDBTableImpl extends BaseJsonTable {

  protected final TableStore store;
  private final Path path;
  private boolean excludeId;

  public MapRDBTableImpl(Path path) {
    this.path = path;
    this.store = TableStore.of(path.toString());
    if (!store.exists()) {
      throw new DBException("Table " + path + " does not exist");
    }
  }

  public Path getPath() {
    return path;
  }

  @Override
  public MapRDBTableImpl setOption(Table.TableOption option, boolean value) {
    if (option == Table.TableOption.EXCLUDEID) {
      excludeId = value;
    }
    return this;
  }

  /** A copy of the document as the platform's document. */
  static DBDocumentImpl copy(Document doc) {
    DBDocumentImpl copy = new DBDocumentImpl();
    for (Map.Entry<String, Value> e : doc) {
      copy.setValue("`" + e.getKey() + "`", JsonValueBuilder.initFromObject(e.getValue().getObject()));
    }
    return copy;
  }

  /** A copy of the given fields of the document (all fields when none are given). */
  static DBDocumentImpl project(Document doc, String... fields) {
    if (fields == null || fields.length == 0) {
      return copy(doc);
    }
    DBDocumentImpl projected = new DBDocumentImpl();
    for (String field : fields) {
      Value value = doc.getValue(field.trim());
      if (value != null) {
        projected.setValue(field.trim(), JsonValueBuilder.initFromObject(value.getObject()));
      }
    }
    return projected;
  }

  private static boolean meets(QueryCondition condition, Document doc) {
    return condition == null || ((ConditionImpl) condition).evaluate(doc);
  }

  @Override
  public Document findById(Value _id, QueryCondition condition, String... fieldPaths) {
    JsonDocument row = store.get(IdCodec.encode(_id));
    if (row == null || !meets(condition, row)) {
      return null;
    }
    DBDocumentImpl doc = project(row, fieldPaths);
    return excludeId ? doc.delete(DocumentConstants.ID_FIELD) : doc;
  }

  /** The rows a scan goes through, in order. */
  protected List<JsonDocument> rows() {
    return store.scan();
  }

  @Override
  public DocumentStream findQuery(Query q) {
    return findIn(rows(), q);
  }

  /** The rows that meet the query, in its order, with its fields, within its offset and limit. */
  public static DocumentStream findIn(List<JsonDocument> rows, Query q) {
    OjaiQuery query = (OjaiQuery) q;
    List<JsonDocument> found = new ArrayList<>();
    for (JsonDocument row : rows) {
      if (meets(query.getCondition(), row)) {
        found.add(row);
      }
    }
    Comparator<JsonDocument> order = (a, b) -> 0;
    for (Map.Entry<String, SortOrder> by : query.getOrderBy()) {
      Comparator<JsonDocument> field = (a, b) -> compareField(a, b, by.getKey());
      order = order.thenComparing(by.getValue() == SortOrder.DESC ? field.reversed() : field);
    }
    found.sort(order);
    List<Document> docs = new ArrayList<>();
    long end = query.getLimit() < 0 ? Long.MAX_VALUE : query.getOffset() + query.getLimit();
    for (long i = query.getOffset(); i < Math.min(end, found.size()); i++) {
      docs.add(project(found.get((int) i), query.getSelectListAsArray()));
    }
    return stream(docs);
  }

  /** Orders by the field's value, a missing value first. */
  static int compareField(Document a, Document b, String field) {
    Value x = a.getValue(field);
    Value y = b.getValue(field);
    return x == null || y == null ? Boolean.compare(x != null, y != null) : ConditionImpl.compare(x, y);
  }

  /** The document as stored: a copy with the id first. */
  private static JsonDocument row(Value _id, Document doc) {
    DBDocumentImpl row = new DBDocumentImpl();
    row.setValue(DocumentConstants.ID_FIELD, JsonValueBuilder.initFromObject(_id));
    for (Map.Entry<String, Value> e : copy(doc)) {
      if (!e.getKey().equals(DocumentConstants.ID_FIELD)) {
        row.setValue("`" + e.getKey() + "`", (JsonValue) e.getValue());
      }
    }
    return row;
  }

  @Override
  public void insertOrReplace(Value _id, Document doc) {
    store.write(IdCodec.encode(_id), before -> row(_id, doc));
  }

  @Override
  public void insert(Value _id, Document doc) {
    store.write(IdCodec.encode(_id), before -> {
      if (before != null) {
        throw new DocumentExistsException("A document with id " + _id + " exists");
      }
      return row(_id, doc);
    });
  }

  @Override
  public void replace(Value _id, Document doc) {
    store.write(IdCodec.encode(_id), before -> {
      if (before == null) {
        throw new DocumentNotFoundException("No document with id " + _id);
      }
      return row(_id, doc);
    });
  }

  private static JsonDocument mutated(Value _id, JsonDocument before, DocumentMutation mutation) {
    JsonDocument after = before == null ? row(_id, new DBDocumentImpl()) : copy(before);
    ((MutationImpl) mutation).apply(after);
    return after;
  }

  @Override
  public void update(Value _id, DocumentMutation mutation) {
    store.write(IdCodec.encode(_id), before -> mutated(_id, before, mutation));
  }

  @Override
  public void delete(Value _id) {
    store.write(IdCodec.encode(_id), before -> null);
  }

  @Override
  public boolean checkAndMutate(Value _id, QueryCondition condition, DocumentMutation mutation) {
    boolean[] met = new boolean[1];
    store.write(IdCodec.encode(_id), before -> {
      met[0] = before != null && meets(condition, before);
      return met[0] ? mutated(_id, before, mutation) : before;
    });
    return met[0];
  }

  @Override
  public boolean checkAndDelete(Value _id, QueryCondition condition) {
    boolean[] met = new boolean[1];
    store.write(IdCodec.encode(_id), before -> {
      met[0] = before != null && meets(condition, before);
      return met[0] ? null : before;
    });
    return met[0];
  }

  @Override
  public boolean checkAndReplace(Value _id, QueryCondition condition, Document doc) {
    boolean[] met = new boolean[1];
    store.write(IdCodec.encode(_id), before -> {
      met[0] = before != null && meets(condition, before);
      return met[0] ? row(_id, doc) : before;
    });
    return met[0];
  }

  @Override
  public String toString() {
    return path.toString();
  }
}
