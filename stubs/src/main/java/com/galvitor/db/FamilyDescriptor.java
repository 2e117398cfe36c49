package com.galvitor.db;

import org.ojai.FieldPath;

/** Stand-in: a column family: a name and the JSON path whose subtree it holds. */
public interface FamilyDescriptor {

  String getName();

  FieldPath getJsonFieldPath();
}
