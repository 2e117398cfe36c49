package com.galvitor.db.exceptions;

import java.io.IOException;

/** Stand-in: turns the I/O error of a database operation into the exception to throw. */
public final class ExceptionHandler {

  private ExceptionHandler() {
  }

  public static DBException handle(IOException e, String operation) {
    return new DBException(operation + " failed: " + e.getMessage(), e);
  }
}
