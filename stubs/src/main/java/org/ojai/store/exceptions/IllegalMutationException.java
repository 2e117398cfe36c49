package org.ojai.store.exceptions;

/** Stand-in of the OJAI API: the mutation does not fit the document. */
public class IllegalMutationException extends StoreException {

  private static final long serialVersionUID = 1L;

  public IllegalMutationException(String message) {
    super(message);
  }
}
