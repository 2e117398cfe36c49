package org.ojai.store;

/** Stand-in of the OJAI API: a query; each method changes the query itself and returns it. */
public interface Query {

  Query select(String... fieldPaths);

  Query where(QueryCondition condition);

  Query orderBy(String field, SortOrder order);

  Query offset(long offset);

  Query limit(long limit);

  Query build();

  String asJsonString();
}
