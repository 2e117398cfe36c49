/*
 * Cluster tests for table change-data capture: each test fills a JSON source table, links it to a
 * stream topic through TestCDPSUtil, writes or mutates rows, then reads ChangeDataRecords back
 * with a Kafka consumer and checks them. The static verify* methods walk one record twice, first
 * event by event through its ChangeDataReader and then leaf by leaf through its iterator,
 * comparing event, operation, field name and timestamp against the operation timestamp read from
 * the record head. One shared AdminImpl is opened before all tests and closed after them. Several
 * tests poll the cluster command line in bounded retry loops with sleeps until a replica state or
 * an error text shows up.
 */
package com.galvitor.db.cdc.tests;

import com.galvitor.db.MapRDB;
import com.galvitor.db.Table;
import com.galvitor.db.cdc.impl.ChangeDataRecordImpl;
import com.galvitor.db.cdc.impl.ChangeNodeImpl;
import com.galvitor.db.exceptions.DBException;
import com.galvitor.db.impl.AdminImpl;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.rowcol.DBDocumentImpl;
import com.galvitor.db.tests.utils.DBTests;
import com.galvitor.fs.utils.ssh.TestCluster;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.ClusterTest;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.ojai.DocumentStream;
import org.ojai.FieldPath;
import org.ojai.KeyValue;
import org.ojai.Value;
import org.ojai.store.DocumentMutation;
import org.ojai.store.cdc.ChangeDataReader;
import org.ojai.store.cdc.ChangeDataRecord;
import org.ojai.store.cdc.ChangeEvent;
import org.ojai.store.cdc.ChangeNode;
import org.ojai.store.cdc.ChangeOp;
import org.ojai.store.exceptions.StoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tagged with the ClusterTest category so JUnit category filters can include or exclude the whole
 * class as a unit. Every test here works against live tables, streams and shell commands, and all
 * of them share the static testAdmin set up in startupBeforeClass.
 */
@Category(ClusterTest.class)
public class TestCDPSMisc extends BaseTest {

  private final static Logger _logger = LoggerFactory
      .getLogger(TestCDPSMisc.class);
  private static AdminImpl testAdmin = null;

  /**
   * Mutable result holder for noThrowUpdate, letting a test record whether an update threw without
   * a try block around every call. As a non-static inner class it needs an enclosing TestCDPSMisc
   * instance, which testJsonMutation supplies when it builds its two holders.
   */
  public class ErrCodeMsg {
    /**
     * 0 after a normal return and 1 after a StoreException; those are the only values
     * noThrowUpdate ever writes here.
     */
    public int ecode = 0;
    public String emsg = null;

    public ErrCodeMsg(int code, String msg) {
      ecode = code;
      emsg = msg;
    }

    /**
     * Overwrites both fields in place, so testJsonMutation can reuse the same two holders for all
     * 94 cases instead of allocating new ones each time.
     */
    public void set(int code, String msg) {
      ecode = code;
      emsg = msg;
    }

    @Override
    public String toString() {
      // Appended to the compareAndPrint labels when a case failed, giving for example ErrCode: 1,
      // ErrMsg: followed by the text of the caught exception.
      return "ErrCode: " + ecode + ", ErrMsg: " + emsg;
    }
  }

  /**
   * Runs once before any test in the class: prints the expected run times and creates the admin
   * handle that every test passes to TestCDPSUtil.replaceScfJsonTable.
   */
  @BeforeClass
  public static void startupBeforeClass() throws IOException {
    System.out
        .println("--- On single node cluster without other workload, these tests takes total about 3 minutes, please wait ---"
            + "\nTestCDPSMisc#testNull          ------ 3 minutes"
            + "\nTestCDPSMisc#testJsonMutation  ------ 3 minutes"
            + "\nTestCDPSMisc#testRecreatedChangelog ------ 5 minutes"
            + "\nTestCDPSMisc#testLargeSrcRow  ------ 3 minutes"
            + "\nTestCDPSMisc#testCtUtDt        ------ 3 minutes"
            + "\n");

    // The cast ties the class to the AdminImpl implementation; if newAdmin returned another Admin
    // type this would throw ClassCastException and no test in the class would run.
    testAdmin = (AdminImpl) MapRDBImpl.newAdmin();
  }

  /**
   * Closes the admin opened in startupBeforeClass once every test has finished, whatever their
   * individual outcome.
   */
  @AfterClass
  public static void cleanupAfterClass() throws IOException, Exception {
    testAdmin.close();
    System.out.println("Done!");
  }

  /** make sure start map, start array, and end event after test case **/
  public static void verifyL1NullArrayThroughReader1(String strRowId,
      ChangeDataRecord cdr, String fieldname, Document rec, boolean isDebug)
      throws IOException {

    // Debug output comes before any assertion so the whole record is on the console even when one
    // of the checks below fails.
    if (isDebug) {
      TestCDPSUtil.printCDRec(cdr);
    }
    // Checks the record head: row key equal to strRowId, operation SET as produced by a whole-row
    // insertOrReplace, and an op timestamp checked with LargerThanGivenValue against 0.
    TestCDPSUtil.verifyHead(cdr, true, strRowId, TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, 0L,
        ChangeOp.SET);
    // The reader presents the record as a stream of structural and value events in document order.
    // Each step below must match exactly one event, so adding or removing a field in the test data
    // means adding or removing a step here.
    ChangeDataReader reader = cdr.getReader();
    ChangeNode cd;
    Value ndVal = null;
    // Every event of a SET record is expected to carry this same timestamp, so it is read once
    // from the head and passed to each check with EqualGivenValue.
    long opTime = cdr.getOpTimestamp();
    // start map //{"a":1, "b":2, "c":[null,null]}
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    // The top-level map start has no field name, hence the null name argument.
    TestCDPSUtil.assertNodeIsJavaNull(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue,
        ChangeEvent.START_MAP, ChangeOp.SET, opTime, null, isDebug);
    // start array of c
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    // An array start carries the array's own field name, here c, and so does the matching end
    // event below.
    TestCDPSUtil.assertNodeIsJavaNull(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue,
        ChangeEvent.START_ARRAY, ChangeOp.SET, opTime, "c", isDebug);
    // null elements of c
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    // The two elements of c arrive as NODE events holding an OJAI NULL value with a null field
    // name, since array elements are identified by position rather than by name.
    TestCDPSUtil.assertNodeIsOjaiNull(reader, cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue,
        ChangeEvent.NODE, ChangeOp.SET, opTime, null, isDebug);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeIsOjaiNull(reader, cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue,
        ChangeEvent.NODE, ChangeOp.SET, opTime, null, isDebug);
    // end array of c
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    // Closes the array opened for c; start and end events must pair up and name the same field.
    TestCDPSUtil.assertNodeIsJavaNull(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue,
        ChangeEvent.END_ARRAY, ChangeOp.SET, opTime, "c", isDebug);
    // end map
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    // Closing the top-level map ends the walk; nothing is asserted about any event after it.
    TestCDPSUtil.assertNodeIsJavaNull(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue,
        ChangeEvent.END_MAP, ChangeOp.SET, opTime, null, isDebug);

    // For a SET record the iterator's first entry holds the whole document as one node with a null
    // path, so that node is compared against rec cast to Value; the cast requires the caller's
    // Document to also implement Value.
    Iterator<KeyValue<FieldPath, ChangeNode>> cdrItr = cdr.iterator();
    TestCDPSUtil.assertNodeEquals(cdrItr.next().getValue(), TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue,
        ChangeEvent.NODE, ChangeOp.SET, opTime, null, (Value) rec);
  }

  /** make sure start map, start array, and end event after test case **/
  public static void verifyL2NullArrayThroughReader1(String strRowId,
      ChangeDataRecord cdr, String fieldname, Document rec, boolean isDebug)
      throws IOException {

    // Same kind of walk as verifyL1NullArrayThroughReader1, but for d, the two-level array that
    // results from setNull on d[1][2].
    if (isDebug) {
      TestCDPSUtil.printCDRec(cdr);
    }
    TestCDPSUtil.verifyHead(cdr, true, strRowId, TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, 0L,
        ChangeOp.SET);
    ChangeDataReader reader = cdr.getReader();
    ChangeNode cd;
    Value ndVal = null;
    long opTime = cdr.getOpTimestamp();
    // start map
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeIsJavaNull(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue,
        ChangeEvent.START_MAP, ChangeOp.SET, opTime, null, isDebug);
    // start array of d
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeIsJavaNull(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue,
        ChangeEvent.START_ARRAY, ChangeOp.SET, opTime, "d", isDebug);
    // d[0] comes first as an OJAI NULL node; although only d[1][2] was set, the expected stream
    // still holds an entry at d[0].
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeIsOjaiNull(reader, cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue,
        ChangeEvent.NODE, ChangeOp.SET, opTime, null, isDebug);
    // start of the nested array
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    // The inner array d[1] opens with a null field name because it is itself an array element.
    TestCDPSUtil.assertNodeIsJavaNull(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue,
        ChangeEvent.START_ARRAY, ChangeOp.SET, opTime, null, isDebug);
    // Three nulls for d[1][0], d[1][1] and d[1][2]: only index 2 was set, and the two lower
    // positions are expected as nulls as well.
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeIsOjaiNull(reader, cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue,
        ChangeEvent.NODE, ChangeOp.SET, opTime, null, isDebug);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeIsOjaiNull(reader, cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue,
        ChangeEvent.NODE, ChangeOp.SET, opTime, null, isDebug);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeIsOjaiNull(reader, cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue,
        ChangeEvent.NODE, ChangeOp.SET, opTime, null, isDebug);
    // End of the unnamed inner array, paired with the start event at d[1].
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeIsJavaNull(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue,
        ChangeEvent.END_ARRAY, ChangeOp.SET, opTime, null, isDebug);
    // End of d itself, which carries the field name like its start event.
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeIsJavaNull(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue,
        ChangeEvent.END_ARRAY, ChangeOp.SET, opTime, "d", isDebug);
    // end map
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeIsJavaNull(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue,
        ChangeEvent.END_MAP, ChangeOp.SET, opTime, null, isDebug);

    // Whole-document comparison as in the one-level case; the nesting does not change the
    // iterator's first node for a SET record.
    Iterator<KeyValue<FieldPath, ChangeNode>> cdrItr = cdr.iterator();
    TestCDPSUtil.assertNodeEquals(cdrItr.next().getValue(), TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue,
        ChangeEvent.NODE, ChangeOp.SET, opTime, null, (Value) rec);
  }

  /**
   * Checks a record from setFieldNull on a top-level field: the expected stream is START_MAP, one
   * NULL node named fieldname, END_MAP. Unlike the array variants, the fieldname argument is used
   * here to check the leaf's name.
   */
  public static void verifyL1NullFieldThroughReader1(String strRowId,
      ChangeDataRecord cdr, String fieldname, Document rec, boolean isDebug)
      throws IOException {
    // { "a":1, "b":2, "c":null }
    if (isDebug) {
      TestCDPSUtil.printCDRec(cdr);
    }
    // Printed whether or not isDebug is set, so every run shows the expected document next to the
    // record output.
    System.out.println("-----input rec " + rec);

    TestCDPSUtil.verifyHead(cdr, true, strRowId, TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, 0L,
        ChangeOp.SET);
    ChangeDataReader reader = cdr.getReader();
    ChangeNode cd;
    Value ndVal = null;
    long opTime = cdr.getOpTimestamp();
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeIsJavaNull(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue,
        ChangeEvent.START_MAP, ChangeOp.SET, opTime, null, isDebug);

    // The only value event is the field itself, named by fieldname and holding an OJAI NULL; a row
    // replaced by a document containing just this field yields no other leaf.
    cd = TestCDPSUtil.moveToNextNodeReader(reader); // read c field
    TestCDPSUtil.assertNodeIsOjaiNull(reader, cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue,
        ChangeEvent.NODE, ChangeOp.SET, opTime, fieldname, isDebug);

    cd = TestCDPSUtil.moveToNextNodeReader(reader); // end map
    TestCDPSUtil.assertNodeIsJavaNull(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue,
        ChangeEvent.END_MAP, ChangeOp.SET, opTime, null, isDebug);

    Iterator<KeyValue<FieldPath, ChangeNode>> cdrItr = cdr.iterator();
    TestCDPSUtil.assertNodeEquals(cdrItr.next().getValue(), TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue,
        ChangeEvent.NODE, ChangeOp.SET, opTime, null, (Value) rec);
  }

  /**
   * Two-level variant for b0.b1: the nested map b0 opens with its own START_MAP named fieldname1,
   * and the null leaf is named by fieldname2 alone, not by the dotted path.
   */
  public static void verifyL2NullFieldThroughReader1(String strRowId,
      ChangeDataRecord cdr, String fieldname1, String fieldname2,
      Document rec, boolean isDebug)
      throws IOException {
    // { "a":1, "b":2, "c":{"e":null} }
    if (isDebug) {
      TestCDPSUtil.printCDRec(cdr);
    }
    TestCDPSUtil.verifyHead(cdr, true, strRowId, TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, 0L,
        ChangeOp.SET);
    ChangeDataReader reader = cdr.getReader();
    ChangeNode cd;
    Value ndVal = null;
    long opTime = cdr.getOpTimestamp();
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeIsJavaNull(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue,
        ChangeEvent.START_MAP, ChangeOp.SET, opTime, null, isDebug);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeIsJavaNull(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue,
        ChangeEvent.START_MAP, ChangeOp.SET, opTime, fieldname1, isDebug);
    cd = TestCDPSUtil.moveToNextNodeReader(reader); // read c:e field
    TestCDPSUtil.assertNodeIsOjaiNull(reader, cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue,
        ChangeEvent.NODE, ChangeOp.SET, opTime, fieldname2, isDebug);
    // End map for level 1
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    // End of the nested map, named like its start event; the end of the outer map follows with a
    // null name.
    TestCDPSUtil.assertNodeIsJavaNull(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue,
        ChangeEvent.END_MAP, ChangeOp.SET, opTime, fieldname1, isDebug);
    cd = TestCDPSUtil.moveToNextNodeReader(reader); // end overall map
    TestCDPSUtil.assertNodeIsJavaNull(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue,
        ChangeEvent.END_MAP, ChangeOp.SET, opTime, null, isDebug);
    Iterator<KeyValue<FieldPath, ChangeNode>> cdrItr = cdr.iterator();
    TestCDPSUtil.assertNodeEquals(cdrItr.next().getValue(), TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue,
        ChangeEvent.NODE, ChangeOp.SET, opTime, null, (Value) rec);
  }

  /**
   * Checks the record for deleting c[1] from row3 after it held [null, null]. The head and the
   * container events carry MERGE, while each leaf carries its own operation. The rec argument is
   * the expected value of the element that survives, c[0].
   */
  public static void verifyL1DeleteArrayThroughReader1(String strRowId,
      ChangeDataRecord cdr, String fieldname, com.galvitor.db.rowcol.KeyValue rec, boolean isDebug)
      throws IOException {
    if (isDebug) {
      TestCDPSUtil.printCDRec(cdr);
    }
    TestCDPSUtil.verifyHead(cdr, true, strRowId, TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, 0L,
        ChangeOp.MERGE);
    ChangeDataReader reader = cdr.getReader();
    ChangeNode cd;
    Value ndVal = null;
    long opTime = cdr.getOpTimestamp();
    // start map, op is MERGE
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeIsJavaNull(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue,
        ChangeEvent.START_MAP, ChangeOp.MERGE, opTime, null, isDebug);
    // Structural events carry no value, so the reader reports a null type for them; only leaves
    // with data report a Value.Type.
    Assert.assertNull(reader.getType());
    cd = TestCDPSUtil.moveToNextNodeReader(reader); // c
    // Container events in this MERGE record are checked with LessEqualGivenValue, so their
    // timestamp may be earlier than or equal to the head's op timestamp instead of equal to it.
    TestCDPSUtil.assertNodeIsJavaNull(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue,
        ChangeEvent.START_ARRAY, ChangeOp.MERGE, opTime, "c", isDebug);
    Assert.assertNull(reader.getType());
    // c[0] is not touched by the delete but still appears, as a SET node with the head timestamp,
    // and the reader reports Value.Type.NULL for it.
    cd = TestCDPSUtil.moveToNextNodeReader(reader); // c[0]
    TestCDPSUtil.assertNodeIsOjaiNull(reader, cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue,
        ChangeEvent.NODE, ChangeOp.SET, opTime, null, isDebug);
    Assert.assertEquals(Value.Type.NULL, reader.getType());
    // The deleted element c[1] appears as a DELETE node with no value; its timestamp is checked
    // with LargerEqualGivenValue, the opposite bound from the container events.
    cd = TestCDPSUtil.moveToNextNodeReader(reader); // delete c[1]
    TestCDPSUtil.assertNodeIsJavaNull(cd, TestCDPSUtil.OpTimeVerifyMethod.LargerEqualGivenValue,
        ChangeEvent.NODE, ChangeOp.DELETE, opTime, null, isDebug);
    Assert.assertNull(reader.getType());
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeIsJavaNull(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue,
        ChangeEvent.END_ARRAY, ChangeOp.MERGE, opTime, "c", isDebug);
    Assert.assertNull(reader.getType());
    cd = TestCDPSUtil.moveToNextNodeReader(reader); // end map
    TestCDPSUtil.assertNodeIsJavaNull(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue,
        ChangeEvent.END_MAP, ChangeOp.MERGE, opTime, null, isDebug);
    Assert.assertNull(reader.getType());
    // The iterator skips structural events and returns only leaves with full paths, so exactly two
    // entries are read: c[0] and then c[1].
    Iterator<KeyValue<FieldPath, ChangeNode>> cdrItr = cdr.iterator();
    cd = cdrItr.next().getValue(); // c[0]
    // rec is the KeyValue of type NULL that testNull builds, matching the null stored at c[0].
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE,
        ChangeOp.SET, opTime, "c[0]", rec);
    Assert.assertTrue(cd.getType()==Value.Type.NULL);
    cd  = cdrItr.next().getValue(); //delete c[1]
    // A DELETE leaf is compared with a null expected value and must itself return null from
    // getValue.
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LargerEqualGivenValue, ChangeEvent.NODE,
        ChangeOp.DELETE, opTime, "c[1]", null);
    Assert.assertNull(cd.getValue());
  }

    // -------------------------------------------------------------------------
    // Layer 2 DELETE ARRAY
    // -------------------------------------------------------------------------
    public static void verifyL2DeleteArrayThroughReader1(String strRowId,
                                                         ChangeDataRecord cdr,
                                                         String fieldname,
                                                         com.galvitor.db.rowcol.KeyValue rec,
                                                         boolean isDebug) throws IOException {
        // Expected stream for deleting d[1][2] from row4, whose d was [null, [null, null, null]]:
        // both arrays are walked again, d[0], d[1][0] and d[1][1] come back as SET nodes, and only
        // the last inner position is a DELETE.
        if (isDebug) TestCDPSUtil.printCDRec(cdr);
        // top-level verification:
        TestCDPSUtil.verifyHead(cdr, true, strRowId, TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, 0L, ChangeOp.MERGE);

        // Reader verification
        ChangeDataReader reader = cdr.getReader();
        ChangeNode cd = null;
        Value ndVal = null;
        long opTime = cdr.getOpTimestamp();

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeIsJavaNull(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_MAP, ChangeOp.MERGE, opTime, null, isDebug);
        Assert.assertNull(reader.getType());

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeIsJavaNull(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue, ChangeEvent.START_ARRAY, ChangeOp.MERGE, opTime, "d", isDebug);
        Assert.assertNull(reader.getType());

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeIsOjaiNull(reader,cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, null, isDebug);
        Assert.assertEquals(Value.Type.NULL, reader.getType());

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        // The inner array d[1] has a null field name and, like d, gets the MERGE operation with a
        // LessEqualGivenValue timestamp check.
        TestCDPSUtil.assertNodeIsJavaNull(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue, ChangeEvent.START_ARRAY, ChangeOp.MERGE, opTime, null, isDebug);
        Assert.assertNull(reader.getType());


        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeIsOjaiNull(reader,cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, null, isDebug);
        Assert.assertEquals(Value.Type.NULL, reader.getType());

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeIsOjaiNull(reader,cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, null, isDebug);
        Assert.assertEquals(Value.Type.NULL, reader.getType());

        // d[1][2] is the removed position: a DELETE node with no value and a null reader type.
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeIsJavaNull(cd, TestCDPSUtil.OpTimeVerifyMethod.LargerEqualGivenValue, ChangeEvent.NODE, ChangeOp.DELETE, opTime, null, isDebug);
        Assert.assertNull(reader.getType());


        // Closes the inner array first and then d, in nesting order.
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeIsJavaNull(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue, ChangeEvent.END_ARRAY, ChangeOp.MERGE, opTime, null, isDebug);
        Assert.assertNull(reader.getType());

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeIsJavaNull(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue, ChangeEvent.END_ARRAY, ChangeOp.MERGE, opTime, "d", isDebug);
        Assert.assertNull(reader.getType());

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeIsJavaNull(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_MAP, ChangeOp.MERGE, opTime, null, isDebug);
        Assert.assertNull(reader.getType());

        // Column reader verification
        Iterator<KeyValue<FieldPath, ChangeNode>> cdrItr = cdr.iterator();

        // Iterator paths are built by concatenation, e.g. "d" + "[1][0]" gives d[1][0]; four
        // leaves are read, the last being the deletion.
        cd = cdrItr.next().getValue();
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "d"+"[0]", rec);
        Assert.assertTrue(cd.getType()==Value.Type.NULL);
        cd = cdrItr.next().getValue();
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "d"+"[1][0]", rec);
        Assert.assertTrue(cd.getType()==Value.Type.NULL);
        cd = cdrItr.next().getValue();
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "d"+"[1][1]", rec);
        Assert.assertTrue(cd.getType()==Value.Type.NULL);
        cd = cdrItr.next().getValue();
        // The deleted leaf d[1][2] is checked against a null expected value and a
        // LargerEqualGivenValue timestamp bound.
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LargerEqualGivenValue, ChangeEvent.NODE, ChangeOp.DELETE, opTime, "d"+"[1][2]", null);
        Assert.assertNull(cd.getValue());
    }


    // -------------------------------------------------------------------------
    // Layer 1 DELETE FIELD
    // -------------------------------------------------------------------------
    public static void verifyL1DeleteFieldThroughReader1(String strRowId,
                                                         ChangeDataRecord cdr,
                                                         String fieldname,
                                                         boolean isDebug) throws IOException {
        // Record for deleting a top-level field that held null: only START_MAP, the DELETE node
        // named fieldname and END_MAP, all with the head timestamp checked for equality.
        if (isDebug) TestCDPSUtil.printCDRec(cdr);
        // top-level verification:
        TestCDPSUtil.verifyHead(cdr, true, strRowId, TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, 0L, ChangeOp.MERGE);

        // Reader verification
        ChangeDataReader reader = cdr.getReader();
        ChangeNode cd = null;
        Value ndVal = null;
        long opTime = cdr.getOpTimestamp();

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeIsJavaNull(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_MAP, ChangeOp.MERGE, opTime, null, isDebug);
        Assert.assertNull(reader.getType());

        // Unlike the array-element deletions above, this deleted field carries its field name and
        // its timestamp must equal the head's.
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeIsJavaNull(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.DELETE, opTime, fieldname, isDebug);
        Assert.assertNull(reader.getType());

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeIsJavaNull(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_MAP, ChangeOp.MERGE, opTime, null, isDebug);
        Assert.assertNull(reader.getType());


        // Column reader verification
        Iterator<KeyValue<FieldPath, ChangeNode>> cdrItr = cdr.iterator();

        // The iterator returns a single leaf, the deleted field, with neither a value nor a type.
        cd = cdrItr.next().getValue();
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.DELETE, opTime, fieldname, null);
        Assert.assertNull(cd.getValue());
        Assert.assertNull(cd.getType());

    }

    // -------------------------------------------------------------------------
    // Layer 2 DELETE FIELD
    // -------------------------------------------------------------------------
    public static void verifyL2DeleteFieldThroughReader1(String strRowId,
                                                         ChangeDataRecord cdr,
                                                         String fieldname1,
                                                         String fieldname2,
                                                         boolean isDebug) throws IOException {
        // Deletion of b0.b1: the nested map b0 is opened and closed around the DELETE node, which
        // is named b1 alone in the reader stream but b0.b1 in the iterator.
        if (isDebug) TestCDPSUtil.printCDRec(cdr);
        // top-level verification:
        TestCDPSUtil.verifyHead(cdr, true, strRowId, TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, 0L, ChangeOp.MERGE);

        // Reader verification
        ChangeDataReader reader = cdr.getReader();
        ChangeNode cd = null;
        Value ndVal = null;
        long opTime = cdr.getOpTimestamp();

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeIsJavaNull(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_MAP, ChangeOp.MERGE, opTime, null, isDebug);
        Assert.assertNull(reader.getType());


        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeIsJavaNull(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_MAP, ChangeOp.MERGE, opTime, fieldname1, isDebug);
        Assert.assertNull(reader.getType());

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeIsJavaNull(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.DELETE, opTime, fieldname2, isDebug);
        Assert.assertNull(reader.getType());

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeIsJavaNull(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_MAP, ChangeOp.MERGE, opTime, fieldname1, isDebug);
        Assert.assertNull(reader.getType());


        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeIsJavaNull(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_MAP, ChangeOp.MERGE, opTime, null, isDebug);
        Assert.assertNull(reader.getType());

        // Column reader verification
        Iterator<KeyValue<FieldPath, ChangeNode>> cdrItr = cdr.iterator();

        cd = cdrItr.next().getValue();
        // The iterator path is fieldname1 + "." + fieldname2, so b0 and b1 give b0.b1.
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.DELETE, opTime, fieldname1 +"."+fieldname2, null);
        Assert.assertNull(cd.getValue());
        Assert.assertNull(cd.getType());

    }
    // -------------------------------------------------------------------------
    // INITIAL NULL DATA
    // -------------------------------------------------------------------------
    public static void verifyInitNullDataThroughReader1(String strRowId,
                                                        ChangeDataRecord cdr,
                                                        Document rec,
                                                        boolean isDebug) throws IOException {
        // Checks the first record of row0, inserted before the changelog was linked with nulls at
        // a0, b0.b1, c[1] and d[1][2]; every event is SET with the head timestamp.
        if (isDebug) TestCDPSUtil.printCDRec(cdr);
        // top-level verification:
        TestCDPSUtil.verifyHead(cdr, true, strRowId, TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, 0L, ChangeOp.SET);

        // Reader verification
        ChangeDataReader reader = cdr.getReader();
        ChangeNode cd = null;
        Value ndVal = null;
        long opTime = cdr.getOpTimestamp();

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeIsJavaNull(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_MAP, ChangeOp.SET, opTime, null, isDebug);
        // The top-level null leaf a0 carries its own name.
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeIsOjaiNull(reader,cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "a0", isDebug);

        // b0 is a map holding only the null b1, so it opens a named START_MAP instead of producing
        // a value node.
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeIsJavaNull(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_MAP, ChangeOp.SET, opTime, "b0", isDebug);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeIsOjaiNull(reader,cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "b1", isDebug);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeIsJavaNull(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_MAP, ChangeOp.SET, opTime, "b0", isDebug);

        // c comes back with two nulls, c[0] and c[1], although only c[1] was set.
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeIsJavaNull(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_ARRAY, ChangeOp.SET, opTime, "c", isDebug);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeIsOjaiNull(reader,cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, null, isDebug);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeIsOjaiNull(reader,cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, null, isDebug);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeIsJavaNull(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_ARRAY, ChangeOp.SET, opTime, "c", isDebug);

        // d repeats the nested shape checked by verifyL2NullArrayThroughReader1: d[0], then an
        // unnamed inner array of three nulls.
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeIsJavaNull(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_ARRAY, ChangeOp.SET, opTime, "d", isDebug);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeIsOjaiNull(reader,cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, null, isDebug);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeIsJavaNull(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_ARRAY, ChangeOp.SET, opTime, null, isDebug);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeIsOjaiNull(reader,cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, null, isDebug);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeIsOjaiNull(reader,cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, null, isDebug);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeIsOjaiNull(reader,cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, null, isDebug);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeIsJavaNull(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_ARRAY, ChangeOp.SET, opTime, null, isDebug);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeIsJavaNull(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_ARRAY, ChangeOp.SET, opTime, "d", isDebug);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeIsJavaNull(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_MAP, ChangeOp.SET, opTime, null, isDebug);


        // Column reader verification
        Iterator<KeyValue<FieldPath, ChangeNode>> cdrItr = cdr.iterator();

        // Whole-row SET record, so the first iterator node is compared with the inserted document
        // as a whole.
        TestCDPSUtil.assertNodeEquals(cdrItr.next().getValue(),
                TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, null, (Value) rec);
    }

   /**
    * Iterator-only check for an initial insert: one whole-document node with SET and the head
    * timestamp, compared with rec. testNull uses it for rows 1-9, whose string values need no
    * event-by-event walk.
    */
   public static void verifyInitDataThroughItr1(String strRowId, ChangeDataRecord cdr, Document rec, boolean isDebug) throws IOException {
     if (isDebug) {
       TestCDPSUtil.printCDRec(cdr);
     }

     long opTime = cdr.getOpTimestamp();

     TestCDPSUtil.verifyHead(cdr, true, strRowId, TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, 0, ChangeOp.SET);
     Iterator<KeyValue<FieldPath, ChangeNode>> cdrItr = cdr.iterator();

     TestCDPSUtil.assertNodeEquals(cdrItr.next().getValue(), TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, null, (Value) rec);
   }


   /**
    * Checks the record for row94, whose mutation deleted L1FieldInt.noPath[4] and IntArray1[0].
    * rec is the originally inserted document, where IntArray1 is [1, 2, 3].
    */
   public static void verifyMixedLegalIllegalFieldThroughItr1(String strRowId, ChangeDataRecord cdr, Document rec, boolean isDebug) throws IOException {
     if (isDebug) {
       TestCDPSUtil.printCDRec(cdr);
     }

     cdr.getOpTimestamp();

     // A mutation made of deletes is reported as MERGE at the head.
     TestCDPSUtil.verifyHead(cdr, true, strRowId, TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, 0, ChangeOp.MERGE);
     Iterator<KeyValue<FieldPath, ChangeNode>> cdrItr = cdr.iterator();

     // Leaf timestamps here are only bounded below by 0, not tied to the head. The first leaf is
     // the deletion of IntArray1[0].
     TestCDPSUtil.assertNodeEquals(cdrItr.next().getValue(), TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, ChangeEvent.NODE, ChangeOp.DELETE, 0, "IntArray1[0]", null);
     // After IntArray1[0] goes, the record lists the remaining elements as SET nodes at positions
     // 1 and 2, compared with rec's values there: 2 and 3 from the original [1, 2, 3].
     TestCDPSUtil.assertNodeEquals(cdrItr.next().getValue(), TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, ChangeEvent.NODE, ChangeOp.SET, 0, "IntArray1[1]",
             rec.getValue("IntArray1[1]"));
     TestCDPSUtil.assertNodeEquals(cdrItr.next().getValue(), TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, ChangeEvent.NODE, ChangeOp.SET, 0, "IntArray1[2]",
             rec.getValue("IntArray1[2]"));
     // The other delete of the mutation, on L1FieldInt.noPath[4], is expected as a DELETE with no
     // value under the path L1FieldInt.noPath[0].
     TestCDPSUtil.assertNodeEquals(cdrItr.next().getValue(), TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, ChangeEvent.NODE, ChangeOp.DELETE, 0, "L1FieldInt.noPath[0]", null);
   }


   /**
    * Used by testLargeSrcRow for its two rows of 33553408 characters or bytes; the single
    * whole-document comparison covers the entire large value.
    */
   public static void verifyInitLargeRowThroughItr1(String strRowId, ChangeDataRecord cdr, Document rec, boolean isDebug)
           throws IOException {
     if (isDebug) {
       TestCDPSUtil.printCDRec(cdr);
     }

     long opTime = cdr.getOpTimestamp();

     TestCDPSUtil.verifyHead(cdr, true, strRowId, TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, 0, ChangeOp.SET);
     Iterator<KeyValue<FieldPath, ChangeNode>> cdrItr = cdr.iterator();

     TestCDPSUtil.assertNodeEquals(cdrItr.next().getValue(), TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, null, (Value) rec);
   }

   /**
    * Builds, without applying, a mutation that appends the string dummy1 at fpname; the caller
    * chooses the table and row.
    */
   public static DocumentMutation getMutOfAppendField(String fpname) throws IOException {
     DocumentMutation mutation = MapRDBImpl.newMutation();
     mutation.append(fpname, "dummy1");

     return mutation;
   }

   /**
    * Like getMutOfAppendField, but the operand is a one-element list holding dummy2, the form used
    * for appends to array fields.
    */
   public static DocumentMutation getMutOfAppendArray(String fpname) throws IOException {
     List<String> listaddition = new ArrayList<String>();
     listaddition.add("dummy2");
     DocumentMutation mutation = MapRDBImpl.newMutation();
     mutation.append(fpname, listaddition);

     return mutation;
   }

   /**
    * insertOrReplace replaces the entire row, so afterwards the row holds only fpname set to null;
    * the same document is returned as the expected value for the resulting SET record.
    */
   public static Document setFieldNull(Table jsonTable, String rowid, String fpname) throws IOException {
     DBDocumentImpl rec = new DBDocumentImpl();
     rec.setNull(fpname);
     jsonTable.insertOrReplace(rowid, rec);

     return rec;
   }
   /**
    * Changes only fpname in the existing row. The returned document is built separately and holds
    * just the null field, not the row as it stands after the update.
    */
   public static Document updateFieldNull(Table jsonTable, String rowid, String fpname) throws IOException {
     DocumentMutation mutation = MapRDBImpl.newMutation();
     mutation.setNull(fpname);
     jsonTable.update(rowid, mutation);

     DBDocumentImpl rec = new DBDocumentImpl();
     rec.setNull(fpname);

     return rec;
   }


  /**
   * Sets fpname to true through an update, leaving the row's other fields as they were.
   */
  public static Document setFieldBool(Table jsonTable, String rowid, String fpname) throws IOException {
    DocumentMutation mutation = MapRDBImpl.newMutation();
    mutation.set(fpname, true);
    jsonTable.update(rowid, mutation);

    DBDocumentImpl rec = new DBDocumentImpl();
    rec.setNull(fpname);

    return rec;
  }

  /**
   * setOrReplace writes 111 at fpname through an update even where the existing value there has
   * another type.
   */
  public static Document replaceFieldInt(Table jsonTable, String rowid, String fpname) throws IOException {
    DocumentMutation mutation = MapRDBImpl.newMutation();
    mutation.setOrReplace(fpname, 111);
    jsonTable.update(rowid, mutation);

    DBDocumentImpl rec = new DBDocumentImpl();
    rec.setNull(fpname);

    return rec;
  }

  public static void deleteField(Table jsonTable, String rowid, String fpname) throws IOException {
    DocumentMutation mutation = MapRDBImpl.newMutation();
    mutation.delete(fpname);
    jsonTable.update(rowid, mutation);
  }

  /**
   * Prints the record three ways, in this order: the head, the event walk through a reader, and
   * the leaf walk through the iterator.
   */
  public static void printChangeRec(ChangeDataRecord cdr) throws IOException {
    TestCDPSUtil.printChangeRecHeader(cdr);
    TestCDPSUtil.printChangeDataThroughReader(cdr);
    TestCDPSUtil.printChangeDataThroughIter(cdr);
  }

  /**
   * Polls the changelog listing for tableName up to 10 times, 3 seconds apart, until the
   * topicFullName entry shows replicaState REPLICA_STATE_REPLICATING, and fails the test if it
   * never does. Callers run it right after linking a changelog, before they write rows.
   */
  public static void waitForBucketRepl(String tableName, String topicFullName) throws Exception {
    String[] colToVerify = {"replicaState"};
    String[] valToVerify = {"REPLICA_STATE_REPLICATING"};

    boolean inBucketReplication = false;

    int waitCount = 10;
    for (int i = 0; i < waitCount; i++) {
      String listret = listCLG(tableName);
      _logger.info(listret);

      // FindValueInCmdOutput receives the raw listing text plus parallel arrays of column names
      // and expected values; one column is checked here.
      inBucketReplication = TestCDPSUtil.FindValueInCmdOutput(listret, topicFullName, colToVerify, valToVerify);
      if (inBucketReplication) {
        break;
      }
      // The sleep also runs after the tenth failed attempt, so a failing wait takes about 30
      // seconds in all.
      Thread.sleep(3000);
    }
    Assert.assertTrue(inBucketReplication);
  }

  /**
   * Follows null values through the changelog: row0 is inserted with nulls and rows 1-9 with
   * strings before the link, then rows 1-5 are replaced by null-only documents and those null
   * fields are deleted again, and the records are checked in order.
   */
  @Test
  public void testNull() throws Exception {
    // Both fetches are sized by this count: 10 initial records, then 10 records for five null
    // writes and five deletes.
    final int RowCount = 10;
    //Source json table
    String jsrc1 = "/tmp/jnullsrc1";
    String chglogdst1 = "/tmp/chglognulldst1";
    // The topic name is the stream path, a colon, and the source table's last path component, e.g.
    // /tmp/chglognulldst1:jnullsrc1.
    String topicFullName = chglogdst1 + ":" + "jnullsrc1";
    TestCDPSUtil.replaceScfJsonTable(testAdmin,jsrc1);
    Table jsonTable = MapRDBImpl.getTable(jsrc1);

    // Destination stream
    TestCDPSUtil.replaceStreamTable(chglogdst1, true, 1);

    DBDocumentImpl rec0 = new DBDocumentImpl();
    String rowid = "row" + 0;
    rec0 = new DBDocumentImpl();
    // Four null fields at increasing depth: a top-level field, a field in a nested map, an array
    // element and a nested array element; row0's record is checked against this shape by
    // verifyInitNullDataThroughReader1.
    rec0.setNull("a0").setNull("b0.b1").setNull("c[1]").setNull("d[1][2]");
    jsonTable.insertOrReplace(rowid, rec0);

    DBDocumentImpl rec1 = new DBDocumentImpl();
    // Rows 1-9 use the same paths with string values; rec1 ends as row9's document, which has the
    // same content as every one of these rows and serves as their expected value below.
    for (int i = 1; i < RowCount; i++) {
      rowid = "row" + i;
      rec1 = new DBDocumentImpl();
      rec1.set("a0", "a0val").set("b0.b1", "b0b1val").set("c[1]", "c1").set("d[1][2]", "d1d2");
      jsonTable.insertOrReplace(rowid, rec1);
    }

    // Setup CDPS replication
    TestCDPSUtil.setupCDPSReplicaWithColumns(jsrc1, chglogdst1, topicFullName, false, null);

    List<ConsumerRecord<byte[], ChangeDataRecord>> getListScf = null;
    ConsumerRecord<byte[], ChangeDataRecord> crec = null;

    KafkaConsumer<byte[], ChangeDataRecord> consumerScf = null;

    // With isDebug true each verify* call dumps its record before asserting, on top of the
    // printChangeRec call made for every record.
    boolean isDebug = true;

    ChangeDataRecord cdr = null;
    // start a reader
    consumerScf = TestCDPSUtil.startConsumer(topicFullName);

    // Read all Init records
    getListScf = TestCDPSUtil.fetchChangeData(RowCount, consumerScf);

    // verify value is the same.
    for (int i = 0; i < RowCount; i++) {
      // Records are taken by position: the fetch is expected in row order row0 to row9, so index i
      // maps to the key "row" + i.
      crec = getListScf.get(i);
      cdr = crec.value();
      printChangeRec(cdr);

      rowid = "row" + i;
      // Only row0 holds nulls and gets the event-by-event check; the other rows only need the
      // whole-document comparison.
      if (i == 0) {
        verifyInitNullDataThroughReader1(rowid, cdr, rec0, isDebug);
      } else {
        verifyInitDataThroughItr1(rowid, cdr, rec1, isDebug);
      }
    }

    Document rec;

    // Expected documents kept in write order, so presetValues.get(i) matches the i-th record of
    // the next fetch for i from 0 to 4.
    List<Document> presetValues = new ArrayList<Document>();

    // Rows 1-4 are each replaced by a document holding one null field, one path shape per row;
    // row5 gets all four nulls at once.
    rowid = "row" + 1;
    rec = setFieldNull(jsonTable, rowid, "a0");
    presetValues.add(rec);

    rowid = "row" + 2;
    rec = setFieldNull(jsonTable, rowid, "b0.b1");
    presetValues.add(rec);

    rowid = "row" + 3;
    rec = setFieldNull(jsonTable, rowid, "c[1]");
    presetValues.add(rec);

    rowid = "row" + 4;
    rec = setFieldNull(jsonTable, rowid, "d[1][2]");
    presetValues.add(rec);

    rowid = "row" + 5;
    rec = new DBDocumentImpl();
    rec.setNull("a0").setNull("b0.b1").setNull("c[1]").setNull("d[1][2]");
    presetValues.add(rec);
    jsonTable.insertOrReplace(rowid, rec);

    // All null writes are flushed before any delete is issued, matching the order the next fetch
    // expects: five SET records, then five MERGE records.
    jsonTable.flush();

    // Same rows and paths as above: each delete removes the null just written, so the delete
    // records can be checked against known null shapes.
    rowid = "row" + 1;
    deleteField(jsonTable, rowid, "a0");

    rowid = "row" + 2;
    deleteField(jsonTable, rowid, "b0.b1");

    rowid = "row" + 3;
    deleteField(jsonTable, rowid, "c[1]");

    rowid = "row" + 4;
    deleteField(jsonTable, rowid, "d[1][2]");

    // Row5 loses all four paths in a single mutation, which is expected to give a single record.
    rowid = "row" + 5;
    DocumentMutation mutation = MapRDBImpl.newMutation();
    mutation.delete("a0").delete("b0.b1").delete("c[1]").delete("d[1][2]");
    jsonTable.update(rowid, mutation);

    jsonTable.flush();

    int i = 0;
    // Ten records: indices 0-4 are the replaces of rows 1-5, indices 5-9 their deletions.
    getListScf = TestCDPSUtil.fetchChangeData(10, consumerScf);

    crec = getListScf.get(i);
    cdr = crec.value();
    rec = presetValues.get(i);
    System.out.println("Expected Rec:" + rec + "\n Got:");
    printChangeRec(cdr);
    // Index 0 is row1's replace; a0 is the only field left in that row.
    verifyL1NullFieldThroughReader1("row" + 1, cdr, "a0", rec, isDebug);

    i++;
    crec = getListScf.get(i);
    cdr = crec.value();
    rec = presetValues.get(i);
    System.out.println("Expected Rec:" + rec + "\n Got:");
    printChangeRec(cdr);
    verifyL2NullFieldThroughReader1("row" + 2, cdr,"b0", "b1", rec, isDebug);

    i++;
    crec = getListScf.get(i);
    cdr = crec.value();
    rec = presetValues.get(i);
    System.out.println("Expected Rec:" + rec + "\n Got:");
    printChangeRec(cdr);
    verifyL1NullArrayThroughReader1("row" + 3, cdr, "c", rec, isDebug);

    i++;
    crec = getListScf.get(i);
    cdr = crec.value();
    rec = presetValues.get(i);
    System.out.println("Expected Rec:" + rec + "\n Got:");
    printChangeRec(cdr);
    verifyL2NullArrayThroughReader1("row" + 4, cdr, "d", rec, isDebug);

    // Index 4 is row5's all-null replace; it is printed but not verified.
    i++;
    crec = getListScf.get(i);
    cdr = crec.value();
    rec = presetValues.get(i);
    System.out.println("Expected Rec:" + rec + "\n Got:");
    printChangeRec(cdr);

    // Indices 5-8 are the deletes on rows 1-4, each checked as a MERGE record.
    i++;
    crec = getListScf.get(i);
    cdr = crec.value();
    printChangeRec(cdr);
    verifyL1DeleteFieldThroughReader1("row" + 1, cdr, "a0", isDebug);

    i++;
    crec = getListScf.get(i);
    cdr = crec.value();
    printChangeRec(cdr);
    verifyL2DeleteFieldThroughReader1("row" + 2, cdr,"b0", "b1", isDebug);

    i++;
    // Expected value for the surviving array elements: a KeyValue of type NULL, reused for c[0] in
    // row3 and for d[0], d[1][0] and d[1][1] in row4.
    com.galvitor.db.rowcol.KeyValue recval = new com.galvitor.db.rowcol.KeyValue(Value.Type.NULL);
    crec = getListScf.get(i);
    cdr = crec.value();
    printChangeRec(cdr);
    verifyL1DeleteArrayThroughReader1("row" + 3, cdr,"c[1]", recval, isDebug);

    i++;
    crec = getListScf.get(i);
    cdr = crec.value();
    printChangeRec(cdr);
    verifyL2DeleteArrayThroughReader1("row" + 4, cdr,"d[1][2]", recval, isDebug);

    // Index 9, row5's multi-path delete, is printed only.
    i++;
    crec = getListScf.get(i);
    cdr = crec.value();
    printChangeRec(cdr);

    i++;
    jsonTable.close();
  }

  /**
   * Copies the leaves of one record into jsonTable as separate rows keyed rowid-count, e.g.
   * row0-0, row0-1, so each node can be read back from a table. Each stored row holds the node's
   * type name under cdcValueType and its value under cdcValue.
   */
  public void putCDCThroughIter(String rowid, Table jsonTable, ChangeDataRecord cdrec) throws Exception {
    ChangeDataRecordImpl cdr = (ChangeDataRecordImpl) cdrec;
    Iterator<KeyValue<FieldPath, ChangeNode>> cdrItr = cdr.iterator();
    int count = 0;
    while(cdrItr.hasNext()) {
      // Raw cast from the OJAI KeyValue to Map.Entry; it only works if the iterator's entries also
      // implement Map.Entry, otherwise a ClassCastException is thrown.
      Map.Entry<FieldPath, ChangeNode> cdEntry = (Map.Entry) cdrItr.next();
      String fpName = cdEntry.getKey().asPathString();
      ChangeNodeImpl cd = (ChangeNodeImpl) cdEntry.getValue();

      Document document = MapRDB.newDocument();
      // getType().name() requires every node to have a non-null type.
      document.set("cdcValueType", cd.getType().name());
      Value value = cd.getValue();
      // Values are wrapped as {"value": v} so scalars, maps and arrays all fit under the one field
      // cdcValue; a node without a value is stored as the string null instead.
      if (value != null) {
        System.out.println("cdcValue: " + value.asJsonString());

        Document dA = MapRDB.newDocument();
        dA.set("value", value);
        dA.asMap();
        document.set("cdcValue", dA);
      } else
        document.set("cdcValue", "null");
      DBDocumentImpl docimpl = (DBDocumentImpl) document;
      // Flushed after every row so each copied node is written before the next one is built.
      jsonTable.insertOrReplace(rowid + "-" + count, document);
      jsonTable.flush();
      count++;
    }
  }

  /**
   * Checks server timestamps across a series of records with timelist as shared state: the node at
   * position count must equal the timestamp an earlier record left at that position, and nodes
   * past the list's end must not be earlier than its last entry and are appended. Example: with
   * timelist [t0], a record of two nodes needs node0 == t0 and node1 >= t0, leaving [t0, t1].
   */
  public void verifyTimeThroughIter(List<Long> timelist, ChangeDataRecord cdrec) throws Exception {
    ChangeDataRecordImpl cdr = (ChangeDataRecordImpl) cdrec;
    Iterator<KeyValue<FieldPath, ChangeNode>> cdrItr = cdr.iterator();
    int count = 0;
    while(cdrItr.hasNext()) {
      Map.Entry<FieldPath, ChangeNode> cdEntry = (Map.Entry) cdrItr.next();
      String fpName = cdEntry.getKey().asPathString();
      ChangeNodeImpl cd = (ChangeNodeImpl) cdEntry.getValue();

      if (count < timelist.size()) {
        Assert.assertEquals(timelist.get(count).longValue(), cd.getServerTimestamp());
      } else {
        int index = timelist.size() -1;
        long lasttimestamp = 0;
        // With an empty list the index is -1, so the baseline stays 0 and is not read from the list.
        if (index >= 0) {
          lasttimestamp = timelist.get(index).longValue();
        }
        System.out.println(index + ":" + lasttimestamp + ", " + count + ":" + cd.getServerTimestamp());
        Assert.assertTrue(lasttimestamp <= cd.getServerTimestamp());
        // Appending grows the list for later records, which is how the first call, on an empty
        // list, fills it from the first record.
        timelist.add(cd.getServerTimestamp());
      }

      count++;
    }
  }

  /**
   * Walks a record's leaves and compares each path and string value with field and val, printing
   * the expected and actual pair for any leaf that differs. getString requires every leaf to hold
   * a string, as the single-field updates in testRecOrder do.
   */
  public void verifyOrderThroughIter(String field, String val, ChangeDataRecord cdrec) throws Exception {
    ChangeDataRecordImpl cdr = (ChangeDataRecordImpl) cdrec;
    Iterator<KeyValue<FieldPath, ChangeNode>> cdrItr = cdr.iterator();
    int count = 0;
    while(cdrItr.hasNext()) {
      Map.Entry<FieldPath, ChangeNode> cdEntry = (Map.Entry) cdrItr.next();
      String fpName = cdEntry.getKey().asPathString();
      ChangeNodeImpl cd = (ChangeNodeImpl) cdEntry.getValue();
      String valStr = cd.getString();
      // A leaf that matches both path and value prints nothing.
      if (fpName.equals(field) && valStr.equals(val)) {

      } else {
        System.out.println("Expecting field " + field + ", get " + fpName + ", value " + val + ", get " + valStr);
      }

      count++;
    }
  }

  /**
   * Runs the cluster command line's changelog listing for tableName with an immediate refresh and
   * returns its standard output for text searches; the exit code is not read.
   */
  public static String listCLG(String tableName) throws Exception {
    String cmd = "maprcli table changelog list -refreshnow true -path " + tableName;
    String listret = TestCluster.runCommand(cmd).getStdOut();
    return listret;
  }

  /**
   * Checks a changelog linked without carrying existing rows: rows 0-399 exist before the link,
   * rows 400-799 are written after it, and only the latter may show up in the stream.
   */
  @Test
  public void testCopyRegion() throws Exception {

    int RowCount1 = 400;
    int RowCount2 = 800;

    String jsrc1 = "/tmp/jcpsrc1";
    String chglogdst1 = "/tmp/chglogcpdst1";
    String topicFullName = chglogdst1 + ":" + "jcpsrc1";

    int i = 0;

    //############ create a json tables and a stream tables, setup chglogdst1
    TestCDPSUtil.replaceScfJsonTable(testAdmin, jsrc1);
    Table  jsonTable = MapRDBImpl.getTable(jsrc1);

    //########  insert RowCount1 rows
    DBDocumentImpl rec1 = new DBDocumentImpl();
    // One flag per row index 0-799, set when a record for that row arrives.
    boolean foundRow[] = new boolean[RowCount2];
    for (i=0; i < RowCount1; i++) {
     String rowid = "row" + i;
     rec1 = new DBDocumentImpl();
     rec1.set("field0", "value1-" + i);
     jsonTable.insertOrReplace(rowid, rec1);
     foundRow[i]=false;
    }
    jsonTable.flush();
    
    //# #########################################################################
    //  setup replication setup : replicate existing data
    //#############################################################################
    TestCDPSUtil.replaceStreamTable(chglogdst1, true, 1);
    // Linked after rows 0-399 were flushed; the checks at the end require that none of those rows
    // reaches the stream.
    TestCDPSUtil.setupCDPSReplicaWithPropagateexistingdata(jsrc1, chglogdst1, topicFullName, false, false);

    //#   Need to make sure src tables has been fully replicated (base+delta)
    String colToVerify[] = new String[] {"replicaState"};
    String valToVerify[] = new String[] {"REPLICA_STATE_REPLICATING"};
    boolean inBucketReplication = false;
    // Up to 10 polls 3 seconds apart, the same loop as waitForBucketRepl written inline.
    int waitCount=10;
    for (int witerate = 0; witerate < waitCount; witerate++) {
      String listret = listCLG(jsrc1);
      _logger.info(listret);
      inBucketReplication = TestCDPSUtil.FindValueInCmdOutput(listret, topicFullName, colToVerify, valToVerify);
      if (inBucketReplication) {
        break;
      }
      Thread.sleep(3000);
    }
    Assert.assertTrue(inBucketReplication);

    
    // insert RowCount1 to RowCount2
    rec1 = new DBDocumentImpl();
    // Rows 400-799 use field1 instead of field0 and are written only after the changelog reached
    // the replicating state.
    for (i=RowCount1; i < RowCount2; i++) {
      String rowid = "row" + i;
      rec1 = new DBDocumentImpl();
      rec1.set("field1", "value1-" + i);
      jsonTable.insertOrReplace(rowid, rec1);
      foundRow[i]=false;
    }

   //  start the consumer
    List<ConsumerRecord<byte[], ChangeDataRecord>> getListScf = null;
    ConsumerRecord<byte[], ChangeDataRecord> crec = null;
    @SuppressWarnings("rawtypes")
    KafkaConsumer<byte[], ChangeDataRecord> consumerScf = null;
    boolean isDebug = false;
    ChangeDataRecord cdr = null;
    consumerScf = TestCDPSUtil.startConsumer(topicFullName);
    //  Make sure we only got enough data for the bucket replication
    int bucketReplCount = RowCount2 - RowCount1;
    // Exactly 800 - 400 = 400 records are expected; a record for an old row would take the place
    // of a new one and fail the flag checks below.
    getListScf = TestCDPSUtil.fetchChangeData( bucketReplCount, consumerScf);
    Assert.assertEquals(bucketReplCount, getListScf.size());

    for (i = 0; i < bucketReplCount; i++) {
       crec = getListScf.get(i);
       cdr = crec.value();
       String rowid = cdr.getId().getString();
       // Row keys have the form row followed by the index, so substring(3) drops row and leaves
       // the number, e.g. row412 gives 412.
       int ridx = Integer.parseInt(rowid.substring(3));
       foundRow[ridx]=true;
    }

    //  verify bucketreplication results
    for (i = 0; i < RowCount1; i++) {
      // Rows 0-399 existed before the link and must not have produced any record.
      Assert.assertEquals(false, foundRow[i]);
    }
    // Each of rows 400-799 must appear in at least one of the 400 records, which with exactly 400
    // records means once each.
    for (i = RowCount1; i < RowCount2; i++) {
      Assert.assertEquals(true, foundRow[i]);
    }
    jsonTable.close();
    
  }

  /**
   * Moves a linked changelog stream away, restarts the gateway service and recreates the stream,
   * then checks that the source table's changelog listing reports an error, then missing topic
   * metadata, and finally a conflicting source table.
   */
  @Test
  public void testRecreatedChangelog() throws Exception {

    int RowCount1 = 4;
    int RowCount2 = 8;

    String jsrc1 = "/tmp/jsonRecreate1";
    String jsrc2 = "/tmp/jsonRecreate2";
    String chglogdst1 = "/tmp/chgRecreate1";

    String chglogdstNew1 = "/tmp/chgRecreateNew1";

    String topic1 = "jsonRecreate1";

    String topicFullName = chglogdst1 + ":" + topic1;

    int i = 0;
    // Clears paths left from earlier runs; each delete must report success.
    Assert.assertEquals(true, TestCDPSUtil.deleteStreamTable(jsrc1));
    Assert.assertEquals(true, TestCDPSUtil.deleteStreamTable(jsrc2));
    Assert.assertEquals(true, TestCDPSUtil.deleteStreamTable(chglogdst1));
    Assert.assertEquals(true, TestCDPSUtil.deleteStreamTable(chglogdstNew1));

    //############ create a json tables and a stream tables, setup chglogdst1
    TestCDPSUtil.replaceScfJsonTable(testAdmin, jsrc1);
    Table  jsonTable = MapRDBImpl.getTable(jsrc1);
 
    //########  insert RowCount1 rows
    DBDocumentImpl rec1 = new DBDocumentImpl();
    boolean foundRow[] = new boolean[RowCount2];
    for (i=0; i < RowCount1; i++) {
     String rowid = "row" + i;
     rec1 = new DBDocumentImpl();
     rec1.set("field0", "value1-" + i);
     jsonTable.insertOrReplace(rowid, rec1);
     foundRow[i]=false;
    }
    jsonTable.flush();
    
    //# #########################################################################
    //  setup replication setup : replicate existing data
    //#############################################################################
    TestCDPSUtil.replaceStreamTable(chglogdst1, true, 1);
    // The final true argument differs from testCopyRegion's false; four rows already exist and the
    // fetch below expects exactly those four records.
    TestCDPSUtil.setupCDPSReplicaWithPropagateexistingdata(jsrc1, chglogdst1, topicFullName, false, true);

    //#   Need to make sure src tables has been fully replicated (base+delta) before copying the dir
    String colToVerify[] = new String[] {"replicaState"};
    String valToVerify[] = new String[] {"REPLICA_STATE_REPLICATING"};
    boolean inBucketReplication = false;
    // Up to 20 polls 3 seconds apart, about one minute.
    int waitCount=20;
    for (int witerate = 0; witerate < waitCount; witerate++) {
      String listret = listCLG(jsrc1);
      _logger.info(listret);
      inBucketReplication = TestCDPSUtil.FindValueInCmdOutput(listret, topicFullName, colToVerify, valToVerify);
      if (inBucketReplication) {
        break;
      }
      Thread.sleep(3000);
    }
    Assert.assertTrue(inBucketReplication);

    //  start the consumer
    List<ConsumerRecord<byte[], ChangeDataRecord>> getListScf = null;
    @SuppressWarnings("rawtypes")
    KafkaConsumer<byte[], ChangeDataRecord> consumerScf = null;
    consumerScf = TestCDPSUtil.startConsumer(topicFullName);

    // All four existing rows must arrive before the stream is moved.
    getListScf = TestCDPSUtil.fetchChangeData(RowCount1, consumerScf);
    Assert.assertEquals(RowCount1, getListScf.size());
    
    // Renames the changelog stream to chglogdstNew1 so the path the changelog points at no longer
    // exists; the move must return 0.
    Assert.assertEquals(0, TestCDPSCLIWithCluster.mvFile(chglogdst1, chglogdstNew1));
       
    String cmd = null;
    
    // Restarts the gateway service through bash and sudo as another user, waits for the process
    // and requires exit code 0.
    String[] cmds = {"/bin/bash", "-c", "echo password | sudo -u mapr -S /opt/mapr/initscripts/mapr-gateway restart"};
    Process pb = Runtime.getRuntime().exec(cmds);
    pb.waitFor();
    int retcode = pb.exitValue();
    Assert.assertEquals(0, retcode);
    
    // The service must report a zero status after the restart.
    cmd = "/opt/mapr/initscripts/mapr-gateway status";
    retcode = DBTests.ExecuteShellCmdAndGetReturnCode(cmd);
    _logger.info(cmd + " ==> return " + retcode);
    Assert.assertTrue(retcode == 0);

    // Fixed 5 second pause after the restart before new rows are written.
    Thread.sleep(5000);
    
    // insert RowCount1 to RowCount2
    rec1 = new DBDocumentImpl();
    // Four more rows, row4 to row7, written while the changelog's stream is missing.
    for (i=RowCount1; i < RowCount2; i++) {
      String rowid = "row" + i;
      rec1 = new DBDocumentImpl();
      rec1.set("field1", "value1-" + i);
      jsonTable.insertOrReplace(rowid, rec1);
      foundRow[i]=false;
    }
    jsonTable.flush();

    //# Check List and fetch, should return error because the changelog root directory is not there
    boolean hasErr = false;
    String retstr = null;
    int secs = 0;
    // Up to 30 polls 5 seconds apart, about 150 seconds, until the JSON listing contains the text
    // error; the loop leaves at the first match.
    while (secs < 30) {
      cmd = "maprcli table changelog list -refreshnow true -path " + jsrc1 + " -json";
      retstr = DBTests.ExecuteShellCmd(cmd);
      _logger.info(retstr);
      hasErr = retstr. contains("error");
      if (hasErr) {
        break;
      }
      secs++;
      Thread.sleep(5000);
    };
    Assert.assertTrue(hasErr);

    //# ############################################################
    //# #  3.  delete & recreate Streams to remove the changelog    
   TestCDPSUtil.replaceStreamTable(chglogdst1, true, 1);

    secs = 0;
    hasErr = false;
    // After chglogdst1 is recreated at its old path the listing must report failed to get topic
    // meta instead, polled up to 20 times 5 seconds apart.
    while (secs < 20) {
      cmd = new String("maprcli table changelog list -refreshnow true -path " + jsrc1 + " -json");
      retstr = DBTests.ExecuteShellCmd(cmd);
      _logger.info(retstr);
      hasErr = retstr. contains("failed to get topic meta");
      if (hasErr) {
        break;
      }
      secs++;
      Thread.sleep(5000);
    };
    Assert.assertTrue(hasErr);


    //  ##############################################################################
    //  #  4.  create another json src table and set up a changelog to the same topic
    //  ##############################################################################
    
    TestCDPSUtil.replaceScfJsonTable(testAdmin, jsrc2);
    // Links a second table, jsrc2, to the same topic; the listing for jsrc1 is then expected to
    // contain src differs.
    TestCDPSUtil.setupCDPSReplicaWithPropagateexistingdata(jsrc2, chglogdst1, topicFullName, false, true);
    
    
    secs = 0;
    hasErr = false;
    while (secs < 20) {
      cmd = new String("maprcli table changelog list -refreshnow true  -path " + jsrc1 + " -json");
      retstr = DBTests.ExecuteShellCmd(cmd);
      _logger.info(retstr);
      hasErr = retstr. contains("src differs");
      if (hasErr) {
        break;
      }
      secs++;
      Thread.sleep(5000);
    };
    Assert.assertTrue(hasErr);

    
    // Closes the consumer that read the first four records, then the source table.
    consumerScf.close();
    jsonTable.close();
  }

  /**
   * Checks that the server timestamps of one row's changes never go backwards: one insert followed
   * by 400 appends to its array ary1, with verifyTimeThroughIter carrying timestamps from record
   * to record.
   */
  @Test
  public void testCtUtDt() throws Exception {
     
    int RowCount = 1;
 
    String jsrc1 = "/tmp/jctutdtsrc1";
    String chglogdst1 = "/tmp/chglogctutdtdst1";

    String topicFullName = chglogdst1 + ":" + "jctutdtsrc1";

    int i = 0;

    //############ create a json tables and a stream tables, setup chglogdst1
    TestCDPSUtil.replaceScfJsonTable(testAdmin, jsrc1);
    Table  jsonTable = MapRDBImpl.getTable(jsrc1);

    //############ create a stream tables and want it to consume the changes from json table
    TestCDPSUtil.replaceStreamTable(chglogdst1, true, 1);
    TestCDPSUtil.setupCDPSReplicaWithColumns(jsrc1, chglogdst1, topicFullName, false, null);
    //#   Need to make sure src tables has been bucket replicated before initiating changes 
    waitForBucketRepl(jsrc1, topicFullName);

    List<ConsumerRecord<byte[], ChangeDataRecord>> getListScf = null;
    ConsumerRecord<byte[], ChangeDataRecord> crec = null;
    @SuppressWarnings("rawtypes")
    KafkaConsumer<byte[], ChangeDataRecord> consumerScf = null;
    boolean isDebug = false;
    ChangeDataRecord cdr = null;
    consumerScf = TestCDPSUtil.startConsumer(topicFullName);

    // Appends per row; with RowCount 1 that makes 400 update records after the insert.
    int OpCount = 400;

    //########  insert rec and then update of the same field
    DBDocumentImpl rec1 = new DBDocumentImpl();
    for (i=0; i < RowCount; i++) {
     String rowid = "row" + i;
     rec1 = new DBDocumentImpl();
     rec1.set("ary1", Arrays.asList("a"));
     jsonTable.insertOrReplace(rowid, rec1);
    }
    List<Document> updatedList = new ArrayList<Document>();
    DocumentMutation mutation = null;
    for (int k=0; k<RowCount; k++) {
      for (int j=0; j<OpCount; j++) {
        String rowid = "row" + k;
        // Each append adds a one-element list b0, b1, ... to ary1 as its own update call, so each
        // is expected as its own record.
        mutation = MapRDBImpl.newMutation().append("ary1", Arrays.asList("b" + j));
        jsonTable.update(rowid, mutation);
      }
    }

    // RowCount*OpCount + RowCount = 1*400 + 1 = 401 records: one insert per row plus every append.
    getListScf = TestCDPSUtil.fetchChangeData((RowCount*OpCount + RowCount), consumerScf);
  
    // Shared across all 401 checks, so each record is compared with timestamps gathered from
    // earlier ones.
    List<Long> timelist = new ArrayList<Long>();
    System.out.println("Inserted Rec:" + mutation + "\n Got:");
    
    // Inserts come first in the fetched list, at indices 0 to RowCount-1.
    for (i=0; i<RowCount; i++) {
      crec = getListScf.get(i);                 // insert
      cdr = crec.value();
      verifyTimeThroughIter(timelist,cdr);
    }
    
    System.out.println("Updated Rec:" + mutation + "\n Got:");

    for (int k=0; k<RowCount; k++) {
      for (int j=0; j<OpCount; j++) {
        String rowid = "row" + k;
        // Update j of row k sits at RowCount + k*OpCount + j; with one row, j = 0 is index 1 and j
        // = 399 is index 400, the last record.
        crec = getListScf.get(RowCount + k*OpCount+j);                 // update
        cdr = crec.value();
        verifyTimeThroughIter(timelist,cdr);
      }
    }
    jsonTable.close();
  }

  /**
   * Reads change records and writes their leaves into a second table, jsrc2, which has no
   * changelog of its own, then logs what that table holds.
   */
  @Test
  public void testPutCDC2DB() throws Exception {
     
    int RowCount = 2;
 
    String jsrc1 = "/tmp/jputcdc1";
    String jsrc2 = "/tmp/jputcdc2";
    String chglogdst1 = "/tmp/chgputcdc1";

    String topicFullName = chglogdst1 + ":" + "jputcdc1";

    int i = 0;

    //############ create 2 json tables (one is a clone of the other) and a stream tables
    //                 and want to verify putCDC
    TestCDPSUtil.replaceScfJsonTable(testAdmin, jsrc1);
    TestCDPSUtil.replaceScfJsonTable(testAdmin, jsrc2);
    Table  jsonTable = MapRDBImpl.getTable(jsrc1);
    Table  jsonTable2 = MapRDBImpl.getTable(jsrc2);

    //############ create a stream tables and wants to consume the changes from jsonTable
    List<ConsumerRecord<byte[], ChangeDataRecord>> getListScf = null;
    ConsumerRecord<byte[], ChangeDataRecord> crec = null;
    @SuppressWarnings("rawtypes")
    KafkaConsumer<byte[], ChangeDataRecord> consumerScf = null;
    boolean isDebug = false;
    ChangeDataRecord cdr = null;

    //########  insert 2 documents */
    DBDocumentImpl rec1 = new DBDocumentImpl();
    // Two rows are written before the changelog is linked and are expected to arrive as the first
    // two records.
    String rowid = "row1";
    rec1 = new DBDocumentImpl();
    rec1.set("ary1", Arrays.asList("a"));
    jsonTable.insertOrReplace(rowid, rec1);

    rowid = "row2";
    rec1 = new DBDocumentImpl();
    rec1.set("field1", "value1");
    jsonTable.insertOrReplace(rowid, rec1);

    //# #########################################################################
    //  setup replication setup : replicate existing data
    //#############################################################################
    TestCDPSUtil.replaceStreamTable(chglogdst1, true, 1);
    TestCDPSUtil.setupCDPSReplicaWithColumns(jsrc1, chglogdst1, topicFullName, false, null);
    //#   Need to make sure src tables has been bucket replicated before initiating changes 
    waitForBucketRepl(jsrc1, topicFullName);

    consumerScf = TestCDPSUtil.startConsumer(topicFullName);
    // Fetches RowCount records, two for each of the test's two phases.
    getListScf = TestCDPSUtil.fetchChangeData(RowCount, consumerScf);

    for (i=0; i<RowCount; i++) {
      crec = getListScf.get(i);                 
      cdr = crec.value();
      printChangeRec(cdr);
      // Keys in jsrc2 come from the loop index, not from the source row key: the records of row1
      // and row2 are stored under row0-n and row1-n.
      putCDCThroughIter("row" + i, jsonTable2, cdr);
    }

    //########  insert change documents */
    rec1 = new DBDocumentImpl();
    // Rows 3 and 4 are written after the link and read by the same consumer, continuing after the
    // first two records.
    rowid = "row3";
    rec1 = new DBDocumentImpl();
    rec1.set("ary1", Arrays.asList("a"));
    jsonTable.insertOrReplace(rowid, rec1);

    rowid = "row4";
    rec1 = new DBDocumentImpl();
    rec1.set("field1", "value1");
    jsonTable.insertOrReplace(rowid, rec1);

    List<Document> updatedList = new ArrayList<Document>();
    DocumentMutation mutation = null;
    getListScf = TestCDPSUtil.fetchChangeData(RowCount, consumerScf);
    System.out.println("Updated Rec:" + mutation + "\n Got:");
    for (i=0; i<RowCount; i++) {
        crec = getListScf.get(i);                
        cdr = crec.value();
        printChangeRec(cdr);
        // The second batch uses indices 2 and 3, keys row2-n and row3-n, so nothing from the first
        // batch is overwritten.
        putCDCThroughIter("row" + (2+i), jsonTable2, cdr);
    }
    _logger.info("readback:");
    // Full scan of jsrc2 to log every copied node; the stream is closed after the loop.
    DocumentStream docStream = jsonTable2.find();
    for (Document document : docStream) {
      String id = document.getIdString();
      _logger.info(document.toString());
    }
    docStream.close();
    
    jsonTable.close();
    jsonTable2.close();
  }

  
  /**
   * Looks up one row and prints it as JSON, or prints row:msg=> null when findById returns null;
   * the document, or null, is returned for comparison.
   */
  public static Document readPrint(String msg, Table jTable, String row) throws Exception {
    Document retdoc = jTable.findById(row);
    if (retdoc == null) {
      System.out.println(row + ":" + msg + "=> null");
    } else {
      System.out.println(row + ": " + msg + "=>\n" + retdoc.asJsonString());
    }
    return (retdoc);
  }
  
  /**
   * Reads the same row from two tables, prints both, then prints an error line when they differ;
   * it never fails the test, so a mismatch shows only on the console.
   */
  public static void compareAndPrint(String msg1, Table jTable1, String msg2, Table jTable2, String row) throws Exception {
    Document retdoc1 = readPrint(msg1, jTable1, row);
    Document retdoc2 = readPrint(msg2, jTable2, row);
    // The cast needs the returned document to be a com.galvitor.db.rowcol.KeyValue, or it throws. A
    // null result passes through.
    com.galvitor.db.rowcol.KeyValue kv1 = (com.galvitor.db.rowcol.KeyValue) retdoc1;
    com.galvitor.db.rowcol.KeyValue kv2 = (com.galvitor.db.rowcol.KeyValue) retdoc2;
    // a row missing from the first table is a mismatch unless it is missing from both
    if (kv1 == null ? kv2 != null : kv1.equals(kv2) == false) {
      System.out.println(row + ": ERROR! => doc does not match!!!\n");
    }
  }

  /**
   * Applies mutation to one row and turns a StoreException into ecode 1 with the exception's
   * message instead of letting it propagate; any other exception still propagates. The holder
   * passed in is reset, filled and returned, so the caller's reference and the return value are
   * the same object.
   */
  public static ErrCodeMsg noThrowUpdate(Table jTable, String row, DocumentMutation mutation, ErrCodeMsg ecm) {
    ecm.set(0,null);
    try {
     jTable.update(row, mutation);
    } catch (StoreException e) {
      // Only the failure code 1 is used; the test compares codes between the two tables, not
      // messages.
      ecm.set(1,e.getMessage()); ;
    }
    return (ecm);
  }

    /**
     * Applies 94 mutations, one per row from row1 to row94, to two tables holding the same 100
     * rows: jtbl1 has no changelog while jsrc1 feeds chglogdst1. Each case asserts whether it must
     * succeed and that both tables give the same outcome, then one change record per success is
     * fetched from the stream.
     */
    @Test
    public void testJsonMutation() throws Exception {
        // Rows row0 to row99 are created; the cases use row1 to row94, one row each, so every case
        // starts from the original document.
        int RowCount =100;

        // create a source table
        String jtbl1 = "/tmp/jmuttbl1";
        String jsrc1 = "/tmp/jmutsrc1";
        String chglogdst1 = "/tmp/chglogmutdst1";
        String topicFullName = chglogdst1 + ":" + "jmutsrc1";
        TestCDPSUtil.replaceScfJsonTable(testAdmin, jtbl1);
        Table jmutTable = MapRDBImpl.getTable(jtbl1);

        TestCDPSUtil.replaceScfJsonTable(testAdmin, jsrc1);
        Table jsonTable = MapRDBImpl.getTable(jsrc1);

        // insert RowCount rows
        Document rec = new DBDocumentImpl();
        // Every row receives this document: L1FieldInt 10, L1FieldStr, Map1 with an int and a
        // string, IntArray1 [1, 2, 3] and StrArray1 [S1, S2]; the cases below aim at these paths
        // and types.
        rec.set("L1FieldInt", 10)
           .set("L1FieldStr", "L1FieldVal")
           .set("Map1.L2FieldInt", 100)
           .set("Map1.L2FieldStr", "L2FieldStrVal")
           .setArray("IntArray1", new int[]{1, 2, 3})
           .setArray("StrArray1", new Object[]{"S1", "S2"});

        String rowid = "row0";
        // The same rec object is inserted 100 times into both tables under matching keys.
        for(int i=0; i <RowCount; i++){
            rowid = "row" + i;
            jmutTable.insertOrReplace(rowid, rec);
            jsonTable.insertOrReplace(rowid, rec);
        }
        jmutTable.flush();
        jsonTable.flush();

        System.out.println("====== Inserted " + rowid +  " to table " + jtbl1 + " and " + jsrc1 + "======");

        // Before any mutation both scans should list identical documents in the same order; a
        // mismatch is printed, not asserted.
        DocumentStream dstream1 = jmutTable.find();
        DocumentStream dstream2 = jsonTable.find();
        Iterator<Document> docs1 = dstream1.iterator();
        Iterator<Document> docs2 = dstream2.iterator();
        Document doc1, doc2;
        int count = 0;
        // Stops when either scan runs out, so count is the smaller of the two row counts.
        while(docs1.hasNext() && docs2.hasNext())
        {
            doc1 = docs1.next();
            doc2 = docs2.next();
            if (!doc1.equals(doc2)){
               System.out.println("==> ERROR: mismatch doc between table " + jtbl1 + " and " + jsrc1);
               System.out.println(doc1.asJsonString());
               System.out.println(doc2.asJsonString());
            }else{
               System.out.println(doc1.asJsonString());
            }
            count ++;
        }
        System.out.println("====== Readed " + count + " rows ======");
        dstream1.close();
        dstream2.close();

        // setup replication
        TestCDPSUtil.replaceStreamTable(chglogdst1, true, 1);
        // Linked after the inserts; the next fetch still expects one record per existing row.
        TestCDPSUtil.setupCDPSReplicaWithColumns(jsrc1, chglogdst1, topicFullName, false, null);

        ChangeDataRecord cdr= null;
        List<ConsumerRecord<byte[], ChangeDataRecord>> getListScf = null;
        ConsumerRecord<byte[], ChangeDataRecord> crec = null;
        KafkaConsumer<byte[],ChangeDataRecord> consumerScf = null;

        // fetch CDC for all inserts
        consumerScf = TestCDPSUtil.startConsumer( topicFullName);
        // RowCount, i.e. 100, records for the initial rows; they are printed only.
        getListScf =  TestCDPSUtil.fetchChangeData(RowCount, consumerScf);
        List<String> codecList = new ArrayList<>();
        System.out.println("Expect " + RowCount + " inserted Rec:");
        for(int i=0; i <RowCount;i++){
            crec = getListScf.get(i);
            cdr = crec.value();
            printChangeRec(cdr);
        }

        // test CDC
        boolean isDebug = false;
        // One holder per table, reset by every noThrowUpdate call.
        ErrCodeMsg retmsg1 = new ErrCodeMsg(0, null);
        ErrCodeMsg retmsg2 = new ErrCodeMsg(0, null);
        // Counts cases that succeeded on jmutTable; with every assertion passing it reaches 70,
        // the 94 cases minus the 24 asserted to fail, and it sizes the final fetch.
        int succeedCount = 0;

        // test set operator
        DocumentMutation mutation = MapRDBImpl.newMutation();
        rowid = "row1";
        mutation.set("L1FieldInt", 11);
        // Each case applies the same mutation object to both tables, the plain one first, then the
        // one with the changelog.
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        // The label carries either succeed or the ErrCodeMsg text, and the row comparison shows
        // whether both tables stored the same result.
        compareAndPrint("legal: set L1Field=11 " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "legal: set L1Field=11 " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        // The first assertion pins the expected outcome on the plain table; the second requires
        // the changelog table to give the same code.
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test increment operator
        rowid = "row2";
        mutation = MapRDBImpl.newMutation();
        mutation.increment("L1FieldInt", 2);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("legal: inc L1Field+=2 " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "legal: inc L1Field+=2 " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test illegal set operator with value type mismatch
        rowid = "row3";
        mutation = MapRDBImpl.newMutation();
        // A string set on the int field is asserted to fail; setting a value of another kind over
        // an existing value is rejected again in rows 4, 5, 17, 20, 21 and 23.
        mutation.set("L1FieldInt", "abc");
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal: set L1Field=abc " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal: set L1Field=abc " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 != retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test illegal set operator with value Map type
        rowid = "row4";
        mutation = MapRDBImpl.newMutation();
        // Shared map operand {Field1: Val1, Field2: Val2}, reused by every set and merge case that
        // takes a map.
        Document mutmap = new DBDocumentImpl();
        mutmap.set("Field1", "Val1").set("Field2", "Val2");
        mutation.set("L1FieldInt", mutmap);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal set L1Field={Field1:Val1, Field2:Val2} " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal set L1Field={Field1:Val1, Field2:Val2} " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 != retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test illegal set operator with value Array type
        rowid = "row5";
        mutation = MapRDBImpl.newMutation();
        // Shared list operand [11, 22], reused by every append case and every array-valued set.
        List<Integer> mutInts = new ArrayList<>();
        mutInts.add(11);
        mutInts.add(22);
        mutation.set("L1FieldInt", mutInts);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal set L1Field=[11,22] " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal set L1Field=[11,22] " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 != retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test illegal append operator with value Array type
        rowid = "row6";
        mutation = MapRDBImpl.newMutation();
        // Appending a list to the int field is asserted to fail, as is merging a map into it in
        // the next case.
        mutation.append("L1FieldInt", mutInts);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal append L1Field+=[11,22]" + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal append L1Field+=[11,22] " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 != retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test illegal merge operator with value Map type
        rowid = "row7";
        mutation = MapRDBImpl.newMutation();
        mutation.merge("L1FieldInt", mutmap);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal merge L1Field+={Field1:Val1, Field2:Val2} " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal merge L1Field+={Field1:Val1, Field2:Val2} " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 != retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal set operator with Array element
        rowid = "row8";
        mutation = MapRDBImpl.newMutation();
        // Setting an int at an existing element of the int array succeeds, as does incrementing it
        // in row9; a string, map or list there is rejected in rows 10 to 14.
        mutation.set("IntArray1[1]", 11);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("legal: set IntArray1[1]=11 " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "legal: set IntArray1[1]=11 " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal increment operator with Array element
        rowid = "row9";
        mutation = MapRDBImpl.newMutation();
        mutation.increment("IntArray1[1]", 2);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("legal: inc IntArray1[1]+=2 " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "legal: inc IntArray1[1]+=2 " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test illegal set operator with value type mismatch on Array element
        rowid = "row10";
        mutation = MapRDBImpl.newMutation();
        mutation.set("IntArray1[1]", "abc");
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal: IntArray1[1]=abc " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal: IntArray1[1]=abc " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 != retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test illegal set operator with value Map type on Array element
        rowid = "row11";
        mutation = MapRDBImpl.newMutation();
        mutation.set("IntArray1[1]", mutmap);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal set IntArray1[1]={Field1:Val1, Field2:Val2} " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal set IntArray1[1]={Field1:Val1, Field2:Val2} " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 != retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test illegal set operator with value Array type on Array element
        rowid = "row12";
        mutation = MapRDBImpl.newMutation();
        mutation.set("IntArray1[1]", mutInts);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal set IntArray1[1]=[11,22] " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal set IntArray1[1]=[11,22] " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 != retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test illegal append operator with value Array type on Array element
        rowid = "row13";
        mutation = MapRDBImpl.newMutation();
        mutation.append("IntArray1[1]", mutInts);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal append IntArray1[1]+=[11,22] " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
             "illegal append IntArray1[1]+=[11,22] " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 != retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test illegal merge operator with value Map type on Array element
        rowid = "row14";
        mutation = MapRDBImpl.newMutation();
        mutation.merge("IntArray1[1]", mutmap);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal merge IntArray1[1]+={Field1:Val1, Field2:Val2} " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal merge IntArray1[1]+={Field1:Val1, Field2:Val2} " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 != retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal set operator with value Map type
        rowid = "row15";
        mutation = MapRDBImpl.newMutation();
        // Replacing the map Map1 with another map and merging a map into it both succeed; a list
        // or a scalar at Map1 is rejected in rows 17, 21 and 22.
        mutation.set("Map1", mutmap);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("legal: set Map1={Field1:Val1, Field2:Val2} " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "legal: set Map1={Field1:Val1, Field2:Val2} " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal merge operator with value Map type
        rowid = "row16";
        mutation = MapRDBImpl.newMutation();
        mutation.merge("Map1", mutmap);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("legal: set Map1+={Field1:Val1, Field2:Val2} " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "legal: set Map1+={Field1:Val1, Field2:Val2} " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test illegal set operator with value Array type
        rowid = "row17";
        mutation = MapRDBImpl.newMutation();
        mutation.set("Map1", mutInts);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal: set Map1=[11,22] " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal: set Map1=[11,22] " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 != retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal set operator with value Array type
        rowid = "row18";
        mutation = MapRDBImpl.newMutation();
        mutation.set("StrArray1", mutInts);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("legal: set StrArray1=[11,22] " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "legal: set StrArray1=[11,22] " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal append operator with value Array type
        rowid = "row19";
        mutation = MapRDBImpl.newMutation();
        mutation.append("StrArray1", mutInts);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("legal: set StrArray1+=[11,22] " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "legal: set StrArray1+=[11,22] " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test illegal set operator with value Map type
        rowid = "row20";
        mutation = MapRDBImpl.newMutation();
        mutation.set("StrArray1", mutmap);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal: set StrArray1={Field1:Val1, Field2:Val2} " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal: set StrArray1={Field1:Val1, Field2:Val2} " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 != retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test illegal set operator with scalar value on Map type
        rowid = "row21";
        mutation = MapRDBImpl.newMutation();
        mutation.set("Map1",999);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal: set Map1=999 " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal: set Map1=999 " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 != retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test illegal append operator with value Array to Map type
        rowid = "row22";
        mutation = MapRDBImpl.newMutation();
        mutation.append("Map1", mutInts);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal: inc Map1+=[11,22] " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal: inc Map1+=[11,22] " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 != retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test illegal set operator with value type mismatch
        rowid = "row23";
        mutation = MapRDBImpl.newMutation();
        mutation.set("IntArray1", "abc");
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal: IntArray1=abc " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal: IntArray1=abc " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 != retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test illegal increment operator with value Array type
        rowid = "row24";
        mutation = MapRDBImpl.newMutation();
        mutation.increment("IntArray1", 2);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal set IntArray1+=2 " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal set IntArray1+=2 " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 != retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal set operator with Non-exist path
        rowid = "row25";
        mutation = MapRDBImpl.newMutation();
        // Rows 25 to 34 aim at paths that do not exist, at top level or inside Map1; every
        // operator, increment and delete included, is asserted to succeed there.
        mutation.set("noPath", "noVal");
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("legal set noPath=noVal " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "legal set noPath=noVal " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal append operator with Non-exist path
        rowid = "row26";
        mutation = MapRDBImpl.newMutation();
        mutation.append("noPath", mutInts);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal append noPath+=[11,22] " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal append noPath+=[11,22] " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal merge operator with Non-exist path
        rowid = "row27";
        mutation = MapRDBImpl.newMutation();
        mutation.merge("noPath", mutmap);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal merge noPath+={Field1:Val1, Field2:Val2} " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal merge noPath+={Field1:Val1, Field2:Val2} " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal increment operator with Non-exist path
        rowid = "row28";
        mutation = MapRDBImpl.newMutation();
        mutation.increment("noPath", 2);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal: set noPath+=2 " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal: set noPath+=2 " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal delete operator with Non-exist path
        rowid = "row29";
        mutation = MapRDBImpl.newMutation();
        mutation.delete("noPath");
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal: delete noPath " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal: delete noPath " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal set operator with Non-exist sub path of Map
        rowid = "row30";
        mutation = MapRDBImpl.newMutation();
        mutation.set("Map1.noPath", "noVal");
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("legal set Map1.noPath=noVal " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "legal set Map1.noPath=noVal " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal append operator with Non-exist sub path of Map
        rowid = "row31";
        mutation = MapRDBImpl.newMutation();
        mutation.append("Map1.noPath", mutInts);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal append Map1.noPath+=[11,22] " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal append Map1.noPath+=[11,22] " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal merge operator with Non-exist sub path of Map
        rowid = "row32";
        mutation = MapRDBImpl.newMutation();
        mutation.merge("Map1.noPath", mutmap);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal merge Map1.noPath+={Field1:Val1, Field2:Val2} " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal merge Map1.noPath+={Field1:Val1, Field2:Val2} " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal increment operator with Non-exist sub path of Map
        rowid = "row33";
        mutation = MapRDBImpl.newMutation();
        mutation.increment("Map1.noPath", 2);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal: set Map1.noPath+=2 " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal: set Map1.noPath+=2 " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal delete operator with key not exist in Map
        rowid = "row34";
        mutation = MapRDBImpl.newMutation();
        mutation.delete("Map1.noPath");
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal: delete Map1.noPath " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal: delete Map1.noPath " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test illegal set operator with Non-exist sub path of Array
        rowid = "row35";
        mutation = MapRDBImpl.newMutation();
        // A named sub-path below the array StrArray1 is rejected for set, append, merge and
        // increment in rows 35 to 38, while deleting it in row 39 succeeds.
        mutation.set("StrArray1.noPath", "noVal");
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("legal set StrArray1.noPath=noVal " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "legal set StrArray1.noPath=noVal " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 != retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test illegal append operator with Non-exist sub path of Array
        rowid = "row36";
        mutation = MapRDBImpl.newMutation();
        mutation.append("StrArray1.noPath", mutInts);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal append StrArray1.noPath+=[11,22] " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal append StrArray1.noPath+=[11,22] " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 != retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test illegal merge operator with Non-exist sub path of Array
        rowid = "row37";
        mutation = MapRDBImpl.newMutation();
        mutation.merge("StrArray1.noPath", mutmap);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal merge StrArray1.noPath+={Field1:Val1, Field2:Val2} " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal merge StrArray1.noPath+={Field1:Val1, Field2:Val2} " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 != retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test illegal increment operator with Non-exist sub path of Array
        rowid = "row38";
        mutation = MapRDBImpl.newMutation();
        mutation.increment("StrArray1.noPath", 2);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal: set StrArray1.noPath+=2 " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal: set StrArray1.noPath+=2 " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 != retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal delete operator with Non-exist sub path of Array
        rowid = "row39";
        mutation = MapRDBImpl.newMutation();
        mutation.delete("StrArray1.noPath");
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal: delete StrArray1.noPath " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal: delete StrArray1.noPath " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal set operator with Non-exist index of Array
        rowid = "row40";
        mutation = MapRDBImpl.newMutation();
        // Index 5 lies past the end of the two-element StrArray1; all five operators at that index
        // are asserted to succeed.
        mutation.set("StrArray1[5]", "noVal");
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("legal set StrArray1[5]=noVal " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "legal set StrArray1[5]=noVal " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal append operator with Non-exist index of Array
        rowid = "row41";
        mutation = MapRDBImpl.newMutation();
        mutation.append("StrArray1[5]", mutInts);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal append StrArray1[5]+=[11,22] " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal append StrArray1[5]+=[11,22] " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal merge operator with Non-exist index of Array
        rowid = "row42";
        mutation = MapRDBImpl.newMutation();
        mutation.merge("StrArray1[5]", mutmap);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal merge StrArray1[5]+={Field1:Val1, Field2:Val2} " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal merge StrArray1[5]+={Field1:Val1, Field2:Val2} " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal increment operator with Non-exist index of Array
        rowid = "row43";
        mutation = MapRDBImpl.newMutation();
        mutation.increment("StrArray1[5]", 2);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal: set StrArray1[5]+=2 " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal: set StrArray1[5]+=2 " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal delete operator with Non-exist index of Array
        rowid = "row44";
        mutation = MapRDBImpl.newMutation();
        mutation.delete("StrArray1[5]");
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal: delete StrArray1[5] " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal: delete StrArray1[5] " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test illegal set operator with index on Map type
        rowid = "row45";
        mutation = MapRDBImpl.newMutation();
        // An index on the map Map1 is rejected for set, append, merge and increment in rows 45 to
        // 48; deleting Map1[4] in row 49 succeeds.
        mutation.set("Map1[0]", "noVal");
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("legal set Map1[1]=noVal " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "legal set Map1[1]=noVal " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 != retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test illegal append operator with index on Map type
        rowid = "row46";
        mutation = MapRDBImpl.newMutation();
        mutation.append("Map1[1]", mutInts);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal append Map1[0]+=[11,22] " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal append Map1[0]+=[11,22] " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 != retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test illegal merge operator with index on Map type
        rowid = "row47";
        mutation = MapRDBImpl.newMutation();
        mutation.merge("Map1[2]", mutmap);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal merge Map1[2]+={Field1:Val1, Field2:Val2} " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal merge Map1[2]+={Field1:Val1, Field2:Val2} " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 != retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test illegal increment operator with index on Map type
        rowid = "row48";
        mutation = MapRDBImpl.newMutation();
        mutation.increment("Map1[3]", 2);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal: set Map1[3]+=2 " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal: set Map1[3]+=2 " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 != retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal delete operator with index on Map type
        rowid = "row49";
        mutation = MapRDBImpl.newMutation();
        mutation.delete("Map1[4]");
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal: delete Map1[4] " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal: delete Map1[4] " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal set operator with index of Non-exist sub-path of Map
        rowid = "row50";
        mutation = MapRDBImpl.newMutation();
        // From row 50 on every case is asserted to succeed, including paths that index scalar
        // fields such as Map1.L2FieldInt[1] and L1FieldInt[0].
        mutation.set("Map1.noPath[0]", "noVal");
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("legal set Map1.noPath[1]=noVal " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "legal set Map1.noPath[1]=noVal " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal append operator with index of Non-exist sub-path of Map
        rowid = "row51";
        mutation = MapRDBImpl.newMutation();
        mutation.append("Map1.noPath[1]", mutInts);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal append Map1.noPath[0]+=[11,22] " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal append Map1.noPath[0]+=[11,22] " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal merge operator with index of Non-exist sub-path of Map
        rowid = "row52";
        mutation = MapRDBImpl.newMutation();
        mutation.merge("Map1.noPath[2]", mutmap);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal merge Map1.noPath[2]+={Field1:Val1, Field2:Val2} " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal merge Map1.noPath[2]+={Field1:Val1, Field2:Val2} " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal increment operator with index of Non-exist sub-path of Map
        rowid = "row53";
        mutation = MapRDBImpl.newMutation();
        mutation.increment("Map1.noPath[3]", 2);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal: set Map1.noPath[3]+=2 " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal: set Map1.noPath[3]+=2 " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal delete operator with index of Non-exist sub-path of Map
        rowid = "row54";
        mutation = MapRDBImpl.newMutation();
        mutation.delete("Map1.noPath[4]");
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal: delete Map1.noPath[4] " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal: delete Map1.noPath[4] " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal set operator with Non-exist sub-path of Non-exist Array index
        rowid = "row55";
        mutation = MapRDBImpl.newMutation();
        mutation.set("StrArray1[5].noPath", "noVal");
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("legal set StrArray1[5].noPath=noVal " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "legal set StrArray1[5].noPath=noVal " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal append operator with Non-exist sub-path of Non-exist Array index
        rowid = "row56";
        mutation = MapRDBImpl.newMutation();
        mutation.append("StrArray1[5].noPath", mutInts);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal append StrArray1[5].noPath+=[11,22] " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal append StrArray1[5].noPath+=[11,22] " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal merge operator with Non-exist sub-path of Non-exist Array index
        rowid = "row57";
        mutation = MapRDBImpl.newMutation();
        mutation.merge("StrArray1[5].noPath", mutmap);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal merge StrArray1[5].noPath+={Field1:Val1, Field2:Val2} " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal merge StrArray1[5].noPath+={Field1:Val1, Field2:Val2} " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal increment operator with Non-exist sub-path of Non-exist Array index
        rowid = "row58";
        mutation = MapRDBImpl.newMutation();
        mutation.increment("StrArray1[5].noPath", 2);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal: set StrArray1[5].noPath+=2 " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal: set StrArray1[5].noPath+=2 " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal delete operator with Non-exist sub-path of Non-exist Array index
        rowid = "row59";
        mutation = MapRDBImpl.newMutation();
        mutation.delete("StrArray1[5].noPath");
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal: delete StrArray1[5].noPath " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal: delete StrArray1[5].noPath " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal set operator with index of Non-exist sub-path of Map
        rowid = "row60";
        mutation = MapRDBImpl.newMutation();
        mutation.set("Map1.noPath[0]", "noVal");
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("legal set Map1.noPath[0]=noVal " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "legal set Map1.noPath[0]=noVal " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal append operator with index of scalar field in Map
        rowid = "row61";
        mutation = MapRDBImpl.newMutation();
        mutation.append("Map1.L2FieldInt[1]", mutInts);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal append Map1.L2FieldInt[1]+=[11,22] " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal append Map1.L2FieldInt[1]+=[11,22] " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal merge operator with index of scalar field in Map
        rowid = "row62";
        mutation = MapRDBImpl.newMutation();
        mutation.merge("Map1.L2FieldInt[2]", mutmap);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal merge Map1.L2FieldInt[2]+={Field1:Val1, Field2:Val2} " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal merge Map1.L2FieldInt[2]+={Field1:Val1, Field2:Val2} " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal increment operator with index of scalar field in Map
        rowid = "row63";
        mutation = MapRDBImpl.newMutation();
        mutation.increment("Map1.L2FieldInt[3]", 2);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal: set Map1.L2FieldInt[3]+=2 " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal: set Map1.L2FieldInt[3]+=2 " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal delete operator with index of scalar field in Map
        rowid = "row64";
        mutation = MapRDBImpl.newMutation();
        mutation.delete("Map1.L2FieldInt[4]");
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal: delete Map1.L2FieldInt[4] " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal: delete Map1.L2FieldInt[4] " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal set operator with index of Non-exist sub-path of Map
        rowid = "row65";
        // Rows 65 to 69 repeat rows 60 to 64 on fresh rows, and row 60 itself repeats the path of
        // row 50.
        mutation = MapRDBImpl.newMutation();
        mutation.set("Map1.noPath[0]", "noVal");
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("legal set Map1.noPath[0]=noVal " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "legal set Map1.noPath[0]=noVal " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal append operator with index of scalar field in Map
        rowid = "row66";
        mutation = MapRDBImpl.newMutation();
        mutation.append("Map1.L2FieldInt[1]", mutInts);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal append Map1.L2FieldInt[1]+=[11,22] " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal append Map1.L2FieldInt[1]+=[11,22] " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal merge operator with index of scalar field in Map
        rowid = "row67";
        mutation = MapRDBImpl.newMutation();
        mutation.merge("Map1.L2FieldInt[2]", mutmap);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal merge Map1.L2FieldInt[2]+={Field1:Val1, Field2:Val2} " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal merge Map1.L2FieldInt[2]+={Field1:Val1, Field2:Val2} " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal increment operator with index of scalar field in Map
        rowid = "row68";
        mutation = MapRDBImpl.newMutation();
        mutation.increment("Map1.L2FieldInt[3]", 2);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal: set Map1.L2FieldInt[3]+=2 " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal: set Map1.L2FieldInt[3]+=2 " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal delete operator with index of scalar field in Map
        rowid = "row69";
        mutation = MapRDBImpl.newMutation();
        mutation.delete("Map1.L2FieldInt[4]");
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal: delete Map1.L2FieldInt[4] " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal: delete Map1.L2FieldInt[4] " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal set operator with Non-exist sub-path of value type scalar
        rowid = "row70";
        mutation = MapRDBImpl.newMutation();
        mutation.set("L1FieldInt.noPath[0]", "noVal");
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("legal set L1FieldInt.noPath[0]=noVal " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "legal set L1FieldInt.noPath[0]=noVal " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal append operator with Non-exist sub-path of value type scalar
        rowid = "row71";
        mutation = MapRDBImpl.newMutation();
        mutation.append("L1FieldInt.noPath[1]", mutInts);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal append L1FieldInt.noPath[1]+=[11,22] " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal append L1FieldInt.noPath[1]+=[11,22] " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal merge operator with Non-exist sub-path of value type scalar
        rowid = "row72";
        mutation = MapRDBImpl.newMutation();
        mutation.merge("L1FieldInt.noPath[2]", mutmap);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal merge L1FieldInt.noPath[2]+={Field1:Val1, Field2:Val2} " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal merge L1FieldInt.noPath[2]+={Field1:Val1, Field2:Val2} " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal increment operator with Non-exist sub-path of value type scalar
        rowid = "row73";
        mutation = MapRDBImpl.newMutation();
        mutation.increment("L1FieldInt.noPath[3]", 2);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal: set L1FieldInt.noPath[3]+=2 " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal: set L1FieldInt.noPath[3]+=2 " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal delete operator with Non-exist sub-path of value type scalar
        rowid = "row74";
        mutation = MapRDBImpl.newMutation();
        mutation.delete("L1FieldInt.noPath[4]");
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal: delete L1FieldInt.noPath[4] " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal: delete L1FieldInt.noPath[4] " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal set operator with index of value type scalar
        rowid = "row75";
        mutation = MapRDBImpl.newMutation();
        // An index on the scalar L1FieldInt is accepted for set, append, merge, increment and
        // delete in rows 75 to 79, unlike an index on the map Map1 in rows 45 to 48.
        mutation.set("L1FieldInt[0]", "noVal");
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("legal set L1FieldInt[0]=noVal " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "legal set L1FieldInt[0]=noVal " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal append operator with index of value type scalar
        rowid = "row76";
        mutation = MapRDBImpl.newMutation();
        mutation.append("L1FieldInt[1]", mutInts);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal append L1FieldInt[1]+=[11,22] " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal append L1FieldInt[1]+=[11,22] " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal merge operator with index of value type scalar
        rowid = "row77";
        mutation = MapRDBImpl.newMutation();
        mutation.merge("L1FieldInt[2]", mutmap);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal merge L1FieldInt[2]+={Field1:Val1, Field2:Val2} " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal merge L1FieldInt[2]+={Field1:Val1, Field2:Val2} " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal increment operator with index of value type scalar
        rowid = "row78";
        mutation = MapRDBImpl.newMutation();
        mutation.increment("L1FieldInt[3]", 2);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal: set L1FieldInt[3]+=2 " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal: set L1FieldInt[3]+=2 " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal delete operator with index of value type scalar
        rowid = "row79";
        mutation = MapRDBImpl.newMutation();
        mutation.delete("L1FieldInt[4]");
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal: delete L1FieldInt[4] " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal: delete L1FieldInt[4] " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal set operator with Non-exist sub-path of Array element
        rowid = "row80";
        mutation = MapRDBImpl.newMutation();
        mutation.set("StrArray1[0].noPath", "noVal");
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("legal set StrArray1[0].noPath=noVal " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "legal set StrArray1[0].noPath=noVal " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal append operator with Non-exist sub-path of Array element
        rowid = "row81";
        mutation = MapRDBImpl.newMutation();
        mutation.append("StrArray1[0].noPath", mutInts);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal append StrArray1[0].noPath+=[11,22] " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal append StrArray1[0].noPath+=[11,22] " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal merge operator with Non-exist sub-path of Array element
        rowid = "row82";
        mutation = MapRDBImpl.newMutation();
        mutation.merge("StrArray1[0].noPath", mutmap);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal merge StrArray1[0].noPath+={Field1:Val1, Field2:Val2} " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal merge StrArray1[0].noPath+={Field1:Val1, Field2:Val2} " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal increment operator with Non-exist sub-path of Array element
        rowid = "row83";
        mutation = MapRDBImpl.newMutation();
        mutation.increment("StrArray1[0].noPath", 2);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal: set StrArray1[0].noPath+=2 " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal: set StrArray1[0].noPath+=2 " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal delete operator with Non-exist sub-path of Array element
        rowid = "row84";
        mutation = MapRDBImpl.newMutation();
        mutation.delete("StrArray1[0].noPath");
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal: delete StrArray1[0].noPath " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal: delete StrArray1[0].noPath " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test set operator with multiple mutations in one mutation object
        rowid = "row85";
        mutation = MapRDBImpl.newMutation();
        // Rows 85 to 94 combine two operations in one mutation object; both tables must give the
        // same code for the pair, and all ten are asserted to succeed.
        mutation.set("L1FieldInt.noPath[0]", "noVal").set("L1FieldStr", "L1FieldValNew");
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("legal set L1FieldInt.noPath[0]=noVal, L1FieldStr=L1FieldValNew " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "legal set L1FieldInt.noPath[0]=noVal, L1FieldStr=L1FieldValNew " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test append operator with multiple mutations in one mutation object
        rowid = "row86";
        mutation = MapRDBImpl.newMutation();
        mutation.append("L1FieldInt.noPath[1]", mutInts).append("L1FieldStr", "New");
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal append L1FieldInt.noPath[1]+=[11,22], L1FieldStr+=New " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal append L1FieldInt.noPath[1]+=[11,22], L1FieldStr+=New " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test merge operator with multiple mutations in one mutation object
        rowid = "row87";
        mutation = MapRDBImpl.newMutation();
        mutation.merge("L1FieldInt.noPath[2]", mutmap).set("L1FieldStr", "NewVal");
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal merge L1FieldInt.noPath[2]+={Field1:Val1, Field2:Val2}, set L1FieldStr=NewVal " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal merge L1FieldInt.noPath[2]+={Field1:Val1, Field2:Val2}, set L1FieldStr=NewVal " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test increment operator with multiple mutations in one mutation object
        rowid = "row88";
        mutation = MapRDBImpl.newMutation();
        mutation.increment("L1FieldInt.noPath[3]", 2).set("L1FieldStr", "NewVal");
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal: set L1FieldInt.noPath[3]+=2, set L1FieldStr=NewVal " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal: set L1FieldInt.noPath[3]+=2, set L1FieldStr=NewVal " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test delete operator with multiple mutations in one mutation object
        rowid = "row89";
        mutation = MapRDBImpl.newMutation();
        mutation.delete("L1FieldInt.noPath[4]").set("L1FieldStr", "NewVal");
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal: delete L1FieldInt.noPath[4], set L1FieldStr=NewVal " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal: delete L1FieldInt.noPath[4], set L1FieldStr=NewVal " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test set operator with multiple mutations in one mutation object
        rowid = "row90";
        mutation = MapRDBImpl.newMutation();
        mutation.set("L1FieldInt.noPath[0]", "noVal").set("IntArray1[0]", 111);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("legal set L1FieldInt.noPath[0]=noVal " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "legal set L1FieldInt.noPath[0]=noVal " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test append operator with multiple mutations in one mutation object
        rowid = "row91";
        mutation = MapRDBImpl.newMutation();
        mutation.append("L1FieldInt.noPath[1]", mutInts).append("IntArray1", mutInts);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal append L1FieldInt.noPath[1]+=[11,22] " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal append L1FieldInt.noPath[1]+=[11,22] " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test merge operator with multiple mutations in one mutation object
        rowid = "row92";
        mutation = MapRDBImpl.newMutation();
        mutation.merge("L1FieldInt.noPath[2]", mutmap).set("IntArray1[0]", 111);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal merge L1FieldInt.noPath[2]+={Field1:Val1, Field2:Val2} " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal merge L1FieldInt.noPath[2]+={Field1:Val1, Field2:Val2} " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test increment operator with multiple mutations in one mutation object
        rowid = "row93";
        mutation = MapRDBImpl.newMutation();
        mutation.increment("L1FieldInt.noPath[3]", 2).increment("IntArray1[0]", 2);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal: set L1FieldInt.noPath[3]+=2 " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal: set L1FieldInt.noPath[3]+=2 " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test delete operator with multiple mutations in one mutation object
        rowid = "row94";
        mutation = MapRDBImpl.newMutation();
        // Row94 also removes IntArray1[0]; its change record is the one checked leaf by leaf after
        // the fetch.
        mutation.delete("L1FieldInt.noPath[4]").delete("IntArray1[0]");
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal: delete L1FieldInt.noPath[4] " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal: delete L1FieldInt.noPath[4] " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        System.out.println("====== Done mutation: " + rowid +  " to table " + jtbl1 + " and " + jsrc1 + "======");
        // Second scan after all cases: any row that differs between the two tables is printed with
        // both versions.
        dstream1 = jmutTable.find();
        dstream2 = jsonTable.find();
        docs1 = dstream1.iterator();
        docs2 = dstream2.iterator();
        count = 0;
        while(docs1.hasNext() && docs2.hasNext())
        {
            doc1 = docs1.next();
            doc2 = docs2.next();
            if (!doc1.equals(doc2)){
                System.out.println("==> ERROR: mismatch doc between table " + jtbl1 + " and " + jsrc1);
                System.out.println(doc1.asJsonString());
                System.out.println(doc2.asJsonString());
            }else{
                System.out.println(doc1.asJsonString());
            }
            count ++;
        }
        System.out.println("====== Readed " + count + " rows ======");
        dstream1.close();
        dstream2.close();

        // The fetch size assumes one change record per successful update and none for a rejected
        // one: 70 when every assertion above passed.
        getListScf =  TestCDPSUtil.fetchChangeData(succeedCount, consumerScf);
        System.out.println("Expect " + succeedCount + " updated Rec:" + getListScf.size());
        for(int i=0; i <succeedCount;i++){
            crec = getListScf.get(i);
            cdr = crec.value();
            printChangeRec(cdr);
            // ==== valid nest path verification
            if( cdr.getId().getString().equals("row94")){
                // Only row94's record gets the leaf-by-leaf check; every other record is only
                // printed.
                verifyMixedLegalIllegalFieldThroughItr1("row94", cdr, rec, isDebug);
            }
        }

        jmutTable.close();
        jsonTable.close();
    }

    /**
     * Checks that committing offsets creates a stream cursor naming the topic, and that the cursor
     * delete command removes it again.
     */
    @Test
    public void testDeleteCursor() throws Exception {
        int RowCount1 = 5;
        String jsrc1 = "/tmp/jsonDelCur";
        String chglogdst1 = "/tmp/chgDelCur";
        String topicFullName = chglogdst1 + ":jsonDelCur";

        // create table
        TestCDPSUtil.replaceScfJsonTable(testAdmin, jsrc1);
        Table jsonTable = MapRDBImpl.getTable(jsrc1);

        /* insert record */
        DBDocumentImpl rec1 = new DBDocumentImpl();
        for (int i = 0; i < RowCount1; i++) {
            String rowid = "row" + i;
            rec1 = new DBDocumentImpl();
            rec1.set("field0", "value1-" + i);
            jsonTable.insertOrReplace(rowid, rec1);
        }
        jsonTable.flush();

        TestCDPSUtil.replaceStreamTable(chglogdst1, true, 1);

        // setup CDPS replication
        TestCDPSUtil.setupCDPSReplicaWithColumns(jsrc1, chglogdst1, topicFullName, false, null);

        // consume  all change records
        List<ConsumerRecord<byte[], ChangeDataRecord>> getListScf = null;
        ConsumerRecord<byte[], ChangeDataRecord> crec = null;
        KafkaConsumer<byte[], ChangeDataRecord> consumerScf = null;
        boolean isDebug = false;
        ChangeDataRecord cdr = null;

        consumerScf = TestCDPSUtil.startConsumer(topicFullName);

        /* fetch records */
        getListScf = TestCDPSUtil.fetchChangeData(RowCount1, consumerScf);
        Assert.assertEquals(RowCount1, getListScf.size());
        // commitSync stores the consumer's position after the five records just fetched; the
        // cursor listing below is expected to show the topic only once this has run.
        consumerScf.commitSync();

        // list cursor
        String cmd = "maprcli stream cursor list -path " + chglogdst1;
        String retstr = TestCluster.runCommand(cmd).getStdOut();
        _logger.info(retstr);
        // The listing is searched as plain text for the topic's name jsonDelCur.
        Assert.assertTrue(retstr.contains("jsonDelCur"));

        // delete cursor
        cmd = "maprcli stream cursor delete -path " + chglogdst1;
        // Deletes the cursors of the whole stream path and requires exit code 0.
        int retcode = TestCluster.runCommand(cmd).getExitCode();
        Assert.assertTrue(retcode == 0);

        // list cursor
        cmd = "maprcli stream cursor list -path " + chglogdst1;
        retstr = TestCluster.runCommand(cmd).getStdOut();
        _logger.info(retstr);
        // After the delete the topic name must be gone from the listing.
        Assert.assertTrue(!retstr.contains("jsonDelCur"));


        jsonTable.close();
    }



    /**
     * Checks that 500 single-field updates to one row come back in the order they were written,
     * each record holding the field and value of its own update.
     */
    @Test
    public void testRecOrder() throws Exception {
        // create table
        String jsrc1 = "/tmp/jordsrc1";
        String chglogdst1 = "/tmp/chglogorddst1";
        String topicFullName = chglogdst1 + ":jordsrc1";

        TestCDPSUtil.replaceScfJsonTable(testAdmin, jsrc1);
        Table jsonTable = MapRDBImpl.getTable(jsrc1);


        TestCDPSUtil.replaceStreamTable(chglogdst1, true, 1);

        // setup CDPS replication
        TestCDPSUtil.setupCDPSReplicaWithColumns(jsrc1, chglogdst1, topicFullName, false, null);

        waitForBucketRepl(jsrc1, topicFullName);

        // consume  all change records
        List<ConsumerRecord<byte[], ChangeDataRecord>> getListScf = null;
        ConsumerRecord<byte[], ChangeDataRecord> crec = null;
        KafkaConsumer<byte[], ChangeDataRecord> consumerScf = null;
        boolean isDebug = false;
        ChangeDataRecord cdr = null;

        consumerScf = TestCDPSUtil.startConsumer(topicFullName);

        /* update a lot of field and it's value in the same row */
        String rowid = "row1";
        // One update per field, field0 to field499, all on row1; no row is inserted before these
        // updates.
        int opCount = 500;
        DocumentMutation mutation = null;

        String baseValue = "";
        for (int i = 0; i < opCount; i++) {
            // baseValue grows by str plus the index each round, so values are distinct and
            // lengthen: i = 0 gives str0value0, i = 1 gives str0str1value1.
            baseValue = baseValue + "str" + i;
            mutation = MapRDBImpl.newMutation().set("field" + i, baseValue + "value" + i);
            jsonTable.update(rowid, mutation);
            // The fetch below expects exactly opCount records, one per update, in this order.
            jsonTable.flush();
        }

        System.out.println("Done: update " + opCount + "records.");


        /* get change log records */
        getListScf = TestCDPSUtil.fetchChangeData(opCount, consumerScf);
        System.out.println("Got " + getListScf.size() + " records");
        Assert.assertEquals(opCount, getListScf.size());

        /* verify records through iterator*/
        baseValue = "";
        for (int j = 0; j < opCount; j++) {
            // Rebuilds the same growing value so record j is compared with the field and value
            // written in round j.
            baseValue = baseValue + "str" + j;
            crec = getListScf.get(j);
            cdr = crec.value();
            String field = "field" + j;
            String value = baseValue + "value" + j;

            verifyOrderThroughIter(field, value, cdr);
        }

        System.out.println("Verified " + opCount + " records");


        jsonTable.close();
    }



    /**
     * Writes two rows of about 32 MB, one as a string inside an array and one as a binary field,
     * checks they read back and that their change records match, then appends 128-unit pieces up
     * to 10 times to each until a read fails, requiring one change record per counted append.
     */
    @Test
    public void testLargeSrcRow() throws Exception {

        int RowCount = 2;
        String jsrc1 = "/tmp/jsonLargeRow1";
        String chglogdst1 = "/tmp/chgLargeRow1";
        String topicFullName = chglogdst1 + ":jsonLargeRow1";

        // create table
        TestCDPSUtil.replaceScfJsonTable(testAdmin, jsrc1);
        Table jsonTable = MapRDBImpl.getTable(jsrc1);

        String fieldKey = "largefield";
        String arrayKey = "largearray";
        String rowKey1 = "RowA30MB";

        // just under 32 MB
        int newCapacity = 33553408;

        /* insert large array */
        char[] value1 = new char[newCapacity];
        // Every character is code point 16, a single-byte character in an ASCII-compatible default
        // charset, so getBytes below yields one byte per character.
        for (int i = 0; i < value1.length; i++) {
            value1[i] = (char) 16;
        }

        List<String> alist = new ArrayList<String>();
        // The array largearray holds one string of 33553408 characters, i.e. 32 * 1024 * 1024 -
        // 1024.
        alist.add(String.copyValueOf(value1));
        Document r1 = new DBDocumentImpl();
        r1.set(arrayKey, alist);
        jsonTable.insertOrReplace(rowKey1, r1);

        /* insert large field */
        String rowKey2 = "RowB30MB";
        byte[] value2 = new byte[newCapacity];
        for (int i = 0; i < value2.length; i++) {
            value2[i] = (byte) 16;
        }
        Document r2 = MapRDBImpl.newDocument();
        // The second row stores the same count of bytes, each 16, as a binary value.
        r2.set(fieldKey, value2);
        jsonTable.insertOrReplace(rowKey2, r2);
        jsonTable.flush();

        /* verify data correct*/
        Document d = jsonTable.findById(rowKey1);
        String item0 = d.getString(arrayKey + "[0]");
        // The read-back string is compared byte by byte with the written characters; assertEquals
        // widens both to long, so byte 16 equals char 16.
        byte[] v = item0.getBytes();
        Assert.assertEquals(v.length, value1.length);

        for (int i = 0; i < v.length; i++) {
            Assert.assertEquals(v[i], value1[i]);
        }

        d = jsonTable.findById(rowKey2);
        ByteBuffer b = d.getBinary(fieldKey);
        // The length check requires the buffer's backing array to match the 33553408 bytes
        // written.
        v = b.array();
        Assert.assertEquals(v.length, value2.length);
        for (int i = 0; i < v.length; i++) {
            Assert.assertEquals(v[i], value2[i]);
        }

        TestCDPSUtil.replaceStreamTable(chglogdst1, true, 1);

        // setup CDPS replication
        TestCDPSUtil.setupCDPSReplicaWithColumns(jsrc1, chglogdst1, topicFullName, false, null);

        waitForBucketRepl(jsrc1, topicFullName);

        List<ConsumerRecord<byte[], ChangeDataRecord>> getListScf = null;
        ConsumerRecord<byte[], ChangeDataRecord> crec = null;
        KafkaConsumer<byte[], ChangeDataRecord> consumerScf = null;
        boolean isDebug = false;
        ChangeDataRecord cdr = null;

        // Consumer settings for records of this size: fetch limits of 65000000 bytes lie well
        // above one 33553408-byte row.
        Properties props = new Properties();
        props.put("key.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
        props.put("value.deserializer", "com.galvitor.db.cdc.ChangeDataRecordDeserializer");
        props.put("fetch.message.max.bytes", "65000000");
        props.put("fetch.min.bytes", "65000000");
        props.put("max.partition.fetch.bytes", "65000000");
        props.put("fetch.wait.max.ms", "500000");
        // A consumer group with no committed position starts from the earliest offset, so records
        // written before the consumer started are still delivered; auto-commit is off.
        props.put("auto.offset.reset","earliest");
        props.put("enable.auto.commit","false");

        consumerScf = TestCDPSUtil.startConsumer(props, topicFullName);

        /* consume 2 records*/
        getListScf = TestCDPSUtil.fetchChangeData(RowCount, consumerScf);

        /*verify each of 2 records*/
        for (int i = 0; i < RowCount; i++) {
            crec = getListScf.get(i);
            cdr = crec.value();
            // Record 0 is expected for RowA30MB and record 1 for RowB30MB, the order in which they
            // were inserted.
            if (i == 0) {
                verifyInitLargeRowThroughItr1(rowKey1, cdr, r1, isDebug);
            } else {
                verifyInitLargeRowThroughItr1(rowKey2, cdr, r2, isDebug);
            }
        }
        _logger.info("passed copyregion phase");

        /* append to `largearray` until the row can no longer be read */
        int extraRowNum = 0;
        // Starts from v.length, at this point the length of the binary value read back from the
        // second row, 33553408, the same as the string length in the first row.
        int totalsize = v.length;
        // At most 10 appends of 128 characters; extraRowNum ends at 10 when every read succeeds,
        // or at the index of the round whose read threw a DBException.
        for (extraRowNum = 0; extraRowNum < 10; extraRowNum++) {
            _logger.info("loop " + extraRowNum + ":  value length " + totalsize);
            char[] value3 = new char[128];
            for (int i = 0; i < value3.length; i++) {
                value3[i] = (char) 16;
            }

            // Each round appends a one-element list, so largearray grows by one string of 128
            // characters.
            List<String> sublist = new ArrayList<String>();
            sublist.add(String.copyValueOf(value3));
            DocumentMutation mutation = MapRDBImpl.newMutation();
            mutation.append(arrayKey, sublist);
            jsonTable.update(rowKey1, mutation);
            jsonTable.flush();

            try {
                d = jsonTable.findById(rowKey1);
            } catch (DBException e) {
                e.printStackTrace();
                break;
            }
            // Sums the lengths of all strings in largearray, e.g. 33553408 + 128 = 33553536 after
            // the first append.
            totalsize = 0;
            List<Object> strlist = d.getList(arrayKey);
            for (int j = 0; j < strlist.size(); j++) {
                String itemj = (String) strlist.get(j);
                totalsize += itemj.length();
            }

        }

        _logger.info("array append stop at loop " + extraRowNum + ":  value length " + totalsize);

        // Expects extraRowNum records for the array appends, read after the two initial records by
        // the same consumer.
        getListScf = TestCDPSUtil.fetchChangeData(extraRowNum, consumerScf);
        _logger.info("CDC receive " + getListScf.size() + " array append record");
        Assert.assertEquals(extraRowNum, getListScf.size());

        /* append to `largefield` until the row can no longer be read */
        for (extraRowNum = 0; extraRowNum < 10; extraRowNum++) {
            _logger.info("loop " + extraRowNum + ":  value length " + v.length);
            byte[] value3 = new byte[128];
            for (int i = 0; i < value3.length; i++) {
                value3[i] = (byte) 16;
            }

            DocumentMutation mutation = MapRDBImpl.newMutation();
            // Appends 128 bytes to the binary field largefield each round, with the same stop rule
            // as the array loop.
            mutation.append(fieldKey, value3);
            jsonTable.update(rowKey2, mutation);
            jsonTable.flush();

            try {
                d = jsonTable.findById(rowKey2);
            } catch (DBException e) {
                e.printStackTrace();
                break;
            }
            // v is refreshed from the read so the next log line shows the new length, e.g.
            // 33553536 after one round.
            b = d.getBinary(fieldKey);
            v = b.array();
        }

        _logger.info("field append stop at loop " + extraRowNum + ":  value length " + v.length);
        // extraRowNum is reused from the second loop and counts its appends the same way.
        getListScf = TestCDPSUtil.fetchChangeData(extraRowNum, consumerScf);
        _logger.info("CDC receive " + getListScf.size() + " field append record");
        Assert.assertEquals(extraRowNum, getListScf.size());

        // Deletes both large rows at the end; the tables and the stream stay in place.
        jsonTable.delete(rowKey1);
        jsonTable.delete(rowKey2);
        jsonTable.flush();
    }
}
