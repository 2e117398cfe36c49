/*
 * Only method signatures are declared. The overloads taking a String or Value id, a FieldPath or
 * String key field, or a DocumentStream mirror one another, and what they do rests on the
 * implementing class.
 */
package org.ojai.store;

import java.math.BigDecimal;

import org.ojai.Document;
import org.ojai.DocumentStream;
import org.ojai.FieldPath;
import org.ojai.Value;
import org.ojai.store.exceptions.MultiOpException;
import org.ojai.store.exceptions.StoreException;

/**
 * Stand-in of the OJAI API: a store of JSON documents keyed by "_id". The operations that take a
 * document without an id read it from the document ("_id", or the field given as key).
 */
public interface DocumentStore {

  boolean isReadOnly();

  void flush() throws StoreException;

  void beginTrackingWrites() throws StoreException;

  void beginTrackingWrites(String previousWritesContext) throws StoreException;

  String endTrackingWrites() throws StoreException;

  void clearTrackedWrites() throws StoreException;

  Document findById(String _id) throws StoreException;

  Document findById(Value _id) throws StoreException;

  Document findById(String _id, String... fieldPaths) throws StoreException;

  Document findById(String _id, FieldPath... fieldPaths) throws StoreException;

  Document findById(Value _id, String... fieldPaths) throws StoreException;

  Document findById(Value _id, FieldPath... fieldPaths) throws StoreException;

  Document findById(String _id, QueryCondition condition) throws StoreException;

  Document findById(Value _id, QueryCondition condition) throws StoreException;

  Document findById(String _id, QueryCondition condition, String... fieldPaths) throws StoreException;

  Document findById(String _id, QueryCondition condition, FieldPath... fieldPaths) throws StoreException;

  Document findById(Value _id, QueryCondition condition, FieldPath... fieldPaths) throws StoreException;

  Document findById(Value _id, QueryCondition condition, String... fieldPaths) throws StoreException;

  DocumentStream find(Query query) throws StoreException;

  DocumentStream find() throws StoreException;

  DocumentStream findQuery(Query query) throws StoreException;

  DocumentStream findQuery(String queryJSON) throws StoreException;

  DocumentStream find(String... fieldPaths) throws StoreException;

  DocumentStream find(FieldPath... fieldPaths) throws StoreException;

  DocumentStream find(QueryCondition condition) throws StoreException;

  DocumentStream find(QueryCondition condition, String... fieldPaths) throws StoreException;

  DocumentStream find(QueryCondition condition, FieldPath... fieldPaths) throws StoreException;

  void insertOrReplace(Document doc) throws StoreException;

  void insertOrReplace(String _id, Document r) throws StoreException;

  void insertOrReplace(Value _id, Document doc) throws StoreException;

  void insertOrReplace(Document doc, FieldPath fieldAsKey) throws StoreException;

  void insertOrReplace(Document doc, String fieldAsKey) throws StoreException;

  void insertOrReplace(DocumentStream stream) throws MultiOpException;

  void insertOrReplace(DocumentStream stream, FieldPath fieldAsKey) throws MultiOpException;

  void insertOrReplace(DocumentStream stream, String fieldAsKey) throws MultiOpException;

  void update(String _id, DocumentMutation mutation) throws StoreException;

  void update(Value _id, DocumentMutation mutation) throws StoreException;

  void delete(String _id) throws StoreException;

  void delete(Value _id) throws StoreException;

  void delete(Document doc) throws StoreException;

  void delete(Document doc, FieldPath fieldAsKey) throws StoreException;

  void delete(Document doc, String fieldAsKey) throws StoreException;

  void delete(DocumentStream stream) throws MultiOpException;

  void delete(DocumentStream stream, FieldPath fieldAsKey) throws MultiOpException;

  void delete(DocumentStream stream, String fieldAsKey) throws MultiOpException;

  void insert(String _id, Document doc) throws StoreException;

  void insert(Value _id, Document doc) throws StoreException;

  void insert(Document doc) throws StoreException;

  void insert(Document doc, FieldPath fieldAsKey) throws StoreException;

  void insert(Document doc, String fieldAsKey) throws StoreException;

  void insert(DocumentStream stream) throws MultiOpException;

  void insert(DocumentStream stream, FieldPath fieldAsKey) throws MultiOpException;

  void insert(DocumentStream stream, String fieldAsKey) throws MultiOpException;

  void replace(String _id, Document doc) throws StoreException;

  void replace(Value _id, Document doc) throws StoreException;

  void replace(Document doc) throws StoreException;

  void replace(Document doc, FieldPath fieldAsKey) throws StoreException;

  void replace(Document doc, String fieldAsKey) throws StoreException;

  void replace(DocumentStream stream) throws MultiOpException;

  void replace(DocumentStream stream, FieldPath fieldAsKey) throws MultiOpException;

  void replace(DocumentStream stream, String fieldAsKey) throws MultiOpException;

  void increment(String _id, String field, byte inc) throws StoreException;

  void increment(String _id, String field, short inc) throws StoreException;

  void increment(String _id, String field, int inc) throws StoreException;

  void increment(String _id, String field, long inc) throws StoreException;

  void increment(String _id, String field, float inc) throws StoreException;

  void increment(String _id, String field, double inc) throws StoreException;

  void increment(String _id, String field, BigDecimal inc) throws StoreException;

  void increment(Value _id, String field, byte inc) throws StoreException;

  void increment(Value _id, String field, short inc) throws StoreException;

  void increment(Value _id, String field, int inc) throws StoreException;

  void increment(Value _id, String field, long inc) throws StoreException;

  void increment(Value _id, String field, float inc) throws StoreException;

  void increment(Value _id, String field, double inc) throws StoreException;

  void increment(Value _id, String field, BigDecimal inc) throws StoreException;

  boolean checkAndMutate(String _id, QueryCondition condition, DocumentMutation mutation) throws StoreException;

  boolean checkAndMutate(Value _id, QueryCondition condition, DocumentMutation mutation) throws StoreException;

  boolean checkAndDelete(String _id, QueryCondition condition) throws StoreException;

  boolean checkAndDelete(Value _id, QueryCondition condition) throws StoreException;

  boolean checkAndReplace(String _id, QueryCondition condition, Document doc) throws StoreException;

  boolean checkAndReplace(Value _id, QueryCondition condition, Document doc) throws StoreException;

  void close() throws StoreException;
}
