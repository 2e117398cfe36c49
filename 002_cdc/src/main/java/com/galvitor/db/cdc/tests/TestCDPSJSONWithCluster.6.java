package com.galvitor.db.cdc.tests;
import static com.galvitor.db.cdc.tests.TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue;
import static org.ojai.store.cdc.ChangeEvent.END_MAP;
import static org.ojai.store.cdc.ChangeEvent.NODE;
import static org.ojai.store.cdc.ChangeEvent.START_MAP;
import static org.ojai.store.cdc.ChangeOp.SET;

import com.galvitor.db.cdc.impl.ChangeDataReaderImpl;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.ClusterTest;

import java.io.IOException;
import java.util.Iterator;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.ojai.FieldPath;
import org.ojai.KeyValue;
import org.ojai.Value;
import org.ojai.store.cdc.ChangeDataReader;
import org.ojai.store.cdc.ChangeDataRecord;
import org.ojai.store.cdc.ChangeNode;
import org.ojai.store.cdc.ChangeOp;

@Category(ClusterTest.class)
public class TestCDPSJSONWithCluster extends BaseTest {

    /**
     * Verifies one SET record whose document holds arrays of every type. The reader walk depends
     * on isMcf because the two layouts emit maps in different orders, while the iterator check is
     * the same for both.
     */
    public static void verifyArrayWithAllTypes(String strRowId, ChangeDataRecord cdr, Document rec, boolean isMcf) throws IOException {
        // The op timestamp only has to be above 0 here. That value is then captured, and every
        // node checked below must carry exactly it, so all nodes of one record share one
        // timestamp.
        TestCDPSUtil.verifyHead(cdr, true, strRowId, TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, 0, ChangeOp.SET);
        long opTime = cdr.getOpTimestamp();
        //test reader and iterator
        if (isMcf) {
            verifyArrayWithAllTypesThroughReaderMcf(cdr, rec, opTime);
            verifyArrayWithAllTypesThroughIter(cdr, rec, opTime);
        } else {
            verifyArrayWithAllTypesThroughReaderScf(cdr, rec, opTime);
            verifyArrayWithAllTypesThroughIter(cdr, rec, opTime);
        }
    }

    /**
     * Same head check as verifyArrayWithAllTypes, but with a single reader walk whatever the
     * layout.
     */
    public static void verifyDataWithAllTypes(String strRowId, ChangeDataRecord cdr, Document rec) throws IOException {
        TestCDPSUtil.verifyHead(cdr, true, strRowId, TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, 0, ChangeOp.SET);
        long opTime = cdr.getOpTimestamp();
        //test reader and iterator
        verifyDataWithAllTypesThroughReader(cdr, rec, opTime);
        verifyDataWithAllTypesThroughIter(cdr, rec, opTime);
    }

    /**
     * The iterator returns the whole replaced row as one NODE entry with a null field name and the
     * full document as its value. Only the first entry is read, so a second entry would go
     * unchecked.
     */
    public static void verifyReplaceRowMapThroughIter(ChangeDataRecord cdr, Document rec, long opTime) {
        //test iterator
        Iterator<KeyValue<FieldPath, ChangeNode>> cdrItr = cdr.iterator();
        TestCDPSUtil.assertNodeEquals(cdrItr.next().getValue(), EqualGivenValue, NODE, SET, opTime,
                null, rec);
    }

    //JSON Doc
    //{
    //            "mapA": {"fA": ...},
    //            "mapB": {
    //                     "fB": ...,
    //                     "mapC": {"fC": ...}
    //              },
    //            "mapD": {"fD": ...}
    //}
    public static void verifySimpleMapThroughIter(ChangeDataRecord cdr, Document rec, long opTime) {
        //test iterator
        Iterator<KeyValue<FieldPath, ChangeNode>> cdrItr = cdr.iterator();
        // Same single-entry shape as verifyReplaceRowMapThroughIter: the iterator does not expand
        // the nested maps, unlike the reader walks below.
        TestCDPSUtil.assertNodeEquals(cdrItr.next().getValue(), EqualGivenValue, NODE, SET, opTime,
                null, rec);
    }

    //JSON Doc
    //{
    //            "mapA": {"fA": ...},
    //            "mapB": {
    //                     "fB": ...,
    //                     "mapC": {"fC": ...}
    //              },
    //            "mapD": {"fD": ...}
    //}
    public static void verifyReplaceRowMapThroughReaderMcf(ChangeDataRecord cdr, Document rec, long opTime) {
        // The reader is a flat stream in which each moveToNextNodeReader call consumes one node
        // and every map is bracketed by START_MAP and END_MAP. For the document above that is 14
        // reads: root 2, mapA 3, mapD 3, and mapB 6 including mapC. Adding a field anywhere shifts
        // every later expectation.
        ChangeDataReader reader = cdr.getReader();
        Value ndVal = null;
        // The root START_MAP and END_MAP carry a null field name.
        ChangeNode cd = TestCDPSUtil.moveToNextNodeReader(reader);
        //rootMap start node
        TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, START_MAP, SET, opTime, null, null);

        //MapA start map node
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        // Field names given to assertNodeEquals are the leaf keys, while rec.getValue takes the
        // full dotted path. A nested key such as "mapC" appears without its "mapB." prefix.
        TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, START_MAP, SET, opTime, "mapA", null);
        //MapA.fA value node
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("mapA.fA");
        TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, NODE, SET, opTime, "fA", ndVal);
        //MapA end node
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, END_MAP, SET, opTime, "mapA", null);

        //MapD start map node
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        // In this Mcf layout mapD comes right after mapA, and mapB comes last, not in document
        // order. Swapping this block with the mapB block makes the check fail.
        TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, START_MAP, SET, opTime, "mapD", null);
        //MapD.fD value node
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("mapD.fD");
        TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, NODE, SET, opTime, "fD", ndVal);
        //MapD end node
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, END_MAP, SET, opTime, "mapD", null);

        //MapB start map node
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        // mapB and its nested mapC are read back to back, and mapC's END_MAP precedes mapB's.
        TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, START_MAP, SET, opTime, "mapB", null);
        //MapB.fB value node
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("mapB.fB");
        TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, NODE, SET, opTime, "fB", ndVal);
        //MapB.mapC start map node
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, START_MAP, SET, opTime, "mapC", null);
        //MapB.mapC.fC value node
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("mapB.mapC.fC");
        TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, NODE, SET, opTime, "fC", ndVal);
        //MapB.mapC End node
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, END_MAP, SET, opTime, "mapC", null);
        //MapB End node
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, END_MAP, SET, opTime, "mapB", null);

        //root end map node
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, END_MAP, SET, opTime, null, null);
    }

    //JSON Doc
    //{
    //            "mapA": {"fA": ...},
    //            "mapB": {
    //                     "fB": ...,
    //                     "mapC": {"fC": ...}
    //              },
    //            "mapD": {"fD": ...}
    //}
    public static void verifyReplaceRowMapThroughReaderScf(ChangeDataRecord cdr, Document rec, long opTime) {
        // Same 14 nodes as the Mcf variant, but the maps come in document order: mapA, then mapB
        // with mapC nested, then mapD.
        ChangeDataReader reader = cdr.getReader();
        Value ndVal = null;
        ChangeNode cd = TestCDPSUtil.moveToNextNodeReader(reader);
        //rootMap start node
        TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, START_MAP, SET, opTime, null, null);

        //MapA start map node
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, START_MAP, SET, opTime, "mapA", null);
        //MapA.fA value node
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("mapA.fA");
        TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, NODE, SET, opTime, "fA", ndVal);
        //MapA end node
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, END_MAP, SET, opTime, "mapA", null);

        //MapB start map node
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, START_MAP, SET, opTime, "mapB", null);
        //MapB.fB value node
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("mapB.fB");
        TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, NODE, SET, opTime, "fB", ndVal);
        //MapB.mapC start map node
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, START_MAP, SET, opTime, "mapC", null);
        //MapB.mapC.fC value node
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("mapB.mapC.fC");
        TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, NODE, SET, opTime, "fC", ndVal);
        //MapB.mapC End node
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, END_MAP, SET, opTime, "mapC", null);
        //MapB End node
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, END_MAP, SET, opTime, "mapB", null);

        //MapD start map node
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        // Here mapD follows the close of mapB, the reverse of the Mcf variant.
        TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, START_MAP, SET, opTime, "mapD", null);
        //MapD.fD value node
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("mapD.fD");
        TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, NODE, SET, opTime, "fD", ndVal);
        //MapD end node
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, END_MAP, SET, opTime, "mapD", null);

        //
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        //root end map node
        TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, END_MAP, SET, opTime, null, null);
    }

    //JSON Doc
    //{
    //            "mapA": {"fA": ...},
    //            "mapB": {
    //                     "fB": ...,
    //                     "mapC": {"fC": ...}
    //              },
    //            "mapD": {"fD": ...}
    //}
    public static void verifySimpleMapThroughReaderMcf(ChangeDataRecord cdr, Document rec, long opTime) {
        // The cast requires cdr.getReader() to return a ChangeDataReaderImpl. Any other reader
        // type throws ClassCastException before a single node is checked. The expected sequence is
        // the same as in verifyReplaceRowMapThroughReaderMcf, so both records must read back
        // identically in this layout.
        ChangeDataReaderImpl reader = (ChangeDataReaderImpl) cdr.getReader();
        ChangeNode cd = null;
        Value ndVal = null;
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        //root map start node
        TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, START_MAP, SET, opTime, null, null);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, START_MAP, SET, opTime, "mapA", null);
        //MapA.fA value node
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("mapA.fA");
        TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, NODE, SET, opTime, "fA", ndVal);
        //MapA end node
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, END_MAP, SET, opTime, "mapA", null);

        //MapD start map node
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, START_MAP, SET, opTime, "mapD", null);
        //MapD.fD value node
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("mapD.fD");
        TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, NODE, SET, opTime, "fD", ndVal);
        //MapD end node
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, END_MAP, SET, opTime, "mapD", null);

        //MapB start map node
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, START_MAP, SET, opTime, "mapB", null);
        //MapB.fB value node
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("mapB.fB");
        TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, NODE, SET, opTime, "fB", ndVal);
        //MapB.mapC start map node
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, START_MAP, SET, opTime, "mapC", null);
        //MapB.mapC.fC value node
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("mapB.mapC.fC");
        TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, NODE, SET, opTime, "fC", ndVal);
        //MapB.mapC End node
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, END_MAP, SET, opTime, "mapC", null);
        //MapB End node
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, END_MAP, SET, opTime, "mapB", null);

        //
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        //root end map node
        TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, END_MAP, SET, opTime, null, null);
    }

    //JSON Doc
    //{
    //            "mapA": {"fA": ...},
    //            "mapB": {
    //                     "fB": ...,
    //                     "mapC": {"fC": ...}
    //              },
    //            "mapD": {"fD": ...}
    //}
    public static void verifySimpleMapThroughReaderScf(ChangeDataRecord cdr, Document rec, long opTime) {
        // Same document-order sequence as verifyReplaceRowMapThroughReaderScf, so mapD is expected
        // only after mapB and mapC have both closed.
        ChangeDataReader reader = cdr.getReader();
        ChangeNode cd = null;
        Value ndVal = null;
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        //main map start node
        TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, START_MAP, SET, opTime, null, null);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, START_MAP, SET, opTime, "mapA", null);
        //MapA.fA value node
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("mapA.fA");
        TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, NODE, SET, opTime, "fA", ndVal);
        //MapA end node
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, END_MAP, SET, opTime, "mapA", null);

        //MapB start map node
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, START_MAP, SET, opTime, "mapB", null);
        //MapB.fB value node
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("mapB.fB");
        TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, NODE, SET, opTime, "fB", ndVal);
        //MapB.mapC start map node
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, START_MAP, SET, opTime, "mapC", null);
        //MapB.mapC.fC value node
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("mapB.mapC.fC");
        TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, NODE, SET, opTime, "fC", ndVal);
        //MapB.mapC End node
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, END_MAP, SET, opTime, "mapC", null);
        //MapB End node
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, END_MAP, SET, opTime, "mapB", null);

        //MapD start map node
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, START_MAP, SET, opTime, "mapD", null);
        //MapD.fD value node
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("mapD.fD");
        TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, NODE, SET, opTime, "fD", ndVal);
        //MapD end node
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, END_MAP, SET, opTime, "mapD", null);

        //main map end node
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, END_MAP, SET, opTime, null, null);
    }

}
