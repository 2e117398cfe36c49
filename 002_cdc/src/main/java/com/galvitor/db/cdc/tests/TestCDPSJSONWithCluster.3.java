package com.galvitor.db.cdc.tests;
import static com.galvitor.db.cdc.tests.TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue;

import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.ClusterTest;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.ojai.Value;
import org.ojai.store.cdc.ChangeDataReader;
import org.ojai.store.cdc.ChangeDataRecord;
import org.ojai.store.cdc.ChangeEvent;
import org.ojai.store.cdc.ChangeNode;
import org.ojai.store.cdc.ChangeOp;

@Category(ClusterTest.class)
public class TestCDPSJSONWithCluster extends BaseTest {
  /**
   * Walks the change-data reader of one record through every event of a full-document SET and
   * checks the exact sequence, so the order of steps here is the order the stream must have. Every
   * node is expected with ChangeOp.SET and the given opTime, compared with EqualGivenValue.
   */
  public static void verifyArrayWithAllTypesThroughReaderScf(ChangeDataRecord cdr, Document rec, long opTime) {
    ChangeDataReader reader = cdr.getReader();
    Value ndVal = null;
    // Each moveToNextNodeReader call advances exactly one event. Adding or dropping a single step
    // shifts every later assertion by one, and all of them fail.
    ChangeNode cd = TestCDPSUtil.moveToNextNodeReader(reader);
    // The opening START_MAP with a null field name is the document root. Its matching END_MAP is
    // the last check in the method.
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.START_MAP, ChangeOp.SET, opTime, null , null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    // Named containers report their field name on both START and END. Containers nested directly
    // in an array report null.
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.START_ARRAY, ChangeOp.SET, opTime, "ArrayInArray", null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.START_ARRAY , ChangeOp.SET, opTime, null,  null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    // Expected values are read from rec by path, so rec must be the same document whose write
    // produced cdr.
    ndVal = rec.getValue("ArrayInArray[0][0]");
    // Elements of ArrayInArray are matched with an empty field name, while elements under arrayF
    // and SimpleArray pass null. Keep each group as written when editing.
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.NODE , ChangeOp.SET, opTime, "", ndVal);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.END_ARRAY, ChangeOp.SET, opTime, null, null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.START_ARRAY , ChangeOp.SET, opTime, null, null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    ndVal = rec.getValue("ArrayInArray[1][0]");
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.NODE , ChangeOp.SET, opTime, "", ndVal);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    ndVal = rec.getValue("ArrayInArray[1][1]");
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.NODE , ChangeOp.SET, opTime, "", ndVal);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.END_ARRAY, ChangeOp.SET, opTime, null, null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.START_ARRAY , ChangeOp.SET, opTime, null, null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    ndVal = rec.getValue("ArrayInArray[2][0]");
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.NODE , ChangeOp.SET, opTime, "", ndVal);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    ndVal = rec.getValue("ArrayInArray[2][1]");
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.NODE , ChangeOp.SET, opTime, "", ndVal);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    ndVal = rec.getValue("ArrayInArray[2][2]");
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.NODE , ChangeOp.SET, opTime, "", ndVal);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.END_ARRAY, ChangeOp.SET, opTime, null, null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    // Closing the named top-level array repeats its name, "ArrayInArray".
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.END_ARRAY, ChangeOp.SET, opTime, "ArrayInArray", null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    // arrayF has four elements in this order: an array with one scalar, a map with two fields, an
    // array of two maps, and an array of three arrays.
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.START_ARRAY, ChangeOp.SET, opTime, "arrayF",  null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.START_ARRAY , ChangeOp.SET, opTime,  null,  null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    ndVal = rec.getValue("arrayF[0][0]");
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime,  null,  ndVal);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.END_ARRAY, ChangeOp.SET, opTime, null, null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    // A map inside an array has a null name on START_MAP and END_MAP. Its fields still carry their
    // own names.
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.START_MAP, ChangeOp.SET, opTime, null ,  null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    ndVal = rec.getValue("arrayF[1].L1MapF1");
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue ,ChangeEvent.NODE , ChangeOp.SET, opTime, "L1MapF1", ndVal);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    ndVal = rec.getValue("arrayF[1].L1MapF2");
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.NODE , ChangeOp.SET, opTime, "L1MapF2", ndVal);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.END_MAP, ChangeOp.SET, opTime, null, null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.START_ARRAY , ChangeOp.SET, opTime, null, null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.START_MAP, ChangeOp.SET, opTime,null,  null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    ndVal = rec.getValue("arrayF[2][0].L2MapF11");
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.NODE , ChangeOp.SET, opTime, "L2MapF11", ndVal);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.END_MAP, ChangeOp.SET, opTime, null, null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.START_MAP, ChangeOp.SET, opTime, null,  null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    ndVal = rec.getValue("arrayF[2][1].L2MapF21");
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.NODE,ChangeOp.SET, opTime, "L2MapF21", ndVal);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    ndVal = rec.getValue("arrayF[2][1].L2MapF22");
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.NODE , ChangeOp.SET, opTime, "L2MapF22", ndVal);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.END_MAP, ChangeOp.SET,opTime,  null, null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.END_ARRAY, ChangeOp.SET, opTime, null,  null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    // arrayF[3] holds three inner arrays of sizes 1, 1 and 2. That gives three
    // START_ARRAY/END_ARRAY pairs inside one outer pair.
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.START_ARRAY, ChangeOp.SET, opTime,  null,  null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.START_ARRAY, ChangeOp.SET,opTime,  null, null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    ndVal = rec.getValue("arrayF[3][0][0]");
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, null,ndVal);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.END_ARRAY, ChangeOp.SET, opTime,null, null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.START_ARRAY, ChangeOp.SET, opTime ,null,  null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    ndVal = rec.getValue("arrayF[3][1][0]");
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.NODE , ChangeOp.SET, opTime, null,  ndVal);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.END_ARRAY, ChangeOp.SET, opTime, null, null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.START_ARRAY, ChangeOp.SET, opTime, null, null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    ndVal = rec.getValue("arrayF[3][2][0]");
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.NODE ,ChangeOp.SET, opTime, null,  ndVal);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    ndVal = rec.getValue("arrayF[3][2][1]");
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, null, ndVal);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.END_ARRAY, ChangeOp.SET, opTime, null, null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    // The first END_ARRAY closes arrayF[3]. The next one, named "arrayF", closes the field itself.
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.END_ARRAY,ChangeOp.SET, opTime, null, null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.END_ARRAY, ChangeOp.SET, opTime,"arrayF", null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    // mapB contains mapC, which contains SimpleArray. The closing events come back in reverse
    // order: SimpleArray, then mapC, then mapB.
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue , ChangeEvent.START_MAP, ChangeOp.SET, opTime, "mapB", null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue ,ChangeEvent.START_MAP, ChangeOp.SET, opTime, "mapC", null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.START_ARRAY, ChangeOp.SET, opTime, "SimpleArray" , null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    ndVal = rec.getValue("mapB.mapC.SimpleArray[0]");
    // Only the three SimpleArray elements pass the extra trailing true to assertNodeEquals.
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, null,  ndVal, true);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    ndVal = rec.getValue("mapB.mapC.SimpleArray[1]");
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, null, ndVal, true);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    ndVal = rec.getValue("mapB.mapC.SimpleArray[2]");
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, null, ndVal, true);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.END_ARRAY, ChangeOp.SET, opTime, "SimpleArray", null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.END_MAP, ChangeOp.SET, opTime, "mapC", null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.END_MAP, ChangeOp.SET, opTime, "mapB", null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.START_MAP, ChangeOp.SET, opTime,  "mapD", null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    // MapInArray holds two maps. The first has only "name", and the second has "name" then
    // "score", so the field order inside each map is part of the expected stream.
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.START_ARRAY, ChangeOp.SET, opTime,  "MapInArray" , null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.START_MAP, ChangeOp.SET, opTime,  null, null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    ndVal = rec.getValue("mapD.MapInArray[0].name");
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "name", ndVal);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue , ChangeEvent.END_MAP, ChangeOp.SET, opTime, null,null );
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue , ChangeEvent.START_MAP, ChangeOp.SET, opTime,  null,null );
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    ndVal = rec.getValue("mapD.MapInArray[1].name");
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.NODE , ChangeOp.SET, opTime,  "name", ndVal);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    ndVal = rec.getValue("mapD.MapInArray[1].score");
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.NODE , ChangeOp.SET, opTime, "score", ndVal);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.END_MAP ,ChangeOp.SET, opTime,  null, null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.END_ARRAY, ChangeOp.SET,opTime, "MapInArray", null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.END_MAP, ChangeOp.SET, opTime, "mapD", null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    // Closes the root map opened at the first step.
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.END_MAP, ChangeOp.SET, opTime, null,null);
  }
}
