package com.galvitor.db;

import org.ojai.FieldPath;

/** Stand-in: a column family: a name and the JSON path whose subtree it holds. */
public interface FamilyDescriptor {

  /** How a family's data is compressed on disk (the stand-in keeps it as it is). */
  enum Compression {
    None, ZLIB
  }

  String getName();

  FieldPath getJsonFieldPath();

  FamilyDescriptor setName(String name);

  FamilyDescriptor setJsonFieldPath(FieldPath path);

  FamilyDescriptor setCompression(Compression compression);
}
