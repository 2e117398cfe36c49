/*
 * Counts the documents of a table with a map-only Hadoop job whose input table is named by the
 * first argument and filtered by a condition. Each map call bumps the framework's ROWS counter and
 * a static count, then prints the count; NullOutputFormat means no output is written.
 */
package com.galvitor.db.mapreduce.test;

import com.galvitor.db.Condition;
import com.galvitor.db.DBDocument;
import com.galvitor.db.MapRDB;
import com.galvitor.db.mapreduce.TableMapReduceUtil;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.output.NullOutputFormat;
import org.apache.hadoop.util.GenericOptionsParser;
import org.ojai.Value;

public class TestCounter {

  private final static  String NAME = "rowcounter";
  public static int count;

  static class RowCounterMapper
      extends Mapper<Value, DBDocument, LongWritable, DBDocument> {

    public static enum Counters { ROWS }

    @Override
    public void map(Value row, DBDocument value, Context context)
        throws IOException {

      // The framework aggregates ROWS across all tasks, while count only holds the value within
      // the JVM running this mapper.
      context.getCounter(Counters.ROWS).increment(1);
      count++;
      System.out.println("count " + Integer.toString(count));
    }

  }

  /**
   * @param conf  Configuration to run against
   * @param args  Command Line args
   * @return The newly created job
   * @throws java.io.IOException When setting up the job fails
   */
  public static Job createSubmittableJob(Configuration conf, String[] args,
      Condition cond)
      throws IOException {
    count = 0;
    // At least one remaining argument is required, or this throws ArrayIndexOutOfBoundsException;
    // for table "users" the job is named "rowcounter_users".
    String tableName = args[0];
    conf.set("maprdb.mapreduce.inputtable", tableName);
    Job job = new Job(conf, NAME + "_" + tableName);
    job.setJarByClass(TestCounter.class);

    job.setOutputFormatClass(NullOutputFormat.class);
    TableMapReduceUtil.initMapperJob(RowCounterMapper.class, job,
        cond);
    // Zero reducers make the job map-only.
    job.setNumReduceTasks(0);
    return job;
  }

  /**
   * Main entry point.
   *
   * @param args The command line parameters.
   * @throws Exception When running the job fails.
   */
  public static void main(String[] args) throws Exception {
    Configuration conf = new Configuration();
    Condition cond = MapRDB.newCondition();
    cond.build();
    String[] otherArgs
        = new GenericOptionsParser(conf, args).getRemainingArgs();
    Job job = createSubmittableJob(conf, otherArgs, cond);
    if (job == null) {
      System.exit(-1);
    }
    // Exit code 0 means success and 1 means failure; true prints job progress while waiting.
    System.exit(job.waitForCompletion(true) ? 0 : 1);
  }

}
