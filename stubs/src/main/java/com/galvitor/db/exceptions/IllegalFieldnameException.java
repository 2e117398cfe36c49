package com.galvitor.db.exceptions;

/** Stand-in: a field name the platform reserves (one that starts with '$'). */
public class IllegalFieldnameException extends DBException {

  private static final long serialVersionUID = 1L;

  public IllegalFieldnameException(String fieldName) {
    super("Field name " + fieldName + " is reserved");
  }
}
