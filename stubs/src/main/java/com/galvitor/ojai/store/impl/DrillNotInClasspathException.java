package com.galvitor.ojai.store.impl;

/** Stand-in: a query needs the SQL engine, which is not on the classpath (never thrown here). */
public class DrillNotInClasspathException extends RuntimeException {

  private static final long serialVersionUID = 1L;
}
