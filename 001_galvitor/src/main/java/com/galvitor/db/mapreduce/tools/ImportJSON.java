/*
 * Loads JSON documents from files into a database table, either with a Hadoop MapReduce job or
 * with a local thread pool that gives each input file its own task. run passes the remaining
 * command-line arguments to ParseArgs, which fills static option fields. It then creates the
 * destination table if it is absent and switches on bulk mode when the table is already marked for
 * bulk loading. In the job path, JSONFileInputFormat feeds documents to JsonTextImporter, whose
 * output goes to a table output format or to a bulk-load output format with a partitioner. In the
 * local path, each ImportJSONThread streams one file and either writes through a bulk-load record
 * writer or calls insertOrReplace on the table, reporting failure through the shared static
 * isSuccess.
 */
package com.galvitor.db.mapreduce.tools;

import com.galvitor.db.Admin;
import com.galvitor.db.impl.BaseJsonTable;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.impl.MapRDBTableImpl;
import com.galvitor.db.impl.TableDescriptorImpl;
import com.galvitor.db.mapreduce.BulkLoadOutputFormat;
import com.galvitor.db.mapreduce.BulkLoadRecordWriter;
import com.galvitor.db.mapreduce.DocumentSerialization;
import com.galvitor.db.mapreduce.MapRDBMapReduceUtil;
import com.galvitor.db.mapreduce.TableOutputFormat;
import com.galvitor.db.mapreduce.ValueSerialization;
import com.galvitor.db.mapreduce.impl.MapReduceUtilMethods;
import com.galvitor.db.rowcol.DBDocumentImpl;
import com.galvitor.db.rowcol.DBValueBuilderImpl;
import com.galvitor.db.rowcol.IdValueComparator;
import com.galvitor.db.rowcol.KeyValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.util.GenericOptionsParser;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.ojai.Document;
import org.ojai.DocumentStream;
import org.ojai.Value;
import org.ojai.json.Json;
import org.ojai.json.mapreduce.JSONFileInputFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Imports JSON documents into a MapR-DB table.
 *
 * `-bulkload` true writes the documents through a bulk load record writer, `-bulkload` false inserts them into the table.
 * `-mapreduce` true runs the import as a mapreduce job, `-mapreduce` false runs it on the same node using multiple threads.
 */
public class ImportJSON extends Configured implements Tool {
    private static final Logger LOG = LoggerFactory.getLogger(ImportJSON.class);

    private final static String NAME = "importJSON";
    /**
     * Configuration key that holds the destination table path; the job name at
     * createSubmittableJob is built from this key string itself, not from the path.
     */
    public final static String TABLE_NAME = "import.table.name";
    /**
     * Set by createSubmittableJob to 0 for direct table writes, or to the count returned by the
     * partitioner setup for bulk loads.
     */
    private static int NUM_REDUCE_TASKS;

    /**
     * Both are set by ParseArgs and required by it; srcPath may be a glob pattern or a directory.
     */
    private static String srcPath, dstPath;

    /**
     * Comes from -bulkload, and run forces it to true when the destination table is already in
     * bulk-load mode.
     */
    private static boolean bulkLoad = false;

    private static boolean mapreduce = true;

    /**
     * Size of the local-mode pool; no command-line option changes it.
     */
    private static int numThreads = 16;

    private static String columnSpec = null;

    /**
     * Field path given by -idfield whose value becomes the row key; null means the document's own
     * id is used.
     */
    private static String keyField = null;

    /**
     * Local-mode result: run_NonMR sets it true only when it finds files, any worker failure sets
     * it false, and run maps it to exit code 0 or 1.
     */
    private static boolean isSuccess = false;

    /**
     * Inner, non-static class, so workers can call the enclosing tool's getConf; each instance
     * carries one file and the configuration to open it with.
     */
    abstract class BaseImportJSONThread implements Runnable {
        protected Path filePath;
        protected int myid;
        protected Configuration config;

        protected BaseImportJSONThread(int id, Path filePath, Configuration config) {
            this.myid = id;
            this.filePath = filePath;
            this.config = config;
        }

    }

    class ImportJSONThread extends BaseImportJSONThread {
        ImportJSONThread(int i, Path t, Configuration config) {
            super(i, t, config);
        }

        /**
         * Streams the file's JSON documents one at a time; the finally block closes the input
         * stream on every exit path, including the early return in bulk mode.
         */
        public void run() {
            FSDataInputStream inputStream = null;
            MapRDBTableImpl tab = null;
            try {
                FileSystem fs = filePath.getFileSystem(config);
                inputStream = fs.open(filePath);
                DocumentStream documentStream = Json.newDocumentStream(inputStream);
                Iterator<Document> iter = documentStream.iterator();

                Value keySpecifiedInDoc = null;
                RecordWriter<Value, Document> writer = null;

                if(bulkLoad) {
                    // The writer targets the destination table path; closing it with a null task
                    // context ends this file's bulk write.
                    writer = new BulkLoadRecordWriter(getConf(), new Path(dstPath));

                    importBulkload(iter, writer);
                    writer.close(null);
                    return;
                } else {
                    tab = (MapRDBTableImpl) MapRDBImpl.getTable(this.config, new Path(dstPath));
                    // Sets the PRESERVE_TIMESTAMP private option on the table before any document
                    // is written.
                    tab.setPrivateOption(BaseJsonTable.TablePrivateOption.PRESERVE_TIMESTAMP, true);

                    int recordCount = 0;
                    while (iter.hasNext()) {
                        Document docValue = iter.next();
                        // insertOrReplace overwrites any existing row with the same key, so when
                        // two documents share key "a", the one written later is kept.
                        if (keyField != null) {
                            keySpecifiedInDoc = docValue.getValue(keyField);
                            tab.insertOrReplace(keySpecifiedInDoc, docValue);
                       } else {
                           // key is extracted from documentValue itself
                            tab.insertOrReplace(docValue);
                        }

                        recordCount++;
                    }

                    LOG.debug("recordCount "+Integer.toString(recordCount));

                    // flush sends buffered writes before close, and clearing tab keeps the finally
                    // block from closing the table a second time.
                    tab.flush();
                    tab.close();
                    tab = null;
                }

            } catch (Exception io) {
                // Any exception stops the rest of this file; documents already written stay in the
                // table and isSuccess turns false.
                LOG.error("importJSON encountered an exception: "+io.getMessage());
                io.printStackTrace();
                isSuccess = false;
                return;
            } finally {
                if (tab != null) {
                    try {
                        tab.close();
                    } catch (Exception e) {
                        LOG.error("importJSON failed to close table: "+e.getMessage());
                    }
                }
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        LOG.error("importJSON failed to close input: "+e.getMessage());
                    }
                }
            }
        }

        /**
         * Unlike insert mode, a failed write here is logged and marks failure, but the loop goes
         * on with the next document; the key is the keyField value, or the "_id" field when no
         * keyField is set.
         */
        void importBulkload(Iterator<Document> iter, RecordWriter writer) {
            while (iter.hasNext()) {
                Document docValue = iter.next();

                Value key = null;
                if (keyField != null) {
                    key = docValue.getValue(keyField);
                } else {
                    key = docValue.getValue("_id");
                }

                try {
                    writer.write(key, docValue);
                } catch (Exception io) {
                    LOG.error("importJSON encountered an exception in bulkload mode: "+io.getMessage());
                    io.printStackTrace();
                    isSuccess = false;
                }
            }

        }
    }

    /**
     * Map-only step of the job: it turns each input document into a (key, document) pair for the
     * configured output format.
     */
    public static class JsonTextImporter
            extends Mapper<LongWritable, Document, Value, Document> {
        public static int counter = 0;

        public void map(LongWritable key, Document record, Context context)
                throws IOException, InterruptedException {
            Configuration conf = context.getConfiguration();
            // idField is copied from keyField by createSubmittableJob; when import.path is set,
            // the value at that path replaces the whole record and must itself be a document for
            // the cast to hold.
            String idField = conf.get("idField");
            String fieldPath = conf.get("import.path");

            Document rec;
            if (fieldPath != null) {
                rec = (Document) record.getValue(fieldPath);
            } else {
                rec = record;
            }

            // Rebuilds the record through KeyValueBuilder.initFrom and casts the result back to
            // Document before the key is read from it.
            rec = (Document) DBValueBuilderImpl.KeyValueBuilder.initFrom(rec);

            Value docKey;
            if (idField == null) {
                docKey = rec.getId();
            } else {
                docKey = rec.getValue(idField);
            }
            context.write(docKey, rec);
        }
    }

    /**
     * Sets up the actual job.
     *
     * @param conf The current configuration.
     * @param args The command line parameters.
     * @return The newly created job.
     * @throws IOException When setting up the job fails.
     */
    public static Job createSubmittableJob(Configuration conf, String[] args)
            throws IOException, ClassNotFoundException, InterruptedException {
        Path inputDir = new Path(srcPath);

        Job job = Job.getInstance(conf, NAME + "_" + TABLE_NAME);
        job.setJarByClass(ImportJSON.class);

        JSONFileInputFormat.setInputPaths(job, new Path[]{inputDir});
        job.setInputFormatClass(JSONFileInputFormat.class);

        Configuration config = job.getConfiguration();
        // Appends the Document and Value serializations to the existing io.serializations list, so
        // the framework can serialize map output of those types.
        config.setStrings(
                "io.serializations", new String[]{
                        config.get("io.serializations"),
                        DocumentSerialization.class.getName(),
                        ValueSerialization.class.getName()
                });
        config.set(TABLE_NAME, dstPath);

        job.setMapperClass(JsonTextImporter.class);
        job.setOutputKeyClass(KeyValue.class);
        // Map output keys are sorted with IdValueComparator, so each reducer receives its keys in
        // that comparator's order.
        job.setSortComparatorClass(IdValueComparator.class);
        job.setOutputValueClass(DBDocumentImpl.class);

        // Speculative execution is off, so a second attempt of the same task does not write the
        // same rows again.
        job.setSpeculativeExecution(false);

        if (keyField != null) {
            config.set("idField", keyField);
        }

        // Without bulk load the job is map-only and writes straight to the table; with bulk load
        // the partitioner setup fixes how many reducers run.
        if (!bulkLoad) {
            job.setOutputFormatClass(TableOutputFormat.class);
            config.set("maprdb.mapred.outputtable", dstPath);
            NUM_REDUCE_TASKS = 0; // No reducer is needed
        } else {
            job.setOutputFormatClass(BulkLoadOutputFormat.class);
            config.set("MapRDBImpl.mapreduce.bulkloadrecordwriter.outputTable", dstPath);
            NUM_REDUCE_TASKS = MapRDBMapReduceUtil.configurePartitioner(job, dstPath);
        }
        job.setNumReduceTasks(NUM_REDUCE_TASKS);

        return job;
    }

    /**
     * A new table's bulk-load flag follows the bulkLoad option as parsed, before run looks at the
     * table's descriptor.
     */
    private void createTable(Admin maprAdmin, String path){
        TableDescriptorImpl tableDesc = new TableDescriptorImpl();
        tableDesc.setPath(path);
        tableDesc.setBulkLoad(bulkLoad);
        maprAdmin.createTable(tableDesc);
    }

    /**
     * Prints the message and usage text, then exits the JVM with status 1, so no caller continues
     * past invalid arguments.
     */
    private static void Usage(final String errorMsg) {
        if (errorMsg != null && errorMsg.length() > 0) {
            System.err.println("ERROR: " + errorMsg);
        }
        System.err.println(
                "Usage: importJSON [options] -src <Input text file/directory path> -dst <MapR-DB Destination table path>\n"
                        + "Options:\n"
                        + "[-idfield <Name of ID field in JSON Data>]\n"
                        + "[-bulkload <true|false>, default is false]\n"
                        + "[-mapreduce <true|false>, default is true]\n"
                        + "(Can not use bulkload mode with mapreduce = false)\n"
                        + "(If no ID field is specified, an ID field is expected to be present in the JSON Record)\n");
        System.exit(1);
    }

    private static void ParseArgs(String[] args) throws Exception {
        // The options are static: start each run from their defaults.
        srcPath = dstPath = columnSpec = keyField = null;
        bulkLoad = false;
        mapreduce = true;
        for (int i = 0; i < args.length; i++) {
            // Every option takes a value, so a flag in the last position is an error: for "-src a
            // -dst", index 2 is last and Usage exits.
            if (i == (args.length - 1)) {
                Usage("PARSE ARGS: " + args[i]);
            } else if (args[i].equalsIgnoreCase("-src")) {
                srcPath = args[++i];
            } else if (args[i].equalsIgnoreCase("-dst")) {
                dstPath = args[++i];
            } else if (args[i].equalsIgnoreCase("-bulkload")) {
                // Boolean.valueOf yields true only for "true" in any letter case; any other value,
                // a misspelling included, means false.
                bulkLoad = Boolean.valueOf(args[++i]);
            } else if (args[i].equalsIgnoreCase("-mapreduce")) {
                mapreduce = Boolean.valueOf(args[++i]);
            } else if (args[i].equalsIgnoreCase("-columns")) {
                columnSpec = args[++i];
            } else if (args[i].equalsIgnoreCase("-idfield")) {
                keyField = args[++i];
            } else {
                // ERROR, unknow options
                Usage("PARSE ARGS: " + args[i]);
            }
        }

        // The checks run in order: the mode combination, then both paths, then the table's
        // bulk-load status, which is reached only when dstPath is known.
        if (!mapreduce && bulkLoad) {
            Usage("Bulkload mode in non M/R require data in file to be sorted");
        }
        if (srcPath == null || dstPath == null) {
            Usage("missing -src or -dst.");
        }

        if (!MapReduceUtilMethods.checkBulkloadStatus(bulkLoad, dstPath)) {
            Usage("Table " + dstPath + " is in bulkload mode and can't work with bulkload = false option.");
        }
    }

    /**
     * Expands the source glob, opens directories one level deep, and runs one import task per
     * file.
     */
    private void run_NonMR() throws Exception {
        Configuration config = getConf();
        Path inputPath = new Path(srcPath);
        FileSystem fs = inputPath.getFileSystem(config);
        FileStatus[] status = fs.globStatus(inputPath);
        // globStatus returns null for a non-glob path that does not exist, while a glob with no
        // match gives an empty array, which leaves isSuccess false further down.
        if (status == null) {
            System.err.println("Given path "+srcPath+" does not exist. No data to copy.");
            isSuccess = false;
            return;
        }

        List<Path> filesToBeProcessed = new ArrayList<Path>();
        for (FileStatus f : status) {
            if(f.isDirectory()) {
                FileStatus[] statuses = fs.listStatus(f.getPath());
                for(FileStatus s: statuses) {
                    // Subdirectories are skipped, as are names starting with "_", such as the
                    // _SUCCESS marker a Hadoop job writes.
                    if(!s.isDirectory() && !s.getPath().getName().startsWith("_"))
                        filesToBeProcessed.add(s.getPath());
                }
            } else {
                filesToBeProcessed.add(f.getPath());
            }
        }
        System.currentTimeMillis();
        isSuccess = !filesToBeProcessed.isEmpty();

        // Tasks beyond the pool size wait in the queue: with 40 files, 16 run at once and the
        // other 24 start as threads free up.
        ExecutorService executor = Executors.newFixedThreadPool(numThreads);

        for(int i = 0; i < filesToBeProcessed.size(); i++) {
            executor.execute(new ImportJSONThread(i, filesToBeProcessed.get(i), config));
        }
        // After shutdown the loop ends only when every queued task has finished, so run reads
        // isSuccess after all workers have reported.
        executor.shutdown();

        while (!executor.isTerminated()) {
            // do nothing
        }
    }

    public int run(String[] args) throws Exception {
        // GenericOptionsParser applies generic Hadoop options such as -D to the configuration and
        // leaves only this tool's own arguments.
        String[] otherArgs = new GenericOptionsParser(getConf(), args).getRemainingArgs();
        if (otherArgs.length < 2) {
            Usage("Wrong number of arguments: " + otherArgs.length);
            System.exit(-1);
        }
        ParseArgs(otherArgs);

        // create table if it does not exist yet
        Admin maprAdmin = MapRDBImpl.newAdmin();
        if(!maprAdmin.tableExists(dstPath)){
            createTable(maprAdmin, dstPath);
        }
        TableDescriptorImpl descriptor = (TableDescriptorImpl)maprAdmin.getTableDescriptor(dstPath);
        boolean destTableBulkload = descriptor.isBulkLoad();
        // An existing bulk-load table forces bulk mode even when -bulkload false was given.
        if(!bulkLoad && destTableBulkload) {
            bulkLoad = true;
        }

        if(!mapreduce) {
            run_NonMR();
            // The local path returns here, before the step that clears the table's bulk-load flag
            // below.
            return isSuccess ? 0 : 1;
        }
        Job job = createSubmittableJob(getConf(), otherArgs);
        job.waitForCompletion(true);

        // The descriptor was read before the job ran, so the flag is cleared whenever the table
        // was in bulk-load mode at that point.
        if(descriptor.isBulkLoad()) {
            descriptor.setBulkLoad(false);
            maprAdmin.alterTable(descriptor);
        }


        // Exits with 0 when the job reports success and 1 otherwise, so the return statement after
        // it is not reached.
        System.exit(job.waitForCompletion(true) ? 0 : 1);
        return 0;
    }

    /**
     * ToolRunner passes the configuration to the tool before calling run, and any exception
     * becomes exit status 1.
     */
    public static void main(String[] args) throws Exception {
        int ret = 0;
        try {
            ret = ToolRunner.run(new Configuration(), new ImportJSON(), args);
        }
        catch (Exception e) {
            ret = 1;
            e.printStackTrace();
        }
        System.exit(ret);
    }
}
