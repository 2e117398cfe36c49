/*
 * Carries one map task's input: a table path, a row-key range, the hosts that hold it, a length
 * and the row condition, which is kept as JSON text. The constructor turns the QueryCondition into
 * JSON, and getCondition parses it back on every call rather than caching it. write and readFields
 * move the fields in the same order. A split sent to a task is rebuilt by the no-argument
 * constructor followed by readFields.
 */
package com.galvitor.db.mapreduce.impl;

import com.galvitor.db.util.ConditionParser;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableUtils;
import org.apache.hadoop.mapreduce.InputSplit;
import org.ojai.store.QueryCondition;

/** The input of one map task: a range of row keys of a table and the condition on its rows. */
public class TableSplit extends InputSplit implements Writable {

  private String table;
  private String condition;
  private byte[] startRow;
  private byte[] stopRow;
  private String[] locations;
  private long length;

  public TableSplit() {
  }

  public TableSplit(String table, QueryCondition condition, byte[] startRow, byte[] stopRow,
      String[] locations, long length) {
    this.table = table;
    // The condition must not be null here. Keeping it as a JSON string lets write send it with
    // Text.writeString like the table name.
    this.condition = condition.asJsonString();
    this.startRow = startRow;
    this.stopRow = stopRow;
    this.locations = locations;
    this.length = length;
  }

  public String getTable() {
    return table;
  }

  /** The condition that selects the rows of the split. */
  public QueryCondition getCondition() {
    return new ConditionParser().parseCondition(condition);
  }

  public byte[] getStartRow() {
    return startRow;
  }

  public byte[] getStopRow() {
    return stopRow;
  }

  @Override
  public long getLength() {
    return length;
  }

  @Override
  public String[] getLocations() {
    return locations;
  }

  @Override
  public void write(DataOutput out) throws IOException {
    Text.writeString(out, table);
    Text.writeString(out, condition);
    // readFields must read these fields with the matching WritableUtils methods and in exactly
    // this order, or every later field is misread.
    WritableUtils.writeCompressedByteArray(out, startRow);
    WritableUtils.writeCompressedByteArray(out, stopRow);
    WritableUtils.writeStringArray(out, locations);
    out.writeLong(length);
  }

  @Override
  public void readFields(DataInput in) throws IOException {
    table = Text.readString(in);
    condition = Text.readString(in);
    startRow = WritableUtils.readCompressedByteArray(in);
    stopRow = WritableUtils.readCompressedByteArray(in);
    locations = WritableUtils.readStringArray(in);
    length = in.readLong();
  }

  @Override
  public String toString() {
    // The row keys are printed through ByteBufWritableComparable's text form, which keeps binary
    // keys readable in task logs.
    return table + " " + new ByteBufWritableComparable(ByteBuffer.wrap(startRow)) + " - "
        + new ByteBufWritableComparable(ByteBuffer.wrap(stopRow));
  }
}
