/*
 * Turns sequence files of encoded key/document pairs, such as those Export writes, into text
 * lines. main fills the static fields through parseArgs before ToolRunner runs, and run checks the
 * input and output directories. It then either hands the work to FormatResultNonMR with a thread
 * count or runs a map-only job with FormatConverterMapper. On both paths,
 * FormatResultNonMR.printDiffRow builds the line for each record from the raw key bytes and the
 * decoded document.
 */
package com.galvitor.db.mapreduce.tools;

import com.galvitor.db.mapreduce.DBDocumentSerialization;
import com.galvitor.db.mapreduce.impl.ByteBufWritableComparable;
import com.galvitor.db.mapreduce.tools.impl.FormatResultNonMR;
import com.galvitor.db.rowcol.DBDocumentImpl;
import com.galvitor.db.rowcol.SequenceFileRowColCodec;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.SequenceFileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FormatResult extends Configured implements Tool {
    private static final Logger LOG = LoggerFactory.getLogger(FormatResult.class);
    final private static String NAME = "FormatResult";
    /**
     * The thread-pool path is the default; numThreads of 0 means unset and is replaced by
     * defaultThreads in parseArgs.
     */
    static boolean mapreduce = false;
    static int numThreads = 0;
    static int  defaultThreads = 16;
    static Path inDir;
    static Path outDir;
    static boolean exitOnFirstDiff=false;

    public static class FormatConverterMapper
            extends Mapper<ByteBufWritableComparable, ByteBufWritableComparable, NullWritable, Text> {
        public void map(ByteBufWritableComparable key, ByteBufWritableComparable value, Context context
        ) throws IOException, InterruptedException {
            // The value bytes are decoded with the codec Export used to encode them, and the
            // result is cast to DBDocumentImpl.
            DBDocumentImpl d = (DBDocumentImpl) SequenceFileRowColCodec.decode(value.getByteBuf());
            // A NullWritable key makes TextOutputFormat write only the text, one line per record.
            context.write(NullWritable.get(), new Text(FormatResultNonMR.printDiffRow(key.getByteBuf(), d)));
        }
    }


    public int runFormatResultMR() throws Exception {
        LOG.info("Running FMR Result MAP-Reduce version");
        Configuration conf = getConf();

        // Appends DBDocumentSerialization to the existing list rather than replacing it.
        conf.setStrings("io.serializations",
                new String[]{conf.get("io.serializations"),
                        DBDocumentSerialization.class.getName()});

        Job job = Job.getInstance(conf, "FormatResult");
        job.setJarByClass(FormatResult.class);
        job.setJobName("Convert Sequence File and Output as Text");

        // SequenceFileInputFormat reads every file in the input directory as one input.
        SequenceFileInputFormat.setInputPaths(job, inDir);
        FileOutputFormat.setOutputPath(job, outDir);

        job.setInputFormatClass(SequenceFileInputFormat.class);
        job.setMapperClass(FormatConverterMapper.class);
        job.setOutputKeyClass(NullWritable.class);
        job.setOutputValueClass(Text.class);

        // Produce an unsorted file
        job.setNumReduceTasks(0);
        job.setOutputFormatClass(TextOutputFormat.class);

        // Disabling speculative execution keeps duplicate attempts of a map task from running.
        job.setSpeculativeExecution(false);

        boolean isJobSuccessful = job.waitForCompletion(true);

        return isJobSuccessful ? 0 : 1;
    }

    /**
     * Relies on inDir and outDir already being set by parseArgs in main. Each failed check exits
     * with -1, which the process reports as status 255.
     */
    public int run(String[] args) throws Exception {
        Configuration conf = getConf();
        FileSystem fs = FileSystem.get(conf);

        if (!fs.exists(inDir)) {
            System.err.println("Input dir " + inDir + " doesn't exist");
            System.exit(-1);
        }

        if (!fs.isDirectory(inDir)) {
            System.err.println("Input path " + inDir + " is not a directory");
            System.exit(-1);
        }

        // Checked for both paths, so FormatResultNonMR never writes into an existing directory.
        if (fs.exists(outDir)) {
            System.err.println("Output dir " + outDir + " already exist");
            System.exit(-1);
        }

        if(mapreduce == false) {
            FormatResultNonMR d = new FormatResultNonMR(conf, inDir, outDir, numThreads);
            return d.runWithoutMapReduce();
        } else {
            return runFormatResultMR();
        }
    }

    /**
     * Runs on the raw arguments before ToolRunner, so a generic option such as -D reaches Usage as
     * an unknown flag. A flag with no following value throws ArrayIndexOutOfBoundsException out of
     * main.
     */
    private static void parseArgs(String[] args) throws Exception {
        for (int i = 0; i < args.length; i++) {
            if (args[i].equalsIgnoreCase("-h")) {
                Usage(null);
            } else if (args[i].equalsIgnoreCase("-indir")) {
                inDir = new Path(args[++i]);
            } else if (args[i].equalsIgnoreCase("-outdir")) {
                outDir = new Path(args[++i]);
            } else if (args[i].equalsIgnoreCase("-numthreads")) {
                i++;
                // Integer.parseInt throws NumberFormatException on a non-numeric value.
                numThreads= Integer.parseInt(args[i]);
            } else if (args[i].equalsIgnoreCase("-mapreduce")) {
                i++;
                mapreduce = Boolean.parseBoolean(args[i]);
            } else {
                Usage(null);
            }
        }

        if (inDir == null) {
            Usage("Missing -indir");
        }

        if (outDir == null) {
            Usage("Missing -outdir");
        }

        // Only a warning: the MapReduce path ignores numThreads.
        if(mapreduce && (numThreads != 0)) {
            LOG.warn("numThreads should not be specified with mapreduce=true.");
        }

        if(mapreduce == false) {
            // Without -numthreads the thread-pool path uses 16 threads.
            if(numThreads == 0) {
                numThreads = defaultThreads;
            }
        }
    }

    public static void Usage(final String errorMsg) {
        if (errorMsg != null && errorMsg.length() > 0) {
            System.err.println("ERROR: " + errorMsg);
        }

        System.err.println("Usage: FormatResult \n" +
                "-indir <dir path containing files with doucments>\n" +
                "-outdir <dir path where files with decoded documents will be created>\n" +
                "[-mapreduce <false/true> (default:false)]\n" +
                "[-numthreads <numThreads> (default:16) only valid if mapreduce = false]\n"
        );

        System.exit(1);
    }

    public static void main(String[] args) throws Exception {
        Configuration conf = new Configuration();

        parseArgs(args);

        int ret = 0;
        try {
            // The same arguments go through ToolRunner for generic options, but run ignores them
            // and uses the static fields.
            ret = ToolRunner.run(conf, new FormatResult(), args);
        } catch (Exception e) {
            ret = 1;
            e.printStackTrace();
        }

        System.exit(ret);
    }
}
