package com.galvitor.db.mapreduce.impl;

/** ImportMapper for a bulk load, whose table is the bulk-load output table. */
public class ImportBulkLoadMapper extends ImportMapper {

  @Override
  protected String outputTableKey() {
    return "MapRDBImpl.mapreduce.bulkloadrecordwriter.outputTable";
  }
}
