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

/**
 * Helpers that check one change-data record two ways: the streaming reader's ordered event
 * sequence, then the column iterator's leaf nodes keyed by field path.
 */
@Category(ClusterTest.class)
public class TestCDPSMisc extends BaseTest {

    // -------------------------------------------------------------------------
    // Layer 2 DELETE ARRAY
    // -------------------------------------------------------------------------
    public static void verifyL2DeleteArrayThroughReader1(String strRowId,
                                                         ChangeDataRecord cdr,
                                                         String fieldname,
                                                         com.galvitor.db.rowcol.KeyValue rec,
                                                         boolean isDebug) throws IOException {
        // The record is printed before any assertion, so a failing record is still dumped.
        if (isDebug) TestCDPSUtil.printCDRec(cdr);
        // top-level verification:
        TestCDPSUtil.verifyHead(cdr, true, strRowId, TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, 0L, ChangeOp.MERGE);

        // Reader verification
        ChangeDataReader reader = cdr.getReader();
        ChangeNode cd = null;
        Value ndVal = null;
        long opTime = cdr.getOpTimestamp();

        // Each call advances the reader by one event, so the order of these steps is part of what
        // is checked. Adding or dropping a step shifts every later expectation.
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeIsJavaNull(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_MAP, ChangeOp.MERGE, opTime, null, isDebug);
        Assert.assertNull(reader.getType());

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        // Containers inside the delta may be older than the record, so array start and end events
        // only need a time at or below opTime.
        TestCDPSUtil.assertNodeIsJavaNull(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue, ChangeEvent.START_ARRAY, ChangeOp.MERGE, opTime, "d", isDebug);
        Assert.assertNull(reader.getType());

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        // Null elements come back as SET nodes whose reader type is the OJAI NULL type, not a Java
        // null. Container events and deletes report no type at all.
        TestCDPSUtil.assertNodeIsOjaiNull(reader,cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, null, isDebug);
        Assert.assertEquals(Value.Type.NULL, reader.getType());

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        // Array elements carry no field name in the reader, so this nested array (d[1]) and its
        // elements pass null. Only map fields like "d" are named.
        TestCDPSUtil.assertNodeIsJavaNull(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue, ChangeEvent.START_ARRAY, ChangeOp.MERGE, opTime, null, isDebug);
        Assert.assertNull(reader.getType());


        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeIsOjaiNull(reader,cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, null, isDebug);
        Assert.assertEquals(Value.Type.NULL, reader.getType());

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeIsOjaiNull(reader,cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, null, isDebug);
        Assert.assertEquals(Value.Type.NULL, reader.getType());

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        // The deleted element d[1][2] has no value, so its type is Java null. Its time only has to
        // be at or after opTime, unlike the SET siblings, which must match it exactly.
        TestCDPSUtil.assertNodeIsJavaNull(cd, TestCDPSUtil.OpTimeVerifyMethod.LargerEqualGivenValue, ChangeEvent.NODE, ChangeOp.DELETE, opTime, null, isDebug);
        Assert.assertNull(reader.getType());


        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeIsJavaNull(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_ARRAY, ChangeOp.MERGE, opTime, null, isDebug);
        Assert.assertNull(reader.getType());

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        // END_ARRAY repeats the field name of its START_ARRAY, so each container's end must match
        // its start.
        TestCDPSUtil.assertNodeIsJavaNull(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue, ChangeEvent.END_ARRAY, ChangeOp.MERGE, opTime, "d", isDebug);
        Assert.assertNull(reader.getType());

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeIsJavaNull(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_MAP, ChangeOp.MERGE, opTime, null, isDebug);
        Assert.assertNull(reader.getType());

        // Column reader verification
        Iterator<KeyValue<FieldPath, ChangeNode>> cdrItr = cdr.iterator();

        // The column iterator yields leaf nodes only, with full indexed paths. These four entries
        // line up with the four NODE events above: d[0], d[1][0], d[1][1] and d[1][2].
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
        // No record to compare against for a delete, so the expected value is null.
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
        // A top-level field delete is one NODE event between the root map events, named by the
        // bare field name.
        TestCDPSUtil.assertNodeIsJavaNull(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.DELETE, opTime, fieldname, isDebug);
        Assert.assertNull(reader.getType());

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeIsJavaNull(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_MAP, ChangeOp.MERGE, opTime, null, isDebug);
        Assert.assertNull(reader.getType());


        // Column reader verification
        Iterator<KeyValue<FieldPath, ChangeNode>> cdrItr = cdr.iterator();

        cd = cdrItr.next().getValue();
        // The iterator reports the same single delete, with no value and no type.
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
        // A nested delete opens the parent map by name. The reader then names the deleted field by
        // its own name only, not a dotted path.
        TestCDPSUtil.assertNodeIsJavaNull(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_MAP, ChangeOp.MERGE, opTime, fieldname1, isDebug);
        Assert.assertNull(reader.getType());

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeIsJavaNull(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.DELETE, opTime, fieldname2, isDebug);
        Assert.assertNull(reader.getType());

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        // The parent's END_MAP carries the parent name again, matching its START_MAP.
        TestCDPSUtil.assertNodeIsJavaNull(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_MAP, ChangeOp.MERGE, opTime, fieldname1, isDebug);
        Assert.assertNull(reader.getType());


        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeIsJavaNull(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_MAP, ChangeOp.MERGE, opTime, null, isDebug);
        Assert.assertNull(reader.getType());

        // Column reader verification
        Iterator<KeyValue<FieldPath, ChangeNode>> cdrItr = cdr.iterator();

        cd = cdrItr.next().getValue();
        // The iterator gives the full dotted path instead. For example, fieldname1 "a" and
        // fieldname2 "b" give "a.b".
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
        if (isDebug) TestCDPSUtil.printCDRec(cdr);
        // top-level verification:
        TestCDPSUtil.verifyHead(cdr, true, strRowId, TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, 0L, ChangeOp.SET);

        // Reader verification
        ChangeDataReader reader = cdr.getReader();
        ChangeNode cd = null;
        Value ndVal = null;
        long opTime = cdr.getOpTimestamp();

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        // Unlike the delete helpers, this sequence checks no reader.getType() after container
        // events.
        TestCDPSUtil.assertNodeIsJavaNull(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_MAP, ChangeOp.SET, opTime, null, isDebug);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        // The expected shape is: a0 null; map b0 holding b1 null; array c of two nulls; array d
        // holding a null and then a nested array of three nulls.
        TestCDPSUtil.assertNodeIsOjaiNull(reader,cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "a0", isDebug);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeIsJavaNull(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_MAP, ChangeOp.SET, opTime, "b0", isDebug);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeIsOjaiNull(reader,cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "b1", isDebug);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeIsJavaNull(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_MAP, ChangeOp.SET, opTime, "b0", isDebug);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeIsJavaNull(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_ARRAY, ChangeOp.SET, opTime, "c", isDebug);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeIsOjaiNull(reader,cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, null, isDebug);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeIsOjaiNull(reader,cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, null, isDebug);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeIsJavaNull(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_ARRAY, ChangeOp.SET, opTime, "c", isDebug);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeIsJavaNull(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_ARRAY, ChangeOp.SET, opTime, "d", isDebug);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeIsOjaiNull(reader,cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, null, isDebug);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        // The nested array inside d is unnamed, like any array element.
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

        // Only the first iterator entry is checked. It is compared with the whole record passed
        // in, with a null field path.
        TestCDPSUtil.assertNodeEquals(cdrItr.next().getValue(),
                TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, null, (Value) rec);
    }

}
