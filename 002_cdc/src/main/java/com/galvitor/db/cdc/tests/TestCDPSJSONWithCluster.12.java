package com.galvitor.db.cdc.tests;

import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.ClusterTest;

import java.io.IOException;
import java.util.List;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.ojai.store.cdc.ChangeDataRecord;
import org.ojai.store.cdc.ChangeOp;

/**
 * The category tag lets test runs that filter on ClusterTest include or exclude this class as a
 * group.
 */
@Category(ClusterTest.class)
public class TestCDPSJSONWithCluster extends BaseTest {

    /**
     * Passed only to the reader-based checks; the iterator-based checks never take it, so it
     * cannot change how they behave.
     */
    private enum PutMethod {
        InsertMap,
        ReplaceMap,
        InsertArray,
        ReplaceArray,
        InsertField,
        ReplaceField,
        DeleteField
    };

    public static void verifyCFMap(String strRowId, ChangeDataRecord cdr, Document rec, String putfield, PutMethod pMethod) throws IOException {
        // A CF map write must appear as a MERGE record for this row, with an op timestamp strictly
        // greater than 0.
        TestCDPSUtil.verifyHead(cdr, true, strRowId, TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, 0L, ChangeOp.MERGE);
        System.out.println("field:"+putfield+"rec: "+rec);
        // The timestamp is read once and passed to both the reader and the iterator checks, so
        // both compare against the same value.
        long opTime = cdr.getOpTimestamp();
        // The dot is escaped because split takes a regex. "a.b.c" gives ["a", "b", "c"], and a
        // path with no dot gives a one-element array. Only the CF map check splits the path; the
        // other checks pass it whole.
        String[] fields = putfield.split("\\.");
        verifyCFMapThroughReader(cdr, rec, opTime, fields, pMethod);
        verifyCFMapThroughIter(cdr, rec, opTime, putfield);
    }

    public static void verifySimpleMap(String strRowId, ChangeDataRecord cdr, Document rec, boolean isMcf) throws IOException {
        // A whole-row write is expected as a SET record, not a MERGE, with an op timestamp greater
        // than 0.
        TestCDPSUtil.verifyHead(cdr, true, strRowId, TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, 0L, ChangeOp.SET);
        System.out.println("rec: "+rec);
        final long opTime = cdr.getOpTimestamp();
        // isMcf picks between two reader checks. The iterator check below runs the same way in
        // both cases.
        if (isMcf) {
            verifySimpleMapThroughReaderMcf(cdr, rec, opTime);
        } else {
            verifySimpleMapThroughReaderScf(cdr, rec, opTime);
        }
        verifySimpleMapThroughIter(cdr, rec, opTime);
    }

    /**
     * Array writes are expected as MERGE records with a positive op timestamp. The reader check
     * runs first, then the iterator check.
     */
    public static void verifySimpleArray(String strRowId, ChangeDataRecord cdr, Document rec, String putfield, PutMethod pMethod) throws IOException {
        TestCDPSUtil.verifyHead(cdr, true, strRowId, TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, 0L, ChangeOp.MERGE);
        System.out.println("field:"+putfield+"rec: "+rec);

        long opTime = cdr.getOpTimestamp();
        verifySimpleArrayThroughReader(cdr, rec, opTime, putfield, pMethod);
        verifySimpleArrayThroughIter(cdr, rec, opTime, putfield);
    }


    /**
     * A single-field write is expected as a MERGE record with a positive op timestamp. The field
     * path is passed unsplit to both checks.
     */
    public static void verifySimpleField(String strRowId, ChangeDataRecord cdr, Document rec, String putfield, PutMethod pMethod) throws IOException {
        TestCDPSUtil.verifyHead(cdr, true, strRowId, TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, 0L, ChangeOp.MERGE);
        System.out.println("field:"+putfield+"rec: "+rec);

        long opTime = cdr.getOpTimestamp();
        verifySimpleFieldThroughReader(cdr, rec, opTime, putfield, pMethod);
        verifySimpleFieldThroughIter(cdr, rec, opTime, putfield);
    }

    /**
     * Each ArrayInArray variant below follows the same pattern: check for a MERGE head, then the
     * variant's own reader check, then an iterator check that is not always its own.
     */
    public static void verifyArrayInArrayFieldL1(String strRowId, ChangeDataRecord cdr, Document rec, String putfield, PutMethod pMethod) throws IOException {
        TestCDPSUtil.verifyHead(cdr, true, strRowId, TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, 0L, ChangeOp.MERGE);
        System.out.println("field:"+putfield+"rec: "+rec);

        long opTime = cdr.getOpTimestamp();
        verifyArrayInArrayFieldL1ThroughReader(cdr, rec, opTime, putfield, pMethod);
        verifyArrayInArrayThroughIterL1(cdr, rec, opTime, putfield);
    }

    public static void verifyArrayInArrayFieldL2(String strRowId, ChangeDataRecord cdr, Document rec, String putfield, PutMethod pMethod) throws IOException {
        TestCDPSUtil.verifyHead(cdr, true, strRowId, TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, 0L, ChangeOp.MERGE);
        System.out.println("field:"+putfield+"rec: "+rec);

        long opTime = cdr.getOpTimestamp();
        verifyArrayInArrayFieldL2ThroughReader(cdr, rec, opTime, putfield, pMethod);
        // The L2 reader check is paired with the L1 iterator check. L3, L7, M2, M4, M5, M6, N1, N2
        // and N3 do the same. Only L4, L5, L6, M1, M3, N4 and N5 have iterator checks of their
        // own, so changing the L1 iterator check affects all of these cases.
        verifyArrayInArrayThroughIterL1(cdr, rec, opTime, putfield);
    }

    public static void verifyArrayInArrayFieldL3(String strRowId, ChangeDataRecord cdr, Document rec, String putfield, PutMethod pMethod) throws IOException {
        TestCDPSUtil.verifyHead(cdr, true, strRowId, TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, 0L, ChangeOp.MERGE);
        System.out.println("field:"+putfield+"rec: "+rec);

        long opTime = cdr.getOpTimestamp();
        verifyArrayInArrayFieldL3ThroughReader(cdr, rec, opTime, putfield, pMethod);
        verifyArrayInArrayThroughIterL1(cdr, rec, opTime, putfield);
    }

    public static void verifyArrayInArrayFieldL4(String strRowId, ChangeDataRecord cdr, Document rec, String putfield, PutMethod pMethod) throws IOException {
        TestCDPSUtil.verifyHead(cdr, true, strRowId, TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, 0L, ChangeOp.MERGE);
        System.out.println("field:"+putfield+"rec: "+rec);

        long opTime = cdr.getOpTimestamp();
        verifyArrayInArrayFieldL4ThroughReader(cdr, rec, opTime, putfield, pMethod);
        // L4 has its own iterator check instead of the shared L1 check.
        verifyArrayInArrayThroughIterL4(cdr, rec, opTime, putfield);
    }

    public static void verifyArrayInArrayFieldL5(String strRowId, ChangeDataRecord cdr, Document rec, String putfield, PutMethod pMethod) throws IOException {
        TestCDPSUtil.verifyHead(cdr, true, strRowId, TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, 0L, ChangeOp.MERGE);
        System.out.println("field:"+putfield+"rec: "+rec);

        long opTime = cdr.getOpTimestamp();
        verifyArrayInArrayFieldL5ThroughReader(cdr, rec, opTime, putfield, pMethod);
        // L5 has its own iterator check instead of the shared L1 check.
        verifyArrayInArrayThroughIterL5(cdr, rec, opTime, putfield);
    }

    public static void verifyArrayInArrayFieldL6(String strRowId, ChangeDataRecord cdr, Document rec, String putfield, PutMethod pMethod) throws IOException {
        TestCDPSUtil.verifyHead(cdr, true, strRowId, TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, 0L, ChangeOp.MERGE);
        System.out.println("field:"+putfield+"rec: "+rec);

        long opTime = cdr.getOpTimestamp();
        verifyArrayInArrayFieldL6ThroughReader(cdr, rec, opTime, putfield, pMethod);
        // L6 has its own iterator check instead of the shared L1 check.
        verifyArrayInArrayThroughIterL6(cdr, rec, opTime, putfield);
    }



    public static void verifyArrayInArrayFieldL7(String strRowId, ChangeDataRecord cdr, Document rec, String putfield, PutMethod pMethod) throws IOException {
        TestCDPSUtil.verifyHead(cdr, true, strRowId, TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, 0L, ChangeOp.MERGE);
        System.out.println("field:"+putfield+"rec: "+rec);

        long opTime = cdr.getOpTimestamp();
        verifyArrayInArrayFieldL7ThroughReader(cdr, rec, opTime, putfield, pMethod);
        verifyArrayInArrayThroughIterL1(cdr, rec, opTime, putfield);
    }

    public static void verifyArrayInArrayFieldM1(String strRowId, ChangeDataRecord cdr, Document rec, String putfield, PutMethod pMethod) throws IOException {
        TestCDPSUtil.verifyHead(cdr, true, strRowId, TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, 0L, ChangeOp.MERGE);
        System.out.println("field:"+putfield+"rec: "+rec);

        long opTime = cdr.getOpTimestamp();
        verifyArrayInArrayFieldM1ThroughReader(cdr, rec, opTime, putfield, pMethod);
        // M1 has its own iterator check instead of the shared L1 check.
        verifyArrayInArrayThroughIterM1(cdr, rec, opTime, putfield);
    }

    public static void verifyArrayInArrayFieldM2(String strRowId, ChangeDataRecord cdr, Document rec, String putfield, PutMethod pMethod) throws IOException {
        TestCDPSUtil.verifyHead(cdr, true, strRowId, TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, 0L, ChangeOp.MERGE);
        System.out.println("field:"+putfield+"rec: "+rec);

        long opTime = cdr.getOpTimestamp();
        verifyArrayInArrayFieldM2ThroughReader(cdr, rec, opTime, putfield, pMethod);
        verifyArrayInArrayThroughIterL1(cdr, rec, opTime, putfield);
    }

    public static void verifyArrayInArrayFieldM3(String strRowId, ChangeDataRecord cdr, Document rec, String putfield, PutMethod pMethod) throws IOException {
        TestCDPSUtil.verifyHead(cdr, true, strRowId, TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, 0L, ChangeOp.MERGE);
        System.out.println("field:"+putfield+"rec: "+rec);

        long opTime = cdr.getOpTimestamp();
        verifyArrayInArrayFieldM3ThroughReader(cdr, rec, opTime, putfield, pMethod);
        // M3 has its own iterator check instead of the shared L1 check.
        verifyArrayInArrayThroughIterM3(cdr, rec, opTime, putfield);
    }

    public static void verifyArrayInArrayFieldM4(String strRowId, ChangeDataRecord cdr, Document rec, String putfield, PutMethod pMethod) throws IOException {
        TestCDPSUtil.verifyHead(cdr, true, strRowId, TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, 0L, ChangeOp.MERGE);
        System.out.println("field:"+putfield+"rec: "+rec);

        long opTime = cdr.getOpTimestamp();
        verifyArrayInArrayFieldM4ThroughReader(cdr, rec, opTime, putfield, pMethod);
        verifyArrayInArrayThroughIterL1(cdr, rec, opTime, putfield);
    }

    public static void verifyArrayInArrayFieldM5(String strRowId, ChangeDataRecord cdr, Document rec, String putfield, PutMethod pMethod) throws IOException {
        TestCDPSUtil.verifyHead(cdr, true, strRowId, TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, 0L, ChangeOp.MERGE);
        System.out.println("field:"+putfield+"rec: "+rec);

        long opTime = cdr.getOpTimestamp();
        verifyArrayInArrayFieldM5ThroughReader(cdr, rec, opTime, putfield, pMethod);
        verifyArrayInArrayThroughIterL1(cdr, rec, opTime, putfield);
    }

    public static void verifyArrayInArrayFieldM6(String strRowId, ChangeDataRecord cdr, Document rec, String putfield, PutMethod pMethod) throws IOException {
        TestCDPSUtil.verifyHead(cdr, true, strRowId, TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, 0L, ChangeOp.MERGE);
        System.out.println("field:"+putfield+"rec: "+rec);

        long opTime = cdr.getOpTimestamp();
        verifyArrayInArrayFieldM6ThroughReader(cdr, rec, opTime, putfield, pMethod);
        verifyArrayInArrayThroughIterL1(cdr, rec, opTime, putfield);
    }

    public static void verifyArrayInArrayFieldN1(String strRowId, ChangeDataRecord cdr, Document rec, String putfield, PutMethod pMethod) throws IOException {
        TestCDPSUtil.verifyHead(cdr, true, strRowId, TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, 0L, ChangeOp.MERGE);
        System.out.println("field:"+putfield+"rec: "+rec);

        long opTime = cdr.getOpTimestamp();
        verifyArrayInArrayFieldN1ThroughReader(cdr, rec, opTime, putfield, pMethod);
        verifyArrayInArrayThroughIterL1(cdr, rec, opTime, putfield);
    }

    public static void verifyArrayInArrayFieldN2(String strRowId, ChangeDataRecord cdr, Document rec, String putfield, PutMethod pMethod) throws IOException {
        TestCDPSUtil.verifyHead(cdr, true, strRowId, TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, 0L, ChangeOp.MERGE);
        System.out.println("field:"+putfield+"rec: "+rec);

        long opTime = cdr.getOpTimestamp();
        verifyArrayInArrayFieldN2ThroughReader(cdr, rec, opTime, putfield, pMethod);
        verifyArrayInArrayThroughIterL1(cdr, rec, opTime, putfield);
    }

    public static void verifyArrayInArrayFieldN3(String strRowId, ChangeDataRecord cdr, Document rec, String putfield, PutMethod pMethod) throws IOException {
        TestCDPSUtil.verifyHead(cdr, true, strRowId, TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, 0L, ChangeOp.MERGE);
        System.out.println("field:"+putfield+"rec: "+rec);

        long opTime = cdr.getOpTimestamp();
        verifyArrayInArrayFieldN3ThroughReader(cdr, rec, opTime, putfield, pMethod);
        verifyArrayInArrayThroughIterL1(cdr, rec, opTime, putfield);
    }

    public static void verifyArrayInArrayFieldN4(String strRowId, ChangeDataRecord cdr, Document rec, String putfield, PutMethod pMethod) throws IOException {
        TestCDPSUtil.verifyHead(cdr, true, strRowId, TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, 0L, ChangeOp.MERGE);
        System.out.println("field:"+putfield+"rec: "+rec);

        long opTime = cdr.getOpTimestamp();
        verifyArrayInArrayFieldN4ThroughReader(cdr, rec, opTime, putfield, pMethod);
        // N4 has its own iterator check instead of the shared L1 check.
        verifyArrayInArrayThroughIterN4(cdr, rec, opTime, putfield);
    }

    public static void verifyArrayInArrayFieldN5(String strRowId, ChangeDataRecord cdr, Document rec, String putfield, PutMethod pMethod) throws IOException {
        TestCDPSUtil.verifyHead(cdr, true, strRowId, TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, 0L, ChangeOp.MERGE);
        System.out.println("field:"+putfield+"rec: "+rec);

        long opTime = cdr.getOpTimestamp();
        verifyArrayInArrayFieldN5ThroughReader(cdr, rec, opTime, putfield, pMethod);
        // N5 has its own iterator check instead of the shared L1 check.
        verifyArrayInArrayThroughIterN5(cdr, rec, opTime, putfield);
    }


    /**
     * Checks one consumed change record against the preset write at position getCount.
     * presetValues and presetFieldNames must be parallel lists with at least getCount + 1 entries.
     * Both are read before the switch, so even VerifyRowDelete, which uses neither, needs entries
     * there, or an IndexOutOfBoundsException is thrown. A VerifyMethod with no case falls to
     * default and passes without any check.
     */
    public static void processOneNode(String strRowId, VerifyMethod vfMethod, PutMethod pMethod, ConsumerRecord<byte[], ChangeDataRecord> crec, int getCount, String msg, boolean isDebug,
                                      boolean isMcf, List<Document> presetValues, List<String> presetFieldNames) throws IOException {
        // Only the record value is checked; the Kafka key is never read here.
        ChangeDataRecord cdr = crec.value();
        Document putrec = presetValues.get(getCount);
        String putfield = presetFieldNames.get(getCount);
        // Debug output is printed before verification, so the header and both views of the record
        // are visible even when a check below fails.
        if (isDebug) {
            System.out.println("\n------ " + strRowId + ":" + msg + "--------\n" +
                    putrec + "\n");
            TestCDPSUtil.printChangeRecHeader(cdr);
            TestCDPSUtil.printChangeDataThroughReader(cdr);
            TestCDPSUtil.printChangeDataThroughIter(cdr);
        }
        switch (vfMethod) {
            case VerifySimpleMap:
                verifySimpleMap(strRowId, cdr, putrec, isMcf);
                break;
            case VerifyReplaceRowMap:
                // Replace-row checks take isMcf but neither the field name nor pMethod.
                verifyReplaceRowMap(strRowId, cdr, putrec, isMcf);
                break;
            case VerifyCFMap:
                verifyCFMap(strRowId, cdr, putrec, putfield, pMethod);
                break;
            case VerifyRowDelete:
                // Row deletes are checked from the row id and record alone.
                TestCDPSUtil.verifyRowDelete(strRowId, cdr);
                break;
            case VerifyFieldDelete:
                // Field deletes take the field path but no pMethod.
                verifyFieldDelete(strRowId, cdr, putrec, putfield);
                break;
            case VerifySimpleArray:
                verifySimpleArray(strRowId, cdr, putrec, putfield, pMethod);
                break;
            case VerifySimpleField:
                verifySimpleField(strRowId, cdr, putrec, putfield, pMethod);
                break;
            case VerifyArrayInArrayFieldL1:
                verifyArrayInArrayFieldL1(strRowId, cdr, putrec, putfield, pMethod);
                break;
            case VerifyArrayInArrayFieldL2:
                verifyArrayInArrayFieldL2(strRowId, cdr, putrec, putfield, pMethod);
                break;
            case VerifyArrayInArrayFieldL3:
                verifyArrayInArrayFieldL3(strRowId, cdr, putrec, putfield, pMethod);
                break;
            case VerifyArrayInArrayFieldL4:
                verifyArrayInArrayFieldL4(strRowId, cdr, putrec, putfield, pMethod);
                break;
            case VerifyArrayInArrayFieldL5:
                verifyArrayInArrayFieldL5(strRowId, cdr, putrec, putfield, pMethod);
                break;
            case VerifyArrayInArrayFieldL6:
                verifyArrayInArrayFieldL6(strRowId, cdr, putrec, putfield, pMethod);
                break;
            case VerifyArrayInArrayFieldL7:
                verifyArrayInArrayFieldL7(strRowId, cdr, putrec, putfield, pMethod);
                break;
            case VerifyArrayInArrayFieldM1:
                verifyArrayInArrayFieldM1(strRowId, cdr, putrec, putfield, pMethod);
                break;
            case VerifyArrayInArrayFieldM2:
                verifyArrayInArrayFieldM2(strRowId, cdr, putrec, putfield, pMethod);
                break;
            case VerifyArrayInArrayFieldM3:
                verifyArrayInArrayFieldM3(strRowId, cdr, putrec, putfield, pMethod);
                break;
            case VerifyArrayInArrayFieldM4:
                verifyArrayInArrayFieldM4(strRowId, cdr, putrec, putfield, pMethod);
                break;
            case VerifyArrayInArrayFieldM5:
                verifyArrayInArrayFieldM5(strRowId, cdr, putrec, putfield, pMethod);
                break;
            case VerifyArrayInArrayFieldM6:
                verifyArrayInArrayFieldM6(strRowId, cdr, putrec, putfield, pMethod);
                break;
            case VerifyArrayInArrayFieldN1:
                verifyArrayInArrayFieldN1(strRowId, cdr, putrec, putfield, pMethod);
                break;
            case VerifyArrayInArrayFieldN2:
                verifyArrayInArrayFieldN2(strRowId, cdr, putrec, putfield, pMethod);
                break;
            case VerifyArrayInArrayFieldN3:
                verifyArrayInArrayFieldN3(strRowId, cdr, putrec, putfield, pMethod);
                break;
            case VerifyArrayInArrayFieldN4:
                verifyArrayInArrayFieldN4(strRowId, cdr, putrec, putfield, pMethod);
                break;
            case VerifyArrayInArrayFieldN5:
                verifyArrayInArrayFieldN5(strRowId, cdr, putrec, putfield, pMethod);
                break;
            default:
                break;
        }
    }
}
