/*
 * Integration tests that build a table and a secondary index on it, load documents whose indexed
 * field holds arrays, nulls, nested maps or scalars, wait for the index to catch up, and then run
 * the VerifyIndex tool. The first two tests also scan the index table and check the row ids found
 * there. The third test creates its index only after the data is loaded. Every test ends by
 * asserting that verifyIndex returned true.
 */
package com.galvitor.index.test;

import com.galvitor.db.JsonTable;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.index.IndexDesc;
import com.galvitor.db.tests.utils.DBTests;
import com.galvitor.index.tools.VerifyIndex;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.IntegrationTest;

import java.util.Iterator;

import org.apache.hadoop.util.ToolRunner;
import org.junit.Assert;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.ojai.DocumentStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Category(IntegrationTest.class)
public class TestVerifyIndex extends BaseTest {
  private static final Logger _logger = LoggerFactory.getLogger(TestVerifyIndex.class);

  /**
   * Runs VerifyIndex through ToolRunner with "-path" and "-index" arguments. An exit status of 0
   * maps to true, and any other status maps to false. Exceptions are logged with the table and
   * index names and then rethrown, so a test fails with the original exception rather than with a
   * false result.
   */
  public static boolean verifyIndex(String tableName, String indexName) throws Exception {
    assert tableName != null;
    assert indexName != null;
    String[] args = { "-path", tableName, "-index", indexName};
    int ret = 0;
    try {
      ret = ToolRunner.run(new VerifyIndex(), args);

      if (ret == 0)
        return true;
      else
        return false;

    } catch (Exception e) {
      _logger.error("VerifyIndex for table " + tableName + ", index" + indexName + " failed: "+e.getMessage());
      throw e;
    }
  }

  @Test
  public void testArrayIndexNullValueAndVerifyIndex() throws Exception {
    String tName = "testArrayIndexNullValueAndVerifyIndex-table";
    String i1Name = "testArrayIndexNullValueAndVerifyIndex-index";

    JsonTable t1 = DBTests.createOrGetTable(tName);
    String[] indexedFields = {"a"};
    DBTests.createIndex(tName, i1Name, indexedFields);

    // d1's array holds one map whose b is null. d2's array adds a null element and a map that has
    // no b at all.
    Document d1 = MapRDBImpl.newDocument().setArray("a", MapRDBImpl.newDocument().setNull("b"));
    Document d2 = MapRDBImpl.newDocument().setArray("a", null, MapRDBImpl.newDocument().setNull("b"), MapRDBImpl.newDocument().set("c", "ac"));

    t1.insertOrReplace("key1", d1);
    t1.insertOrReplace("key2", d2);
    t1.flush();
    DBTests.waitForIndexFlush(tName);

    IndexDesc i1Desc = DBTests.getIndex(t1, i1Name);
    JsonTable i1 = MapRDBImpl.getIndexTable(i1Desc);

    DocumentStream ds = i1.find();
    final Iterator<Document> itr = ds.iterator();
    int count = 0;
    assert itr.hasNext();

    while (itr.hasNext()) {
      Document readDoc = itr.next();

      // Index entries carry the source row's key as their id, so any id other than key1 or key2
      // fails the test. Every entry adds one, so the total of 2 counts entries, not distinct keys.
      switch (readDoc.getIdString()) {
        case "key1": count++; break;
        case "key2" : count++; break;
        default: Assert.fail("Invalid key");
      }
    }
    Assert.assertEquals(2, count);
    ds.close();

    // Java assert only runs when the JVM has assertions enabled. The Assert calls above run
    // regardless.
    assert(verifyIndex(t1.getPath().toString(), i1Name));
  }

  @Test
  public void testNonArrayIndexMapAndArrayIndexKeyValue() throws Exception {
    String tName = "testNonArrayIndexMapAndArrayIndexKeyValue-table";
    String i1Name = "testNonArrayIndexMapAndArrayIndexKeyValue-index";

    JsonTable t1 = DBTests.createOrGetTable(tName);
    String[] indexedFields = {"a"};
    DBTests.createIndex(tName, i1Name, indexedFields);

    Document d1 = MapRDBImpl.newDocument().setArray("a", MapRDBImpl.newDocument().set("b", "ab1"), MapRDBImpl.newDocument().set("c", "ac1"));
    // For the index on "a", the three rows give an array of maps, a nested map and a plain number.
    Document d2 = MapRDBImpl.newDocument().set("a.b.c", "abc1");
    Document d3 = MapRDBImpl.newDocument().set("a", 10);

    t1.insertOrReplace("key1", d1);
    t1.insertOrReplace("key2", d2);
    t1.insertOrReplace("key3", d3);
    t1.flush();
    DBTests.waitForIndexFlush(tName);

    IndexDesc i1Desc = DBTests.getIndex(t1, i1Name);
    JsonTable i1 = MapRDBImpl.getIndexTable(i1Desc);

    DocumentStream ds = i1.find();
    final Iterator<Document> itr = ds.iterator();
    int count = 0;
    assert itr.hasNext();

    while (itr.hasNext()) {
      Document readDoc = itr.next();

      // The weights 1, 2 and 4 mean that one entry for each key sums to 1+2+4=7.
      switch (readDoc.getIdString()) {
        case "key1": count++; break;
        case "key2" : count+=2; break;
        case "key3" : count+=4; break;
        default: Assert.fail("Invalid key");
      }
    }
    Assert.assertEquals(7, count);
    ds.close();

    assert(verifyIndex(t1.getPath().toString(), i1Name));
  }

  @Test
  public void testHashPartitionedArrayIndex() throws Exception {
    String tName = "testHashPartitionedArrayIndex-table";
    String iName = "testHashPartitionedArrayIndex-index";
    JsonTable t = DBTests.createOrGetTable(tName);

    Document d1 = MapRDBImpl.newDocument()
      .set("a.b", "ab1")
      .set("a.c", "ac1");
    Document d2 = MapRDBImpl.newDocument()
      .setArray("a", MapRDBImpl.newDocument().set("b","ab1").set("c","ac2"),
        MapRDBImpl.newDocument().set("b","ab2").set("c","ac1"),
        MapRDBImpl.newDocument().set("b","ab1").set("c","ac1"));
    Document d3 = MapRDBImpl.newDocument()
      .set("a.b", "ab2")
      .set("a.c", "ac1");

    // key1/key3 and key2/key4 store the same documents, so identical index values come from
    // different rows.
    t.insertOrReplace("key1", d1);
    t.insertOrReplace("key2", d2);
    t.insertOrReplace("key3", d1);
    t.insertOrReplace("key4", d2);
    t.insertOrReplace("key5", d3);

    String[] indexedFields = { "a[].b" };
    String[] includedFields = { "a[].c" };
    // The index is created after the rows are written, so rows that already exist must end up in
    // it.
    DBTests.createIndex(tName, iName, indexedFields, includedFields, true, 10);
    DBTests.waitForIndexFlush(t.getPath());

    assert(verifyIndex(t.getPath().toString(), iName));
  }
}
