package com.galvitor.db.cdc.tests;

import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.ClusterTest;

import java.io.IOException;
import org.junit.Assert;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.ojai.Value;
import org.ojai.store.cdc.ChangeDataReader;
import org.ojai.store.cdc.ChangeDataRecord;
import org.ojai.store.cdc.ChangeEvent;
import org.ojai.store.cdc.ChangeNode;
import org.ojai.store.cdc.ChangeOp;

/**
 * Checks change-data records for JSON documents by walking each record's reader node by node.
 * Every node's event, operation, op time, field name and value must match the expected tree, in
 * emit order.
 */
@Category(ClusterTest.class)
public class TestCDPSJSONWithCluster extends BaseTest {

    /**
     * Kinds of put the verifiers can be told about through their pMethod argument.
     */
    private enum PutMethod {
        InsertMap,
        ReplaceMap,
        InsertArray,
        ReplaceArray,
        InsertField,
        ReplaceField,
        DeleteField
    }

    /**
     * Expects a record that sets an array of exactly three elements at the dotted path putname.
     * Each enclosing map is merged around it. Values are compared with those stored in rec, and
     * every node must carry exactly opTime.
     */
    public static void verifySimpleArrayThroughReader(ChangeDataRecord cdr, Document rec, long opTime, String putname, PutMethod pMethod)
            throws IOException {
        // split takes a regex, so the dot is escaped; an unescaped "." would match every
        // character. For example, "a.b.c" gives three levels: two parent maps and the array field
        // "c".
        String[] fieldnames = putname.split("\\.");
        ChangeDataReader reader = cdr.getReader();
        ChangeNode cd = null;
        Value ndVal = null;
        // Each call advances the reader by one node, so the assertions below must follow the order
        // the record emits nodes. Reordering or skipping a step shifts every later comparison.
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_MAP,
                ChangeOp.MERGE, opTime, null, null);
        String fieldname = null;
        int levelcount = fieldnames.length;
        Assert.assertEquals(true, levelcount >= 1);
        int idx = 0;
        String fname;
        // Opens one map per parent level, outermost first. With a single-segment putname this loop
        // does nothing and the array sits directly in the root map.
        for (idx = 0; idx < levelcount - 1; idx++) {
            fieldname = fieldnames[idx];
            cd = TestCDPSUtil.moveToNextNodeReader(reader);
            TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_MAP,
                    ChangeOp.MERGE, opTime, fieldname, null);
        }
        // The array itself is replaced as a whole (SET), unlike its parent maps, which are merged.
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        fname = fieldnames[levelcount - 1];
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_ARRAY,
                ChangeOp.SET, opTime, fname, null);
        // Array elements are reported with the array's own field name, not an index. Exactly three
        // are expected; a fourth element would fail the END_ARRAY check below.
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue(putname + "[0]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET,
                opTime, fname, ndVal);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue(putname + "[1]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET,
                opTime, fname, ndVal);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue(putname + "[2]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET,
                opTime, fname, ndVal);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_ARRAY,
                ChangeOp.SET, opTime, fname, null);
        // Closes the parent maps innermost first, the reverse of the opening loop. For "a.b.c"
        // that is "b", then "a".
        for (idx = levelcount - 2; idx >= 0; idx--) {
            fieldname = fieldnames[idx];
            cd = TestCDPSUtil.moveToNextNodeReader(reader);
            TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_MAP, ChangeOp.MERGE,
                    opTime, fieldname, null);
        }
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_MAP, ChangeOp.MERGE,
                opTime, null, null);
    }

    /**
     * Expects a merge into the top-level array "ArrayInArray" in which the element at putname was
     * set at opTime. The nested arrays at indexes 1 and 2 only have their values stamped with
     * opTime. Their open and close markers must carry an earlier op time.
     */
    public static void verifyArrayInArrayFieldL1ThroughReader(ChangeDataRecord cdr, Document rec, long opTime, String putname, PutMethod pMethod)
            throws IOException {
        ChangeDataReader reader = cdr.getReader();
        ChangeNode cd = null;
        Value ndVal = null;
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_MAP,
                ChangeOp.MERGE, opTime, null, null);
        // The outer array is merged, not replaced, so untouched elements keep their own op times.
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_ARRAY,
                ChangeOp.MERGE, opTime, "ArrayInArray", null);
        // Elements inside an array carry no field name, hence the null name here and below.
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue(putname);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET,
                opTime, null, ndVal);
        // LessThanGivenValue: this nested array's container was written before opTime, even though
        // its values are checked for equality with opTime.
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessThanGivenValue, ChangeEvent.START_ARRAY,
                ChangeOp.MERGE, opTime, null, null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("ArrayInArray[1][0]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET,
                opTime, null, ndVal);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("ArrayInArray[1][1]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET,
                opTime, null, ndVal);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessThanGivenValue, ChangeEvent.END_ARRAY,
                ChangeOp.MERGE, opTime, null, null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessThanGivenValue, ChangeEvent.START_ARRAY,
                ChangeOp.MERGE, opTime, null, null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("ArrayInArray[2][0]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET,
                opTime, null, ndVal);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("ArrayInArray[2][1]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET,
                opTime, null, ndVal);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("ArrayInArray[2][2]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET,
                opTime, null, ndVal);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessThanGivenValue, ChangeEvent.END_ARRAY,
                ChangeOp.MERGE, opTime, null, null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        // Only the outer array's closing marker repeats its field name; the nested arrays' markers
        // use null.
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_ARRAY, ChangeOp.MERGE,
                opTime, "ArrayInArray", null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_MAP, ChangeOp.MERGE,
                opTime, null, null);
    }

    /**
     * Same layout as the L1 check, but element 0 and the first value of nested array 1 must be
     * older than opTime. Nested array 1 itself and its second value carry opTime, so that array
     * must be the part changed by this operation. putname is not consulted; every path is fixed.
     */
    public static void verifyArrayInArrayFieldL2ThroughReader(ChangeDataRecord cdr, Document rec, long opTime, String putname, PutMethod pMethod)
            throws IOException {
        ChangeDataReader reader = cdr.getReader();
        ChangeNode cd = null;
        Value ndVal = null;
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_MAP,
                ChangeOp.MERGE, opTime, null, null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_ARRAY,
                ChangeOp.MERGE, opTime, "ArrayInArray", null);
        // Strictly earlier than opTime: this element was not touched by the operation being
        // verified.
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("ArrayInArray[0]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessThanGivenValue, ChangeEvent.NODE,
                ChangeOp.SET, opTime, null, ndVal);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        // Equal, unlike the markers of array 2 below, because this nested array was rewritten at
        // opTime.
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_ARRAY,
                ChangeOp.MERGE, opTime, null, null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("ArrayInArray[1][0]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessThanGivenValue, ChangeEvent.NODE,
                ChangeOp.SET, opTime, null, ndVal);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("ArrayInArray[1][1]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE,
                ChangeOp.SET, opTime, null, ndVal);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_ARRAY,
                ChangeOp.MERGE, opTime, null, null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessThanGivenValue, ChangeEvent.START_ARRAY,
                ChangeOp.MERGE, opTime, null, null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("ArrayInArray[2][0]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE,
                ChangeOp.SET, opTime, null, ndVal);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("ArrayInArray[2][1]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE,
                ChangeOp.SET, opTime, null, ndVal);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("ArrayInArray[2][2]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE,
                ChangeOp.SET, opTime, null, ndVal);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessThanGivenValue, ChangeEvent.END_ARRAY,
                ChangeOp.MERGE, opTime, null, null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_ARRAY, ChangeOp.MERGE,
                opTime, "ArrayInArray", null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_MAP, ChangeOp.MERGE,
                opTime, null, null);
    }

    /**
     * Like the L2 check, but nested array 1 now holds three values. The first two must predate
     * opTime and only the third carries it. The appended value is the change, while its array's
     * markers are stamped with opTime.
     */
    public static void verifyArrayInArrayFieldL3ThroughReader(ChangeDataRecord cdr, Document rec, long opTime, String putname, PutMethod pMethod)
            throws IOException {
        ChangeDataReader reader = cdr.getReader();
        ChangeNode cd = null;
        Value ndVal = null;
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_MAP,
                ChangeOp.MERGE, opTime, null, null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_ARRAY,
                ChangeOp.MERGE, opTime, "ArrayInArray", null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("ArrayInArray[0]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessThanGivenValue, ChangeEvent.NODE,
                ChangeOp.SET, opTime, null, ndVal);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_ARRAY,
                ChangeOp.MERGE, opTime, null, null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("ArrayInArray[1][0]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessThanGivenValue, ChangeEvent.NODE,
                ChangeOp.SET, opTime, null, ndVal);
        // Both existing values of nested array 1 keep their older op times.
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("ArrayInArray[1][1]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessThanGivenValue, ChangeEvent.NODE,
                ChangeOp.SET, opTime, null, ndVal);
        // The third value is the only one in this array written at opTime.
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("ArrayInArray[1][2]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE,
                ChangeOp.SET, opTime, null, ndVal);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_ARRAY,
                ChangeOp.MERGE, opTime, null, null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        // Array 2 is unchanged as a container, so its markers stay older than opTime while its
        // values still compare equal to it.
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessThanGivenValue, ChangeEvent.START_ARRAY,
                ChangeOp.MERGE, opTime, null, null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("ArrayInArray[2][0]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE,
                ChangeOp.SET, opTime, null, ndVal);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("ArrayInArray[2][1]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE,
                ChangeOp.SET, opTime, null, ndVal);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("ArrayInArray[2][2]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE,
                ChangeOp.SET, opTime, null, ndVal);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessThanGivenValue, ChangeEvent.END_ARRAY,
                ChangeOp.MERGE, opTime, null, null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_ARRAY, ChangeOp.MERGE,
                opTime, "ArrayInArray", null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_MAP, ChangeOp.MERGE,
                opTime, null, null);
    }
}
