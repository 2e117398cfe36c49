package com.galvitor.db;

/** Stand-in: names the platform's database uses. */
public final class DBConstants {

  /** The field of the row key. */
  public static final String ROWKEY_FIELD = "_id";

  private DBConstants() {
  }
}
