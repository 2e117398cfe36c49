package com.galvitor.db.cdc.tests;

import com.galvitor.db.impl.AdminImpl;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.ClusterTest;

import java.io.IOException;
import java.util.Iterator;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.ojai.FieldPath;
import org.ojai.KeyValue;
import org.ojai.Value;
import org.ojai.store.cdc.ChangeDataReader;
import org.ojai.store.cdc.ChangeDataRecord;
import org.ojai.store.cdc.ChangeEvent;
import org.ojai.store.cdc.ChangeNode;
import org.ojai.store.cdc.ChangeOp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Category(ClusterTest.class)
public class TestCDPSMisc extends BaseTest {

  private final static Logger _logger = LoggerFactory
      .getLogger(TestCDPSMisc.class);
  private static AdminImpl testAdmin = null;

  /**
   * Mutable holder for a code and message. As a non-static inner class, it can only be created
   * through a TestCDPSMisc instance.
   */
  public class ErrCodeMsg {
    public int ecode = 0;
    public String emsg = null;

    public ErrCodeMsg(int code, String msg) {
      ecode = code;
      emsg = msg;
    }

    /**
     * Overwrites both fields together, so a stale message never pairs with a new code.
     */
    public void set(int code, String msg) {
      ecode = code;
      emsg = msg;
    }

    @Override
    public String toString() {
      return "ErrCode: " + ecode + ", ErrMsg: " + emsg;
    }
  }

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

    // One admin handle is shared by all tests in the class. It is closed once in
    // cleanupAfterClass.
    testAdmin = (AdminImpl) MapRDBImpl.newAdmin();
  }

  @AfterClass
  public static void cleanupAfterClass() throws IOException, Exception {
    testAdmin.close();
    System.out.println("Done!");
  }

  /** make sure start map, start array, and end event after test case **/
  public static void verifyL1NullArrayThroughReader1(String strRowId,
      ChangeDataRecord cdr, String fieldname, Document rec, boolean isDebug)
      throws IOException {

    if (isDebug) {
      TestCDPSUtil.printCDRec(cdr);
    }
    // The record header must report the given row id, a SET operation and an op timestamp above
    // zero. Every node that follows is then checked against that same timestamp.
    TestCDPSUtil.verifyHead(cdr, true, strRowId, TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, 0L,
        ChangeOp.SET);
    ChangeDataReader reader = cdr.getReader();
    ChangeNode cd;
    Value ndVal = null;
    // Captured once so each node below can be compared against the record-level op timestamp.
    long opTime = cdr.getOpTimestamp();
    // start map //{"a":1, "b":2, "c":[null,null]}
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeIsJavaNull(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue,
        ChangeEvent.START_MAP, ChangeOp.SET, opTime, null, isDebug);
    // start array of c
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeIsJavaNull(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue,
        ChangeEvent.START_ARRAY, ChangeOp.SET, opTime, "c", isDebug);
    // null elements of c
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    // Array elements of JSON null are NODE events that carry an OJAI NULL value. The structural
    // events around them carry no value at all.
    TestCDPSUtil.assertNodeIsOjaiNull(reader, cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue,
        ChangeEvent.NODE, ChangeOp.SET, opTime, null, isDebug);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeIsOjaiNull(reader, cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue,
        ChangeEvent.NODE, ChangeOp.SET, opTime, null, isDebug);
    // end array of c
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeIsJavaNull(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue,
        ChangeEvent.END_ARRAY, ChangeOp.SET, opTime, "c", isDebug);
    // end map
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeIsJavaNull(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue,
        ChangeEvent.END_MAP, ChangeOp.SET, opTime, null, isDebug);

    // For a SET record, only the first iterator entry is checked. It must be one NODE that holds
    // the whole document, compared against rec as a Value.
    Iterator<KeyValue<FieldPath, ChangeNode>> cdrItr = cdr.iterator();
    TestCDPSUtil.assertNodeEquals(cdrItr.next().getValue(), TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue,
        ChangeEvent.NODE, ChangeOp.SET, opTime, null, (Value) rec);
  }

  /** make sure start map, start array, and end event after test case **/
  public static void verifyL2NullArrayThroughReader1(String strRowId,
      ChangeDataRecord cdr, String fieldname, Document rec, boolean isDebug)
      throws IOException {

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
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeIsOjaiNull(reader, cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue,
        ChangeEvent.NODE, ChangeOp.SET, opTime, null, isDebug);
    // start of the nested array
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    // The nested array is an element of d, so its START_ARRAY has no field name. Only the outer
    // array is reported under "d".
    TestCDPSUtil.assertNodeIsJavaNull(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue,
        ChangeEvent.START_ARRAY, ChangeOp.SET, opTime, null, isDebug);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeIsOjaiNull(reader, cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue,
        ChangeEvent.NODE, ChangeOp.SET, opTime, null, isDebug);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeIsOjaiNull(reader, cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue,
        ChangeEvent.NODE, ChangeOp.SET, opTime, null, isDebug);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeIsOjaiNull(reader, cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue,
        ChangeEvent.NODE, ChangeOp.SET, opTime, null, isDebug);
    // Arrays close innermost first: the unnamed nested array ends here, before the END_ARRAY for
    // d.
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeIsJavaNull(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue,
        ChangeEvent.END_ARRAY, ChangeOp.SET, opTime, null, isDebug);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeIsJavaNull(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue,
        ChangeEvent.END_ARRAY, ChangeOp.SET, opTime, "d", isDebug);
    // end map
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeIsJavaNull(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue,
        ChangeEvent.END_MAP, ChangeOp.SET, opTime, null, isDebug);

    Iterator<KeyValue<FieldPath, ChangeNode>> cdrItr = cdr.iterator();
    TestCDPSUtil.assertNodeEquals(cdrItr.next().getValue(), TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue,
        ChangeEvent.NODE, ChangeOp.SET, opTime, null, (Value) rec);
  }

  /**
   * Expects a SET record whose reader walk is exactly START_MAP, one OJAI-null NODE named
   * fieldname, END_MAP. Any extra or missing event fails the next assertion.
   */
  public static void verifyL1NullFieldThroughReader1(String strRowId,
      ChangeDataRecord cdr, String fieldname, Document rec, boolean isDebug)
      throws IOException {
    // { "a":1, "b":2, "c":null }
    if (isDebug) {
      TestCDPSUtil.printCDRec(cdr);
    }
    // This print runs even when isDebug is false.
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

    // The null field is read under its own name, passed in as fieldname.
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
   * Same as the level-one check, but the null sits inside map fieldname1. The walk must open and
   * close that map around the fieldname2 node.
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
    // The inner END_MAP carries the map's field name, unlike the outer one, which has none.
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
   * Verifies a MERGE record on array c: element 0 set to null and element 1 deleted. Here rec is
   * the row-column KeyValue, not an OJAI Document.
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
    // Structural events expose no value type, so getType() must be null here and on every
    // non-value event below.
    Assert.assertNull(reader.getType());
    cd = TestCDPSUtil.moveToNextNodeReader(reader); // c
    // The array container's timestamp may be no later than the record's op time. This is why it
    // uses LessEqualGivenValue rather than equality.
    TestCDPSUtil.assertNodeIsJavaNull(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue,
        ChangeEvent.START_ARRAY, ChangeOp.MERGE, opTime, "c", isDebug);
    Assert.assertNull(reader.getType());
    cd = TestCDPSUtil.moveToNextNodeReader(reader); // c[0]
    // Inside a MERGE record, the element itself is reported as a SET of an OJAI null.
    TestCDPSUtil.assertNodeIsOjaiNull(reader, cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue,
        ChangeEvent.NODE, ChangeOp.SET, opTime, null, isDebug);
    // Only a value-carrying NODE reports a type; for c[0] it is NULL.
    Assert.assertEquals(Value.Type.NULL, reader.getType());
    cd = TestCDPSUtil.moveToNextNodeReader(reader); // delete c[1]
    // A DELETE node carries no value and may have a timestamp at or after the record's op time.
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
    Iterator<KeyValue<FieldPath, ChangeNode>> cdrItr = cdr.iterator();
    // For a MERGE record, the iterator yields one entry per changed leaf, keyed by path. The first
    // is c[0], then c[1].
    cd = cdrItr.next().getValue(); // c[0]
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE,
        ChangeOp.SET, opTime, "c[0]", rec);
    Assert.assertTrue(cd.getType()==Value.Type.NULL);
    cd  = cdrItr.next().getValue(); //delete c[1]
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LargerEqualGivenValue, ChangeEvent.NODE,
        ChangeOp.DELETE, opTime, "c[1]", null);
    // The deleted element has no value, only the DELETE op.
    Assert.assertNull(cd.getValue());
  }

}
