/*
 * Cluster tests that push documents and document mutations through BulkLoadRecordWriter into JSON
 * tables, then read them back with findById to check the stored fields. Each test builds a table
 * with the bulk-load flag either set (full) or cleared (incremental) and points the shared static
 * table field at it. It then writes rows keyed by KeyValueBuilder.initFrom and closes the writer
 * before any read. Every read of a table created here with the flag set follows an alterTable call
 * that clears it. Setup creates a fresh table at tablePath, and cleanup closes whatever table the
 * shared field holds and deletes tablePath, so tests that build tables at their own paths delete
 * them themselves. The remaining tests check the exceptions raised for null keys, null payloads
 * and a reserved field name.
 */
package com.galvitor.db.mapreduce.test;

import com.galvitor.db.Admin;
import com.galvitor.db.JsonTable;
import com.galvitor.db.Table;
import com.galvitor.db.TableDescriptor;
import com.galvitor.db.exceptions.IllegalFieldnameException;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.mapreduce.BulkLoadRecordWriter;
import com.galvitor.db.rowcol.DBValueBuilderImpl;
import com.galvitor.db.tests.utils.DBTests;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.ClusterTest;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.ojai.Value;
import org.ojai.store.DocumentMutation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The category marks these as cluster tests; each test works against live tables through
 * MapRDBImpl and Admin.
 */
@Category(ClusterTest.class) 
public class TestBulkLoadRecordWriter extends BaseTest {
  /**
   * Fixed path shared by the delete and multi-family scenarios; each of those tests recreates the
   * table from scratch through createBulkLoadTable.
   */
  private static final String TEST_BULKLOAD_JSON_TABLE = "/tmp/test_bulkload_json";
  private static final Logger _logger = LoggerFactory.getLogger(TestBulkLoadRecordWriter.class);

  private static final String TABLE_NAME = "testtable-" + TestBulkLoadRecordWriter.class.getSimpleName();
  /**
   * Shared by all tests and reassigned by several of them; cleanup closes whichever table it holds
   * last.
   */
  private static JsonTable table;
  private static Admin admin;
  /**
   * Path of the table built in setup; cleanup deletes only this path, and the incremental test
   * writes to it directly.
   */
  private static final Path tablePath = DBTests.getTablePath(TABLE_NAME);
  private static final int THR_SLEEP_INT = 5000;
  /**
   * One default Hadoop configuration is handed to every BulkLoadRecordWriter these tests create.
   */
  private static final Configuration conf = new Configuration();

  @Before
  public void setupTestBulkLoadRecordWriter() throws Exception {
    try {
      // Replaces any table left at this name, so each test starts with an empty table at
      // tablePath.
      table = DBTests.createOrReplaceTable(TABLE_NAME);
      table.setOption(Table.TableOption.BUFFERWRITE, false); // Turn buffered-writes off by default
      table.setOption(Table.TableOption.EXCLUDEID, true);
      
      admin = MapRDBImpl.newAdmin();
    } catch (Exception e) {
      // Logs the path and rethrows, so the failure is reported from setup and the test body never
      // runs.
      _logger.info("Failed to create a new table '{}'.", tablePath);
      throw e;
    }
  }

  @After
  public void cleanupTestBulkLoadRecordWriter() throws Exception {
    // Null only if setup failed before the table was created. A test that reassigned the field has
    // its own table closed here, but only tablePath is deleted.
    if (table != null) {
      table.close();
      DBTests.admin().deleteTable(tablePath);
    }
  }
  
  /**
   * Builds the descriptor for TEST_BULKLOAD_JSON_TABLE with the default family and five named
   * families, each bound to a JSON path. cf4 and cf5 lie under cf3's path Family1, so families
   * nest. The argument sets the bulk-load flag: true gives the full variant of a test, false the
   * incremental one.
   */
  private void createBulkLoadTable(boolean fullBulkLoad) throws IOException, Exception
  {
    // Familyname is explicitly set (cf1). Family used with default name is associated with path (defaultchild4.family1)
    TableDescriptor desc = MapRDBImpl.newTableDescriptor(TEST_BULKLOAD_JSON_TABLE).setBulkLoad(fullBulkLoad);
    desc.addFamily(MapRDBImpl.newDefaultFamilyDescriptor());
    desc.addFamily(MapRDBImpl.newFamilyDescriptor("cf1", "defaultchild4.family1"));
    desc.addFamily(MapRDBImpl.newFamilyDescriptor("cf2", "defaultchild4.family2"));
    desc.addFamily(MapRDBImpl.newFamilyDescriptor("cf3", "Family1"));
    desc.addFamily(MapRDBImpl.newFamilyDescriptor("cf4", "Family1.child4.family1"));
    desc.addFamily(MapRDBImpl.newFamilyDescriptor("cf5", "Family1.child4.family2"));
    // Drops any table left at the path before createTable, so the table is built from this
    // descriptor.
    admin.deleteTable(TEST_BULKLOAD_JSON_TABLE);
    _logger.info("Creating table " + TEST_BULKLOAD_JSON_TABLE + " with bulkload = " + fullBulkLoad);
    admin.createTable(desc);
  }
  
  private void deleteBulkLoadTable()
  {
      admin.deleteTable(TEST_BULKLOAD_JSON_TABLE);      
  }

  /*
   * Clear bulk loading table descriptor flag to allow normal subsequent puts
   */
  private void clearBulkLoadTableFlag() throws IOException, Exception
  {
      // Reads the live descriptor and writes it back with the flag off; callers do this after
      // closing the writer and before calling findById.
      TableDescriptor desc = admin.getTableDescriptor(TEST_BULKLOAD_JSON_TABLE);
      desc.setBulkLoad(false);
      admin.alterTable(desc);     
  }

  /**
   * Runs the shared delete scenario on a table created with the bulk-load flag cleared.
   */
  @Test
  public void testBulkLoadRecordDeleteIncremental() throws IOException, Exception
  {
      createBulkLoadTable(false);
      testBulkLoadRecordDeleteCommon();
      deleteBulkLoadTable();
  }
  
  /**
   * Same scenario, on a table created with the bulk-load flag set.
   */
  @Test
  public void testBulkLoadRecordDeleteFull() throws IOException, Exception
  {
      createBulkLoadTable(true);
      testBulkLoadRecordDeleteCommon();
      deleteBulkLoadTable();
  }
  
  /**
   * Writes one document in which defaultchild4.family2, itself a column-family path, holds a
   * scalar. It then checks that the scalar reads back and that no child fields exist under it. The
   * steps run in a fixed order: write, close the writer, clear the flag, read.
   */
  private void testBulkLoadRecordDeleteCommon() throws IOException, Exception
  {
    assert (table != null);

    Path tabPath = new Path(TEST_BULKLOAD_JSON_TABLE);
    try {
      // This closes and replaces the shared table from setup, so the cleanup step closes this one.
      table.close();
      // Re-points the shared field at the bulk-load table, so the findById below reads from it.
      table = MapRDBImpl.getTable(tabPath);
      table.setOption(Table.TableOption.BUFFERWRITE, false); // Turn buffered-writes off by default
      table.setOption(Table.TableOption.EXCLUDEID, true);
    } catch (Exception e) {
      _logger.info("Failed to get table. Create table '{}'.", tabPath);
      throw e;
    }

    // The writer is bound to the bulk-load table path; nothing is read until after it is closed.
    BulkLoadRecordWriter bulkLoadWriter = new BulkLoadRecordWriter(conf, tabPath);

    String rowStr = new String("r1");

    Document rec = MapRDBImpl.newDocument();
    rec.set("defaultchild1", 10)
    .set("defaultchild2", true)
    .set("defaultchild3", "Value")
    .set("defaultchild4.child1", "child1")
    .set("defaultchild4.child2", "child2")
    .set("defaultchild4.family1", "family1")
    .set("defaultchild4.family2", 25000)
    .set("Family1.child1", 10)
    .set("Family1.child2", true)
    .set("Family1.child3", "Value")
    .set("Family1.child4.child1", "child1")
    .set("Family1.child4.child2", "child2")
    .set("Family1.child4.family2.child2", 50000);

    // The row key comes from KeyValueBuilder.initFrom on the string; the document itself carries
    // no _id.
    bulkLoadWriter.write(DBValueBuilderImpl.KeyValueBuilder.initFrom(rowStr), rec);

    // Close writer and clear bulk-load flag
    bulkLoadWriter.close(null);
    // The table is read only after this call clears the flag.
    clearBulkLoadTableFlag();


    // Verify by reading whole doc
    Document readRec = table.findById(rowStr);
    Assert.assertNotNull(readRec);
    // getInt returns an int, which is widened to match the long 10L in assertEquals(long, long).
    Assert.assertEquals(10L, readRec.getInt("defaultchild1"));
    Assert.assertEquals(Boolean.valueOf(true), Boolean.valueOf(readRec.getBoolean("defaultchild2")));
    Assert.assertEquals("Value", readRec.getString("defaultchild3"));
    Assert.assertEquals("child1", readRec.getString("defaultchild4.child1"));
    Assert.assertEquals("child2", readRec.getString("defaultchild4.child2"));
    Assert.assertEquals("family1", readRec.getString("defaultchild4.family1"));
    // 25000 was stored directly at the cf2 family path as a plain number.
    Assert.assertEquals(25000L, readRec.getInt("defaultchild4.family2"));

    // Verify using getValue
    Assert.assertNull(readRec.getValue("defaultchild4.family2.child1"));
    Assert.assertNull(readRec.getValue("defaultchild4.family2.child2"));
    // Family1.child4.family2 received only child2 (50000), so child1 is absent.
    Assert.assertNull(readRec.getValue("Family1.child4.family2.child1"));

  }

  /**
   * Writes one mutation to a five-family table under full bulk load, followed by a call with both
   * arguments null. The test only checks that write and close finish without an exception; nothing
   * is read back.
   */
  @Test
  public void testFullBulkLoadRecordWriterMCF() throws IOException, Exception
  {
      String tabName =  "/tmp/test_bulkload_full_mcf";
      Path tabPath = new Path(tabName);
      List<String[]> arr = new ArrayList<>();
      TableDescriptor desc = MapRDBImpl.newTableDescriptor(tabName).setBulkLoad(true);
      desc.addFamily(MapRDBImpl.newDefaultFamilyDescriptor());
      desc.addFamily(MapRDBImpl.newFamilyDescriptor("af1", "person.address.office"));
      desc.addFamily(MapRDBImpl.newFamilyDescriptor("cf1", "person.address.home"));
      desc.addFamily(MapRDBImpl.newFamilyDescriptor("ef1", "person.salary"));
      desc.addFamily(MapRDBImpl.newFamilyDescriptor("gf1", "person.contact"));
      _logger.info("Creating table: " + tabName);
      admin.deleteTable(tabName);
      admin.createTable(desc);
      try {
          _logger.info("Getting table: " + tabPath.toString());
          table = MapRDBImpl.getTable(tabPath);
          table.setOption(Table.TableOption.BUFFERWRITE, false); // Turn buffered-writes off by default
          table.setOption(Table.TableOption.EXCLUDEID, true);
        } catch (Exception e) {
          _logger.info("Failed to get table. Create table '{}'.", tabPath);
          throw e;
        }
      assert(table != null);
      
      BulkLoadRecordWriter bulkLoadWriter = new BulkLoadRecordWriter(conf, tabPath);
      
      DocumentMutation mutation = MapRDBImpl.newMutation();
      
      // The mutation touches two families: it deletes a field under af1 and sets one under cf1.
      mutation.delete("person.address.office.street").setOrReplace("person.address.home.city", "Riverton");
      String row3Str = "r3";
      ByteBuffer rowId = ByteBuffer.wrap(row3Str.getBytes());
      
      bulkLoadWriter.write(DBValueBuilderImpl.KeyValueBuilder.initFrom(row3Str), mutation);

      // Key and mutation are both null here; the test relies on this call returning without an
      // exception, unlike the single-null cases in testBulkLoadNullIdDocAndMut.
      bulkLoadWriter.write(null, (DocumentMutation) null);
      bulkLoadWriter.close(null);
      
      admin.deleteTable(tabName);
  }
  
  /**
   * Checks the writer's argument validation. A null key throws NullPointerException with "Row key
   * cannot be null." for both overloads. A valid key with a null payload throws one whose message
   * names the payload type.
   */
  @Test
  public void testBulkLoadNullIdDocAndMut() throws IOException, Exception
  {
      String tabName =  "/tmp/test_bulkload_null_id";
      Path tabPath = new Path(tabName);
      TableDescriptor desc = MapRDBImpl.newTableDescriptor(tabName).setBulkLoad(true);
      desc.addFamily(MapRDBImpl.newDefaultFamilyDescriptor());
      _logger.info("Creating table: " + tabName);
      admin.deleteTable(tabName);
      admin.createTable(tabName);
      try {
          _logger.info("Getting table: " + tabPath.toString());
          table = MapRDBImpl.getTable(tabPath);
          table.setOption(Table.TableOption.BUFFERWRITE, false); // Turn buffered-writes off by default
          table.setOption(Table.TableOption.EXCLUDEID, true);
        } catch (Exception e) {
          _logger.info("Failed to get table. Create table '{}'.", tabPath);
          throw e;
        }
      assert(table != null);
      
      BulkLoadRecordWriter bulkLoadWriter = new BulkLoadRecordWriter(conf, tabPath);
      
      Document rec = MapRDBImpl.newDocument();
      rec.set("person.address.home.street", "100 Example Street")
          .set("person.address.home.city", "Springfield")
          .set("person.address.office.street", "Riverton")
          .set("person.address.office.zip" , "12345");
      try {
        // A null key with a real document must throw; reaching Assert.fail means no exception was
        // raised.
        bulkLoadWriter.write(null, rec);
        Assert.fail("Expected NullPointerException.");
      } catch (NullPointerException e) {
        Assert.assertEquals(e.getMessage(), "Row key cannot be null.");
      }
      
      DocumentMutation mutation = MapRDBImpl.newMutation();
      mutation.delete("person.address.office.street").setOrReplace("person.address.home.city", "Riverton");

      try {
        bulkLoadWriter.write(null, mutation);
        Assert.fail("Expected NullPointerException.");
      } catch (NullPointerException e) {
        Assert.assertEquals(e.getMessage(), "Row key cannot be null.");
      } 
      
      String row1Str = "r1";
      try {
        // The typed null variable selects the Document overload. The next try block does the same
        // for the DocumentMutation overload, and each overload has its own message.
        Document doc = null;
        bulkLoadWriter.write(DBValueBuilderImpl.KeyValueBuilder.initFrom(row1Str), doc);
        Assert.fail("Expected NullPointerException.");
      } catch (NullPointerException e) {
        Assert.assertEquals(e.getMessage(), "Document cannot be null.");
      } 

      try {
        DocumentMutation mut = null;
        bulkLoadWriter.write(DBValueBuilderImpl.KeyValueBuilder.initFrom(row1Str), mut);
        Assert.fail("Expected NullPointerException.");
      } catch (NullPointerException e) {
        Assert.assertEquals(e.getMessage(), "Document mutation cannot be null.");
      } 
            
      // The writer is closed even though no row was accepted, and then the table is removed.
      bulkLoadWriter.close(null);
      admin.deleteTable(tabName);
  }
  
  /**
   * Full bulk-load round trip with three kinds of writes: two documents, a mutation on a key never
   * written as a document, and 995 copies of the second document. The flag is then cleared and
   * every row is read back.
   */
  @Test
  public void testFullBulkLoadRecordWriter() throws IOException, Exception
  {
      String tabName =  "/tmp/test_bulkload_full";
      Path tabPath = new Path(tabName);
      TableDescriptor desc = MapRDBImpl.newTableDescriptor(tabName).setBulkLoad(true);
      desc.addFamily(MapRDBImpl.newDefaultFamilyDescriptor());
      _logger.info("Creating table: " + tabName);
      admin.deleteTable(tabName);
      admin.createTable(desc);
      try {
          _logger.info("Getting table: " + tabPath.toString());
          table = MapRDBImpl.getTable(tabPath);
          table.setOption(Table.TableOption.BUFFERWRITE, false); // Turn buffered-writes off by default
          table.setOption(Table.TableOption.EXCLUDEID, true);
        } catch (Exception e) {
          _logger.info("Failed to get table. Create table '{}'.", tabPath);
          throw e;
        }
      assert(table != null);
      
      BulkLoadRecordWriter bulkLoadWriter = new BulkLoadRecordWriter(conf, tabPath);
      
      Document rec = MapRDBImpl.newDocument();
      rec.set("person.address.home.street", "100 Example Street")
          .set("person.address.home.city", "Springfield")
          .set("person.address.office.street", "Riverton")
          .set("person.address.office.zip" , "12345");
      
      String row1Str = "r1";
      bulkLoadWriter.write(DBValueBuilderImpl.KeyValueBuilder.initFrom(row1Str), rec);
      
      // A new document is assigned, so r1's fields stay separate; this second document is reused
      // for r2 and for every loop row.
      rec = MapRDBImpl.newDocument();

      // zip is an int here, whereas r1's zip was the string "12345"; the getInt assertion on r2
      // depends on this.
      rec.set("person.address.office.street", "200 Sample Road")
          .set("person.address.office.city", "Riverton")
          .set("person.address.office.zip" , 12345);

      String row2Str = "r2";

      // Write using String row. Note that '_id' has not been set
      bulkLoadWriter.write(DBValueBuilderImpl.KeyValueBuilder.initFrom(row2Str), rec);

      // Null key and null document together; this call must not throw for the test to continue.
      bulkLoadWriter.write(null, (Document) null);
      
      DocumentMutation mutation = MapRDBImpl.newMutation();
      
      mutation.delete("person.address.office.street").setOrReplace("person.address.home.city", "Riverton");
      String row3Str = "r3";
      ByteBuffer rowId = ByteBuffer.wrap(row3Str.getBytes());
      
      // r3 was never written as a document, so the read below shows the mutation alone producing
      // the row: home.city is set and office.street is absent.
      bulkLoadWriter.write(DBValueBuilderImpl.KeyValueBuilder.initFrom(row3Str), mutation);

      bulkLoadWriter.write(null, (DocumentMutation) null);
      
      ByteBuffer rowBytes = null;
      
      int i, j;
      // i runs from 4 to 998, which is 995 passes, while j supplies the keys r4000 through r4994;
      // i only counts and j only names.
      for(i = 4, j = 4000; i < 999; ++i) {
        String rowStr = new String("r" + Long.toString(j++));
        bulkLoadWriter.write(DBValueBuilderImpl.KeyValueBuilder.initFrom(rowStr), rec);
      }
      
      bulkLoadWriter.close(null);
      
      // Clears the flag on the same descriptor object used to create the table, before any
      // findById.
      desc.setBulkLoad(false);
      admin.alterTable(desc);
      
      Document readRec1 = table.findById(row1Str);
      Assert.assertEquals("100 Example Street", readRec1.getString("person.address.home.street"));
      Assert.assertEquals("Springfield", readRec1.getString("person.address.home.city"));
      
      Document readRec2 = table.findById(row2Str);
      Assert.assertEquals("200 Sample Road", readRec2.getString("person.address.office.street"));
      Assert.assertEquals("Riverton", readRec2.getString("person.address.office.city"));
      Assert.assertEquals(12345, readRec2.getInt("person.address.office.zip"));
      
      Document readRec3 = table.findById(row3Str);
      Assert.assertEquals("Riverton", readRec3.getString("person.address.home.city"));
      // getString on the deleted field returns null.
      Assert.assertNull(readRec3.getString("person.address.office.street"));
      
      // Rebuilds the same 995 keys as the write loop; each row is expected to hold the three
      // fields of the second document.
      for(i = 4, j = 4000; i < 999; ++i) {
        String rowStr = new String("r" + Long.toString(j++));
        Document findRec = table.findById(rowStr);
        Assert.assertEquals("200 Sample Road", findRec.getString("person.address.office.street"));
        Assert.assertEquals("Riverton", findRec.getString("person.address.office.city"));
        Assert.assertEquals(12345, findRec.getInt("person.address.office.zip"));
      }
      // This table has its own path, so the test deletes it itself; cleanup deletes only
      // tablePath.
      admin.deleteTable(tabName);
  }
  
  
  /**
   * Uses the setup table at tablePath, whose bulk-load flag this class never sets. It opens a
   * fresh writer for each of three batches and closes it before reading: two documents, a mutation
   * on r2, then 995 rows.
   */
  @Test
  public void testIncrementalBulkLoadRecordWriter() throws IOException, Exception 
  {
    assert(table != null);
    BulkLoadRecordWriter bulkLoadWriter = new BulkLoadRecordWriter(conf, tablePath);
    
    Document rec = MapRDBImpl.newDocument();
    rec.set("person.address.home.street", "100 Example Street")
        .set("person.address.home.city", "Springfield")
        .set("person.address.office.street", "Riverton")
        .set("person.address.office.zip" , "12345");
    
    String row1Str = "r1";
    bulkLoadWriter.write(DBValueBuilderImpl.KeyValueBuilder.initFrom(row1Str), rec);
    
    rec = MapRDBImpl.newDocument();

    rec.set("person.address.office.street", "200 Sample Road")
        .set("person.address.office.city", "Riverton")
        .set("person.address.office.zip" , 12345);

    String row2Str = new String("r2");

    // Write using String row. Note that '_id' has not been set
    bulkLoadWriter.write(DBValueBuilderImpl.KeyValueBuilder.initFrom(row2Str), rec);

    bulkLoadWriter.write(null, (Document) null);
    
    // Rows are read only after this close.
    bulkLoadWriter.close(null);
    
    Document readRec1 = table.findById(row1Str);
    Document readRec2 = table.findById(row2Str);

    // Verify results
    Assert.assertEquals("100 Example Street", readRec1.getString("person.address.home.street"));
    Assert.assertEquals("Springfield", readRec1.getString("person.address.home.city"));

    Assert.assertEquals("200 Sample Road", readRec2.getString("person.address.office.street"));
    Assert.assertEquals("Riverton", readRec2.getString("person.address.office.city"));
    Assert.assertEquals(12345, readRec2.getInt("person.address.office.zip"));

    // write to the table using mutation with row id
    bulkLoadWriter = new BulkLoadRecordWriter(conf, tablePath);
    
    // A new writer was built for this batch. The mutation deletes office.street and sets home.city
    // on r2, which already holds the office fields from the first batch.
    DocumentMutation mutation = MapRDBImpl.newMutation();
    
    mutation.delete("person.address.office.street").setOrReplace("person.address.home.city", "Riverton");
    
    bulkLoadWriter.write(DBValueBuilderImpl.KeyValueBuilder.initFrom(row2Str), mutation);
    
    bulkLoadWriter.write(null, (DocumentMutation) null);
    bulkLoadWriter.close(null);
        
    readRec1 = table.findById(row2Str);
    
    // r2 had no home.city before, so setOrReplace added it; office.street was removed by the
    // delete.
    Assert.assertEquals("Riverton", readRec1.getString("person.address.home.city"));

    Assert.assertNull(readRec1.getString("person.address.office.street"));
    
    // write multiple rows to the table
    bulkLoadWriter = new BulkLoadRecordWriter(conf, tablePath);
    
    ByteBuffer rowBytes = null;
    
    int i, j;
    // rec still refers to r2's original document, not the mutated row, so each of r4000 to r4994
    // gets its three office fields, 995 rows in all.
    for(i = 4, j=4000; i < 999; ++i) {
      row2Str = new String("r" + Long.toString(j++));
      bulkLoadWriter.write(DBValueBuilderImpl.KeyValueBuilder.initFrom(row2Str), rec);
    }
    bulkLoadWriter.close(null);
    
    // Reads the same 995 keys after the writer is closed.
    for(i = 4, j=4000; i < 999; ++i) {
      row2Str = new String("r" + Long.toString(j++));
      readRec1 = table.findById(row2Str);
      Assert.assertEquals("200 Sample Road", readRec1.getString("person.address.office.street"));
      Assert.assertEquals("Riverton", readRec1.getString("person.address.office.city"));
      Assert.assertEquals(12345, readRec1.getInt("person.address.office.zip"));
    }
  }

  /**
   * Runs the multi-family scenario on a table created with the bulk-load flag set.
   */
  @Test
  public void testBulkLoadMultiCFFull() throws IOException, Exception
  {
      createBulkLoadTable(true);
      testBulkLoadMultiCFCommon();
      deleteBulkLoadTable();
  }

  /**
   * Same scenario, on a table created with the flag cleared.
   */
  @Test
  public void testBulkLoadMultiCFIncremental() throws IOException, Exception
  {
      createBulkLoadTable(false);
      testBulkLoadMultiCFCommon();
      deleteBulkLoadTable();
  }

  /**
   * Every family path gets data here, including families nested inside Family1. Unlike the delete
   * test, defaultchild4.family2 is written as a map, which the Value.Type.MAP assertion below
   * checks.
   */
  private void testBulkLoadMultiCFCommon() throws IOException, Exception
  {
    // Points the shared field at the multi-family table, so findById reads from it.
    Path tabPath = new Path(TEST_BULKLOAD_JSON_TABLE);
    try {
      table = MapRDBImpl.getTable(tabPath);
      table.setOption(Table.TableOption.BUFFERWRITE, false); // Turn buffered-writes off by default
      table.setOption(Table.TableOption.EXCLUDEID, true);
    } catch (Exception e) {
      _logger.info("Failed to get table. Create table '{}'.", tabPath);
      throw e;
    }

    Document rec = MapRDBImpl.newDocument();
    rec.set("defaultchild1", 10)
    .set("defaultchild2", true)
    .set("defaultchild3", "Value")
    .set("defaultchild4.child1", "child1")
    .set("defaultchild4.child2", "child2")
    .set("defaultchild4.family1", "family1")
    .set("defaultchild4.family2.child1", false)
    .set("defaultchild4.family2.child2", 50000)
    .set("Family1.child1", 10)
    .set("Family1.child2", true)
    .set("Family1.child3", "Value")
    .set("Family1.child4.child1", "child1")
    .set("Family1.child4.child2", "child2")
    .set("Family1.child4.family1", "family1")
    .set("Family1.child4.family2.child1", false)
    .set("Family1.child4.family2.child2", 50000);

    assert(table != null);
    // A single writer is used for the one row, and it is closed before the flag is cleared.
    BulkLoadRecordWriter bulkLoadWriter = new BulkLoadRecordWriter(conf, tabPath);

    String rowStr = new String("r1");

    bulkLoadWriter.write(DBValueBuilderImpl.KeyValueBuilder.initFrom(rowStr), rec);

    // Close writer and clear bulk-load flag
    bulkLoadWriter.close(null);
    // The table is read only after this call clears the flag.
    clearBulkLoadTableFlag();


    // Verify by reading whole doc
    Document readRec = table.findById(rowStr);
    Assert.assertNotNull(readRec);
    Assert.assertEquals(10L, readRec.getInt("defaultchild1"));
    Assert.assertEquals(Boolean.valueOf(true), Boolean.valueOf(readRec.getBoolean("defaultchild2")));
    Assert.assertEquals("Value", readRec.getString("defaultchild3"));
    Assert.assertEquals("child1", readRec.getString("defaultchild4.child1"));
    Assert.assertEquals("child2", readRec.getString("defaultchild4.child2"));
    Assert.assertEquals("family1", readRec.getString("defaultchild4.family1"));
    // defaultchild4.family2 was given two children, so the family path reads back as a map.
    Assert.assertEquals(Value.Type.MAP, readRec.getValue("defaultchild4.family2").getType());
    Assert.assertEquals(Boolean.valueOf(false),  Boolean.valueOf(readRec.getBoolean("defaultchild4.family2.child1")));
    // 50000 is an int, widened to long for assertEquals.
    Assert.assertEquals(50000L, readRec.getInt("defaultchild4.family2.child2"));
  }
  
  /**
   * Checks that a document whose field name starts with $ is rejected at write time with
   * IllegalFieldnameException.
   */
  @Test
  public void test_insert_with_reserved_fieldname() throws IOException, NullPointerException, InterruptedException
  {
    String tabName = "test_insert_with_reserved_fieldname";
    // The table path comes from DBTests.getFullPath on the short name, not from a fixed /tmp path
    // as in the other tests.
    Path tabPath = new Path(DBTests.getFullPath(tabName));
    TableDescriptor tableDesc = MapRDBImpl.newTableDescriptor(tabPath)
        .setBulkLoad(true)
        .addFamily(MapRDBImpl.newDefaultFamilyDescriptor());
    _logger.info("Creating table: " + tabPath);
    admin.deleteTable(tabPath);
    admin.createTable(tableDesc);
    
    BulkLoadRecordWriter bulkLoadWriter = new BulkLoadRecordWriter(conf, tabPath);
    
    Document d = MapRDBImpl.newDocument("{ \"$badfieldname\" : 25 }");
    
    String rowStr = new String("r1");
    
    try {
      bulkLoadWriter.write(DBValueBuilderImpl.KeyValueBuilder.initFrom(rowStr), d);
      // Reached only if write accepted the reserved name.
      Assert.fail();
    } catch(IllegalFieldnameException e) {
      // exception expected due to use of reserved field name
    }
    
    // The writer is still closed after the rejected write, and then the table is deleted.
    bulkLoadWriter.close(null);
    
    admin.deleteTable(tabPath);
    
  }
}
