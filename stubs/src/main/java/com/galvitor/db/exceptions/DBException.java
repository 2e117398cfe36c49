package com.galvitor.db.exceptions;

import org.ojai.store.exceptions.StoreException;

/** Stand-in: an error of the platform's database, unchecked. */
public class DBException extends StoreException {

  private static final long serialVersionUID = 1L;

  public DBException(String message) {
    super(message);
  }

  public DBException(String message, Throwable cause) {
    super(message, cause);
  }
}
