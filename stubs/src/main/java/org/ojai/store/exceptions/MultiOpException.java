package org.ojai.store.exceptions;

/** Stand-in of the OJAI API: some operations of a batch failed. */
public class MultiOpException extends StoreException {

  private static final long serialVersionUID = 1L;

  public MultiOpException(String message) {
    super(message);
  }
}
