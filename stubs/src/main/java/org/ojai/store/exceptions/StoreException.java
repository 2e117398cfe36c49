package org.ojai.store.exceptions;

import org.ojai.exceptions.OjaiException;

/** Stand-in of the OJAI API: a store operation failed (unchecked, as all OJAI exceptions). */
public class StoreException extends OjaiException {

  private static final long serialVersionUID = 1L;

  public StoreException(String message) {
    super(message);
  }

  public StoreException(Throwable cause) {
    super(cause);
  }

  public StoreException(String message, Throwable cause) {
    super(message, cause);
  }
}
