/*
 * Runs the shell's table commands: creating, deleting, listing and describing tables, listing and
 * scanning secondary indexes, and reading, inserting, updating and deleting JSON documents, with
 * results printed through the session. Tables and index tables are opened through a bounded cache
 * keyed by absolute path plus an optional index name, and stream stores through a second cache
 * keyed by path; both caches close an entry when it is evicted or invalidated. Plain finds go
 * through a shared OJAI connection instead of either cache. Id ranges and JSON condition strings
 * are merged into one query condition, and write commands refuse any target that reports itself as
 * a stream.
 */
package com.galvitor.db.shell.ops;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.common.util.concurrent.UncheckedExecutionException;
import com.galvitor.db.Table;
import com.galvitor.db.exceptions.DBException;
import com.galvitor.db.exceptions.ExceptionHandler;
import com.galvitor.db.exceptions.IndexNotFoundException;
import com.galvitor.db.impl.AdminImpl;
import com.galvitor.db.impl.BaseJsonTable;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.impl.MapRDBIndexImpl;
import com.galvitor.db.index.IndexDesc;
import com.galvitor.db.shell.ShellSession;
import com.galvitor.db.util.ConditionParser;
import com.galvitor.db.util.MutationParser;
import com.galvitor.fs.MapRFileSystem;
import com.galvitor.kafka.eventstreams.Streams;
import com.galvitor.ojai.store.impl.OjaiQuery;
import com.galvitor.ojai.store.impl.QueryParser;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.hadoop.fs.Path;
import org.ojai.Document;
import org.ojai.DocumentConstants;
import org.ojai.DocumentStream;
import org.ojai.Value;
import org.ojai.json.JsonOptions;
import org.ojai.store.Connection;
import org.ojai.store.DocumentMutation;
import org.ojai.store.DocumentStore;
import org.ojai.store.DriverManager;
import org.ojai.store.Query;
import org.ojai.store.QueryCondition;
import org.ojai.store.SortOrder;

/**
 * Table related JSON API family, containing create, existence check, removal,
 * document CRUD operations.
 *
 */
public class TableOps {

  private static final String DOC_ID_NOT_FOUND = "A document id was neither provided nor found in the document.";

  private final AdminImpl admin_;
  private final MapRFileSystem fs_;
  private final ShellSession session_;
  /**
   * Keys hold an absolute path and, for index tables, an index name; a null index name means the
   * main table.
   */
  private final LoadingCache<TableLookupKey, Table> tableCache;
  /**
   * Keyed by the raw path string as passed in, without making it absolute.
   */
  private final LoadingCache<String, DocumentStore> streamCache;
  /**
   * Opened when the object is built and shared by every find call; stores taken from it are closed
   * per call, the connection itself is not.
   */
  private Connection con = DriverManager.getConnection("ojai:mapr:");

  /**
   * Both caches hold at most 50 entries; when Guava evicts or invalidates an entry, the removal
   * listener closes it and ignores any exception from close.
   */
  public TableOps(final ShellSession session) throws IOException {
    fs_ = session.getFS();
    admin_ = new AdminImpl(fs_);
    session_ = session;

    tableCache = CacheBuilder.newBuilder().maximumSize(50)
        .removalListener(new RemovalListener<TableLookupKey, Table>() {
          @Override
          public void onRemoval(final RemovalNotification<TableLookupKey, Table> notification) {
            try {
              notification.getValue().close();
            } catch (final Exception ignored) {
            }
          }
        }).build(new CacheLoader<TableLookupKey, Table>() {
          @Override
          public Table load(final TableLookupKey key) throws Exception {
            // A null index name loads the main table; otherwise the index descriptor is looked up
            // first and the index table is opened from it.
            if (key.getIndexName() == null) {
              return MapRDBImpl.getTable(key.getPath());
            } else {
              return MapRDBImpl.getIndexTable(findIndexDesc(key));
            }
          }
        });

    streamCache = CacheBuilder.newBuilder().maximumSize(50)
        .removalListener(new RemovalListener<String, DocumentStore>() {
          @Override
          public void onRemoval(
              RemovalNotification<String, DocumentStore> notification) {
            try {
              notification.getValue().close();
            } catch (final Exception ignored) {
            }
          }
        }).build(new CacheLoader<String, DocumentStore>() {
          @Override
          public DocumentStore load(String tablePath) throws Exception {
            return Streams.getMessageStore(tablePath);
          }
        });
  }

  /**
   * Compares names exactly against each index listed for the table path and returns the first
   * match; if none matches, IndexNotFoundException is thrown, which reaches callers wrapped by the
   * cache loader.
   */
  private IndexDesc findIndexDesc(final TableLookupKey key) throws IOException {
    Collection<IndexDesc> indexes = admin_.getTableIndexes(key.getPath(), true);
    for (final IndexDesc indexDesc : indexes) {
      if (indexDesc.getIndexName().equals(key.getIndexName())) {
        return indexDesc;
      }
    }
    throw new IndexNotFoundException(key.getPath(), key.getIndexName());
  }

  public void create(final String tablePath) throws IOException {
    // Caches the new table under the same key that getTable(path) builds, a path with no index
    // name.
    putTable(tablePath, admin_.createTable(tablePath));
    session_.printf("Table %s created.\n", tablePath);
  }

  public void deleteTable(String tablePath) throws IOException {
    // Indexes are listed before the delete, while the table still exists, so their cache entries
    // can be invalidated once the delete succeeds.
    Collection<IndexDesc> indexes = admin_.getTableIndexes(fs_.makeAbsolute(
        new Path(tablePath)), true);
    // On failure nothing is invalidated and only a message is printed; no exception is thrown.
    if (!admin_.deleteTable(tablePath)) {
      session_.printf(
          "Unable to delete table: '%s'. Check if the path exists and is a table.\n",
          tablePath);
    } else {
      // Invalidates each index entry and then the main-table entry, so the cache closes every
      // handle that was opened on the deleted table.
      for (final IndexDesc indexDesc : indexes) {
        removeIndex(tablePath, indexDesc.getIndexName());
      }
      removeTable(tablePath);
      session_.printf("Table %s deleted.\n", tablePath);
    }
  }

  public void findById(JsonOptions jsonOptions, String tablePath, String id,
                       String conditionString, String projectionString) throws IOException {
    Table store = getTable(tablePath);
    // The check is skipped when the session asks for raw stream scans, so a stream is then read
    // like a table.
    if (!session_.isRawStreamScan() && isStream(store)) {
      throw new IllegalArgumentException(
          "'findbyid' is currently not supported with Streams");
    }

    String[] projections = null;
    QueryCondition condition = null;
    // Projections are split on commas with no trimming, so "a, b" asks for "a" and " b".
    if (projectionString != null)
      projections = projectionString.split(",");
    if (conditionString != null)
      condition = getConditionFromJSONString(conditionString, id);
    Document readDocument = null;
    // The four combinations of optional projection and condition each map to a different findById
    // overload; a condition that fails leaves the result null, which prints "0 document(s) found."
    if (projections == null && condition == null) {
      //simple find
      readDocument = store.findById(id);
    } else {
      if (projections != null) {
        if (condition == null) {
          //projections present,condition null
          readDocument = store.findById(id, projections);
        } else {
          //projections and conditions present
          readDocument = store.findById(id, condition, projections);
        }
      } else {//only condition specified
        readDocument = store.findById(id, condition);
      }
    }

    int count = 0;
    if (readDocument != null) {
      String json = readDocument.asJsonString(jsonOptions);
      session_.println(json);
      ++count;
    }
    session_.printf("%d document(s) found.\n", count);

  }

  /**
   * When a document id is given on the command line, the parser is told so before parsing; find
   * paths pass null here.
   */
  private QueryCondition getConditionFromJSONString(String conditionString, String docId) {
    ConditionParser queryParser = new ConditionParser();
    if (docId != null) {
      queryParser.setIdInCmdLine(true);
    }
    return queryParser.parseCondition(conditionString);
  }

  public void find(JsonOptions jsonOptions, String tablePath,
                   String fromId, String toId, String limitStr,
                   String conditionString, String projectionString, String offsetStr,
                   String orderByStr, String queryStr)
      throws IOException {
    DocumentStore store = con.getStore(tablePath);
    DocumentStream stream = null;
    // A query string overrides every other filter argument: ids, limit, condition, projection,
    // offset and order are all ignored on this path.
    if (queryStr != null) {
      QueryParser qParser = new QueryParser();
      Query query = qParser.parseQuery(queryStr);
      // For a stream outside raw-scan mode the parsed query is not applied; every message is read
      // from the cached stream store.
      if (!session_.isRawStreamScan() && isStream(store)) {
        // The query is not applied on streams; the whole stream is read.
        if (((OjaiQuery) query).hasCondition() && ((OjaiQuery) query).getSelectListAsArray() != null) {
        }
        stream = getStream(tablePath).find();
      } else {
        stream = store.findQuery(query);
      }
      printDocumentStream(stream, jsonOptions);
      stream.close();
      store.close();
      return;
    }
    QueryCondition c = buildQueryCondition(fromId, toId, conditionString);
    String[] projections = null;
    if (projectionString != null) {
      projections = projectionString.split(",");
    } else {
      // With no projection an empty array is passed to select.
      projections = new String[0];
    }
    long limit = Long.MAX_VALUE;
    if (limitStr != null) {
      limit = Long.parseLong(limitStr);
    }

    long offset = 0;
    if (offsetStr != null) {
      offset = Long.parseLong(offsetStr);
    }
    String[] orders = null;
    if (orderByStr != null) {
      orders = orderByStr.split(",");
    }
    // Streams outside raw-scan mode also skip condition, projection, limit, offset and ordering
    // here.
    if (!session_.isRawStreamScan() && isStream(store)) {
      stream = getStream(tablePath).find();

    } else {
      
      Query query = con.newQuery().select(projections);
      if (c != null) query.where(c);
      // Limit and offset are set only when given, so the query keeps its defaults otherwise.
      if (limitStr != null) query.limit(limit);
      if (offsetStr != null) query.offset(offset);
      if (orders != null) {
        for (String ele : orders) {
          // An entry ending in ":asc" or ":desc" in any case sorts on the text before the last
          // colon; for example "age:DESC" sorts on "age" descending. A backslash just before that
          // colon, as in "a\:asc", makes the whole entry a field name sorted ascending.
          if (ele.toLowerCase().endsWith(":asc") &&
              (ele.charAt(ele.lastIndexOf(":") - 1) != '\\')) {          
            query = query.orderBy(ele.substring(0, ele.lastIndexOf(":")), SortOrder.ASC);
          } else if (ele.toLowerCase().endsWith(":desc") &&
              (ele.charAt(ele.lastIndexOf(":") - 1) != '\\')) {
            query = query.orderBy(ele.substring(0, ele.lastIndexOf(":")), SortOrder.DESC);
          } else {
            query = query.orderBy(ele, SortOrder.ASC);
          }
        }
      }
      stream = store.findQuery(query.build());

    }
    printDocumentStream(stream, jsonOptions);
    stream.close();
    store.close();
  }

  public void listIndex(final String tablePath) {
    for (final IndexDesc indexDesc : admin_.getTableIndexes(tablePath)) {
      session_.println(indexDesc.asJsonString(session_.getJsonOptions()));
    }
  }

  public void scanIndex(JsonOptions jsonOptions, String tablePath, String indexName,
                        String fromId, String toId, String limitStr,
                        String conditionString, String projectionString, String mode,
                        String decodeIndexedFields
  )
      throws IOException {
    // The limit is applied by the printer, not pushed into the index scan.
    long limit = Long.MAX_VALUE;
    if (limitStr != null) {
      limit = Long.parseLong(limitStr);
    }
    Table store;
    // Special case where we read the error index for index verification.
    if (mode != null) {
      if (mode.equals("err")) {
        try {
          store = getTable(tablePath, indexName);
          // The cast requires the opened table to be an index table, which the index name normally
          // ensures.
          DocumentStream stream = ((MapRDBIndexImpl) store)._doErrorScan();
          printDocumentStream(stream, jsonOptions, limit);
          stream.close();
        } catch (Exception e) {
          session_.err_println("Failed to open " +
              " index " + indexName + " for table " + tablePath + ":" + e.getMessage());
          session_.err_println(e.getStackTrace());
          throw e;
        }
      } else {
        session_.err_println("mode \"" + mode + "\"" + " not recognizable.");

      }
      return;
    }
    // Same merging as for find, but with a null projection array when none is given.
    QueryCondition c = buildQueryCondition(fromId, toId, conditionString);
    String[] projections = null;
    if (projectionString != null) {
      projections = projectionString.split(",");
    }

    try {
      store = getTable(tablePath, indexName);
      boolean decodeIdxFields = false;
      if (decodeIndexedFields != null) {
        // Only the exact string "true" turns decoding on; it is switched back off after the stream
        // has been printed and closed.
        if (decodeIndexedFields.equals("true")) {
          ((MapRDBIndexImpl) store).setDecodeIndexValues(true);
          decodeIdxFields = true;
        }
      }

      DocumentStream stream = store.find(c, projections);
      printDocumentStream(stream, jsonOptions, limit);
      stream.close();

      if (decodeIdxFields)
        ((MapRDBIndexImpl) store).setDecodeIndexValues(false);

    } catch (final IOException e) {
      session_.err_println("Failed to open " +
          " index " + indexName + " for table " + tablePath + ":" + e.getMessage());
      session_.err_println(e.getStackTrace());
      throw e;
    } catch (Exception e) {
      session_.err_println("Failed to open " +
          " index " + indexName + " for table " + tablePath + ":" + e.getMessage());
      session_.err_println(e.getStackTrace());
      throw e;

    }
  }

  private QueryCondition buildQueryCondition(String fromId, String toId,
                                             String conditionString) {
    QueryCondition c = null;
    // Builds "_id >= fromId AND _id < toId"; for example from "a" to "m" matches "a" and "k" but
    // not "m". With only one bound a single comparison is built without an AND block.
    if (fromId != null || toId != null) {
      c = MapRDBImpl.newCondition();
      if (fromId != null && toId != null) {
        c.and();
      }
      if (fromId != null) {
        c.is(DocumentConstants.ID_FIELD, QueryCondition.Op.GREATER_OR_EQUAL, fromId);
      }
      if (toId != null) {
        c.is(DocumentConstants.ID_FIELD, QueryCondition.Op.LESS, toId);
      }
      if (fromId != null && toId != null) {
        c.close();
      }
      c.build();
    }

    // A condition string alone is parsed as is; with an id range both are joined in a new AND
    // condition.
    if (conditionString != null) {
      if (c == null) {
        c = getConditionFromJSONString(conditionString, null);
      } else {
        c = MapRDBImpl.newCondition().and().condition(c)
            .condition(getConditionFromJSONString(conditionString, null)).close().build();
      }
    }
    return c;
  }

  private void printDocumentStream(DocumentStream stream, JsonOptions jsonOptions) {
    printDocumentStream(stream, jsonOptions, Long.MAX_VALUE);
  }

  private void printDocumentStream(DocumentStream stream, JsonOptions jsonOptions,
                                   long limit) {
    long count = 0;
    for (final Document document : stream) {
      session_.println(document.asJsonString(jsonOptions));
      // Counting happens after printing, so a limit of 3 prints three documents and then stops the
      // loop.
      if (++count >= limit) {
        break;
      }
    }
    session_.printf("%d document(s) found.\n", count);
  }

  private boolean insertDocument(String docId, Document document,
                                 String conditionString, Table t, boolean replace) throws IOException {
    boolean success = true;

    // With no id argument the document's own "_id" decides the row, and the condition string is
    // not applied; the replace flag picks replace over insertOrReplace.
    if (docId == null) {
      if (replace) {
        t.replace(document);
      } else {
        t.insertOrReplace(document);
      }
      return success;
    }
    QueryCondition condition = null;
    if (conditionString != null)
      condition = getConditionFromJSONString(conditionString, docId);
    // A condition makes the write a checkAndReplace whose boolean result becomes the return value;
    // without one the write is an unconditional insertOrReplace under the given id.
    if (condition != null) {
      success = t.checkAndReplace(docId, condition, document);
    } else {
      t.insertOrReplace(docId, document);
    }
    return success;
  }

  public void insert(String tablePath, String docId, String jsonStr,
                     String conditionString, boolean replace) throws IOException {
    Document document = MapRDBImpl.newDocument(jsonStr);
    String inDocId = null;
    Value inDocIdValue = null;
    boolean inDoc = false;
    // The id comes either from the document's "_id" field or from the argument; when both are
    // present they must be equal strings.
    if (docId == null) { //if docId is not supplied, then json string must have an "_id"
      inDocIdValue = document.getValue(DocumentConstants.ID_FIELD);
      inDoc = true;
    } else {
      inDocId = document.getString(DocumentConstants.ID_FIELD);
      //we don't allow adding a different _id field at document root but passing
      //a mismatched _id as command line argument.
      if ((inDocId != null) && (!(inDocId.equals(docId)))) {
        throw new UnsupportedOperationException(
            "ERROR: '_id' field in the json string '" + inDocId +
                "' should  match input parameter '" + docId +
                "' or only one of them can be provided.");
      }

      inDocId = docId;
    }

    // Reached when no id argument was given and the document has no "_id" field.
    if ((inDocId == null) && (inDocIdValue == null)) {
      throw new UnsupportedOperationException(
          "ERROR: Expected an '_id' field either in the json string or as an input '--id' parameter.");
    }

    //no support of inserts on streams
    Table t = noStream(getTable(tablePath), "insert");
    boolean isSuccess = true;
    if (inDoc) {
      isSuccess = insertDocument(null, document, conditionString, t, replace);
      // The id for the message is taken from the document's value, and it is printed without
      // quotes, unlike an id argument.
      inDocId = inDocIdValue.toString();
    } else {
      isSuccess = insertDocument(inDocId, document, conditionString, t, replace);
    }
    // A failed conditional replace prints nothing.
    if (isSuccess)
      if (inDoc) {
        session_.printf("Document with id: %s inserted.\n", inDocId);
      } else {
        session_.printf("Document with id: \"%s\" inserted.\n", inDocId);
      }
  }

  public void deleteRow(String tablePath, String docId, String conditionString)
      throws IOException {
    Table t = noStream(getTable(tablePath), "delete");
    if (conditionString != null) {
      // The delete is checked against the condition; if it does not hold, no message is printed.
      boolean status = t.checkAndDelete(docId, getConditionFromJSONString(conditionString, docId));
      if (status) session_.printf("Document with id: \"%s\" deleted.\n", docId);
    } else {
      t.delete(docId);
      session_.printf("Document with id: \"%s\" deleted.\n", docId);
    }
  }

  public void update(String tablePath, String docId, String jsonMutation,
                     String conditionString) throws IOException {

    MutationParser mParser = new MutationParser();
    DocumentMutation mutation = mParser.parseMutation(jsonMutation);
    QueryCondition condition = null;
    if (conditionString != null)
      condition = getConditionFromJSONString(conditionString, docId);
    boolean opSuccess = true;
    Table tab = noStream(getTable(tablePath), "update");
    // Without a condition the mutation is applied directly; with one, checkAndMutate decides and
    // its result controls the success message.
    if (condition == null) {
      try {
        tab.update(docId, mutation);
      } catch (DBException e) {
        // For a $set mutation that fails with that exact error text, a hint about type mismatches
        // and the $put operator is printed before the exception is rethrown.
        if (jsonMutation.contains("$set") &&
            e.getMessage().equals("update() failed with err code = 22,")) {
          session_.err_println("Failed to update the field. This could be " +
            "caused by a datatype mismatch between the existing data and " +
            "the update. If an overwrite is intended, please use \"$put\" " +
            "operator.");
        }

        throw e;
      }
    } else {
      opSuccess = tab.checkAndMutate(docId, condition, mutation);
    }

    if (opSuccess) session_.printf("Document with id: \"%s\" updated.\n", docId);
  }

  public void exists(String tablePath) throws IOException {
    session_.println(admin_.tableExists(tablePath));
  }

  public void list(String parent) throws IOException {
    List<Path> tables = admin_.listTables(parent);
    // A null list prints a message; an empty list prints "0 table(s) found."
    if (tables == null) {
      session_.printf("No tables found.\n");
      return;
    }
    for (Path path : tables) {
      session_.println(path);
    }
    session_.printf("%d table(s) found.\n", tables.size());
  }

  public void desc(String tablePath) throws IOException {
    session_.println(admin_.getTableDescriptor(tablePath));
  }

  private void removeIndex(final String tablePath, final String indexName) throws IOException {
    // The path is made absolute so that relative and absolute spellings of one table map to the
    // same cache key.
    final TableLookupKey key = new TableLookupKey.KeyBuilder()
        .setPath(fs_.makeAbsolute(new Path(tablePath)))
        .setIndexName(indexName)
        .build();
    tableCache.invalidate(key);
  }

  private void removeTable(final String tablePath) throws IOException {
    // A null index name targets the main table's cache entry.
    removeIndex(tablePath, null);
  }

  private void putTable(final String tablePath,
                        final Table table) throws IOException {
    final TableLookupKey key = new TableLookupKey.KeyBuilder()
        .setPath(fs_.makeAbsolute(new Path(tablePath)))
        .build();
    tableCache.put(key, table);
  }

  private Table noStream(final Table table, final String op) {
    // Only tables that are BaseJsonTable instances reporting isStream are refused; an
    // UnsupportedOperationException names the operation.
    if (isStream(table)) {
      throw new UnsupportedOperationException("'" + op + "'" +
          " is not supported with a MapR Stream.");
    }
    return table;
  }

  private boolean isStream(final DocumentStore store) {
    return store instanceof BaseJsonTable && ((BaseJsonTable) store).isStream();
  }

  private Table getTable(
      final String tablePath,
      final String indexName) throws IOException {
    final TableLookupKey key = new TableLookupKey.KeyBuilder()
        .setPath(fs_.makeAbsolute(new Path(tablePath)))
        .setIndexName(indexName)
        .build();
    return getTable(key);
  }

  private Table getTable(
      final String tablePath) throws IOException {
    return getTable(tablePath, null);
  }

  private Table getTable(final TableLookupKey key) throws IOException {
    try {
      // Invalidating first makes each call load a newly opened table; the removal listener closes
      // the previously cached one. The buffered-write option is then copied from the current
      // session settings.
      tableCache.invalidate(key);
      Table table = tableCache.get(key)
          .setOption(Table.TableOption.BUFFERWRITE,
              session_.getTableOptions().isBufferWrite());
      return table;
    } catch (ExecutionException | UncheckedExecutionException e) {
      final Throwable cause = e.getCause();
      if (cause instanceof DBException) {
        throw (DBException) cause;
      }
      throw ExceptionHandler.handle(
          cause instanceof IOException ? (IOException) cause
              : new IOException(cause),
          "getTable()");
    }
  }

  private DocumentStore getStream(String streamPath) throws IOException {
    try {
      // As with tables, each call drops the cached store, which closes it, and opens a new one
      // through the loader.
      streamCache.invalidate(streamPath);
      return streamCache.get(streamPath);
    } catch (ExecutionException | UncheckedExecutionException e) {
      final Throwable cause = e.getCause();
      if (cause instanceof DBException) {
        throw (DBException) cause;
      }
      throw ExceptionHandler.handle(
          cause instanceof IOException ? (IOException) cause
              : new IOException(cause),
          "getStream()");
    }
  }
}
