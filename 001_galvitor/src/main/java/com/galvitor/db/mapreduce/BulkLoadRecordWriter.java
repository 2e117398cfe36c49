package com.galvitor.db.mapreduce;

import com.galvitor.db.exceptions.IllegalFieldnameException;
import com.galvitor.db.impl.BaseJsonTable.TablePrivateOption;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.impl.MapRDBTableImpl;

import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.ojai.Document;
import org.ojai.Value;
import org.ojai.store.DocumentMutation;

/**
 * Loads rows into a table: documents (keeping the times they carry) and mutations applied on top
 * of the rows. A field name starting with '$' is reserved and refused.
 */
public class BulkLoadRecordWriter extends RecordWriter<Value, Document> {

  private final MapRDBTableImpl table;

  public BulkLoadRecordWriter(Configuration conf, Path tablePath) {
    table = (MapRDBTableImpl) MapRDBImpl.getTable(tablePath);
    table.setPrivateOption(TablePrivateOption.PRESERVE_TIMESTAMP, true);
  }

  private static void checkFieldNames(Document doc) {
    for (Map.Entry<String, Value> field : doc) {
      if (field.getKey().startsWith("$")) {
        throw new IllegalFieldnameException(field.getKey());
      }
      if (field.getValue() instanceof Document) {
        checkFieldNames((Document) field.getValue());
      }
    }
  }

  /** Writes the document as the row of the key; a null key with a null document does nothing. */
  @Override
  public void write(Value key, Document doc) {
    if (key == null && doc == null) {
      return;
    } else if (key == null) {
      throw new NullPointerException("Row key cannot be null.");
    } else if (doc == null) {
      throw new NullPointerException("Document cannot be null.");
    }
    checkFieldNames(doc);
    table.insertOrReplace(key, doc);
  }

  /** Applies the mutation to the row of the key; a null key with a null mutation does nothing. */
  public void write(Value key, DocumentMutation mutation) {
    if (key == null && mutation == null) {
      return;
    } else if (key == null) {
      throw new NullPointerException("Row key cannot be null.");
    } else if (mutation == null) {
      throw new NullPointerException("Document mutation cannot be null.");
    }
    table.update(key, mutation);
  }

  @Override
  public void close(TaskAttemptContext context) {
    table.close();
  }
}
