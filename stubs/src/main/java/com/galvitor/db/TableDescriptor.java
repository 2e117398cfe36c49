package com.galvitor.db;

import java.util.List;

/** Stand-in: the properties of a table: its path, column families and bulk-load flag. */
public interface TableDescriptor {

  TableDescriptor setPath(String path);

  TableDescriptor setBulkLoad(boolean bulkLoad);

  boolean isBulkLoad();

  TableDescriptor addFamily(FamilyDescriptor family);

  /** A copy of the families, which the caller may change. */
  List<FamilyDescriptor> getFamilies();
}
