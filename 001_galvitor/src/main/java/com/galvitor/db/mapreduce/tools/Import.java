/*
 * Copies records from SequenceFiles of encoded id/document pairs into an existing JSON table,
 * either as a Hadoop MapReduce job or with a local thread pool. run hands the tool's own arguments
 * to ParseArgs, which fills static fields that every later step reads, so ParseArgs must run
 * before createSubmittableJob or run_NonMR. In the MapReduce path createSubmittableJob picks the
 * mapper, output format and serializations for direct or bulk-load writes. In the local path
 * run_NonMR expands the source path into files and submits one ImporterThread per file. After a
 * fully successful import, doCleanup clears the table's bulk-load flag.
 */
package com.galvitor.db.mapreduce.tools;

import com.galvitor.db.Admin;
import com.galvitor.db.TableDescriptor;
import com.galvitor.db.impl.BaseJsonTable;
import com.galvitor.db.impl.IdCodec;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.impl.MapRDBTableImpl;
import com.galvitor.db.impl.TableDescriptorImpl;
import com.galvitor.db.mapreduce.BulkLoadOutputFormat;
import com.galvitor.db.mapreduce.BulkLoadRecordWriter;
import com.galvitor.db.mapreduce.DBDocumentSerialization;
import com.galvitor.db.mapreduce.MapRDBMapReduceUtil;
import com.galvitor.db.mapreduce.TableOutputFormat;
import com.galvitor.db.mapreduce.ValueSerialization;
import com.galvitor.db.mapreduce.impl.ByteBufWritableComparable;
import com.galvitor.db.mapreduce.impl.DocEmptySerialization;
import com.galvitor.db.mapreduce.impl.ImportBulkLoadMapper;
import com.galvitor.db.mapreduce.impl.ImportMapper;
import com.galvitor.db.mapreduce.impl.MapReduceUtilMethods;
import com.galvitor.db.rowcol.DBDocumentImpl;
import com.galvitor.db.rowcol.SequenceFileRowColCodec;
import com.galvitor.fs.MapRFileSystem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.lib.input.SequenceFileInputFormat;
import org.apache.hadoop.util.GenericOptionsParser;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.ojai.Document;
import org.ojai.Value;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements Tool so that ToolRunner in main sets the configuration returned by getConf() before
 * run is called.
 */
public class Import extends Configured implements Tool {
  private static final Logger LOG = LoggerFactory.getLogger(Import.class);
  private final static String NAME = "importtable";
  /**
   * Set by createSubmittableJob: zero for direct table writes, or the count returned by
   * configurePartitioner in bulk-load mode.
   */
  private static int NUM_REDUCE_TASKS;
  /**
   * The paths and mode flags are static and set by ParseArgs; importer threads read dstPath and
   * bulkLoad directly, so all tasks of one run share these values.
   */
  private static String srcPath;
  private static String dstPath;
  private static boolean bulkLoad = false;
  private static boolean mapReduce = true;
  /**
   * Size of the fixed pool in run_NonMR; files beyond this count wait until a thread is free.
   */
  private static int numThreads = 16;

  /**
   * Holds the per-file inputs of one executor task; as an inner class, each task can also reach
   * the enclosing Import's getConf().
   */
  abstract class BaseImporterThread implements Callable<Integer> {
    protected Path filePath;
    protected int myid;
    protected Configuration config;

    protected BaseImporterThread(int id,
                                 Path filePath, Configuration config) {
      this.myid = id;
      this.filePath = filePath;
      this.config = config;
    }
  }

  /**
   * Imports one SequenceFile and returns 0 or 1, which run_NonMR sums over all files.
   */
  class ImporterThread extends BaseImporterThread {
    ImporterThread(int id, Path t,
                   Configuration config) {
      super(id, t, config);
    }

    public Integer call() {
      SequenceFile.Reader reader = null;
      MapRDBTableImpl tab = null;
      try {
        // Each thread works on its own copy, so threads importing other files do not share it.
        config = new Configuration(config);
        FileSystem fs = filePath.getFileSystem(config);
        // Adds the document serialization after the existing list, so the reader can deserialize
        // this file's key and value classes.
        config.setStrings("io.serializations",
                new String[]{config.get("io.serializations"), DBDocumentSerialization.class.getName()});
        reader = new SequenceFile.Reader(fs, filePath, config);

        RecordWriter<Value, Document> writer = null;
        tab = (MapRDBTableImpl) MapRDBImpl.getTable(config, new Path(dstPath));
        // Set before any record is written, so the option applies to every record taken from this
        // file.
        tab.setPrivateOption(BaseJsonTable.TablePrivateOption.PRESERVE_TIMESTAMP, true);
        if (bulkLoad) {
          // Built from the outer Tool's configuration rather than this thread's copy; it is closed
          // right after importBulkload returns, whether that reported a failure or not.
          writer = new BulkLoadRecordWriter(getConf(), new Path(dstPath));
          int failures = importBulkload(reader, writer, tab);
          writer.close(null);
          return failures;
        }

        // Key and value buffers are reused on every pass; each value is decoded with the table's
        // id path map and each key into an id Value.
        ByteBufWritableComparable key = new ByteBufWritableComparable();
        ByteBufWritableComparable value = new ByteBufWritableComparable();
        int recordCount = 0;
        while (reader.next(key)) {
          reader.getCurrentValue(value);
          Document docValue = SequenceFileRowColCodec.decode(value.getByteBuf(), tab.idPathMap());
          tab.insertOrReplace(IdCodec.decode(key.getByteBuf()), docValue);
          // Flushes after every record rather than once at the end of the file.
          tab.flush();
          recordCount++;
        }
        LOG.debug("recordCount " + Integer.toString(recordCount));

      } catch (Exception io) {
        LOG.error("importtable encountered an exception: "
                + io.getMessage());
        io.printStackTrace();
        return 1;
      } finally {
        // Table and reader are closed in separate try blocks, so a failure closing one still lets
        // the other close; close errors are only logged and leave the return value unchanged.
        try {
          if (tab != null) {
            tab.close();
          }
        } catch (Exception e) {
          LOG.error("importtable could not close the table: " + e.getMessage());
        }
        try {
          if (reader != null) {
            reader.close();
          }
        } catch (Exception e) {
          LOG.error("importtable could not close the reader: " + e.getMessage());
        }
      }
      return 0;
    }

    /**
     * Returns 0, or 1 after logging an exception, which call() returns as this file's failure.
     */
    int importBulkload(SequenceFile.Reader reader, RecordWriter writer, MapRDBTableImpl tab) {
      // Same read-and-decode loop as call(), but each pair goes to the record writer, and the
      // first exception ends the file.
      ByteBufWritableComparable key = new ByteBufWritableComparable();
      ByteBufWritableComparable value = new ByteBufWritableComparable();
      try {
        while (reader.next(key)) {
          reader.getCurrentValue(value);
          Document docValue = SequenceFileRowColCodec.decode(value.getByteBuf(), tab.idPathMap());
          Value keyVal = IdCodec.decode(key.getByteBuf());
          writer.write(keyVal, docValue);
        }
      } catch (Exception io) {
        LOG.error("importtable encountered an exception in bulkload mode: "
                + io.getMessage());
        io.printStackTrace();
        return 1;
      }
      return 0;
    }
  }

  /**
   * Builds a job that reads srcPath as SequenceFiles; otherArgs is not read here. Turning off
   * speculative execution keeps a second attempt of the same task from writing the same records
   * again.
   */
  private static Job createSubmittableJob(Configuration conf, String[] otherArgs) throws IOException {

    Job job = new Job(conf, NAME + "_" + dstPath);
    job.setJarByClass(Import.class);
    SequenceFileInputFormat.setInputPaths(job, srcPath);
    job.setInputFormatClass(SequenceFileInputFormat.class);
    Configuration config = job.getConfiguration();
    job.setMapperClass(ImportMapper.class);
    job.setSpeculativeExecution(false);

    // Direct mode: maps write to dstPath through TableOutputFormat, with no reduce phase.
    if (!bulkLoad) {
      config.setStrings("io.serializations",
              new String[]{conf.get("io.serializations"), DocEmptySerialization.class.getName()});
      job.setOutputKeyClass(Value.class);
      job.setOutputValueClass(DBDocumentImpl.class);
      job.setOutputFormatClass(TableOutputFormat.class);
      config.set("maprdb.mapred.outputtable", dstPath);
      NUM_REDUCE_TASKS = 0;
    } else {
      config.setStrings("io.serializations",
              new String[]{conf.get("io.serializations"), DBDocumentSerialization.class.getName(),
                      ValueSerialization.class.getName()});
      job.setMapperClass(ImportBulkLoadMapper.class);
      MapRDBMapReduceUtil.setOutputKeyValueClass(job);
      job.setOutputFormatClass(BulkLoadOutputFormat.class);
      config.set("MapRDBImpl.mapreduce.bulkloadrecordwriter.outputTable", dstPath);
      NUM_REDUCE_TASKS = MapRDBMapReduceUtil.configurePartitioner(job, dstPath);
    }
    job.setNumReduceTasks(NUM_REDUCE_TASKS);
    return job;
  }


  /**
   * Takes the destination table out of bulk-load mode once the import has succeeded. A table that
   * is not in bulk-load mode is left unchanged.
   */
  public static void doCleanup() {
    Admin maprAdmin = MapRDBImpl.newAdmin();
    TableDescriptor dstTableDesc = maprAdmin.getTableDescriptor(dstPath);
    if (dstTableDesc.isBulkLoad()) {
      dstTableDesc.setBulkLoad(false);
      maprAdmin.alterTable(dstTableDesc);
    }
  }

  /**
   * Prints the optional error and the usage text to stderr, then exits the JVM with status 1, so
   * no caller continues after it.
   */
  private static void Usage(String errorMsg) {
    if (errorMsg != null && errorMsg.length() > 0) {
      System.err.println("ERROR: " + errorMsg);
    }
    String usage =
            "Usage: " + NAME + " [options] -src <Input binary file/directory path> " +
                    "-dst <MapR-DB Destination table path>\n"
                    + "Options:\n"
                    + "[-bulkload : <true|false>, default is false]\n"
                    + "[-mapreduce : <true|false>, default is true]\n";
    System.err.println(usage);
    System.exit(1);
  }

  private static void ParseArgs(String[] args)
          throws Exception {
    // The options are static: start each run from their defaults.
    srcPath = dstPath = null;
    bulkLoad = false;
    mapReduce = true;
    // Each option consumes the next argument with ++i, so an option given last with no value
    // throws ArrayIndexOutOfBoundsException. Boolean.valueOf yields true only for "true" in any
    // case; any other text gives false.
    for (int i = 0; i < args.length; i++) {
      if (args[i].equalsIgnoreCase("-src")) {
        srcPath = args[++i];
      } else if (args[i].equalsIgnoreCase("-dst")) {
        dstPath = args[++i];
      } else if (args[i].equalsIgnoreCase("-bulkload")) {
        boolean bulkLoadOption = Boolean.valueOf(args[++i]);
        // The check sees the destination only if -dst came before -bulkload; otherwise dstPath is
        // still null here.
        if (!MapReduceUtilMethods.checkBulkloadStatus(bulkLoadOption, dstPath))
          Usage("Table " + dstPath + " is in bulkload mode and can't work with bulkload = false option.");
        bulkLoad = bulkLoadOption;
      } else if (args[i].equalsIgnoreCase("-mapreduce")) {
        mapReduce = Boolean.valueOf(args[++i]);
      } else {
        System.err.println("PARSE ARGS: " + args[i]);
        Usage(null);
      }
    }

    if (srcPath == null || dstPath == null) {
      Usage("missing -src or -dst.");
    }

    // Uses a new default Configuration rather than getConf() and casts the default file system;
    // the destination must exist and be a JSON table.
    Configuration conf = new Configuration();
    MapRFileSystem mfs = (MapRFileSystem) FileSystem.get(conf);
    Path dPath = new Path(dstPath);
    if (!mfs.exists(dPath)) {
      Usage(dPath + " does not exist");
    }
    if (!mfs.isJsonTable(dPath)) {
      Usage(dPath + " is not a JSON table. This tool only supports JSON tables");
    }

    Admin maprAdmin = MapRDBImpl.newAdmin();
    TableDescriptorImpl descriptor = (TableDescriptorImpl) maprAdmin.getTableDescriptor(dstPath);
    // A stream table turns bulk load off, and a table already in bulk-load mode turns it on; the
    // second check runs last, so a stream table in bulk-load mode ends with bulkLoad true.
    if (descriptor.isStream())
      bulkLoad = false;

    if (descriptor.isBulkLoad() && !bulkLoad)
      bulkLoad = true;
  }

  private int run_NonMR() throws Exception {
    Configuration config = this.getConf();

    Path inputPath = new Path(srcPath);
    FileSystem fs = inputPath.getFileSystem(config);

    // A null result goes to the "does not exist" branch; an empty result submits no tasks, leaves
    // numFailures at 0 and still runs cleanup.
    FileStatus[] status = fs.globStatus(inputPath);
    List<Path> filesToBeProcessed = new ArrayList<>();

    if (status != null) {
      for (FileStatus f : status) {
        if (f.isDirectory()) {
          FileStatus[] statuses = fs.listStatus(f.getPath());
          for (FileStatus s : statuses) {
            // Directories are expanded one level only: subdirectories and names starting with an
            // underscore, such as a _SUCCESS marker, are skipped.
            if (!s.isDirectory() && !s.getPath().getName().startsWith("_")) {
              filesToBeProcessed.add(s.getPath());
            }
          }

        } else {
          filesToBeProcessed.add(f.getPath());
        }
      }

      long startTime = System.currentTimeMillis();
      ExecutorService executor = Executors.newFixedThreadPool(numThreads);
      List<Future> futures = new ArrayList<>();

      for (int i = 0; i < filesToBeProcessed.size(); i++) {
        // The list index becomes the thread id; all tasks get the same config object, which each
        // ImporterThread copies before changing it.
        Future f = executor.submit(new ImporterThread(i, filesToBeProcessed.get(i), config));
        futures.add(f);
      }

      int numFailures = 0;
      for (Future f : futures) {
        // get() blocks until each task ends, so the sum is final once the loop finishes; for
        // example, 5 files with 2 failing give numFailures 2 and a return value of 1.
        numFailures += ((Integer)f.get());
      }

      executor.shutdown();
      while (!executor.isTerminated()) {
      }

      if (numFailures == 0) {
        doCleanup();
      }
      return numFailures == 0 ? 0 : 1;
    } else {
      System.err.println("Given path " + srcPath + " does not exist. No data to copy.");
    }

    return 1;
  }

  @Override
  public int run(String[] args) throws Exception {
    // GenericOptionsParser applies generic Hadoop options to getConf() and returns the rest; at
    // least -src and its value are needed.
    String[] otherArgs = new GenericOptionsParser(getConf(), args).getRemainingArgs();
    if (otherArgs.length < 2) {
      Usage("Wrong number of arguments: " + otherArgs.length);
      System.exit(-1);
    }

    ParseArgs(otherArgs);
    if (!mapReduce)
      return run_NonMR();

    Job job = createSubmittableJob(getConf(), otherArgs);
    boolean isJobSuccessful = job.waitForCompletion(true);
    // The table leaves bulk-load mode only after the job reports success.
    if (isJobSuccessful) {
      doCleanup();
    }
    System.exit(job.waitForCompletion(true) ? 0 : 1);
    return 0;
  }

  public static void main(String[] args) throws Exception {
    int ret = 0;
    try {
      // An exception thrown out of ToolRunner is printed and turned into exit status 1.
      ret = ToolRunner.run(new Configuration(), new Import(), args);
    } catch (Exception e) {
      ret = 1;
      e.printStackTrace();
    }
    System.exit(ret);
  }
}
