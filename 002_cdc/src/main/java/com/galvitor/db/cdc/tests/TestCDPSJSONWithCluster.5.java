package com.galvitor.db.cdc.tests;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.ClusterTest;

import java.io.IOException;
import java.util.Iterator;
import org.junit.Assert;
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

@Category(ClusterTest.class)
public class TestCDPSJSONWithCluster extends BaseTest {

    /**
     * Walks the reader over a record produced by inserting the whole document rec and asserts all
     * 56 nodes in a fixed order. Every node must be a SET stamped with the same opTime. Keys at
     * each level are expected in ascending byte order, so uppercase names come before lowercase
     * ones (Date, Friends, NAME, NULL, Scores, Time, then binary3 through string). Adding or
     * renaming a field in rec means inserting its nodes at the matching sorted position.
     */
    public static void verifyDataWithAllTypesThroughReader(ChangeDataRecord cdr, Document rec, long opTime) {
        ChangeDataReader reader = cdr.getReader();
        Value ndVal = null;
        // 1
        ChangeNode cd = TestCDPSUtil.moveToNextNodeReader(reader);
        // The outer document map has no field name, so it opens with a null name, unlike nested
        // maps.
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_MAP, ChangeOp.SET, opTime, null, null);
        // 2
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        // The expected value is read from rec by its full path, while the node is checked against
        // its leaf name only.
        ndVal = rec.getValue("Date");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "Date", ndVal);
        // 3
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_ARRAY, ChangeOp.SET, opTime, "Friends", null);
        // 4
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("Friends[0]");
        // Array elements carry an empty field name rather than an index, so element identity rests
        // entirely on their position in the sequence.
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "", ndVal);
        // 5
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("Friends[1]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "", ndVal);
        // 6
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("Friends[2]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "", ndVal);
        // 7
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_ARRAY, ChangeOp.SET, opTime, "Friends", null);
        // 8
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("NAME");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "NAME", ndVal);
        // 9
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("NULL");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "NULL", ndVal);
        // 10
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_ARRAY, ChangeOp.SET, opTime, "Scores", null);
        // 11
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("Scores[0]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "", ndVal);
        // 12
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("Scores[1]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "", ndVal);
        // 13
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("Scores[2]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "", ndVal);
        // 14
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_ARRAY, ChangeOp.SET, opTime, "Scores", null);
        // 15
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("Time");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "Time", ndVal);
        // 16
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("binary3");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "binary3", ndVal);
        // 17
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("boolean");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "boolean", ndVal);
        // 18
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("byte");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "byte", ndVal);
        // 19
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        // Opening the nested map switches to leaf names for its children, such as Array2 rather
        // than map.Array2. Its keys follow the same ascending byte order as the top level.
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_MAP, ChangeOp.SET, opTime, "map", null);
        // 20
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_ARRAY, ChangeOp.SET, opTime, "Array2", null);
        // 21
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("map.Array2[0]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "", ndVal);
        // 22
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("map.Array2[1]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "", ndVal);
        // 23
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("map.Array2[2]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "", ndVal);
        // 24
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_ARRAY, ChangeOp.SET, opTime, "Array2", null);
        // 25
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_ARRAY, ChangeOp.SET, opTime, "LIST", null);
        // 26
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("map.LIST[0]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "", ndVal);
        // 27
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("map.LIST[1]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "", ndVal);
        // 28
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("map.LIST[2]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "", ndVal);
        // 29
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_ARRAY, ChangeOp.SET, opTime, "LIST", null);
        // 30
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_ARRAY, ChangeOp.SET, opTime, "LIST2", null);
        // 31
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("map.LIST2[0]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "", ndVal);
        // 32
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("map.LIST2[1]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "", ndVal);
        // 33
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("map.LIST2[2]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "", ndVal);
        // 34
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        // LIST2[3] is itself an array, so it opens and closes with an empty name, like any other
        // array element.
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_ARRAY, ChangeOp.SET, opTime, "", null);
        // 35
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("map.LIST2[3][0]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "", ndVal);
        // 36
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("map.LIST2[3][1]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "", ndVal);
        // 37
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("map.LIST2[3][2]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "", ndVal);
        // 38
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("map.LIST2[3][3]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "", ndVal);
        // 39
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        // This closes the inner array LIST2[3]. The next node closes LIST2 itself, so the two
        // END_ARRAY nodes must stay in this order.
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_ARRAY, ChangeOp.SET, opTime, "", null);
        // 40
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_ARRAY, ChangeOp.SET, opTime, "LIST2", null);
        // 41
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_ARRAY, ChangeOp.SET, opTime, "boolarray", null);
        // 42
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("map.boolarray[0]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "", ndVal);
        // 43
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("map.boolarray[1]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "", ndVal);
        // 44
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("map.boolarray[2]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "", ndVal);
        // 45
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_ARRAY, ChangeOp.SET, opTime, "boolarray", null);
        // 46
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("map.boolean");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "boolean", ndVal);
        // 47
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("map.byte");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "byte", ndVal);
        // 48
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("map.double");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "double", ndVal);
        // 49
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("map.float");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "float", ndVal);
        // 50
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("map.int");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "int", ndVal);
        // 51
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("map.long");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "long", ndVal);
        // 52
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("map.short");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "short", ndVal);
        // 53
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("map.string");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "string", ndVal);
        // 54
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_MAP, ChangeOp.SET, opTime, "map", null);
        // 55
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("string");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "string", ndVal);
        // 56
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        // The closing node of the outer document map mirrors the opening one, with a null name.
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_MAP, ChangeOp.SET, opTime, null, null);
    }

    /**
     * Checks a record for a single field delete from two views of the same record. The iterator is
     * expected to yield the deleted field under its full dotted path. The reader is expected to
     * show a MERGE of nested maps down to a DELETE leaf. For example, "a.b.c" expects
     * START_MAP(null), START_MAP a, START_MAP b, NODE DELETE c, END_MAP b, END_MAP a,
     * END_MAP(null), which is 7 nodes. Only the first iterator entry is checked.
     */
    public static void verifyFieldDelete(String strRowId, ChangeDataRecord cdr, Document rec, String fieldname) throws IOException {
        Iterator<KeyValue<FieldPath, ChangeNode>> cdrItr = cdr.iterator();
        // 1
        long opTime = cdr.getOpTimestamp();
        // Here the node name is the whole fieldname, dots included, not just the leaf.
        TestCDPSUtil.assertNodeEquals(cdrItr.next().getValue(), TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.DELETE, opTime, fieldname, null);
        // 2 startMap
        ChangeDataReader reader = cdr.getReader();
        ChangeNode cd = TestCDPSUtil.moveToNextNodeReader(reader);
        // The enclosing maps are reported as MERGE, not DELETE, because only the leaf is removed.
        // All nodes share the record's opTime.
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_MAP, ChangeOp.MERGE, opTime, null, null);
        // The dot is regex-escaped because split takes a regex, where a bare "." would match every
        // character. Trailing empty pieces are dropped, so "." or ".." yields length 0. An empty
        // fieldname yields one empty piece.
        String[] fieldnames = fieldname.split("\\.");
        int levelcount = fieldnames.length;
        // Stops with an assertion failure when split produced nothing, before
        // fieldnames[levelcount - 1] would index -1.
        Assert.assertEquals(true, levelcount >= 1);
        // Opens one map per parent segment, leaving out the last segment, which is the deleted
        // leaf. A single-segment name skips this loop entirely.
        for (int idx = 0; idx < levelcount - 1; idx++) {
            String fn = fieldnames[idx];
            cd = TestCDPSUtil.moveToNextNodeReader(reader);
            TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_MAP, ChangeOp.MERGE, opTime, fn, null);
        }
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        String fname = fieldnames[levelcount - 1];
        // The leaf is named by its last segment only, unlike the iterator view above.
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.DELETE, opTime, fname, null);

        // Parents are closed innermost first, so the order is the reverse of the opening loop.
        // Each END_MAP carries the same segment name as its START_MAP.
        for (int idx = levelcount - 2; idx >= 0; idx--) {
            String fn = fieldnames[idx];
            cd = TestCDPSUtil.moveToNextNodeReader(reader);
            TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_MAP, ChangeOp.MERGE, opTime, fn, null);
        }

        // This closes the unnamed outer document map opened at the start.
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_MAP, ChangeOp.MERGE, opTime, null, null);
    }

}
