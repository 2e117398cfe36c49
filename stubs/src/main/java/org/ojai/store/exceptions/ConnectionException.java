package org.ojai.store.exceptions;

/** Stand-in of the OJAI API: the connection to the data store failed. */
public class ConnectionException extends StoreException {

  private static final long serialVersionUID = 1L;

  public ConnectionException(String message, Throwable cause) {
    super(message, cause);
  }
}
