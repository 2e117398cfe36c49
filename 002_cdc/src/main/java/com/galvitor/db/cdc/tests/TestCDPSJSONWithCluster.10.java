package com.galvitor.db.cdc.tests;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.ClusterTest;

import java.io.IOException;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.ojai.Value;
import org.ojai.store.cdc.ChangeDataReader;
import org.ojai.store.cdc.ChangeDataRecord;
import org.ojai.store.cdc.ChangeEvent;
import org.ojai.store.cdc.ChangeNode;
import org.ojai.store.cdc.ChangeOp;

// Holds a put-method enum and a set of reader-side verifiers that walk change-data nodes
// for nested array-in-array fields.
@Category(ClusterTest.class)
public class TestCDPSJSONWithCluster extends BaseTest {

  private enum PutMethod {
    InsertMap,
    ReplaceMap,
    InsertArray,
    ReplaceArray,
    InsertField,
    ReplaceField,
    DeleteField,
  }

  /**
   * Walks one change record and expects exactly 11 nodes in this order: root map, mapB, mapC,
   * SimpleArray, three element nodes, then the four closing nodes. Each moveToNextNodeReader call
   * consumes one node, so adding, dropping or reordering any assertion shifts every later check
   * onto the wrong node.
   */
  public static void verifyArrayInArrayFieldM1ThroughReader (ChangeDataRecord cdr, Document rec, long opTime, String putname, PutMethod pMethod) throws IOException{
    ChangeDataReader reader = cdr.getReader();
    Value ndVal = null;
    ChangeNode cd = TestCDPSUtil.moveToNextNodeReader(reader);
    // The root map opens with a null field name; only the named containers (mapB, mapC,
    // SimpleArray) carry a name, and their END_ nodes repeat that same name.
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil. OpTimeVerifyMethod.LessEqualGivenValue,ChangeEvent.START_MAP, ChangeOp.MERGE, opTime, null, null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue,ChangeEvent.START_MAP, ChangeOp.MERGE, opTime, "mapB", null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil. OpTimeVerifyMethod.LessEqualGivenValue,ChangeEvent.START_MAP, ChangeOp.MERGE, opTime, "mapC", null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil. OpTimeVerifyMethod.LessEqualGivenValue,ChangeEvent.START_ARRAY, ChangeOp.MERGE, opTime, "SimpleArray", null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    // Expected element values come from rec, so rec must already hold the document state this
    // change produces, not the state before it.
    ndVal = rec.getValue("mapB.mapC.SimpleArray[0]");
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil. OpTimeVerifyMethod.LessEqualGivenValue,ChangeEvent.NODE, ChangeOp.SET, opTime, null, ndVal);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    // The DELETE node carries no value (null), and its op time is checked with
    // LargerThanGivenValue rather than LessEqualGivenValue like its neighbours. This marks it as
    // the one node from the newer operation.
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue,ChangeEvent.NODE, ChangeOp.DELETE, opTime, null, null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    // Index 1 here, not 2: the DELETE node takes no slot in rec's array. For example, nodes 5, 6
    // and 7 map to SimpleArray[0], no value, and SimpleArray[1].
    ndVal = rec.getValue("mapB.mapC.SimpleArray[1]");
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil. OpTimeVerifyMethod.LessEqualGivenValue,ChangeEvent.NODE, ChangeOp.SET, opTime, null, ndVal);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    // Closing nodes come innermost first (SimpleArray, mapC, mapB, root), mirroring the opening
    // order.
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil. OpTimeVerifyMethod.LessEqualGivenValue,ChangeEvent.END_ARRAY, ChangeOp.MERGE, opTime, "SimpleArray", null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil. OpTimeVerifyMethod.LessEqualGivenValue,ChangeEvent.END_MAP, ChangeOp.MERGE, opTime, "mapC", null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil. OpTimeVerifyMethod.LessEqualGivenValue,ChangeEvent.END_MAP, ChangeOp.MERGE, opTime, "mapB", null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    // The root END_MAP is the last node asserted; no check is made that the reader has no further
    // nodes.
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue,ChangeEvent.END_MAP, ChangeOp.MERGE, opTime, null, null);
  }
  /**
   * Expects 10 nodes: the same container frame as M1 with two SET elements and no DELETE. The
   * second element is checked with LargerEqualGivenValue, so its op time may equal opTime or be
   * later.
   */
  public static void verifyArrayInArrayFieldM2ThroughReader (ChangeDataRecord cdr, Document rec, long opTime, String putname, PutMethod pMethod) throws IOException{
    ChangeDataReader reader = cdr.getReader();
    Value ndVal = null;
    ChangeNode cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil. OpTimeVerifyMethod.LessEqualGivenValue,ChangeEvent.START_MAP, ChangeOp.MERGE, opTime, null, null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil. OpTimeVerifyMethod.LessEqualGivenValue,ChangeEvent.START_MAP, ChangeOp.MERGE, opTime, "mapB", null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil. OpTimeVerifyMethod.LessEqualGivenValue,ChangeEvent.START_MAP, ChangeOp.MERGE, opTime, "mapC", null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil. OpTimeVerifyMethod.LessEqualGivenValue,ChangeEvent.START_ARRAY, ChangeOp.MERGE, opTime, "SimpleArray", null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    ndVal = rec.getValue("mapB.mapC.SimpleArray[0]");
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil. OpTimeVerifyMethod.LessEqualGivenValue,ChangeEvent.NODE, ChangeOp.SET, opTime, null, ndVal);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    ndVal = rec.getValue("mapB.mapC.SimpleArray[1]");
    // Only this element is allowed an op time past opTime; SimpleArray[0] must still be at or
    // before it under LessEqualGivenValue.
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil. OpTimeVerifyMethod.LargerEqualGivenValue,ChangeEvent.NODE, ChangeOp.SET, opTime, null, ndVal);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil. OpTimeVerifyMethod.LessEqualGivenValue,ChangeEvent.END_ARRAY, ChangeOp.MERGE, opTime, "SimpleArray", null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil. OpTimeVerifyMethod.LessEqualGivenValue,ChangeEvent.END_MAP, ChangeOp.MERGE, opTime, "mapC", null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil. OpTimeVerifyMethod.LessEqualGivenValue,ChangeEvent.END_MAP, ChangeOp.MERGE, opTime, "mapB", null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue,ChangeEvent.END_MAP, ChangeOp.MERGE, opTime, null, null);
  }
  /**
   * Expects 10 nodes, with the DELETE as the first node inside SimpleArray and a single SET after
   * it.
   */
  public static void verifyArrayInArrayFieldM3ThroughReader (ChangeDataRecord cdr, Document rec, long opTime, String putname, PutMethod pMethod) throws IOException{
    ChangeDataReader reader = cdr.getReader();
    Value ndVal = null;
    ChangeNode cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil. OpTimeVerifyMethod.LessEqualGivenValue,ChangeEvent.START_MAP, ChangeOp.MERGE, opTime, null, null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil. OpTimeVerifyMethod.LessEqualGivenValue,ChangeEvent.START_MAP, ChangeOp.MERGE, opTime, "mapB", null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil. OpTimeVerifyMethod.LessEqualGivenValue,ChangeEvent.START_MAP, ChangeOp.MERGE, opTime, "mapC", null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil. OpTimeVerifyMethod.LessEqualGivenValue,ChangeEvent.START_ARRAY, ChangeOp.MERGE, opTime, "SimpleArray", null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    // DELETE precedes every SET here, unlike M1 where it sits between two SETs. It again carries
    // no value and must be strictly later than opTime.
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil. OpTimeVerifyMethod.LargerThanGivenValue,ChangeEvent.NODE, ChangeOp.DELETE, opTime, null, null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    // The SET that follows the DELETE is compared with SimpleArray[0], because the deleted slot is
    // not counted in rec's indices.
    ndVal = rec.getValue("mapB.mapC.SimpleArray[0]");
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil. OpTimeVerifyMethod.LessEqualGivenValue,ChangeEvent.NODE, ChangeOp.SET, opTime, null, ndVal);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil. OpTimeVerifyMethod.LessEqualGivenValue,ChangeEvent.END_ARRAY, ChangeOp.MERGE, opTime, "SimpleArray", null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil. OpTimeVerifyMethod.LessEqualGivenValue,ChangeEvent.END_MAP, ChangeOp.MERGE, opTime, "mapC", null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil. OpTimeVerifyMethod.LessEqualGivenValue,ChangeEvent.END_MAP, ChangeOp.MERGE, opTime, "mapB", null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue,ChangeEvent.END_MAP, ChangeOp.MERGE, opTime, null, null);
  }
  /**
   * Expects 10 nodes: two SET elements inside SimpleArray, with only the second allowed an op time
   * at or past opTime.
   */
  public static void verifyArrayInArrayFieldM4ThroughReader (ChangeDataRecord cdr, Document rec, long opTime, String putname, PutMethod pMethod) throws IOException{
    ChangeDataReader reader = cdr.getReader();
    Value ndVal = null;
    ChangeNode cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil. OpTimeVerifyMethod.LessEqualGivenValue,ChangeEvent.START_MAP, ChangeOp.MERGE, opTime, null, null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil. OpTimeVerifyMethod.LessEqualGivenValue,ChangeEvent.START_MAP, ChangeOp.MERGE, opTime, "mapB", null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil. OpTimeVerifyMethod.LessEqualGivenValue,ChangeEvent.START_MAP, ChangeOp.MERGE, opTime, "mapC", null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil. OpTimeVerifyMethod.LessEqualGivenValue,ChangeEvent.START_ARRAY, ChangeOp.MERGE, opTime, "SimpleArray", null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    ndVal = rec.getValue("mapB.mapC.SimpleArray[0]");
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil. OpTimeVerifyMethod.LessEqualGivenValue,ChangeEvent.NODE, ChangeOp.SET, opTime, null, ndVal);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    ndVal = rec.getValue("mapB.mapC.SimpleArray[1]");
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil. OpTimeVerifyMethod.LargerEqualGivenValue,ChangeEvent.NODE, ChangeOp.SET, opTime, null, ndVal);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil. OpTimeVerifyMethod.LessEqualGivenValue,ChangeEvent.END_ARRAY, ChangeOp.MERGE, opTime, "SimpleArray", null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil. OpTimeVerifyMethod.LessEqualGivenValue,ChangeEvent.END_MAP, ChangeOp.MERGE, opTime, "mapC", null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil. OpTimeVerifyMethod.LessEqualGivenValue,ChangeEvent.END_MAP, ChangeOp.MERGE, opTime, "mapB", null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue,ChangeEvent.END_MAP, ChangeOp.MERGE, opTime, null, null);
  }
  /**
   * Expects 11 nodes: three SET elements in SimpleArray. Indices 0 and 1 must be at or before
   * opTime, and index 2 is checked with LargerEqualGivenValue.
   */
  public static void verifyArrayInArrayFieldM5ThroughReader (ChangeDataRecord cdr, Document rec, long opTime, String putname, PutMethod pMethod) throws IOException{
    ChangeDataReader reader = cdr.getReader();
    Value ndVal = null;
    ChangeNode cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil. OpTimeVerifyMethod.LessEqualGivenValue,ChangeEvent.START_MAP, ChangeOp.MERGE, opTime, null, null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil. OpTimeVerifyMethod.LessEqualGivenValue,ChangeEvent.START_MAP, ChangeOp.MERGE, opTime, "mapB", null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil. OpTimeVerifyMethod.LessEqualGivenValue,ChangeEvent.START_MAP, ChangeOp.MERGE, opTime, "mapC", null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil. OpTimeVerifyMethod.LessEqualGivenValue,ChangeEvent.START_ARRAY, ChangeOp.MERGE, opTime, "SimpleArray", null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    ndVal = rec.getValue("mapB.mapC.SimpleArray[0]");
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil. OpTimeVerifyMethod.LessEqualGivenValue,ChangeEvent.NODE, ChangeOp.SET, opTime, null, ndVal);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    ndVal = rec.getValue("mapB.mapC.SimpleArray[1]");
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil. OpTimeVerifyMethod.LessEqualGivenValue,ChangeEvent.NODE, ChangeOp.SET, opTime, null, ndVal);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    ndVal = rec.getValue("mapB.mapC.SimpleArray[2]");
    // The last element is the only one compared with LargerEqualGivenValue. rec must therefore
    // hold at least three array entries, or the expected value read here will not match the node.
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil. OpTimeVerifyMethod.LargerEqualGivenValue,ChangeEvent.NODE, ChangeOp.SET, opTime, null, ndVal);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil. OpTimeVerifyMethod.LessEqualGivenValue,ChangeEvent.END_ARRAY, ChangeOp.MERGE, opTime, "SimpleArray", null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil. OpTimeVerifyMethod.LessEqualGivenValue,ChangeEvent.END_MAP, ChangeOp.MERGE, opTime, "mapC", null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil. OpTimeVerifyMethod.LessEqualGivenValue,ChangeEvent.END_MAP, ChangeOp.MERGE, opTime, "mapB", null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue,ChangeEvent.END_MAP, ChangeOp.MERGE, opTime, null, null);
  }
}
