package org.ojai.store.exceptions;

/** Stand-in of the OJAI API: a store that is to be created already exists. */
public class StoreExistsException extends StoreException {

  private static final long serialVersionUID = 1L;

  public StoreExistsException(String message) {
    super(message);
  }
}
