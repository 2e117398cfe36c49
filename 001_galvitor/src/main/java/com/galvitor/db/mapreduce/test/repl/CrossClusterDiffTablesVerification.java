/*
 * Manual test of table replication limited to a set of field paths, checked both by
 * DiffTablesWithCrc and by reading the replica directly. It needs two clusters mounted under
 * /mapr/cluster1 and /mapr/cluster2; the @Before method only prints that requirement. The test
 * creates source and replica tables with different column-family maps and sets up replication of
 * five paths. It then applies an insert, a replace of a parent field, a mixed mutation, a field
 * delete and a row delete, each followed by flush, a ten-second wait and checks. @After deletes
 * both tables if present.
 */
package com.galvitor.db.mapreduce.test.repl;

import com.google.common.collect.ImmutableMap;
import com.galvitor.db.JsonTable;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.mapreduce.tools.DiffTablesWithCrc;
import com.galvitor.db.tests.utils.DBTests;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.apache.hadoop.util.ToolRunner;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.ojai.Document;
import org.ojai.Value;
import org.ojai.store.DocumentMutation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CrossClusterDiffTablesVerification {
  private static final Logger _logger = LoggerFactory.getLogger(CrossClusterDiffTablesVerification.class);

  private final static String SRC_CLUSTER_PATH =  "/mapr/cluster1";
  private final static String DST_CLUSTER_PATH =  "/mapr/cluster2";

  private final static String SRC_TABLE_NAME = "/srctable";
  private final static String DST_TABLE_NAME = "/dsttable";
  private final static String SRC_TABLE_PATH = SRC_CLUSTER_PATH + SRC_TABLE_NAME;
  private final static String DST_TABLE_PATH = DST_CLUSTER_PATH + DST_TABLE_NAME;

  private static final String DIFF_TABLE_OUT_DIR = "/tmp/difftables";

  @Before
  public void startupBeforeTest() throws IOException {
    System.out.println("WARNING: Tests in CrossClusterDiffTablesVerification require pre-test manual setup" +
        " between two M7 clusters with names \"cluster1\" and \"cluster2\"" +
        " and both should have MapReduce with mapr-resourcemanager and mapr-gateway installed.");
  }

  @After
  public void cleanupAfter() throws IOException {
    // The existence checks let cleanup run even when the test failed before creating one or both
    // tables.
    if (MapRDBImpl.tableExists(SRC_TABLE_PATH) == true) {
      MapRDBImpl.deleteTable(SRC_TABLE_PATH);
    }
    if (MapRDBImpl.tableExists(DST_TABLE_PATH) == true) {
      MapRDBImpl.deleteTable(DST_TABLE_PATH);
    }
  }

  /**
   * Unlike the non-MapReduce diffs, this runs DiffTablesWithCrc with "-mapreduce true"; the return
   * code is only asserted when expectedPass is true.
   */
  public static void compareTablesWithCRC(String srcTable, String dstTable,
                           boolean expectedPass, final String columns, final boolean cmpmeta) throws Exception {
    final String outdir = DIFF_TABLE_OUT_DIR;
    TestRepl.rmDir(outdir);
    String[] diffCrcCmd = new String[]{
        "-src", srcTable,
        "-dst", dstTable,
        "-outdir", outdir,
        "-mapreduce", "true",
        "-cmpmeta", cmpmeta == true ? "true" : "false"
    };
    // A list is used so the "-columns" pair is appended only for non-null columns. With it the
    // list holds 12 entries, more than the 10-slot diffCrcCmd, so toArray allocates a new array;
    // without it toArray fills diffCrcCmd itself.
    ArrayList<String> diffCmdList = new ArrayList<String>(Arrays.asList(diffCrcCmd));
    if (columns != null) {
      diffCmdList.add("-columns");
      diffCmdList.add(columns);
    }
    int ret = ToolRunner.run(
        null,
        new DiffTablesWithCrc(),
        diffCmdList.toArray(diffCrcCmd));
    if (expectedPass) {
      Assert.assertEquals(0, ret);
    }
  }

  // Specify replication paths for the source table
  // Sync check on DST table - should pass after each new replicated path
  @Test
  public void CrossClusterReplicateAndCompare() throws Exception, IOException, InterruptedException {
    Map<String, String> srcMap =
        ImmutableMap.of("cf1", "a.b",
            "cf2", "x.y");

    // The replica has an extra family cf3 for c.d, which the source lacks.
    Map<String, String> dstMap =
        ImmutableMap.of("cf1", "a.b",
            "cf2", "x.y", "cf3", "c.d");

    _logger.info("Creating source and destination tables...");

    JsonTable srcTable = DBTests.createOrReplaceTable(SRC_CLUSTER_PATH, SRC_TABLE_NAME, srcMap);
    JsonTable dstTable = DBTests.createOrReplaceTable(DST_CLUSTER_PATH, DST_TABLE_NAME, dstMap);
    _logger.info("Source = " + srcTable.getPath().toString() + "\nReplica = " + dstTable.getPath().toString());

    // Paths a.b.d, x.y.w is under x.y, and c.d.e is under no entry, so the inserted a.b.d and
    // c.d.e are expected to be absent in the replica.
    String replPaths = "a.b.c,x.y.z,x.y,a.c.d,a.m";

    TestRepl.setupReplication(srcTable.getPath().toString(), dstTable.getPath().toString(), false, replPaths);
    _logger.info("Set up replication ...");
    String listOutput = TestRepl.listReplication(srcTable.getPath().toString());
    // The listing output is parsed as JSON; its first entry must be unpaused, up to date and list
    // Columns.
    Document listDoc = MapRDBImpl.newDocument(listOutput);
    Assert.assertNotNull(listDoc);
    Assert.assertEquals(listDoc.getBoolean("data[0].paused"), false);
    Assert.assertEquals(listDoc.getBoolean("data[0].isUptodate"), true);
    String replColumns  = listDoc.getString("data[0].Columns");
    Assert.assertNotNull(replColumns);

    Document doc = MapRDBImpl.newDocument();
    doc.set("a.b.c", "abc").set("a.b.d", "abd").set("x.y.z", "xyz")
        .set("x.y.w", "xyw").setArray("x.y.a", new Object[] {"One", 2, "Three"})
        .set("a.m", "am").set("c.d.e", "cde");

		/* Importing data */
    _logger.info("Inserting records ...");

    srcTable.insert("key1", doc);
    srcTable.flush();
    // The fixed sleep gives replication time to apply the write before the replica is read; each
    // later step repeats it.
    Thread.sleep(10000); //sleep to allow replication to kick in

    _logger.info("Comparing source and replica tables ...");
    compareTablesWithCRC(srcTable.getPath().toString(),
        dstTable.getPath().toString(), true, replPaths, false);

    // Verify the contents of dstTable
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

    // Cell update should not be replicated
    // Replace a non-leaf field
    DocumentMutation mut = MapRDBImpl.newMutation();
    // Replacing a.b with a scalar removes a.b.c and a.b.d at the source; a.b itself is not in
    // replPaths, and the replica is expected to hold none of a.b, a.b.c or a.b.d.
    mut.setOrReplace("a.b", "ab");
    srcTable.update("key1", mut);
    srcTable.flush();
    Thread.sleep(10000);

    compareTablesWithCRC(srcTable.getPath().toString(),
        dstTable.getPath().toString(), true, replPaths, false);

    //Verify that now a.b.c and a.b.d are not present in the target
    //table entry
    readDoc = dstTable.findById("key1");
    Assert.assertNull(readDoc.getValue("a.b.c"));
    Assert.assertNull(readDoc.getValue("a.b.d"));
    Assert.assertNull(readDoc.getValue("a.b"));
    Assert.assertEquals("xyz", readDoc.getString("x.y.z"));
    Assert.assertEquals("xyw", readDoc.getString("x.y.w"));
    Assert.assertEquals(Value.Type.ARRAY, readDoc.getValue("x.y.a").getType());
    Assert.assertEquals("One", readDoc.getString("x.y.a[0]"));
    Assert.assertEquals(2, readDoc.getInt("x.y.a[1]"));
    Assert.assertEquals("Three", readDoc.getString("x.y.a[2]"));
    Assert.assertEquals("am", readDoc.getString("a.m"));

    // Add a non-leaf field along with its subfields via update mutation ...
    mut.empty();
    // a.m is deleted and x.y, which is replicated, is replaced by a scalar that drops x.y.z, x.y.w
    // and x.y.a. a.c.d.f falls under replicated a.c.d, while a.c.dd.f falls under no path and must
    // stay absent.
    mut.delete("a.m").setOrReplace("x.y", "xy")
        .setOrReplace("a.c.d.f", "acdf").setOrReplace("a.c.dd.f", "acddf");
    srcTable.update("key1", mut);
    srcTable.flush();
    Thread.sleep(10000);

    // Verify that non-leaf cells are replicated and CF-1 does not contain "a.m" but
    // contains "a.c.d.f" in the replicated table
    compareTablesWithCRC(srcTable.getPath().toString(), dstTable.getPath().toString(),
        true, replPaths, false);

    readDoc = dstTable.findById("key1");
    Assert.assertNull(readDoc.getValue("a.b.c"));
    Assert.assertNull(readDoc.getValue("a.b.d"));
    Assert.assertNull(readDoc.getValue("a.b"));
    Assert.assertNull(readDoc.getValue("x.y.z"));
    Assert.assertNull(readDoc.getValue("x.y.w"));
    Assert.assertNull(readDoc.getValue("a.c.dd.f"));
    Assert.assertNull(readDoc.getValue("a.m"));
    Assert.assertEquals("xy", readDoc.getString("x.y"));
    Assert.assertEquals("acdf", readDoc.getString("a.c.d.f"));

    // Delete a non-leaf field ..
    mut.empty();
    // Deleting the replicated x.y must remove it from the replica while a.c.d.f remains; here the
    // replica is read before the CRC comparison.
    mut.delete("x.y");
    srcTable.update("key1", mut);
    srcTable.flush();
    Thread.sleep(10000);

    // Verify that non-leaf cell is replicated and CF-2 retains "a.c.d.f"
    readDoc = dstTable.findById("key1");
    Assert.assertNull(readDoc.getValue("x.y"));
    Assert.assertEquals("acdf", readDoc.getString("a.c.d.f"));
    compareTablesWithCRC(srcTable.getPath().toString(),
        dstTable.getPath().toString(), true, replPaths, false);

    // Finally, delete the entire row ...
    srcTable.delete("key1");
    srcTable.flush();
    Thread.sleep(10000);

    // Verify that target table is now empty for key1
    readDoc = dstTable.findById("key1");
    Assert.assertNull(readDoc);
    compareTablesWithCRC(srcTable.getPath().toString(),
        dstTable.getPath().toString(), true, replPaths, false);
  }
}
