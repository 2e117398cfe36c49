package org.ojai.base;

import java.util.Iterator;

import org.ojai.Document;
import org.ojai.store.QueryResult;

/**
 * Stand-in of the OJAI API: the base of query results, which give their documents through
 * iteratorDerived(). It has no plan unless a subclass gives one.
 */
public abstract class QueryResultBase implements QueryResult {

  protected abstract Iterator<Document> iteratorDerived();

  @Override
  public Iterator<Document> iterator() {
    return iteratorDerived();
  }

  @Override
  public Document getQueryPlan() {
    return null;
  }

  @Override
  public void close() {
  }
}
