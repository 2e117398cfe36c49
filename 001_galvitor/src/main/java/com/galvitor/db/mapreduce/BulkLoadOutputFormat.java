package com.galvitor.db.mapreduce;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.OutputCommitter;
import org.apache.hadoop.mapreduce.OutputFormat;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.output.NullOutputFormat;
import org.ojai.Document;
import org.ojai.Value;

/** Bulk loads each (id, document) into the table MapRDBImpl.mapreduce.bulkloadrecordwriter.outputTable. */
public class BulkLoadOutputFormat extends OutputFormat<Value, Document> {

  @Override
  public RecordWriter<Value, Document> getRecordWriter(TaskAttemptContext context) {
    return new BulkLoadRecordWriter(context.getConfiguration(), new Path(
        context.getConfiguration().get("MapRDBImpl.mapreduce.bulkloadrecordwriter.outputTable")));
  }

  @Override
  public void checkOutputSpecs(JobContext context) {
  }

  @Override
  public OutputCommitter getOutputCommitter(TaskAttemptContext context) {
    return new NullOutputFormat<Value, Document>().getOutputCommitter(context);
  }
}
