package com.galvitor.db.cdc.tests;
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

/**
 * The ClusterTest category groups this class with tests that run against a cluster, so
 * category-filtered runs include or skip it together.
 */
@Category(ClusterTest.class)
public class TestCDPSJSONWithCluster extends BaseTest {

    /**
     * Walks every change node of one record in depth-first document order and checks each node's
     * event, op, time, field name and value. Each step calls moveToNextNodeReader exactly once, so
     * adding, removing or reordering one pair shifts every later expectation. The full walk is 66
     * nodes: 2 for the root map, 14 for ArrayInArray, 30 for arrayF, 11 for mapD and 9 for mapB.
     */
    public static void verifyArrayWithAllTypesThroughReaderMcf(ChangeDataRecord cdr, Document rec, long opTime){
        ChangeDataReader reader = cdr.getReader();

        /**************** Start of ArrayWithAllTypes map ****************/
        ChangeNode cd;
        // Holds the expected value for one leaf at a time; container events pass null as the
        // expected value instead.
        Value ndVal = null;
        /** Expected document shape:
          * "ArrayInArray":[[..],[..,..],[..,..,..]],
          * "arrayF":[[..],{"L1MapF1":..,"L1MapF2":..},[{"L2MapF11":..},{"L2MapF21":..,"L2MapF22":..}],[[..],[..],[..,..]]],
          * "mapD":{"MapInArray":[{"name":..},{"name":..,"score":..}]},
          * "mapB":{"mapC":{"SimpleArray":[..,..,..]}}
          */
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        // Every node here is expected with ChangeOp.SET and exactly the given opTime, so a record
        // whose nodes carry another op or a differing time fails at the first such node.
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_MAP, ChangeOp.SET, opTime, null, null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        // ArrayInArray holds three inner arrays of 1, 2 and 3 values, giving its own START and
        // END, 3 inner START/END pairs and 6 values: 14 nodes.
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_ARRAY, ChangeOp.SET, opTime, "ArrayInArray", null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_ARRAY, ChangeOp.SET, opTime, null, null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        // Expected values are looked up in rec by path, so each path's indexes must match the
        // node's position in the walk; "ArrayInArray[2][1]" is the second value of the third inner
        // array.
        ndVal = rec.getValue("ArrayInArray[0][0]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "", ndVal);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_ARRAY, ChangeOp.SET, opTime, null, null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_ARRAY, ChangeOp.SET, opTime, null, null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("ArrayInArray[1][0]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "", ndVal);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("ArrayInArray[1][1]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "", ndVal);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_ARRAY, ChangeOp.SET, opTime, null, null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_ARRAY, ChangeOp.SET, opTime, null, null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("ArrayInArray[2][0]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "", ndVal);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("ArrayInArray[2][1]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "", ndVal);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("ArrayInArray[2][2]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "", ndVal);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_ARRAY, ChangeOp.SET, opTime, null, null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        // Named containers report their field name on both START and END, while containers that
        // are array elements are expected with a null name on both.
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_ARRAY, ChangeOp.SET, opTime, "ArrayInArray", null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        // arrayF mixes element kinds: [0] an array of one value (3 nodes), [1] a map of two fields
        // (4), [2] an array of two maps (9), [3] an array of three arrays (12), plus its own START
        // and END: 30 nodes.
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_ARRAY, ChangeOp.SET, opTime, "arrayF", null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        //Adding Array within Array:
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_ARRAY, ChangeOp.SET, opTime, null, null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("arrayF[0][0]");
        // Leaves of arrayF's nested arrays are expected with a null field name, while the
        // ArrayInArray leaves above are expected with the empty string.
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, null, ndVal);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_ARRAY, ChangeOp.SET, opTime, null, null);
        //Adding Map (L1Map) within Array (arrayF): L1Map{L1MapF1,L1MapF2}
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_MAP, ChangeOp.SET, opTime, null, null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("arrayF[1].L1MapF1");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "L1MapF1", ndVal);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("arrayF[1].L1MapF2");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "L1MapF2", ndVal);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_MAP, ChangeOp.SET, opTime, null, null);
        //Adding Array(arr0) within Array (arrayF)
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_ARRAY, ChangeOp.SET, opTime, null, null);
        //Adding Map(L2Map) within Array (arr0)
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_MAP, ChangeOp.SET, opTime, null, null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        // This path reaches the only field of the first map inside the third element of arrayF.
        ndVal = rec.getValue("arrayF[2][0].L2MapF11");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "L2MapF11", ndVal);
        cd = TestCDPSUtil.moveToNextNodeReader(reader); //END_MAP temp object of L2Map
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_MAP, ChangeOp.SET, opTime, null, null);
        //Adding Map(L2Map) within Array (arr0)
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_MAP, ChangeOp.SET, opTime, null, null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("arrayF[2][1].L2MapF21");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "L2MapF21", ndVal);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("arrayF[2][1].L2MapF22");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "L2MapF22", ndVal);
        cd = TestCDPSUtil.moveToNextNodeReader(reader); //END_MAP temp object of L2Map
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_MAP, ChangeOp.SET, opTime, null, null);
        //End Array (arr0)
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_ARRAY, ChangeOp.SET, opTime, null, null);
        //Adding Array(arr1) within Array (arrayF)
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_ARRAY, ChangeOp.SET, opTime, null, null);
        //Adding Array(arr2) within Array (arr1)
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_ARRAY, ChangeOp.SET, opTime, null, null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("arrayF[3][0][0]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, null, ndVal);
        //End Array(arr2) within Array (arr1)
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_ARRAY, ChangeOp.SET, opTime, null, null);
        //Adding Array(arr3) within Array (arr1)
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_ARRAY, ChangeOp.SET, opTime, null, null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("arrayF[3][1][0]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, null, ndVal);
        //End Array(arr3) within Array (arr1)
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_ARRAY, ChangeOp.SET, opTime, null, null);
        //Adding Array(arr4) within Array (arr1)
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_ARRAY, ChangeOp.SET, opTime, null, null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("arrayF[3][2][0]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, null, ndVal);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("arrayF[3][2][1]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, null, ndVal);
        //End Array(arr4) within Array (arr1)
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_ARRAY, ChangeOp.SET, opTime, null, null);
        //END Array (arr1)
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_ARRAY, ChangeOp.SET, opTime, null, null);
        //END OF Array (arrayF)
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_ARRAY, ChangeOp.SET, opTime, "arrayF", null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        //Start map (mapD)
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_MAP, ChangeOp.SET, opTime, "mapD", null);
        //Array(MapInArray) within Map (mapD)
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        // MapInArray is a field of mapD, so it is checked with its name here, while the maps that
        // are its elements below are unnamed.
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_ARRAY, ChangeOp.SET, opTime, "MapInArray", null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_MAP, ChangeOp.SET, opTime, null, null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        // Fields of a map inside an array are checked by their own name; the array index appears
        // only in the lookup path.
        ndVal = rec.getValue("mapD.MapInArray[0].name");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "name", ndVal);
        cd = TestCDPSUtil.moveToNextNodeReader(reader); //END_MAP temp object within MapInArray
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_MAP, ChangeOp.SET, opTime, null, null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader); //START Another temp object within MapInArray
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_MAP, ChangeOp.SET, opTime, null, null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader); //temp object with 2 fields
        ndVal = rec.getValue("mapD.MapInArray[1].name");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "name", ndVal);
        cd = TestCDPSUtil.moveToNextNodeReader(reader); //temp object with 2 fields
        ndVal = rec.getValue("mapD.MapInArray[1].score");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "score", ndVal);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);//END of temp object with 2 fields
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_MAP, ChangeOp.SET, opTime, null, null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader); //END of Array: MapInArray
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_ARRAY, ChangeOp.SET, opTime, "MapInArray", null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_MAP, ChangeOp.SET, opTime, "mapD", null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        // mapB nests mapC, which holds SimpleArray of three values: 9 nodes from START mapB to END
        // mapB.
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_MAP, ChangeOp.SET, opTime, "mapB", null);
        //Start Map(mapC) within Map(mapB)
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_MAP, ChangeOp.SET, opTime, "mapC", null);
        //Array (SimpleArray) within Map(mapC) within Map(mapB)
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_ARRAY, ChangeOp.SET, opTime, "SimpleArray", null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("mapB.mapC.SimpleArray[0]");
        // Only the three SimpleArray values pass the trailing true flag to assertNodeEquals.
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, null, ndVal, true);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("mapB.mapC.SimpleArray[1]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, null, ndVal, true);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("mapB.mapC.SimpleArray[2]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, null, ndVal, true);
        cd = TestCDPSUtil.moveToNextNodeReader(reader); //END_ARRAY: SimpleArray within Map(mapC) within Map(mapB)
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_ARRAY, ChangeOp.SET, opTime, "SimpleArray", null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader); //END_MAP(mapC) within Map(mapB)
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_MAP, ChangeOp.SET, opTime, "mapC", null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader); //END_MAP(mapB)
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_MAP, ChangeOp.SET, opTime, "mapB", null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader); //END_MAP
        // The root map closes with a null field name, matching the START_MAP at the top of the
        // walk.
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_MAP, ChangeOp.SET, opTime, null, null);
        /**************** End of ArrayWithAllTypes map ****************/
    }

}
