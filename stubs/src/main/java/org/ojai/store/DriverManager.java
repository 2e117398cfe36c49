package org.ojai.store;

import java.util.ServiceLoader;

import org.ojai.exceptions.OjaiException;

/**
 * Stand-in of the OJAI API: finds the registered driver for a connection URL. When several prefixes
 * match, the longest wins, so "ojai:mapr:thin:@..." goes to the thin driver and not to the driver of
 * "ojai:mapr:".
 */
public final class DriverManager {

  private DriverManager() {
  }

  public static Connection getConnection(String url) {
    Driver found = null;
    for (Driver driver : ServiceLoader.load(Driver.class)) {
      if (url.startsWith(driver.getUrlPrefix())
          && (found == null || driver.getUrlPrefix().length() > found.getUrlPrefix().length())) {
        found = driver;
      }
    }
    if (found == null) {
      throw new OjaiException("No driver found for the URL " + url);
    }
    return found.connect(url);
  }
}
