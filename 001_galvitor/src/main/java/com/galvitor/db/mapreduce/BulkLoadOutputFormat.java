/*
 * Gives each task a BulkLoadRecordWriter for the table named in the job configuration; as a
 * NullOutputFormat it has no output folder to check or commit.
 */
package com.galvitor.db.mapreduce;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.output.NullOutputFormat;
import org.ojai.Document;
import org.ojai.Value;

/** Bulk loads each (id, document) into the table MapRDBImpl.mapreduce.bulkloadrecordwriter.outputTable. */
public class BulkLoadOutputFormat extends NullOutputFormat<Value, Document> {

  @Override
  public RecordWriter<Value, Document> getRecordWriter(TaskAttemptContext context) {
    // The table key must be set, since a Path cannot be built from a null string.
    return new BulkLoadRecordWriter(context.getConfiguration(), new Path(
        context.getConfiguration().get("MapRDBImpl.mapreduce.bulkloadrecordwriter.outputTable")));
  }
}
