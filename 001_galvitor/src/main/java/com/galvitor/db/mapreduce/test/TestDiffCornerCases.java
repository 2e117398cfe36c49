/*
 * Runs end-to-end corner-case checks of the DiffTablesWithCrc tool on small tables that differ in
 * row count and split layout. The run method first recreates ten tables through createtable and
 * fills some of them with loadJSONData. It then runs the diff as an external hadoop process for
 * each pair and probes the output folders with ls. Where differences are expected, it decodes them
 * with formatResult, applies them with importFromDir, and diffs again to check that nothing
 * differs. The outdir field is shared by all these steps and may be changed by doCommandLine
 * before any of them runs.
 */
package com.galvitor.db.mapreduce.test;

import com.galvitor.db.TableDescriptor;
import com.galvitor.db.impl.AdminImpl;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.impl.MapRDBTableImpl;
import com.galvitor.db.mapreduce.tools.Import;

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

public class TestDiffCornerCases extends Configured implements Tool {
    /**
     * Root under which every diff run writes its own subdirectory; -outdir replaces it. With the
     * default, a run named sametable writes to "/tmp/testdiff//sametable", since another slash is
     * always added.
     */
    private String outdir = "/tmp/testdiff/";
    /**
     * Created once when the class loads and shared by all table creation and deletion.
     */
    private static AdminImpl admin = (AdminImpl) MapRDBImpl.newAdmin();
    /**
     * Stays null unless assigned, in which case the diff command is built without a -columns
     * option.
     */
    private static String columnSpec = null;
    private static final Log LOG = LogFactory.getLog(TestDiffCrc.class);

    /**
     * Deletes any existing table at tPath before creating it, so each run starts from an empty
     * table. Split points are i*1000 for i from 1 to srcSplitNum. For example, 2 gives "1000" and
     * "2000", and 0 gives an empty array with no split points.
     */
    private MapRDBTableImpl createtable(String tPath, int srcSplitNum) {
        final TableDescriptor tableDesc =
                MapRDBImpl.newTableDescriptor(tPath).addFamily(MapRDBImpl.newDefaultFamilyDescriptor());

        if (admin.tableExists(tPath)) {
            admin.deleteTable(tPath);
        }
        System.out.println("create table " + tPath + " with " + srcSplitNum + " splits ");
        Integer splitStep = 1000;
        String[] srcSplitPoints = new String[srcSplitNum];
        for (int i = 1; i < srcSplitNum+1; i++) {
            srcSplitPoints[i-1] = Integer.toString(i * splitStep);
            System.out.println("\t" + (i-1) + ": " + srcSplitPoints[i-1]);
        }
        return (MapRDBTableImpl) admin.createTable(tableDesc, srcSplitPoints);
    }

    /**
     * Writes rowNum rows with string keys startRow through startRow+rowNum-1; a null table is
     * skipped. Each row has the same five fields, and only name and fbyte depend on the key. For
     * example, startRow 1500 and rowNum 2 write keys "1500" and "1501".
     */
    private void loadJSONData(MapRDBTableImpl table, int rowNum, int startRow) {
        int start = startRow;
        int end = startRow + rowNum;
        if (table != null) {
            for (; start < end; start++) {
                String key = Integer.toString(start);

                // For non-negative keys the remainder stays in 0..127, so the byte cast keeps the
                // value; key 1500 gives 1500-1408 = 92.
                byte bvalue = (byte)(start % 128);
                String nvalue = new String("n" + key);

                Document d = MapRDBImpl.newDocument();
                d.set("name", nvalue)
                        .set("fbyte", bvalue)
                        .set("dvalue", ODate.parse("2015-11-20"))
                        .setArray("farray", new Object[]{1, 2, 3, 4})
                        .set("fbool", false);
                table.insertOrReplace(key, d);
                // Flushes after every single insert, so each row is written out before the next
                // one is built.
                table.flush();
            }
        }
    }

    /**
     * Picks a key uniformly from 0 to insertBeforeKeyNum-1 and writes the same document shape that
     * loadJSONData would write for that key. A new key adds a row, and an existing one is
     * overwritten with the same values. Random.nextInt throws IllegalArgumentException when
     * insertBeforeKeyNum is zero or negative.
     */
    private void insertChanges(MapRDBTableImpl sTable, int insertBeforeKeyNum) {
        Random random = new Random();
        int key1 = random.nextInt(insertBeforeKeyNum);

        String key = Integer.toString(key1);

        byte bvalue = (byte)(key1 % 128);
        String nvalue = new String("n" + key);

        Document d = MapRDBImpl.newDocument();
        d.set("name", nvalue)
                .set("fbyte", bvalue)
                .set("dvalue", ODate.parse("2015-11-20"))
                .setArray("farray", new Object[]{1, 2, 3, 4})
                .set("fbool", false);
        sTable.insertOrReplace(key, d);
        sTable.flush();
        System.out.println("inserted/replaced row " + key + " to table " + sTable.getName());
    }

    /**
     * Runs the Import tool in this JVM rather than as a child process, with bulk load and
     * MapReduce both turned off. It replays the diff operations stored in srcDir onto
     * dstTableName. A nonzero return fails the assertion.
     */
    private static void importFromDir(String dstTableName, String srcDir) throws IOException, InterruptedException, Exception {
        int ret = ToolRunner.run(null, new Import(),
                new String[]{"-src", srcDir, "-dst", dstTableName, "-bulkload", "false", "-mapreduce", "false"});
        Assert.assertEquals(0, ret);
    }

    /**
     * Deletes outDir first so the decoded output does not land on a folder left by an earlier run.
     * Then it runs the external formatresult command to turn a diff folder into readable form.
     */
    private static void formatResult(String inDir, String outDir) throws IOException, InterruptedException {
        rmDir(outDir);
        ProcessBuilder proc = new ProcessBuilder("mapr", "formatresult", "-indir", inDir, "-outdir", outDir);
        System.out.println("Running command " + proc.command());
        // The child's output goes to pipes that are not read here, so only the exit code below is
        // visible.
        Process p = proc.start();
        p.waitFor();
        System.out.println("formatresult process exit code: " + p.exitValue());
        Assert.assertEquals(0, p.exitValue());
    }

    /**
     * Builds the argument list for launching DiffTablesWithCrc through the hadoop command. Output
     * goes to outdir plus "/" plus outsubdir, so each test case passes its own subdirectory name.
     */
    private List<String> getDiffTablesWithCrcCmdParams(String outsubdir, String sPath, String dPath) {
        List<String> cmdArgsList = new ArrayList<>();

        cmdArgsList.add("hadoop");
        cmdArgsList.add("com.galvitor.db.mapreduce.tools.DiffTablesWithCrc");
        cmdArgsList.add("-src");
        cmdArgsList.add(sPath);
        cmdArgsList.add("-dst");
        cmdArgsList.add(dPath);
        if (columnSpec != null) {
            cmdArgsList.add("-columns");
            cmdArgsList.add(columnSpec);
        }
        cmdArgsList.add("-outdir");
        cmdArgsList.add(outdir + "/" + outsubdir);

        return cmdArgsList;
    }

    private void runDiffTablesWithCrc(Configuration config, String columnSpec, String srcPath, String dstPath, String outsubdir) throws Exception {
        List<String> diffArgs = getDiffTablesWithCrcCmdParams(outsubdir, srcPath, dstPath);
        ProcessBuilder proc = new ProcessBuilder(diffArgs);

        // Sends the child's stdout and stderr to this console, so the diff job's progress is
        // visible while waitFor blocks.
        proc.inheritIO();
        System.out.println("Running command " + proc.command());
        Process p = proc.start();
        p.waitFor();
        System.out.println("DiffTablesWithCrc process exit code: " + p.exitValue());
        Assert.assertEquals(0, p.exitValue());
    }

    /**
     * Returns the exit code of hadoop fs -ls. The tests read zero as "the path exists" and nonzero
     * as "the diff did not write that folder".
     */
    static int ls(String path) throws IOException, InterruptedException {
        ProcessBuilder proc = new ProcessBuilder("hadoop", "fs", "-ls", path);
        Process p = proc.start();
        p.waitFor();
        return p.exitValue();
    }

    /**
     * The exit code is ignored, so removing a path that does not exist does not stop the caller.
     */
    static void rmDir(String path) throws IOException, InterruptedException {
        ProcessBuilder proc = new ProcessBuilder("hadoop", "fs", "-rmr", path);
        Process p = proc.start();
        p.waitFor();
    }

    /**
     * Always ends the JVM with status -1. The "ERROR:" line is printed only for a non-empty
     * message.
     */
    private static void printUsage(String errorMsg) {
        if ((errorMsg != null) && (errorMsg.length() > 0)) {
            System.err.println("ERROR: " + errorMsg);
        }
        System.err.println("This test difftableswithcrc with single column family.\n" +
                "Usage:   hadoop com.galvitor.db.mapreduce.test.TestDiffCrc" +
                " " +
                "-src srcTablePath " +
                "-dst dstTablePath " +
                "-outdir outputDirectory\n");
        System.exit(-1);
    }

    /**
     * Only -h and -outdir are accepted; -h or any other token exits through printUsage. When
     * -outdir is the last argument, args[++i] throws ArrayIndexOutOfBoundsException. When parsing
     * completes, the result is always true.
     */
    private boolean doCommandLine(String[] args) {
        for (int i = 0; i < args.length; i++) {
            if (args[i].equalsIgnoreCase(("-h"))) {
                printUsage(null);
            } else if (args[i].equalsIgnoreCase("-outdir")) {
                // Consumes the next argument as the value, so the loop skips past it.
                outdir = args[++i];
            } else {
                printUsage("Unrecognized parameter " + args[i]);
            }
        }
        return true;
    }

    @Override
    public int run(String[] args) throws Exception {
        if (!doCommandLine(args)) {
            return -1;
        }
        // Names follow the pattern rows-then-splits. For example, t2Row1Split is the table loaded
        // with 2 rows and created with 1 split point.
        String tNoRowNoSplitName = "/tmp/testtable-TestDiffNoRowNoSplit";
        String t0Row0SplitName = "/tmp/testtable-TestDiff0Row0Split";
        String t0Row1SplitName = "/tmp/testtable-TestDiff0Row1Split";
        String t0Row2SplitName = "/tmp/testtable-TestDiff0Row2Split";

        String t1Row0SplitName = "/tmp/testtable-TestDiff1Row0Split";
        String t1Row1SplitName = "/tmp/testtable-TestDiff1Row1Split";
        String t1Row2SplitName = "/tmp/testtable-TestDiff1Row2Split";

        String t2Row0SplitName = "/tmp/testtable-TestDiff2Row0Split";
        String t2Row1SplitName = "/tmp/testtable-TestDiff2Row1Split";
        String t2Row2SplitName = "/tmp/testtable-TestDiff2Row2Split";

        Configuration conf = getConf();

        try {
            // create tables
            createtable(tNoRowNoSplitName, 0);

            createtable(t0Row0SplitName, 0);
            createtable(t0Row1SplitName, 1);
            createtable(t0Row2SplitName, 2);

            MapRDBTableImpl t1Row0Split = createtable(t1Row0SplitName, 0);
            MapRDBTableImpl t1Row1Split = createtable(t1Row1SplitName, 1);
            MapRDBTableImpl t1Row2Split = createtable(t1Row2SplitName, 2);

            MapRDBTableImpl t2Row0Split = createtable(t2Row0SplitName, 0);
            MapRDBTableImpl t2Row1Split = createtable(t2Row1SplitName, 1);
            MapRDBTableImpl t2Row2Split = createtable(t2Row2SplitName, 2);

            System.out.println("tables are created at the tmp directory,  please check the table splits");

            // load data into tables
            loadJSONData(t1Row0Split, 1, 1);

            // Key "1" sorts before "1000" as a string, so in each of these tables the single row
            // lands before the first split point.
            loadJSONData(t1Row1Split, 1, 1);

            loadJSONData(t1Row2Split, 1, 1);

            loadJSONData(t2Row0Split, 2, 1);
            // With split point "1000", keys "1500" and "1501" fall after it. In the next table,
            // keys "2500" and "2501" fall after "2000", the last of its two split points.
            loadJSONData(t2Row1Split, 2, 1500);
            loadJSONData(t2Row2Split, 2, 2500);

            // Pauses 20 seconds (20000 ms) after loading and before the first diff runs.
            Thread.sleep(20000);

            System.out.println("tables are loaded with data,  please check the table splits");
            int ret = 0;
            /******* to do diff and import back the missing entries and check the difference is 0 *********/
            System.out.println("-----Test1: run difftableswithcrc with both src and dst as empty table with no split-----");
            String outdiffdir = "samerun0Row0Split";
            // Both tables are empty, so neither ops folder should exist. The two assertions
            // require ls to fail on both.
            runDiffTablesWithCrc(conf, null, tNoRowNoSplitName, t0Row0SplitName, outdiffdir);
            System.out.println("Should contain no diffs for all column families. Check the formatresult at " + outdir);
            ret = ls(outdir + "/" + outdiffdir + "/OpsForDstTable");
            Assert.assertNotEquals(0, ret);
            ret = ls(outdir + "/" + outdiffdir + "/OpsForSrcTable");
            Assert.assertNotEquals(0, ret);

            System.out.println("-----Test2: run difftableswithcrc with both src and dst are the same table-----");
            outdiffdir = "sametable";
            // Diffing a table against itself must produce no ops folders.
            runDiffTablesWithCrc(conf, null, t0Row0SplitName, t0Row0SplitName, outdiffdir);
            System.out.println("Should contain no diffs for all column families. Check the formatresult at " + outdir);
            ret = ls(outdir + "/" + outdiffdir + "/OpsForDstTable");
            Assert.assertNotEquals(0, ret);
            ret = ls(outdir + "/" + outdiffdir + "/OpsForSrcTable");
            Assert.assertNotEquals(0, ret);

            System.out.println("-----Test3: run difftableswithcrc with both src and dst as empty table with 1 src split, 2 dst split-----");
            outdiffdir = "samerun0Row2Split";
            // Both tables are empty, so different split layouts must not by themselves create diff
            // output.
            runDiffTablesWithCrc(conf, null, t0Row1SplitName, t0Row2SplitName, outdiffdir);
            System.out.println("Should contain no diffs for all column families. Check the formatresult at " + outdir);
            ret = ls(outdir + "/" + outdiffdir + "/OpsForDstTable");
            Assert.assertNotEquals(0, ret);
            ret = ls(outdir + "/" + outdiffdir + "/OpsForSrcTable");
            Assert.assertNotEquals(0, ret);

            System.out.println("-----Test4: run difftableswithcrc with both src as empty table, dst with 1 row at first split-----");
            outdiffdir = "diffrun0Row1Row";
            // The source is empty and the destination holds row "1". Only OpsForSrcTable should
            // appear, holding what the source needs to match the destination.
            runDiffTablesWithCrc(conf, null, t0Row0SplitName, t1Row0SplitName, outdiffdir);
            System.out.println("Should contain diffs for 1 row. Check the formatresult at " + outdir);
            ret = ls(outdir + "/" + outdiffdir + "/OpsForDstTable");
            Assert.assertNotEquals(0, ret);
            ret = ls(outdir + "/" + outdiffdir + "/OpsForSrcTable");
            Assert.assertEquals(0, ret);
            System.out.println(outdir + "/" + outdiffdir + "/OpsForSrcTable Should contain difference from all columnspec. Check the formatresult.");
            formatResult(outdir + "/" + outdiffdir + "/OpsForSrcTable",
                        outdir + "/" + outdiffdir + "/OpsForSrcTableDecoded");
            System.out.println("Import the result from the diff results at " + outdiffdir);
            // Applies the source-side ops to the source table, so the rerun below must find the
            // two tables equal.
            importFromDir(t0Row0SplitName, outdir + "/" + outdiffdir + "/OpsForSrcTable");

            System.out.println("Run diff again after imported results");
            outdiffdir = "diffrun0Row1Rowsamerun3";
            runDiffTablesWithCrc(conf, null, t0Row0SplitName, t1Row0SplitName, outdiffdir);
            System.out.println("There should be no difference. Check the formatresult at " + outdiffdir);
            ret = ls(outdir + "/" + outdiffdir + "/OpsForDstTable");
            Assert.assertNotEquals(0, ret);
            ret = ls(outdir + "/" + outdiffdir + "/OpsForSrcTable");
            Assert.assertNotEquals(0, ret);

            System.out.println("-----Test5: run difftableswithcrc with both dst as empty table, src with 2 row at second  split-----");
            outdiffdir = "diffrun2RowNoRow";
            // The direction is now reversed: the source holds rows "1" and "2" and the destination
            // is empty. So only OpsForDstTable should exist, and it is replayed into the
            // destination.
            runDiffTablesWithCrc(conf, null, t2Row0SplitName, tNoRowNoSplitName, outdiffdir);
            System.out.println("Should contain diffs for 1 row. Check the formatresult at " + outdir);
            ret = ls(outdir + "/" + outdiffdir + "/OpsForDstTable");
            Assert.assertEquals(0, ret);
            ret = ls(outdir + "/" + outdiffdir + "/OpsForSrcTable");
            Assert.assertNotEquals(0, ret);
            formatResult(outdir + "/" + outdiffdir + "/OpsForDstTable",
                    outdir + "/" + outdiffdir + "/OpsForDstTableDecoded");
            System.out.println("Import the result from the diff results at " + outdiffdir + "diffrun2");
            importFromDir(tNoRowNoSplitName, outdir + "/" + outdiffdir + "/OpsForDstTable");

            System.out.println("Run diff again after imported results");
            outdiffdir = "diffrun2RowNoRowsamerun3";
            runDiffTablesWithCrc(conf, null, t2Row0SplitName, tNoRowNoSplitName, outdiffdir);
            System.out.println("There should be no difference. Check the formatresult at " + outdiffdir);
            ret = ls(outdir + "/" + outdiffdir + "/OpsForDstTable");
            Assert.assertNotEquals(0, ret);
            ret = ls(outdir + "/" + outdiffdir + "/OpsForSrcTable");
            Assert.assertNotEquals(0, ret);

            System.out.println("-----Test6: run difftableswithcrc with src with 1 row at first split, dst with 2 rows at third split-----");
            outdiffdir = "diffrun1Row2Row";
            // The source holds "1" and the destination holds "2500" and "2501", so each side lacks
            // rows from the other. Both ops folders must exist, and each one is imported into its
            // own table.
            runDiffTablesWithCrc(conf, null, t1Row2SplitName, t2Row2SplitName, outdiffdir);
            System.out.println("Should contain diffs for 1 row. Check the formatresult at " + outdir);
            ret = ls(outdir + "/" + outdiffdir + "/OpsForDstTable");
            Assert.assertEquals(0, ret);
            ret = ls(outdir + "/" + outdiffdir + "/OpsForSrcTable");
            Assert.assertEquals(0, ret);
            formatResult(outdir + "/" + outdiffdir + "/OpsForSrcTable",
                        outdir + "/" + outdiffdir + "/OpsForSrcTableDecoded");
            formatResult(outdir + "/" + outdiffdir + "/OpsForDstTable",
                        outdir + "/" + outdiffdir + "/OpsForDstTableDecoded");

            System.out.println("Import the result from the diff results at " + outdiffdir);
            importFromDir(t1Row2SplitName, outdir + "/" + outdiffdir + "/OpsForSrcTable");
            importFromDir(t2Row2SplitName, outdir + "/" + outdiffdir + "/OpsForDstTable");

            // A fresh subdirectory name keeps this rerun's output apart from the diff that was
            // just imported.
            outdiffdir = "diffrun1Row2Rowsamerun3";
            System.out.println("Run diff again after imported results");
            runDiffTablesWithCrc(conf, null, t1Row2SplitName, t2Row2SplitName, outdiffdir);
            System.out.println("There should be no difference. Check the formatresult at " + outdir + "/"  + outdiffdir);
            ret = ls(outdir + "/" + outdiffdir + "/OpsForDstTable");
            Assert.assertNotEquals(0, ret);
            ret = ls(outdir + "/" + outdiffdir + "/OpsForSrcTable");
            Assert.assertNotEquals(0, ret);
        } catch (Exception e) {
            e.printStackTrace();
            return 1;
        }
        return 0;
    }

    public static void main(String[] args) {
        int ret = 0;
        try {
            // ToolRunner parses generic Hadoop options into the Configuration before passing the
            // remaining arguments to run.
            ret = ToolRunner.run(new Configuration(), new TestDiffCornerCases(), args);
        } catch (Exception e) {
            ret = 1;
            e.printStackTrace();
        }
        // Exits with 0 when every case passes and 1 when run returns 1 or throws an Exception.
        System.exit(ret);
    }
}
