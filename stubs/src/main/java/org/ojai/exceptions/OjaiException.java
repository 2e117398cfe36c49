package org.ojai.exceptions;

/** Stand-in of the OJAI API: the root of its exceptions, all unchecked. */
public class OjaiException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public OjaiException(String message) {
    super(message);
  }

  public OjaiException(Throwable cause) {
    super(cause);
  }

  public OjaiException(String message, Throwable cause) {
    super(message, cause);
  }
}
