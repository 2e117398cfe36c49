/*
 * Cluster tests that create a JSON table whose column families are mapped to document paths, scan
 * its rows, and check that the sequence-file codec preserves them. Each encoding test fills a
 * table through a setUp variant and opens a SequenceFile writer with createWriter. It then appends
 * every scanned row as an encoded id key and encoded document value, closes the writer, and reads
 * the same file back to check each decoded document. The writer, fs and conf fields are shared
 * state set by createWriter, so it must run before any append, and the reader reuses fs and conf.
 */
package com.galvitor.db.mapreduce.test;

import com.galvitor.db.Table;
import com.galvitor.db.impl.BaseJsonTable;
import com.galvitor.db.impl.IdCodec;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.impl.MapRDBTableImpl;
import com.galvitor.db.mapreduce.impl.ByteBufWritableComparable;
import com.galvitor.db.rowcol.DBDocumentImpl;
import com.galvitor.db.rowcol.SequenceFileRowColCodec;
import com.galvitor.db.tests.utils.DBTests;
import com.galvitor.fs.MapRFileSystem;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.ClusterTest;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.SequenceFile;
import org.junit.Assert;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;

@Category(ClusterTest.class)
public class TestMCFEncodingDecoding extends BaseTest {

  /**
   * Created by createWriter and closed by each encoding test before the file is reopened for
   * reading.
   */
  private SequenceFile.Writer writer = null;
  FileSystem fs = null;
  /**
   * Both encoding tests write to this same path, each through a new writer from createWriter.
   */
  String filePath = DBTests.getTestRoot() + "/fpath";
  String tableName = "mcftab1";
  String tabname2 = "mcftab2";
  Configuration conf = null;

  /**
   * Maps cf1 to a.b and cf2 to a.c, so the inserted document has fields in both families and also
   * a.e outside them. Rows k1 and k2 get identical content, and the flush before close lets the
   * later find return both rows.
   */
  private void setUp() throws Exception {
    Map<String, String> cfPath = new HashMap<String, String>();
    cfPath.put("cf1", "a.b");
    cfPath.put("cf2", "a.c");

    DBTests.deleteTables(new String[]{tableName});
    Table myTab = DBTests.createOrReplaceTable(tableName, cfPath);

    Document d = MapRDBImpl.newDocument();
    d.set("a.b", 1234).set("a.c.x1", true).set("a.c.x2", "eureka").set("a.e", "pqr");
    myTab.insertOrReplace("k1", d);
    myTab.insertOrReplace("k2", d);
    myTab.flush();
    myTab.close();
  }

  /**
   * Builds the source table through setUp, then an empty second table with the same family layout,
   * so test2 copies rows between matching layouts.
   */
  public void setUp2() throws Exception {
    setUp();

    Map<String, String> cfPath = new HashMap<String, String>();
    cfPath.put("cf1", "a.b");
    cfPath.put("cf2", "a.c");

    DBTests.deleteTables(new String[]{tabname2});
    Table myTab = DBTests.createOrReplaceTable(tabname2, cfPath);
    myTab.close();
  }

  /**
   * Adds cf3 mapped to x.y, but the document sets neither x.y nor a.b, so cf3 receives no data in
   * either row; testEmptyCFData depends on this.
   */
  private void setUp3() throws Exception {
    Map<String, String> cfPath = new HashMap<String, String>();
    cfPath.put("cf1", "a.b");
    cfPath.put("cf2", "a.c");
    cfPath.put("cf3", "x.y");

    DBTests.deleteTables(new String[]{tableName});
    Table myTab = DBTests.createOrReplaceTable(tableName, cfPath);

    Document d = MapRDBImpl.newDocument();
    d.set("a.c.x1", true).set("a.c.x2", "eureka").set("a.e", "pqr");
    myTab.insertOrReplace("k1", d);
    myTab.insertOrReplace("k2", d);
    myTab.flush();
    myTab.close();
  }

  /**
   * Must run after setUp or setUp3, since the tests scan the table only after the writer exists,
   * and fs and conf are reused later by the reader.
   */
  private void createWriter() throws Exception {
    conf = new Configuration();
    fs = MapRFileSystem.get(conf);
    writer = SequenceFile.createWriter(fs, conf, new Path(filePath),
            ByteBufWritableComparable.class,
            ByteBufWritableComparable.class);
  }

  @Test
  public void testMCFEncoding() throws Exception {
    setUp();
    createWriter();

    MapRDBTableImpl myTab = (MapRDBTableImpl) DBTests.getTable(tableName);
    myTab.setPrivateOption(BaseJsonTable.TablePrivateOption.PRESERVE_TIMESTAMP, true);
    Iterator<Document> iter = myTab.find().iterator();
    while (iter.hasNext()) {
      Document d = iter.next();
      // The key is the row id encoded by IdCodec and the value is the whole document from
      // SequenceFileRowColCodec, both wrapped in ByteBufWritableComparable to match the classes
      // given to createWriter.
      ByteBuffer id = IdCodec.encode(d.getId());
      ByteBuffer encodedDocument = SequenceFileRowColCodec.encode(d);
      writer.append(new ByteBufWritableComparable(id), new ByteBufWritableComparable(encodedDocument));
    }
    writer.close();


    SequenceFile.Reader reader = new SequenceFile.Reader(fs, new Path(filePath), conf);
    // Both objects are refilled by each reader.next call, which returns false once the file ends.
    ByteBufWritableComparable key = new ByteBufWritableComparable();
    ByteBufWritableComparable value = new ByteBufWritableComparable();
    while (reader.next(key, value)) {
      Document docValue = SequenceFileRowColCodec.decode(value.getByteBuf());
      // Both rows were written with a.c.x1 set to true, so every decoded record must return it.
      Assert.assertEquals(true, docValue.getBoolean("a.c.x1"));
    }
    reader.close();
    myTab.close();

  }

  @Test
  public void test2() throws Exception {
    setUp2();

    MapRDBTableImpl myTab = (MapRDBTableImpl) DBTests.getTable(tableName);
    myTab.setPrivateOption(BaseJsonTable.TablePrivateOption.PRESERVE_TIMESTAMP, true);
    MapRDBTableImpl tab2 = (MapRDBTableImpl) DBTests.getTable(tabname2);

    Iterator<Document> iter = myTab.find().iterator();
    while (iter.hasNext()) {
      Document d = iter.next();
      // The test has no assertion and passes when every scanned document is accepted under its own
      // id.
      tab2.insertOrReplace(d.getId(), d);
    }
    tab2.flush();
    myTab.close();
    tab2.close();
  }

  @Test
  public void testEmptyCFData() throws Exception {
    setUp3();
    createWriter();

    MapRDBTableImpl myTab = (MapRDBTableImpl) DBTests.getTable(tableName);
    myTab.setPrivateOption(BaseJsonTable.TablePrivateOption.PRESERVE_TIMESTAMP, true);
    Iterator<Document> iter = myTab.find().iterator();
    while (iter.hasNext()) {
      Document d = iter.next();
      ByteBuffer id = IdCodec.encode(d.getId());
      ByteBuffer encodedDocument = SequenceFileRowColCodec.encode(d);
      writer.append(new ByteBufWritableComparable(id), new ByteBufWritableComparable(encodedDocument));
    }
    writer.close();


    SequenceFile.Reader reader = new SequenceFile.Reader(fs, new Path(filePath), conf);
    ByteBufWritableComparable key = new ByteBufWritableComparable();
    ByteBufWritableComparable value = new ByteBufWritableComparable();
    while (reader.next(key, value)) {
      // Cast so getCachedBuffers, which the Document interface lacks, can be called.
      DBDocumentImpl docValue = (DBDocumentImpl) SequenceFileRowColCodec.decode(value.getByteBuf());
      // the empty column family "cf3" yields no cached buffer
      Assert.assertEquals(2, docValue.getCachedBuffers().size());
    }
    reader.close();
    myTab.close();
  }

}
