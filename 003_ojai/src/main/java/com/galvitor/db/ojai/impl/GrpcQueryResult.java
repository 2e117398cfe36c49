/*
 * Presents the response stream of a find call as an OJAI query result. The constructor reads the
 * first response at once: if it is a query plan it is kept as the plan; otherwise the base class
 * plan is used and that document is held as the first result. The iterator pulls further responses
 * only when asked, using the shared next field as a one-document buffer. Any response with an
 * error code throws.
 */
package com.galvitor.db.ojai.impl;

import com.galvitor.data.db.proto.FindResponse;
import com.galvitor.data.db.proto.FindResponseType;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.ojai.Document;
import org.ojai.base.QueryResultBase;
import org.ojai.json.Json;
import org.ojai.store.Query;

public class GrpcQueryResult extends QueryResultBase {

  private final Iterator<FindResponse> responses;
  private final Query query; // currently not used

  private Document plan;
  /**
   * One-slot lookahead: null means nothing is buffered.
   */
  private Document next = null;
  
  public GrpcQueryResult(Query query, Iterator<FindResponse> responses) {
    this.query = query;
    this.responses = responses;
    if (responses.hasNext()) {
      FindResponse response = responses.next();
      Document doc = parseResponse(response);
      if(response.getType() == FindResponseType.QUERY_PLAN) {
        plan = doc;
      } else {
        // If the first response isn't query plan, then there isn't one.
        plan = super.getQueryPlan();
        next = doc;
      }
    }
  }

  private Document parseResponse(FindResponse response) {
    switch(response.getError().getErrCode()) {
    case NO_ERROR:
      return Json.newDocument(response.getJsonResponse());
    default:
      throw RpcErrorHandler.handleRpcError(response.getError());
    }
  }
  
  private class FindResponseIterator implements Iterator<Document> {

    @Override
    public boolean hasNext() {
      // Parses a response only when the buffer is empty, so repeated hasNext calls consume no
      // extra responses.
      if (next == null && responses.hasNext()) {
        next = parseResponse(responses.next());
      }
      return next != null;
    }

    @Override
    public Document next() {
      if(hasNext()) {
        Document result = next; 
        // Clearing the slot lets the next hasNext read a fresh response.
        next = null;
        return result;
      }
      throw new NoSuchElementException();
    }
    
  }

  
  @Override
  protected Iterator<Document> iteratorDerived() {
    return new FindResponseIterator();
  }

  @Override
  public Document getQueryPlan() {
    return plan;
  }

}
