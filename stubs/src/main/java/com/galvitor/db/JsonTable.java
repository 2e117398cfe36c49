package com.galvitor.db;

/** Stand-in: a JSON table of the platform's database. */
public interface JsonTable extends Table {
}
