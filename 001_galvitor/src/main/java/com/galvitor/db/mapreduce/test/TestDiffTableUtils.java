/*
 * Command-line driver for the segment key range helpers in DiffTableUtils. doCommandLine reads a
 * mode flag and its arguments into static fields, and run then dispatches on the mode. The modes
 * read and print a key range file, write one from a table, dump (write, read back and print it
 * next to the table's tablet ranges and ranges generated from the start keys), or split a table's
 * segment keys by tablet into files under a directory. main passes the result of run to
 * System.exit, giving 0 on success and 1 on bad arguments or any Exception.
 */
package com.galvitor.db.mapreduce.test;

import com.galvitor.db.Table;
import com.galvitor.db.TabletInfo;
import com.galvitor.db.impl.ConditionNode;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.impl.TabletInfoImpl;
import com.galvitor.db.mapreduce.impl.ByteBufWritableComparable;
import com.galvitor.db.mapreduce.impl.DiffTableUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class TestDiffTableUtils extends Configured implements Tool {

  /**
   * Chosen from the first argument; READ is the default, but doCommandLine sets it explicitly
   * whenever it returns true.
   */
  enum Operation {READ, WRITE, DUMP, SPLIT}

  /**
   * Filled by doCommandLine; which ones are set depends on the mode, e.g. READ sets only
   * segKeyRangeFileName and SPLIT uses segKeyRangeDirName instead of a file name.
   */
  static String tableName = null;
  static String segKeyRangeFileName = null;
  static String segKeyRangeDirName = null;

  static Operation operation = Operation.READ;

  private static final Log LOG = LogFactory.getLog(TestDiffTableUtils.class);

  /**
   * Only prints; it does not exit, so callers return false and run then returns 1.
   */
  private static void printUsage(String errorMsg) {
    if ((errorMsg != null) && (errorMsg.length() > 0)) {
      System.err.println("ERROR: "+errorMsg);
    }

    String usage =
      "This utility is used to read and write segment key ranges.\n" +
      "Usage:" +
      "To print this message:\n" +
      "   hadoop com.galvitor.db.mapreduce.test.TestDiffTableUtils [-h, --help]\n" +
      "To write the segment key range file for a table:\n" +
      "   hadoop com.galvitor.db.mapreduce.test.TestDiffTableUtils [-w, --write] tablename segkeyfilename\n" +
      "To read the segment key range from a file:\n" +
      "   hadoop com.galvitor.db.mapreduce.test.TestDiffTableUtils [-r, --read] segkeyfilename\n" +
      "To dump the segment key ranges (first write then read keyrange) from a table:\n" +
      "   hadoop com.galvitor.db.mapreduce.test.TestDiffTableUtils [-d, --dump] tablename segkeyfilename\n" +
      "To split the segment key ranges by tablet (each table's keys will be written to a seperate file ):\n" +
      "   hadoop com.galvitor.db.mapreduce.test.TestDiffTableUtils [-s, --split] tablename segkeyoutdir\n";

    System.err.println(usage);
  }

  /**
   * Only args[0] selects the mode; a short flag must match exactly while a long flag matches by
   * prefix, so "--writeall" counts as write. Each mode checks its argument count, e.g. -w needs 3
   * entries, and arguments beyond those are ignored.
   */
  private static boolean doCommandLine(String[] args) {
    // Process command-line args. TODO: Better cmd-line processing
    // (but hopefully something not as unwieldy as getopt).
    if (args.length < 1) {
      printUsage(null);
      return false;
    }
    try {
      String cmd = args[0];
      if (cmd.equals("-h") || cmd.startsWith("--h")) {
        printUsage(null);
        return false;
      } else if (cmd.equals("-w") || cmd.startsWith("--write")) {
        if (args.length < 3) {
          printUsage(null);
          return false;
        }
        operation = Operation.WRITE;
        tableName = args[1];
        segKeyRangeFileName = args[2];
        return true;
      } else if (cmd.equals("-r") || cmd.startsWith("--read")) {
        if (args.length < 2) {
          printUsage(null);
          return false;
        }
        operation = Operation.READ;
        segKeyRangeFileName = args[1];
        return true;
      } else if (cmd.equals("-d") || cmd.startsWith("--dump")) {
        if (args.length < 3) {
          printUsage(null);
          return false;
        }
        operation = Operation.DUMP;
        tableName = args[1];
        segKeyRangeFileName = args[2];
        return true;
      } else if (cmd.equals("-s") || cmd.startsWith("--split")) {
        if (args.length < 3) {
          printUsage(null);
          return false;
        }
        operation = Operation.SPLIT;
        tableName = args[1];
        segKeyRangeDirName = args[2];
        return true;
      } else {
        printUsage(null);
        return false;
      }
    } catch (Exception e) {
      e.printStackTrace();
      printUsage("Can't start because "+ e.getMessage());
      return false;
    }
  }

  /**
   * Each mode returns 0 once its DiffTableUtils calls finish; failed parsing or an Exception
   * yields 1.
   */
  public int run(String[] args) throws Exception {
    if (!doCommandLine(args)) {
      return 1;
    }
    Configuration conf = getConf();

    try {

      if (operation == Operation.READ) {
        LOG.info("Read segment key ranges from file"+segKeyRangeFileName.toString());
        List<ByteBufWritableComparable> startKeys = DiffTableUtils.readKeyRange(conf, segKeyRangeFileName);
        DiffTableUtils.printKeyRange(startKeys);
        return 0;
      } else if (operation == Operation.WRITE) {
        LOG.info("Write segment key ranges of table "+tableName+" to file "+segKeyRangeFileName.toString());
        DiffTableUtils.writeSegKeyRange(segKeyRangeFileName, tableName);
        return 0;
      } else if (operation == Operation.DUMP) {
        LOG.info("Get segment key ranges of table "+tableName+", outputfile is "+segKeyRangeFileName.toString());
        // The file is written first so the read below sees this table's current keys; the
        // read-back start keys, the live tablet ranges and the generated ranges are then printed
        // one after another for comparison.
        DiffTableUtils.writeSegKeyRange(segKeyRangeFileName, tableName);
        List<ByteBufWritableComparable> startKeys = DiffTableUtils.readKeyRange(conf, segKeyRangeFileName);
        System.out.println("\nStartKeys read back from file " + segKeyRangeFileName + " :\n");
        DiffTableUtils.printKeyRange(startKeys);

        System.out.println("\nStart End Keys from the table");
        Table table = MapRDBImpl.getTable(tableName);
        TabletInfo[] tabletInfos = table.getTabletInfos();
        ArrayList<ConditionNode.RowkeyRange> tabletRanges = new ArrayList<ConditionNode.RowkeyRange>(tabletInfos.length);
        for (TabletInfo tInfo : tabletInfos) {
          // The TabletInfoImpl cast gives each tablet's row key range; the table is closed before
          // the ranges are printed.
          tabletRanges.add(((TabletInfoImpl) tInfo).getRowKeyRange());
        }
        table.close();
        DiffTableUtils.printKeyRanges(tabletRanges);

        System.out.println("\nStart End Keys generated from start keys");
        List<ConditionNode.RowkeyRange> gensekeys = DiffTableUtils.GenStartEndKeys(startKeys);
        DiffTableUtils.printKeyRanges(gensekeys);
        return 0;
      } else if (operation == Operation.SPLIT) {
        LOG.info("segKeyRangeDirName = ("+segKeyRangeDirName+")");
        // Both key files are written into the directory first because the split call below is
        // given these same derived paths.
        DiffTableUtils.writeSegKeyRange(segKeyRangeDirName + "/" + DiffTableUtils.getSegKeyFileName(tableName), tableName);
        DiffTableUtils.writeTabletKeyRange(segKeyRangeDirName + "/" + DiffTableUtils.getTabletKeyFileName(tableName), tableName);

        DiffTableUtils.splitSubRegionKeysbyRegionKeys(
          segKeyRangeDirName + "/" + DiffTableUtils.getTabletKeyFileName(tableName),
          segKeyRangeDirName + "/" + DiffTableUtils.getSegKeyFileName(tableName),
          segKeyRangeDirName + "/" + DiffTableUtils.getReSplitedTabletKeyFileName(tableName),
          segKeyRangeDirName + "/" + DiffTableUtils.getSegKeyDirName(tableName));
        return 0;
      } else {
        System.err.println("Operation is not Recognized.");
      }
    } catch (Exception e)
    {
      e.printStackTrace();
      return 1;
    }
    return 1;
  }

  /**
   * Exits with the result of run, or 1 if an Exception escapes ToolRunner.
   */
  public static void main(String[] args) {
    int ret = 0;
    try
    {
      ret = ToolRunner.run(new Configuration(), new TestDiffTableUtils(), args);
    }
    catch (Exception e)
    {
      ret = 1;
      e.printStackTrace();
    }
    System.exit(ret);
  }
}
