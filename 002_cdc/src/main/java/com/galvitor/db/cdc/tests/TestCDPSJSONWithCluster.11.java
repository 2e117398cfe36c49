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
 * Tagged with ClusterTest so JUnit category filters can include or exclude this class as a group.
 */
@Category(ClusterTest.class)
public class TestCDPSJSONWithCluster extends BaseTest{

    /**
     * Kinds of put a caller names when it hands a record to one of the verifiers below.
     */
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
     * Walks one change record for a write into mapB.mapC.SimpleArray. It expects exactly this node
     * sequence: root map, mapB, mapC, the array with three elements, then the closing nodes in
     * reverse. Each moveToNextNodeReader call advances the shared reader, so adding, dropping or
     * reordering a step shifts every later comparison.
     */
    public static void verifyArrayInArrayFieldM6ThroughReader(ChangeDataRecord cdr, Document rec, long opTime,
                                    String putname, PutMethod pMethod) throws IOException {
        ChangeDataReader reader = cdr.getReader();

        Value ndVal = null;
        // The first node is always the unnamed root map. Every walk in this class opens and closes
        // with it.
        ChangeNode cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue, ChangeEvent.START_MAP, ChangeOp.MERGE, opTime, null, null);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue, ChangeEvent.START_MAP, ChangeOp.MERGE, opTime, "mapB", null);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue, ChangeEvent.START_MAP, ChangeOp.MERGE, opTime, "mapC", null);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue, ChangeEvent.START_ARRAY, ChangeOp.MERGE, opTime, "SimpleArray", null);

        // Array elements carry a null field name, and their expected value is read from rec by
        // index.
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("mapB.mapC.SimpleArray[0]");
        // Element 0 is the only element checked with LargerEqualGivenValue. Elements 1 and 2 use
        // LessEqualGivenValue, so this case treats the first element differently from its
        // siblings.
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LargerEqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, null, ndVal);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("mapB.mapC.SimpleArray[1]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, null, ndVal);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("mapB.mapC.SimpleArray[2]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, null, ndVal);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue, ChangeEvent.END_ARRAY, ChangeOp.MERGE, opTime, "SimpleArray", null);

        // The END_MAP nodes for mapC and mapB use EqualGivenValue, although their START_MAP nodes
        // use LessEqualGivenValue. Start and end of the same map are therefore checked with
        // different time rules.
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_MAP, ChangeOp.MERGE, opTime, "mapC", null);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_MAP, ChangeOp.MERGE, opTime, "mapB", null);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue, ChangeEvent.END_MAP, ChangeOp.MERGE, opTime, null, null);
    }

    /**
     * Same shape one level shallower: mapE.NewArray with a single element, checked with
     * LargerEqualGivenValue. Unlike N2 to N5, the mapE END_MAP here uses LessEqualGivenValue.
     */
    public static void verifyArrayInArrayFieldN1ThroughReader(ChangeDataRecord cdr, Document rec, long opTime,
                                                          String putname, PutMethod pMethod) throws IOException {
        ChangeDataReader reader = cdr.getReader();

        Value ndVal = null;
        ChangeNode cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue, ChangeEvent.START_MAP, ChangeOp.MERGE, opTime, null, null);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue, ChangeEvent.START_MAP, ChangeOp.MERGE, opTime, "mapE", null);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue, ChangeEvent.START_ARRAY, ChangeOp.MERGE, opTime, "NewArray", null);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("mapE.NewArray[0]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LargerEqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, null, ndVal);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue, ChangeEvent.END_ARRAY, ChangeOp.MERGE, opTime, "NewArray", null);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue, ChangeEvent.END_MAP, ChangeOp.MERGE, opTime, "mapE", null);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue, ChangeEvent.END_MAP, ChangeOp.MERGE, opTime, null, null);

    }

    /**
     * mapE.NewArray with two elements. Element 1, the last one, is the element checked with
     * LargerEqualGivenValue.
     */
    public static void verifyArrayInArrayFieldN2ThroughReader(ChangeDataRecord cdr, Document rec, long opTime,
                                                          String putname, PutMethod pMethod) throws IOException {
        ChangeDataReader reader = cdr.getReader();

        Value ndVal = null;
        ChangeNode cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue, ChangeEvent.START_MAP, ChangeOp.MERGE, opTime, null, null);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue, ChangeEvent.START_MAP, ChangeOp.MERGE, opTime, "mapE", null);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue, ChangeEvent.START_ARRAY, ChangeOp.MERGE, opTime, "NewArray", null);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("mapE.NewArray[0]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, null, ndVal);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("mapE.NewArray[1]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LargerEqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, null, ndVal);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue, ChangeEvent.END_ARRAY, ChangeOp.MERGE, opTime, "NewArray", null);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_MAP, ChangeOp.MERGE, opTime, "mapE", null);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue, ChangeEvent.END_MAP, ChangeOp.MERGE, opTime, null, null);

    }

    /**
     * mapE.NewArray with three elements. Element 2, the last one, is the element checked with
     * LargerEqualGivenValue.
     */
    public static void verifyArrayInArrayFieldN3ThroughReader(ChangeDataRecord cdr, Document rec, long opTime,
                                                          String putname, PutMethod pMethod) throws IOException {
        ChangeDataReader reader = cdr.getReader();

        Value ndVal = null;
        ChangeNode cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue, ChangeEvent.START_MAP, ChangeOp.MERGE, opTime, null, null);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue, ChangeEvent.START_MAP, ChangeOp.MERGE, opTime, "mapE", null);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue, ChangeEvent.START_ARRAY, ChangeOp.MERGE, opTime, "NewArray", null);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("mapE.NewArray[0]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, null, ndVal);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("mapE.NewArray[1]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, null, ndVal);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("mapE.NewArray[2]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LargerEqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, null, ndVal);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue, ChangeEvent.END_ARRAY, ChangeOp.MERGE, opTime, "NewArray", null);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_MAP, ChangeOp.MERGE, opTime, "mapE", null);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue, ChangeEvent.END_MAP, ChangeOp.MERGE, opTime, null, null);

    }

    /**
     * Expects a DELETE node before the two SET elements of mapE.NewArray. N5 expects the same
     * nodes with the DELETE after the elements instead.
     */
    public static void verifyArrayInArrayFieldN4ThroughReader(ChangeDataRecord cdr, Document rec, long opTime,
                                                          String putname, PutMethod pMethod) throws IOException {
        ChangeDataReader reader = cdr.getReader();

        Value ndVal = null;
        ChangeNode cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue, ChangeEvent.START_MAP, ChangeOp.MERGE, opTime, null, null);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue, ChangeEvent.START_MAP, ChangeOp.MERGE, opTime, "mapE", null);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue, ChangeEvent.START_ARRAY, ChangeOp.MERGE, opTime, "NewArray", null);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        // The DELETE node has neither a field name nor a value. It is the only node here checked
        // with the strict LargerThanGivenValue.
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, ChangeEvent.NODE, ChangeOp.DELETE, opTime, null, null);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("mapE.NewArray[0]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, null, ndVal);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("mapE.NewArray[1]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, null, ndVal);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue, ChangeEvent.END_ARRAY, ChangeOp.MERGE, opTime, "NewArray", null);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_MAP, ChangeOp.MERGE, opTime, "mapE", null);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue, ChangeEvent.END_MAP, ChangeOp.MERGE, opTime, null, null);

    }

    /**
     * Like N4, but the DELETE node comes after the two SET elements, just before END_ARRAY.
     */
    public static void verifyArrayInArrayFieldN5ThroughReader(ChangeDataRecord cdr, Document rec, long opTime,
                                                          String putname, PutMethod pMethod) throws IOException {
        ChangeDataReader reader = cdr.getReader();

        Value ndVal = null;
        ChangeNode cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue, ChangeEvent.START_MAP, ChangeOp.MERGE, opTime, null, null);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue, ChangeEvent.START_MAP, ChangeOp.MERGE, opTime, "mapE", null);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue, ChangeEvent.START_ARRAY, ChangeOp.MERGE, opTime, "NewArray", null);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("mapE.NewArray[0]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, null, ndVal);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("mapE.NewArray[1]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, null, ndVal);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, ChangeEvent.NODE, ChangeOp.DELETE, opTime, null, null);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue, ChangeEvent.END_ARRAY, ChangeOp.MERGE, opTime, "NewArray", null);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_MAP, ChangeOp.MERGE, opTime, "mapE", null);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue, ChangeEvent.END_MAP, ChangeOp.MERGE, opTime, null, null);

    }

    /**
     * Checks a record for a single field set at a dotted path, comparing every node with
     * EqualGivenValue. Example: putname "a.b" gives levelcount 2 and expects root START_MAP,
     * START_MAP a, NODE b with rec's value at "a.b", END_MAP a, then root END_MAP.
     */
    public static void verifySimpleFieldThroughReader(ChangeDataRecord cdr, Document rec, long opTime,
                                                      String putname, PutMethod pMethod) throws IOException {
        // split takes a regular expression, so the dot is escaped. An unescaped "." would match
        // every character and leave no field names.
        String[] fieldnames = putname.split("\\.");
        int levelcount = fieldnames.length;
        // A path made only of dots splits to an empty array, because trailing empty strings are
        // dropped. This assertion stops it before fieldnames[levelcount-1] would throw
        // ArrayIndexOutOfBoundsException.
        Assert.assertEquals(true, levelcount >= 1);

        ChangeDataReader reader = cdr.getReader();

        Value ndVal = null;
        ChangeNode cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_MAP, ChangeOp.MERGE, opTime, null, null);

        // one START_MAP per enclosing map of the dotted path
        for (int idx=0; idx < levelcount-1; idx++) {
            String fieldname = fieldnames[idx];
            cd = TestCDPSUtil.moveToNextNodeReader(reader);
            TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_MAP, ChangeOp.MERGE, opTime, fieldname, null);
        }

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        // The set node is named by the last path segment only.
        String fname = fieldnames[levelcount-1];
        // The expected value is read from rec at the full dotted path.
        ndVal = rec.getValue(putname);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, fname, ndVal);

        // matching END_MAPs, innermost first
        for (int idx=levelcount-2; idx >= 0; idx--) {
            String fieldname = fieldnames[idx];
            cd = TestCDPSUtil.moveToNextNodeReader(reader);
            TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_MAP, ChangeOp.MERGE, opTime, fieldname, null);
        }

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        // Closing root map, with a null name to match the opening node.
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_MAP, ChangeOp.MERGE, opTime, null, null);
    }

}
