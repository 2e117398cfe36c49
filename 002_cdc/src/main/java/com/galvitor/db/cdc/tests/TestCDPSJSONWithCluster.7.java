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

@Category({ClusterTest.class})
public class TestCDPSJSONWithCluster extends BaseTest {

    // Only InsertMap and ReplaceMap have leaf field names. The other constants fall into the
    // IOException branch of both name lookups.
    private static enum PutMethod {
        InsertMap,
        ReplaceMap,
        InsertArray,
        ReplaceArray,
        InsertField,
        ReplaceField,
        DeleteField
    }


    // The head must be a SET with a timestamp above 0. That timestamp is then demanded exactly of
    // every node checked below. isMcf chooses which reader walk is used, and the iterator walk
    // always runs after it.
    public static void verifyReplaceRowMap(String strRowId, ChangeDataRecord cdr, Document rec, boolean isMcf) throws IOException {
        TestCDPSUtil.verifyHead(cdr, true, strRowId, TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, 0L, ChangeOp.SET);
        System.out.println("rec: " + rec);

        // Read after the head check so the node checks compare against the record's own timestamp.
        long opTime= cdr.getOpTimestamp();
        TestCDPSUtil.printChangeDataThroughReader(cdr);
        if (isMcf) {
            verifyReplaceRowMapThroughReaderMcf(cdr, rec, opTime);
        } else {
            verifyReplaceRowMapThroughReaderScf(cdr, rec, opTime);
        }
        verifyReplaceRowMapThroughIter(cdr, rec, opTime);
    }

    // Pairs with getPutMethodFieldName2. Both must accept the same PutMethod values.
    private static String getPutMethodFieldName1(PutMethod pm) throws IOException {
        switch (pm){
            case InsertMap:
                return "fIns1";
            case ReplaceMap:
                return "fRep1";
            default:
                throw new IOException("No need to field name for PutMethod "+ pm);
        }
    }

    private static String getPutMethodFieldName2(PutMethod pm) throws IOException {
        switch (pm){
            case InsertMap:
                return "fIns2";
            case ReplaceMap:
                return "fRep2";
            default:
                throw new IOException("No need to field name for PutMethod "+ pm);
        }
    }

    // Checks only the first node. Its timestamp must equal opTime exactly, and its value must
    // equal rec at fieldname.
    public static void verifySimpleArrayThroughIter(ChangeDataRecord cdr, Document rec, long opTime, String fieldname){
        Iterator<KeyValue<FieldPath, ChangeNode>> cdrItr = cdr.iterator();
        Value ndVal = rec.getValue(fieldname);
        TestCDPSUtil.assertNodeEquals(cdrItr.next().getValue(), TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime,  fieldname, ndVal);
    }


    public static void verifyArrayInArrayThroughIterL1(ChangeDataRecord cdr, Document rec, long opTime, String fieldname){
        Iterator<KeyValue<FieldPath, ChangeNode>> cdrItr = cdr.iterator();
        KeyValue<FieldPath, ChangeNode> tmpPair = null;
        while(cdrItr.hasNext()){
            tmpPair = cdrItr.next();
            ChangeNode cn = tmpPair.getValue();
            String fname = tmpPair.getKey().asPathString();
            Value ndPutVal = rec.getValue(fname);
            // In these loops, the timestamp only has to be above 0, not equal to opTime. Paths are
            // whatever the record yields, each looked up in rec.
            TestCDPSUtil.assertNodeEquals(cn, TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, ChangeEvent.NODE, ChangeOp.SET, 0L,  fname, ndPutVal);
        }
    }



    // Expects the change nodes in a fixed order: a DELETE first, then six SETs. Each SET at row
    // r+1 must hold the value that rec has at row r. For example, the node at ArrayInArray[2][1]
    // is compared with rec's ArrayInArray[1][1]. If there are fewer than seven nodes, next()
    // throws NoSuchElementException.
    public static void verifyArrayInArrayThroughIterL4(ChangeDataRecord cdr, Document rec, long opTime, String fieldname){
        Iterator<KeyValue<FieldPath, ChangeNode>> cdrItr = cdr.iterator();
        Value ndPutVal = null;
        KeyValue<FieldPath, ChangeNode> tmpPair=cdrItr.next();
        ChangeNode cn = tmpPair.getValue();
        String fname = tmpPair.getKey().asPathString();
        // Only the operation is checked for the first node. Its path is read back from the node
        // itself, so any deleted path is accepted.
        TestCDPSUtil.assertNodeEquals(cn, TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, ChangeEvent.NODE, ChangeOp.DELETE, 0L,  fname, null);

        ndPutVal = rec.getValue("ArrayInArray[0][0]");
        cn = cdrItr.next().getValue();
        TestCDPSUtil.assertNodeEquals(cn, TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, ChangeEvent.NODE, ChangeOp.SET, 0L, "ArrayInArray[1][0]", ndPutVal);

        ndPutVal = rec.getValue("ArrayInArray[0][1]");
        cn = cdrItr.next().getValue();
        TestCDPSUtil.assertNodeEquals(cn, TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, ChangeEvent.NODE, ChangeOp.SET, 0L, "ArrayInArray[1][1]", ndPutVal);

        ndPutVal = rec.getValue("ArrayInArray[0][2]");
        cn = cdrItr.next().getValue();
        TestCDPSUtil.assertNodeEquals(cn, TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, ChangeEvent.NODE, ChangeOp.SET, 0L, "ArrayInArray[1][2]", ndPutVal);

        ndPutVal = rec.getValue("ArrayInArray[1][0]");
        cn = cdrItr.next().getValue();
        TestCDPSUtil.assertNodeEquals(cn, TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, ChangeEvent.NODE, ChangeOp.SET, 0L, "ArrayInArray[2][0]", ndPutVal);

        ndPutVal = rec.getValue("ArrayInArray[1][1]");
        cn = cdrItr.next().getValue();
        TestCDPSUtil.assertNodeEquals(cn, TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, ChangeEvent.NODE, ChangeOp.SET, 0L, "ArrayInArray[2][1]", ndPutVal);

        ndPutVal = rec.getValue("ArrayInArray[1][2]");
        cn = cdrItr.next().getValue();
        TestCDPSUtil.assertNodeEquals(cn, TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, ChangeEvent.NODE, ChangeOp.SET, 0L, "ArrayInArray[2][2]", ndPutVal);
    }


    public static void verifyArrayInArrayThroughIterL5(ChangeDataRecord cdr, Document rec, long opTime, String fieldname){
        Iterator<KeyValue<FieldPath, ChangeNode>> cdrItr = cdr.iterator();
        Value ndPutVal = null;
        KeyValue<FieldPath, ChangeNode> tmpPair = null;
        while(cdrItr.hasNext()){
            tmpPair = cdrItr.next();
            ChangeNode cn = tmpPair.getValue();
            String fname = tmpPair.getKey().asPathString();
            // The element at [1][1] must be a DELETE. The node reported at [1][2] must carry rec's
            // [1][1] value, so the later element is expected one slot lower in rec. Every other
            // path must match rec at the same path.
            if (fname.equals("ArrayInArray[1][1]")){
                TestCDPSUtil.assertNodeEquals(cn, TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, ChangeEvent.NODE, ChangeOp.DELETE, 0L,  fname, null);
            }else if (fname.equals("ArrayInArray[1][2]")){
                ndPutVal = rec.getValue("ArrayInArray[1][1]");
                TestCDPSUtil.assertNodeEquals(cn, TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, ChangeEvent.NODE, ChangeOp.SET, 0L, fname, ndPutVal);
            }else {
                ndPutVal=rec.getValue(fname);
                TestCDPSUtil.assertNodeEquals(cn, TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, ChangeEvent.NODE, ChangeOp.SET, 0L, fname, ndPutVal);
            }
        }
    }


    public static void verifyArrayInArrayThroughIterL6(ChangeDataRecord cdr, Document rec, long opTime, String fieldname){
        Iterator<KeyValue<FieldPath, ChangeNode>> cdrItr = cdr.iterator();
        Value ndPutVal = null;
        KeyValue<FieldPath, ChangeNode> tmpPair = null;
        while(cdrItr.hasNext()){
            tmpPair = cdrItr.next();
            ChangeNode cn = tmpPair.getValue();
            String fname = tmpPair.getKey().asPathString();
            // Only [1][2] is expected to be deleted. Every other node must be a SET equal to rec
            // at its own path.
            if (fname.equals("ArrayInArray[1][2]")){
                TestCDPSUtil.assertNodeEquals(cn, TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, ChangeEvent.NODE, ChangeOp.DELETE, 0L,  fname, null);
            }else {
                ndPutVal=rec.getValue(fname);
                TestCDPSUtil.assertNodeEquals(cn, TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, ChangeEvent.NODE, ChangeOp.SET, 0L, fname, ndPutVal);
            }
        }
    }


    public static void verifyArrayInArrayThroughIterM1(ChangeDataRecord cdr, Document rec, long opTime, String fieldname){
        Iterator<KeyValue<FieldPath, ChangeNode>> cdrItr = cdr.iterator();
        Value ndPutVal = null;
        KeyValue<FieldPath, ChangeNode> tmpPair = null;
        while(cdrItr.hasNext()){
            tmpPair = cdrItr.next();
            ChangeNode cn = tmpPair.getValue();
            String fname = tmpPair.getKey().asPathString();
            // The element at index 1 is deleted, and the node at index 2 is checked against rec's
            // index 1. All other paths compare like for like.
            if (fname.equals("mapB.mapC.SimpleArray[1]")){
                TestCDPSUtil.assertNodeEquals(cn, TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, ChangeEvent.NODE, ChangeOp.DELETE, 0L,  fname, null);
            }else if (fname.equals("mapB.mapC.SimpleArray[2]")){
                ndPutVal = rec.getValue("mapB.mapC.SimpleArray[1]");
                TestCDPSUtil.assertNodeEquals(cn, TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, ChangeEvent.NODE, ChangeOp.SET, 0L, fname, ndPutVal);
            }else {
                ndPutVal=rec.getValue(fname);
                TestCDPSUtil.assertNodeEquals(cn, TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, ChangeEvent.NODE, ChangeOp.SET, 0L, fname, ndPutVal);
            }
        }
    }

    public static void verifyArrayInArrayThroughIterM3(ChangeDataRecord cdr, Document rec, long opTime, String fieldname){
        Iterator<KeyValue<FieldPath, ChangeNode>> cdrItr = cdr.iterator();
        Value ndPutVal = null;
        KeyValue<FieldPath, ChangeNode> tmpPair = null;
        while(cdrItr.hasNext()){
            tmpPair = cdrItr.next();
            ChangeNode cn = tmpPair.getValue();
            String fname = tmpPair.getKey().asPathString();
            // The element at index 0 is deleted, and the node at index 1 is checked against rec's
            // index 0.
            if (fname.equals("mapB.mapC.SimpleArray[0]")){
                TestCDPSUtil.assertNodeEquals(cn, TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, ChangeEvent.NODE, ChangeOp.DELETE, 0L,  fname, null);
            }else if (fname.equals("mapB.mapC.SimpleArray[1]")){
                ndPutVal = rec.getValue("mapB.mapC.SimpleArray[0]");
                TestCDPSUtil.assertNodeEquals(cn, TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, ChangeEvent.NODE, ChangeOp.SET, 0L, fname, ndPutVal);
            }else {
                ndPutVal=rec.getValue(fname);
                TestCDPSUtil.assertNodeEquals(cn, TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, ChangeEvent.NODE, ChangeOp.SET, 0L, fname, ndPutVal);
            }
        }
    }


    public static void verifyArrayInArrayThroughIterN4(ChangeDataRecord cdr, Document rec, long opTime, String fieldname){
        Iterator<KeyValue<FieldPath, ChangeNode>> cdrItr = cdr.iterator();
        Value ndPutVal = null;
        KeyValue<FieldPath, ChangeNode> tmpPair = null;
        while(cdrItr.hasNext()){
            tmpPair = cdrItr.next();
            ChangeNode cn = tmpPair.getValue();
            String fname = tmpPair.getKey().asPathString();
            // Index 0 is deleted. Indexes 1 and 2 are each checked against rec one index lower,
            // which is a shift of one place.
            if (fname.equals("mapE.NewArray[0]")){
                TestCDPSUtil.assertNodeEquals(cn, TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, ChangeEvent.NODE, ChangeOp.DELETE, 0L,  fname, null);
            }else if (fname.equals("mapE.NewArray[1]")){
                ndPutVal = rec.getValue("mapE.NewArray[0]");
                TestCDPSUtil.assertNodeEquals(cn, TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, ChangeEvent.NODE, ChangeOp.SET, 0L, fname, ndPutVal);
            }else if (fname.equals("mapE.NewArray[2]")){
                ndPutVal = rec.getValue("mapE.NewArray[1]");
                TestCDPSUtil.assertNodeEquals(cn, TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, ChangeEvent.NODE, ChangeOp.SET, 0L, fname, ndPutVal);
            }else {
                ndPutVal=rec.getValue(fname);
                TestCDPSUtil.assertNodeEquals(cn, TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, ChangeEvent.NODE, ChangeOp.SET, 0L, fname, ndPutVal);
            }
        }
    }


    public static void verifyArrayInArrayThroughIterN5(ChangeDataRecord cdr, Document rec, long opTime, String fieldname){
        Iterator<KeyValue<FieldPath, ChangeNode>> cdrItr = cdr.iterator();
        Value ndPutVal = null;
        KeyValue<FieldPath, ChangeNode> tmpPair = null;
        while(cdrItr.hasNext()){
            tmpPair = cdrItr.next();
            ChangeNode cn = tmpPair.getValue();
            String fname = tmpPair.getKey().asPathString();
            // Only the last checked index, 2, is deleted. The rest compare at the same path.
            if (fname.equals("mapE.NewArray[2]")){
                TestCDPSUtil.assertNodeEquals(cn, TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, ChangeEvent.NODE, ChangeOp.DELETE, 0L,  fname, null);
            }else {
                ndPutVal=rec.getValue(fname);
                TestCDPSUtil.assertNodeEquals(cn, TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, ChangeEvent.NODE, ChangeOp.SET, 0L, fname, ndPutVal);
            }
        }
    }


    public static void verifyCFMapThroughIter(ChangeDataRecord cdr, Document rec, long opTime, String fieldname){
        Iterator<KeyValue<FieldPath, ChangeNode>> cdrItr = cdr.iterator();
        // The whole rec, cast to Value, is the expected value of the single map node, rather than
        // one field of it.
        TestCDPSUtil.assertNodeEquals(cdrItr.next().getValue(), TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime,  fieldname, (Value)rec);
    }

    // Same check as for a simple array, applied to a scalar field. Only the first node is
    // examined.
    public static void verifySimpleFieldThroughIter(ChangeDataRecord cdr, Document rec, long opTime, String fieldname){
        Iterator<KeyValue<FieldPath, ChangeNode>> cdrItr = cdr.iterator();
        Value ndVal = rec.getValue(fieldname);
        TestCDPSUtil.assertNodeEquals(cdrItr.next().getValue(), TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime,  fieldname, ndVal);
    }

    // Walks the reader's event stream for a merge into nested maps and expects a strict order.
    // With fieldnames {"a","b"} that order is: root START_MAP (MERGE, no field), START_MAP a
    // (MERGE), START_MAP b (SET), two leaf NODE events, END_MAP b (SET), END_MAP a (MERGE), root
    // END_MAP (MERGE). Every event must carry exactly opTime.
    public static void verifyCFMapThroughReader(ChangeDataRecord cdr, Document rec, long opTime, String[] fieldnames, PutMethod pMethod) throws IOException {
        ChangeDataReader reader = cdr.getReader();
        Value ndVal = null;

        ChangeNode cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_MAP, ChangeOp.MERGE, opTime, null, null);
        int levelcount=fieldnames.length;
        // At least one nested level is required. With an empty array, the first loop would open
        // nothing, and the leaf checks would run directly under the root map.
        Assert.assertEquals(true, levelcount >=1);
        for (int idx=0; idx < levelcount; idx ++){
            String fieldname= fieldnames[idx];
            cd = TestCDPSUtil.moveToNextNodeReader(reader);
            // Only the deepest map is replaced (SET). The maps above it are merged, so the closing
            // loop must apply the same rule for its END_MAP events to match.
            ChangeOp tmpOp = (idx== levelcount-1) ?ChangeOp.SET : ChangeOp.MERGE;
            TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_MAP, tmpOp, opTime, fieldname, null);
        }

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        // pMethod must be InsertMap or ReplaceMap. Any other value makes the name lookup throw
        // IOException before the leaf is checked.
        String fname=getPutMethodFieldName1(pMethod);
        ndVal = rec.getValue(fname);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, fname, ndVal);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        fname=getPutMethodFieldName2(pMethod);
        ndVal = rec.getValue(fname);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, fname, ndVal);

        // Maps close innermost-first, so the level names are walked in reverse of the opening
        // loop.
        for (int idx=levelcount-1; idx>=0;  idx --){
            String fieldname=fieldnames[idx];
            cd = TestCDPSUtil.moveToNextNodeReader(reader);
            ChangeOp tmpOp = (idx== levelcount-1) ?ChangeOp.SET : ChangeOp.MERGE;
            TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_MAP, tmpOp, opTime, fieldname, null);
        }

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_MAP, ChangeOp.MERGE, opTime, null, null);
    }

}
