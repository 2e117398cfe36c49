package org.ojai.store.exceptions;

/** Stand-in of the OJAI API: no document has that id. */
public class DocumentNotFoundException extends StoreException {

  private static final long serialVersionUID = 1L;

  public DocumentNotFoundException(String message) {
    super(message);
  }
}
