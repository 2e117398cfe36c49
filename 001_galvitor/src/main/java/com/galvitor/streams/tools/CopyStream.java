/*
 * Checks the source and destination stream paths given on the command line, then hands the copy to
 * CopyTable through ToolRunner. run first lets GenericOptionsParser remove generic Hadoop options
 * and scans the rest for -src, -dst, -mapreduce and -numthreads. It then uses MapRFileSystem to
 * require that the source is a stream and that the destination, if it exists, is one too. Finally
 * it appends default -mapreduce and -bulkload flags to the original arguments and runs CopyTable
 * with the same configuration.
 */
package com.galvitor.streams.tools;

import com.galvitor.db.mapreduce.tools.CopyTable;
import com.galvitor.fs.MapRFileSystem;

import java.util.Arrays;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.util.GenericOptionsParser;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * MapR Streams tool to copy a source stream to another destination stream
 * Usage: CopyStream [-numthreads #threads] [-mapreduce true|false]
 *                   -src <source-stream> -dst <dest-stream>
 *        default -numthreads value is 16
 *        default -mapreduce value is false
 */
public class CopyStream extends Configured implements Tool {
  private static final Logger LOG = LoggerFactory.getLogger(CopyStream.class);
  private static final String NAME = "CopyStream";

  /**
   * Prints an optional error line and the usage text to stderr, then exits the JVM with status 1,
   * so no caller continues past it.
   */
  private void Usage(String errMsg) {
    if (errMsg != null) {
      System.err.println("ERROR: " + errMsg);
    }
    System.err.println("Usage: " + NAME + "\n"
            + "  -src <source stream path>\n" + "  -dst <destination stream path>\n"
            + "  [-mapreduce <true|false> (default: false)]\n"
            + "  [-numthreads <number of threads> (default: 16)\n");
    System.exit(1);
  }

  @Override
  public int run(String[] args) throws Exception {
    String cmdArgs[] = new GenericOptionsParser(getConf(), args).getRemainingArgs();

    String srcPath = null, dstPath = null;
    boolean mapreduceOptionPresent = false;
    // Each recognized flag takes the next element as its value by pre-incrementing i, and flag
    // names match without regard to case.
    for (int i = 0; i < cmdArgs.length; i++) {
      if (cmdArgs[i].equalsIgnoreCase("-src")) {
        srcPath = cmdArgs[++i];
      } else if (cmdArgs[i].equalsIgnoreCase("-dst")) {
        dstPath = cmdArgs[++i];
      } else if (cmdArgs[i].equalsIgnoreCase("-mapreduce")) {
        boolean mapreduceOption = Boolean.valueOf(cmdArgs[++i]);
        mapreduceOptionPresent = true;
      } else if (cmdArgs[i].equalsIgnoreCase("-numthreads")) {
        int numThreads = Integer.parseInt(cmdArgs[++i]);
      } else {
        Usage("Unknown option " + cmdArgs[i]);
      }
    }

    // Sanity checks
    if (srcPath == null || dstPath == null) {
      Usage("missing -src or -dst stream");
    }
    // The configured default filesystem is cast to MapRFileSystem because the isStream checks
    // below need it.
    MapRFileSystem mfs = (MapRFileSystem) FileSystem.get(getConf());

    if (!(mfs.isStream(new Path(srcPath)))) {
      Usage("src " + srcPath + " is not a stream");
    }
    Path dst = new Path(dstPath);
    // A destination that does not exist yet is accepted; only an existing path has to be a stream.
    if (mfs.exists(dst)) {
      if (!(mfs.isStream(dst))) {
        Usage("dst " + dstPath + " is not a stream");
      }
    }

    // Size is the original args plus two slots for "-mapreduce false" when that flag was absent,
    // plus two for "-bulkload false"; for example "-src a -dst b" gives 4 + 2 + 2 = 8.
    int numCopyTableArgs = args.length + (mapreduceOptionPresent ? 0 : 2) + 2;
    // Arrays.copyOf pads the extra slots with nulls, and the code below fills them; the original
    // args, not cmdArgs, are forwarded, so generic options and -numthreads reach CopyTable.
    String[] copyTableArgs = Arrays.copyOf(args, numCopyTableArgs);

    int argsIdx = args.length;
    if (!mapreduceOptionPresent) {
      copyTableArgs[argsIdx++] = "-mapreduce";
      copyTableArgs[argsIdx++] = "false";
    }
    copyTableArgs[argsIdx++] = "-bulkload";
    copyTableArgs[argsIdx++] = "false";
    // CopyTable's return code becomes this tool's result.
    return ToolRunner.run(getConf(), new CopyTable(), copyTableArgs);
  }

  public static void main(String[] args) throws Exception {
    int ret = 0;

    // Any exception from the run prints its stack trace and turns into exit status 1.
    try {
      ret = ToolRunner.run(new Configuration(), new CopyStream(), args);
    } catch (Exception e) {
      ret = 1;
      e.printStackTrace();
    }

    System.exit(ret);
  }
}
