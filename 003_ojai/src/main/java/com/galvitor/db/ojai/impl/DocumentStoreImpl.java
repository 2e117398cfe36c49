/*
 * Implements the OJAI document store for one table by turning each operation into a blocking gRPC
 * request. Each request carries the table path, the JSON payload encoding and its documents,
 * mutations and conditions as JSON text. An _id is sent by wrapping it in an otherwise empty
 * document made by the shared connection. Each response carries an error code: NO_ERROR means
 * success, DOCUMENT_NOT_FOUND becomes null in findById and false in checkAndMutate, and any other
 * code is thrown as the exception RpcErrorHandler builds. Overloads convert their arguments and
 * funnel into a few core methods, and query results stream through GrpcQueryResult.
 */
package com.galvitor.db.ojai.impl;

import com.google.common.base.Preconditions;
import com.galvitor.data.db.proto.DeleteRequest;
import com.galvitor.data.db.proto.DeleteResponse;
import com.galvitor.data.db.proto.ErrorCode;
import com.galvitor.data.db.proto.FindByIdRequest;
import com.galvitor.data.db.proto.FindByIdResponse;
import com.galvitor.data.db.proto.FindRequest;
import com.galvitor.data.db.proto.FindResponse;
import com.galvitor.data.db.proto.InsertMode;
import com.galvitor.data.db.proto.InsertOrReplaceRequest;
import com.galvitor.data.db.proto.InsertOrReplaceResponse;
import com.galvitor.data.db.proto.MapRDbServerGrpc;
import com.galvitor.data.db.proto.PayloadEncoding;
import com.galvitor.data.db.proto.UpdateRequest;
import com.galvitor.data.db.proto.UpdateResponse;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Iterator;

import org.ojai.Document;
import org.ojai.DocumentConstants;
import org.ojai.DocumentStream;
import org.ojai.FieldPath;
import org.ojai.JsonString;
import org.ojai.Value;
import org.ojai.json.Json;
import org.ojai.json.JsonOptions;
import org.ojai.json.impl.JsonValueBuilder;
import org.ojai.store.DocumentMutation;
import org.ojai.store.DocumentStore;
import org.ojai.store.Query;
import org.ojai.store.QueryCondition;
import org.ojai.store.QueryResult;
import org.ojai.store.exceptions.MultiOpException;
import org.ojai.store.exceptions.StoreException;
import org.ojai.util.Fields;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocumentStoreImpl implements DocumentStore {

  private static final Logger logger = LoggerFactory.getLogger(DocumentStoreImpl.class);
  /**
   * Zero-length projection list shared by the overloads that take no field paths, so the core
   * findById leaves the request's projections unset.
   */
  private static final String[] EMPTY_FIELDPATH_ARRAY = new String[0];

  /**
   * Sent as the table path in every request this store builds.
   */
  private final String tablePath;
  /**
   * Supplies both the blocking stub for every call and the documents used to wrap an _id.
   */
  private final ConnectionImpl connection;
  /**
   * Held only so getOptions can hand it back; no request reads it.
   */
  private final Document options;

  /**
   * Stores the references as given, with no checks, so a null connection fails on the first
   * operation rather than here.
   */
  public DocumentStoreImpl(ConnectionImpl connection, String tablePath, Document options) {
    this.connection = connection;
    this.tablePath = tablePath;
    this.options = options;
  }

  @Override
  public boolean isReadOnly() {
    return false;
  }

  @Override
  public void flush() throws StoreException {
  }

  @Override
  public void beginTrackingWrites() throws StoreException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void beginTrackingWrites(String previousWritesContext) throws StoreException {
    throw new UnsupportedOperationException();
  }

  @Override
  public String endTrackingWrites() throws StoreException {
    throw new UnsupportedOperationException();
  }

  @Override
  public void clearTrackedWrites() throws StoreException {
    throw new UnsupportedOperationException();
  }

  /**
   * String ids become Values through JsonValueBuilder.initFromObject, and FieldPath arrays become
   * strings through Fields.toFieldPathStringArray, so every findById overload ends in the Value,
   * QueryCondition, String... method.
   */
  @Override
  public Document findById(String _id) throws StoreException {
    return findById(JsonValueBuilder.initFromObject(_id), null, EMPTY_FIELDPATH_ARRAY);
  }

  @Override
  public Document findById(Value _id) throws StoreException {
    return findById(_id, null, EMPTY_FIELDPATH_ARRAY);
  }

  @Override
  public Document findById(String _id, String... fieldPaths) throws StoreException {
    return findById(JsonValueBuilder.initFromObject(_id), null, fieldPaths);
  }

  @Override
  public Document findById(String _id, FieldPath... fieldPaths) throws StoreException {
    return findById(JsonValueBuilder.initFromObject(_id), null, Fields.toFieldPathStringArray(fieldPaths));
  }

  @Override
  public Document findById(Value _id, String... fieldPaths) throws StoreException {
    return findById(_id, null, fieldPaths);
  }

  @Override
  public Document findById(Value _id, FieldPath... fieldPaths) throws StoreException {
    return findById(_id, null, Fields.toFieldPathStringArray(fieldPaths));
  }

  @Override
  public Document findById(String _id, QueryCondition condition) throws StoreException {
    return findById(JsonValueBuilder.initFromObject(_id), condition, EMPTY_FIELDPATH_ARRAY);
  }

  @Override
  public Document findById(Value _id, QueryCondition condition) throws StoreException {
    return findById(_id, condition, EMPTY_FIELDPATH_ARRAY);
  }

  @Override
  public Document findById(String _id, QueryCondition condition, String... fieldPaths) throws StoreException {
    return findById(JsonValueBuilder.initFromObject(_id), condition, fieldPaths);
  }

  @Override
  public Document findById(String _id, QueryCondition condition, FieldPath... fieldPaths) throws StoreException {
    return findById(JsonValueBuilder.initFromObject(_id), condition, Fields.toFieldPathStringArray(fieldPaths));
  }

  @Override
  public Document findById(Value _id, QueryCondition condition, FieldPath... fieldPaths) throws StoreException {
    return findById(_id, condition, Fields.toFieldPathStringArray(fieldPaths));
  }

  /**
   * Core lookup: the condition may be null, but fieldPaths must not be, and an empty fieldPaths
   * array asks for no projection. For example, findById("u1", "a.b") sends a document holding only
   * _id "u1", the projection list ["a.b"] and no condition.
   */
  @Override
  public Document findById(Value _id, QueryCondition condition, String... fieldPaths) throws StoreException {
    // A null array throws NullPointerException here, before any request is built.
    Preconditions.checkNotNull(fieldPaths);

    // Construct a JSON document that wraps the _id field.
    Document doc = connection.newDocument().setId(_id);
    // Serialized with JsonOptions.WITH_TAGS, so an _id that is not a plain string keeps its type
    // tag on the wire.
    String json_document = asJsonString(doc);

    // Construct the request.
    FindByIdRequest.Builder requestBuilder = FindByIdRequest.newBuilder()
        .setTablePath(tablePath)
        .setPayloadEncoding(PayloadEncoding.JSON_ENCODING)
        .setJsonDocument(json_document);

    // Adding projections only when some are given keeps the request's projection list empty for
    // the whole-document case.
    if (fieldPaths.length > 0) {
      requestBuilder.addAllProjections(Arrays.asList(fieldPaths));
    }

    // Checked here because the asJsonString helper would turn a null condition into "{}" and send
    // it as a condition.
    if (condition != null) {
      requestBuilder.setJsonCondition(asJsonString(condition));
    }

    // Call findById and return the document, if missing return null.
    FindByIdResponse response = getBlockingStub().findById(requestBuilder.build());
    // A missing document is a normal outcome here and returns null; only codes other than NO_ERROR
    // and DOCUMENT_NOT_FOUND throw.
    switch(response.getError().getErrCode()) {
      case NO_ERROR:
        Document edoc = Json.newDocument(response.getJsonDocument());
        logger.trace("Document with _id {} found.", edoc.getId());
        return edoc;
      case DOCUMENT_NOT_FOUND:
        return null;
      default:
        throw RpcErrorHandler.handleRpcError(response.getError());
    }
  }

  /**
   * Serializes the query with its own asJsonString and starts a server-streaming call, whose
   * iterator GrpcQueryResult reads; a failed first response throws from that constructor, and
   * later failures throw while iterating.
   */
  @Override
  public QueryResult find(Query query) throws StoreException {
      Preconditions.checkNotNull(query);

      FindRequest request = FindRequest.newBuilder()
          .setTablePath(tablePath)
          .setPayloadEncoding(PayloadEncoding.JSON_ENCODING)
          .setJsonQuery(query.asJsonString()).build();

      Iterator<FindResponse> responses = getBlockingStub().find(request);

      return new GrpcQueryResult(query, responses);
  }

  @Override
  public DocumentStream find() throws StoreException {
    // EMPTY_QUERY is passed so that a find with no arguments goes through the same request path as
    // any other query.
    return find(QueryImpl.EMPTY_QUERY);
  }

  @Override
  public DocumentStream findQuery(Query query) throws StoreException {
    return find(query);
  }

  @Override
  public DocumentStream findQuery(String queryJSON) throws StoreException {
    throw new UnsupportedOperationException();
  }

  /**
   * Each of these overloads builds a fresh QueryImpl, applying select before where when both are
   * given, and passes it to find(Query).
   */
  @Override
  public DocumentStream find(String... fieldPaths) throws StoreException {
    return find(new QueryImpl().select(fieldPaths));
  }

  @Override
  public DocumentStream find(FieldPath... fieldPaths) throws StoreException {
    return find(new QueryImpl().select(fieldPaths));
  }

  @Override
  public DocumentStream find(QueryCondition condition) throws StoreException {
    return find(new QueryImpl().where(condition));
  }

  @Override
  public DocumentStream find(QueryCondition condition, String... fieldPaths) throws StoreException {
    return find(new QueryImpl().select(fieldPaths).where(condition));
  }

  @Override
  public DocumentStream find(QueryCondition condition, FieldPath... fieldPaths) throws StoreException {
    return find(new QueryImpl().select(fieldPaths).where(condition));
  }

  @Override
  public void insertOrReplace(Document doc) throws StoreException {
    insertOrReplaceCommon(doc, InsertMode.INSERT_OR_REPLACE);
  }

  /**
   * Shared by insert, replace and insertOrReplace, which differ only in the InsertMode sent. Every
   * nonzero error code throws, so the trace log runs only after the server reports success.
   */
  private void insertOrReplaceCommon(Document doc, InsertMode insertMode) throws StoreException {
    InsertOrReplaceRequest.Builder request = InsertOrReplaceRequest.newBuilder();
    request
        .setTablePath(tablePath)
        .setPayloadEncoding(PayloadEncoding.JSON_ENCODING)
        .setInsertMode(insertMode)
        .setJsonDocument(doc.asJsonString(JsonOptions.WITH_TAGS));

    InsertOrReplaceResponse response = getBlockingStub().insertOrReplace(request.build());
    if (response.getError().getErrCode() != ErrorCode.NO_ERROR) {
      throw RpcErrorHandler.handleRpcError(response.getError());
    }
    logger.trace("Document with _id {} inserted with mode {}.", doc.getId(), insertMode);
  }

  /**
   * Fetched from the connection on every call rather than cached in this store.
   */
  private MapRDbServerGrpc.MapRDbServerBlockingStub getBlockingStub() {
    return connection.getBlockingStub();
  }

  /**
   * Writes _id into the caller's document, replacing any _id already there, before delegating; the
   * String-id insert and replace overloads change their argument the same way.
   */
  @Override
  public void insertOrReplace(String _id, Document r) throws StoreException {
    r.set(DocumentConstants.ID_FIELD, _id);
    insertOrReplace(r);
  }

  @Override
  public void insertOrReplace(Value _id, Document doc) throws StoreException {
    throw new UnsupportedOperationException();

  }

  @Override
  public void insertOrReplace(Document doc, FieldPath fieldAsKey) throws StoreException {
  }

  @Override
  public void insertOrReplace(Document doc, String fieldAsKey) throws StoreException {
  }

  @Override
  public void insertOrReplace(DocumentStream stream) throws MultiOpException {
  }

  @Override
  public void insertOrReplace(DocumentStream stream, FieldPath fieldAsKey) throws MultiOpException {
  }

  @Override
  public void insertOrReplace(DocumentStream stream, String fieldAsKey) throws MultiOpException {
  }

  /**
   * Sends a document holding only the _id plus the mutation, with no condition. Unlike
   * checkAndMutate, DOCUMENT_NOT_FOUND is not singled out, so every code other than NO_ERROR
   * throws here.
   */
  @Override
  public void update(String _id, DocumentMutation mutation) throws StoreException {
    // The _id travels as a tagged JSON document, the same form findById uses, rather than as a
    // bare string field.
    String jsonDocument = connection.newDocument().setId(_id).asJsonString(JsonOptions.WITH_TAGS);
    String jsonMutation = mutation.asJsonString();

    UpdateRequest.Builder request = UpdateRequest.newBuilder();
    request
        .setTablePath(tablePath)
        .setPayloadEncoding(PayloadEncoding.JSON_ENCODING)
        .setJsonDocument(jsonDocument)
        .setJsonMutation(jsonMutation);

    UpdateResponse response = getBlockingStub().update(request.build());
    if (response.getError().getErrCode() != ErrorCode.NO_ERROR) {
      throw RpcErrorHandler.handleRpcError(response.getError());
    }
    logger.trace("Document with _id {} updated.", _id);
  }

  @Override
  public void update(Value _id, DocumentMutation mutation) throws StoreException {
  }

  /**
   * Identifies the row by a document holding only the _id; every code other than NO_ERROR,
   * DOCUMENT_NOT_FOUND included, becomes an exception.
   */
  @Override
  public void delete(String _id) throws StoreException {
    String jsonDocument = connection.newDocument().setId(_id).asJsonString(JsonOptions.WITH_TAGS);

    DeleteRequest.Builder request = DeleteRequest.newBuilder();
    request
        .setTablePath(tablePath)
        .setPayloadEncoding(PayloadEncoding.JSON_ENCODING)
        .setJsonDocument(jsonDocument);

    DeleteResponse response = getBlockingStub().delete(request.build());
    if (response.getError().getErrCode() != ErrorCode.NO_ERROR) {
      throw RpcErrorHandler.handleRpcError(response.getError());
    }
    logger.trace("Document with _id {} deleted.", _id);
  }

  @Override
  public void delete(Value _id) throws StoreException {
  }

  @Override
  public void delete(Document doc) throws StoreException {
  }

  @Override
  public void delete(Document doc, FieldPath fieldAsKey) throws StoreException {
  }

  @Override
  public void delete(Document doc, String fieldAsKey) throws StoreException {
  }

  @Override
  public void delete(DocumentStream stream) throws MultiOpException {
  }

  @Override
  public void delete(DocumentStream stream, FieldPath fieldAsKey) throws MultiOpException {
  }

  @Override
  public void delete(DocumentStream stream, String fieldAsKey) throws MultiOpException {
  }

  @Override
  public void insert(String _id, Document doc) throws StoreException {
    doc.set(DocumentConstants.ID_FIELD, _id);
    insert(doc);
  }

  @Override
  public void insert(Value _id, Document doc) throws StoreException {
  }

  /**
   * InsertMode.INSERT is the only thing separating this from insertOrReplace and replace, which
   * send the same request with another mode.
   */
  @Override
  public void insert(Document doc) throws StoreException {
    insertOrReplaceCommon(doc, InsertMode.INSERT);
  }

  @Override
  public void insert(Document doc, FieldPath fieldAsKey) throws StoreException {
  }

  @Override
  public void insert(Document doc, String fieldAsKey) throws StoreException {
  }

  @Override
  public void insert(DocumentStream stream) throws MultiOpException {
  }

  @Override
  public void insert(DocumentStream stream, FieldPath fieldAsKey) throws MultiOpException {
  }

  @Override
  public void insert(DocumentStream stream, String fieldAsKey) throws MultiOpException {
  }

  @Override
  public void replace(String _id, Document doc) throws StoreException {
    doc.set(DocumentConstants.ID_FIELD, _id);
    replace(doc);
  }

  @Override
  public void replace(Value _id, Document doc) throws StoreException {
  }

  /**
   * Sends the same request as insert, differing only in InsertMode.REPLACE.
   */
  @Override
  public void replace(Document doc) throws StoreException {
    insertOrReplaceCommon(doc, InsertMode.REPLACE);
  }

  @Override
  public void replace(Document doc, FieldPath fieldAsKey) throws StoreException {
  }

  @Override
  public void replace(Document doc, String fieldAsKey) throws StoreException {
  }

  @Override
  public void replace(DocumentStream stream) throws MultiOpException {
  }

  @Override
  public void replace(DocumentStream stream, FieldPath fieldAsKey) throws MultiOpException {
  }

  @Override
  public void replace(DocumentStream stream, String fieldAsKey) throws MultiOpException {
  }

  @Override
  public void increment(String _id, String field, byte inc) throws StoreException {
  }

  @Override
  public void increment(String _id, String field, short inc) throws StoreException {
  }

  /**
   * Builds a one-step increment mutation and routes it through update, so errors, a missing
   * document included, throw as they do there.
   */
  @Override
  public void increment(String _id, String field, int inc) throws StoreException {
    DocumentMutation mutation = new DocumentMutationImpl().increment(field, inc);
    update(_id, mutation);
  }

  @Override
  public void increment(String _id, String field, long inc) throws StoreException {
  }

  @Override
  public void increment(String _id, String field, float inc) throws StoreException {
  }

  @Override
  public void increment(String _id, String field, double inc) throws StoreException {
  }

  @Override
  public void increment(String _id, String field, BigDecimal inc) throws StoreException {
  }

  @Override
  public void increment(Value _id, String field, byte inc) throws StoreException {
  }

  @Override
  public void increment(Value _id, String field, short inc) throws StoreException {
  }

  @Override
  public void increment(Value _id, String field, int inc) throws StoreException {
  }

  @Override
  public void increment(Value _id, String field, long inc) throws StoreException {
  }

  @Override
  public void increment(Value _id, String field, float inc) throws StoreException {
  }

  @Override
  public void increment(Value _id, String field, double inc) throws StoreException {
  }

  @Override
  public void increment(Value _id, String field, BigDecimal inc) throws StoreException {
  }

  /**
   * Sends the same UpdateRequest as update with the condition added, and returns true on NO_ERROR
   * and false on DOCUMENT_NOT_FOUND; any other code throws. A null condition or mutation throws
   * NullPointerException before any request is sent.
   */
  @Override
  public boolean checkAndMutate(String _id, QueryCondition condition, DocumentMutation mutation) throws StoreException {
    String jsonDocument = connection.newDocument().setId(_id).asJsonString(JsonOptions.WITH_TAGS);
    String jsonMutation = mutation.asJsonString();
    // The condition goes out through its plain asJsonString, unlike the findById condition, which
    // goes through the tagged helper.
    String jsonCondition = condition.asJsonString();

    UpdateRequest.Builder request = UpdateRequest.newBuilder();
    request
        .setTablePath(tablePath)
        .setPayloadEncoding(PayloadEncoding.JSON_ENCODING)
        .setJsonDocument(jsonDocument)
        .setJsonCondition(jsonCondition)
        .setJsonMutation(jsonMutation);

    UpdateResponse response = getBlockingStub().update(request.build());
    switch(response.getError().getErrCode()) {
    case NO_ERROR:
      return true;
    case DOCUMENT_NOT_FOUND:
      return false;
    default:
      throw RpcErrorHandler.handleRpcError(response.getError());
    }
  }

  @Override
  public boolean checkAndMutate(Value _id, QueryCondition condition, DocumentMutation mutation) throws StoreException {
    return false;
  }

  @Override
  public boolean checkAndDelete(String _id, QueryCondition condition) throws StoreException {
    return false;
  }

  @Override
  public boolean checkAndDelete(Value _id, QueryCondition condition) throws StoreException {
    return false;
  }

  @Override
  public boolean checkAndReplace(String _id, QueryCondition condition, Document doc) throws StoreException {
    return false;
  }

  @Override
  public boolean checkAndReplace(Value _id, QueryCondition condition, Document doc) throws StoreException {
    return false;
  }

  @Override
  public void close() throws StoreException {
  }

  /**
   * Serializes with type tags, and a null object becomes the empty JSON object "{}".
   */
  private String asJsonString(final JsonString jsonObj) {
    return jsonObj == null ? "{}" : jsonObj.asJsonString(JsonOptions.WITH_TAGS);
  }

  /**
   * Package-private accessor for the options passed at construction.
   */
  Document getOptions() {
    return this.options;
  }
}
