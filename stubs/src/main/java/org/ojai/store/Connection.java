/*
 * Only method signatures are declared, so behaviour, including what is thrown, rests on the
 * implementing class.
 */
package org.ojai.store;

import java.util.Map;

import org.ojai.Document;
import org.ojai.DocumentBuilder;
import org.ojai.exceptions.DecodingException;
import org.ojai.exceptions.OjaiException;

/** Stand-in of the OJAI API: a connection to a data store, and the factory of its objects. */
public interface Connection {

  DocumentStore getStore(String storeName) throws OjaiException;

  DocumentStore getStore(String storeName, Document options) throws OjaiException;

  DocumentStore createStore(String storeName) throws OjaiException;

  DocumentStore createStore(String storeName, Document options) throws OjaiException;

  boolean storeExists(String storeName) throws OjaiException;

  boolean deleteStore(String storeName) throws OjaiException;

  ValueBuilder getValueBuilder();

  QueryCondition newCondition();

  Document newDocument();

  Document newDocument(String jsonString) throws DecodingException;

  Document newDocument(Map<String, Object> map) throws DecodingException;

  Document newDocument(Object bean) throws DecodingException;

  DocumentBuilder newDocumentBuilder();

  DocumentMutation newMutation();

  Query newQuery();

  Query newQuery(String queryJson);

  Driver getDriver();

  void close();
}
