/*
 * Copies a JSON table into sequence files of encoded id/document pairs, either through a map-only
 * Hadoop job or through a local thread pool with one task per tablet. run parses arguments into
 * the static option fields through ParseArgs, which ends the process through Usage on bad input.
 * It then either builds a job from TableInputFormat and the Exporter mapper, or calls run_NonMR,
 * which fans ExporterThread tasks out over the tablets. Both paths encode keys with IdCodec and
 * values with SequenceFileRowColCodec, so they write the same key/value layout.
 */
package com.galvitor.db.mapreduce.tools;

import com.galvitor.db.Table;
import com.galvitor.db.TabletInfo;
import com.galvitor.db.impl.BaseJsonTable;
import com.galvitor.db.impl.IdCodec;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.impl.MapRDBTableImpl;
import com.galvitor.db.mapreduce.TableInputFormat;
import com.galvitor.db.mapreduce.impl.ByteBufWritableComparable;
import com.galvitor.db.mapreduce.impl.DocEmptySerialization;
import com.galvitor.db.mapreduce.impl.MapReduceUtilMethods;
import com.galvitor.db.rowcol.SequenceFileRowColCodec;
import com.galvitor.fs.MapRFileSystem;

import java.io.IOException;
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
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.mapred.FileAlreadyExistsException;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.SequenceFileOutputFormat;
import org.apache.hadoop.util.GenericOptionsParser;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.ojai.Document;
import org.ojai.DocumentStream;
import org.ojai.Value;
import org.ojai.store.QueryCondition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Export extends Configured implements Tool {
    private static final Logger LOG = LoggerFactory.getLogger(Export.class);
    final private static String NAME = "exporttable";
    /**
     * Only tableName, destPath, mapreduce and columnSpec are set from the command line; the other
     * options keep these initial values, so numThreads is 16 and readAllCfs is false.
     */
    private static boolean mapreduce = true;
    private static String tableName = null;
    private static String destPath = null;
    private static boolean preserveTimestamps = true;
    private static boolean getDeletes = true;
    private static boolean readAllCfs = false;
    private static int numThreads = 16;
    private static String columnSpec = null;
    private static String fileNamePrefix = "part";

    /**
     * Exports one tablet into its own file and returns 0 on success or 1 on any failure, so
     * run_NonMR can add the results up into a failure count.
     */
    class ExporterThread implements Callable<Integer> {
        protected TabletInfo tabletInfo;
        protected int myid;
        protected Configuration config;

        ExporterThread(int id, TabletInfo t, Configuration config) {
            tabletInfo = t;
            myid = id;
            this.config = config;
        }

        @Override
        public Integer call() {
            // Passed to find as the query condition, so this task scans only the rows belonging to
            // its TabletInfo.
            QueryCondition c = tabletInfo.getCondition();

            MapRDBTableImpl srcTable = null;
            DocumentStream rs = null;
            SequenceFile.Writer writer = null;
            try {
                // Each task opens its own table handle from the shared configuration and closes it
                // in the finally block.
                srcTable = (MapRDBTableImpl)MapRDBImpl.getTable(config, new Path(tableName));

                if (columnSpec != null) {
                    // The READ_ALL_CFS option is only applied when columns are projected; without
                    // -columns the whole document is read.
                    srcTable.setPrivateOption(BaseJsonTable.TablePrivateOption.READ_ALL_CFS, readAllCfs);
                    rs = srcTable.find(c, MapReduceUtilMethods.getFieldPaths(columnSpec));
                } else {
                    rs = srcTable.find(c);
                }

                Iterator<Document> iterator = rs.iterator();

                // Guarantees a separator between directory and file name: a destination of /out
                // with id 3 gives /out/part3.
                if (!destPath.endsWith("/")) destPath = destPath + "/";
                Path outputPath = new Path(destPath + fileNamePrefix + Integer.toString(myid));

                FileSystem fs = MapRFileSystem.get(config);
                // The key and value classes match the output classes of the MapReduce job, so
                // files from either path are read the same way.
                writer = SequenceFile.createWriter(fs, config, outputPath,
                        ByteBufWritableComparable.class, ByteBufWritableComparable.class);

                ByteBufWritableComparable key = null;
                ByteBufWritableComparable value = null;
                while (iterator.hasNext()) {
                    Document doc = iterator.next();
                    // Same encoding as Exporter.map: the id goes through IdCodec and the whole
                    // document through SequenceFileRowColCodec.
                    key = new ByteBufWritableComparable(IdCodec.encode(doc.getId()));
                    value = new ByteBufWritableComparable(SequenceFileRowColCodec.encode(doc));
                    writer.append(key, value);
                }
            } catch (Exception e) {
                // The exception is logged and turned into a return value of 1 instead of being
                // thrown, so Future.get in run_NonMR yields a count rather than an
                // ExecutionException.
                LOG.error(NAME + " encountered an exception: " + e.getMessage());
                e.printStackTrace();
                return 1;
            } finally {
                // Resources close in reverse order of opening; an error while closing also makes
                // the task return 1, even when every document was written.
                try {
                    if (writer != null) writer.close();
                    if (rs != null) rs.close();
                    if (srcTable != null) srcTable.close();
                } catch (Exception e) {
                    LOG.error(NAME + " encountered an exception: " + e.getMessage());
                    e.printStackTrace();
                    return 1;
                }
            }

            return 0;
        }
    }

    /**
     * Mapper that just writes out Docs.
     */
    static public class Exporter extends
            Mapper<Value, Document, ByteBufWritableComparable, ByteBufWritableComparable> {
        /**
         * @param key  The row key.
         * @param value   The document for this row.
         * @param context The task context.
         * @throws IOException When writing the output fails.
         * @throws InterruptedException When the job is aborted.
         */
        public void map(Value key, Document value,
                        Context context) throws IOException, InterruptedException {
            // Each map call emits one pair per input row, using the same codecs as ExporterThread.
            ByteBufWritableComparable serializedDoc = new ByteBufWritableComparable(SequenceFileRowColCodec.encode(value));
            ByteBufWritableComparable serializedKey = new ByteBufWritableComparable(IdCodec.encode(key));

            context.write(serializedKey, serializedDoc);
        }
    }


    /**
     * Sets up the actual job.
     */
    private static Job createSubmittableJob(Configuration conf)
            throws IOException {

        // These keys carry the options to TableInputFormat and the table implementation; the field
        // paths and READ_ALL_CFS flag are only set when -columns was given.
        conf.set("maprdb.mapreduce.inputtable", tableName);
        if (columnSpec != null) {
            conf.set("maprdb.mapreduce.fieldpath", columnSpec);
            conf.setBoolean("maprdb.read.all.cfs", readAllCfs);
        }
        conf.setBoolean("maprdb.table.impl.preserve_timestamps", preserveTimestamps);
        conf.setBoolean("maprdb.table.impl.decompress", false);
        conf.setBoolean("maprdb.table.impl.get_deletes", getDeletes);

        Path path = new Path(destPath);
        // The Job copies conf when it is built, so settings made after this line must go to
        // job.getConfiguration(), as the serialization list below does.
        Job job = new Job(conf, NAME + "_" + tableName);
        job.setJarByClass(Export.class);
        Configuration config = job.getConfiguration();
        // Appends DocEmptySerialization to the existing serialization list rather than replacing
        // it.
        config.setStrings("io.serializations",
                new String[]{conf.get("io.serializations"),
                        DocEmptySerialization.class.getName()});

        // No reducers. Mappers write straight to sequence files.
        job.setMapperClass(Exporter.class);
        job.setInputFormatClass(TableInputFormat.class);
        MapReduceUtilMethods.setStartStopRow(config);
        // Disabling speculative execution stops a second attempt of a map task from scanning the
        // same table range at the same time.
        job.setSpeculativeExecution(false);
        // With zero reducers, each mapper's output goes straight through SequenceFileOutputFormat,
        // one file per split, unsorted across files.
        job.setNumReduceTasks(0);
        job.setOutputFormatClass(SequenceFileOutputFormat.class);
        job.setOutputKeyClass(ByteBufWritableComparable.class);
        job.setOutputValueClass(ByteBufWritableComparable.class);

        // FileOutputFormat rejects the job at submission if this directory already exists.
        FileOutputFormat.setOutputPath(job, path);

        return job;
    }

    private void ParseArgs(String[] args) throws Exception {
        // The options are static: start each run from their defaults.
        tableName = destPath = columnSpec = null;
        mapreduce = true;
        try {
            // Each flag consumes the following argument via ++i; a flag given as the last argument
            // throws ArrayIndexOutOfBoundsException, which is caught below.
            for (int i = 0; i < args.length; i++) {
                if (args[i].equalsIgnoreCase("-src")) {
                    tableName = args[++i];
                } else if (args[i].equalsIgnoreCase("-dst")) {
                    destPath = args[++i];
                } else if (args[i].equalsIgnoreCase("-mapreduce")) {
                    // Boolean.valueOf returns true only for "true" in any case, so any other value
                    // selects the thread-pool path.
                    mapreduce = Boolean.valueOf(args[++i]);
                } else if (args[i].equalsIgnoreCase("-columns")) {
                    columnSpec = args[++i];
                } else {
                    System.err.println("Invalid argument: " + args[i]);
                    // Usage calls System.exit, so parsing never continues past an invalid
                    // argument.
                    Usage(null);
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            System.err.println("Invalid command line arguments.");
            Usage(null);
        }

        if (tableName == null || destPath == null) {
            Usage("missing -src or -dst.");
        }

        Configuration conf = new Configuration();
        // A fresh Configuration is used here, not getConf(), and the cast requires the default
        // file system to be a MapRFileSystem.
        MapRFileSystem mfs = (MapRFileSystem) FileSystem.get(conf);

        Path tablePath = new Path(tableName);
        if (!mfs.exists(tablePath)) {
            Usage(tablePath + " does not exist");
        }

        if (!mfs.isJsonTable(tablePath)) {
            Usage(tablePath + " is not a JSON table. This tool only supports JSON tables");
        }
    }

    /**
     * Prints the optional error and the usage text, then exits with status 1; callers depend on it
     * never returning.
     */
    private void Usage(String errorMsg) {
        if (errorMsg != null && errorMsg.length() > 0) {
            System.err.println("ERROR: " + errorMsg);
        }
        System.err.println("Usage: " + NAME + " [options] " +
                "-src <Input table name> -dst <dest directory>\n" +
                "[-columns <JSON Fieldpaths specified as \"path1,...,pathN\">]" +
                "[-mapreduce : <true|false> (default: true)]");
        System.exit(1);
    }

    /**
     * Main entry point.
     *
     * @param args The command line parameters.
     * @throws Exception When running the job fails.
     */
    public static void main(String[] args) throws Exception {
        int ret = 0;
        try {
            // ToolRunner moves generic Hadoop options into the Configuration before calling run.
            ret = ToolRunner.run(new Configuration(), new Export(), args);
        } catch (Exception e) {
            ret = 1;
            e.printStackTrace();
        }
        System.exit(ret);
    }

    /**
     * Rejects an existing destination, sets the table options on getConf(), lists the tablets,
     * then runs one ExporterThread per tablet on a pool of numThreads. Returns 0 only if every
     * task returned 0.
     */
    private int run_NonMR(String[] args) throws Exception {
        Configuration config = getConf();
        Path dirPath = new Path(destPath);

        if (dirPath.getFileSystem(config).exists(dirPath)) {
            throw
                    new FileAlreadyExistsException("Output directory " + dirPath + " already exists");
        }

        dirPath = dirPath.getFileSystem(config).makeQualified(dirPath);

        config.setBoolean("maprdb.table.impl.preserve_timestamps", preserveTimestamps);
        config.setBoolean("maprdb.table.impl.decompress", false);
        config.setBoolean("maprdb.table.impl.get_deletes", getDeletes);

        Table srcTable = MapRDBImpl.getTable(tableName);

        TabletInfo[] tabletInfos = srcTable.getTabletInfos();
        // The handle is only needed for the tablet list; each task opens its own.
        srcTable.close();

        int numSplits = tabletInfos.length;

        long startTime = System.currentTimeMillis();
        ExecutorService executor = Executors.newFixedThreadPool(numThreads);
        List<Future> futures = new ArrayList<>();

        for (int i = 0; i < numSplits; ++i) {
            Future f = executor.submit(new ExporterThread(i, tabletInfos[i], config));
            futures.add(f);
        }

        int numFailures = 0;
        for (Future f : futures) {
            // get blocks in submission order, and each result is 0 or 1, so the sum counts failed
            // tablets: 3 failures out of 10 tablets give 3 and a return value of 1.
            numFailures += (Integer) f.get();
        }

        executor.shutdown();

        // wait for all threads to exit
        while (!executor.isTerminated()) {
        }

        if (numFailures == 0) {
            doCleanup();
        }
        return ((numFailures == 0) ? 0 : 1);
    }


    private static void doCleanup() {
    }

    /* @inheritDoc */
    public int run(String[] args) throws Exception {
        Configuration conf = getConf();
        // GenericOptionsParser strips options such as -D into conf, so ParseArgs sees only the
        // tool's own flags.
        String[] otherArgs = new GenericOptionsParser(conf, args).getRemainingArgs();

        ParseArgs(otherArgs);

        if (!mapreduce)
            return run_NonMR(otherArgs);

        Job job = createSubmittableJob(conf);
        // waitForCompletion(true) blocks until the job ends and prints its progress; a failed job
        // maps to 1.
        int retval = (job.waitForCompletion(true) ? 0 : 1);

        return retval;
    }
}
