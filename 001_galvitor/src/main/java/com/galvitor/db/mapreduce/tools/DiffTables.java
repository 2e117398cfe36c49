/*
 * Compares the documents of two JSON tables and records each row that differs. run parses and
 * checks the arguments, can compare table metadata first through DiffTablesMeta, and copies the
 * settings into the Configuration. It then either hands the work to DiffTableNonMR or starts a
 * map-only job. Each mapper reads the source rows of its split and walks a DocScanner over the
 * same split condition in the destination table. Mismatches go through MultipleOutputs under two
 * base names and are counted. After a successful job, the output files are placed into
 * OpsForDstTable and OpsForSrcTable subfolders, and the two counters decide whether the tables
 * match.
 */
package com.galvitor.db.mapreduce.tools;

import com.galvitor.db.Admin;
import com.galvitor.db.impl.IdCodec;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.impl.TableDescriptorImpl;
import com.galvitor.db.mapreduce.TableInputFormat;
import com.galvitor.db.mapreduce.impl.ByteBufWritableComparable;
import com.galvitor.db.mapreduce.impl.DiffTableUtils;
import com.galvitor.db.mapreduce.impl.DocEmptySerialization;
import com.galvitor.db.mapreduce.impl.MapReduceUtilMethods;
import com.galvitor.db.mapreduce.impl.TableSplit;
import com.galvitor.db.mapreduce.tools.impl.DiffTableComparator;
import com.galvitor.db.mapreduce.tools.impl.DiffTableCounterCollector;
import com.galvitor.db.mapreduce.tools.impl.DiffTableNonMR;
import com.galvitor.db.mapreduce.tools.impl.DocScanner;
import com.galvitor.db.mapreduce.tools.impl.FailureTracker;
import com.galvitor.db.mapreduce.tools.impl.RowDiff;
import com.galvitor.db.rowcol.DBDocumentImpl;
import com.galvitor.db.rowcol.SequenceFileRowColCodec;
import com.galvitor.fs.MapRFileSystem;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.Counters;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.output.LazyOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.MultipleOutputs;
import org.apache.hadoop.mapreduce.lib.output.SequenceFileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.ojai.Value;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tool to check the differences between two tables
 */
public class DiffTables extends Configured implements Tool {
  private static final Logger LOG = LoggerFactory.getLogger(DiffTables.class);

  public static final String NAME = "difftables";

  String table1Path;
  String table2Path;
  String columnSpec;
  boolean mapreduce = true;
  /**
   * Used only when -mapreduce is false and -numthreads was not given; parseArgs copies it into
   * numThreads, for example 0 becomes 16.
   */
  int defaultNumThreads = 16;
  /**
   * 0 means not set; parseArgs rejects any other value when mapreduce is true.
   */
  int numThreads = 0;
  String outDir;
  boolean exitOnFirstDiff;
  boolean cmpMeta = true;
  boolean excludedEmbeddedFamily = true;
  boolean getDeletes = true;
  String splitKeyRangeFileName = null;
  String includeKeyRangeFileName = null;

  /**
   * These keys carry the parsed settings from setupConfParmas into the Configuration that the
   * mapper reads back in setup, so they must be set before setupJobWithMR builds the job.
   */
  static final String table1PathConf = "maprdb.mapreduce.inputtable";
  static final String table2PathConf = "table2Pathconf";
  static final String outDirConf = "outdirconf";
  static final String columnSpecConf = "columnspeccconf";
  static final String exitOnFirstDiffConf = "exitonfirstdiffconf";
  static final String getDeletesConf = "getdeletesconf";

  /**
   * The mapper raises one of these by 1 for each diff record it writes on that side; run reports a
   * match only when both totals are 0.
   */
  public enum COUNTERS {
    NUM_ROWS_MISMATCH_IN_SRC,
    NUM_ROWS_MISMATCH_IN_DST;
  }

  /**
   * Prefixes the table name, for example "t1" gives "OpsForTable_t1".
   */
  public static String getOpsForTableName(String table) {
    return "OpsForTable_" + table;
  }

  /**
   * One instance runs per split. Source rows arrive through map in input order, while scanner2
   * holds the matching destination rows, which the comparator advances as it pairs them.
   */
  public static class DiffTableMapper
      extends Mapper<Value, DBDocumentImpl, ByteBufWritableComparable, ByteBufWritableComparable> implements FailureTracker {
    /**
     * Opened in setup over the destination table, limited to this split's condition, so both sides
     * cover the same key range.
     */
    private DocScanner scanner2 = null;
    private Path opsTable1Dir = null;
    private Path opsTable2Dir = null;
    private DiffTableCounterCollector counter = null;
    private DiffTableComparator comparator = null;
    private boolean excludedEmbeddedFamily = true;
    private boolean exitOnFirstMismatch = false;
    /**
     * Set only by notifyMismatch when exit-on-first-diff is on; the mapper passes itself to
     * DiffTableCounterCollector as the FailureTracker that reports it.
     */
    private boolean shouldExit = false;
    private boolean getDeletes = true;

    private MultipleOutputs<ByteBufWritableComparable, ByteBufWritableComparable> mos = null;


    @Override
    public void setup(Mapper.Context context) throws IOException {
      Configuration conf = context.getConfiguration();
      String table2Path = conf.get(table2PathConf);
      getDeletes = conf.getBoolean(getDeletesConf, true);

      // fields stays null when no column spec was configured; for example "a,b.c" becomes the two
      // paths "a" and "b.c".
      String[] fields = null;
      String cols = conf.get(columnSpecConf);
      if(cols != null) {
        fields = cols.split(",");
      }
      excludedEmbeddedFamily = conf.getBoolean("maprdb.exclude.embedded", true);
      TableSplit currentSplit = (TableSplit) context.getInputSplit();
      scanner2 = new DocScanner(table2Path, currentSplit.getCondition(), fields, excludedEmbeddedFamily, getDeletes);

      String outDir = conf.get(outDirConf);

      // The two returned paths are the source-side and destination-side directories; only their
      // names are used, as MultipleOutputs base names in writeDiff.
      Path[] paths = DiffTableUtils.createOutputDirs(FileSystem.get(conf), new Path(outDir));
      opsTable1Dir = paths[0];
      opsTable2Dir = paths[1];

      // Counts source rows, and receives this mapper so that it can report mismatches through
      // notifyMismatch.
      counter = new DiffTableCounterCollector(FileSystem.get(conf), opsTable1Dir, opsTable2Dir, conf, this);

      comparator = new DiffTableComparator(conf.get(table1PathConf), conf.get(table2PathConf), cols, excludedEmbeddedFamily,
          counter);

      exitOnFirstMismatch = conf.getBoolean(exitOnFirstDiffConf, false);

      // Creates the MultipleOutputs only once for each mapper instance; cleanup closes it.
      if (mos == null) {
        mos = new MultipleOutputs<ByteBufWritableComparable, ByteBufWritableComparable>(context);
      }
    }

    @Override
    public void map(Value key, DBDocumentImpl value, Mapper.Context context) throws IOException, InterruptedException {
      // Every source row is counted before it is compared, including rows that produce no diff.
      counter.incTable1Rows();
      // Compares this source document with scanner2's current position and may advance scanner2;
      // the list is empty when the row matches.
      ArrayList<RowDiff> diffs = comparator.processNextRowAndReturnDiff(value, scanner2);
      writeDiffsToFile(diffs, context);
    }

    private void writeDiffsToFile(ArrayList<RowDiff> diffs, Mapper.Context context) throws IOException, InterruptedException {
      for (RowDiff d : diffs) {
        // A RowDiff may carry an entry for either side or for both; each non-null side is written
        // and counted on its own.
        if (d.forSrc != null) {
          writeDiff(d.key, d.forSrc, true, context);
        }
        if (d.forDst != null) {
          writeDiff(d.key, d.forDst, false, context);
        }
      }
    }

    private void writeDiff(ByteBufWritableComparable key, ByteBufWritableComparable value, boolean isSrc, Mapper.Context context)
        throws IOException, InterruptedException {
      LOG.debug(opsTable1Dir.getName());
      LOG.debug(opsTable2Dir.getName());
      // Source-side entries go to the first output name and NUM_ROWS_MISMATCH_IN_SRC;
      // destination-side entries go to the second name and NUM_ROWS_MISMATCH_IN_DST.
      if (isSrc) {
        mos.write(key, value, opsTable1Dir.getName());
        context.getCounter(COUNTERS.NUM_ROWS_MISMATCH_IN_SRC).increment(1L);
      } else {
        mos.write(key, value, opsTable2Dir.getName());
        context.getCounter(COUNTERS.NUM_ROWS_MISMATCH_IN_DST).increment(1L);
      }
    }

    @Override
    public void notifyMismatch() {
      if (exitOnFirstMismatch) {
        shouldExit = true;
      }
    }

    @Override
    public boolean shouldExit() {
      return shouldExit;
    }

    /**
     * Runs after the last map call. Destination rows that the comparator never reached have no
     * source row in this split, so they are written out before mos is closed; closing first would
     * lose them.
     */
    protected void cleanup(Mapper.Context context) throws IOException, InterruptedException {
      ArrayList<RowDiff> remainingRows = dumpRemainingRows();
      LOG.debug("cleanup find " + remainingRows.size() + " remaining rows");
      writeDiffsToFile(remainingRows, context);
      mos.close();
    }

    /**
     * Drains scanner2 until getNext returns null. Each leftover destination document becomes a
     * RowDiff keyed by its encoded id, with the encoded document as forSrc, so it lands in the
     * source-side output.
     */
    private ArrayList<RowDiff> dumpRemainingRows() {
      DBDocumentImpl doc2 = scanner2.getNext();
      ArrayList<RowDiff> diffs = new ArrayList<RowDiff>();
      for (; doc2 != null; doc2 = scanner2.getNext()) {
        RowDiff d = new RowDiff();
        d.key = new ByteBufWritableComparable(IdCodec.encode(doc2.getId()));
        d.forSrc = new ByteBufWritableComparable(SequenceFileRowColCodec.encode(doc2));
        diffs.add(d);
      }
      return diffs;
    }
  }

  private Job setupJobWithMR() throws Exception {
    Configuration conf = getConf();

    // Adds DocEmptySerialization to the serializations already configured instead of replacing
    // them.
    conf.setStrings("io.serializations", new String[] {conf.get("io.serializations"),
        DocEmptySerialization.class.getName() });
    conf.setBoolean("maprdb.get.deletes", getDeletes);
    Job job = Job.getInstance(conf, NAME);
    job.setJarByClass(DiffTables.class);
    job.setInputFormatClass(TableInputFormat.class);
    job.setMapperClass(DiffTableMapper.class);
    job.setOutputKeyClass(ByteBufWritableComparable.class);
    job.setOutputValueClass(ByteBufWritableComparable.class);

    SequenceFileOutputFormat.setOutputPath(job, new Path(conf.get(outDirConf)));
    // Speculative execution is off, so each split's diff files come from a single task attempt.
    job.setSpeculativeExecution(false);
    // The lazy wrapper creates an output file only when a record is written, so a split with no
    // differences leaves no empty part file.
    LazyOutputFormat.setOutputFormatClass(job, SequenceFileOutputFormat.class);

    // With no reducers the job is map-only, and the mapper output is the final output under
    // outDir.
    job.setNumReduceTasks(0);
    return job;
  }

  @Override
  public int run(String[] args) throws Exception {
    parseArgs(args);

    int ret = 0;
    // compareMeta ends the process itself when metadata differs (result 1); any other nonzero
    // result is returned here without comparing rows.
    if (cmpMeta) {
      if ((ret = compareMeta(args)) != 0) {
        return ret;
      }
    } else {
      System.out.println("Skip metadata check.");
    }

    Configuration conf = getConf();
    setupConfParmas(conf);

    // The non-MapReduce path returns its own result and skips the file placement and counter
    // report below.
    if (!mapreduce) {
      DiffTableNonMR d = new DiffTableNonMR(conf, table1Path, table2Path, columnSpec, numThreads, exitOnFirstDiff,
          excludedEmbeddedFamily, outDir, getDeletes);
      return d.runWithoutMapReduce();
    }

    Job job = setupJobWithMR();

    ret = job.waitForCompletion(true) ? 0 : 1;
    if (ret == 0) {
      // move the diff output files into the OpsForDstTable/OpsForSrcTable subdirectories
      Path srcDir = new Path(outDir);
      FileSystem fs = srcDir.getFileSystem(conf);
      // Files under outDir whose names start with each prefix are placed into the subfolder of
      // that name.
      boolean mv1 = DiffTableUtils.copyFileWithPrefix(fs, srcDir, new Path(outDir + "/OpsForDstTable"),
          conf, "OpsForDstTable", LOG);
      boolean mv2 = DiffTableUtils.copyFileWithPrefix(fs, srcDir, new Path(outDir + "/OpsForSrcTable"),
          conf, "OpsForSrcTable", LOG);
      // A failed placement is only logged; the job result stays 0.
      if (!mv1 || !mv2) {
        LOG.info("Failed to move output diff results " + outDir + " into its sub folder opsForSrc or opsForDst");
      }

      Counters counters = job.getCounters();
      Counter srcMismatch = counters.findCounter(COUNTERS.NUM_ROWS_MISMATCH_IN_SRC);
      Counter dstMismatch = counters.findCounter(COUNTERS.NUM_ROWS_MISMATCH_IN_DST);

      System.out.print("Mapreduce job " + (ret == 0 ? "completed. " : "failed. "));
      boolean printcounter = false;
      if (ret == 0) {
        // The tables match only when neither side produced a single diff record.
        if (srcMismatch.getValue() == 0 && dstMismatch.getValue() == 0) {
          System.out.println("The tables match.");
        } else {
          System.out.println("The tables mismatch.");
          printcounter = true;
        }
      } else {
        printcounter = true;
      }
      
      if (printcounter) {
        System.out.println(srcMismatch.getDisplayName() + ":" + 
            srcMismatch.getValue() + "; " + dstMismatch.getDisplayName() + ":" + dstMismatch.getValue() + ". Please check diff in " + outDir);
      }
    }
    return ret;
  }

  private int compareMeta(String[] args) throws Exception {
    // Runs DiffTablesMeta as a separate Tool with the same arguments and Configuration.
    int ret = ToolRunner.run(getConf(), new DiffTablesMeta(true), args);
    if(ret == 1) {
      System.out.println("ERROR: Metadata is different.");
      System.out.println("To skip metadata comparison, use the option -cmpmeta false.");
      System.exit(ret);
    } else if(ret == 0) {
      System.out.println("DiffTablesMeta completed. Metadata of the two tables is same.");
    }
    return ret;
  }

  private void setupConfParmas(Configuration conf) {
    conf.set(table1PathConf, table1Path);
    conf.set(table2PathConf, table2Path);
    conf.set(outDirConf, outDir);
    if (columnSpec != null) {
      conf.set(columnSpecConf, columnSpec);
      // The column spec is also stored under the maprdb.mapreduce.fieldpath key, next to the key
      // the mapper reads.
      conf.set("maprdb.mapreduce.fieldpath", columnSpec);
    }
    conf.setBoolean(exitOnFirstDiffConf, exitOnFirstDiff);
    conf.setBoolean(getDeletesConf, getDeletes);
    conf.setBoolean("maprdb.exclude.embedded", excludedEmbeddedFamily);
    // The key-range file names are set only when the matching options were given; otherwise the
    // keys are left unset.
    if (splitKeyRangeFileName != null) {
      conf.set("splitfilename", splitKeyRangeFileName);
    }
    if (includeKeyRangeFileName != null) {
      conf.set("includedregionfilename", includeKeyRangeFileName);
    }
  }

  public void parseArgs(String[] args) throws Exception {
    // Options that take a value advance i to read it, so a value option given last with nothing
    // after it throws, and main turns that into exit code 1. Boolean.valueOf gives false for any
    // text other than "true" in any letter case.
    for (int i = 0; i < args.length; i++) {
      if (args[i].equalsIgnoreCase("-h")) {
        Usage(null);
      } else if (args[i].equalsIgnoreCase("-src")) {
        i++;
        table1Path = args[i];
      } else if (args[i].equalsIgnoreCase("-dst")) {
        i++;
        table2Path = args[i];
      } else if (args[i].equalsIgnoreCase("-columns")) {
        i++;
        columnSpec = args[i];
      } else if (args[i].equalsIgnoreCase("-exclude_embedded_families")) {
        i++;
        excludedEmbeddedFamily = Boolean.valueOf(args[i]);
      } else if (args[i].equalsIgnoreCase("-mapreduce")) {
        i++;
        mapreduce = Boolean.valueOf(args[i]);
      } else if (args[i].equalsIgnoreCase("-numthreads")) {
        i++;
        numThreads = Integer.parseInt(args[i]);
      } else if (args[i].equalsIgnoreCase("-outdir")) {
        i++;
        outDir = args[i];
      } else if (args[i].equalsIgnoreCase("-first_exit")) {
        exitOnFirstDiff = true;
      } else if (args[i].equalsIgnoreCase("-cmpmeta")) {
        i++;
        cmpMeta = Boolean.valueOf(args[i]);
      } else if (args[i].equalsIgnoreCase("-split_keyrange")) {
        i++;
        splitKeyRangeFileName = args[i];
      } else if (args[i].equalsIgnoreCase("-keyrange_included")) {
        i++;
        includeKeyRangeFileName = args[i];
      } else if (args[i].equalsIgnoreCase("-getdeletes")) {
        i++;
        getDeletes = Boolean.valueOf(args[i]);
      } else {
        // Any unknown option prints the usage text and exits the process.
        Usage(null);
      }
    }
    // Usage exits, so the checks below never see a null path.
    if (table1Path == null || table2Path == null) {
      Usage("missing -src or -dst table path.");
    }
    // The paths are compared as strings, so two different spellings of one table are not caught
    // here.
    if (table1Path.equals(table2Path)) {
      System.out.println("Source table " + table1Path + " and destination table " + table2Path + " refers to the same table");
      System.exit(-1);
    }
    if (outDir == null) {
      Usage("Missing -outdir");
    }
    // Because numThreads starts at 0, a nonzero value here can only come from -numthreads.
    if (mapreduce && numThreads != 0) {
      System.out.println("numthreads = " + numThreads);
      Usage("-numthreads can't be specified when -mapreduce is true");
    }
    if (!mapreduce && numThreads == 0) {
      numThreads = defaultNumThreads;
    }

    Configuration conf = new Configuration();
    // The cast requires the default file system to be a MapRFileSystem; any other type throws
    // ClassCastException.
    MapRFileSystem mfs = (MapRFileSystem) FileSystem.get(conf);
    Path t1Path = new Path(table1Path);
    Path t2Path = new Path(table2Path);

    // Both tables must exist and be JSON tables, otherwise Usage exits with a message.
    if (!mfs.exists(t1Path)) {
      Usage(t1Path + " does not exist");
    }
    if (!mfs.isJsonTable(t1Path)) {
      Usage(t1Path + " is not a JSON table. This tool only supports JSON tables");
    }
    if (!mfs.exists(t2Path)) {
      Usage(t2Path + " does not exist");
    }
    if (!mfs.isJsonTable(t2Path)) {
      Usage(t2Path + " is not a JSON table. This tool only supports JSON tables");
    }

    // The column spec is rewritten against the source table before it is logged and stored in the
    // Configuration.
    columnSpec = MapReduceUtilMethods.processColumnSpec(columnSpec, table1Path);
    LOG.info("Comparing {} column families from {} to {}.", columnSpec != null ? columnSpec : "all", table1Path, table2Path);

    Admin admin = MapRDBImpl.newAdmin();
    TableDescriptorImpl desc = (TableDescriptorImpl) admin.getTableDescriptor(table1Path);
    // For a stream source, excludedEmbeddedFamily is forced to true, overriding
    // -exclude_embedded_families.
    if (desc.isStream()) {
      excludedEmbeddedFamily = true;
    }
  }

  /**
   * Prints the error, if one is given and non-empty, followed by the usage text, and always ends
   * the process with status 1; it never returns, even for -h.
   */
  public static void Usage(String errorMsg) {
    if (errorMsg != null && errorMsg.length() > 0) {
      System.err.println("ERROR: " + errorMsg);
    }

    System.err.println("Usage: difftables -src <source table path> " + "-dst <destination table path> "
        + "-outdir <output directory>" + "\n[-first_exit] Exit when first difference is found."
        + "\n[-columns <JSON Fieldpaths specified as \"path1,...,pathN\">]"
        + "\n[-exclude_embedded_families <true|false>] (default: false)" + "\n  Don't include the "
        + " other column families with path embedded in specified columns" + "\n[-mapreduce] <true|false> (default: true)]"
        + "\n[-numthreads <numThreads> (default:16, valid only when -mapreduce is false)]" + "\n[-cmpmeta <true|false> (default: true)]"
        + "\n");
    System.exit(1);
  }

  /**
   * The process exit status is the tool's return value, or 1 if run throws.
   */
  public static void main(String[] args) throws Exception {
    Configuration conf = new Configuration();
    int ret = 0;
    try {
      ret = ToolRunner.run(conf, new DiffTables(), args);
    } catch (Exception e) {
      ret = 1;
      e.printStackTrace();
    }
    System.exit(ret);
  }

}
