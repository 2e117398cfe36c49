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

/**
 * Helper verifiers that walk change data records read from a reader and check each node against
 * the expected operation, event type and op time for array-in-array fields.
 */
@Category(ClusterTest.class)
public class TestCDPSJSONWithCluster extends BaseTest {
    private enum PutMethod {
        InsertMap,
        ReplaceMap,
        InsertArray,
        ReplaceArray,
        InsertField,
        ReplaceField,
        DeleteField
    };

    /**
     * Walks a fixed sequence of 15 nodes: the map, the outer ArrayInArray, one DELETE node, then
     * two inner arrays of three SET elements each. Each moveToNextNodeReader call consumes one
     * node, so the assertions must stay in this exact order. Adding, dropping or reordering one
     * step shifts every later check onto the wrong node.
     */
    public static void verifyArrayInArrayFieldL4ThroughReader(
            ChangeDataRecord cdr, Document rec, long opTime,
            String putname, PutMethod pMethod) throws IOException
    {
        // Every node below is read from this one reader, in order.
        ChangeDataReader reader = cdr.getReader();
        ChangeNode cd;
        Value ndVal = null;
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        // The enclosing map must carry exactly opTime. Map boundaries are checked with no field
        // name and no value.
        TestCDPSUtil.assertNodeEquals(
                cd,
                TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue,
                ChangeEvent.START_MAP,
                ChangeOp.MERGE,
                opTime,
                null,
                null);

        // Only the outer array's start and end pass the field name ArrayInArray. Its start must be
        // stamped before opTime.
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(
                cd,
                TestCDPSUtil.OpTimeVerifyMethod.LessThanGivenValue,
                ChangeEvent.START_ARRAY,
                ChangeOp.MERGE,
                opTime,
                "ArrayInArray",
                null);

        // A DELETE node stamped after opTime is expected right after the outer array start, before
        // either inner array. It is checked with no name and no value.
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(
                cd,
                TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue,
                ChangeEvent.NODE,
                ChangeOp.DELETE,
                opTime,
                null,
                null);
        // first inner array
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        // The first inner array's start must equal opTime, even though two of its elements are
        // expected to be older.
        TestCDPSUtil.assertNodeEquals(
                cd,
                TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue,
                ChangeEvent.START_ARRAY,
                ChangeOp.MERGE,
                opTime,
                null,
                null);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        // Expected values are read from rec by path, so rec must hold ArrayInArray[0] and [1] with
        // three elements each. Elements [0][0] and [0][1] must be older than opTime.
        ndVal = rec.getValue("ArrayInArray[0][0]");
        TestCDPSUtil.assertNodeEquals(cd,
                TestCDPSUtil.OpTimeVerifyMethod.LessThanGivenValue,
                ChangeEvent.NODE,
                ChangeOp.SET,
                opTime,
                null,
                ndVal);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("ArrayInArray[0][1]");
        TestCDPSUtil.assertNodeEquals(cd,
                TestCDPSUtil.OpTimeVerifyMethod.LessThanGivenValue,
                ChangeEvent.NODE,
                ChangeOp.SET,
                opTime,
                null,
                ndVal);

        // Of the first inner array's elements, only the last one must be stamped exactly opTime.
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("ArrayInArray[0][2]");
        TestCDPSUtil.assertNodeEquals(cd,
                TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue,
                ChangeEvent.NODE,
                ChangeOp.SET,
                opTime,
                null,
                ndVal);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        // The first inner array closes at opTime, like its start.
        TestCDPSUtil.assertNodeEquals(
                cd,
                TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue,
                ChangeEvent.END_ARRAY,
                ChangeOp.MERGE,
                opTime,
                null,
                null);

        // second inner array
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        // The second inner array reverses the first one's pattern. Its start and end must be older
        // than opTime, while all three of its elements must equal it.
        TestCDPSUtil.assertNodeEquals(
                cd,
                TestCDPSUtil.OpTimeVerifyMethod.LessThanGivenValue,
                ChangeEvent.START_ARRAY,
                ChangeOp.MERGE,
                opTime,
                null,
                null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("ArrayInArray[1][0]");
        TestCDPSUtil.assertNodeEquals(cd,
                TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue,
                ChangeEvent.NODE,
                ChangeOp.SET,
                opTime,
                null,
                ndVal);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("ArrayInArray[1][1]");
        TestCDPSUtil.assertNodeEquals(cd,
                TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue,
                ChangeEvent.NODE,
                ChangeOp.SET,
                opTime,
                null,
                ndVal);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("ArrayInArray[1][2]");
        TestCDPSUtil.assertNodeEquals(cd,
                TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue,
                ChangeEvent.NODE,
                ChangeOp.SET,
                opTime,
                null,
                ndVal);

        // The second inner array closes older than opTime, like its start.
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(
                cd,
                TestCDPSUtil.OpTimeVerifyMethod.LessThanGivenValue,
                ChangeEvent.END_ARRAY,
                ChangeOp.MERGE,
                opTime,
                null,
                null);

        // end outer array
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        // The outer array end repeats the field name and the older-than-opTime check of its start.
        TestCDPSUtil.assertNodeEquals(
                cd,
                TestCDPSUtil.OpTimeVerifyMethod.LessThanGivenValue,
                ChangeEvent.END_ARRAY,
                ChangeOp.MERGE,
                opTime,
                "ArrayInArray",
                null);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        // The map closes at exactly opTime, mirroring its start.
        TestCDPSUtil.assertNodeEquals(
                cd,
                TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue,
                ChangeEvent.END_MAP,
                ChangeOp.MERGE,
                opTime,
                null,
                null);

    } /* verifyArrayInArrayFieldL4ThroughReader */


    /**
     * Walks 14 nodes: the map, the outer ArrayInArray, a three-element first inner array, and a
     * second inner array. The second inner array holds SET, DELETE, SET. The order of the steps is
     * fixed, because each step consumes one node.
     */
    public static void verifyArrayInArrayFieldL5ThroughReader(
            ChangeDataRecord cdr, Document rec, long opTime,
            String putname, PutMethod pMethod) throws IOException
    {
        ChangeDataReader reader = cdr.getReader();
        ChangeNode cd;
        Value ndVal = null;
        // This verifier uses LessEqualGivenValue for every node except the DELETE. Any node
        // stamped at or before opTime passes, so it is looser than the L4 checks.
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(
                cd,
                TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue,
                ChangeEvent.START_MAP,
                ChangeOp.MERGE,
                opTime,
                null,
                null);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(
                cd,
                TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue,
                ChangeEvent.START_ARRAY,
                ChangeOp.MERGE,
                opTime,
                "ArrayInArray",
                null);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        // No DELETE node follows the outer array start here, unlike L4. The first inner array
        // starts immediately.
        TestCDPSUtil.assertNodeEquals(
                cd,
                TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue,
                ChangeEvent.START_ARRAY,
                ChangeOp.MERGE,
                opTime,
                null,
                null);
        // first inner array
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("ArrayInArray[0][0]");
        TestCDPSUtil.assertNodeEquals(cd,
                TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue,
                ChangeEvent.NODE,
                ChangeOp.SET,
                opTime,
                null,
                ndVal);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("ArrayInArray[0][1]");
        TestCDPSUtil.assertNodeEquals(cd,
                TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue,
                ChangeEvent.NODE,
                ChangeOp.SET,
                opTime,
                null,
                ndVal);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("ArrayInArray[0][2]");
        TestCDPSUtil.assertNodeEquals(cd,
                TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue,
                ChangeEvent.NODE,
                ChangeOp.SET,
                opTime,
                null,
                ndVal);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(
                cd,
                TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue,
                ChangeEvent.END_ARRAY,
                ChangeOp.MERGE,
                opTime,
                null,
                null);

        // second inner array
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(
                cd,
                TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue,
                ChangeEvent.START_ARRAY,
                ChangeOp.MERGE,
                opTime,
                null,
                null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("ArrayInArray[1][0]");
        TestCDPSUtil.assertNodeEquals(cd,
                TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue,
                ChangeEvent.NODE,
                ChangeOp.SET,
                opTime,
                null,
                ndVal);

        // A DELETE node stamped after opTime sits between the second inner array's two SET nodes.
        // Like other DELETE nodes, it is checked with no value.
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd,
                TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue,
                ChangeEvent.NODE,
                ChangeOp.DELETE,
                opTime,
                null,
                null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        // The SET after the DELETE is compared with rec's ArrayInArray[1][1], not [1][2]. The
        // DELETE node consumes a reader step but no index in rec. Only two elements of rec's
        // second inner array are read here.
        ndVal = rec.getValue("ArrayInArray[1][1]");
        TestCDPSUtil.assertNodeEquals(cd,
                TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue,
                ChangeEvent.NODE,
                ChangeOp.SET,
                opTime,
                null,
                ndVal);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(
                cd,
                TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue,
                ChangeEvent.END_ARRAY,
                ChangeOp.MERGE,
                opTime,
                null,
                null);


        // end outer array
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(
                cd,
                TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue,
                ChangeEvent.END_ARRAY,
                ChangeOp.MERGE,
                opTime,
                "ArrayInArray",
                null);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(
                cd,
                TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue,
                ChangeEvent.END_MAP,
                ChangeOp.MERGE,
                opTime,
                null,
                null);
    } /* verifyArrayInArrayFieldL5ThroughReader */

    /**
     * Walks 14 nodes, like L5, but the DELETE node comes after both SET nodes of the second inner
     * array, just before that array closes.
     */
    public static void verifyArrayInArrayFieldL6ThroughReader(
            ChangeDataRecord cdr, Document rec, long opTime,
            String putname, PutMethod pMethod) throws IOException
    {
        ChangeDataReader reader = cdr.getReader();
        ChangeNode cd;
        Value ndVal = null;
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(
                cd,
                TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue,
                ChangeEvent.START_MAP,
                ChangeOp.MERGE,
                opTime,
                null,
                null);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(
                cd,
                TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue,
                ChangeEvent.START_ARRAY,
                ChangeOp.MERGE,
                opTime,
                "ArrayInArray",
                null);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(
                cd,
                TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue,
                ChangeEvent.START_ARRAY,
                ChangeOp.MERGE,
                opTime,
                null,
                null);
        // first inner array
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("ArrayInArray[0][0]");
        TestCDPSUtil.assertNodeEquals(cd,
                TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue,
                ChangeEvent.NODE,
                ChangeOp.SET,
                opTime,
                null,
                ndVal);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("ArrayInArray[0][1]");
        TestCDPSUtil.assertNodeEquals(cd,
                TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue,
                ChangeEvent.NODE,
                ChangeOp.SET,
                opTime,
                null,
                ndVal);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("ArrayInArray[0][2]");
        TestCDPSUtil.assertNodeEquals(cd,
                TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue,
                ChangeEvent.NODE,
                ChangeOp.SET,
                opTime,
                null,
                ndVal);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(
                cd,
                TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue,
                ChangeEvent.END_ARRAY,
                ChangeOp.MERGE,
                opTime,
                null,
                null);

        // second inner array
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(
                cd,
                TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue,
                ChangeEvent.START_ARRAY,
                ChangeOp.MERGE,
                opTime,
                null,
                null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("ArrayInArray[1][0]");
        TestCDPSUtil.assertNodeEquals(cd,
                TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue,
                ChangeEvent.NODE,
                ChangeOp.SET,
                opTime,
                null,
                ndVal);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        // The second inner array's SET nodes map to rec indexes 0 and 1 with no gap, because the
        // DELETE node follows them.
        ndVal = rec.getValue("ArrayInArray[1][1]");
        TestCDPSUtil.assertNodeEquals(cd,
                TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue,
                ChangeEvent.NODE,
                ChangeOp.SET,
                opTime,
                null,
                ndVal);

        // The DELETE node is the last child before the second inner array ends. Its op time must
        // be later than opTime, while every other node must be at or before it.
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd,
                TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue,
                ChangeEvent.NODE,
                ChangeOp.DELETE,
                opTime,
                null,
                null);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(
                cd,
                TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue,
                ChangeEvent.END_ARRAY,
                ChangeOp.MERGE,
                opTime,
                null,
                null);


        // end outer array
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(
                cd,
                TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue,
                ChangeEvent.END_ARRAY,
                ChangeOp.MERGE,
                opTime,
                "ArrayInArray",
                null);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(
                cd,
                TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue,
                ChangeEvent.END_MAP,
                ChangeOp.MERGE,
                opTime,
                null,
                null);
    }

    /**
     * Walks 14 nodes with no DELETE node: two inner arrays of three SET elements each, all stamped
     * at or before opTime. It differs from the other verifiers in the operation expected on the
     * second inner array's boundaries.
     */
    public static void verifyArrayInArrayFieldL7ThroughReader(
            ChangeDataRecord cdr, Document rec, long opTime,
            String putname, PutMethod pMethod) throws IOException
    {
        ChangeDataReader reader = cdr.getReader();
        ChangeNode cd;
        Value ndVal = null;
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(
                cd,
                TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue,
                ChangeEvent.START_MAP,
                ChangeOp.MERGE,
                opTime,
                null,
                null);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(
                cd,
                TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue,
                ChangeEvent.START_ARRAY,
                ChangeOp.MERGE,
                opTime,
                "ArrayInArray",
                null);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(
                cd,
                TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue,
                ChangeEvent.START_ARRAY,
                ChangeOp.MERGE,
                opTime,
                null,
                null);
        // first inner array
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("ArrayInArray[0][0]");
        TestCDPSUtil.assertNodeEquals(cd,
                TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue,
                ChangeEvent.NODE,
                ChangeOp.SET,
                opTime,
                null,
                ndVal);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("ArrayInArray[0][1]");
        TestCDPSUtil.assertNodeEquals(cd,
                TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue,
                ChangeEvent.NODE,
                ChangeOp.SET,
                opTime,
                null,
                ndVal);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("ArrayInArray[0][2]");
        TestCDPSUtil.assertNodeEquals(cd,
                TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue,
                ChangeEvent.NODE,
                ChangeOp.SET,
                opTime,
                null,
                ndVal);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(
                cd,
                TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue,
                ChangeEvent.END_ARRAY,
                ChangeOp.MERGE,
                opTime,
                null,
                null);

        // second inner array
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        // This is the only array boundary in these verifiers expected with ChangeOp.SET. The first
        // inner array, the outer array and the map all use MERGE.
        TestCDPSUtil.assertNodeEquals(
                cd,
                TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue,
                ChangeEvent.START_ARRAY,
                ChangeOp.SET,
                opTime,
                null,
                null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("ArrayInArray[1][0]");
        TestCDPSUtil.assertNodeEquals(cd,
                TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue,
                ChangeEvent.NODE,
                ChangeOp.SET,
                opTime,
                null,
                ndVal);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("ArrayInArray[1][1]");
        TestCDPSUtil.assertNodeEquals(cd,
                TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue,
                ChangeEvent.NODE,
                ChangeOp.SET,
                opTime,
                null,
                ndVal);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        // All three elements of the second inner array are read from rec here, so rec's
        // ArrayInArray[1] must have at least three entries.
        ndVal = rec.getValue("ArrayInArray[1][2]");
        TestCDPSUtil.assertNodeEquals(cd,
                TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue,
                ChangeEvent.NODE,
                ChangeOp.SET,
                opTime,
                null,
                ndVal);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        // The second inner array's end also uses SET, matching its start. The outer array end and
        // the map end below go back to MERGE.
        TestCDPSUtil.assertNodeEquals(cd,
                TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue,
                ChangeEvent.END_ARRAY,
                ChangeOp.SET,
                opTime,
                null,
                null);


        // end outer array
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(
                cd,
                TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue,
                ChangeEvent.END_ARRAY,
                ChangeOp.MERGE,
                opTime,
                "ArrayInArray",
                null);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(
                cd,
                TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue,
                ChangeEvent.END_MAP,
                ChangeOp.MERGE,
                opTime,
                null,
                null);
    } /* verifyArrayInArrayFieldL7ThroughReader */
}
