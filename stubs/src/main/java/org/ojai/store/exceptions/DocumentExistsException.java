package org.ojai.store.exceptions;

/** Stand-in of the OJAI API: a document with that id already exists. */
public class DocumentExistsException extends StoreException {

  private static final long serialVersionUID = 1L;

  public DocumentExistsException(String message) {
    super(message);
  }
}
