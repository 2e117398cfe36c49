/*
 * Integration test that copies a table through an export and an import, then checks with a table
 * diff that the copy matches. The source and destination tables are built from column-family maps
 * and filled with the same sample document under several keys. The steps must run in order: export
 * writes a fixed filesystem path that import then reads. The diff runs last, and a zero exit code
 * counts as a pass.
 */
package com.galvitor.db.mapreduce.test;

import com.google.common.collect.ImmutableMap;
import com.galvitor.db.Table;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.mapreduce.tools.DiffTables;
import com.galvitor.db.mapreduce.tools.Export;
import com.galvitor.db.mapreduce.tools.Import;
import com.galvitor.db.tests.utils.DBTests;
import com.galvitor.tests.annotations.IntegrationTest;

import java.io.IOException;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Assert;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.ojai.types.ODate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Category(IntegrationTest.class)
public class TestCFMapping {

  private static final Logger _logger = LoggerFactory.getLogger(TestCFMapping.class);

  private static final String SRC_TABLE_NAME = "/srctable";
  private static final String DST_TABLE_NAME = "/dsttable";

  private static final String exportPath = "/expPath1";
  private static final String DIFF_TABLE_OUT_DIR = "/df1";

  /**
   * Fields fall under the mapped paths a.c, e and p, while a.b lies outside every listed family
   * path.
   */
  private Document getRecord () {
    Document d = MapRDBImpl.newDocument();
    d.set("a.b", 234);
    d.set("a.c.x1", "str1")
        .set("a.c.x2", 22.22d)
        .set("p", ODate.parse("2015-08-15"))
        .set("e.f1", false)
        .setArray("e.f2", new int[]{22,33,44});
    return d;
  }

  public void runExport (final String srcTable) throws Exception {
    // Runs the tool in-process, not as a MapReduce job, and expects exit code 0.
    int ret = ToolRunner.run(null, new Export(), new String[]{"-src", srcTable, "-dst", exportPath, "-mapreduce", "false"});
    Assert.assertEquals(0L, ret);
  }

  private void runImport (final String destTable) throws Exception {
    // Reads from exportPath, so it only makes sense after runExport has filled it.
    int ret = ToolRunner.run(null, new Import(), new String[]{"-src", exportPath, "-dst", destTable, "-bulkload", "-false", "-mapreduce", "false"});
    Assert.assertEquals(0L, ret);
  }

  void rmDir (String path) throws IOException, InterruptedException {
    // The exit status is ignored, so removing a directory that does not exist does not fail the
    // test.
    ProcessBuilder proc = new ProcessBuilder("hadoop", "fs", "-rmr", path);
    Process p = proc.start();
    p.waitFor();
  }

  void compareTables (final String srcTable, final String dstTable, boolean expectedPass) throws Exception {
    String outdir = DIFF_TABLE_OUT_DIR;
    // DIFF_TABLE_OUT_DIR is shared across runs, so earlier output is removed before DiffTables
    // writes there.
    rmDir(outdir);
    int ret = ToolRunner.run(null, new DiffTables(), new String[]{"-src", srcTable, "-dst", dstTable, "-outdir", outdir, "-mapreduce", "false"});
    // When expectedPass is false, the return code is not checked at all.
    if (expectedPass) Assert.assertEquals(0L, ret);
  }

  @Test
  public void testMCFMapping () throws Exception {
    Map<String, String> sm = ImmutableMap.<String, String>of("p", "p", "a.c", "a.c", "e", "e");
    // Same three paths as sm in a different order, so a match cannot depend on map order.
    Map<String, String> dm = ImmutableMap.<String, String>of("a.c", "a.c", "e", "e", "p", "p");
    Table srcTable = DBTests.createOrReplaceTable(SRC_TABLE_NAME, sm);
    Table dstTable = DBTests.createOrReplaceTable(DST_TABLE_NAME, dm);
    Document d = getRecord();

    // Writes rows key0, key1 and key2, all holding the same document.
    for (int i=0; i<3; i++)
      srcTable.insertOrReplace("key" + i , d);
    // Flushes so the export sees all three rows.
    srcTable.flush();

    Configuration conf = new Configuration();
    FileSystem fs = FileSystem.get(conf);
    // Removes output left by earlier runs before the export writes to the same path.
    if (fs.exists(new Path(exportPath)))
      fs.delete(new Path(exportPath), true);

    runExport(srcTable.getPath().toString());
    runImport(dstTable.getPath().toString());
    _logger.info("Comparing tables");
    compareTables(srcTable.getPath().toString(), dstTable.getPath().toString(), true);
  }
}
