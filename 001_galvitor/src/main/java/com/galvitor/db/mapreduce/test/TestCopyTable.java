/*
 * Integration tests that copy a JSON document table with the CopyTable tool and then check the
 * result, either by running the DiffTables tool against the source or by scanning the destination
 * directly. Before each test the source table is rebuilt with four column families and 100,000
 * documents, and any leftover destination is removed; after each test both are deleted. Test
 * methods set static flags, which two argument builders turn into command lines run through
 * Hadoop's ToolRunner, so a copy runs before its diff and the diff reuses the same column and
 * metadata settings. Most tests end with verifyIO, one write and read on the destination.
 */
package com.galvitor.db.mapreduce.test;

import com.galvitor.db.Table;
import com.galvitor.db.TableDescriptor;
import com.galvitor.db.impl.AdminImpl;
import com.galvitor.db.impl.BaseJsonTable;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.impl.MapRDBTableImpl;
import com.galvitor.db.mapreduce.tools.CopyTable;
import com.galvitor.db.mapreduce.tools.DiffTables;
import com.galvitor.db.tests.utils.DBTests;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.IntegrationTest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.ToolRunner;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.ojai.DocumentStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Category(IntegrationTest.class)
public class TestCopyTable extends BaseTest {
  private static final Logger _logger = LoggerFactory.getLogger(TestCopyTable.class);
  /**
   * Because these paths are fixed, setup deletes whatever an earlier interrupted run left here
   * before creating the source again.
   */
  private static final String SRC_PATH = "/testtable-TestCopyTableSrc";
  private static final String DST_PATH = "/testtable-TestCopyTableDst";
  /**
   * Recreated in setup before every test; the null checks in the asymmetric tests matter only if a
   * method runs without setup.
   */
  private static AdminImpl admin = null;
  /**
   * Hold the latest tables created or opened; dstTable is assigned only by tests that create or
   * open the destination themselves.
   */
  private static MapRDBTableImpl srcTable = null;
  private static MapRDBTableImpl dstTable = null;


  /**
   * Static flags read by the argument builders instead of being passed in; runCopyTable and
   * runDiffTables overwrite mapreduce and columnSpec on every call, runCopyTable also overwrites
   * bulkload, and cmpmeta is reset to true only in setup.
   */
  private static boolean mapreduce = false;
  private static boolean bulkload = false;
  private static boolean isMarlin = false;
  private static boolean cmpmeta = true;

  /**
   * A null value leaves the matching option off the command line; startRow and stopRow are never
   * set to anything but null in this class, so -startRow and -stopRow are never passed.
   */
  private static String columnSpec = null;
  private static String startRow = null;
  private static String stopRow = null;
  /**
   * Any value of zero or less omits -numthreads, so with -1 no thread count reaches either tool.
   */
  private static Integer numThreads = -1;

  @Before
  public void setupTestCopyTable() throws Exception {
    // One test turns this static flag off, so it must be reset here or that setting would carry
    // into whichever test runs next.
    cmpmeta = true;
    admin = (AdminImpl) MapRDBImpl.newAdmin();
    // The source gets the default family plus cf1, cf2 and cf3 at a.b, a.b.c.d and x.y; a.b.c.d
    // lies inside a.b, so two of the family paths are nested.
    TableDescriptor tableDesc = MapRDBImpl.newTableDescriptor(SRC_PATH)
    .addFamily(MapRDBImpl.newDefaultFamilyDescriptor())
    .addFamily(MapRDBImpl.newFamilyDescriptor("cf1", "a.b"))
    .addFamily(MapRDBImpl.newFamilyDescriptor("cf2", "a.b.c.d"))
    .addFamily(MapRDBImpl.newFamilyDescriptor("cf3", "x.y"));
    // Removing stale tables first keeps createTable from meeting an existing path; setup never
    // creates the destination, so DST_PATH starts absent.
    if(admin.tableExists(SRC_PATH)) {
      admin.deleteTable(SRC_PATH);
    }
    if(admin.tableExists(DST_PATH)) {
      admin.deleteTable(DST_PATH);
    }
    srcTable = (MapRDBTableImpl)admin.createTable(tableDesc);
    loadJSONData(srcTable);
  }

  @After
  public void cleanupTestCopyTable() throws Exception {
    // Each path is checked before deletion because some tests recreate the destination and others
    // never create it.
    if(admin.tableExists(SRC_PATH)) {
      admin.deleteTable(SRC_PATH);
    }

    if(admin.tableExists(DST_PATH)) {
      admin.deleteTable(DST_PATH);
    }
  }

  /**
   * Source, destination and the three boolean flags always appear; the optional options only when
   * set. Example: mapreduce=false, bulkload=true, cmpmeta=true with the other fields at defaults
   * yields ten strings: -src SRC_PATH -dst DST_PATH -mapreduce false -bulkload true -cmpmeta true.
   */
  private String[] getCopyTableCmdParams() {
    List<String> cmdArgsList = new ArrayList<String>();

    cmdArgsList.add("-src");
    cmdArgsList.add(SRC_PATH);
    cmdArgsList.add("-dst");
    cmdArgsList.add(DST_PATH);
    cmdArgsList.add("-mapreduce");
    cmdArgsList.add(Boolean.toString(mapreduce));
    cmdArgsList.add("-bulkload");
    cmdArgsList.add(Boolean.toString(bulkload));
    cmdArgsList.add("-cmpmeta");
    cmdArgsList.add(Boolean.toString(cmpmeta));

    if (columnSpec != null) {
      cmdArgsList.add("-columns");
      cmdArgsList.add(columnSpec);
    }

    if (startRow != null) {
      cmdArgsList.add("-startRow");
      cmdArgsList.add(startRow);
    }

    if (stopRow != null) {
      cmdArgsList.add("-stopRow");
      cmdArgsList.add(stopRow);
    }

    if (numThreads > 0) {
      cmdArgsList.add("-numthreads");
      cmdArgsList.add(Integer.toString(numThreads));
    }

    String[] cmdArgs = new String[cmdArgsList.size()];
    return cmdArgsList.toArray(cmdArgs);
  }

  /**
   * Unlike the copy arguments there is no -bulkload and no row range, but -columns and -cmpmeta
   * come from the same fields, so a projected copy is compared on the same column list.
   */
  private String[] getDiffTableCmdParams() {
    List<String> cmdArgsList = new ArrayList<String>();

    cmdArgsList.add("-src");
    cmdArgsList.add(SRC_PATH);
    cmdArgsList.add("-dst");
    cmdArgsList.add(DST_PATH);
    cmdArgsList.add("-mapreduce");
    cmdArgsList.add(Boolean.toString(mapreduce));
    cmdArgsList.add("-cmpmeta");
    cmdArgsList.add(Boolean.toString(cmpmeta));

    if (columnSpec != null) {
      cmdArgsList.add("-columns");
      cmdArgsList.add(columnSpec);
    }

    cmdArgsList.add("-outdir");
    // The millisecond timestamp gives each diff run its own output directory under /tmp/difftables
    // unless two runs start in the same millisecond.
    cmdArgsList.add("/tmp/difftables/logs_" + System.currentTimeMillis());

    if (numThreads > 0) {
      cmdArgsList.add("-numthreads");
      cmdArgsList.add(Integer.toString(numThreads));
    }

    String[] cmdArgs = new String[cmdArgsList.size()];
    return cmdArgsList.toArray(cmdArgs);
  }

  /**
   * Writes one document with id "key" and f1="abc", flushes, and reads it back by id, so the test
   * fails if the table cannot be opened or does not return what was just written. Tests call it
   * after their own scans, so this extra document never reaches those checks.
   */
  void verifyIO(String tblpath) {
    Table tbl = MapRDBImpl.getTable(tblpath);
    Document r = MapRDBImpl.newDocument();
    r.set("f1", "abc");
    tbl.insertOrReplace("key", r);
    tbl.flush();
    Document d = tbl.findById("key");
    Assert.assertEquals("abc", d.getString("f1"));
  }

  /**
   * Loads 100,000 documents with keys "100000" through "199999"; every key has six digits, so
   * string order matches numeric order. Each document sets a.b.d, the array a.b.c.d.e and x.y.z,
   * one field under each of the three named family paths. A null table loads nothing.
   */
  private void loadJSONData(MapRDBTableImpl table) throws Exception {
    Integer i = 100000;
    if(table != null) {
      while (i < 200000) {
        String key = Integer.toString(i++);
        Document d = MapRDBImpl.newDocument();
        d.set("a.b.d", true)
                .setArray("a.b.c.d.e", 1,2,3,4)
                .set("x.y.z", "value1");
        table.insertOrReplace(key,d);
        table.flush();
      }
    }
  }

  /**
   * Stores the mode flags and column spec in the static fields, builds the arguments, and requires
   * exit code 0. A thrown Exception is logged and rethrown; a non-zero code raises AssertionError,
   * which is not an Exception, so it skips the catch and is not logged.
   */
  private void runCopyTable(Configuration config, boolean mapReduce, boolean bulkLoad, String columnSpec)
          throws Exception {
    mapreduce = mapReduce;
    bulkload = bulkLoad;
    // columnSpec is static, so this assignment changes what every later builder call sees until
    // another run sets it.
    this.columnSpec = columnSpec;
    String[] args = getCopyTableCmdParams();

    int ret = 0;
    try {
      ret = ToolRunner.run(config, new CopyTable(), args);
      Assert.assertEquals(ret, 0);
    } catch (Exception e) {
      _logger.error("CopyTable with mapreduce=" + Boolean.toString(mapreduce)
              + " bulkload=" + Boolean.toString(bulkload)
              + " for src=" + SRC_PATH + ", dst="+ DST_PATH + " failed.");
            throw e;
    }
  }

  /**
   * Same pattern for DiffTables; it never sets bulkload, so the value logged on failure is
   * whatever the last copy set.
   */
  private void runDiffTables(Configuration config, boolean mapReduce, String columnSpec) throws Exception {
    mapreduce = mapReduce;
    this.columnSpec = columnSpec;
    String[] args = getDiffTableCmdParams();

    int ret = 0;
    try {
      ret = ToolRunner.run(config, new DiffTables(), args);
      Assert.assertEquals(ret, 0);
    } catch (Exception e) {
      _logger.error("DiffTables with mapreduce=" + Boolean.toString(mapreduce)
              + " bulkload=" + Boolean.toString(bulkload)
              + " for src=" + SRC_PATH + ", dst="+ DST_PATH + " failed.");
      throw e;
    }
  }

  /**
   * Baseline: single-process copy with ordinary writes, then a single-process diff against the
   * source.
   */
  @Test
  public void testCopyTableJSON_No_MR_No_BulkLoad() throws Exception{
    Configuration config = new Configuration();
    runCopyTable(config, false, false, null);
    runDiffTables(config, false, null);
    verifyIO(DST_PATH);
  }

  /**
   * MapReduce copy with ordinary writes; the diff still runs without MapReduce.
   */
  @Ignore("Enable after bug 20120 is fixed.")
  @Test
  public void testCopyTableJSON_MR_No_BulkLoad() throws Exception {
    Configuration config = new Configuration();
    runCopyTable(config, true, false, null);
    runDiffTables(config, false, null);
    verifyIO(DST_PATH);
  }

  /**
   * Bulk load without MapReduce; only the write mode differs from the baseline.
   */
  @Test
  public void testCopyTableJSON_No_MR_BulkLoad() throws Exception{
    Configuration config = new Configuration();
    runCopyTable(config, false, true, null);
    runDiffTables(config, false, null);
    verifyIO(DST_PATH);
  }

  /**
   * Both the copy and the diff run with MapReduce, and the copy uses bulk load.
   */
  @Ignore("Enable after bug 20120 is fixed.")
  @Test
  public void testCopyTableJSON_MR_BulkLoad() throws Exception {
    Configuration config = new Configuration();
    runCopyTable(config, true, true, null);
    runDiffTables(config, true, null);
    verifyIO(DST_PATH);
  }

  /**
   * The column list, spaces after the commas included, is passed unchanged to both tools.
   */
  @Ignore("Enable after fixing FormatResult.")
  @Test
  public void testCopyTableJSON_No_MR_With_Projection() throws Exception{
    Configuration config = new Configuration();
    String columnspec = new String("a.b.c, x.y, a.b.d");
    runCopyTable(config, false, false, columnspec);
    runDiffTables(config, false, columnspec);
    verifyIO(DST_PATH);
  }

  /**
   * With cmpmeta still true from setup, the copy must fail, since the destination has only the
   * default family and cf1 while the source has four. Assert.fail throws AssertionError, which
   * catch(Exception) does not trap, so a successful copy fails the test; only the expected
   * exception is logged and swallowed. verifyIO then shows the pre-created destination still works
   * after the refused copy.
   */
  @Test
  public void testCopyTableJSON_Asymmetric_CFs_Compare_Meta() throws Exception{
    Configuration config = new Configuration();
    if(admin == null) {
      admin = (AdminImpl) MapRDBImpl.newAdmin();
    }
    if(admin.tableExists(DST_PATH)) {
      admin.deleteTable(DST_PATH);
    }
    // create a destination table with fewer column families than the source.
    TableDescriptor tableDesc = MapRDBImpl.newTableDescriptor(DST_PATH)
            .addFamily(MapRDBImpl.newDefaultFamilyDescriptor())
            .addFamily(MapRDBImpl.newFamilyDescriptor("cf1", "a.b"));

    dstTable = (MapRDBTableImpl)admin.createTable(tableDesc);

    try {
      runCopyTable(config, false, false, null);
      Assert.fail();
    } catch (Exception e) {
      _logger.info("CopyTable failed : " + e.getMessage(), e);
    }
    verifyIO(DST_PATH);
  }

  @Test
  public void testCopyTableJSON_Asymmetric_CFs_No_Compare_Meta() throws Exception{
    Configuration config = new Configuration();
    // Turning off metadata comparison lets the copy go ahead even though the two tables have
    // different families. This field is static, so setupTestCopyTable resets it before each
    // test.
    cmpmeta = false;
    if(admin == null) {
      admin = (AdminImpl) MapRDBImpl.newAdmin();
    }
    if(admin.tableExists(DST_PATH)) {
      admin.deleteTable(DST_PATH);
    }

    // The four-family source from setup is dropped and rebuilt with only the default family, then
    // reloaded with the same 100,000 documents, so now the destination has cf1 and the source does
    // not.
    if(admin.tableExists(SRC_PATH)) {
      admin.deleteTable(SRC_PATH);
    }

    TableDescriptor srcTableDesc = MapRDBImpl.newTableDescriptor(SRC_PATH)
            .addFamily(MapRDBImpl.newDefaultFamilyDescriptor());

    srcTable = (MapRDBTableImpl)admin.createTable(srcTableDesc);
    loadJSONData(srcTable);

    TableDescriptor dstTableDesc = MapRDBImpl.newTableDescriptor(DST_PATH)
            .addFamily(MapRDBImpl.newDefaultFamilyDescriptor())
            .addFamily(MapRDBImpl.newFamilyDescriptor("cf1", "a.b"));

    dstTable = (MapRDBTableImpl)admin.createTable(dstTableDesc);

    // With metadata comparison off the copy must succeed; any failure is logged and rethrown.
    try {
      runCopyTable(config, false, false, null);
    } catch(Exception e) {
      _logger.error("CopyTable failed : " + e.getMessage());
      throw e;
    }

    // The diff also gets -cmpmeta false from the shared static field, so it runs under the same
    // setting as the copy.
    runDiffTables(config, false, null);
    verifyIO(DST_PATH);
  }

  /**
   * Copies only a.b.d and the x.y subtree. Every destination document must keep a.b.d=true and
   * x.y.z="value1" from loadJSONData but lack a.b.c.d.e, so fields outside the listed paths are
   * dropped and fields below a listed path are kept.
   */
  @Test
  public void testCopyTableJSON_NoMR_With_Fieldpath_Projections() throws Exception{
    Configuration config = new Configuration();
    String copyPaths = "a.b.d,x.y";

    try {
      runCopyTable(config, false, false, copyPaths);
    }  catch(Exception e) {
      _logger.error("CopyTable failed : " + e.getMessage());
      throw e;
    }

    // The diff gets the same -columns value and must still return 0 although the destination lacks
    // a.b.c.d.e.
    runDiffTables(config, false, copyPaths);

    dstTable = (MapRDBTableImpl) MapRDBImpl.getTable(DST_PATH);
    DocumentStream ds = dstTable.find();
    Iterator<Document> iter = ds.iterator();
    while (iter.hasNext()) {
      Document readDoc = iter.next();
      Assert.assertNull(readDoc.getValue("a.b.c.d.e"));
      Assert.assertTrue(readDoc.getBoolean("a.b.d"));
      Assert.assertEquals("value1", readDoc.getString("x.y.z"));
    }
    ds.close();

    verifyIO(DST_PATH);
  }

  /**
   * Checks how a column projection selects which documents a copy brings over, then how the
   * private READ_ALL_CFS option changes which documents a projected find returns. These tables
   * live at their own paths, so setup and cleanup do not touch them.
   */
  @Test
  public void testCopyTableJSON_NoMR_With_ReadAllCFs_Flag() throws Exception {
    Configuration config = new Configuration();

    String srcTablePath = "/t1";
    String dstTable1Path = "/c1";
    String dstTable2Path = "/c2";

    Table srcTable = DBTests.createOrReplaceTable(srcTablePath);
    Table dstTable1 = DBTests.createOrReplaceTable(dstTable1Path);
    Table dstTable2 = DBTests.createOrReplaceTable(dstTable2Path);

    Document doc1 = MapRDBImpl.newDocument();
    // doc1 holds a.c.d and doc2 holds a.b.d, while both share a.b.c and x.y.z, so projecting
    // either field separates the two kinds.
    doc1.set("a.b.c", "abc").set("a.c.d", "acd").set("x.y.z", "xyz");
    Document doc2 = MapRDBImpl.newDocument();
    doc2.set("a.b.c", "abc").set("a.b.d", "abd").set("x.y.z", "xyz");

    int numRecords = 100;
    int lastKey = 2 * numRecords;

    int count = numRecords;
    List<String> list1 = new ArrayList<String>();
    List<String> list2 = new ArrayList<String>();

    // count is compared before it is incremented, so keys run from key101 to key200: the first
    // pass tests 100<200 and uses 101, the last tests 199<200 and uses 200. Odd keys get doc1 and
    // go into list1, even keys get doc2 and go into list2, 50 each.
    while(count++ < lastKey) {
      String key = "key" + Integer.toString(count);
      srcTable.insert(key, (count % 2) == 1 ? doc1 : doc2);
      if ((count % 2) == 1) {
        list1.add(key);
      } else {
        list2.add(key);
      }
    }

    int ret = 0;
    try {
      // Projecting a.c.d into c1 must bring over only the odd-keyed doc1 records, as the checks on
      // c1 below require.
      String columnSpec = "a.c.d";
      ret = ToolRunner.run(config, new CopyTable(),
              new String[]{"-src", srcTable.getPath().toString(),
                      "-dst", dstTable1.getPath().toString(),
                      "-mapreduce", "false",
                      "-bulkload", "false",
                      "-columns", columnSpec
              });
      Assert.assertEquals(ret, 0);
    } catch (Exception e) {
      _logger.error("CopyTable with mapreduce=" + Boolean.toString(mapreduce)
              + " bulkload=" + Boolean.toString(bulkload)
              + " for src=" + srcTable + ", dst=" + dstTable1 + " failed.");
      throw e;
    }

    try {
      // Projecting a.b.d into c2 must bring over only the even-keyed doc2 records.
      String columnSpec = "a.b.d";
      ret = ToolRunner.run(config, new CopyTable(),
              new String[]{"-src", srcTable.getPath().toString(),
                      "-dst", dstTable2.getPath().toString(),
                      "-mapreduce", "false",
                      "-bulkload", "false",
                      "-columns", columnSpec
              });
      Assert.assertEquals(ret, 0);
    } catch (Exception e) {
      _logger.error("CopyTable with mapreduce=" + Boolean.toString(mapreduce)
              + " bulkload=" + Boolean.toString(bulkload)
              + " for src=" + srcTable + ", dst=" + dstTable2 + " failed.");
      throw e;
    }

    //verify the docs copied to target table
    DocumentStream ds = dstTable1.find();
    Iterator<Document> itr = ds.iterator();
    while (itr.hasNext()) {
      Document readDoc = itr.next();
      Assert.assertNull(readDoc.getValue("a.b.d"));
      Assert.assertNotNull(readDoc.getValue("a.c.d"));
      Assert.assertTrue(list1.contains(readDoc.getIdString()));
      Assert.assertTrue(!list2.contains(readDoc.getIdString()));
    }
    ds.close();

    ds = dstTable2.find();
    itr = ds.iterator();
    while (itr.hasNext()) {
      Document readDoc = itr.next();
      Assert.assertNull(readDoc.getValue("a.c.d"));
      Assert.assertNotNull(readDoc.getValue("a.b.d"));
      Assert.assertTrue(list2.contains(readDoc.getIdString()));
      Assert.assertTrue(!list1.contains(readDoc.getIdString()));
    }
    ds.close();

    //now verify the behavior of READ_ALL_CFs.
    MapRDBTableImpl srcTableImpl = (MapRDBTableImpl)srcTable;
    srcTableImpl.setPrivateOption(BaseJsonTable.TablePrivateOption.READ_ALL_CFS, false);
    // GET_DELETES is switched on here and stays on for both finds below.
    srcTableImpl.setPrivateOption(BaseJsonTable.TablePrivateOption.GET_DELETES, true);

    //with read_all_cfs false , only docs with a.b.d cf should be returned.
    ds = srcTableImpl.find(new String[]{"a.b.d"});
    itr = ds.iterator();
    while (itr.hasNext()) {
      Document readDoc = itr.next();
      Assert.assertTrue(list2.contains(readDoc.getIdString()));
      Assert.assertTrue(!list1.contains(readDoc.getIdString()));
    }
    ds.close();

    // With READ_ALL_CFS on, the a.c.d projection must return documents from both lists, with the
    // field present only in the doc1 ones.
    srcTableImpl.setPrivateOption(BaseJsonTable.TablePrivateOption.READ_ALL_CFS, true);

    ds = srcTableImpl.find(new String[] {"a.c.d"});
    itr = ds.iterator();
    while (itr.hasNext()) {
      Document readDoc = itr.next();
      if (!list2.contains(readDoc.getIdString())) {
        //doc1 (those having cf a.c.d should be returned)
        Assert.assertTrue(list1.contains(readDoc.getIdString()));
        //a.c.d field should be present.
        Assert.assertNotNull(readDoc.getValue("a.c.d"));
      } else {
        //doc2 (those not having cf a.c.d should be returned)
        Assert.assertTrue(list2.contains(readDoc.getIdString()));
        //but a.c.d field should be null.
        Assert.assertNull(readDoc.getString("a.c.d"));
      }
    }
    ds.close();

  }

  /**
   * Non-MR
   * @throws Exception
   */
  @Test
  public void test_runNoMR_rowParams() throws Exception{
    // Copies a key range chosen by -fromID and -toID without MapReduce. With four documents 001 to
    // 004, the inverted range 004..003 runs first and an IOException from it is swallowed; the
    // proper range 003..004 must then return 0 and leave exactly two documents in the destination.
    Configuration config = new Configuration();
    String srcTablePath = "/MAPRDB-1245-src";
    String dstTablePath = "/MAPRDB-1245-dst";

    Table srcTable = DBTests.createOrReplaceTable(srcTablePath);
    Table dstTable = DBTests.createOrReplaceTable(dstTablePath);

    Document doc1 = MapRDBImpl.newDocument();
    doc1.set("_id", "001").set("name", "001");
    Document doc2 = MapRDBImpl.newDocument();
    doc2.set("_id", "002").set("name", "001");
    Document doc3 = MapRDBImpl.newDocument();
    doc3.set("_id", "003").set("name", "001");
    Document doc4 = MapRDBImpl.newDocument();
    doc4.set("_id", "004").set("name", "001");
    // insert(Document) takes each row key from the document's _id, so the keys are 001 through
    // 004.
    srcTable.insert(doc1);
    srcTable.insert(doc2);
    srcTable.insert(doc3);
    srcTable.insert(doc4);

    try{
      int ret=0;
      try{
        //first run intentionally with wrong params (fromID > toID)
        //to verify the throw correctly.
        ret = ToolRunner.run(config, new CopyTable(),
                             new String[]{"-src", srcTable.getPath().toString(),
                                          "-dst", dstTable.getPath().toString(),
                                          "-fromID", "004",
                                          "-toID", "003",
                                          "-mapreduce", "false",
                                          "-bulkload", "false"
                                         });
      } catch (IOException e){
        //intended.
      }

      //second run with proper from/toID
      ret = ToolRunner.run(config, new CopyTable(),
                           new String[]{"-src", srcTable.getPath().toString(),
                                        "-dst", dstTable.getPath().toString(),
                                        "-fromID", "003",
                                        "-toID", "004",
                                        "-mapreduce", "false",
                                        "-bulkload", "false"
                                       });

      Assert.assertEquals(0, ret);

      DocumentStream ds = dstTable.find();
      Iterator<Document> dsIter = ds.iterator();
      int count=0;
      while(dsIter.hasNext()){
        count++;
        dsIter.next();
      }
      ds.close();
      // If the inverted run copied nothing, a count of 2 means both 003 and 004 arrived, so the
      // test treats -toID as an included bound.
      Assert.assertEquals(2, count);
    }catch(Exception e){
      // These paths are outside cleanup's reach, so the tables are dropped here on failure and
      // again after success; startRow and stopRow are reset too, although this test passes its
      // range directly.
      if(admin.tableExists(srcTablePath)) {
        admin.deleteTable(srcTablePath);
      }
      if(admin.tableExists(dstTablePath)) {
        admin.deleteTable(dstTablePath);
      }
      startRow = null;
      stopRow = null;
      System.out.println(e);
      throw e;
    }

    if(admin.tableExists(srcTablePath)) {
      admin.deleteTable(srcTablePath);
    }
    if(admin.tableExists(dstTablePath)) {
      admin.deleteTable(dstTablePath);
    }

    startRow = null;
    stopRow = null;
  }

  /**
   * MR run
   * @throws Exception
   */
  @Test
  @Ignore("https://tracker.example/browse/MAPRDB-1518")
  public void test_runMR_rowParams() throws Exception{
    // The same range copy with MapReduce on; there is no inverted first run, and the range
    // 003..004 must again leave two documents.
    Configuration config = new Configuration();
    String srcTablePath = "/MAPRDB-1245-src";
    String dstTablePath = "/MAPRDB-1245-dst";

    Table srcTable = DBTests.createOrReplaceTable(srcTablePath);
    Table dstTable = DBTests.createOrReplaceTable(dstTablePath);

    Document doc1 = MapRDBImpl.newDocument();
    doc1.set("_id", "001").set("name", "001");
    Document doc2 = MapRDBImpl.newDocument();
    doc2.set("_id", "002").set("name", "001");
    Document doc3 = MapRDBImpl.newDocument();
    doc3.set("_id", "003").set("name", "001");
    Document doc4 = MapRDBImpl.newDocument();
    doc4.set("_id", "004").set("name", "001");
    srcTable.insert(doc1);
    srcTable.insert(doc2);
    srcTable.insert(doc3);
    srcTable.insert(doc4);

    try{
      int ret = ToolRunner.run(config, new CopyTable(),
                               new String[]{"-src", srcTable.getPath().toString(),
                                            "-dst", dstTable.getPath().toString(),
                                            "-fromID", "003",
                                            "-toID", "004",
                                            "-mapreduce", "true",
                                            "-bulkload", "false"
                                           });
      Assert.assertEquals(ret, 0);

      DocumentStream ds = dstTable.find();
      Iterator<Document> dsIter = ds.iterator();
      int count=0;
      while(dsIter.hasNext()){
        count++;
        dsIter.next();
      }
      ds.close();
      Assert.assertEquals(2, count);
    }catch(Exception e){
      if(admin.tableExists(srcTablePath)) {
        admin.deleteTable(srcTablePath);
      }
      if(admin.tableExists(dstTablePath)) {
        admin.deleteTable(dstTablePath);
      }
      startRow = null;
      stopRow = null;
      System.out.println(e);
      throw e;
    }

    if(admin.tableExists(srcTablePath)) {
      admin.deleteTable(srcTablePath);
    }
    if(admin.tableExists(dstTablePath)) {
      admin.deleteTable(dstTablePath);
    }

    startRow = null;
    stopRow = null;
  }
}
