package org.ojai.store;

import org.ojai.Document;
import org.ojai.DocumentStream;

/** Stand-in of the OJAI API: the documents a query found, with the plan that found them. */
public interface QueryResult extends DocumentStream {

  Document getQueryPlan();
}
