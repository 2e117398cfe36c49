package com.galvitor.ojai.store.impl;

import com.galvitor.db.impl.AdminImpl;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.rowcol.MutationImpl;

import java.util.Map;

import org.ojai.Document;
import org.ojai.DocumentBuilder;
import org.ojai.exceptions.DecodingException;
import org.ojai.json.impl.JsonValueBuilder;
import org.ojai.store.Connection;
import org.ojai.store.DocumentMutation;
import org.ojai.store.DocumentStore;
import org.ojai.store.Driver;
import org.ojai.store.Query;
import org.ojai.store.QueryCondition;
import org.ojai.store.ValueBuilder;
import org.ojai.store.exceptions.StoreExistsException;
import org.ojai.store.exceptions.StoreNotFoundException;

/** Stand-in: a connection of the embedded driver; its stores are the tables of the stand-in host. */
public class OjaiConnection implements Connection {

  private final Driver driver;
  private final AdminImpl admin;

  OjaiConnection(Driver driver) {
    this.driver = driver;
    this.admin = (AdminImpl) MapRDBImpl.newAdmin();
  }

  @Override
  public DocumentStore getStore(String storeName) {
    if (!admin.tableExists(storeName)) {
      throw new StoreNotFoundException(storeName);
    }
    return MapRDBImpl.getTable(storeName);
  }

  /**
   * The options document is ignored in this stub, whereas OJAI's Connection opens the store with
   * them; createStore below drops its options the same way.
   */
  @Override
  public DocumentStore getStore(String storeName, Document options) {
    return getStore(storeName);
  }

  @Override
  public DocumentStore createStore(String storeName) {
    if (admin.tableExists(storeName)) {
      throw new StoreExistsException(storeName);
    }
    return admin.createTable(storeName);
  }

  @Override
  public DocumentStore createStore(String storeName, Document options) {
    return createStore(storeName);
  }

  @Override
  public boolean storeExists(String storeName) {
    return admin.tableExists(storeName);
  }

  @Override
  public boolean deleteStore(String storeName) {
    return admin.deleteTable(storeName);
  }

  @Override
  public ValueBuilder getValueBuilder() {
    throw new UnsupportedOperationException("The embedded driver has no value builder");
  }

  @Override
  public QueryCondition newCondition() {
    return MapRDBImpl.newCondition();
  }

  @Override
  public Document newDocument() {
    return MapRDBImpl.newDocument();
  }

  @Override
  public Document newDocument(String jsonString) {
    return MapRDBImpl.newDocument(jsonString);
  }

  @Override
  public Document newDocument(Map<String, Object> map) {
    return (Document) JsonValueBuilder.initFromObject(map);
  }

  /**
   * OJAI's Connection builds a document from a bean's properties, but this stub always throws
   * instead; getValueBuilder and newDocumentBuilder throw likewise rather than returning a
   * builder.
   */
  @Override
  public Document newDocument(Object bean) {
    throw new DecodingException("The embedded driver does not read Java beans", null);
  }

  @Override
  public DocumentBuilder newDocumentBuilder() {
    throw new UnsupportedOperationException("The embedded driver has no document builder");
  }

  @Override
  public DocumentMutation newMutation() {
    return new MutationImpl();
  }

  @Override
  public Query newQuery() {
    return new OjaiQuery();
  }

  @Override
  public Query newQuery(String queryJson) {
    return QueryParser.parse(queryJson);
  }

  @Override
  public Driver getDriver() {
    return driver;
  }

  @Override
  public void close() {
  }
}
