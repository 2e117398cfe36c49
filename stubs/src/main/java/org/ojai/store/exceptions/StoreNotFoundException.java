package org.ojai.store.exceptions;

/** Stand-in of the OJAI API: the store does not exist. */
public class StoreNotFoundException extends StoreException {

  private static final long serialVersionUID = 1L;

  public StoreNotFoundException(String message) {
    super(message);
  }
}
