package com.galvitor.db.mapreduce;

import com.galvitor.db.Table;
import com.galvitor.db.impl.BaseJsonTable;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.impl.MapRDBTableImpl;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.output.NullOutputFormat;
import org.ojai.Document;
import org.ojai.Value;

/**
 * Writes each (id, document) into the table maprdb.mapred.outputtable, with the table options of
 * the job's configuration (e.g. maprdb.table.impl.preserve_timestamps). Without that key, rows
 * that carry times (as Import's exported rows do) keep them.
 */
public class TableOutputFormat extends NullOutputFormat<Value, Document> {

  @Override
  public RecordWriter<Value, Document> getRecordWriter(TaskAttemptContext context) {
    Configuration conf = context.getConfiguration();
    Table table = MapRDBImpl.getTable(conf, new Path(conf.get("maprdb.mapred.outputtable")));
    if (conf.get("maprdb.table.impl.preserve_timestamps") == null) {
      ((MapRDBTableImpl) table).setPrivateOption(
          BaseJsonTable.TablePrivateOption.PRESERVE_TIMESTAMP, true);
    }
    return new RecordWriter<Value, Document>() {
      @Override
      public void write(Value id, Document doc) {
        table.insertOrReplace(id, doc);
      }

      @Override
      public void close(TaskAttemptContext context) {
        table.close();
      }
    };
  }
}
