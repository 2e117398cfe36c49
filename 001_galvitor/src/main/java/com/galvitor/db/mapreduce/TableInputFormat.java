/*
 * Builds the input splits of a table job and reads the rows of each split. getSplits collects row
 * key ranges, either from the table's tablets or from a key-range file filtered by an optional
 * file of included start keys. It pairs each range with the job's condition in a TabletInfoImpl
 * and hands them all to MarlinSplitter. The record reader opens the split's table and applies any
 * table options found in the configuration. It then streams the rows that match the split's
 * condition, optionally projected, giving each row's id as the key and the row as the value.
 */
package com.galvitor.db.mapreduce;

import com.galvitor.db.JsonTable;
import com.galvitor.db.TabletInfo;
import com.galvitor.db.impl.BaseJsonTable.TablePrivateOption;
import com.galvitor.db.impl.ConditionImpl;
import com.galvitor.db.impl.ConditionNode;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.impl.MapRDBTableImpl;
import com.galvitor.db.impl.TabletInfoImpl;
import com.galvitor.db.mapreduce.impl.ByteBufWritableComparable;
import com.galvitor.db.mapreduce.impl.DiffTableUtils;
import com.galvitor.db.mapreduce.impl.MapReduceUtilMethods;
import com.galvitor.db.mapreduce.impl.MarlinSplitter;
import com.galvitor.db.mapreduce.impl.TableSplit;
import com.galvitor.db.rowcol.DBDocumentImpl;
import com.galvitor.db.util.ConditionParser;
import com.google.common.io.BaseEncoding;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.ojai.Document;
import org.ojai.DocumentStream;
import org.ojai.Value;
import org.ojai.store.QueryCondition;

/**
 * Reads the rows of a table (maprdb.mapreduce.inputtable), each keyed by its id: one split per
 * tablet, or per key range of the file "splitfilename" (only those whose start key is in
 * "includedregionfilename", when given). The rows may be narrowed by a condition (base64 of its
 * serialized form in maprdb.mapreduce.condition) and projected (maprdb.mapreduce.fieldpath). The
 * table options are read under each spelling the tools use.
 */
public class TableInputFormat extends InputFormat<Value, DBDocumentImpl> {

  /**
   * Each pair holds a TablePrivateOption constant name first and the configuration key carrying
   * its value second; the name goes to valueOf, so it must match a constant exactly.
   */
  private static final String[][] OPTION_KEYS = {
      {"PRESERVE_TIMESTAMP", "preserve.ts"},
      {"GET_DELETES", "maprdb.get.deletes"},
      {"EXCLUDE_EMBEDDEDFAMILY", "maprdb.exclude.embedded"},
      {"READ_ALL_CFS", "maprdb.read.all.cfs"}};

  /**
   * Returns null when no condition is configured, and the splits then carry an empty
   * ConditionImpl; otherwise it base64-decodes the value, reads it as UTF-8 text and parses it.
   */
  private static QueryCondition userCondition(Configuration conf) {
    String serialized = conf.get("maprdb.mapreduce.condition");
    return serialized == null ? null : new ConditionParser().parseCondition(
        new String(BaseEncoding.base64().decode(serialized), StandardCharsets.UTF_8));
  }

  @Override
  public List<InputSplit> getSplits(JobContext context) throws IOException {
    Configuration conf = context.getConfiguration();
    String table = conf.get("maprdb.mapreduce.inputtable");
    List<ConditionNode.RowkeyRange> ranges = new ArrayList<>();
    String splitFile = conf.get("splitfilename");
    // Without a split file there is one range per tablet, in the order getTabletInfos returns
    // them.
    if (splitFile == null) {
      JsonTable jsonTable = MapRDBImpl.getTable(table);
      try {
        for (TabletInfo tablet : jsonTable.getTabletInfos()) {
          ranges.add(((TabletInfoImpl) tablet).getRowKeyRange());
        }
      } finally {
        // Runs even when listing the tablets throws, so the table handle is always released.
        jsonTable.close();
      }
    } else {
      // A null list means no filtering; otherwise a range is kept only when its start key matches
      // an included key byte for byte, through ByteBufWritableComparable.equals.
      List<ByteBufWritableComparable> included = conf.get("includedregionfilename") == null ? null
          : DiffTableUtils.readKeyRange(conf, conf.get("includedregionfilename"));
      // For example, keys ["", "m", "t"] become the ranges ["", "m"), ["m", "t") and ["t", end);
      // an included list of ["m"] keeps only ["m", "t").
      for (ConditionNode.RowkeyRange range
          : DiffTableUtils.GenStartEndKeys(DiffTableUtils.readKeyRange(conf, splitFile))) {
        if (included == null || included.contains(
            new ByteBufWritableComparable(ByteBuffer.wrap(range.getStartRow())))) {
          ranges.add(range);
        }
      }
    }
    QueryCondition condition = userCondition(conf);
    TabletInfo[] tablets = new TabletInfo[ranges.size()];
    for (int i = 0; i < tablets.length; i++) {
      // All ranges share the one condition object; the host list and the two zero arguments are
      // fixed values passed for every range.
      tablets[i] = new TabletInfoImpl(condition == null ? new ConditionImpl()
          : (ConditionImpl) condition, ranges.get(i), new String[] {"localhost"}, 0L, 0L, null);
    }
    return MarlinSplitter.getMarlinSplits(table, tablets);
  }

  @Override
  public RecordReader<Value, DBDocumentImpl> createRecordReader(InputSplit split,
      TaskAttemptContext context) {
    return new RecordReader<Value, DBDocumentImpl>() {
      private MapRDBTableImpl table;
      private DocumentStream rows;
      private Iterator<Document> it;
      private DBDocumentImpl current;

      @Override
      public void initialize(InputSplit split, TaskAttemptContext context) {
        Configuration conf = context.getConfiguration();
        // Any split type other than TableSplit fails here with ClassCastException.
        TableSplit tableSplit = (TableSplit) split;
        table =
            (MapRDBTableImpl) MapRDBImpl.getTable(conf, new Path(tableSplit.getTable()));
        // Only options whose key is set are applied; any value other than "true" (in any case)
        // sets the option to false.
        for (String[] option : OPTION_KEYS) {
          String value = conf.get(option[1]);
          if (value != null) {
            table.setPrivateOption(TablePrivateOption.valueOf(option[0]), Boolean.parseBoolean(value));
          }
        }
        // The rows a job reads carry their times, which DiffTables' mapper compares and writes.
        table.setPrivateOption(TablePrivateOption.DECODE_TIMESTAMP, true);
        String fields = conf.get("maprdb.mapreduce.fieldpath");
        // Without a field path setting whole rows are read; otherwise only the listed fields are
        // fetched.
        rows = fields == null ? table.find(tableSplit.getCondition())
            : table.find(tableSplit.getCondition(), MapReduceUtilMethods.getFieldPaths(fields));
        it = rows.iterator();
      }

      @Override
      public boolean nextKeyValue() {
        // Sets current to null once the stream is exhausted, which signals the end both here and
        // to getProgress.
        current = it.hasNext() ? (DBDocumentImpl) it.next() : null;
        return current != null;
      }

      @Override
      public Value getCurrentKey() {
        // The key is the row's own id, so the key and the value come from the same document.
        return current.getId();
      }

      @Override
      public DBDocumentImpl getCurrentValue() {
        return current;
      }

      @Override
      public float getProgress() {
        // Progress is all or nothing: 0 while a row is held, and 1 both before the first row and
        // after the last.
        return current == null ? 1 : 0;
      }

      @Override
      public void close() {
        try {
          // The table is closed in finally, so it is released even when closing the stream throws.
          rows.close();
        } finally {
          table.close();
        }
      }
    };
  }
}
