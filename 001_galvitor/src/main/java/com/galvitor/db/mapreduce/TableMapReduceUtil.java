package com.galvitor.db.mapreduce;

import com.galvitor.db.Condition;
import com.galvitor.db.impl.ConditionImpl;
import com.google.common.io.BaseEncoding;

import java.nio.ByteBuffer;

import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;

/** Job settings for mapping over the rows of a table (maprdb.mapreduce.inputtable). */
public final class TableMapReduceUtil {

  private TableMapReduceUtil() {
  }

  /** Maps the rows that meet the condition (all rows when null) with the mapper. */
  @SuppressWarnings("rawtypes")
  public static void initMapperJob(Class<? extends Mapper> mapper, Job job, Condition condition) {
    job.setInputFormatClass(TableInputFormat.class);
    job.setMapperClass(mapper);
    if (condition != null) {
      ByteBuffer serialized = ((ConditionImpl) condition).getDescriptor().getSerialized();
      byte[] bytes = new byte[serialized.remaining()];
      serialized.get(bytes);
      job.getConfiguration().set("maprdb.mapreduce.condition", BaseEncoding.base64().encode(bytes));
    }
  }
}
