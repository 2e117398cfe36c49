/*
 * Integration tests for table replication between two JSON tables on a live cluster, including
 * replication limited to selected JSON field paths. Each test recreates the fixed source and
 * destination tables and links them by running the cluster CLI through ProcessBuilder. It then
 * writes or mutates documents on one side, flushes, and sleeps a fixed interval before checking
 * the other side. Results are checked three ways: through the DiffTables tool in compareTables, by
 * direct reads of destination documents, and by fields of the replica list output parsed as a
 * document. Several tests also run a diff-then-import cycle through the shared diff output
 * directory to bring both tables level before comparing again.
 */
package com.galvitor.db.mapreduce.test.repl;

import com.google.common.collect.ImmutableMap;
import com.galvitor.db.JsonTable;
import com.galvitor.db.impl.BaseJsonTable;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.impl.MapRDBTableImpl;
import com.galvitor.db.mapreduce.tools.CopyTable;
import com.galvitor.db.mapreduce.tools.DiffTables;
import com.galvitor.db.mapreduce.tools.Import;
import com.galvitor.db.rowcol.DBDocumentImpl;
import com.galvitor.db.rowcol.KeyValue;
import com.galvitor.db.tests.tableops.TestMapRDBWithCluster;
import com.galvitor.db.tests.utils.DBTests;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.IntegrationTest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.ToolRunner;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.ojai.DocumentStream;
import org.ojai.Value;
import org.ojai.store.DocumentMutation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs only in the integration-test category, and every test needs a cluster where the maprcli,
 * hadoop and mapr commands can be started, because the helpers run them as child processes.
 */
@Category({IntegrationTest.class})
public class TestRepl extends BaseTest {
    private static final Logger _logger = LoggerFactory.getLogger(TestRepl.class);

    // Fixed paths shared by every test. Each test recreates them through createOrReplaceTable, so
    // data from one test does not carry into the next. Since all tests use the same paths, they
    // cannot run side by side against one cluster.
    private static final String SRC_TABLE_NAME = "/srctable";
    private static final String DST_TABLE_NAME = "/dsttable";
    // Root of the DiffTables output. The diff-then-import tests hard-code OpsForDstTable and
    // OpsForSrcTable under /tmp/difftables, so changing this value also means changing those
    // literals.
    private static final String DIFF_TABLE_OUT_DIR = "/tmp/difftables";

    // 15000 ms is 15 seconds. Replication is checked after a fixed sleep rather than by polling,
    // so every check assumes the cluster catches up within this time. Some tests wait twice as
    // long, 30000 ms.
    private static final int REPL_SLEEP_INTERVAL = 15000; /*Sleep interval in milliseconds*/

    // No class-level setup is done, because each test creates its own tables.
    @BeforeClass
    public static void startupBeforeClass() throws IOException {

    }

    // Removes only the two shared tables. Tests recreate them at start, so this matters only for
    // what remains on the cluster after the last test.
    @AfterClass
    public static void cleanupAfterClass() throws IOException, Exception {
        DBTests.deleteTables(new String[]{SRC_TABLE_NAME});
        DBTests.deleteTables(new String[]{DST_TABLE_NAME});
    }

    // The only point where the tests wait for replication: callers call it after writes and
    // flushes. It blocks the test thread for REPL_SLEEP_INTERVAL and throws InterruptedException
    // if interrupted.
    private static void waitForReplication() throws InterruptedException {
        _logger.info("Waiting for replication to complete...");
        Thread.sleep(REPL_SLEEP_INTERVAL);
    }

    /* sets up table replication  with pause option and optional projection paths*/
    public static void setupReplication(String srcTable, String dstTable,
            Boolean paused, String columns) throws InterruptedException, IOException {
        // Runs two commands in order. First it adds the destination as a replica of the source,
        // then it adds the source as the destination's upstream, so both sides record the link.
        // paused must not be null, because toString is called on it. columns, when given, is
        // passed unchanged as a comma-separated path list. Only the upstream add's exit code is
        // asserted; the replica add's output is printed and its exit code logged. The method ends
        // by sleeping one replication interval.
        ProcessBuilder proc = null;

        //Add replica
        String [] addCmd = { "maprcli",
                                    "table",
                                    "replica",
                                    "add",
                                    "-path",
                                    srcTable,
                                    "-replica",
                                    dstTable,
                                    "-paused",
                                    paused.toString() };
        // Copied into an ArrayList because Arrays.asList returns a fixed-size list, and the
        // optional -columns pair has to be appended.
        ArrayList<String> addCmdList = new ArrayList<String>(Arrays.asList(addCmd));

        // Add the replication columns if specified in repl-add command
        if (columns != null) {
             addCmdList.add("-columns");
             addCmdList.add(columns);
        }

        // toArray with an array of exactly the list size fills and returns that array, giving
        // ProcessBuilder the exact argument vector: ten entries without columns, twelve with them.
        proc = new ProcessBuilder(addCmdList.toArray(new String[addCmdList.size()]));
        Process replicaAdd = proc.start();
        // waitFor returns before stdout is read, so the output is read only after the process
        // ends. Lines are joined without separators.
        replicaAdd.waitFor();
        InputStream is  = replicaAdd.getInputStream();
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String read;

        while ((read = br.readLine()) != null) {
            sb.append(read);
        }
        br.close();
        System.out.println(sb.toString());

        // exitValue can be read here because waitFor has already returned; before that it would
        // throw.
        _logger.info("Replica add process exit code: {}",replicaAdd.exitValue());

        //Add upstream
        String [] upstreamCmd = { "maprcli", "table", "upstream", "add", "-path", dstTable, "-upstream", srcTable };
        ArrayList<String> upstreamCmdList = new ArrayList<String>(Arrays.asList(upstreamCmd));
        proc = new ProcessBuilder(upstreamCmdList.toArray(new String[upstreamCmdList.size()]));
        Process upstreamAdd = proc.start();
        upstreamAdd.waitFor();

        _logger.info("Upstream add process exit code: {}",upstreamAdd.exitValue());
        // Fails the calling test if the upstream link could not be added, before any data is
        // written.
        Assert.assertEquals(0, upstreamAdd.exitValue());
        // Gives the new link one interval before the caller starts writing.
        waitForReplication();
    }

    /* Add replication with pause option and optional projection paths and return the stdout*/
    String addReplica(String srcTable, String dstTable,
            boolean paused, String columns) throws InterruptedException, IOException {
        // Runs the same replica add as setupReplication but with -json and a primitive paused
        // flag. There is no upstream add, no exit-code check and no wait. It returns the joined
        // stdout so a caller can parse status and errors, as testReplicationWithJsonPathWithArray
        // does for a rejected path list.
        ProcessBuilder proc = null;

        //Add replica

        String [] addCmd = { "maprcli",
                                    "table",
                                    "replica",
                                    "add",
                                    "-path",
                                    srcTable,
                                    "-replica",
                                    dstTable,
                                    "-paused",
                                    Boolean.toString(paused),
                                    "-json" };

        ArrayList<String> addCmdList = new ArrayList<String>(Arrays.asList(addCmd));

        // Same optional -columns pair as in setupReplication; with it the argument vector grows
        // from eleven entries to thirteen.
        if (columns != null) {
            addCmdList.add("-columns");
            addCmdList.add(columns);
        }

        proc = new ProcessBuilder(addCmdList.toArray(new String[addCmdList.size()]));
        Process replicaAdd = proc.start();
        replicaAdd.waitFor();
        InputStream is  = replicaAdd.getInputStream();
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String read;

        while ((read = br.readLine()) != null) {
            sb.append(read);
        }
        br.close();
        // Lines are joined without newlines; callers pass the string to MapRDBImpl.newDocument as
        // one JSON text.
        return sb.toString();
    }

    // Lists the replicas of srcTable in JSON form and returns the joined output. Callers read
    // data[0], the first listed replica, for the fields table, paused, isUptodate, Columns and
    // errors.Code. A non-zero exit code fails the calling test instead of returning error text.
    public static String listReplication(String srcTable) throws InterruptedException, IOException {
        String [] listCmd = {
            "maprcli",
            "table",
            "replica",
            "list",
            "-path",
            srcTable,
            "-json"
        };
        // redirectErrorStream merges stderr into stdout, so anything the command writes to stderr
        // also ends up in the returned string.
        ProcessBuilder proc = new ProcessBuilder(listCmd).redirectErrorStream(true);
        Process replicaList = proc.start();
        replicaList.waitFor();
        InputStream is  = replicaList.getInputStream();
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String read;

        while ((read = br.readLine()) != null) {
            sb.append(read);
        }
        br.close();
        System.out.println(sb.toString());

        _logger.info("Replica add process exit code: {}",replicaList.exitValue());
        Assert.assertEquals(0, replicaList.exitValue());
        return sb.toString();
    }

    // Pause replication
    void pauseReplication(String srcTable, String dstTable) throws InterruptedException, IOException {
        // Pauses the srcTable-to-dstTable link and then confirms it through listReplication.
        // Success is judged by empty stdout: any output is logged as an error, and the method
        // returns without asserting, so the calling test carries on. When the pause prints
        // nothing, the first listed replica must report paused as true.
        ProcessBuilder proc = null;

        //Pause replica
        String [] pauseCmd = { "maprcli",
                "table",
                "replica",
                "pause",
                "-path",
                srcTable,
                "-replica",
                dstTable
        };
        proc = new ProcessBuilder(pauseCmd);
        Process replicaPause = proc.start();
        replicaPause.waitFor();
        InputStream is  = replicaPause.getInputStream();
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String read = null;

        while ((read = br.readLine()) != null) {
            sb.append(read);
        }
        br.close();
        // Any non-empty stdout counts as failure, and the list check below is skipped in that
        // case.
        if (0 != sb.length()) {
            _logger.error("Replication failed to pause with error: " + sb.toString());
            return;
        }

        // List and check for paused state
        String listOutput= null;
        listOutput = listReplication(srcTable);
        // Parses the JSON text from listReplication; the path data[0].paused then addresses the
        // paused field of the first element of the data array.
        Document listDoc = MapRDBImpl.newDocument(listOutput);
        Assert.assertNotNull(listDoc);
        // Verify the returned pause option is true
        Assert.assertEquals(listDoc.getBoolean("data[0].paused"), true);

        _logger.info("Paused replication for " + srcTable + " and " + dstTable);
    }


    // Resume replication
    void resumeReplication(String srcTable, String dstTable) throws InterruptedException, IOException {
        // Mirror of pauseReplication for the resume command. When the command prints nothing, the
        // first listed replica must report paused as false. Any printed output is logged and ends
        // the method without an assertion.
        ProcessBuilder proc = null;

        //Resume replica
        String [] resumeCmd = { "maprcli",
                "table",
                "replica",
                "resume",
                "-path",
                srcTable,
                "-replica",
                dstTable
        };
        proc = new ProcessBuilder(resumeCmd);
        Process replicaResume = proc.start();
        replicaResume.waitFor();
        InputStream is  = replicaResume.getInputStream();
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String read = null;

        while ((read = br.readLine()) != null) {
            sb.append(read);
        }
        br.close();
        // Same rule as the pause: output means failure, and the list check is skipped.
        if (0 != sb.length()) {
            _logger.error("Replication failed to resume with error: " + sb.toString());
            return;
        }
        // List and check for resume state
        String listOutput= null;
        listOutput = listReplication(srcTable);
        Document listDoc = MapRDBImpl.newDocument(listOutput);
        Assert.assertNotNull(listDoc);
        // Verify the returned paused option is false
        Assert.assertEquals(listDoc.getBoolean("data[0].paused"), false);
        _logger.info("Resumed replication for " + srcTable + " and " + dstTable);
    }

    // Create column family through CLI
    void createCF(String table, String cfName, String jsonPath) throws IOException, InterruptedException {
        // Creates column family cfName on table, mapped to jsonPath, passing -force true. As with
        // pause and resume, only non-empty stdout counts as failure, and it is logged rather than
        // asserted. A failed creation therefore shows up only later, through the caller's
        // replication checks.
        ProcessBuilder proc = null;

        //Create column family
        String [] createCmd = { "maprcli",
                "table",
                "cf",
                "create",
                "-path",
                table,
                "-cfname",
                cfName,
                "-jsonpath",
                jsonPath,
                "-force",
                "true",
        };
        proc = new ProcessBuilder(createCmd);
        Process createCfProc = proc.start();
        createCfProc.waitFor();
        InputStream is  = createCfProc.getInputStream();
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String read = null;

        while ((read = br.readLine()) != null) {
            sb.append(read);
        }
        br.close();
        if (0 != sb.length()) {
            _logger.error("Failed to create new CF with error: " + sb.toString());
            return;
        }
    }

    // Recursive delete through the hadoop fs shell. The exit code is not checked, so the caller
    // proceeds whether or not the path existed.
    public static void rmDir(String path) throws IOException, InterruptedException {
        ProcessBuilder proc = new ProcessBuilder ("hadoop", "fs", "-rmr", path);
        Process p = proc.start();
        p.waitFor();
    }

    // Shorthand for a comparison of the whole tables without MapReduce, with no column list and
    // with metadata comparison on. With expectedPass false the return value is ignored, and the
    // call serves only to write the diff operations under DIFF_TABLE_OUT_DIR.
    public static void comapreTables(String srcTable, String dstTable, boolean expectedPass) throws Exception {
        compareTables (srcTable, dstTable, false, expectedPass, null, true);
    }

    // Runs DiffTables in-process through ToolRunner. It first removes the previous output
    // directory, so operations from an earlier comparison cannot mix with this one. columns, when
    // set, restricts the comparison to those field paths, which is how projected replicas are
    // checked. A zero return is asserted only when expectedPass is true.
    public static void compareTables(String srcTable, String dstTable, boolean mapreduce,
            boolean expectedPass, String columns, boolean cmpmeta) throws Exception {
        String outdir = DIFF_TABLE_OUT_DIR;
        rmDir (outdir);
        // Ten entries: the five option flags -src, -dst, -outdir, -mapreduce and -cmpmeta, each
        // followed by its value.
        String[] diffCmd = {"-src", srcTable, "-dst", dstTable, "-outdir", outdir, "-mapreduce", Boolean.toString(mapreduce),
                "-cmpmeta", cmpmeta ? "true" : "false"
        };

        ArrayList <String> diffCmdList = new ArrayList<String>(Arrays.asList(diffCmd));
        if (columns != null) {
             diffCmdList.add("-columns");
             diffCmdList.add(columns);
        }

        // toArray(diffCmd) refills diffCmd when the list still has its ten entries, and allocates
        // a new twelve-entry array when -columns was appended, so both cases pass the full
        // argument list. ToolRunner builds a default Configuration when given null.
        int ret = ToolRunner.run (null, new DiffTables(), diffCmdList.toArray(diffCmd));
        if (expectedPass) {
            Assert.assertEquals (0,ret);
        }
    }

    // Applies the operation files in srcDir to dstTableName with the Import tool, without bulkload
    // and without MapReduce, and fails the test on a non-zero return.
    private void importFromDir (String dstTableName, String srcDir) throws IOException, InterruptedException, Exception {

        int ret = ToolRunner.run (null, new Import(),
                new String[]{"-src", srcDir, "-dst", dstTableName, "-bulkload", "false",
                "-mapreduce", "false"});
        Assert.assertEquals(0, ret);
    }


    // Clears outDir, then runs the mapr formatresult command from inDir into it and asserts exit
    // code 0. The diff-then-import tests call it on both operation directories, but the imports
    // that follow read the original directories, not the formatted ones.
    private void formatResult (String inDir, String outDir) throws IOException, InterruptedException {

        rmDir(outDir);
        ProcessBuilder proc = new ProcessBuilder ("mapr", "formatresult", "-indir", inDir, "-outdir", outDir);
        _logger.info("Running command {}", proc.command());
        Process p = proc.start();
        p.waitFor();
        _logger.info("formatresult process exit code: {}",p.exitValue());
        Assert.assertEquals(0, p.exitValue());
    }


    /* Insert 100K records and validate full table replication.
     * Keys are named key<n>.
     */
    @Test
    public void testSingleFamilyReplication() throws Exception {

        // Full-table replication with no column list. 100000 copies of one medium record are
        // written under keys key0 to key99999 and flushed. After one more interval on top of the
        // one inside setupReplication, the two tables must diff equal.
        JsonTable srcTable = DBTests.createOrReplaceTable(SRC_TABLE_NAME);
        JsonTable dstTable = DBTests.createOrReplaceTable(DST_TABLE_NAME);
        setupReplication(srcTable.getPath().toString(), dstTable.getPath().toString(), Boolean.FALSE, null);
        Document d = TestMapRDBWithCluster.getMedRecord();
        for (int i = 0; i < 100000; i++) {
            srcTable.insertOrReplace("key" + i, d);
        }
        // Flushed before the wait, so the buffered inserts are sent before the interval starts.
        srcTable.flush();
        waitForReplication();
        _logger.info("Comparing tables");
        // expectedPass true, so any difference between the tables fails the test.
        comapreTables (srcTable.getPath().toString(), dstTable.getPath().toString(), true);
   }


   /**
    * Test replication with the default column family only and full table replication.
    */
   @Test
    public void testSingleColumnFamily2() throws Exception {
        // Same load as the previous test, followed by a diff-then-import cycle. A first diff,
        // whose result is ignored, writes operation files for both sides, and each side imports
        // the operations meant for it. A second diff must then pass. A last pass reads both tables
        // in step and requires the first 100000 documents to be equal pairwise.
        JsonTable srcTable = DBTests.createOrReplaceTable(SRC_TABLE_NAME);
        JsonTable dstTable = DBTests.createOrReplaceTable(DST_TABLE_NAME);
        setupReplication(srcTable.getPath().toString(),
                dstTable.getPath().toString(), Boolean.FALSE, null);
        Document d = TestMapRDBWithCluster.getMedRecord();

        for (int i = 0; i < 100000; i++) {
            srcTable.insertOrReplace("key" + i, d);
        }

        srcTable.flush();
        // Waits two intervals, 30000 ms, on top of the one taken inside setupReplication.
        Thread.sleep(2 * REPL_SLEEP_INTERVAL);

        // Compare the tables using the hadoop utility to generate operations
        comapreTables (srcTable.getPath().toString(), dstTable.getPath().toString(), false);

        // Format the replication operations
        formatResult ("/tmp/difftables/OpsForDstTable", "/tmp/difftables/OpsForDstTableDecoded");
        // Both operation directories are formatted into their Decoded siblings. Each formatResult
        // call clears its own output directory first.
        formatResult ("/tmp/difftables/OpsForSrcTable", "/tmp/difftables/OpsForSrcTableDecoded");

        // And import the operations into the tables
        importFromDir (dstTable.getPath().toString(), "/tmp/difftables/OpsForDstTable");
        // Each table receives only the operations written for it: OpsForDstTable goes into the
        // destination above, OpsForSrcTable into the source here.
        importFromDir (srcTable.getPath().toString(), "/tmp/difftables/OpsForSrcTable");

        // After the imports this diff must return zero, because expectedPass is true.
        comapreTables (srcTable.getPath().toString(), dstTable.getPath().toString(), true);

        // Now iterate and compare the tables in the program without using Hadoop API
        DocumentStream s = srcTable.find();
        Iterator<Document> siter = s.iterator();

        DocumentStream d2 = dstTable.find();
        Iterator<Document> diter = d2.iterator();

        // Both streams are read in step, so the pairwise check depends on both scans returning
        // documents in the same key order. next throws NoSuchElementException if either table
        // yields fewer than 100000 documents.
        for (int i = 0; i < 100000; ++i) {
            Document sdoc = siter.next();
            Document ddoc = diter.next();
            Assert.assertEquals(sdoc, ddoc);
        }
        // Both streams are closed once the fixed count has been read, even if more documents
        // remain.
        s.close();
        d2.close();
    }

    // Three column families on both tables, paused replication of selected paths, write 100K records
    @Test
    public void testSingleColumnFamilyWithColumns() throws Exception {

        // Three column families, mapped to a.b, x.y and a.b.c.d, are set up identically on both
        // tables, and replication is created paused and limited to a path list. The rest follows
        // the cycle of testSingleColumnFamily2. The first diff compares the whole tables and its
        // result is ignored. The imports reconcile both sides, and a second whole-table diff and a
        // pairwise read must then agree.
        Map<String, String> cfPathMap = new HashMap<String, String>();
        cfPathMap.put ("cf1", "a.b");
        cfPathMap.put ("cf2", "x.y");
        cfPathMap.put ("cf3", "a.b.c.d");

        JsonTable srcTable = DBTests.createOrReplaceTable(SRC_TABLE_NAME, cfPathMap);
        JsonTable dstTable = DBTests.createOrReplaceTable(DST_TABLE_NAME, cfPathMap);

        // Joined below into one comma-separated string, in which the empty entry stays as an empty
        // segment between two commas.
        String[] replJsonPaths = {"a.b.c", "a.b.c.d", "", "x.y"};
        String replJsonPathString = "";
        // The first path is taken without a comma and each later one with a leading comma, so the
        // result is "a.b.c,a.b.c.d,,x.y". An empty entry at the front would leave the string
        // empty, and the next path would then be taken without a comma, so leading empty entries
        // disappear.
        for (String path : replJsonPaths) {
            if (replJsonPathString.length() > 0) {
                replJsonPathString += ("," + path);
            } else {
                replJsonPathString = path;
            }
        }

        // Boolean.TRUE creates the link paused. The final comparisons rely on the diff and import
        // steps below rather than on replication.
        setupReplication(srcTable.getPath().toString(),
                dstTable.getPath().toString(), Boolean.TRUE, replJsonPathString);

        Document d = MapRDBImpl.newDocument()
            .set("a.b.c", "abc")
            .set("a.b.d", "abd")
            .set("a.b.c.d", "abcd")
            .set("a.c.d", "acd")
            .set("x.y.z", "xyz");
        for (int i = 0; i < 100000; i++) {
            srcTable.insertOrReplace("key" + i, d);
        }
        srcTable.flush();
        // A fixed 30000 ms wait, twice REPL_SLEEP_INTERVAL, written as a literal.
        Thread.sleep(30000);

        // Compare the tables using the hadoop utility to generate operations
        comapreTables (srcTable.getPath().toString(), dstTable.getPath().toString(), false);

        // Format the replication operations
        formatResult ("/tmp/difftables/OpsForDstTable", "/tmp/difftables/OpsForDstTableDecoded");
        formatResult ("/tmp/difftables/OpsForSrcTable", "/tmp/difftables/OpsForSrcTableDecoded");

        // And import the operations into the tables
        importFromDir (dstTable.getPath().toString(), "/tmp/difftables/OpsForDstTable");
        importFromDir (srcTable.getPath().toString(), "/tmp/difftables/OpsForSrcTable");

        // The column list stays null, so this whole-table diff counts the unlisted fields too.
        comapreTables (srcTable.getPath().toString(), dstTable.getPath().toString(), true);

        // Now iterate and compare
        DocumentStream s = srcTable.find();
        Iterator<Document> siter = s.iterator();

        DocumentStream d2 = dstTable.find();
        Iterator<Document> diter = d2.iterator();

        for (int i = 0; i < 100000; ++i) {
            Document sdoc = siter.next();
            Document ddoc = diter.next();
            Assert.assertEquals(sdoc, ddoc);
        }
        s.close();
        d2.close();
    }

    // Both tables get the same three families, each named after and mapped to a path of the same
    // name. ImmutableMap keeps insertion order, so the two maps list the families in different
    // orders. The link is created paused, and the test then runs the same diff, format, import,
    // diff and pairwise-read cycle as testSingleColumnFamily2.
    @Test
    public void testMultipleColumnFamily2() throws Exception {
        Map<String, String> sm = ImmutableMap.of(
                "map", "map",
                "Friends", "Friends",
                "dummy", "dummy");

        Map<String, String> dm = ImmutableMap.of(
                "Friends", "Friends",
                "dummy", "dummy",
                "map", "map");

        JsonTable srcTable = DBTests.createOrReplaceTable(SRC_TABLE_NAME, sm);
        JsonTable dstTable = DBTests.createOrReplaceTable(DST_TABLE_NAME, dm);
        setupReplication(srcTable.getPath().toString(),
                dstTable.getPath().toString(), Boolean.TRUE, null);
        Document d = TestMapRDBWithCluster.getMedRecord();

        for (int i = 0; i < 100000; i++) {
            srcTable.insertOrReplace("key" + i, d);
        }

        srcTable.flush();
        Thread.sleep(30000);

        // Compare the tables using the hadoop utility to generate operations
        comapreTables (srcTable.getPath().toString(), dstTable.getPath().toString(), false);

        // Format the replication operations
        formatResult ("/tmp/difftables/OpsForDstTable", "/tmp/difftables/OpsForDstTableDecoded");
        formatResult ("/tmp/difftables/OpsForSrcTable", "/tmp/difftables/OpsForSrcTableDecoded");

        // And import the operations into the tables
        importFromDir (dstTable.getPath().toString(), "/tmp/difftables/OpsForDstTable");
        importFromDir (srcTable.getPath().toString(), "/tmp/difftables/OpsForSrcTable");

        // Informational only: the message mixes srcTable.getName with dstTable.getPath and has no
        // separators between the parts.
        _logger.info ("src table" + srcTable.getName().toString() + "dst table" + dstTable.getPath().toString() +
                " /tmp/difftables/OpsForDstTable");

        comapreTables (srcTable.getPath().toString(), dstTable.getPath().toString(), true);

        // Now iterate and compare
        DocumentStream s = srcTable.find();
        Iterator<Document> siter = s.iterator();

        DocumentStream d2 = dstTable.find();
        Iterator<Document> diter = d2.iterator();

        for (int i = 0; i < 100000; ++i) {
            Document sdoc = siter.next();
            Document ddoc = diter.next();
            Assert.assertEquals(sdoc, ddoc);
        }
        s.close();
        d2.close();
    }

    // Creates tables whose family layouts differ, with cf2 only on the source and cf4 only on the
    // destination. The replica's path list includes an empty entry and paths spread across those
    // families. The test then checks the first listed replica: the destination path, not paused,
    // up to date, and a Columns string. The final count compares the listed columns with the
    // requested ones.
    @Test
    public void testCliReplicationSetupWithJsonPath() throws Exception {
        Map<String, String> srcMap = ImmutableMap.of ( "cf1", "a.b", "cf2", "a.b.c.d", "cf3", "x.y");
        Map<String, String> dstMap = ImmutableMap.of ( "cf1", "a.b",  "cf3", "x.y", "cf4", "c.d");
        JsonTable srcTable = DBTests.createOrReplaceTable(SRC_TABLE_NAME, srcMap);
        JsonTable dstTable = DBTests.createOrReplaceTable(DST_TABLE_NAME, dstMap);

        // create replication entry
        String replPaths = "a.b.c,a.b.c.d,,x.y.z.w,a.c.b,c.d,c.d.e.f,a.b.d";
        setupReplication(srcTable.getPath().toString(),
                dstTable.getPath().toString(), false, replPaths);

        String listOutput = null;
        listOutput = listReplication(srcTable.getPath().toString());

        Document listDoc = MapRDBImpl.newDocument(listOutput);
        Assert.assertNotNull(listDoc);

        // Written to stderr so both paths appear in the test log if the assertion that follows
        // fails.
        System.err.println("data[0].table = " + listDoc.getString("data[0].table"));
        System.err.println("dstTable = " + dstTable.getPath().toString());

        Assert.assertEquals(listDoc.getString("data[0].table"), dstTable.getPath().toString());
        Assert.assertEquals(listDoc.getBoolean("data[0].paused"), false);
        Assert.assertEquals(listDoc.getBoolean("data[0].isUptodate"), true);

        // Columns holds the replicated paths as the server reports them, as one comma-separated
        // string.
        String replColumns = listDoc.getString("data[0].Columns");
        Assert.assertNotNull(replColumns);

        String[] replColList = replColumns.split(",");
        // String.split keeps the empty string between the two adjacent commas and drops only
        // trailing empty strings, so this array has 8 entries.
        String[] origReplColList = replPaths.split(",");

        List<String> verified = new ArrayList<String>();
        // The break after the first match means each reported column is counted at most once.
        // Reported columns with no match among the requested ones are not counted.
        for (String replCol : replColList) {
            for (String origReplCol : origReplColList) {
                if (replCol.equals(origReplCol)) {
                    verified.add(replCol);
                    break;
                }
            }
        }
        // 8 requested entries minus 3: the test expects exactly 5 reported columns to match
        // requested ones.
        Assert.assertEquals(origReplColList.length - 3, verified.size());
    }

    /**
     *  Verify that replication of selected JsonPaths works correctly.
     *  Only "a.b.c", "x.y.z", "x.y" and "a.c.d" are replicated, so "a.b.d" and "a.c.e"
     *  must not show up on the destination table.
     */
    @Test
    public void testReplicationWithMultiCFProjection() throws Exception {

        // Project replication on a.b.c, x.y.z, x.y, a.c.d
        Map<String, String> srcMap = ImmutableMap.of ( "cf1", "a.b", "cf2", "a.b.c.d", "cf3", "x.y");
        // Replicates a.b.c, x.y.z, x.y and a.c.d into a destination whose families differ from the
        // source's, and writes 100000 documents holding both listed and unlisted fields. It checks
        // that only listed fields arrive, that the replica reports no error code, and that a
        // projected diff passes.
        Map<String, String> dstMap = ImmutableMap.of ( "cf1", "a.b",  "cf3", "x.y", "cf4", "c.d");
        JsonTable srcTable = DBTests.createOrReplaceTable(SRC_TABLE_NAME, srcMap);
        JsonTable dstTable = DBTests.createOrReplaceTable(DST_TABLE_NAME, dstMap);

        String replPaths = "a.b.c,x.y.z,x.y,a.c.d";
        setupReplication(srcTable.getPath().toString(),
                dstTable.getPath().toString(), false, replPaths);

        String listOutput = null;
        listOutput = listReplication(srcTable.getPath().toString());

        Document listDoc = MapRDBImpl.newDocument(listOutput);
        Assert.assertNotNull(listDoc);

        Assert.assertEquals(listDoc.getString("data[0].table"), dstTable.getPath().toString());
        Assert.assertEquals(listDoc.getBoolean("data[0].paused"), false);
        Assert.assertEquals(listDoc.getBoolean("data[0].isUptodate"), true);

        String replColumns = listDoc.getString("data[0].Columns");
        Assert.assertNotNull(replColumns);

        // a.b.c, x.y.z, x.y.w (which sits under x.y) and a.c.d fall under the list. a.b.d and
        // a.c.e do not.
        Document doc = MapRDBImpl.newDocument()
            .set("a.b.c", "abc")
            .set("a.b.d", "abd")
            .set("x.y.z", "xyz")
            .set("x.y.w", "xyw")
            .set("a.c.d", "acd")
            .set("a.c.e", "ace");

        try {
            int n = 100000;
            int key = n;
            // n is tested before it is incremented, so the loop runs for n = 100000 to 199999,
            // 100000 times, while key goes from key100000 to key199999.
            while (n++ < 200000) {
                String keyStr = "key" + key++;
                srcTable.insertOrReplace(keyStr, doc);
            }
        } catch (Exception e) {
            _logger.error("Failed to load 100K documents into table " + srcTable.getPath().toString());
            throw e;
        }
        srcTable.flush();
        waitForReplication();

        listOutput = listReplication(srcTable.getPath().toString());

        listDoc = MapRDBImpl.newDocument(listOutput);
        Assert.assertNotNull(listDoc);

        Assert.assertEquals(listDoc.getString("data[0].table"), dstTable.getPath().toString());
        Assert.assertEquals(listDoc.getBoolean("data[0].paused"), false);
        Assert.assertEquals(listDoc.getBoolean("data[0].isUptodate"), true);

        String replConfigColumns = listDoc.getString("data[0].Columns");
        Assert.assertNotNull(replConfigColumns);

        // getString returns null when the path is absent, so this passes only if the first replica
        // has no errors.Code field.
        Assert.assertNull(listDoc.getString("data[0].errors.Code"));

        DocumentStream ds = dstTable.find();
        Iterator<Document> docItr = ds.iterator();

        int count = 0;
        // Every destination document must hold the four projected fields and neither unlisted one.
        // x.y.w arrives because its parent x.y is listed.
        while (docItr.hasNext()) {
            Document rec = docItr.next();
            Assert.assertNull(rec.getValue("a.b.d"));
            Assert.assertNull(rec.getValue("a.c.e"));
            Assert.assertEquals("abc", rec.getString("a.b.c"));
            Assert.assertEquals("acd", rec.getString("a.c.d"));
            Assert.assertEquals("xyz", rec.getString("x.y.z"));
            Assert.assertEquals("xyw", rec.getString("x.y.w"));
            ++count;
        }
        ds.close();
        // The count confirms that all 100000 documents were replicated, not merely that the ones
        // present are correct.
        Assert.assertEquals(100000, count);

        // Passes replPaths as the column list, so only the replicated paths are compared, with
        // metadata comparison off.
        compareTables (srcTable.getPath().toString(), dstTable.getPath().toString(),
                false, true, replPaths, false);
    }

    /**
     *  Insert 100K records in src table; pause replication, create on the dst table the column family
     *  "a.b.c.d" that exists only on the src table, then resume replication.
     *  All records should be replicated and the replica should report no errors.
     */
    @Test
    public void testReplicationWithJsonPathMismatch() throws Exception {

        // Uses the same layouts as the projection test but full-table replication, so the source
        // holds family cf2 on a.b.c.d, which the destination lacks. After 100000 documents are
        // loaded, the link is paused, cf2 is created on the destination, and the link is resumed.
        // The replica must then be up to date with no error code, and every destination document
        // must carry all six fields.
        Map<String, String> srcMap = ImmutableMap.of ( "cf1", "a.b", "cf2", "a.b.c.d", "cf3", "x.y");
        Map<String, String> dstMap = ImmutableMap.of ( "cf1", "a.b",  "cf3", "x.y", "cf4", "c.d");
        JsonTable srcTable = DBTests.createOrReplaceTable(SRC_TABLE_NAME, srcMap);
        JsonTable dstTable = DBTests.createOrReplaceTable(DST_TABLE_NAME, dstMap);

        setupReplication(srcTable.getPath().toString(),
                dstTable.getPath().toString(), false, null);

        String listOutput = null;
        listOutput = listReplication(srcTable.getPath().toString());

        Document listDoc = MapRDBImpl.newDocument(listOutput);
        Assert.assertNotNull(listDoc);

        Assert.assertEquals(listDoc.getString("data[0].table"), dstTable.getPath().toString());
        Assert.assertEquals(listDoc.getBoolean("data[0].paused"), false);
        Assert.assertEquals(listDoc.getBoolean("data[0].isUptodate"), true);

        Document doc = MapRDBImpl.newDocument()
            .set("a.b.c", "abc")
            .set("a.b.d", "abd")
            .set("x.y.z", "xyz")
            .set("x.y.w", "xyw")
            .set("a.c.d", "acd")
            .set("a.c.e", "ace");

        try {
            int n = 100000;
            int key = n;
            // Same key arithmetic as in testReplicationWithMultiCFProjection: keys key100000 to
            // key199999, 100000 documents.
            while (n++ < 200000) {
                String keyStr = "key" + key++;
                srcTable.insertOrReplace(keyStr, doc);
            }
        } catch (Exception e) {
            _logger.error("Failed to load 100K documents into table " + srcTable.getPath().toString());
            throw e;
        }
        // The flush comes before the pause, so the writes have been sent to the source table
        // before replication is stopped.
        srcTable.flush();

        // PAUSE replication
        pauseReplication(srcTable.getPath().toString(), dstTable.getPath().toString());

        // create the missing column family on the destination
        createCF(dstTable.getPath().toString(), "cf2", "a.b.c.d");

        // RESUME  to trigger replication
        resumeReplication(srcTable.getPath().toString(), dstTable.getPath().toString());

        // Check for the error message on 'list' output
        waitForReplication();
        listOutput= null;
        listOutput = listReplication(srcTable.getPath().toString());
        listDoc = MapRDBImpl.newDocument(listOutput);
        Assert.assertNotNull(listDoc);

        // listDoc was read after the wait, so the checks below use the state seen once replication
        // has had time to catch up.

        Assert.assertEquals(listDoc.getBoolean("data[0].isUptodate"), true);

        // Verify replication does not have error
        Assert.assertNull(listDoc.getString("data[0].errors.Code"));

        //  Verify that 100K records got replicated
        DocumentStream ds = dstTable.find();
        Iterator<Document> docItr = ds.iterator();

        int count = 0;
        while (docItr.hasNext()) {
            Document rec = docItr.next();
            // Unlike the projection test, the unlisted-looking fields a.b.d and a.c.e must be
            // present, because this link carries the whole table.
            Assert.assertEquals("abd", rec.getString("a.b.d"));
            Assert.assertEquals("ace", rec.getString("a.c.e"));
            Assert.assertEquals("abc", rec.getString("a.b.c"));
            Assert.assertEquals("acd", rec.getString("a.c.d"));
            Assert.assertEquals("xyz", rec.getString("x.y.z"));
            Assert.assertEquals("xyw", rec.getString("x.y.w"));
            ++count;
        }
        ds.close();
        Assert.assertEquals(100000, count);

        compareTables (srcTable.getPath().toString(), dstTable.getPath().toString(),
                false, true, null, false);
    }

    /**
     *  Negative Test
     *  Verify that replication with jsonPath having "field path array" fails as expected at the time of replica creation
     *  Replication projection: "a.b.c,x.y.z[10],a.c.d"
     *  Replica creation failed with jsonPath having a field path as "x.y.z[10]".
     */
    @Test
    public void testReplicationWithJsonPathWithArray() throws Exception {

        // Negative case: the path list contains an array element, x.y.z[10], and the replica add
        // is expected to be rejected. addReplica is used instead of setupReplication because the
        // test needs the JSON output and must not assert on exit codes or add an upstream.
        Map<String, String> srcMap = ImmutableMap.of ( "cf1", "a.b", "cf2", "a.b.c.d", "cf3", "x.y");
        Map<String, String> dstMap = ImmutableMap.of ( "cf1", "a.b",  "cf3", "x.y", "cf4", "c.d");
        JsonTable srcTable = DBTests.createOrReplaceTable(SRC_TABLE_NAME, srcMap);
        JsonTable dstTable = DBTests.createOrReplaceTable(DST_TABLE_NAME, dstMap);

        String replPaths = "a.b.c,x.y.z[10],a.c.d";
        String addOutput = addReplica (srcTable.getPath().toString(),
                dstTable.getPath().toString(), false, replPaths);

        // The JSON text from addReplica is parsed so that status and errors can be read by path.
        Document outDoc = MapRDBImpl.newDocument(addOutput);
        Assert.assertTrue(outDoc != null);
        Assert.assertEquals ("ERROR", outDoc.getString("status"));
        // The error id is read as a double and compared against 22 with zero tolerance, so it must
        // match exactly.
        Assert.assertEquals (22.0, outDoc.getDouble("errors[0].id"), 0.0);
    }


    /*  Verify that deletes and updates on replicated and non-replicated fields are handled correctly.
     *  Replicate "a.b.c", "x.y.z", "x.y", "a.c.d" and "a.m", then apply a series of updates,
     *  field deletes and finally a row delete on the source, checking the destination after each step.
     */

    @Test
    public void testReplicationUpdatesWithMultiCFProjection() throws Exception {

        // Replicates five paths and takes one document, key1, through a series of steps: an
        // insert, field deletes, a subtree replacement, new fields under a.c, a delete of a
        // replicated field, and a row delete. After each step a projected diff must pass, and
        // direct reads check which fields the destination holds.
        Map<String, String> srcMap = ImmutableMap.of ( "cf1", "a.b", "cf2", "x.y");
        Map<String, String> dstMap = ImmutableMap.of ( "cf1", "a.b",  "cf2", "x.y", "cf3", "c.d");
        JsonTable srcTable = DBTests.createOrReplaceTable(SRC_TABLE_NAME, srcMap);
        JsonTable dstTable = DBTests.createOrReplaceTable(DST_TABLE_NAME, dstMap);

        String replPaths = "a.b.c,x.y.z,x.y,a.c.d,a.m";
        setupReplication(srcTable.getPath().toString(),
                dstTable.getPath().toString(), false, replPaths);

        String listOutput = null;
        listOutput = listReplication(srcTable.getPath().toString());

        Document listDoc = MapRDBImpl.newDocument(listOutput);
        Assert.assertNotNull(listDoc);

        Assert.assertEquals(listDoc.getString("data[0].table"), dstTable.getPath().toString());
        Assert.assertEquals(listDoc.getBoolean("data[0].paused"), false);
        Assert.assertEquals(listDoc.getBoolean("data[0].isUptodate"), true);

        String replColumns = listDoc.getString("data[0].Columns");
        Assert.assertNotNull(replColumns);

        Document doc = MapRDBImpl.newDocument();
        doc.set("a.b.c", "abc")
            .set("a.b.d", "abd")
            .set("x.y.z", "xyz")
            .set("x.y.w", "xyw")
            .setArray("x.y.a", "One", 2, "Three")
            .set("a.m", "am")
            .set("c.d.e", "cde");

        // insert rather than insertOrReplace, because key1 is new on the freshly recreated table.
        srcTable.insert("key1", doc);
        srcTable.flush();

        waitForReplication();

        // Verify that all replicable docs were replicated.
        compareTables (srcTable.getPath().toString(), dstTable.getPath().toString(),
                false, true, replPaths, false);

        // x.y.a must arrive as a three-element array with its mixed types intact. a.b.d and c.d.e
        // are unlisted, and a.c.d is listed but never written, so all three are absent.
        Document readDoc = dstTable.findById("key1");
        Assert.assertEquals("abc", readDoc.getString("a.b.c"));
        Assert.assertEquals("xyz", readDoc.getString("x.y.z"));
        Assert.assertEquals("xyw", readDoc.getString("x.y.w"));
        Assert.assertEquals(Value.Type.ARRAY, readDoc.getValue("x.y.a").getType());
        Assert.assertEquals("One", readDoc.getString("x.y.a[0]"));
        Assert.assertEquals(2, readDoc.getInt("x.y.a[1]"));
        Assert.assertEquals("Three", readDoc.getString("x.y.a[2]"));
        Assert.assertEquals("am", readDoc.getString("a.m"));
        Assert.assertNull(readDoc.getString("a.b.d"));
        Assert.assertNull(readDoc.getString("c.d.e"));
        Assert.assertNull(readDoc.getString("a.c.d"));

        // One mutation object is reused for every step. empty() is called before each reuse so
        // that operations from an earlier step are not applied again.
        DocumentMutation mut = MapRDBImpl.newMutation();

        // Remove a.b.d and m from source
        mut.delete("a.b.d").delete("m");
        // The document has no top-level m, so of these two deletes only a.b.d names an existing
        // field. a.b.d is unlisted, and the projected diff afterwards must still pass.
        srcTable.update("key1", mut);
        srcTable.flush();

        waitForReplication();

        compareTables (srcTable.getPath().toString(), dstTable.getPath().toString(),
                false, true, replPaths, false);
        // Now replace a.b on source. Both a.b.c & a.b.d should get removed
        mut.empty();
        // Replacing a.b with a string drops the map beneath it, so the listed a.b.c must also
        // vanish from the destination.
        mut.setOrReplace("a.b", "ab");
        srcTable.update("key1", mut);
        srcTable.flush();
        waitForReplication();

        compareTables (srcTable.getPath().toString(), dstTable.getPath().toString(),
                false, true, replPaths, false);

        readDoc = dstTable.findById("key1");
        Assert.assertNull(readDoc.getValue("a.b.c"));
        Assert.assertNull(readDoc.getValue("a.b.d"));

        // Check that the other replicated fields are untouched
        Assert.assertEquals("xyz", readDoc.getString("x.y.z"));
        Assert.assertEquals("xyw", readDoc.getString("x.y.w"));
        Assert.assertEquals(Value.Type.ARRAY, readDoc.getValue("x.y.a").getType());
        Assert.assertEquals("One", readDoc.getString("x.y.a[0]"));
        Assert.assertEquals(2, readDoc.getInt("x.y.a[1]"));
        Assert.assertEquals("Three", readDoc.getString("x.y.a[2]"));
        Assert.assertEquals("am", readDoc.getString("a.m"));

        // Now delete a.m, replace the x.y sub tree and add fields under a.c on src.

        mut.empty();
        // After this step a.m is gone, and x.y becomes the string "xy", removing x.y.z, x.y.w and
        // x.y.a. a.c.d.f falls under the listed a.c.d and must appear on the destination. a.c.dd.f
        // lies under a.c.dd, which is not listed, and must not appear.
        mut.delete("a.m").setOrReplace("x.y", "xy").setOrReplace("a.c.d.f", "acdf").setOrReplace("a.c.dd.f", "acddf");
        srcTable.update("key1", mut);
        srcTable.flush();

        waitForReplication();

        compareTables (srcTable.getPath().toString(), dstTable.getPath().toString(),
                false, true, replPaths, false);

        readDoc = dstTable.findById("key1");
        Assert.assertNull(readDoc.getValue("a.b.c"));
        Assert.assertNull(readDoc.getValue("a.b.d"));
        Assert.assertNull(readDoc.getValue("x.y.z"));
        Assert.assertNull(readDoc.getValue("x.y.w"));
        Assert.assertNull(readDoc.getValue("a.c.dd.f"));
        Assert.assertNull(readDoc.getValue("a.m"));

        Assert.assertEquals("xy", readDoc.getString("x.y"));
        Assert.assertEquals("acdf", readDoc.getString("a.c.d.f"));

        mut.empty();
        // Now delete a replicable column to check if replication deletes push through.
        mut.delete("x.y");
        srcTable.update("key1", mut);
        srcTable.flush();
        waitForReplication();
        readDoc = dstTable.findById("key1");
        // With x.y deleted, that listed path is gone from the destination, while a.c.d.f from the
        // previous step must remain.
        Assert.assertNull(readDoc.getValue("x.y"));
        Assert.assertEquals("acdf", readDoc.getString("a.c.d.f"));

        compareTables (srcTable.getPath().toString(), dstTable.getPath().toString(),
                false, true, replPaths, false);

        // Now delete the doc
        srcTable.delete("key1");
        srcTable.flush();
        waitForReplication();
        // findById is expected to still return a document after the row delete, since getValue is
        // called on it, and every listed path must be absent.
        readDoc = dstTable.findById("key1");
        Assert.assertNull(readDoc.getValue("a.b.c"));
        Assert.assertNull(readDoc.getValue("c.d"));
        Assert.assertNull(readDoc.getValue("x.y"));
        Assert.assertNull(readDoc.getValue("a.c.d"));
        Assert.assertNull(readDoc.getValue("a.m"));

        compareTables (srcTable.getPath().toString(), dstTable.getPath().toString(),
                false, true, replPaths, false);
    }

    /**
     *   Test replication of single field paths - insert records, validate replication,
     *   delete the records and validate again
     */
    @Test
    public void testReplicationSingleFieldPathProjection() throws Exception {
        // Both tables share four families, including cf4 on a.b.c nested inside cf1's a.b. The
        // replicated paths fall under those families, plus m.n.o outside all of them. Five
        // documents are inserted and then deleted, and each phase is followed by a projected diff
        // that includes metadata.
        Map<String, String> cfMap = ImmutableMap.of ( "cf1", "a.b", "cf2", "x.y", "cf3", "c.d", "cf4", "a.b.c");
        JsonTable srcTable = DBTests.createOrReplaceTable(SRC_TABLE_NAME, cfMap);
        JsonTable dstTable = DBTests.createOrReplaceTable(DST_TABLE_NAME, cfMap);

        String replPaths = "a.b.d.e,x.y.z.w,c.d.e.f,a.b.c.d,m.n.o";
        setupReplication(srcTable.getPath().toString(),
                dstTable.getPath().toString(), false, replPaths);

        Document doc = MapRDBImpl.newDocument();
        doc.set("a.b.d.e", "abde")
            .set("x.y.z.w", "xyzw")
            .set("c.d.e.f", "cdef")
            .set("a.b.c.d", "abcd")
            .set("m.n.o", "mno");

        int numRecords = 5;
        int maxKey = 2*numRecords;
        int count = numRecords;
        // count is tested before it is incremented, and the key uses the incremented value. With
        // numRecords 5 the loop runs for count 5 to 9 and writes key6 to key10, flushing each
        // write separately.
        while (count++ < maxKey) {
            String key = "key" + Integer.toString((count));
            srcTable.insertOrReplace(key, doc);
            srcTable.flush();
        }

        waitForReplication();

        compareTables (srcTable.getPath().toString(), dstTable.getPath().toString(),
                false, true, replPaths, true);

        // count is reset so the delete loop visits the same keys, key6 to key10.
        count = numRecords;
        while (count++ < maxKey) {
            String key = "key" + Integer.toString((count));
            srcTable.delete (key);
            srcTable.flush();
        }

        waitForReplication();

        compareTables (srcTable.getPath().toString(), dstTable.getPath().toString(),
                false, true, replPaths, true);
    }

    /**
     * Test autosetup replication.
     */
    @Test
    public void testAutoSetup() throws Exception {
        // Tests the replica autosetup command, using replica paths that no other code here
        // creates. Six runs use different -columns lists: one path, a duplicated path, a path plus
        // an empty segment, a duplicate plus an empty segment, two paths, and a lone comma. Each
        // run is checked by a diff restricted to the same column list, with metadata, that must
        // pass. The exit code of autosetup itself is not read.
        JsonTable srcTable = DBTests.createOrReplaceTable(SRC_TABLE_NAME);
        // The source holds one document with two top-level fields, a and c, so the list "a,c"
        // names every field it has.
        final Document doc = MapRDBImpl.newDocument().set("a", "b").set("c", "d");
        // No flush or wait follows; each comparison runs as soon as its autosetup process exits.
        srcTable.insertOrReplace("key", doc);

        /* Set up autosetup */
        final String[] autosetup = {"maprcli", "table", "replica", "autosetup", "-path", srcTable.getPath().toString(), "-replica", "/tmp/dst", "-columns", "a"};
        final ArrayList<String> autosetupCmdList = new ArrayList<String>(Arrays.asList(autosetup));

        // Each of the six runs builds its own argument array. ProcessBuilder is given a copy of
        // the list contents, and waitFor blocks until the command ends.
        ProcessBuilder proc = new ProcessBuilder(autosetupCmdList.toArray(new String[autosetupCmdList.size()]));
        Process setupAuto = proc.start();
        setupAuto.waitFor();

        /* Verify correctness */
        compareTables (srcTable.getPath().toString(), "/tmp/dst", false, true, "a", true);

        /* Try setting up autosetup with duplicate columns */
        final String[] autosetupdup = {"maprcli", "table", "replica", "autosetup", "-path", srcTable.getPath().toString(), "-replica", "/tmp/dstdup", "-columns", "a,a"};
        final ArrayList<String> autosetupdupCmdList = new ArrayList<String>(Arrays.asList(autosetupdup));

        proc = new ProcessBuilder(autosetupdupCmdList.toArray(new String[autosetupdupCmdList.size()]));
        setupAuto = proc.start();
        setupAuto.waitFor();

        /* Verify correctness */
        compareTables (srcTable.getPath().toString(), "/tmp/dstdup", false, true, "a,a", true);

        /* Test setting up duplicate segment - default cf */
        final String[] autosetupdupdef = {"maprcli", "table", "replica", "autosetup", "-path", srcTable.getPath().toString(), "-replica", "/tmp/dstdupdef", "-columns", "a,,"};
        final ArrayList<String> autosetupdupdefCmdList = new ArrayList<String>(Arrays.asList(autosetupdupdef));

        proc = new ProcessBuilder(autosetupdupdefCmdList.toArray(new String[autosetupdupdefCmdList.size()]));
        setupAuto = proc.start();
        setupAuto.waitFor();

        /* Verify correctness */
        compareTables (srcTable.getPath().toString(), "/tmp/dstdupdef", false, true, "a,,", true);

        /* Test setting up duplicate segment - specifying the same seg twice */
        final String[] autosetupdupseg = {"maprcli", "table", "replica", "autosetup", "-path", srcTable.getPath().toString(), "-replica", "/tmp/dstdupseg", "-columns", "a,a,"};
        final ArrayList<String> autosetupdupsegCmdList = new ArrayList<String>(Arrays.asList(autosetupdupseg));

        proc = new ProcessBuilder(autosetupdupsegCmdList.toArray(new String[autosetupdupsegCmdList.size()]));
        setupAuto = proc.start();
        setupAuto.waitFor();

        /* Verify correctness */
        compareTables (srcTable.getPath().toString(), "/tmp/dstdupseg", false, true, "a,a,", true);


        /* Test setting up duplicate segment - specifying whole table repl */
        final String[] autosetupfull = {"maprcli", "table", "replica", "autosetup", "-path", srcTable.getPath().toString(), "-replica", "/tmp/dstdupfull", "-columns", "a,c"};
        final ArrayList<String> autosetupfullCmdList = new ArrayList<String>(Arrays.asList(autosetupfull));

        proc = new ProcessBuilder(autosetupfullCmdList.toArray(new String[autosetupfullCmdList.size()]));
        setupAuto = proc.start();
        setupAuto.waitFor();

        /* Verify correctness */
        compareTables (srcTable.getPath().toString(), "/tmp/dstdupfull", false, true, "a,c", true);

        /* Test setting up segment of length 1 */
        final String[] autosetupsingleseg = {"maprcli", "table", "replica", "autosetup", "-path", srcTable.getPath().toString(), "-replica", "/tmp/dstseg", "-columns", ","};
        final ArrayList<String> autosetupsinglesegCmdList = new ArrayList<String>(Arrays.asList(autosetupsingleseg));

        proc = new ProcessBuilder(autosetupsinglesegCmdList.toArray(new String[autosetupsinglesegCmdList.size()]));
        setupAuto = proc.start();
        setupAuto.waitFor();

        /* Verify correctness */
        compareTables (srcTable.getPath().toString(), "/tmp/dstseg", false, true, ",", true);
    }

    /* Incremental bulkload into a replicated table:
     * records are bulkloaded from copySrc into replSrc, which replicates a subset of fields to replDst.
     * This test validates that the bulkloaded records are replicated with the projection applied.
     */

    @Test
    public void testReplicationOfIncrementalBulkloadDestination() throws Exception {
        // Tests a bulkload copy into a replicated table. 100000 documents are written to a
        // separate origin table, then CopyTable, with bulkload true and mapreduce false, loads
        // them into the replication source. The test checks that the copy is complete, that source
        // and destination agree on the replicated paths, and that two unlisted fields exist on the
        // source but not on the destination.
        Map<String, String> cfMap = ImmutableMap.of ( "cf1", "a.b", "cf2", "x.y", "cf3", "c.d", "cf4", "a.b.c");

        /* copySrc is the origin of the bulkload copy */
        JsonTable copySrc = DBTests.createOrReplaceTable(SRC_TABLE_NAME + "_copyorigin", cfMap);
        JsonTable replSrc = DBTests.createOrReplaceTable(SRC_TABLE_NAME, cfMap);
        JsonTable replDst = DBTests.createOrReplaceTable(DST_TABLE_NAME, cfMap);

        String replPaths = "a.b.c,x.y.z,x.y,a.c.d,a.m";
        setupReplication(replSrc.getPath().toString(),
                replDst.getPath().toString(), false, replPaths);


        Document doc = MapRDBImpl.newDocument();
        doc.set("a.b.c", "abc")
            .set("a.b.d", "abd")
            .set("x.y.z", "xyz")
            .set("x.y.w", "xyw")
            .setArray("x.y.a", "One", 2, "Three")
            .set("a.m", "am")
            .set("c.d.e", "cde");

        int nRows = 100000;
        int maxCount = 2*nRows, count = nRows;

        // Keys use the incremented count, so they run from key100001 to key200000.
        while (count++ < maxCount) {
            copySrc.insertOrReplace("key" + count, doc);
        }
        copySrc.flush();
        // The origin table is flushed and closed before CopyTable reads it.
        copySrc.close();
        String[] copyCmd =  {"-src", copySrc.getPath().toString(), "-dst", replSrc.getPath().toString(),
                                "-bulkload", "true", "-mapreduce", "false", "-preserve_ts", "true"};

        int ret = 0;

        try {
            // Unlike compareTables, this passes a fresh Configuration rather than null.
            ret = ToolRunner.run (new Configuration(), new CopyTable(), copyCmd);
            // A failed assertion throws AssertionError, which catch (Exception) does not
            // intercept. Only exceptions from CopyTable itself are logged and rethrown.
            Assert.assertEquals(ret, 0);
        } catch (Exception e) {
            _logger.error ("CopyTable with mapreduce=false, bulkload=true  for src="
                    + SRC_TABLE_NAME +", dst=" + DST_TABLE_NAME + " failed.");
            throw e;
        }

        waitForReplication();
        // Verify that all records got copied from copySrc to replSrc
        compareTables (copySrc.getPath().toString(), replSrc.getPath().toString(),
                false, true, null, true);

        // Verify that replSrc and replDst match on the replicated fields.
        compareTables (replSrc.getPath().toString(), replDst.getPath().toString(),
                false, true, replPaths, true);

        String notInReplProjection  = "c.d.e,a.b.d";
        // find with field paths returns documents projected to those fields, so each result holds
        // at most a.b.d and c.d.e.
        DocumentStream ds =  replSrc.find(notInReplProjection.split(","));
        Iterator<Document> itr = ds.iterator();

        // Requires at least one source document, so the loop below cannot pass by reading nothing.
        Assert.assertTrue (itr.hasNext());

        Document readDoc;
        while (itr.hasNext()) {
            readDoc = itr.next();
            Assert.assertEquals("abd", readDoc.getString("a.b.d"));
            Assert.assertEquals("cde", readDoc.getString("c.d.e"));
        }
        ds.close();

        // On the destination the same projection must yield neither field. There is no hasNext
        // check first, so an empty result also passes.
        ds =  replDst.find(notInReplProjection.split(","));
        itr =  ds.iterator();

        while (itr.hasNext()) {
            readDoc = itr.next();
            Assert.assertNull(readDoc.getValue("a.b.d"));
            Assert.assertNull(readDoc.getValue("c.d.e"));
        }
        ds.close();
    }


    /**
     *   Create source and destination tables with the same column families and replicate a projection.
     *   Insert records and verify that the tables match, then apply updates and deletes of fields
     *   on the source and compare the tables again.
    */
    @Test
    public void testReplicationDiffPatchWorkflowWithProjection() throws Exception {
        // Both sides have identical family layouts, and seven paths are replicated, including a.b
        // and its descendant a.b.c.d. After 100000 inserts and a projected diff with metadata,
        // keys are updated in rotation with three different mutations. A projected diff without
        // metadata must then pass.
        Map<String, String> srcMap = ImmutableMap.of ( "cf1", "a.b", "cf2", "x.y", "cf3", "c.d", "cf4", "a.b.c");
        Map<String, String> dstMap = ImmutableMap.of ( "cf1", "a.b", "cf2", "x.y", "cf3", "c.d", "cf4", "a.b.c");
        JsonTable srcTable = DBTests.createOrReplaceTable(SRC_TABLE_NAME, srcMap);
        JsonTable dstTable = DBTests.createOrReplaceTable(DST_TABLE_NAME, dstMap);

        String replPaths = "a.b,a.b.c.d,x.y.z,x.y,a.c.d,a.m,c.d.e";
        setupReplication(srcTable.getPath().toString(),
                dstTable.getPath().toString(), false, replPaths);

        String listOutput = null;
        listOutput = listReplication(srcTable.getPath().toString());

        Document listDoc = MapRDBImpl.newDocument(listOutput);
        Assert.assertNotNull(listDoc);

        Assert.assertEquals(listDoc.getString("data[0].table"), dstTable.getPath().toString());
        Assert.assertEquals(listDoc.getBoolean("data[0].paused"), false);
        Assert.assertEquals(listDoc.getBoolean("data[0].isUptodate"), true);

        String replColumns = listDoc.getString("data[0].Columns");
        Assert.assertNotNull(replColumns);

        int nRows = 100000;

        Document doc = MapRDBImpl.newDocument();
        doc.set("a.b.c.d", "abcd")
            .set("a.b.d", "abd")
            .set("x.y.z", "xyz")
            .set("x.y.w", "xyw")
            .setArray("x.y.a", "One", 2, "Three")
            .set("a.m", "am")
            .set("c.d.e", "cde");

        int count = nRows, maxKey = 2*nRows;

        System.out.println ("Inserting " + Integer.toString(nRows) + " records...");
        // count runs from 100000 to 199999, and the post-increment key gives key100000 to
        // key199999.
        while (count < maxKey) {
            srcTable.insert("key" + Integer.toString(count++), doc);
        }
        srcTable.flush();

        waitForReplication();

        System.out.println ("Comparing the tables, should match...");

        // Verify that both tables are Identical
        compareTables (srcTable.getPath().toString(), dstTable.getPath().toString(),
                false, true, replPaths, true);

        count = nRows;
        DocumentMutation mut = MapRDBImpl.newMutation();

        // Apply a different update to each of three consecutive keys in turn
        while (count < maxKey) {
            // Reset before each of the three mutations, so they do not accumulate on the shared
            // object.
            mut.empty();
            mut.setOrReplace("a.b", "ab");
            srcTable.update("key" + Integer.toString(count++), mut);

            mut.empty();
            mut.delete("a.m").setOrReplace("x.y", "xy").setOrReplace("a.c.d.f", "acdf").setOrReplace("a.c.dd.f", "acddf");
            srcTable.update("key" + Integer.toString(count++), mut);

            mut.empty();
            mut.delete("x.y");
            srcTable.update("key" + Integer.toString(count++), mut);
        }
        srcTable.flush();
        waitForReplication();

        // Verify that the tables match
        compareTables (srcTable.getPath().toString(), dstTable.getPath().toString(),
                false, true, replPaths, false);
    }

    /**
     * Verify that replication happens correctly with asymmetric replicas:
     * the destination table holds fields {a.b.c, a.b.d, a.b.e, a.c.d}
     * and only "a.b.c", "a.b.d" and "x.y" are replicated.
     */
    @Test
    public void testReplicationWithAsymmetricReplicaUpdates() throws Exception {
        // Both tables use the default layout, but replication is limited to a.b.c, a.b.d and x.y,
        // and the destination is preloaded with its own values for five keys. Each step writes to
        // the source and checks that listed paths on the destination follow the source. Unlisted
        // ones such as a.b.e and a.c.d keep their destination values.
        JsonTable srcTable = DBTests.createOrReplaceTable(SRC_TABLE_NAME);
        JsonTable dstTable = DBTests.createOrReplaceTable(DST_TABLE_NAME);

        String replPaths = "a.b.c,a.b.d,x.y";
        setupReplication(srcTable.getPath().toString(),
                dstTable.getPath().toString(), false, replPaths);

        // Insert some data into destination table
        Document doc = MapRDBImpl.newDocument();
        doc.set("a.b.c", "dst_abc").set("a.b.d", "dst_abd").set("a.b.e", "dst_abe").set("a.c.d", "dst_acd");
        // Written directly on the destination, giving keys key1 to key5 values the source never
        // had.
        dstTable.insertOrReplace ("key1", doc);
        dstTable.insertOrReplace ("key2", doc);
        dstTable.insertOrReplace ("key3", doc);
        dstTable.insertOrReplace ("key4", doc);
        dstTable.insertOrReplace ("key5", doc);
        dstTable.flush();

        // Replace field a.b on src with a number. Fields a.b.c & a.b.d should get deleted
        // on the destination
        doc.set("a.b", 10);
        srcTable.insertOrReplace ("key1", doc);
        srcTable.flush();
        waitForReplication();

        doc = dstTable.findById("key1");
        Assert.assertNull(doc.getValue("a.b.c"));
        Assert.assertNull(doc.getValue("a.b.d"));
        Assert.assertEquals("dst_abe", doc.getString("a.b.e"));
        // a.b.e is unlisted and a.c.d lies outside the projection, so both keep their destination
        // values even though a.b became a number on the source.
        Assert.assertEquals("dst_acd", doc.getString("a.c.d"));

        // Now set a.b to a map containing c.d on src instead. a.b.c should be
        // replicated and merged with the existing fields on the destination.

        doc.empty();
        Document subDoc = MapRDBImpl.newDocument();
        subDoc.set("c.d", "abcd");
        DocumentMutation mut = MapRDBImpl.newMutation();
        // Sets a.b on key2, which was never written to the source, to the map {c: {d: "abcd"}}.
        // The listed a.b.c carries that map across, and the destination's own a.b.d and a.b.e
        // stay.
        mut.set("a.b", subDoc);
        srcTable.update("key2", mut);
        srcTable.flush();
        waitForReplication();

        doc = dstTable.findById("key2");
        Assert.assertEquals(Value.Type.MAP, doc.getValue("a.b.c").getType());
        Assert.assertEquals("abcd",doc.getString("a.b.c.d"));
        Assert.assertEquals("dst_acd", doc.getString("a.c.d"));
        Assert.assertNotNull(doc.getValue("a.b.d"));
        Assert.assertNotNull(doc.getValue("a.b.e"));

        // Now replace the doc on src with a.b holding only e.c - a.b.e.c is not replicated
        // while a.b.c & a.b.d get deleted on the destination
        doc.empty();
        subDoc.empty();
        subDoc = MapRDBImpl.newDocument();
        subDoc.set("e.c", "abec");
        // key3 on the source becomes {a: {b: {e: {c: "abec"}}}}. The listed a.b.c and a.b.d are
        // absent, so they are removed on the destination. a.b.e.c is not written there because
        // a.b.e is unlisted.
        doc.set("a.b", subDoc);
        srcTable.insertOrReplace("key3", doc);
        srcTable.flush();
        waitForReplication();

        doc = dstTable.findById("key3");
        Assert.assertNull(doc.getValue("a.b.c"));
        Assert.assertNull(doc.getValue("a.b.d"));
        Assert.assertEquals("dst_abe", doc.getString("a.b.e"));
        Assert.assertEquals("dst_acd", doc.getString("a.c.d"));
        Assert.assertNull(doc.getValue("a.b.e.c"));

        // Delete a.b.c from source and ensure that a.b.c is deleted in destination
        mut.empty();
        // Only a.b.c is deleted. The destination's a.b.d keeps "dst_abd", because the source's
        // key2 never had a.b.d.
        mut.delete("a.b.c");
        srcTable.update("key2", mut);
        srcTable.flush();
        waitForReplication();
        doc = dstTable.findById("key2");
        Assert.assertNull(doc.getValue("a.b.c"));
        Assert.assertEquals("dst_abd", doc.getString("a.b.d"));
        Assert.assertEquals("dst_abe", doc.getString("a.b.e"));
        Assert.assertEquals("dst_acd", doc.getString("a.c.d"));

        // But delete a.b - a.b.d should get deleted but not a.b.e
        mut.empty();
        // Deleting the parent a.b removes the listed paths under it, a.b.c and a.b.d, but not the
        // unlisted a.b.e.
        mut.delete("a.b");
        srcTable.update("key2", mut);
        srcTable.flush();
        waitForReplication();
        doc = dstTable.findById("key2");
        Assert.assertNull(doc.getValue("a.b.c"));
        Assert.assertNull(doc.getValue("a.b.d"));
        Assert.assertEquals("dst_abe", doc.getString("a.b.e"));
        Assert.assertEquals("dst_acd", doc.getString("a.c.d"));

        // Delete a.c - nothing should be deleted as it is non-replicable
        mut.empty();
        // key5 was never written to the source and a.c lies outside the projection, so the
        // destination's key5 must be unchanged.
        mut.delete("a.c");
        srcTable.update("key5", mut);
        srcTable.flush();
        waitForReplication();

        doc = dstTable.findById("key5");
        Assert.assertEquals("dst_abc", doc.getString("a.b.c"));
        Assert.assertEquals("dst_abd", doc.getString("a.b.d"));
        Assert.assertEquals("dst_acd", doc.getString("a.c.d"));

        // delete the docs from source, verify that the replicated fields get deleted
        // and no doc has x.y in it
        srcTable.delete("key1");
        srcTable.delete("key2");
        srcTable.delete("key3");
        srcTable.delete("key4");
        srcTable.delete("key5");
        srcTable.flush();

        waitForReplication();

        // Row deletes on the source may remove only listed paths; the switch then checks, per key,
        // which destination-only fields must survive.
        DocumentStream ds = dstTable.find();

        Iterator<Document> it = ds.iterator();
        while (it.hasNext()) {
            doc = it.next();
            Assert.assertNull(doc.getValue("a.b.c"));
            Assert.assertNull(doc.getValue("a.b.d"));
            Assert.assertNull(doc.getValue("x.y"));

            // key1 to key4 must still hold a.b.e and a.c.d, and key5 is checked only for a.c.d. An
            // id outside key1 to key5 goes to the default branch, whose assertion on the id string
            // is there to fail the test for such a row.
            switch (doc.getIdString()) {
            case ("key1"): {
                Assert.assertEquals("dst_abe", doc.getString("a.b.e"));
                Assert.assertEquals("dst_acd", doc.getString("a.c.d"));
                break;
            }
            case ("key2"): {
                Assert.assertEquals("dst_abe", doc.getString("a.b.e"));
                Assert.assertEquals("dst_acd", doc.getString("a.c.d"));
                break;
            }
            case ("key3"): {
                Assert.assertEquals("dst_abe", doc.getString("a.b.e"));
                Assert.assertEquals("dst_acd", doc.getString("a.c.d"));
                break;
            }
            case ("key4"): {
                Assert.assertEquals("dst_abe", doc.getString("a.b.e"));
                Assert.assertEquals("dst_acd", doc.getString("a.c.d"));
                break;
            }
            case ("key5"): {
                Assert.assertEquals("dst_acd", doc.getString("a.c.d"));
                break;
            }
            default:
                Assert.assertNull(doc.getId().toString());
                break;
            }
        }
        ds.close();
    }


    /* Test that the key order of fields in the replicated record matches those in the original records when
     * fields are deleted from the destination table
     * Insert/append fields into the dst row in a particular order
     * apply deletes from source and verify that the order of fields is preserved.
    */

    @Test
    public void testReplicationWithFieldOrderFPDelete() throws Exception {
        // Checks the field order recorded on a destination row whose fields were written in a
        // chosen sequence, after the source replaces the row with values that leave the listed
        // paths empty. Reads go through the table implementation with deleted-field KeyValues
        // enabled, and each KeyValue's order value is compared with its expected position.
        JsonTable srcTable = DBTests.createOrReplaceTable(SRC_TABLE_NAME);
        // The cast to MapRDBTableImpl is needed for setPrivateOption, and documents read back are
        // cast to DBDocumentImpl to reach getKeyValue.
        MapRDBTableImpl dstTable = (MapRDBTableImpl)DBTests.createOrReplaceTable(DST_TABLE_NAME);

        /* Set mode to generate KeyValues for deleted fields */
        dstTable.setPrivateOption(BaseJsonTable.TablePrivateOption.GET_DELETES, true);

        String replPaths = "a.b.d.e,a.b.e.f,a.b.c.d,a.c.d.e,a.d.e.f";
        setupReplication(srcTable.getPath().toString(),
                dstTable.getPath().toString(), false, replPaths);

        Document doc = MapRDBImpl.newDocument();

        // Insert some data into destination table
        doc.set("a.c.d.e", "dst_acde");
        dstTable.insertOrReplace("key1", doc);
        dstTable.flush();

        DocumentMutation mut = MapRDBImpl.newMutation();

        // Now add subsequent fields individually in an adversarial order (reverse) so that we can check if the replication order is correct (should be first).
        mut.set("a.e.f.g", "aefg");
        // Fields under a are written one at a time: a.c first by the insert, then a.e, then a.d.
        dstTable.update("key1", mut);
        dstTable.flush();

        mut.empty();
        mut.set("a.d.e.f", "dst_adef");
        dstTable.update("key1", mut);
        dstTable.flush();

        doc.empty();
        doc.set("a.b", "10").set("a.c", "ac").set ("a.d", "ad"); // Previous field is overwritten.
        // The source row holds only scalars at a.b, a.c and a.d, so none of the listed four-level
        // paths can exist on the source.
        srcTable.insertOrReplace("key1", doc);
        srcTable.flush();

        waitForReplication();

        DocumentStream ds = dstTable.find();

        Iterator<Document> itr = ds.iterator();
        // Requires the destination row to be readable, so the order checks cannot pass vacuously.
        Assert.assertTrue(itr.hasNext());
        while (itr.hasNext()) {
            DBDocumentImpl readDoc = (DBDocumentImpl) itr.next();

            // Under a, the children written on the destination take a.c = 0, a.e = 1 and a.d = 2,
            // in the order they were written. a.b, which the destination never wrote itself, takes
            // 3. Under a.b, the entries a.b.c, a.b.d and a.b.e take 0, 1 and 2.
            KeyValue kv = readDoc.getKeyValue("a.b.c");
            Assert.assertTrue (kv.getOrderOfField() == 0);

            kv = readDoc.getKeyValue("a.b.d");
            Assert.assertTrue (kv.getOrderOfField() == 1);

            kv = readDoc.getKeyValue("a.b.e");
            Assert.assertTrue (kv.getOrderOfField() == 2);

            kv = readDoc.getKeyValue("a.b");
            Assert.assertTrue (kv.getOrderOfField() == 3);

            kv = readDoc.getKeyValue("a.c");
            Assert.assertTrue (kv.getOrderOfField() == 0);

            kv = readDoc.getKeyValue("a.d");
            Assert.assertTrue (kv.getOrderOfField() == 2);

            kv = readDoc.getKeyValue("a.e");
            Assert.assertTrue (kv.getOrderOfField() == 1);

            System.out.println(readDoc);
        }
        ds.close();
    }

    /* Test that the key order of fields in the replicated record matches those in the original records when
     * a row deleted on the origin table
     * Insert/append fields into the dst row in a particular order
     * apply row delete from source and verify that the order of fields is preserved.
    */

    @Test
    public void testReplicationWithFieldOrderRowDelete() throws Exception {
        // Same order check as testReplicationWithFieldOrderFPDelete, but the source deletes key1
        // outright instead of replacing it. The destination row also holds the top-level fields b
        // and x.
        JsonTable srcTable = DBTests.createOrReplaceTable(SRC_TABLE_NAME);
        MapRDBTableImpl dstTable = (MapRDBTableImpl)DBTests.createOrReplaceTable(DST_TABLE_NAME);

        /* Set mode to generate KeyValues for deleted fields */
        dstTable.setPrivateOption(BaseJsonTable.TablePrivateOption.GET_DELETES, true);

        String replPaths = "a.b.d.e,a.b.e.f,a.b.c.d,a.c.d.e,a.d.e.f";
        setupReplication(srcTable.getPath().toString(),
                dstTable.getPath().toString(), false, replPaths);

        Document doc = MapRDBImpl.newDocument();

        // Insert some data into destination table
        doc.set("b.c.d", "dst_bcd").set("x.y.z", "dst_xyz");
        // b.c.d and x.y.z are inserted together, before anything under a. So at top level b and x
        // take order 0 and 1, and a, added by the first update, takes 2.
        dstTable.insertOrReplace("key1", doc);
        dstTable.flush();

        DocumentMutation mut = MapRDBImpl.newMutation();

        // Now add subsequent fields individually in an adversarial order (reverse) so that we can check if the replication order is correct (should be first).
        mut.set("a.c.d.e", "dst_acde");
        // The updates add a.c, a.e and a.d in that order, which gives the order values 0, 1 and 2
        // under a checked below.
        dstTable.update("key1", mut);
        dstTable.flush();

        mut.empty();
        mut.set("a.e.f.g", "dst_aefg");
        dstTable.update("key1", mut);
        dstTable.flush();

        mut.empty();
        mut.set("a.d.e.f", "dst_adef");
        dstTable.update("key1", mut);
        dstTable.flush();

        // This row delete is the only write to the source; key1 never existed there.
        srcTable.delete("key1");
        srcTable.flush();

        waitForReplication();

        DocumentStream ds = dstTable.find();

        Iterator<Document> itr = ds.iterator();
        Assert.assertTrue(itr.hasNext());
        while(itr.hasNext()) {
            DBDocumentImpl readDoc = (DBDocumentImpl) itr.next();

            KeyValue kv = readDoc.getKeyValue("a.b.c");
            Assert.assertTrue (kv.getOrderOfField() == 0);

            kv = readDoc.getKeyValue("a.b.d");
            Assert.assertTrue (kv.getOrderOfField() == 1);

            kv = readDoc.getKeyValue("a.b.e");
            Assert.assertTrue (kv.getOrderOfField() == 2);

            kv = readDoc.getKeyValue("a.b");
            Assert.assertTrue (kv.getOrderOfField() == 3);

            kv = readDoc.getKeyValue("a.c");
            Assert.assertTrue (kv.getOrderOfField() == 0);

            kv = readDoc.getKeyValue("a.d");
            Assert.assertTrue (kv.getOrderOfField() == 2);

            kv = readDoc.getKeyValue("a.e");
            Assert.assertTrue (kv.getOrderOfField() == 1);

            // a.e.f.g is not under any listed path, so the value written on the destination must
            // survive the row delete.
            Assert.assertEquals("dst_aefg",readDoc.getString("a.e.f.g")); // No field order for a.e.*

            kv = readDoc.getKeyValue("b");
            Assert.assertTrue (kv.getOrderOfField() == 0);

            kv = readDoc.getKeyValue("x");
            Assert.assertTrue (kv.getOrderOfField() == 1);

            kv = readDoc.getKeyValue("a");
            Assert.assertTrue (kv.getOrderOfField() == 2);

            System.out.println(readDoc);
        }
        ds.close();
    }

    /* Verify that replication updates "take" correctly
     * 1. setup replication of "a.b.c" and "x.y.z"
     * 2. insert a single field a.b.c, then overwrite the doc with field a.b.d
     * 3. verify that none of the replicated fields is present on dst
     * 4. set a.b.c.d on src and verify that it was replicated
     * 5. overwrite doc in dst with {a.c.d, x.z.y}
     * 6. delete key on src table and verify that the non-replicated fields in dst are kept
     */
    @Test
    public void testReplicationUpdatesWithSingleCFProjection() throws Exception {
        /* Replicate only updates for fields "a.b.c", "x.y.z" */
        JsonTable srcTable = DBTests.createOrReplaceTable(SRC_TABLE_NAME);
        // Replicates only a.b.c and x.y.z from a source with the default layout. key1 first holds
        // a.b.c and is then replaced by a document holding only a.b.d, after which a.b.c.d is set.
        // Finally the destination row is overwritten directly and the source row deleted, leaving
        // only the destination's unlisted fields.
        MapRDBTableImpl dstTable = (MapRDBTableImpl)DBTests.createOrReplaceTable(DST_TABLE_NAME);

        String replPaths = "a.b.c,x.y.z"; /* Replicate fields "a.b.c", "x.y.z" only */
        setupReplication(srcTable.getPath().toString(),
                dstTable.getPath().toString(), false, replPaths);

        Document doc = MapRDBImpl.newDocument();
        doc.set("a.b.c", "abc");
        srcTable.insertOrReplace ("key1", doc);
        waitForReplication();

        doc.empty();
        doc.set("a.b.d", "abd");
        srcTable.insertOrReplace ("key1", doc);
        waitForReplication();

        // After the replace, the source holds only a.b.d, which is unlisted, so none of the three
        // paths may be present.
        Document readDoc = dstTable.findById("key1");
        Assert.assertNull(readDoc.getValue("a.b.c"));
        Assert.assertNull(readDoc.getValue("a.b.d"));
        Assert.assertNull(readDoc.getValue("x.y.z"));

        // Now set a.b.c.d on source. Since it lies under the replicated path a.b.c,
        // it should be replicated
        DocumentMutation mut = MapRDBImpl.newMutation();
        // a.b.c.d lies under the listed a.b.c, so setOrReplace on the source must carry it to the
        // destination.
        mut.setOrReplace("a.b.c.d", "abcd");
        srcTable.update("key1", mut);
        srcTable.flush();
        waitForReplication();

        readDoc = dstTable.findById("key1");
        Assert.assertEquals("abcd", readDoc.getString("a.b.c.d")); //a.b.c should also be replicated

        // Now create a doc on dst with fields "a.c.d" & "x.z.y"
        doc.empty();
        doc.set("a.c.d", "dst_acd").set("x.z.y", "dst_xzy");
        // Overwriting the destination row drops the replicated a.b.c.d there and leaves only the
        // unlisted paths a.c.d and x.z.y.
        dstTable.insertOrReplace("key1", doc);
        dstTable.flush();

        // Now delete doc on src & check the corresponding doc on destination
        srcTable.delete("key1");
        srcTable.flush();
        waitForReplication();
        // After the source row delete, the fields written directly on the destination must remain,
        // and the listed paths must stay absent.
        readDoc = dstTable.findById("key1");

        // ensure that non-replicable fields are not deleted
        Assert.assertEquals("dst_acd", readDoc.getString("a.c.d"));
        Assert.assertEquals("dst_xzy", readDoc.getString("x.z.y"));

        // Ensure that replicable fields are absent in destination table
        Assert.assertNull(readDoc.getValue("a.b.c"));
        Assert.assertNull(readDoc.getValue("x.y.z"));
    }
}
