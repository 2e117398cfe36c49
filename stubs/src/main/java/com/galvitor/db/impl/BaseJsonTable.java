/*
 * Reduces the OJAI DocumentStore overloads to a few abstract operations keyed by a Value id. A
 * String id becomes a Value through JsonValueBuilder.initFromObject. A document's id is read from
 * the key field, _id by default, and a document without that field raises StoreException. A stream
 * is handled one document at a time, so a failure partway leaves the earlier documents already
 * processed. The find variants build an OjaiQuery that selects no fields when given none and adds
 * the condition only when it is non-null, then call findQuery. Each increment becomes a
 * MutationImpl passed to update.
 */
package com.galvitor.db.impl;

import com.galvitor.db.JsonTable;
import com.galvitor.db.rowcol.MutationImpl;
import com.galvitor.ojai.store.impl.OjaiQuery;
import com.galvitor.ojai.store.impl.QueryParser;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.Iterator;

import org.ojai.Document;
import org.ojai.DocumentConstants;
import org.ojai.DocumentStream;
import org.ojai.FieldPath;
import org.ojai.Value;
import org.ojai.json.impl.JsonValueBuilder;
import org.ojai.store.DocumentMutation;
import org.ojai.store.Query;
import org.ojai.store.QueryCondition;
import org.ojai.store.exceptions.StoreException;
import org.ojai.util.Fields;

/**
 * Stand-in: the base of the platform's JSON tables. It gives every overload of the document store
 * through a few operations on one row, keyed by a Value id, that a table implements.
 */
public abstract class BaseJsonTable implements JsonTable {

  /** Options of the platform's own tools. */
  public enum TablePrivateOption {
    /** With a projection, also return the rows that have none of the projected fields. */
    READ_ALL_CFS,
    /** Write documents with the times they carry; an older write does not replace a newer row. */
    PRESERVE_TIMESTAMP,
    /** Also return deleted rows (the stand-in keeps none). */
    GET_DELETES,
    /** Return documents with the times of their nodes. */
    DECODE_TIMESTAMP,
    /** A projected field leaves out the column families embedded below it. */
    EXCLUDE_EMBEDDEDFAMILY
  }

  /** Whether the table is the message view of a stream. */
  public boolean isStream() {
    return false;
  }

  /** A document stream over documents already read. */
  protected static DocumentStream stream(Iterable<Document> docs) {
    return new DocumentStream() {
      @Override
      public Iterator<Document> iterator() {
        return docs.iterator();
      }

      @Override
      public void close() {
      }
    };
  }

  private static Value id(String _id) {
    return JsonValueBuilder.initFromObject(_id);
  }

  private static Value id(Document doc, String fieldAsKey) {
    Value id = doc.getValue(fieldAsKey);
    if (id == null) {
      throw new StoreException("The document has no " + fieldAsKey + " field to use as its id");
    }
    return id;
  }

  @Override
  public boolean isReadOnly() {
    return false;
  }

  @Override
  public void flush() {
  }

  /**
   * Writes are not tracked in this stub: both begin calls do nothing, and endTrackingWrites
   * returns an empty context. Under the OJAI contract, the store tracks the writes made between
   * the begin and end calls and returns a context describing them.
   */
  @Override
  public void beginTrackingWrites() {
  }

  @Override
  public void beginTrackingWrites(String previousWritesContext) {
  }

  @Override
  public String endTrackingWrites() {
    return "";
  }

  @Override
  public void clearTrackedWrites() {
  }

  @Override
  public void close() {
  }

  @Override
  public void delete(ByteBuffer _id) {
    delete(JsonValueBuilder.initFromObject(_id));
  }

  @Override
  public Document findById(String _id) {
    return findById(id(_id), (QueryCondition) null);
  }

  @Override
  public Document findById(Value _id) {
    return findById(_id, (QueryCondition) null);
  }

  @Override
  public Document findById(String _id, String... fieldPaths) {
    return findById(id(_id), null, fieldPaths);
  }

  @Override
  public Document findById(String _id, FieldPath... fieldPaths) {
    return findById(id(_id), null, Fields.toFieldPathStringArray(fieldPaths));
  }

  @Override
  public Document findById(Value _id, String... fieldPaths) {
    return findById(_id, null, fieldPaths);
  }

  @Override
  public Document findById(Value _id, FieldPath... fieldPaths) {
    return findById(_id, null, Fields.toFieldPathStringArray(fieldPaths));
  }

  @Override
  public Document findById(String _id, QueryCondition condition) {
    return findById(id(_id), condition);
  }

  @Override
  public Document findById(Value _id, QueryCondition condition) {
    return findById(_id, condition, new String[0]);
  }

  @Override
  public Document findById(String _id, QueryCondition condition, String... fieldPaths) {
    return findById(id(_id), condition, fieldPaths);
  }

  @Override
  public Document findById(String _id, QueryCondition condition, FieldPath... fieldPaths) {
    return findById(id(_id), condition, Fields.toFieldPathStringArray(fieldPaths));
  }

  @Override
  public Document findById(Value _id, QueryCondition condition, FieldPath... fieldPaths) {
    return findById(_id, condition, Fields.toFieldPathStringArray(fieldPaths));
  }

  @Override
  public DocumentStream find(Query query) {
    return findQuery(query);
  }

  @Override
  public DocumentStream find() {
    return find((QueryCondition) null);
  }

  @Override
  public DocumentStream findQuery(String queryJSON) {
    return findQuery(QueryParser.parse(queryJSON));
  }

  @Override
  public DocumentStream find(String... fieldPaths) {
    return find(null, fieldPaths);
  }

  @Override
  public DocumentStream find(FieldPath... fieldPaths) {
    return find(null, fieldPaths);
  }

  @Override
  public DocumentStream find(QueryCondition condition) {
    return find(condition, new String[0]);
  }

  @Override
  public DocumentStream find(QueryCondition condition, String... fieldPaths) {
    OjaiQuery query = new OjaiQuery().select(fieldPaths == null ? new String[0] : fieldPaths);
    return findQuery(condition == null ? query : query.where(condition));
  }

  @Override
  public DocumentStream find(QueryCondition condition, FieldPath... fieldPaths) {
    return find(condition, Fields.toFieldPathStringArray(fieldPaths));
  }

  @Override
  public void insertOrReplace(Document doc) {
    insertOrReplace(doc, DocumentConstants.ID_FIELD);
  }

  @Override
  public void insertOrReplace(String _id, Document r) {
    insertOrReplace(id(_id), r);
  }

  @Override
  public void insertOrReplace(Document doc, FieldPath fieldAsKey) {
    insertOrReplace(doc, fieldAsKey.asPathString());
  }

  @Override
  public void insertOrReplace(Document doc, String fieldAsKey) {
    insertOrReplace(id(doc, fieldAsKey), doc);
  }

  @Override
  public void insertOrReplace(DocumentStream stream) {
    insertOrReplace(stream, DocumentConstants.ID_FIELD);
  }

  @Override
  public void insertOrReplace(DocumentStream stream, FieldPath fieldAsKey) {
    insertOrReplace(stream, fieldAsKey.asPathString());
  }

  @Override
  public void insertOrReplace(DocumentStream stream, String fieldAsKey) {
    for (Document doc : stream) {
      insertOrReplace(doc, fieldAsKey);
    }
  }

  @Override
  public void insert(String _id, Document doc) {
    insert(id(_id), doc);
  }

  @Override
  public void insert(Document doc) {
    insert(doc, DocumentConstants.ID_FIELD);
  }

  @Override
  public void insert(Document doc, FieldPath fieldAsKey) {
    insert(doc, fieldAsKey.asPathString());
  }

  @Override
  public void insert(Document doc, String fieldAsKey) {
    insert(id(doc, fieldAsKey), doc);
  }

  @Override
  public void insert(DocumentStream stream) {
    insert(stream, DocumentConstants.ID_FIELD);
  }

  @Override
  public void insert(DocumentStream stream, FieldPath fieldAsKey) {
    insert(stream, fieldAsKey.asPathString());
  }

  @Override
  public void insert(DocumentStream stream, String fieldAsKey) {
    for (Document doc : stream) {
      insert(doc, fieldAsKey);
    }
  }

  @Override
  public void replace(String _id, Document doc) {
    replace(id(_id), doc);
  }

  @Override
  public void replace(Document doc) {
    replace(doc, DocumentConstants.ID_FIELD);
  }

  @Override
  public void replace(Document doc, FieldPath fieldAsKey) {
    replace(doc, fieldAsKey.asPathString());
  }

  @Override
  public void replace(Document doc, String fieldAsKey) {
    replace(id(doc, fieldAsKey), doc);
  }

  @Override
  public void replace(DocumentStream stream) {
    replace(stream, DocumentConstants.ID_FIELD);
  }

  @Override
  public void replace(DocumentStream stream, FieldPath fieldAsKey) {
    replace(stream, fieldAsKey.asPathString());
  }

  @Override
  public void replace(DocumentStream stream, String fieldAsKey) {
    for (Document doc : stream) {
      replace(doc, fieldAsKey);
    }
  }

  @Override
  public void update(String _id, DocumentMutation mutation) {
    update(id(_id), mutation);
  }

  @Override
  public void delete(String _id) {
    delete(id(_id));
  }

  @Override
  public void delete(Document doc) {
    delete(doc, DocumentConstants.ID_FIELD);
  }

  @Override
  public void delete(Document doc, FieldPath fieldAsKey) {
    delete(doc, fieldAsKey.asPathString());
  }

  @Override
  public void delete(Document doc, String fieldAsKey) {
    delete(id(doc, fieldAsKey));
  }

  @Override
  public void delete(DocumentStream stream) {
    delete(stream, DocumentConstants.ID_FIELD);
  }

  @Override
  public void delete(DocumentStream stream, FieldPath fieldAsKey) {
    delete(stream, fieldAsKey.asPathString());
  }

  @Override
  public void delete(DocumentStream stream, String fieldAsKey) {
    for (Document doc : stream) {
      delete(doc, fieldAsKey);
    }
  }

  private void increment(Value _id, String field, Number inc) {
    update(_id, new MutationImpl().increment(field, inc));
  }

  @Override
  public void increment(String _id, String field, byte inc) {
    increment(id(_id), field, inc);
  }

  @Override
  public void increment(String _id, String field, short inc) {
    increment(id(_id), field, inc);
  }

  @Override
  public void increment(String _id, String field, int inc) {
    increment(id(_id), field, inc);
  }

  @Override
  public void increment(String _id, String field, long inc) {
    increment(id(_id), field, inc);
  }

  @Override
  public void increment(String _id, String field, float inc) {
    increment(id(_id), field, inc);
  }

  @Override
  public void increment(String _id, String field, double inc) {
    increment(id(_id), field, inc);
  }

  @Override
  public void increment(String _id, String field, BigDecimal inc) {
    increment(id(_id), field, inc);
  }

  @Override
  public void increment(Value _id, String field, byte inc) {
    increment(_id, field, (Number) inc);
  }

  @Override
  public void increment(Value _id, String field, short inc) {
    increment(_id, field, (Number) inc);
  }

  @Override
  public void increment(Value _id, String field, int inc) {
    increment(_id, field, (Number) inc);
  }

  @Override
  public void increment(Value _id, String field, long inc) {
    increment(_id, field, (Number) inc);
  }

  @Override
  public void increment(Value _id, String field, float inc) {
    increment(_id, field, (Number) inc);
  }

  @Override
  public void increment(Value _id, String field, double inc) {
    increment(_id, field, (Number) inc);
  }

  @Override
  public void increment(Value _id, String field, BigDecimal inc) {
    increment(_id, field, (Number) inc);
  }

  @Override
  public boolean checkAndMutate(String _id, QueryCondition condition, DocumentMutation mutation) {
    return checkAndMutate(id(_id), condition, mutation);
  }

  @Override
  public boolean checkAndDelete(String _id, QueryCondition condition) {
    return checkAndDelete(id(_id), condition);
  }

  @Override
  public boolean checkAndReplace(String _id, QueryCondition condition, Document doc) {
    return checkAndReplace(id(_id), condition, doc);
  }
}
