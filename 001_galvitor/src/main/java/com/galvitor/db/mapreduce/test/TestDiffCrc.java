/*
 * Runs an end-to-end check of the CRC table diff tool against two live tables. The run method
 * creates a source and a destination table with different split points, fills only the source,
 * copies it to the destination with CopyTable, and diffs them, expecting no output. It then writes
 * deliberate mismatches into either table, diffs again, decodes the results and imports each
 * side's operations back into its table, then diffs a third time, expecting no output. CopyTable
 * and DiffTablesWithCrc run as separate hadoop processes and Import runs in-process. The paths and
 * tables sit in static fields that doCommandLine and setuptable fill before the other steps use
 * them.
 */
package com.galvitor.db.mapreduce.test;

import com.galvitor.db.TableDescriptor;
import com.galvitor.db.impl.AdminImpl;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.impl.MapRDBTableImpl;
import com.galvitor.db.mapreduce.tools.Import;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Assert;
import org.ojai.Document;
import org.ojai.types.ODate;

// To run this test case. Use the following command
// hadoop com.galvitor.db.mapreduce.test.TestDiffCrc
//          -src /tmp/testtable-TestDiffTablesWithCrcSrc
//          -dst /tmp/testtable-TestDiffTablesWithCrcDst
//          -outdir /tmp/testtable-TestDiffTablesWithCrcDir
public class TestDiffCrc extends Configured implements Tool {

  /**
   * Default table paths; the -src and -dst options replace them before setuptable and the command
   * builders read them.
   */
  private static String SRC_PATH = "/tmp/testtable-TestDiffTablesWithCrcSrc";
  private static String DST_PATH = "/tmp/testtable-TestDiffTablesWithCrcDst";
  /**
   * Root of all diff and decode output, set only by -outdir; each diff run writes to its own
   * subdirectory of it.
   */
  private static String OUTDIR = null;

  /**
   * Set by setuptable; insertChanges and the Import targets in run read these, so setuptable must
   * run first.
   */
  private static AdminImpl admin = null;
  private static MapRDBTableImpl srcTable = null;
  private static MapRDBTableImpl dstTable = null;

  /**
   * Never assigned in this class, so getDiffTablesWithCrcCmdParams never adds a -columns option.
   */
  private static String columnSpec = null;

  private static final Log LOG = LogFactory.getLog(TestDiffCrc.class);

  /**
   * Deletes any tables left at both paths so each run starts empty, creates both with their split
   * points, and loads rows into the source only; the destination gets its rows from CopyTable
   * later.
   */
  private void setuptable() {
    admin = (AdminImpl) MapRDBImpl.newAdmin();
    TableDescriptor srcTableDesc = MapRDBImpl.newTableDescriptor(SRC_PATH)
        .addFamily(MapRDBImpl.newDefaultFamilyDescriptor());
    TableDescriptor dstTableDesc = MapRDBImpl.newTableDescriptor(DST_PATH)
        .addFamily(MapRDBImpl.newDefaultFamilyDescriptor());

    if (admin.tableExists(SRC_PATH)) {
      admin.deleteTable(SRC_PATH);
    }
    if (admin.tableExists(DST_PATH)) {
      admin.deleteTable(DST_PATH);
    }

    Integer splitStep = 1000;
    System.out.println("src split ");
    // 14 source split points "1000" to "14000" give 15 tablets; the destination uses 12 points
    // "1200" to "14400" (13 tablets). Only "6000" and "12000" are shared, so the diff must compare
    // rows across tablet boundaries that mostly do not line up.
    String[] srcSplitPoints = new String[14];
    for (int i = 1; i < 15; i++) {
      srcSplitPoints[i - 1] = Integer.toString(i * splitStep);
      System.out.println("\t" + (i - 1) + ": " + srcSplitPoints[i - 1]);
    }

    splitStep = 1200;
    System.out.println("dst split ");
    String[] dstSplitPoints = new String[12];
    for (int i = 1; i < 13; i++) {
      dstSplitPoints[i - 1] = Integer.toString(i * splitStep);
      System.out.println("\t" + (i - 1) + ": " + dstSplitPoints[i - 1]);
    }

    // Both tables are created only after both split arrays are filled, and only srcTable is loaded
    // here.
    srcTable = (MapRDBTableImpl) admin.createTable(srcTableDesc, srcSplitPoints);
    dstTable = (MapRDBTableImpl) admin.createTable(dstTableDesc, dstSplitPoints);
    loadJSONData(srcTable);
  }

  /**
   * Inserts 13000 documents with keys "2000" to "14999", flushing after each one. Each has name
   * "n" plus the key, fbyte of the key mod 128, a fixed date, the array 1,2,3,4 and fbool false;
   * for key 2000 the name is "n2000" and fbyte is 80 (2000 - 15*128). A null table adds nothing.
   */
  private void loadJSONData(MapRDBTableImpl table) {
    Integer start = 2000;
    if (table != null) {
      while (start < 15000) {
        String key = Integer.toString(start);
          // start is positive, so start % 128 lies in 0..127 and the byte cast keeps the value
          // unchanged.
          byte bvalue = (byte)(start % 128);
          String nvalue = new String("n" + key);
          Document d = MapRDBImpl.newDocument();
          d.set("name", nvalue)
          .set("fbyte", bvalue)
          .set("dvalue", ODate.parse("2015-11-20"))
          .setArray("farray", 1, 2, 3, 4)
          .set("fbool", false);
        table.insertOrReplace(key, d);
        table.flush();
        start++;
      }
    }
  }

  /**
   * Makes seven changes to tables that held the same rows, so the next diff has work in both
   * directions: a row only in the source, a destination-only rewrite of an existing row, a
   * same-content row written to both a second apart, and rows whose dvalue, name, farray or fbool
   * differ on one side. Random keys come from 0..15999, so a draw outside the loaded 2000..14999
   * creates a row instead of changing one, and two draws may hit the same key.
   */
  private void insertChanges(MapRDBTableImpl sTable, MapRDBTableImpl dTable) {
    // Key "100" is below the loaded range, so after this write it exists in the source only.
    Integer key1 = 100;
    String key = Integer.toString(key1);
    byte bvalue = (byte)(key1 % 128);
    String nvalue = new String("n" + key);
    Document d = MapRDBImpl.newDocument();
    d.set("name", nvalue)
    .set("fbyte", bvalue)
    .set("dvalue", ODate.parse("2015-11-20"))
    .setArray("farray", 1, 2, 3, 4)
    .set("fbool", false);
    System.out.println("insert/replace " + key + " with " + d.asJsonString());
    sTable.insertOrReplace(key, d);
    sTable.flush();

    // rewrite an existing doc in dst table only
    key1 =  9999;
    // 9999 % 128 is 15, the same fbyte the loaded row has, so the new document matches the source
    // copy and only the write itself differs.
    key = Integer.toString(key1);
    bvalue = (byte)(key1 % 128);
    nvalue = new String("n" + key);
    d = MapRDBImpl.newDocument();
    d.set("name", nvalue)
    .set("fbyte", bvalue)
    .set("dvalue", ODate.parse("2015-11-20"))
    .setArray("farray", 1, 2, 3, 4)
    .set("fbool", false);
    dTable.insertOrReplace(key, d);
    dTable.flush();

    // same doc different timestamp in src and dst
    Random random = new Random();
    key1 = random.nextInt(16000);
    key = Integer.toString(key1);
    bvalue = (byte)(key1 % 128);
    nvalue = new String("n" + key);
    d = MapRDBImpl.newDocument();
    d.set("name", nvalue)
    .set("fbyte", bvalue)
    .set("dvalue", ODate.parse("2015-11-20"))
    .setArray("farray", 1, 2, 3, 4)
    .set("fbool", false);
    sTable.insertOrReplace(key, d);
    sTable.flush();
    try {
      // The pause separates the two writes in time; if it is interrupted the message below is
      // printed and the destination write goes ahead at once.
      Thread.sleep(1000);
    } catch (Exception e) {
      System.out.println("row " + key + ": failed to sleep, the timestamp of this row may not be different between src and dst table");
    }
    dTable.insertOrReplace(key, d);
    dTable.flush();
    System.out.println("row " + key + ": src and dst table have different timestamp.");

    // dvalue field different
    key1 = random.nextInt(16000);
    key = Integer.toString(key1);
    bvalue = (byte)(key1 % 128);
    nvalue = new String("n" + key);
    d = MapRDBImpl.newDocument();
    d.set("name", nvalue)
    .set("fbyte", bvalue)
    .set("dvalue", ODate.parse("2015-11-21"))
    .setArray("farray", 1, 2, 3, 4)
    .set("fbool", false);
    System.out.println("row " + key + ": change dvalue from 2015-11-20 to 2015-11-21");
    // The changed date goes to the source only; the destination keeps the copied 2015-11-20.
    sTable.insertOrReplace(key, d);
    sTable.flush();

    // name field different
    key1 = random.nextInt(16000);
    key = Integer.toString(key1);
    bvalue = (byte)(key1 % 128);
    nvalue = new String("changed name" + key);
    d = MapRDBImpl.newDocument();
    d.set("name", nvalue)
    .set("fbyte", bvalue)
    .set("dvalue", ODate.parse("2015-11-20"))
    .setArray("farray", 1, 2, 3, 4)
    .set("fbool", false);
    System.out.println("row " + key + ": change name from n" + key + " to " + nvalue);
    // Only the source row gets the new name; for key 42 it would become "changed name42".
    sTable.insertOrReplace(key, d);
    sTable.flush();

    // array field different
    key1 = random.nextInt(16000);
    key = Integer.toString(key1);
    bvalue = (byte)(key1 % 128);
    nvalue = new String("n" + key);
    d = MapRDBImpl.newDocument();
    d.set("name", nvalue)
    .set("fbyte", bvalue)
    .set("dvalue", ODate.parse("2015-11-20"))
    .setArray("farray", 11, 12, 13, 14)
    .set("fbool", false);
    System.out.println("row " + key + ": change array val from 1,2,3,4 to 11,12,13,14");

    // The array and bool changes go to the destination only, so these rows differ in the opposite
    // direction from the dvalue and name rows.
    dTable.insertOrReplace(key, d);
    dTable.flush();

    // bool field different
    key1 = random.nextInt(16000);
    key = Integer.toString(key1);
    bvalue = (byte)(key1 % 128);
    nvalue = new String("n" + key);
    d = MapRDBImpl.newDocument();
    d.set("name", nvalue)
    .set("fbyte", bvalue)
    .set("dvalue", ODate.parse("2015-11-20"))
    .setArray("farray", 1, 2, 3, 4)
    .set("fbool", true);
    System.out.println("row " + key + ": change bool val from false to true");

    dTable.insertOrReplace(key, d);
    dTable.flush();
  }

  /**
   * Runs the Import tool in this process with no bulk load and no MapReduce job, applying the diff
   * operations under srcDir to the table at dstTableName; a nonzero return fails the assertion.
   */
  private static void importFromDir(String dstTableName, String srcDir) throws IOException, InterruptedException, Exception {
    String [] importArgs = new String[] {"-src", srcDir,"-dst", dstTableName, "-bulkload", "false", "-mapreduce", "false"};
    Assert.assertEquals(0, ToolRunner.run(null, new Import(), importArgs));
  }

  /**
   * Deletes outDir first, then runs the external formatresult command to decode the operations in
   * inDir into outDir and asserts it exits with 0. Unlike copytable, its output is not inherited
   * by this console.
   */
  private static void formatResult(String inDir, String outDir) throws IOException, InterruptedException {
    rmDir(outDir);
    ProcessBuilder proc = new ProcessBuilder("mapr", "formatresult", "-indir", inDir, "-outdir", outDir);
    System.out.println("Running command " + proc.command());
    Process p = proc.start();
    p.waitFor();
    System.out.println("formatresult process exit code: " + p.exitValue());
    Assert.assertEquals(0, p.exitValue());
  }

  /**
   * Builds the CopyTable command from the current SRC_PATH and DST_PATH, with both -mapreduce and
   * -bulkload set to false.
   */
  private static String[] getCopyTableCmdParams() {
    List<String> cmdArgsList = new ArrayList<String>();
    cmdArgsList.add("hadoop");
    cmdArgsList.add("com.galvitor.db.mapreduce.tools.CopyTable");
    cmdArgsList.add("-src");
    cmdArgsList.add(SRC_PATH);
    cmdArgsList.add("-dst");
    cmdArgsList.add(DST_PATH);
    cmdArgsList.add("-mapreduce");
    cmdArgsList.add("false");
    cmdArgsList.add("-bulkload");
    cmdArgsList.add("false");
    String[] cmdArgs = new String[cmdArgsList.size()];
    return cmdArgsList.toArray(cmdArgs);
  }

  /**
   * Output goes to OUTDIR plus outsubdir; OUTDIR "/tmp/out" with "samerun1" gives
   * "/tmp/out/samerun1", where run later looks for OpsForDstTable and OpsForSrcTable.
   */
  private static List<String> getDiffTablesWithCrcCmdParams(String outsubdir) {
    List<String> cmdArgsList = new ArrayList<String>();
    cmdArgsList.add("hadoop");
    cmdArgsList.add("com.galvitor.db.mapreduce.tools.DiffTablesWithCrc");
    cmdArgsList.add("-src");
    cmdArgsList.add(SRC_PATH);
    cmdArgsList.add("-dst");
    cmdArgsList.add(DST_PATH);
    if (columnSpec != null) {
      cmdArgsList.add("-columns");
      cmdArgsList.add(columnSpec);
    }
    cmdArgsList.add("-outdir");
    cmdArgsList.add(OUTDIR + "/" + outsubdir);
    return cmdArgsList;
  }

  /**
   * Runs CopyTable as a child process with its output on this console and waits for it; the
   * assertion throws if the exit code is not 0, stopping the run before any diff.
   */
  private static void copytable(Configuration config) throws Exception {
    String args[] = getCopyTableCmdParams();
    ProcessBuilder proc = new ProcessBuilder(args);
    proc.inheritIO();
    System.out.println("Running command " + proc.command());
    Process p = proc.start();
    p.waitFor();
    System.out.println("CopyTable process exit code: " + p.exitValue());
    Assert.assertEquals(0, p.exitValue());
  }

  /**
   * Runs the diff as a child process with inherited output, waits for it, and asserts exit code 0.
   * The output subdirectory comes from outsubdir and any -columns value from the static columnSpec
   * field.
   */
  private static void runDiffTablesWithCrc(Configuration config, String columnSpec, String outsubdir) throws Exception {

    List<String> diffArgs = getDiffTablesWithCrcCmdParams(outsubdir);

    File sysLogFile = new File(OUTDIR + "/syslog");

    ProcessBuilder proc = new ProcessBuilder(diffArgs);

    proc.inheritIO();

    System.out.println("Running command " + proc.command());
    Process p = proc.start();
    p.waitFor();
    System.out.println("DiffTablesWithCrc process exit code: " + p.exitValue());
    Assert.assertEquals(0, p.exitValue());
  }

  /**
   * Returns the exit code of hadoop fs -ls; run treats a nonzero code, as given for a path that
   * does not exist, as the sign that a diff wrote no operations for that side.
   */
  static int ls(String path) throws IOException, InterruptedException {
    ProcessBuilder proc = new ProcessBuilder("hadoop", "fs", "-ls", path);
    Process p = proc.start();
    p.waitFor();
    return p.exitValue();
  }

  /**
   * The exit code is ignored, so removing a path that is absent does not stop the caller.
   */
  static void rmDir(String path) throws IOException, InterruptedException {
    ProcessBuilder proc = new ProcessBuilder("hadoop", "fs", "-rmr", path);
    Process p = proc.start();
    p.waitFor();
  }

  /**
   * Prints the usage and always ends the JVM with status -1, so -h and an unknown option never
   * return here.
   */
  private static void printUsage(String errorMsg) {
    if ((errorMsg != null) && (errorMsg.length() > 0)) {
      System.err.println("ERROR: "+errorMsg);
    }

    String usage =
      "This test difftableswithcrc with single column family.\n" +
      "Usage:   hadoop com.galvitor.db.mapreduce.test.TestDiffCrc " +
      		"-src srcTablePath -dst dstTablePath -outdir outputDirectory\n";

    System.err.println(usage);
    System.exit(-1);
  }

  /**
   * Each option that takes a value reads the next argument and skips past it; options may come in
   * any order and a later one overrides an earlier one. Always returns true, since bad input exits
   * inside printUsage.
   */
  private static boolean doCommandLine(String[] args) {
    // Process command-line args. TODO: Better cmd-line processing
    // (but hopefully something not as unwieldy as getopt).
    for (int i = 0; i < args.length; i++) {
      if (args[i].equalsIgnoreCase("-h")) {
        printUsage(null);
      } else if (args[i].equalsIgnoreCase("-src")) {
        SRC_PATH = args[++i];
      } else if (args[i].equalsIgnoreCase("-dst")) {
        DST_PATH = args[++i];
      } else if (args[i].equalsIgnoreCase("-outdir")) {
        OUTDIR = args[++i];
      } else {
        printUsage("Unrecognized parameter "+args[i]);
      }
    }
    return true;
  }

  /**
   * The order matters: tables, copy, a diff that must be empty, changes, a diff that must find
   * them, decode, import back, and a final diff that must be empty again. An Exception from any
   * step is printed and gives 1.
   */
  public int run(String[] args) throws Exception {
    if (!doCommandLine(args)) {
      return -1;
    }
    Configuration conf = getConf();

    try {
      setuptable();

      // copy the src table to the dst table
      copytable(conf);

      Thread.sleep(20 * 1000);

      runDiffTablesWithCrc(conf, null, "samerun1");
      System.out.println("Should contain no diffs for all column families. Check the formatresult at "+OUTDIR);
      // A nonzero ls exit means the directory is absent, which the assertion requires after
      // diffing two identical tables.
      int ret = ls(OUTDIR + "/samerun1/OpsForDstTable");
      Assert.assertNotEquals(0, ret);
      ret = ls(OUTDIR + "/samerun1/OpsForSrcTable");
      Assert.assertNotEquals(0, ret);

      insertChanges(srcTable, dstTable);
      runDiffTablesWithCrc(conf, null, "diffrun2");
      System.out.println("Should contain difference from all columnspec. Check the formatresult at "+OUTDIR);
      formatResult(OUTDIR + "/diffrun2/OpsForDstTable", OUTDIR + "/OpsForDstTableDecoded");
      formatResult(OUTDIR + "/diffrun2/OpsForSrcTable", OUTDIR + "/OpsForSrcTableDecoded");

      System.out.println("Import the result from the diff results at "+OUTDIR);
      // Each side's operations are imported into the table they are named for, so the third diff
      // below can check that both tables match again.
      importFromDir(dstTable.getPath().toString(), OUTDIR + "/diffrun2/OpsForDstTable");
      importFromDir(srcTable.getPath().toString(), OUTDIR + "/diffrun2/OpsForSrcTable");

      System.out.println("Run diff again after imported results");
      runDiffTablesWithCrc(conf, null, "samerun3");
      System.out.println("There should be no difference. Check the formatresult at "+OUTDIR);
      ret = ls(OUTDIR + "/samerun3/OpsForDstTable");
      Assert.assertNotEquals(0, ret);
      ret = ls(OUTDIR + "/samerun3/OpsForSrcTable");
      Assert.assertNotEquals(0, ret);
    } catch (Exception e)
    {
      e.printStackTrace();
      return 1;
    }
    return 0;
  }

  /**
   * Runs the test through ToolRunner and exits with its result: 0 on success, 1 when run reports a
   * failure or an Exception reaches here.
   */
  public static void main(String[] args) {
    int ret = 0;
    try
    {
      ret = ToolRunner.run(new Configuration(), new TestDiffCrc(), args);
    }
    catch (Exception e)
    {
      ret = 1;
      e.printStackTrace();
    }
    System.exit(ret);
  }
}
