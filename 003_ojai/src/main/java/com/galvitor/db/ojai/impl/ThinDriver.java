/*
 * Implements the OJAI Driver for the thin URL prefix. connect strips that prefix and hands the
 * rest, host, port and options, to a ConnectionImpl together with this driver and an empty
 * JsonDocument. The factory methods make the conditions, mutations and queries that print
 * themselves in the gateway's JSON syntax. Documents are plain JSON documents, and value builders,
 * document builders and bean documents are refused.
 */
package com.galvitor.db.ojai.impl;

import com.galvitor.db.ojai.MapRDriverConsts;
import com.galvitor.ojai.store.impl.QueryParser;

import java.util.Map;

import org.ojai.Document;
import org.ojai.DocumentBuilder;
import org.ojai.exceptions.DecodingException;
import org.ojai.json.Json;
import org.ojai.json.impl.JsonDocument;
import org.ojai.json.impl.JsonValueBuilder;
import org.ojai.store.Connection;
import org.ojai.store.Driver;
import org.ojai.store.DocumentMutation;
import org.ojai.store.Query;
import org.ojai.store.QueryCondition;
import org.ojai.store.ValueBuilder;

/**
 * The thin driver: serves the URLs "ojai:mapr:thin:@host[:port][?key=value;...]" with a connection
 * to the data-access gateway at host:port, and makes the documents, conditions, mutations and
 * queries its connections hand out. Registered in META-INF/services/org.ojai.store.Driver.
 */
public class ThinDriver implements Driver {

  @Override
  public String getUrlPrefix() {
    return MapRDriverConsts.DRIVER_BASE_URL;
  }

  @Override
  public Connection connect(String url) {
    // The substring assumes url begins with DRIVER_BASE_URL. What remains, such as
    // "@host:port?key=value", is left for ConnectionImpl to read.
    return new ConnectionImpl(this, url.substring(MapRDriverConsts.DRIVER_BASE_URL.length()),
        new JsonDocument());
  }

  public ValueBuilder getValueBuilder() {
    throw new UnsupportedOperationException("The thin driver has no value builder");
  }

  public QueryCondition newCondition() {
    return new QueryConditionImpl();
  }

  public Document newDocument() {
    return new JsonDocument();
  }

  public Document newDocument(String jsonString) throws DecodingException {
    return Json.newDocument(jsonString);
  }

  public Document newDocument(Map<String, Object> map) throws DecodingException {
    // initFromObject builds a JSON value from the map, and the cast relies on a map turning into a
    // document.
    return (Document) JsonValueBuilder.initFromObject(map);
  }

  public Document newDocument(Object bean) throws DecodingException {
    // Bean documents are refused with a DecodingException that has no cause.
    throw new DecodingException("The thin driver does not read Java beans", null);
  }

  public DocumentBuilder newDocumentBuilder() {
    throw new UnsupportedOperationException("The thin driver has no document builder");
  }

  public DocumentMutation newMutation() {
    return new DocumentMutationImpl();
  }

  public Query newQuery() {
    return new QueryImpl();
  }

  public Query newQuery(String queryJson) {
    // A query given as JSON is parsed by QueryParser instead of starting from an empty QueryImpl.
    return QueryParser.parse(queryJson);
  }
}
