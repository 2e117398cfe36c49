package org.ojai.store;

/**
 * Stand-in of the OJAI API: a driver serves the connection URLs that start with its prefix. Drivers
 * are registered in META-INF/services/org.ojai.store.Driver.
 */
public interface Driver {

  String getUrlPrefix();

  Connection connect(String url);
}
