package com.galvitor.db;

/** Stand-in: the properties of a table. */
public interface TableDescriptor {
}
