/*
 * Integration tests for the Import, Export, ImportJSON and DiffTables tools, each run in-process
 * through ToolRunner with "-mapreduce false". runTest writes ten JSON records to the file system
 * and imports them into a fresh source table. It then exports that table, imports the export into
 * a fresh destination table, diffs the two tables and checks a write and read on each. Every test
 * shares the fixed paths and table names below, so each step clears its output location before
 * writing, and the class deletes the two shared tables after all tests. A projection test and a
 * missing-source test cover the remaining cases.
 */
package com.galvitor.db.mapreduce.test;

import com.google.common.collect.ImmutableMap;
import com.galvitor.db.Table;
import com.galvitor.db.impl.BaseJsonTable;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.impl.MapRDBTableImpl;
import com.galvitor.db.mapreduce.tools.DiffTables;
import com.galvitor.db.mapreduce.tools.Export;
import com.galvitor.db.mapreduce.tools.Import;
import com.galvitor.db.mapreduce.tools.ImportJSON;
import com.galvitor.db.tests.tableops.TestMapRDBWithCluster;
import com.galvitor.db.tests.utils.DBTests;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.IntegrationTest;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.util.ToolRunner;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.ojai.DocumentStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Category(IntegrationTest.class)
public class TestImportUtility extends BaseTest {
  private static final Logger _logger = LoggerFactory.getLogger(TestImportUtility.class);
  /**
   * The single JSON file written under jsonPath; tests pass either this file or its parent
   * directory as the ImportJSON source.
   */
  private final static String jsonFilePath = "/tmp/jsonpath/jsonfile";
  private final static String jsonPath = "/tmp/jsonpath";
  private final static String srcTableName = "/srctab1";
  private final static String destTableName = "/desttab1";
  /**
   * Export output directory shared by runExport, runImport and the projection test, so each user
   * deletes it before an export.
   */
  private final static String exportPath = "/tmp/export1";
  private static final String DIFF_TABLE_OUT_DIR = "/tmp/difftable";

  @BeforeClass
  public static void startupBeforeClass() throws IOException {

  }

  /**
   * Runs once after every test in the class, so both tables stay in place between tests and are
   * only replaced by createOrReplaceTable.
   */
  @AfterClass
  public static void cleanupAfterClass() throws IOException, Exception {
    DBTests.deleteTables(new String[]{srcTableName});
    DBTests.deleteTables(new String[]{destTableName});
  }

  /**
   * Shells out to "hadoop fs -rm -r -f", where -f makes a missing path not an error; waitFor
   * blocks until removal ends, but the exit status is not checked.
   */
  void rmDir(final String path) throws IOException, InterruptedException  {
    ProcessBuilder proc = new ProcessBuilder("hadoop", "fs", "-rm", "-r", "-f", path);
    Process p = proc.start();
    p.waitFor();
  }

  /**
   * Clears the DiffTables output directory first because the same directory is reused on every
   * call; the tool's return code is only asserted when expectedPass is true and is otherwise
   * ignored.
   */
  void compareTables(String srcTable, String dstTable, boolean expectedPass) throws Exception {
    final String outdir = DIFF_TABLE_OUT_DIR;
    rmDir(outdir);
    int ret = ToolRunner.run(
        null,
        new DiffTables(),
        new String[]{"-src", srcTable,
            "-dst", dstTable,
            "-outdir", outdir,
            "-mapreduce", "false"});
    if (expectedPass == true) {
      Assert.assertEquals(0, ret);
    }
  }

  /**
   * Writes row "key" with f1 = "abc", flushes, reads it back and checks the value, showing the
   * table still accepts writes and reads after the import.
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

  private void runImportJSON(String destTab, String blkLoad, String textFilePath) throws Exception {
    int ret = ToolRunner.run(
        null,
        new ImportJSON(),
        new String[] {"-src",  textFilePath,
            "-dst", destTab,
            "-bulkload", "false",
            "-mapreduce", "false"});
    Assert.assertEquals(0, ret);
  }

  public void runExport(String srcTable) throws Exception {
    int ret = ToolRunner.run(
        null,
        new Export(),
        new String[] {"-src",  srcTable,
            "-dst", exportPath,
            "-mapreduce", "false"});
    Assert.assertEquals(0, ret);
  }

  private void runImport(String destTable, String blkLoad) throws Exception {
    int ret = ToolRunner.run(
        null,
        new Import(),
        new String[] {"-src", exportPath,
            "-dst", destTable,
            "-bulkload", blkLoad,
            "-mapreduce", "false"});
    Assert.assertEquals(0, ret);
  }

  /**
   * Deletes the whole jsonPath directory recursively, then creates the file with overwrite on, so
   * each run starts with exactly ten lines.
   */
  private void initializeWithData(FileSystem fs, Configuration conf) throws Exception {

    Document d = TestMapRDBWithCluster.getMedRecord();

    if(fs.exists(new Path(jsonPath))) {
      fs.delete(new Path(jsonPath), true);
    }
    OutputStream os = fs.create(new Path(jsonFilePath), true);
    BufferedWriter writer = new BufferedWriter( new OutputStreamWriter( os, "UTF-8" ));
    // The json file will have 10 records
    for(int i=0;i<10;i++) {
      // The same document object is reused and only _id changes, so records k0 to k9 differ only
      // in their key.
      d.set("_id", "k"+i);
      writer.write(d.toString()+"\n");
    }
    writer.close();

  }

  /**
   * The steps must run in this order: export reads the table the JSON import filled, import reads
   * the export output, and the diff needs both tables complete.
   */
  private void runTest(String blkLoadOption, String textFilePath) throws Exception {
    Configuration conf = new Configuration();
    FileSystem fs = FileSystem.get(conf);
    initializeWithData(fs, conf);

    MapRDBTableImpl srcTab = (MapRDBTableImpl) DBTests.createOrReplaceTable(srcTableName);

    runImportJSON(srcTab.getPath().toString(), blkLoadOption, textFilePath);

    // Removes export output left by an earlier test before Export writes to the same path.
    if(fs.exists(new Path(exportPath))) {
      fs.delete(new Path(exportPath), true);
    }

    // PRESERVE_TIMESTAMP is set on the source table object before Export reads it.
    srcTab.setPrivateOption(BaseJsonTable.TablePrivateOption.PRESERVE_TIMESTAMP, true);
    runExport(srcTab.getPath().toString());

    _logger.info("Run import");
    Table destTab = DBTests.createOrReplaceTable(destTableName);

    runImport(destTab.getPath().toString(), blkLoadOption);

    _logger.info("Comparing tables");
    compareTables(srcTab.getPath().toString(), destTab.getPath().toString(), true);

    _logger.info("VerifyIO");
    // verifyIO runs after the diff, so the extra row "key" it adds to each table never takes part
    // in the comparison.
    verifyIO(srcTab.getPath().toString());
    verifyIO(destTab.getPath().toString());
  }

  /**
   * Ensures /tmp/fpath does not exist, so ImportJSON is pointed at a missing source and must
   * return 1.
   */
  private void runNegativeTests() throws Exception {
    Configuration conf = new Configuration();
    FileSystem fs = FileSystem.get(conf);

    String filePath = "/tmp/fpath";
    if(fs.exists(new Path(filePath))) {
      fs.delete(new Path(filePath), true);
    }

    // If this command returns failure, this means its behaving as expected
    int ret = ToolRunner.run(
        null,
        new ImportJSON(),
        new String[] {"-src",  filePath,
            "-dst", "/tmp/dtab1",
            "-bulkload", "false",
            "-mapreduce", "false"});
    Assert.assertEquals(1, ret);
  }

  @Test
  public void testExportImportNonMRWithDiffTable() throws Exception {
    runTest("false", jsonPath);
  }

  @Test
  public void testExportImportNonMRWithDiffTableWithBulkLoad() throws Exception {
    // Same round trip with the bulk load option "true" passed to Import.
    runTest("true", jsonPath);
  }

  @Test
  public void testExportImportNonMRWithDiffTableAndFile() throws Exception {
    // Same round trip with the JSON file path as source instead of its directory.
    runTest("false", jsonFilePath);
  }

  @Test
  public void testExportImportWithProjectionNonMR() throws Exception {
    String exportTableName = "/export_table";
    String importTableName1 = "/import_table1";

    Configuration conf = new Configuration();
    FileSystem fs = FileSystem.get(conf);
    if(fs.exists(new Path(exportPath))) {
      fs.delete(new Path(exportPath), true);
    }

    // Both tables get the same column-family map, with a.b.c.d nested inside a.b.
    Map<String, String> cfMap =
        ImmutableMap.of("cf1", "a.b",
            "cf2", "a.b.c.d",
            "cf3", "x.y");
    Table exportTable = DBTests.createOrReplaceTable(exportTableName,
        cfMap);
    Table importTable1 = DBTests.createOrReplaceTable(importTableName1,
        cfMap);

    Document doc1 = MapRDBImpl.newDocument();
    doc1.set("a.b.d", "abd").set("a.b.c.d.e", "abcde")
        .set("a.c.d", "acd").set("x.y.z", "xyz");
    Document doc2 = MapRDBImpl.newDocument();
    doc2.set("a.b.d", "abd").set("a.b.c.d.f", "abcdf")
        .set("a.c.e", "ace").set("x.y.w", "xyw");

    int numRecords = 10000;
    int endKey = numRecords * 2;
    int count = numRecords;

    List<String> list1 = new ArrayList<String>();
    List<String> list2 = new ArrayList<String>();

    // The post-increment test runs with count 10000 to 19999 and the body sees 10001 to 20000,
    // giving 10000 rows; odd counts such as key10001 get doc1 and even ones doc2, 5000 each.
    while (count++ < endKey) {
      String key = "key" + Integer.toString(count);
      if (count % 2 == 1) {
        exportTable.insertOrReplace(key, doc1);
        list1.add(key);
      } else {
        exportTable.insertOrReplace(key, doc2);
        list2.add(key);
      }
    }
    //Do Projection with "a.b.c.d.e"
    try {
      // Exports only the path a.b.c.d.e; doc2 rows lack that path, so the assertions below expect
      // only doc1 keys in the import.
      int ret =  ToolRunner.run(
          null,
          new Export(),
          new String[]{"-src", exportTable.getPath().toString(),
              "-dst", exportPath,
              "-columns", "a.b.c.d.e",
              "-mapreduce", "false"});
      Assert.assertEquals(0, ret);
    } catch (Exception e) {
      Assert.fail("IExport should not fail here");
    }

    try {
      int ret =  ToolRunner.run(
          null,
          new Import(),
          new String[] {"-src", exportPath,
              "-dst", importTable1.getPath().toString(),
              "-bulkload", "false",
              "-mapreduce", "false"});
      Assert.assertEquals(0, ret);
    } catch (Exception e) {
      Assert.fail("Import should not fail here");
    }

    DocumentStream ds = importTable1.find();
    Iterator<Document> itr = ds.iterator();
    // Each imported row must be a doc1 key holding a.b.c.d.e and none of doc1's other fields.
    while (itr.hasNext()) {
      Document readDoc = itr.next();
      Assert.assertTrue(list1.contains(readDoc.getIdString()));
      Assert.assertTrue(!list2.contains(readDoc.getIdString()));
      Assert.assertEquals("abcde", readDoc.getString("a.b.c.d.e"));
      Assert.assertNull(readDoc.getValue("a.b.d"));
      Assert.assertNull(readDoc.getValue("a.c.d"));
      Assert.assertNull(readDoc.getValue("x.y.z"));
    }
    ds.close();
  }

  @Test
  public void testUtilitiesWithFailure() throws Exception {
    runNegativeTests();
  }
}
