package com.galvitor.ojai.store.impl;

import org.ojai.store.Connection;
import org.ojai.store.Driver;

/** Stand-in: the platform's embedded OJAI driver, "ojai:mapr:", whose stores are its tables. */
public class OjaiDriver implements Driver {

  @Override
  public String getUrlPrefix() {
    return "ojai:mapr:";
  }

  @Override
  public Connection connect(String url) {
    return new OjaiConnection(this);
  }
}
