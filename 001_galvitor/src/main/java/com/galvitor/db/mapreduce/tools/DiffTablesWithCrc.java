/*
 * Compares two JSON tables, possibly on different clusters, and reports the key ranges whose
 * content differs; it runs as a Hadoop Tool. Command-line parsing fills static fields that run
 * then reads. After an optional metadata comparison, run writes region and subregion key-range
 * files for each side, submits one checksum job per cluster, waits for both, and merges their
 * sorted outputs with compareChecksum into a file of mismatched range start keys. Only those
 * ranges go to a row-by-row DiffTables job. When there are no subregions the checksum stage is
 * skipped, and when every checksum matches the run ends by writing an empty _SUCCESS file. The
 * current cluster name held by CLDBRpcCommonUtils is shared process state, switched before each
 * job is created and before each wait.
 */
package com.galvitor.db.mapreduce.tools;

import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.db.Admin;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.impl.TableDescriptorImpl;
import com.galvitor.db.mapreduce.impl.ByteBufWritableComparable;
import com.galvitor.db.mapreduce.impl.ClusterTablePath;
import com.galvitor.db.mapreduce.impl.DiffTableUtils;
import com.galvitor.db.mapreduce.impl.MapReduceUtilMethods;
import com.galvitor.db.mapreduce.tools.impl.RangeChecksum;
import com.galvitor.fs.MapRFileSystem;
import com.galvitor.security.JNISecurity;

import java.io.IOException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * DiffTables class to compare two JSON table between two Hadoop/Yarn clusters.
 * The output is all the key ranges that have different content.
 */
public class DiffTablesWithCrc extends Configured implements Tool {
    private static final Log LOG = LogFactory.getLog(DiffTablesWithCrc.class);
    public final int NumThreads = 16;
    public static final  String NAME = "Difftableswithcrc";
    public static final  String SrcChecksumJobNAME = "DiffTablesComputeSrcChecksum";
    public static final  String DstChecksumJobNAME = "DiffTablesComputeDstChecksum";
    /**
     * Set by doCommandLine, which always ends it with "/" once parsing succeeds, so file names
     * such as "_SUCCESS" can be appended directly.
     */
    public static String outputDir = null;
    /**
     * Temporary checksum directory name: the configured temp directory with outputDir appended.
     * run prefixes it with each side's cluster URI, so each cluster keeps its own copy.
     */
    public static String outputDiffCrcDir = null;
    /**
     * Summary of where the outputs land, built in run before any job starts, so that main can
     * print it to stderr if a later step throws.
     */
    public static String outputFileLocation = null;

    /**
     * The static settings below are written by doCommandLine and read by run and the helpers, so
     * doCommandLine must run first in the same process.
     */
    static String srcTableName = null;
    static String dstTableName = null;
    /**
     * Parsed form of the output directory, used to check that the directory does not exist yet.
     */
    static ClusterTablePath outputDirCTPath = null;
    /**
     * Cluster-qualified source path. Its clusterName is null when no cluster is given, and run
     * treats that as the local cluster.
     */
    static ClusterTablePath srcCTPath = null;
    static ClusterTablePath dstCTPath = null;
    /**
     * Null means all column families. After parsing it is replaced by the result of
     * processColumnSpec.
     */
    static String columnSpec = null;
    static boolean excludedEmbeddedFamily = false;
    static boolean exitOnFirstDiff = false;
    static String inputRegionKeyFile = null;
    static String inputSubRegionKeyFile = null;
    /**
     * Defaults to true, so the metadata comparison runs unless -cmpmeta is given a value other
     * than true.
     */
    static boolean cmpMeta = true;
    static boolean getDeletes = true;
    static List<ByteBufWritableComparable> mismatchedStartKeys = null;

    /**
     * Merge-joins two checksum sequence files of (range start key, checksum) pairs, which must
     * both be sorted in ByteBufWritableComparable order. It writes to mismatchedFile the start key
     * of every range that exists on only one side or whose checksums differ. For example, src keys
     * a,b,d and dst keys a,c,d give b and then c as extra ranges, plus d if its two checksums
     * differ.
     */
    public static void compareChecksum(String srcFileUri, String dstFileUri, String mismatchedFile)
            throws IOException {
        // Separate default configurations are used, and each path's scheme and authority pick its
        // file system, so the two inputs may live on different clusters.
        Configuration srcConf = new Configuration();
        Configuration dstConf = new Configuration();
        Configuration localConf = new Configuration();
        Path srcPath = new Path(srcFileUri);
        Path dstPath = new Path(dstFileUri);
        SequenceFile.Reader srcReader = new SequenceFile.Reader(srcConf,
                new SequenceFile.Reader.Option[]{SequenceFile.Reader.file(srcPath)});

        SequenceFile.Reader dstReader = new SequenceFile.Reader(dstConf,
                new SequenceFile.Reader.Option[]{SequenceFile.Reader.file(dstPath)});

        Path mismatchedFilePath = new Path(mismatchedFile);
        // The output holds keys only, with NullWritable values, and run later reads it back as a
        // key list through DiffTableUtils.readKeyRange.
        SequenceFile.Writer writer = SequenceFile.createWriter(localConf,
                new SequenceFile.Writer.Option[] { SequenceFile.Writer.file(mismatchedFilePath),
                        SequenceFile.Writer.keyClass(ByteBufWritableComparable.class),
                        SequenceFile.Writer.valueClass(NullWritable.class)});

        // These key and value objects are reused, and each next() call refills them in place.
        ByteBufWritableComparable srcKey = new ByteBufWritableComparable();
        LongWritable srcVal = new LongWritable();
        ByteBufWritableComparable dstKey = new ByteBufWritableComparable();
        LongWritable dstVal = new LongWritable();

        // Primes each side. An empty file yields false, and then every key of the other file is
        // written out by the tail loops.
        boolean srcHasNext = srcReader.next(srcKey, srcVal);
        boolean dstHasNext = dstReader.next(dstKey, dstVal);
        while (srcHasNext && dstHasNext) {
            // A negative result means the source key sorts first, so the destination has no range
            // starting at that key; only the smaller side advances.
            int cmpret = srcKey.compareTo(dstKey);

            // Src has extra key range
            if (cmpret < 0) {
                LOG.debug(srcFileUri + " has an extra key range with start key (" +
                        srcKey.toString() + ")");
                writer.append(srcKey, NullWritable.get());
                srcHasNext = srcReader.next(srcKey, srcVal);
            } else if (cmpret > 0) { // Dst has extra keyrange
                LOG.debug(dstFileUri + " has an extra key range with start key (" +
                        dstKey.toString() + ")");
                writer.append(dstKey, NullWritable.get());
                dstHasNext = dstReader.next(dstKey, dstVal);
            } else { // Same region
                // Equal start keys mean the same range. It is reported only when the two checksums
                // differ, and the source key is written because both keys are equal.
                if (!srcVal.equals(dstVal)) {
                    LOG.debug(srcFileUri + " checksum(" + srcVal.toString() + ") and " + dstFileUri
                            + "  checksum("
                            + dstVal.toString() + ") are different for range start key (" + srcKey
                            .toString() + ")");
                    writer.append(srcKey, NullWritable.get());
                }

                // Both sides advance together so that the next pair of keys is compared.
                srcHasNext = srcReader.next(srcKey, srcVal);
                dstHasNext = dstReader.next(dstKey, dstVal);
            }
        }

        // Extra key ranges in the srcFileUri
        while (srcHasNext) {
            LOG.debug(srcFileUri + " has an extra key range with start key " +
                    srcKey.toString());
            writer.append(srcKey, NullWritable.get());
            srcHasNext = srcReader.next(srcKey, srcVal);
        }

        // Extra key ranges in the dstFileUri
        while(dstHasNext) {
            LOG.debug(dstFileUri + " has an extra key range with start key " +
                    dstKey.toString());
            writer.append(dstKey, NullWritable.get());
            dstHasNext = dstReader.next(dstKey, dstVal);
        }
        // Closing the writer flushes the mismatched keys before run reads them back.
        writer.close();
        srcReader.close();
        dstReader.close();
    }

    /**
     * Parse command line options.
     */
    private static boolean doCommandLine(String[] args) {
        // With no arguments it prints usage and returns false, which makes run exit with status
        // -1.
        if (args.length <= 0) {
            printUsage(null);
            return false;
        }

        try {
            // Options are matched without regard to case. Options that take a value consume the
            // next argument by pre-incrementing i, so the loop skips over it.
            for (int i = 0; i < args.length; i++) {
                String cmd = args[i];
                // "-h", or anything starting with "--h", prints usage and stops parsing.
                if (cmd.equalsIgnoreCase("-h") || cmd.startsWith("--h")) {
                    printUsage(null);
                    return false;
                }

                if (cmd.equalsIgnoreCase("-src")) {
                    if (!checkNextArg(args, i)) return false;
                    srcTableName = args[++i];
                    // Parsing into a ClusterTablePath keeps the cluster name apart from the table
                    // path; run later uses that cluster name to choose where each job is placed.
                    srcCTPath = ClusterTablePath.parse(srcTableName);
                }
                else if(cmd.equalsIgnoreCase("-dst")) {
                    if (!checkNextArg(args, i)) return false;
                    dstTableName = args[++i];
                    dstCTPath = ClusterTablePath.parse(dstTableName);
                }
                else if (args[i].equalsIgnoreCase("-columns")) {
                    if (!checkNextArg(args, i)) return false;
                    columnSpec = args[++i];
                }
                else if (args[i].equalsIgnoreCase("-exclude_embedded_families")) {
                    if (!checkNextArg(args, i)) return false;
                    // Boolean.valueOf yields true only for "true" in any letter case; every other
                    // value becomes false.
                    excludedEmbeddedFamily = Boolean.valueOf(args[++i]);
                }
                else if (cmd.equalsIgnoreCase("-outdir")) {
                    if (!checkNextArg(args, i)) return false;
                    outputDir = args[++i];
                }
                else if (cmd.equalsIgnoreCase("-first_exit")) {
                    // A flag without a value, so no checkNextArg call is made.
                    exitOnFirstDiff = true;
                }
                else if (cmd.equalsIgnoreCase("-useRegionKeyFile")) {
                    if (!checkNextArg(args, i)) return false;
                    inputRegionKeyFile = args[++i];
                }
                else if (cmd.equalsIgnoreCase("-useSubRegionKeyFile")) {
                    if (!checkNextArg(args, i)) return false;
                    inputSubRegionKeyFile = args[++i];
                } else if (args[i].equalsIgnoreCase("-mapreduce")) {
                    if (!checkNextArg(args, i)) return false;
                    String isMapreduce = args[++i];
                    // Only "false" is rejected here; any other value is accepted and has no
                    // further effect.
                    if (isMapreduce.equalsIgnoreCase("false")) {
                        printUsage("Non-mapreduce version is not supported.");
                        return false;
                    }
                } else if(args[i].equalsIgnoreCase("-cmpmeta")) {
                    // Any value other than "true", ignoring case, turns the metadata check off.
                    cmpMeta = Boolean.valueOf(args[++i]);
                } else if (args[i].equalsIgnoreCase("-getdeletes")) {
                    if (!checkNextArg(args, i)) return false;
                    getDeletes = Boolean.valueOf(args[++i]);
                } else {
                    printUsage("unrecognized argument " + args[i]);
                    return false;
                }
            }

            // -src and -dst are both required. They are checked only after every option is read,
            // so they may appear in any order.
            if (srcTableName == null) {
                printUsage("Missing -src.");
                return false;
            }

            if (dstTableName == null) {
                printUsage("Missing -dst.");
                return false;
            }

            Configuration conf = new Configuration();
            // The default file system is cast to MapRFileSystem so that isJsonTable can be called.
            // Any failure here, including the cast, lands in the catch below.
            MapRFileSystem mfs = (MapRFileSystem)FileSystem.get(conf);
            Path srcPath = new Path(srcTableName);
            Path dstPath = new Path(dstTableName);

            if (!mfs.exists(srcPath)) {
                printUsage(srcPath + " does not exist");
                return false;
            }

            if (!mfs.isJsonTable(srcPath)) {
                printUsage(srcPath + " is not a JSON table. This tool only supports JSON tables");
                return false;
            }

            if (!mfs.exists(dstPath)) {
                printUsage( dstPath + " does not exist");
                return false;
            }
            if (!mfs.isJsonTable(dstPath)) {
                printUsage(dstPath + " is not a JSON table. This tool only supports JSON tables");
                return false;
            }

            // An identical cluster and path leave nothing to compare, so the process exits with
            // status 0 before the output directory is even looked at.
            if (ClusterTablePath.equal(srcCTPath, dstCTPath)) {
                System.out.println("The tables match. " + srcTableName + " and " + dstTableName
                        + " are the same table.");
                System.exit(0);
            }

            if (outputDir == null) {
                printUsage("Missing -outdir");
                return false;
            }

            // A trailing slash is added so names can be appended directly; for example, "/out"
            // becomes "/out/" and later "/out/_SUCCESS".
            if (!outputDir.endsWith("/")) outputDir += "/";
            outputDirCTPath = ClusterTablePath.parse(outputDir);
            // An existing output directory is refused rather than overwritten.
            if (DiffTableUtils.checkPathExists(conf, outputDirCTPath)) {
                printUsage("Output directory " + outputDir + " already exists");
                return false;
            }

            // Write the checksum results under the tmpdir followed by the output directory.
            outputDiffCrcDir = DiffTableUtils.getTmpDirName(conf) + outputDir;

            // Resolves the -columns list against the source table; the resolved value is then
            // logged.
            columnSpec = MapReduceUtilMethods.processColumnSpec(columnSpec, srcTableName);

            LOG.info("Comparing " + (columnSpec != null ? columnSpec : "all") + " column families" +
                    " from " + srcTableName + " to " + dstTableName);

            Admin admin = MapRDBImpl.newAdmin();
            TableDescriptorImpl desc = (TableDescriptorImpl)admin.getTableDescriptor(srcTableName);

            // Stream tables always have embedded families excluded, which overrides
            // -exclude_embedded_families.
            if (desc.isStream()) {
                excludedEmbeddedFamily = true;
            }
        } catch (Exception e) {
            // Any failure during parsing or the table checks is reported as a usage error and
            // returns false instead of propagating.
            e.printStackTrace();
            printUsage("Can't start because " + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Accepts the next argument as a value only when one exists and it does not look like an
     * option: a dash, one of c, d, e, f, m, n, o, s or u, then only letters or underscores. For
     * "-src -dst", "-dst" matches the pattern, so the value counts as missing, while "/t1" or "-1"
     * is accepted as a value.
     */
    static private boolean checkNextArg(String args[], int i) {
        if ((i+1 < args.length) && (!(args[i+1].matches("-[cdefmnosu][a-zA-Z_]*"))))
            return true;

        printUsage("Missing argument after " + args[i]);
        return false;
    }

    /**
     * Writes the optional error and then the usage text to stderr; a null or empty errorMsg prints
     * the usage alone.
     */
    static private void printUsage(String errorMsg) {
        if (errorMsg != null && errorMsg.length() > 0) {
            System.err.println("ERROR: " + errorMsg);
        }

        System.err.println("Usage: maprdb difftableswithcrc\n"
                + "-src <source table path>\n"
                + "-dst <destination table path>\n"
                + "-outdir <output directory>\n"
                + "[-first_exit] Exit when first difference is found.\n"
                + "[-columns <comma separated list of field paths> ]\n"
                + "[-exclude_embedded_families <true|false>] (default: false)\n"
                + "  Don't include the "
                + " other column families with path embedded in specified columns\n"
                + "[-cmpmeta <true|false> (default: true)]\n");
    }


    /**
     * Main entry point.
     *
     * @param args The command line parameters.
     * @return The exit code.
     * @throws Exception When running the job fails.
     */

    public int run(String[] args) throws Exception {
        // A parsing failure ends the process here rather than returning a code.
        if (!doCommandLine(args)) {
            System.exit(-1);
        }

        int ret = 0;
        // A metadata mismatch exits inside compareMeta, and any other nonzero code from it is
        // returned from here.
        if (cmpMeta) {
            if( (ret = compareMeta(args)) != 0) {
                return ret;
            }
        } else {
            System.out.println("Skip metadata check.");
        }

        Configuration conf = getConf();
        // Joins the cluster name and table path, then removes slashes and colons to get a
        // file-name-safe prefix; for example, cluster c1 and table /data/t1 give c1datat1.
        String srcTableNameWithoutSpecialChar = ((srcCTPath.clusterName == null?"":srcCTPath.clusterName)
                + srcCTPath.tablePathName).replace("/", "").replace(":", "");
        String dstTableNameWithoutSpecialChar = ((dstCTPath.clusterName == null?"":dstCTPath.clusterName)
                + dstCTPath.tablePathName).replace("/", "").replace(":", "");

        // Each side writes its checksum output on its own cluster, at that cluster's URI followed
        // by the shared temp directory name.
        String srcOutDiffCrcDirName = srcCTPath.getClusterUri().toString() + outputDiffCrcDir;
        Configuration srcConf = new Configuration();
        String srcFullClusterName = srcCTPath.getClusterUri().toString();
        if(srcFullClusterName != null) {
            // Pointing fs.defaultFS at the source cluster makes file operations with this
            // configuration, including the checksum job, resolve there.
            srcConf.set("fs.defaultFS", srcFullClusterName);
        }
        // Remove the temp output diffcrc directory if exists.
        Path srcOutDiffCrcDirPath = new Path(srcOutDiffCrcDirName);
        FileSystem srcFs = srcOutDiffCrcDirPath.getFileSystem(srcConf);
        // Output left over from an earlier run with the same output directory is deleted, so the
        // checksum jobs start from an empty directory.
        if (srcFs.exists(srcOutDiffCrcDirPath)) {
            srcFs.delete(srcOutDiffCrcDirPath, true);
        }
        String srcKeyRangeDirName = new String(srcOutDiffCrcDirName +
                srcTableNameWithoutSpecialChar + ".keyrange/");
        // Per the log text below, region keys set the mapper splits and subregion keys set the
        // ranges each checksum covers.
        String srcRegionKeyFilePathName = srcKeyRangeDirName + DiffTableUtils.getTabletKeyFileName(srcTableNameWithoutSpecialChar);
        String srcSubRegionKeyFilePathName = srcKeyRangeDirName + DiffTableUtils.getSegKeyFileName(srcTableNameWithoutSpecialChar);

        String dstOutDiffCrcDirName = dstCTPath.getClusterUri().toString() + outputDiffCrcDir;
        Configuration dstConf = new Configuration();
        String dstFullClusterName = dstCTPath.getClusterUri().toString();
        if(dstFullClusterName != null) {
            dstConf.set("fs.defaultFS", dstFullClusterName);
        }
        // Remove the temp output diffcrc directory if exists.
        Path dstOutDiffCrcDirPath = new Path(dstOutDiffCrcDirName);
        FileSystem dstFs = dstOutDiffCrcDirPath.getFileSystem(dstConf);
        if (dstFs.exists(dstOutDiffCrcDirPath)) {
            dstFs.delete(dstOutDiffCrcDirPath, true);
        }
        String dstKeyRangeDirName = new String(dstOutDiffCrcDirName +
                dstTableNameWithoutSpecialChar + ".keyrange/");
        String dstRegionKeyFilePathName = dstKeyRangeDirName + DiffTableUtils.getTabletKeyFileName(dstTableNameWithoutSpecialChar);
        String dstSubRegionKeyFilePathName = dstKeyRangeDirName + DiffTableUtils.getSegKeyFileName(dstTableNameWithoutSpecialChar);

        String diffTableOutDirPathName = outputDir;

        LOG.info("DiffTables output directory:" + diffTableOutDirPathName +
                "\n" + "src side key range directory:" + srcKeyRangeDirName +
                ", mapper job split region file:" + srcRegionKeyFilePathName +
                ", checksum calculation subregion file:" + srcSubRegionKeyFilePathName +
                "\ndst side key range directory:" + dstKeyRangeDirName +
                ", mapper job split region file:" + dstRegionKeyFilePathName +
                ", checksum calculation subregion file:" + dstSubRegionKeyFilePathName);
        outputFileLocation = "DiffTables output are located at " + diffTableOutDirPathName +
                "\nsource table checksum output are located at " + srcOutDiffCrcDirName +
                "\ndestination table checksum output are located at " + dstOutDiffCrcDirName;
        // Obtain the key ranges for mapper job
        if (inputRegionKeyFile != null) {
            // Copy user provided key range to mapreduce input key range file.
            DiffTableUtils.copyKeyRangeFile(conf, inputRegionKeyFile, conf, srcRegionKeyFilePathName);
            // The same user file is copied to both sides, so both checksum jobs split on identical
            // keys.
            DiffTableUtils.copyKeyRangeFile(conf, inputRegionKeyFile, conf, dstRegionKeyFilePathName);
        } else {
            // Use default key ranges
            DiffTableUtils.writeTabletKeyRange(srcRegionKeyFilePathName, srcTableName);
            // Default region ranges come from the source table only and are copied to the
            // destination side, so both jobs split identically and their outputs line up key by
            // key.
            DiffTableUtils.copyKeyRangeFile(conf, srcRegionKeyFilePathName, conf, dstRegionKeyFilePathName);
        }

        // Get the SubRegion key range for the checksum and DiffTables for a range.
        int segnum = 0;
        // A user subregion file sets segnum to the number of ranges it holds, so an empty file
        // sends the run down the direct row-by-row path.
        if (inputSubRegionKeyFile != null) {
            // Copy user provided key range to mapreduce input key range file
            // for checksum and the subsequent DiffTables.
            DiffTableUtils.copyKeyRangeFile(conf, inputSubRegionKeyFile, conf, srcSubRegionKeyFilePathName);
            DiffTableUtils.copyKeyRangeFile(conf, inputSubRegionKeyFile, conf, dstSubRegionKeyFilePathName);
            // The user file is read back only to count its ranges.
            segnum = DiffTableUtils.readKeyRange(conf, new Path(inputSubRegionKeyFile)).size();
        } else {
            // Subregion ranges are also derived from the source table and copied, so
            // compareChecksum sees the same start keys on both sides whenever both tables match.
            segnum = DiffTableUtils.writeSegKeyRange(srcSubRegionKeyFilePathName, srcTableName);
            DiffTableUtils.copyKeyRangeFile(conf, srcSubRegionKeyFilePathName, conf, dstSubRegionKeyFilePathName);
        }

        // Security is checked on the current cluster before any cluster switching below.
        String localCluster = CLDBRpcCommonUtils.getInstance().getCurrentClusterName();
        boolean isSecureCluster = JNISecurity.IsSecurityEnabled(localCluster);
        // Direct path: null subregion and mismatch file names make the DiffTables job compare all
        // rows, with no checksum jobs.
        if(segnum == 0) {  // Small table, do row by row comparison directly
            return launchDiffTablesJob(diffTableOutDirPathName, null, null, args, isSecureCluster);
        }

        LOG.info(localCluster + " is " + (isSecureCluster ? "" : "not ") + "secure cluster.");
        if (isSecureCluster) {
            // On a secure cluster the maprfs file-system cache is disabled for both
            // configurations, so each lookup creates a new FileSystem instance instead of sharing
            // a cached one.
            srcConf.setBoolean("fs.maprfs.impl.disable.cache", true);
            dstConf.setBoolean("fs.maprfs.impl.disable.cache", true);
        }

        // Build the checksum job arguments for the source table
        String srcChecksumDirUri = srcOutDiffCrcDirName;
        // The leading true marks the source side; the original args are passed along and converted
        // into RangeChecksum arguments.
        String[] srcRCArgs = RangeChecksum.convertFromDiffTablesArg(
                true, srcRegionKeyFilePathName, srcSubRegionKeyFilePathName,
                null, srcChecksumDirUri, SrcChecksumJobNAME, args);

        // Build the checksum job arguments for the target table
        String dstChecksumDirUri = dstOutDiffCrcDirName;
        String[] dstRCArgs = RangeChecksum.convertFromDiffTablesArg(
                false, dstRegionKeyFilePathName, dstSubRegionKeyFilePathName,
                null, dstChecksumDirUri, DstChecksumJobNAME, args);

        // Process the source table for checksum calculation.
        if (srcCTPath.clusterName != null) {
            // The current cluster name is switched before the job is created, so the job's table
            // lookups go to the source cluster; a null cluster resets it to local.
            if(srcCTPath.clusterName.compareTo(CLDBRpcCommonUtils.getInstance().getCurrentClusterName()) != 0) {
                CLDBRpcCommonUtils.getInstance().setCurrentClusterName(srcCTPath.clusterName);
            }
        } else {
            // No cluster given, use the local cluster.
            CLDBRpcCommonUtils.getInstance().resetCurrentClusterName();
        }
        Job srcJob = RangeChecksum.createSubmittableJob(srcConf, srcRCArgs);
        if (srcJob == null) {
            LOG.error("Failed to create job on cluster " +
                    (srcCTPath.clusterName == null? "local":srcCTPath.clusterName));
            return 1;
        }
        // submit returns without waiting, so the source and destination checksum jobs run at the
        // same time.
        srcJob.submit();

        // Process the target(destination) table for checksum calculation.
        if (dstCTPath.clusterName != null) {
            if(dstCTPath.clusterName.compareTo(CLDBRpcCommonUtils.getInstance().getCurrentClusterName()) != 0) {
                CLDBRpcCommonUtils.getInstance().setCurrentClusterName(dstCTPath.clusterName);
            }
        } else {
            // No cluster given, use the local cluster.
            CLDBRpcCommonUtils.getInstance().resetCurrentClusterName();
        }
        Job dstJob = RangeChecksum.createSubmittableJob(dstConf, dstRCArgs);
        if (dstJob == null) {
            LOG.error("Failed to create job on cluster " +
                    (dstCTPath.clusterName == null? "local":dstCTPath.clusterName));
            return 1;
        }
        dstJob.submit();

        // We have to set original cluster. Otherwise the default way to get the mounted table path
        // is not able to function correctly. i.e., if src is hdfscluster/tmp/difftables, its
        // mounation point may be /tmp/difftables without hdfscluster included in the path.
        if (srcCTPath.clusterName != null) {
            if(srcCTPath.clusterName.compareTo(CLDBRpcCommonUtils.getInstance().getCurrentClusterName()) != 0) {
                 CLDBRpcCommonUtils.getInstance().setCurrentClusterName(srcCTPath.clusterName);
            }
        } else {
            // No cluster given, use the local cluster.
            CLDBRpcCommonUtils.getInstance().resetCurrentClusterName();
        }

        // Passing true prints job progress. A failed source job stops the run before the
        // destination job is waited on.
        ret = srcJob.waitForCompletion(true) ? 0 : 1;
        if (ret != 0) {
            LOG.error("Wait for job to complete failed on cluster " +
                    (srcCTPath.clusterName == null?"local":srcCTPath.clusterName));
            return ret;
        }

        // Switches to the destination cluster before waiting on its job, just as before the source
        // wait.
        if (dstCTPath.clusterName != null) {
            if(dstCTPath.clusterName.compareTo(CLDBRpcCommonUtils.getInstance().getCurrentClusterName()) != 0) {
                CLDBRpcCommonUtils.getInstance().setCurrentClusterName(dstCTPath.clusterName);
            }
        } else {
            // No cluster given, use the local cluster.
            CLDBRpcCommonUtils.getInstance().resetCurrentClusterName();
        }


        ret = dstJob.waitForCompletion(true) ? 0 : 1;
        if (ret != 0) {
            LOG.error("Wait for job to complete failed on cluster " +
                    (dstCTPath.clusterName == null?"local":dstCTPath.clusterName));
            return ret;
        }

        // Back to the local cluster for the merge and the DiffTables step.
        CLDBRpcCommonUtils.getInstance().resetCurrentClusterName();

        // Only the part-r-00000 file of each checksum output is read, giving one sorted file per
        // side for the merge.
        String srcChecksumFileUri = RangeChecksum.getOutputPathName(srcChecksumDirUri, srcTableName)
                + "/part-r-00000";

        String destChecksumFileUri = RangeChecksum.getOutputPathName(dstChecksumDirUri, dstTableName)
                + "/part-r-00000";
        // The mismatch file name joins both sanitized table names; for example, c1datat1 and
        // c2datat2 give outputDiffCrcDir + "c1datat1c2datat2.mismatchedkeyrange". It has no
        // cluster URI prefix, so it resolves against the default file system.
        String mismatchedPathName = new String(
                outputDiffCrcDir + ((srcCTPath.clusterName == null ? "" : srcCTPath.clusterName) +
                                     srcCTPath.tablePathName).replace("/","").replace(":","") +
                ((dstCTPath.clusterName == null ? "" : dstCTPath.clusterName) + dstCTPath.tablePathName)
                .replace("/","").replace(":","") + ".mismatchedkeyrange");
        LOG.info("srcChecksumFileUri=(" + srcChecksumFileUri +
                "), destChecksumFileUri=(" + destChecksumFileUri +
                "), mismatchedPathName=(" + mismatchedPathName +
                "), diffTableOutDirPathName =(" + diffTableOutDirPathName + ")");
        compareChecksum(srcChecksumFileUri, destChecksumFileUri, mismatchedPathName);
        // Check that if src and dst have extra ranges
        List<ByteBufWritableComparable> mismatchedStartKeys = DiffTableUtils.readKeyRange(conf,
                new Path(mismatchedPathName));
        // With no mismatched ranges the row-by-row job is skipped, and an empty _SUCCESS file
        // marks the output directory as complete.
        if (mismatchedStartKeys.isEmpty()) {
            LOG.info("Succeed. Checksum for each range matches, skip row by row comparison. ");
            DiffTableUtils.writeStringToFile(conf, "", diffTableOutDirPathName + "_SUCCESS");
            return 0;
        }

        // Otherwise DiffTables receives the subregion file and the mismatch file, so it compares
        // only the listed ranges.
        return launchDiffTablesJob(diffTableOutDirPathName, srcSubRegionKeyFilePathName, mismatchedPathName, args, isSecureCluster);
    }

    /**
     * Call DiffTables job to perform actual row by row comparison.
     * For table with size that can be stored in a small number of regions, skip checksum
     * calculation and launch DiffTables directly.
     * For large table, the input region to DiffTables job would be the subregion ranges
     * calculated in previous checksum calculation job. This can prevent the huge compare output
     * in worst case where there is no checksum match between source and destination table.
     * @return 0 if ok, non-zero otherwise.
     */
    public int launchDiffTablesJob(String diffTableOutDirPathName,
                                            String srcSubRegionKeyFilePathName,
                                            String mismatchedPathName,
                                            String[] args, boolean isSecureCluster) {
        int ret = 0;
        // Launch DiffTables job
        String[] diffRangeArgs = DiffTableUtils.diffTablesWithCrcArgToDiffTablesArg(
                diffTableOutDirPathName, srcSubRegionKeyFilePathName, mismatchedPathName, args);
        // Any exception while parsing the arguments or running the job becomes exit code 1.
        try {
            DiffTables diffTables = new DiffTables();
            // The converted arguments are parsed first and then passed unchanged to
            // ToolRunner.run.
            diffTables.parseArgs(diffRangeArgs);
            Configuration diffTableConf = new Configuration();
            if (isSecureCluster) {
                // Matches the cache setting used for the checksum jobs on a secure cluster.
                diffTableConf.setBoolean("fs.maprfs.impl.disable.cache", true);
            }
            ret = ToolRunner.run(diffTableConf, diffTables, diffRangeArgs);
        } catch(Exception e) {
            ret = 1;
            e.printStackTrace();
        }
        if (ret != 0) {
            LOG.error("DiffTables job failed on this cluster.");
        }
        return ret;
    }

    /**
     * Do metadata check. Exits the process if the metadata is different,
     * otherwise returns the result code of the metadata comparison.
     */
    private int compareMeta(String[] args) throws Exception {
        // DiffTablesMeta receives the full original argument list. Exit code 1 means the metadata
        // differs and ends the process, 0 continues, and any other code is returned to run, which
        // then stops with it.
        int ret = ToolRunner.run(getConf(), new DiffTablesMeta(true), args);
        if (ret == 1) {
            System.out.println("ERROR: Metadata is different.");
            System.out.println("To skip metadata comparison, use the option -cmpmeta false.");
            System.exit(ret);
        } else if (ret == 0) {
            System.out.println("DiffTablesMeta completed. Metadata of the two tables is same.");
        }
        return ret;
    }

    /**
     * Entry point for command line run.
     */
    public static void main(String[] args) throws Exception {
        Configuration conf = new Configuration();
        int ret = 0;
        try {
            // Exceptions thrown from run become exit code 1. outputFileLocation is printed then
            // only if run got far enough to set it, which points the user at any partial output.
            ret = ToolRunner.run(conf, new DiffTablesWithCrc(), args);
        } catch (Exception e) {
            ret = 1;
            e.printStackTrace();
            if (outputFileLocation !=  null) {
                System.err.println(outputFileLocation);
            }
        }
        // The exit status is run's return code, or 1 after an exception.
        System.exit(ret);
    }
}
