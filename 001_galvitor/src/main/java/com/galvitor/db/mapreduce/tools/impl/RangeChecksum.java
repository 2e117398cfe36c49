package com.galvitor.db.mapreduce.tools.impl;

import com.galvitor.db.Admin;
import com.galvitor.db.impl.IdCodec;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.impl.MapRDBTableImplHelper;
import com.galvitor.db.impl.TableDescriptorImpl;
import com.galvitor.db.mapreduce.impl.ByteBufWritableComparable;
import com.galvitor.db.mapreduce.impl.ClusterTablePath;
import com.galvitor.db.mapreduce.impl.DiffTableUtils;
import com.galvitor.db.mapreduce.impl.DocEmptySerialization;
import com.galvitor.db.mapreduce.impl.MapReduceUtilMethods;
import com.galvitor.db.mapreduce.impl.RangeChecksumInputFormat;
import com.galvitor.db.mapreduce.impl.TableSplit;
import com.galvitor.db.rowcol.DBDocumentImpl;
import com.galvitor.db.rowcol.KeyValueWithTS;
import com.galvitor.db.rowcol.RowcolCodec;
import com.galvitor.db.rowcol.SerializationAction;
import com.galvitor.db.rowcol.SerializedFamilyInfo;
import org.apache.hadoop.hbase.util.Bytes;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Checksum;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.LazyOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.SequenceFileOutputFormat;
import org.apache.hadoop.util.PureJavaCrc32;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.ojai.FieldPath;
import org.ojai.Value;

/**
 * Tool that runs one MapReduce job computing a CRC32 checksum per key segment of a table, written
 * as (segment start key, checksum) pairs into a sequence file under outputDir. Every segment key
 * belongs to exactly one tablet, and each tablet is handled by one mapper.
 */
public class RangeChecksum extends Configured implements Tool {

  private static final Log LOG = LogFactory.getLog(RangeChecksum.class);
  public final static String NAME = "ComputeChecksum";
  public final static int ISROOT = 1;
  public final static int ISNOTROOT = 0;
  public final static int ISARRAYELEMENT = 1;
  public final static int ISNOTARRAYELEMENT = 0;

  /**
   * These statics are filled only by doCommandLine in the submitting JVM and are never reset, so a
   * later parse keeps earlier values unless it overwrites them.
   */
  static String jobDisplayName = null;
  static String tableName = null;
  static String inputSplitKeyRangeFileName = null;
  static boolean needSplit = false;
  static String subKeyRangeFileName = null;
  static String includeKeyRangeFileName = null;
  static String columnSpec = null;
  static boolean excludedEmbeddedFamily;
  static String outputDir = null;
  static boolean exit = false;
  static boolean diffChecksum = false;

  /**
   * Mapper class that compute the checksum for mapreduce inputs, one checksum for one segment.
   * This map maps a input row to its segment start key, and computes the checksum for each
   * segment. Each finished segment state is output as one key/value pair to the reducer.
   */
  public static class RangeChecksumMapper extends
          Mapper<Value, DBDocumentImpl, ByteBufWritableComparable, LongWritable> {
    /** this flag indicates that if the mapper receives any row in the data block. */
    private boolean hasRows_ = false;
    /** the checksum algorithm/code for this implementation: CRC32 */
    private Checksum checksum_ = new PureJavaCrc32();
    /**
     * the file name holding the sub key ranges of this tablet
     */
    private String keyRangeFileName_ = null;
    private String keyRangeDirName_ = null;
    /**the sub key ranges for this segment */
    private List<ByteBufWritableComparable> keysInThisMapper_ = null;
    /** current index of the sub key range list */
    private int cIdx_ = -1;
    /** next index of the sub key range list */
    private int nIdx_ = -1;
    private Map<Integer, FieldPath> tableIdToPathMap_ = new HashMap<Integer, FieldPath> ();
    private Map<FieldPath, Integer> tablePathToIdMap_ = new HashMap<FieldPath, Integer> ();
    private Map<Integer, List<String>> projectionMap_ = null;

    public RangeChecksumMapper() {
    }

    /**
     * Setup a mapper, prepare resources for checksum compute and output.
     */
    @Override
    public void setup(Context context) throws IOException,
            InterruptedException {
      super.setup(context);

      // get key ranges for this tablet
      TableSplit tableSplit = (TableSplit) context.getInputSplit();
      byte[] startRow = tableSplit.getStartRow();
      byte[] endRow = tableSplit.getStopRow();
      if (LOG.isInfoEnabled()) {
        LOG.info("Mapper Setup: startRow(" + Bytes.toStringBinary(startRow) + ") endRow("
                + Bytes.toStringBinary(endRow) + ")");
      }

      // Have each mapper read its own internal sub key ranges from file subkRangefile, see
      // RangeChecksum.createSubmittableJob() for create the input file
      Configuration conf = context.getConfiguration();
      // directory that holds one segment key file per tablet
      keyRangeDirName_ = conf.get("KeyRangeDirName", null);
      // An empty start row marks the first tablet, whose key file is "neginf". Other tablets use
      // "k_" plus the printable form of the start key. These names must match the files under
      // KeyRangeDirName.
      if (startRow.length == 0) {
        keyRangeFileName_ = "neginf";
      } else {
        keyRangeFileName_ = "k_" + Bytes.toStringBinary(startRow);
      }
      LOG.info("keyRangeDirName(" + keyRangeDirName_ + ")\n DiffTableUtils.KEYPREFIX(k_)\n startRow("
              + Bytes.toStringBinary(startRow)
              + ")\n keyRangeFileName_(" + keyRangeFileName_+ ")");
      keysInThisMapper_ = DiffTableUtils.readKeyRange(conf, keyRangeDirName_ + "/"
              + keyRangeFileName_);

      // The segment list must be non-empty and must begin exactly at the tablet start key, so
      // every row of this tablet falls into some segment.
      if (keysInThisMapper_.size() == 0) {
        throw new IOException("No segment keys found for tablet with start at row ("
                + Bytes.toStringBinary(startRow) + ")");
      }
      if (!Bytes.equals(keysInThisMapper_.get(0).getBytes(), startRow)) {
        throw new IOException("First segment key(" + keysInThisMapper_.get(0)
                + ") is NOT the tablet start key(" + Bytes.toStringBinary(startRow) + ")");
      }
      // cIdx_ is the segment being summed. nIdx_ stays -1 when there is only one segment, meaning
      // that segment runs to the tablet end.
      cIdx_ = 0;
      if (keysInThisMapper_.size() > 1) {
        nIdx_ = 1;
      }

      // get the mapping from id to path set by caller of this mr job
      String tName = conf.get("maprdb.mapreduce.inputtable", null);
      if (tName == null) {
        throw new IOException("Input table cannot be null!");
      }
      tableIdToPathMap_.clear();
      tablePathToIdMap_.clear();
      // Both directions of the id/path map are needed: path-to-id for encoding documents,
      // id-to-path for sorting families and hashing their names.
      DiffTableComparator.getIdToFieldPathMap(tName, tableIdToPathMap_, tablePathToIdMap_);
      /**
       * For init projected fields list
       */
      String cols = conf.get("columnspeccconf");
      // projectionMap_ stays null without a column spec, and then every family and field is
      // summed.
      if (cols != null) {
        projectionMap_ = MapRDBTableImplHelper.getMultipleCFQualifiers(tablePathToIdMap_,
                conf.getBoolean("maprdb.exclude.embedded", false), cols.split(","));
      }

      LOG.info("Checksum table " + tName + "has id-to-path map " + tableIdToPathMap_);
      // The first segment starts from a freshly reset CRC.
      checksum_.reset();
    }

    /**
     * Folds one row into the running segment checksum: the encoded id first, then, for each family
     * in sorted order, its path string followed by its key values. CRC32 depends on input order,
     * so families are sorted to give equal results for equal content.
     */
    public void updateChecksum(ByteBufWritableComparable row, DBDocumentImpl docValue) {
      // compute a row checksum by combining checksum from each KeyValue,
      // Order of Values sent to the checksum algo is: row(r),
      // family(f),column(c),type(t),timestamp(s),value(v).

      //update rowkey to checksum property
      ByteBuffer rowKey = IdCodec.encode(docValue.getId());
      LOG.info("row from mapper(" + Bytes.toStringBinary(row.getBytes())
              + "), rowkey(id) from doc(" + Bytes.toStringBinary(rowKey.array()) + ")");

      // Only bytes from index 0 up to limit are fed; the backing array may be longer.
      checksum_.update(rowKey.array(), 0, rowKey.limit());

      // Splits the document into per-family serialized parts keyed by family id.
      SerializedFamilyInfo[] docData = RowcolCodec.encode(docValue, tablePathToIdMap_, false, true);
      Arrays.sort(docData, new DBDocComparator(tableIdToPathMap_));
      int index = 0;
      while (index < docData.length) {
        SerializedFamilyInfo i = null;
        //loop that handles ignoring families that need to be ignored.
        if ( index < docData.length) {
          i = docData[index];
          // Families outside the projection are skipped entirely, including their path.
          if (projectionMap_ != null && !projectionMap_.containsKey(i.getFamilyId())) {
            index++;
            continue;
          }
        }
        // Families with NO_ACTION contribute nothing to the checksum.
        if ( i == null || i.getAction() == SerializationAction.NO_ACTION) {
          index++;
          continue;
        }
        DBDocumentImpl familyDoc = (DBDocumentImpl) RowcolCodec.decode(i.getByteBuffer(), null,
                true, true, true);
        if ( familyDoc == null) {
          index++;
          continue;
        }
        /**
         * All the family paths need to be converted to STrings with encoding.
         * The projection list for each of the family is retrieved by seeing if
         * the map contains familyid for the column family they are expecting.
         */
        FieldPath family = tableIdToPathMap_.get(i.getFamilyId());
        String familyStr = family.asPathString();
        byte[] familyBytes = familyStr.getBytes();
        checksum_.update(familyBytes, 0, familyBytes.length);

        // A projected family with an empty field list is summed as a whole family.
        if (projectionMap_ == null || projectionMap_.get(i.getFamilyId()).isEmpty()) {
          KeyValueWithTS.updateChecksumKeyValue(checksum_, familyDoc, true, null);
        } else {
          List<String> projFPList = projectionMap_.get(i.getFamilyId());
          // Projected fields are fed in list order, so the same column spec must be used on both
          // sides for checksums to match.
          for (String fp : projFPList) {
            KeyValueWithTS.updateChecksumKeyValue(checksum_, familyDoc.getKeyValue(fp), true, null);
          }
        }
        index++;
      }
      LOG.debug("row: " + row + ", update checksum to: " + checksum_.getValue());
    }

    @Override
    public void map(Value rowValue, DBDocumentImpl docValue, Context context) throws IOException,
            InterruptedException {
      // Input row should always bigger than startRow, and should always less
      // than endRow.

      // as all the rows in this tablet fall in [startRow, endRow), if any row
      // comes, that flags that we have at least one row
      if (hasRows_ == false) {
        hasRows_ = true;
      }

      ByteBufWritableComparable rowkey = new ByteBufWritableComparable(IdCodec.encode(rowValue));

      // a row key smaller than the current segment start key is an error
      if (keysInThisMapper_.get(cIdx_).compareTo(rowkey) > 0) {
        throw new IOException("rowkey(" + rowkey + ") is larger that its segment start key("
                + keysInThisMapper_.get(cIdx_) + ")");
      }
      // get rid of the row keys larger or equal than the next key range
      // start
      while (nIdx_ != -1 && keysInThisMapper_.get(nIdx_).compareTo(rowkey) <= 0 ) {
        // this row must belong to next segment
        context.write(keysInThisMapper_.get(cIdx_), new LongWritable(checksum_.getValue()));
        if (LOG.isInfoEnabled()) {
          LOG.info("Segment with start key: " + keysInThisMapper_.get(cIdx_) + ", checksum: "
                  + checksum_.getValue());
        }
        checksum_.reset();
        // The segment advances past every segment that starts at or before the row; the row is
        // then summed into its own segment.
        cIdx_++;
        if (cIdx_ >= keysInThisMapper_.size()) {
          throw new IOException("No more segments to cover rowkey(" + rowkey + ")");
        }
        nIdx_ = cIdx_ + 1;
        // The last segment has no next key, so nIdx_ becomes -1 and all remaining rows go to it.
        if (nIdx_ == keysInThisMapper_.size()) {
          nIdx_ = -1;
        }
      }
      // update checksum on current row
      updateChecksum(rowkey, docValue);
    }

    /**
     * Always writes the current segment, even for an empty split, so each tablet yields at least
     * one record. Segments after cIdx_ that no row reached are never written.
     */
    @Override
    protected void cleanup(Context context) throws IOException, InterruptedException {

      if (hasRows_ == false) {
        LOG.info("This Split does not contain any row, will log default checksum for empty segment");
      }
      // output right away, since nothing else should be expected
      context.write(keysInThisMapper_.get(cIdx_), new LongWritable(checksum_.getValue()));
      if (LOG.isInfoEnabled()) {
        LOG.info("Segment with start key: " + keysInThisMapper_.get(cIdx_) + ", checksum: "
                + checksum_.getValue());
      }
      cIdx_ = -1;
      nIdx_ = -1;
      checksum_.reset();

      tableIdToPathMap_.clear();
      tablePathToIdMap_.clear();
    }
  }

  /**
   * Combines the segment states coming out from multiple mappers (i.e. tablets). Only the first
   * checksum of each key is written; any extra ones are logged as errors.
   */
  public static class RangeCheckSumReducer
          extends
          Reducer<ByteBufWritableComparable, LongWritable, ByteBufWritableComparable, LongWritable> {

    public RangeCheckSumReducer() {
    }

    /**
     * With one reducer, every start key arrives here once. Several values mean overlapping segment
     * keys from different mappers; the first value received is kept and the others are only
     * logged.
     */
    @Override
    public void reduce(ByteBufWritableComparable key, Iterable<LongWritable> values,
                       Context context) throws IOException, InterruptedException {

      // there should be only one input/value with this key
      int i = 0;
      for (LongWritable val : values) {
        if (i == 0) {
          context.write(key, val);
          if (LOG.isInfoEnabled()) {
            LOG.info("checksum for start key(" + key + "):(" + Long.toString(val.get()) + ")");
          }
        } else {
          LOG.error("extra " + Integer.toString(i) + " checksum for start key(" + key + "):(" + Long.toString(val.get()) + ")");
        }
        ++i;
      }
    }
  }

  /**
   * Removes "/" and ":" from the table path, e.g. dir "/out" and table "/apps/t1" give
   * "/out/appst1.checksum".
   */
  public static String getOutputPathName(String dir, String table) {
    return new String(dir + "/" + table.replace("/", "").replace(":", "")+ ".checksum");
  }

  /**
   * Sets up the actual job.
   *
   * @param conf the job configuration
   * @param args the command line arguments
   * @return the MR job to compute the range-based checksum
   * @throws IOException when setting up the job fails
   * @throws URISyntaxException
   */
  public static Job createSubmittableJob(Configuration conf, String[] args)
          throws IOException, URISyntaxException {
    // Returns null on usage or parse errors; run then returns 1 without submitting a job.
    if (!doCommandLine(args)) {
      return null;
    }

    // build input parameters: table, subkeyrangeFile, outputfile
    // getConf() is invoked when ToolRunner.run(conf...);
    // configure a MR job to calculate checksum for given range
    conf.set("maprdb.mapreduce.inputtable", tableName);

    // A cluster-qualified table name points the default FS, and any resource manager or history
    // server address found, at that cluster.
    ClusterTablePath ctPath = ClusterTablePath.parse(tableName);
    if (ctPath.clusterName != null) {
      conf.set("fs.defaultFS", ctPath.getClusterUri().toString());
      String hsAddress = DiffTableUtils.getServiceAddress(conf, ctPath.getClusterUri().toString(),
              "historyserver");
      String rmAddress = DiffTableUtils.getServiceAddress(conf, ctPath.getClusterUri().toString(),
              "resourcemanager");
      if (rmAddress != null) {
        conf.set("yarn.resourcemanager.address", rmAddress);
      }
      if (hsAddress != null) {
        conf.set("mapreduce.jobhistory.address", hsAddress);
      }
      LOG.info("Job for table(" + tableName + ") will be submitted to cluster("
              + ctPath.clusterName + ")");
    } else {
      LOG.info("Job for table(" + tableName + ") will be submitted to local cluster.");
    }

    // Without -split_keyrange, the table's tablet boundaries are written to outputDir and used as
    // the split file.
    if (inputSplitKeyRangeFileName == null) {
      inputSplitKeyRangeFileName = outputDir + "/" + DiffTableUtils.getTabletKeyFileName(tableName);
      DiffTableUtils.writeTabletKeyRange(inputSplitKeyRangeFileName, tableName);
    }

    String segKeyDirName = outputDir + "/" + DiffTableUtils.getSegKeyDirName(tableName);
    // Without -sub_keyrange, segment keys are generated from the table into outputDir.
    if (subKeyRangeFileName == null) {
      subKeyRangeFileName = outputDir + "/" + DiffTableUtils.getSegKeyFileName(tableName);
      DiffTableUtils.writeSegKeyRange(subKeyRangeFileName, tableName);
    }

    // if subkey range is provided, refine region key range, otherwise use the
    // what inputed
    // Input: query table, input region key file, sub key range file
    // Output: output split region key range file name,
    //         each segment key is a file under the directory named segKeyDirName
    String outputSplitKeyRangeFileName = null;
    // needSplit is true only when -sub_keyrange was given.
    if (needSplit) {
      outputSplitKeyRangeFileName = outputDir + "/" + DiffTableUtils.getReSplitedTabletKeyFileName(tableName);
      DiffTableUtils.splitSubRegionKeysbyRegionKeys(inputSplitKeyRangeFileName,
          subKeyRangeFileName, outputSplitKeyRangeFileName, segKeyDirName);
    } else {
      // use the input split file as is
      outputSplitKeyRangeFileName = inputSplitKeyRangeFileName;
    }

    // set parameter according to the procedure
    conf.set("KeyRangeDirName", segKeyDirName);
    conf.set("splitfilename", outputSplitKeyRangeFileName);
    if (includeKeyRangeFileName != null) {
      conf.set("includedregionfilename", includeKeyRangeFileName);
    }

    conf.setBoolean("maprdb.exclude.embedded", excludedEmbeddedFamily);
    if (columnSpec != null) {
      conf.set("columnspeccconf", columnSpec);
      conf.set("maprdb.mapreduce.fieldpath", columnSpec);
    }

    // Keeps the configured serializations and appends DocEmptySerialization after them.
    conf.setStrings("io.serializations", new String[]{conf.get("io.serializations"),
            DocEmptySerialization.class.getName()});
    Job job = Job.getInstance(conf, NAME);
    if (jobDisplayName != null) {
      job.setJobName(jobDisplayName);
    } else {
      job.setJobName(NAME);
    }

    job.setJarByClass(RangeChecksum.class);

    job.setInputFormatClass(RangeChecksumInputFormat.class);

    job.setMapperClass(RangeChecksumMapper.class);

    job.setOutputKeyClass(ByteBufWritableComparable.class);
    job.setOutputValueClass(LongWritable.class);
    FileOutputFormat.setOutputPath(
            job,
            new Path(getOutputPathName(outputDir, tableName)
            )
    );
    // The output file is created only once a record is written.
    LazyOutputFormat.setOutputFormatClass(job, SequenceFileOutputFormat.class);
    // Only one attempt per task runs at a time.
    job.setSpeculativeExecution(false);
    job.setReducerClass(RangeCheckSumReducer.class);

    // A single reducer, so that each key is processed in only one reducer.
    job.setNumReduceTasks(1);
    return job;
  }

  /**
   * conversion from argument of tools DiffTablesWithCrc to argument of tools RangeChecksum
   */
  public static String[] convertFromDiffTablesArg(boolean useSrcTable,
      String splitKRFile, String subKRFile, String includeKRFile,
      String outChecksumDir, String inputJobDisplayName, String[] diffArgs) {
    // Maps DiffTablesWithCrc options to RangeChecksum options. -src or -dst becomes -table
    // depending on useSrcTable, and the -outdir value is replaced by outChecksumDir. An option
    // without a following value ends the scan. Example: useSrcTable true, diffArgs
    // {"-src","/a","-dst","/b"}, splitKRFile "s" gives {"-table","/a","-split_keyrange","s"}.
    boolean hasOutdir;
    if (diffArgs.length == 0 && splitKRFile == null && subKRFile == null
        && includeKRFile == null) {
      return new String[0];
    } else {
      // Sub key range and included-range files are only meaningful relative to a split file, so
      // both require it.
      if (subKRFile != null && splitKRFile == null) {
        throw new IllegalArgumentException(
            "Input sub key range file of checksum calculation is missing.");
      }
      if (includeKRFile != null && splitKRFile == null) {
        throw new IllegalArgumentException(
            "Input key range file of must-be-included regions is missing.");
      }
      hasOutdir = false;
      ArrayList<String> rangeArgs = new ArrayList<String>();
      for (int i = 0; i < diffArgs.length; i++) {
        String cmd = diffArgs[i];
        if (cmd.equalsIgnoreCase("-columns")
            || cmd.equalsIgnoreCase("-exclude_embedded_families")) {
          if (checkNextArg(diffArgs, i) == true) {
            rangeArgs.add(cmd);
            rangeArgs.add(diffArgs[i + 1]);
          } else {
            break;
          }
        } else if (cmd.equalsIgnoreCase("-src") && useSrcTable) {
          if (checkNextArg(diffArgs, i) == true) {
            rangeArgs.add("-table");
            rangeArgs.add(diffArgs[i + 1]);
          } else {
            break;
          }
        } else if (cmd.equalsIgnoreCase("-dst") && !useSrcTable) {
          if (checkNextArg(diffArgs, i) == true) {
            rangeArgs.add("-table");
            rangeArgs.add(diffArgs[i + 1]);
          } else {
            break;
          }
        } else if (cmd.equalsIgnoreCase("-outdir")) {
          if (checkNextArg(diffArgs, i) == true) {
            if (outChecksumDir == null) {
              throw new IllegalArgumentException("Output directory "
                  + diffArgs[i + 1] + " but not set in DiffTableWithCrc but not set in RangeChecksum");
            } else {
              rangeArgs.add(cmd);
              rangeArgs.add(outChecksumDir);
              hasOutdir = true;
            }
          } else {
            break;
          }
        }
      }
      if (splitKRFile != null) {
        rangeArgs.add("-split_keyrange");
        rangeArgs.add(splitKRFile);
      }
      if (includeKRFile != null) {
        rangeArgs.add("-keyrange_included");
        rangeArgs.add(includeKRFile);
      }
      if (subKRFile != null) {
        rangeArgs.add("-sub_keyrange");
        rangeArgs.add(subKRFile);
      }
      if (inputJobDisplayName != null) {
        rangeArgs.add("-job_name");
        rangeArgs.add(inputJobDisplayName);
      }
      // Makes sure -outdir appears once, even when diffArgs had none.
      if (outChecksumDir != null && hasOutdir == false) {
        rangeArgs.add("-outdir");
        rangeArgs.add(outChecksumDir);
      }

      String[] retArr = new String[rangeArgs.size()];
      retArr = rangeArgs.toArray(retArr);
      if (LOG.isInfoEnabled()) {
        LOG.info(rangeArgs.toString());
      }
      return retArr;
    }
  }

  /**
   * Zero arguments returns true and keeps the static settings already present; one argument prints
   * usage. Unknown options are ignored. The index steps by one, so each option value is also
   * examined as an option on the next pass.
   */
  private static boolean doCommandLine(final String[] args) {
    // Process command-line args.
    if (args.length == 0) {// no arguments: use the settings already present
      return true;
    } else if (args.length < 2) {
      printUsage(null);
      return false;
    }
    try {
      for (int i = 0; i < args.length; i++) {
        String cmd = args[i];
        if (cmd.equalsIgnoreCase("-h") || cmd.startsWith("--h")) {
          printUsage(null);
          return false;
        }
        if (cmd.equalsIgnoreCase("-table")) {
          if (checkNextArg(args, i) == true) {
            tableName = args[i + 1];
          } else {
            return false;
          }
        } else if (cmd.equalsIgnoreCase("-split_keyrange")) {
          if (checkNextArg(args, i) == true) {
            inputSplitKeyRangeFileName = args[i + 1];
          } else {
            return false;
          }
        } else if (cmd.equalsIgnoreCase("-keyrange_included")) {
          if (checkNextArg(args, i) == true) {
            includeKeyRangeFileName = args[i + 1];
          } else {
            return false;
          }
        } else if (cmd.equalsIgnoreCase("-sub_keyrange")) {
          if (checkNextArg(args, i) == true) {
            needSplit = true;
            subKeyRangeFileName = args[i + 1];
          } else {
            return false;
          }
        } else if (args[i].equalsIgnoreCase("-columns")) {
          if (checkNextArg(args, i) == true) {
            columnSpec = args[i + 1];
          } else {
            return false;
          }
        } else if (cmd.equalsIgnoreCase("-exclude_embedded_families")) {
          if (checkNextArg(args, i) == true) {
            // Any value other than "true" (ignoring case) gives false.
            excludedEmbeddedFamily = Boolean.valueOf(args[i + 1]);
          } else {
            return false;
          }
        } else if (cmd.equalsIgnoreCase("-outdir")) {
          if (checkNextArg(args, i) == true) {
            outputDir = args[i + 1];
          } else {
            return false;
          }
        } else if (cmd.equalsIgnoreCase("-job_name")) {
          if (checkNextArg(args, i) == true) {
            jobDisplayName = args[i + 1];
          } else {
            return false;
          }
        }
      }
      if (tableName == null) {
        printUsage(null);
        return false;
      }
      if (outputDir == null) {
        printUsage("Missing -outdir");
        return false;
      }

      if ((includeKeyRangeFileName != null) && (inputSplitKeyRangeFileName == null)) {
        printUsage("inputSplitKeyRangeFileName is provided, but includeKeyRangeFileName is missing.");
        return false;
      }

      // Normalizes the column spec against the table before it is stored in the job configuration.
      columnSpec =  MapReduceUtilMethods.processColumnSpec(columnSpec, tableName);
      LOG.info("Compute checksum for " + ((columnSpec != null) ? columnSpec : "all") + "column families from " + tableName);

      final Admin admin = MapRDBImpl.newAdmin();
      try {
        TableDescriptorImpl desc = (TableDescriptorImpl)admin.getTableDescriptor(tableName);
        // For stream tables, embedded families are always excluded, whatever the flag says.
        if (desc.isStream() == true) {
          excludedEmbeddedFamily = true;
        }
      } finally {
        admin.close();
      }
      return true;
    } catch (Exception e) {
      e.printStackTrace();
      printUsage("Can't start because " + e.getMessage());
      return false;
    }
  }

  /**
   * True when args[i] has a following value; otherwise prints usage naming args[i].
   */
  private static boolean checkNextArg(final String[] args, final int i) {
    if (i + 1 >= args.length) {
      printUsage("Missing arguements after " + args[i]);
      return false;
    } else {
      return true;
    }
  }

  private static void printUsage(final String errorMsg) {
    if (errorMsg != null && errorMsg.length() > 0) {
      System.err.println("ERROR: " + errorMsg);
    }
    System.err.println("Usage: hadoop com.galvitor.db.mapreduce.tools.impl.RangeChecksum -table tableName [options]."
            + "\nNotes: the output directory will contain the calculated checksum file."
            + "\nOptions:"
            + "\n  -outdir <output_checksum_file_directory>  directory for checksum output file."
            + "\n  [-split_keyrange <split_keyrange_file>] The key ranges that mapper task should be divided."
            + "\n     If this is not provided, the program will use mapr tablets as the key ranges."
            + "\n  [-keyrange_included <keyrange_included_file>] The key ranges that mapper task must run."
            + "\n     The key ranges must be a subset of the key ranges in split_keyrange file."
            + "\n  [-columns <comma separated list of field paths> ]"
            + "\n  [-exclude_embedded_families <true|false>] (default: false)"
            + "\n  Don't include the  other column families with path embedded in specified columns."
    );
  }

  @Override
  public int run(String[] args) throws Exception {
    Configuration conf = getConf();
    Job job = createSubmittableJob(conf, args);
    int ret = 1;
    if (job != null) {
        // Returns 0 on success, and 1 when the job fails or no job was built.
        ret = job.waitForCompletion(true) ? 0 : 1;
    }
    return ret;
  }

  public static void main(String[] args) throws Exception {
    Configuration conf = new Configuration();
    int ret = 0;
    try {
      // Any exception escaping the tool makes the process exit with 1.
      ret = ToolRunner.run(conf, new RangeChecksum(), args);
    } catch (Exception e) {
      ret = 1;
      e.printStackTrace();
    }
    System.exit(ret);
  }
}
