/*
 * Copies a JSON table to a destination path, either as a map-only MapReduce job or inside this
 * process with a thread pool of LoaderThread tasks, one task per tablet condition. ParseArgs
 * resets and fills the static options, and both copy paths read them afterwards, so run must parse
 * first. Before copying, both paths force bulkLoad off for stream sources. If the destination is
 * missing, they create it presplit at the source tablets' start keys. After a successful copy,
 * Cleanup turns the destination's bulkload mode off. copy runs the whole tool as a named remote
 * user and reports the outcome through the static isSuccess flag.
 */
package com.galvitor.db.mapreduce.tools;

import com.galvitor.db.Admin;
import com.galvitor.db.JsonTable;
import com.galvitor.db.TableDescriptor;
import com.galvitor.db.TabletInfo;
import com.galvitor.db.impl.AdminImpl;
import com.galvitor.db.impl.ConditionImpl;
import com.galvitor.db.impl.ConditionNode;
import com.galvitor.db.impl.IdCodec;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.impl.MapRDBTableImpl;
import com.galvitor.db.impl.TableDescriptorImpl;
import com.galvitor.db.impl.TabletInfoImpl;
import com.galvitor.db.mapreduce.BulkLoadOutputFormat;
import com.galvitor.db.mapreduce.BulkLoadRecordWriter;
import com.galvitor.db.mapreduce.TableInputFormat;
import com.galvitor.db.mapreduce.TableOutputFormat;
import com.galvitor.db.mapreduce.impl.JsonImportMapper;
import com.galvitor.db.mapreduce.impl.MapReduceUtilMethods;
import com.galvitor.db.mapreduce.impl.MarlinSplitter;
import com.galvitor.db.mapreduce.impl.TableSplit;
import com.galvitor.db.rowcol.DBDocumentImpl;
import com.galvitor.db.rowcol.IdValueComparator;
import com.galvitor.db.rowcol.KeyValue;
import com.galvitor.fs.MapRFileSystem;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.util.GenericOptionsParser;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.ojai.Document;
import org.ojai.DocumentStream;
import org.ojai.Value;
import org.ojai.store.QueryCondition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CopyTable extends Configured implements Tool {

  private static final Logger LOG = LoggerFactory.getLogger(CopyTable.class);

  private static final String NAME = "CopyTable";
  /**
   * Configuration key that carries the destination path to the job.
   */
  public static final String TABLE_NAME = "import.table.name";
  /**
   * These options are static, so they are shared by every instance and by all loader threads.
   * ParseArgs sets them again at the start of each run.
   */
  private static String srcPath;
  private static String dstPath;
  private static boolean bulkLoad = false;
  private static boolean mapreduce = true;
  private static boolean isSuccess = false;
  private static boolean preserveTimestamps = true;
  private static boolean keepDeletes = true;
  private static boolean cmpMeta = true;
  private static boolean excludeEmbeddedCF = false;
  /**
   * Set when the source descriptor reports a stream. It makes run_NoMR build its tasks from
   * MarlinSplitter splits.
   */
  private static boolean isMarlin = false;
  private static boolean readAllCfs = false;
  private static String columnSpec = null;
  private static String startRow = null;
  private static String stopRow = null;
  private int numThreads = 16;
  /**
   * Upper bound on the number of destination presplits, enforced by capSplits.
   */
  private static int maxSplits = 2000;

  /**
   * Per-task state: one tablet condition plus the configuration used to open the tables. Each task
   * returns 0 or 1, and run_NoMR sums these values.
   */
  abstract class BaseLoaderThread implements Callable<Integer> {
    protected TabletInfo tabletInfo;
    protected int myid;
    protected Configuration config;

    protected BaseLoaderThread(int id, TabletInfo t, Configuration config) {
      this.myid = id;
      this.tabletInfo = t;
      this.config = config;
    }
  }

  class LoaderThread extends BaseLoaderThread {
    LoaderThread(int id, TabletInfo t, Configuration config) {
      super(id, t, config);
    }

    /**
     * Streams the documents that match this tablet's condition. Writes go through a
     * BulkLoadRecordWriter in bulkload mode, or through insertOrReplace on the destination table
     * otherwise. Any exception is logged and returned as 1.
     */
    @Override
    public Integer call() {
      RecordWriter<org.ojai.Value,org.ojai.Document> writer = null;
      QueryCondition c = tabletInfo.getCondition();
      MapRDBTableImpl srcTable = null;
      MapRDBTableImpl destTable = null;
      DocumentStream rs = null;
      try {
        srcTable = (MapRDBTableImpl) MapRDBImpl.getTable(config, new Path(srcPath));
        if (columnSpec != null) {
          // The limit -1 keeps trailing empty fields, so "a,b," yields three paths, the last one
          // empty.
          rs = srcTable.find(c, columnSpec.split(",", -1));
        } else {
          rs = srcTable.find(c);
        }
        Iterator<Document> iterator = rs.iterator();
        if (bulkLoad) {
          // Each task opens its own writer on the destination path. The writer is closed inside
          // the try, so a failure while closing is caught and counted as a failed task.
          writer = new BulkLoadRecordWriter(getConf(), new Path(dstPath));
          while (iterator.hasNext()) {
            Document r = iterator.next();
            writer.write(r.getId(), r);
          }
          writer.close(null);
        }
        else {
          destTable = (MapRDBTableImpl) MapRDBImpl.getTable(config, new Path(dstPath));
          while (iterator.hasNext()) {
            Document r = iterator.next();
            // Rows are keyed by the source _id, so copying the same row again replaces it instead
            // of adding a second copy.
            destTable.insertOrReplace(r.getId(), r);
          }
        }
      } catch (Exception e) {
        LOG.error("CopyTable encountered an exception: " + e.getMessage());
        e.printStackTrace();
        return 1;
      } finally {
        // A return inside this finally replaces the try's return. If closing or flushing throws,
        // the task reports 1 even though every row was read.
        try {
          if (rs != null) {
            rs.close();
          }
          if (srcTable != null) {
            srcTable.close();
          }
          if (destTable != null) {
            // Flush before close pushes out rows buffered because run_NoMR sets BUFFERWRITE to
            // true. An error here is logged and fails the task.
            destTable.flush();
            destTable.close();
          }

        } catch (Exception e) {
          LOG.error("CopyTable encountered an exception: " + e.getMessage());
          e.printStackTrace();
          return 1;
        }
      }
      return 0;
    }
  }

  /**
   * Builds a map-only job. TableInputFormat reads the source, JsonImportMapper is the mapper, and
   * the output format is chosen by bulkLoad. The options are passed to these classes through the
   * configuration keys set below.
   */
  private Job createSubmittableJob(String[] otherArgs) throws IOException {
    Job job = new Job(getConf(), NAME + "_" + srcPath);
    job.setJarByClass(CopyTable.class);
    /*
     * Start JSON-specific code
     */
    Configuration conf = job.getConfiguration();
    conf.set("maprdb.mapreduce.inputtable", srcPath);
    conf.setBoolean("maprdb.table.impl.preserve_timestamps",
        preserveTimestamps);
    conf.setBoolean("preserve.ts", preserveTimestamps);
    conf.setBoolean("maprdb.table.impl.get_deletes", keepDeletes);
    conf.setBoolean("maprdb.table.impl.decompress", false);
    conf.setBoolean("maprdb.exclude.embedded", excludeEmbeddedCF);
    conf.setBoolean("maprdb.read.all.cfs", readAllCfs);
    // Writes are unbuffered in the MapReduce path, while run_NoMR buffers them and flushes in each
    // task.
    conf.setBoolean("BUFFERWRITE", false);

    if(startRow != null) {
      conf.set("maprdb.mapreduce.getall.startrow", startRow);
    }
    if(stopRow != null) {
      conf.set("maprdb.mapreduce.getall.stoprow", stopRow);
    }
    if (columnSpec != null) {
      conf.set("maprdb.mapreduce.fieldpath", columnSpec);
    }
    job.setInputFormatClass(TableInputFormat.class);
    //disabling speculative execution
    job.setSpeculativeExecution(false);
    conf.set(TABLE_NAME, dstPath);
    job.setMapperClass(JsonImportMapper.class);
    MapReduceUtilMethods.setStartStopRow(conf);

    job.setOutputKeyClass(KeyValue.class);
    job.setSortComparatorClass(IdValueComparator.class);
    job.setOutputValueClass(DBDocumentImpl.class);

    // Creates the destination table if it does not exist yet
    setupCopyTableSource();
    setupCopyTableDestination();
    if (!bulkLoad) {
      job.setOutputFormatClass(TableOutputFormat.class);
      conf.set("maprdb.mapred.outputtable", dstPath);
    } else {
      job.setOutputFormatClass(BulkLoadOutputFormat.class);
      conf.set("MapRDBImpl.mapreduce.bulkloadrecordwriter.outputTable", dstPath);
    }
    /*
     * End JSON-specific code
     */
    job.setNumReduceTasks(0);
    return job;
  }

  /**
   * Creates the destination table from the source table's descriptor,
   * presplit at the source table's tablet start keys.
   * 
   * @param maprAdmin
   * @param dstPath
   * @param srcPath
   * @throws IOException
   */
  private void createTableForCopy(Admin maprAdmin, String dstPath, String srcPath) throws IOException {
    // Start from the source table's descriptor.
    TableDescriptor dstTableDesc = maprAdmin.getTableDescriptor(srcPath);
    // The copy keeps every setting of the source descriptor except the path and the bulkload flag.
    dstTableDesc.setPath(dstPath);
    dstTableDesc.setBulkLoad(bulkLoad);

    // Now, reset the hasSecondaryIndex bit in the new table descriptor.
    final TableDescriptorImpl dstTableDescImpl = (TableDescriptorImpl)dstTableDesc;
    dstTableDescImpl.resetHasSecondaryIndex();

    JsonTable srcTable = MapRDBImpl.getTable(srcPath);
    TabletInfo[] tabletInfos = srcTable.getTabletInfos();
    srcTable.close();
    // skip first split as we will create default split on the destination table
    List<Value> startKeys = new ArrayList<>(tabletInfos.length);
    // Worked case: a source with 5 tablets gives 4 split keys, which makes 5 destination tablets.
    // Only the first tablet's start key is left out.
    boolean isFirst = true;
    for (TabletInfo ti : tabletInfos) {
        if(isFirst) {
            isFirst = false;
            continue;
        }
        List<ConditionNode.RowkeyRange> range = ((ConditionImpl) ti.getCondition()).getRowkeyRanges();
        // Only the first rowkey range of each tablet's condition is used as its start key.
        startKeys.add(IdCodec.decode(range.get(0).getStartRow()));
    }
    // With a single source tablet, startKeys is empty and capSplits returns null.
    Value[] newSplits = capSplits(startKeys);
    ((AdminImpl)maprAdmin).createTable(dstTableDesc, newSplits);
  }

  /**
   * Prints the message and usage text, then always throws IOException, so parsing stops at the
   * first error.
   */
  private void Usage(String errMsg) throws Exception {
    if (errMsg != null) {
      System.err.println("ERROR: " + errMsg);
    }
    System.err
        .println("Usage: CopyTable [Options] -src <source table path> "
            + "-dst <destination table path>" + "\nOptions:" + "\n[-fromID <start key>]"
            + "\n[-toID <end key>]"
            + "\n[-columns <JSON Fieldpaths specified as \"path1,...,pathN\">]"
		    + "\n[-bulkload <true|false> (default: false)]"
		    + "\n[-mapreduce <true|false> (default: true)]"
		    + "\n[-cmpmeta <true|false> (default: true)]"
		    + "\n[-numthreads <number of threads> (default: 16)"
                    + "\n[-maxsplits <number of destination presplit tablets> (default: 2000)");
    throw new IOException();
  }

  private void ParseArgs(String[] args) throws Exception {
    // The options are static: start each run from their defaults.
    srcPath = dstPath = columnSpec = startRow = stopRow = null;
    bulkLoad = isMarlin = excludeEmbeddedCF = readAllCfs = false;
    mapreduce = preserveTimestamps = keepDeletes = cmpMeta = true;
    maxSplits = 2000;
    // src and dst args are passed on to the metadata comparison
    List<String> cmpArgs = new ArrayList<String>();

    for (int i = 0; i < args.length; i++) {
      if (args[i].equalsIgnoreCase("-src")) {
        cmpArgs.add(args[i]);
        srcPath = args[++i];
        cmpArgs.add(args[i]);
      } else if (args[i].equalsIgnoreCase("-dst")) {
        cmpArgs.add(args[i]);
        dstPath = args[++i];
        cmpArgs.add(args[i]);
      } else if (args[i].equalsIgnoreCase("-columns")) {
        columnSpec = args[++i];
      } else if (args[i].equalsIgnoreCase("-bulkload")) {
        boolean bulkLoadFlag = Boolean.valueOf(args[++i]);
        // The check uses dstPath as parsed so far, so it sees the destination only if -dst comes
        // earlier on the command line than -bulkload.
        if(!MapReduceUtilMethods.checkBulkloadStatus(bulkLoadFlag, dstPath)) {
          Usage("Table " + dstPath + " is in bulkload mode and can't work with "
              + "bulkload = false option.");
        }
        bulkLoad = bulkLoadFlag;
      } else if (args[i].equalsIgnoreCase("-startRow")) {
        // -startRow and -fromID set the same field, and whichever appears later wins. The same
        // holds for -stopRow and -toID.
        startRow = args[++i];
      } else if (args[i].equalsIgnoreCase("-stopRow")) {
        stopRow = args[++i];
      } else if (args[i].equalsIgnoreCase("-mapreduce")) {
        mapreduce = Boolean.valueOf(args[++i]);
      } else if (args[i].equalsIgnoreCase("-numthreads")) {
        i++;
        numThreads = Integer.parseInt(args[i]);
      } else if (args[i].equalsIgnoreCase("-maxsplits")) {
        i++;
        maxSplits = Integer.parseInt(args[i]);
      } else if (args[i].equalsIgnoreCase("-preserve_ts")) {
        preserveTimestamps = Boolean.valueOf(args[++i]);
      } else if (args[i].equalsIgnoreCase("-cmpmeta")) {
        cmpMeta = Boolean.valueOf(args[++i]);
      } else if (args[i].equalsIgnoreCase("-fromID")) {
        startRow = args[++i];
      } else if (args[i].equalsIgnoreCase("-toID")) {
        stopRow = args[++i];
      } else {
        Usage(null);
      }
    }
    if (srcPath == null || dstPath == null) {
      Usage("missing -src or -dst.");
    }

    // This is plain lexicographic String order, so "10" sorts before "9" and 10 to 9 is accepted.
    if(startRow != null && stopRow != null && startRow.compareTo(stopRow) > 0) {
      Usage("stopRow/toID is smaller than startRow/fromID");
    }

    Admin admin = MapRDBImpl.newAdmin();

    if (preserveTimestamps) {
      // Metadata is compared only for an existing destination with timestamps preserved and
      // cmpmeta on. A result of 1 aborts the copy, while any other nonzero result only skips the
      // success log.
      if (admin.tableExists(dstPath) && cmpMeta) {
        cmpArgs.add("-columns");
        cmpArgs.add("-Aces");
        // The comparison gets the -src and -dst pairs collected above plus these two flags.
        int ret =
            ToolRunner.run(new Configuration(), new DiffTablesMeta(false),
                cmpArgs.toArray(new String[cmpArgs.size()]));
        if (ret == 0) {
          LOG.info("Metadata of the two tables matches.");
        } else if (ret == 1) {
          throw new Exception("Metadata of " + srcPath + " and " + dstPath + " is different.");
        }
      }
    }
    else { // if preserveTimestamps == false
      // Deleted rows are copied only when timestamps are preserved.
      keepDeletes = false;
    }

    MapRFileSystem mfs = (MapRFileSystem) FileSystem.get(new Configuration());
    Path sPath = new Path(srcPath);
    if (!mfs.exists(sPath)) {
      Usage(sPath + " does not exist");
    }
    if (!mfs.isJsonTable(sPath)) {
      Usage(sPath + " is not a JSON table. This tool only supports JSON tables");
    }
    // May rewrite the field list. A null result means every column family is copied, as the log
    // line shows.
    columnSpec = MapReduceUtilMethods.processColumnSpec(columnSpec, srcPath);
    LOG.info("Copying {} column families from {} to {}.",
            columnSpec != null ? columnSpec : "all", srcPath, dstPath);

    TableDescriptorImpl desc = (TableDescriptorImpl) admin.getTableDescriptor(srcPath);
    // Stream sources exclude embedded families and are split with MarlinSplitter in run_NoMR.
    if (desc.isStream()) {
      excludeEmbeddedCF = true;
      isMarlin = true;
    }
    
    if (admin.tableExists(dstPath)) {
      TableDescriptorImpl destDesc = (TableDescriptorImpl) admin.getTableDescriptor(dstPath);
      // An existing destination in bulkload mode switches the copy to bulkload. The reverse case
      // is rejected earlier by checkBulkloadStatus.
      if (!bulkLoad && destDesc.isBulkLoad()) {
        LOG.info("Default bulkload is false...setting it to true");
        bulkLoad = true;
      }
    }
  }
  
  /**
   * Turns bulkLoad off when the source is a stream, whatever the command line asked for.
   */
  private void setupCopyTableSource() throws IOException {
    Admin maprAdmin = MapRDBImpl.newAdmin();
    if (((TableDescriptorImpl)(maprAdmin.getTableDescriptor(srcPath))).isStream())
      bulkLoad = false;
  }
  
  /**
   * An existing destination is used as is. Only a missing one is created from the source
   * descriptor.
   */
  private void setupCopyTableDestination() throws IOException {
	Admin maprAdmin = MapRDBImpl.newAdmin();
    if (!maprAdmin.tableExists(dstPath)) {
      createTableForCopy(maprAdmin, dstPath, srcPath);
    }
  }

  /**
   * Takes the destination out of bulkload mode. Both copy paths call this only after a fully
   * successful copy.
   */
  private void Cleanup() throws IOException {
    Admin maprAdmin = MapRDBImpl.newAdmin();
    TableDescriptor dstTableDesc = maprAdmin.getTableDescriptor(dstPath);
    if (dstTableDesc.isBulkLoad()) {
      dstTableDesc.setBulkLoad(false);
      maprAdmin.alterTable(dstTableDesc);
    }
  }

  /**
   * Copies inside this process. It sets the table options on the configuration, prepares the
   * tables, builds one TabletInfo per task, and runs the tasks on a fixed pool of numThreads
   * threads. It returns 1 if any task failed.
   */
  private int run_NoMR(String[] args) throws IOException, Exception {
    Configuration c = getConf();
    c.setBoolean("maprdb.table.impl.preserve_timestamps",
        preserveTimestamps);
    c.setBoolean("maprdb.table.impl.get_deletes", keepDeletes);
    c.setBoolean("maprdb.table.impl.exclude_embeddedfamily", 
        excludeEmbeddedCF);
    c.setBoolean("maprdb.table.impl.decompress", false);
    // Buffered writes are pushed out by the flush in each LoaderThread's finally block.
    c.setBoolean("BUFFERWRITE", true);
    c.setBoolean("maprdb.table.impl.read_all_cfs", readAllCfs);
    setupCopyTableSource();
    setupCopyTableDestination();
    JsonTable srcTable = MapRDBImpl.getTable(srcPath);
    // Get the list of all splits presorted with startkeys
    TabletInfo[] tabletInfos = srcTable.getTabletInfos();
	if (isMarlin) {
        // The MarlinSplitter splits replace the tablet list. Each TableSplit is wrapped back into
        // a TabletInfoImpl with its condition, locations and length.
        List<InputSplit> splits = MarlinSplitter.getMarlinSplits(srcTable.getName(), tabletInfos);
        tabletInfos = new TabletInfo[splits.size()];
        int index = 0;
        for (InputSplit split : splits) {
          TableSplit thisSplit = (TableSplit) split;
          tabletInfos[index] = new TabletInfoImpl(thisSplit.getCondition(), 
                thisSplit.getLocations(), thisSplit.getLength(), 0L);
          index++;
        }
    } else {
	    // and() and close() wrap the bounds only when both are given. For example, startRow "a"
	    // and stopRow "m" give _id >= "a" AND _id <= "m".
	    ConditionImpl userCondition = (ConditionImpl) MapRDBImpl.newCondition();
	    // Create a new condition with asked start/stop first
	    if (startRow != null && stopRow != null) {
	      userCondition.and();
	    }
	    if (startRow != null) {
	      userCondition.is("_id", QueryCondition.Op.GREATER_OR_EQUAL, startRow);
	    }
	    if (stopRow != null) {
	      userCondition.is("_id", QueryCondition.Op.LESS_OR_EQUAL, stopRow);
	    }
	    if (startRow != null && stopRow != null) {
	      userCondition.close();
	    }
	    userCondition.build();
	
	    // When bounds are given, every tablet's condition is replaced by userCondition, while its
	    // row key range, locations and fid are kept.
	    if (startRow != null || stopRow != null) {
	      for(int i = 0; i< tabletInfos.length; i++) {
	        TabletInfoImpl tabletInfoImpl = (TabletInfoImpl)tabletInfos[i];
	        tabletInfos[i] = new TabletInfoImpl(userCondition, tabletInfoImpl.getRowKeyRange(),
	            tabletInfos[i].getLocations(), 0L, 0L, tabletInfoImpl.getFid());
	      }
	    }
    }

    srcTable.close();
    int numSplits = tabletInfos.length;
    System.currentTimeMillis();
    // One task is submitted per tablet, and at most numThreads tasks run at the same time.
    ExecutorService executor = Executors.newFixedThreadPool(numThreads);
    List<Future> futures = new ArrayList<Future>();
    for (int i = 0; i < numSplits; i++) {
      Future f = executor.submit(new LoaderThread(i, tabletInfos[i], c));
      futures.add(f);
    }

    int numFailures = 0;
    for (Future f : futures) {
      // get blocks on each future in submission order. The sum is the number of failed tasks, for
      // example 3 failures out of 10 tasks gives 3.
      numFailures += (Integer) f.get();
    }
    executor.shutdown();
    while (!executor.isTerminated()) {
    }

    // Take the destination table out of bulkload mode
    if (numFailures == 0) {
      Cleanup();
    }
    return (numFailures == 0 ? 0 : 1);
    }
  
  @Override
  public int run(String[] args) throws Exception {

    // Hadoop generic options such as -D are moved into the configuration, and only the tool's own
    // arguments remain.
    String[] otherArgs = new GenericOptionsParser(getConf(), args).getRemainingArgs();
    if (otherArgs.length < 2) {
      Usage("Wrong number of arguments: " + otherArgs.length);
      System.exit(-1);
    }

    ParseArgs(otherArgs);

    if (!mapreduce) {
      return run_NoMR(otherArgs);
    }

    Job job = createSubmittableJob(otherArgs);
    job.submit();
    System.out.println("job_id: " + job.getJobID().toString());

    // waitForCompletion(true) blocks until the job ends and prints its progress.
    if (!job.waitForCompletion(true)) {
      LOG.error("CopyTable MapReduce job failed !!");
      return 1;
    }

    // Take the destination table out of bulkload mode
    Cleanup();
    return 0;
  }

  /**
   * Runs the tool inside doAs as the given remote user. It returns the static isSuccess flag,
   * which setJobSuccessful sets when the tool returns 0.
   */
  public static boolean copy(String[] args, String user) throws Exception {

    UserGroupInformation ugi = createUser(user);
    LOG.info("Running copytable job " + mapreduce + " as user: " + user);
    if (!mapreduce) {
      System.out.println("No map-reduce");
    }

    ugi.doAs(new PrivilegedExceptionAction<Void>() {
      public Void run() throws Exception {
        try {
          int status = ToolRunner.run(new Configuration(), new CopyTable(), args);
          if (status == 0) {
            setJobSuccessful();
          }
        } catch (Exception e) {
          LOG.error("Exception while running copytable job: " + e);
          // Only the message of the original exception is kept when it is rethrown out of doAs.
          throw new Exception(e.getMessage());
        }

        return null;
      }
    });

    return isSuccess;
  }

  public static void setJobSuccessful() {
    isSuccess = true;
  }

  public static void main(String[] args) throws Exception {
    int ret = 0;

    try {
      ret = ToolRunner.run(new Configuration(), new CopyTable(), args);
    } catch (Exception e) {
      ret = 1;
      e.printStackTrace();
    }
    System.exit(ret);
  }

  /**
   * creates a remote user that the copyTable job runs as
   * 
   * @param user
   * @return
   * @throws IOException
   */
  private static UserGroupInformation createUser(String user) throws IOException {
    return UserGroupInformation.createRemoteUser(user);
  }
  
  /**
   * Thins the start keys to at most maxSplits by keeping every batchof-th key, starting with the
   * first. Example with maxSplits 2000 and 4500 keys: batchof = 4499/2000 + 1 = 3, so 1500 keys
   * are kept at indexes 0, 3, and so on up to 4497. With 4501 keys, 1501 keys are kept, and the
   * last is index 4500. An empty list returns null.
   */
  private static Value[] capSplits(List<Value> startKeys) {
    Value[] newSplits = null;
    int nsplits = startKeys.size();
    if (nsplits > 0) {
        int batchof = ((nsplits - 1) / maxSplits) + 1;
        int arrSize = (nsplits % batchof) == 0 ? nsplits / batchof : (nsplits / batchof) + 1;
        newSplits = new Value[arrSize];
        for (int i = 0, j = 0; i < nsplits; i += batchof, j++) {
            newSplits[j] = startKeys.get(i);
            if (i >= nsplits - batchof) {
                break;
            }
        }
    }
    return newSplits;
  }
}
