package com.galvitor.db.mapreduce.impl;

import com.galvitor.db.rowcol.DBDocumentImpl;

import java.io.IOException;

import org.apache.hadoop.mapreduce.Mapper;
import org.ojai.Value;

/** Passes each row of the source table on, keyed by its id, for the output table. */
public class JsonImportMapper extends Mapper<Value, DBDocumentImpl, Value, DBDocumentImpl> {

  @Override
  protected void map(Value id, DBDocumentImpl doc, Context context)
      throws IOException, InterruptedException {
    context.write(id, doc);
  }
}
