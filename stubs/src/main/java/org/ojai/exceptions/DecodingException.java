package org.ojai.exceptions;

/** Stand-in of the OJAI API: a text or object that cannot become a document. */
public class DecodingException extends OjaiException {

  private static final long serialVersionUID = 1L;

  public DecodingException(String message, Throwable cause) {
    super(message, cause);
  }
}
