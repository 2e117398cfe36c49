package com.galvitor.db.cdc.tests;

import com.galvitor.db.Table;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.ClusterTest;
import java.util.List;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.ojai.store.cdc.ChangeDataRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cluster test of change data records for JSON tables. The same mutations go to two source tables,
 * Mcf and Scf. Each change record read from the matching destination topic is checked against the
 * expected document and field path recorded when the mutation was made.
 */
@Category(ClusterTest.class)
public class TestCDPSJSONWithCluster  extends BaseTest {

    /**
     * Kind of mutation behind a change record, passed to processOneNode next to the VerifyMethod.
     * Row-level checks pass null instead.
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

    private static final Logger _logger = LoggerFactory.getLogger(TestCDPSJSONWithCluster.class);
    /**
     * This static state is shared by the whole test. The presetValues and presetFieldNames lists
     * must be non-null and modifiable when the test runs, because it appends to them.
     */
    private static  String                                            cdpsMcfDstTopicName = null;
    private static  String                                            cdpsScfDstTopicName = null;
    private static  Table                                             jsonMcfSrcTable = null;
    private static  Table                                             jsonScfSrcTable = null;
    private static  KafkaConsumer<byte[], ChangeDataRecord>           consumerMcf = null;
    private static  KafkaConsumer<byte[], ChangeDataRecord>           consumerScf = null;
    private static  List<Document>                                    presetValuesMcf = null;
    private static  List<Document>                                    presetValuesScf = null;
    private static  List<String>                                      presetFieldNamesScf = null;
    private static  List<String>                                      presetFieldNamesMcf = null;
    /**
     * Number of records with expected entries in the preset lists. It must grow by exactly one per
     * mutation step, since bucketPutCount is derived from it.
     */
    private static  int                                               putCount = 0;
    /**
     * Row layout: row 0 has all types, rows 1..initMapNum-1 are simple maps, and rows
     * initMapNum..initRowNum-1 are arrays with all types. initMapNum + 1 must stay below
     * initRowNum, because that row takes the array-in-array steps.
     */
    private static  int                                               initMapNum = 7;
    private static  int                                               initRowNum = 10;
    /**
     * Expected document that the row8 array-in-array chain starts from. Only the first array step
     * uses it; later steps use the previous step's result.
     */
    private static  Document                                          arrayWithAllTypeRec = null;


    /**
     * Phase one checks the initRowNum records read from both topics. Phase two mutates both
     * tables, fetches the resulting change records and checks each one in the order the mutations
     * were made.
     */
    @Test
    public void testJsonConsumer() throws Exception {
        List<ConsumerRecord<byte[], ChangeDataRecord>> getListMcf = null;
        List<ConsumerRecord<byte[], ChangeDataRecord>> getListScf = null;
        ConsumerRecord<byte[], ChangeDataRecord> crec = null;
        ChangeDataRecord cdr = null;
        int getCount = 0;
        String strRowId = null;
        Document putrec = null;
        Document mutrecMcf = null;
        Document mutrecScf = null;
        // When true, the row 0 records are dumped before checking; the later loops print
        // regardless.
        boolean isDebug = false;

        // The consumers start before any mutation below and are reused for the second fetch.
        consumerMcf = TestCDPSUtil.startConsumer(cdpsMcfDstTopicName);
        consumerScf = TestCDPSUtil.startConsumer(cdpsScfDstTopicName);

        // fetch the records written before the bucket mutations.
        getListMcf = TestCDPSUtil.fetchChangeData(initRowNum, consumerMcf);
        // Indices 0..initRowNum-1 of both lists are read below, so each fetch must return at least
        // initRowNum records.
        getListScf = TestCDPSUtil.fetchChangeData(initRowNum, consumerScf);
        // In this phase record i is expected to belong to row i, so the change records must arrive
        // in row order.
        strRowId = "row" + getCount;

        //MCF
        crec = getListMcf.get(getCount);
        cdr = (ChangeDataRecord)crec.value();
        if (isDebug) {
            System.out.println("\n------ "  + strRowId + "--------");
            TestCDPSUtil.printChangeRecHeader(cdr);
            TestCDPSUtil.printChangeDataThroughIter(cdr);
            TestCDPSUtil.printChangeDataThroughReader(cdr);
        }
        putrec = presetValuesMcf.get(getCount);
        verifyDataWithAllTypes(strRowId, cdr, putrec);

        //SCF
        crec = getListScf.get(getCount);
        cdr = (ChangeDataRecord)crec.value();

        if (isDebug) {
            System.out.println("\n------ "  + strRowId + "--------");
            TestCDPSUtil.printChangeRecHeader(cdr);
            TestCDPSUtil.printChangeDataThroughIter(cdr);
            TestCDPSUtil.printChangeDataThroughReader(cdr);
        }
        putrec = presetValuesScf.get(getCount);
        verifyDataWithAllTypes(strRowId, cdr, putrec);
        // Row 0 is done, so the simple-map loop starts at row 1.
        getCount++;

        // Rows 1..initMapNum-1 (1..6) hold simple maps. Row 0 was checked above with the all-types
        // check.
        for (; getCount < initMapNum; ++getCount) {
            strRowId = "row" + getCount;

            //MCF
            crec = getListMcf.get(getCount);
            cdr = (ChangeDataRecord)crec.value();

            putrec = presetValuesMcf.get(getCount);
            System.out.println("\n------ MCF "  + strRowId + "--------");
            TestCDPSUtil.printChangeRecHeader(cdr);
            TestCDPSUtil.printChangeDataThroughReader(cdr);
            TestCDPSUtil.printChangeDataThroughIter(cdr);

            // true selects the Mcf form of the check; the Scf call below passes false.
            verifySimpleMap(strRowId, cdr, putrec, true);

            //SCF
            crec = getListScf.get(getCount);
            cdr = (ChangeDataRecord)crec.value();

            putrec = presetValuesScf.get(getCount);
            System.out.println("\n------ SCF "  + strRowId + "--------");
            TestCDPSUtil.printChangeRecHeader(cdr);
            TestCDPSUtil.printChangeDataThroughReader(cdr);
            TestCDPSUtil.printChangeDataThroughIter(cdr);
            verifySimpleMap(strRowId, cdr, putrec, false);

        }



        // Rows initMapNum..initRowNum-1 (7..9) hold arrays with all types. After this loop
        // getCount equals initRowNum (10), the index of the first mutation in the preset lists.
        for (; getCount < initRowNum; ++getCount) {
            strRowId = "row" + getCount;

            //MCF
            crec = getListMcf.get(getCount);
            cdr = (ChangeDataRecord)crec.value();

            putrec = presetValuesMcf.get(getCount);
            System.out.println("\n------ MCF "  + strRowId + "--------");
            System.out.println("\nMCF rec:" + putrec);
            TestCDPSUtil.printChangeRecHeader(cdr);
            TestCDPSUtil.printChangeDataThroughReader(cdr);
            TestCDPSUtil.printChangeDataThroughIter(cdr);

            verifyArrayWithAllTypes(strRowId, cdr, putrec, true);

            //SCF
            crec = getListScf.get(getCount);
            cdr = (ChangeDataRecord)crec.value();

            putrec = presetValuesScf.get(getCount);
            System.out.println("\n------ SCF "  + strRowId + "--------");
            System.out.println("\nSCF rec:" + putrec);
            TestCDPSUtil.printChangeRecHeader(cdr);
            TestCDPSUtil.printChangeDataThroughReader(cdr);
            TestCDPSUtil.printChangeDataThroughIter(cdr);
            verifyArrayWithAllTypes(strRowId, cdr, putrec, false);
        }


        _logger.info("passed verify mutations from copyRegion");

        // now do operations specific to the bucket test.
        System.out.println("putCount " + putCount + ". Now generating mutations for bucket replication:");

        // Each mutation group uses its own row (row1 to row5, then row8), so one group's changes
        // never alter the row another group verifies.
        int rowOpId = 1;
        strRowId = "row"+rowOpId;

        // row put
        System.out.println("bucket row put");
        // Replace, delete and insert on row1 yield three change records in this order. The row
        // checks below expect the same order and verify the insert the same way as the replace.
        mutrecMcf = replaceRow(strRowId, jsonMcfSrcTable);
        mutrecScf = replaceRow(strRowId, jsonScfSrcTable);
        // Every mutation step appends exactly one expected document and one field path per table,
        // and bumps putCount. processOneNode later reads these lists by getCount, so generation
        // order and verification order must match one for one. A step added on one side only
        // shifts every later check onto the wrong entry.
        presetValuesMcf.add(mutrecMcf);
        presetValuesScf.add(mutrecScf);
        // Row-level steps record an empty field path because they affect the whole row.
        presetFieldNamesMcf.add("");
        presetFieldNamesScf.add("");
        putCount++;

        deleteRow(strRowId, jsonMcfSrcTable);
        deleteRow(strRowId, jsonScfSrcTable);
        // A delete records null as its expected document; the delete checks get no document to
        // compare against.
        presetValuesMcf.add(null);
        presetValuesScf.add(null);
        presetFieldNamesMcf.add("");
        presetFieldNamesScf.add("");
        putCount++;

        mutrecMcf = insertRow(strRowId, jsonMcfSrcTable);
        mutrecScf = insertRow(strRowId, jsonScfSrcTable);
        presetValuesMcf.add(mutrecMcf);
        presetValuesScf.add(mutrecScf);
        presetFieldNamesMcf.add("");
        presetFieldNamesScf.add("");
        putCount++;


        // cf mutation
        System.out.println("bucket CF put");
        // cfOpId 2, mapOpId 3, aryOpId 4 and mfOpId 5 follow rowOpId 1, so every group's row stays
        // inside the simple-map rows 1..6.
        int cfOpId = rowOpId+1;
        strRowId = "row"+cfOpId;

        mutrecMcf = replaceMap(strRowId, "mapD", jsonMcfSrcTable);
        mutrecScf = replaceMap(strRowId, "mapD", jsonScfSrcTable);
        presetValuesMcf.add(mutrecMcf);
        presetValuesScf.add(mutrecScf);
        presetFieldNamesMcf.add("mapD");
        presetFieldNamesScf.add("mapD");
        putCount++;

        deleteField(strRowId, "mapB.mapC", jsonMcfSrcTable);
        deleteField(strRowId, "mapB.mapC", jsonScfSrcTable);
        presetValuesMcf.add(null);
        presetValuesScf.add(null);
        presetFieldNamesMcf.add("mapB.mapC");
        presetFieldNamesScf.add("mapB.mapC");
        putCount++;

        mutrecMcf = insertMap(strRowId, "mapB.mapC", jsonMcfSrcTable);
        mutrecScf = insertMap(strRowId, "mapB.mapC", jsonScfSrcTable);
        presetValuesMcf.add(mutrecMcf);
        presetValuesScf.add(mutrecScf);
        presetFieldNamesMcf.add("mapB.mapC");
        presetFieldNamesScf.add("mapB.mapC");
        putCount++;

        mutrecMcf = replaceMap(strRowId, "mapE", jsonMcfSrcTable);
        mutrecScf = replaceMap(strRowId, "mapE", jsonScfSrcTable);
        presetValuesMcf.add(mutrecMcf);
        presetValuesScf.add(mutrecScf);
        presetFieldNamesMcf.add("mapE");
        presetFieldNamesScf.add("mapE");
        putCount++;

        deleteField(strRowId, "mapE", jsonMcfSrcTable);
        deleteField(strRowId, "mapE", jsonScfSrcTable);
        presetValuesMcf.add(null);
        presetValuesScf.add(null);
        presetFieldNamesMcf.add("mapE");
        presetFieldNamesScf.add("mapE");
        putCount++;

        mutrecMcf = insertMap(strRowId, "mapE", jsonMcfSrcTable);
        mutrecScf = insertMap(strRowId, "mapE", jsonScfSrcTable);
        presetValuesMcf.add(mutrecMcf);
        presetValuesScf.add(mutrecScf);
        presetFieldNamesMcf.add("mapE");
        presetFieldNamesScf.add("mapE");
        putCount++;


        // map put

        System.out.println("bucket map put");
        int mapOpId = cfOpId+1;
        strRowId = "row"+mapOpId;

        mutrecMcf = replaceMap(strRowId, "mapA.mapAX", jsonMcfSrcTable);
        mutrecScf = replaceMap(strRowId, "mapA.mapAX", jsonScfSrcTable);
        presetValuesMcf.add(mutrecMcf);
        presetValuesScf.add(mutrecScf);
        presetFieldNamesMcf.add("mapA.mapAX");
        presetFieldNamesScf.add("mapA.mapAX");
        putCount++;

        deleteField(strRowId, "mapA.mapAX", jsonMcfSrcTable);
        deleteField(strRowId, "mapA.mapAX", jsonScfSrcTable);
        presetValuesMcf.add(null);
        presetValuesScf.add(null);
        presetFieldNamesMcf.add("mapA.mapAX");
        presetFieldNamesScf.add("mapA.mapAX");
        putCount++;

        mutrecMcf = insertMap(strRowId, "mapA.mapAX", jsonMcfSrcTable);
        mutrecScf = insertMap(strRowId, "mapA.mapAX", jsonScfSrcTable);
        presetValuesMcf.add(mutrecMcf);
        presetValuesScf.add(mutrecScf);
        presetFieldNamesMcf.add("mapA.mapAX");
        presetFieldNamesScf.add("mapA.mapAX");
        putCount++;

        mutrecMcf = replaceMap(strRowId, "mapD.mapDX", jsonMcfSrcTable);
        mutrecScf = replaceMap(strRowId, "mapD.mapDX", jsonScfSrcTable);
        presetValuesMcf.add(mutrecMcf);
        presetValuesScf.add(mutrecScf);
        presetFieldNamesMcf.add("mapD.mapDX");
        presetFieldNamesScf.add("mapD.mapDX");
        putCount++;

        deleteField(strRowId, "mapD.mapDX", jsonMcfSrcTable);
        deleteField(strRowId, "mapD.mapDX", jsonScfSrcTable);
        presetValuesMcf.add(null);
        presetValuesScf.add(null);
        presetFieldNamesMcf.add("mapD.mapDX");
        presetFieldNamesScf.add("mapD.mapDX");
        putCount++;

        mutrecMcf = insertMap(strRowId, "mapD.mapDX", jsonMcfSrcTable);
        mutrecScf = insertMap(strRowId, "mapD.mapDX", jsonScfSrcTable);
        presetValuesMcf.add(mutrecMcf);
        presetValuesScf.add(mutrecScf);
        presetFieldNamesMcf.add("mapD.mapDX");
        presetFieldNamesScf.add("mapD.mapDX");
        putCount++;

        mutrecMcf = replaceMap(strRowId, "mapE.mapEX", jsonMcfSrcTable);
        mutrecScf = replaceMap(strRowId, "mapE.mapEX", jsonScfSrcTable);
        presetValuesMcf.add(mutrecMcf);
        presetValuesScf.add(mutrecScf);
        presetFieldNamesMcf.add("mapE.mapEX");
        presetFieldNamesScf.add("mapE.mapEX");
        putCount++;

        deleteField(strRowId, "mapE.mapEX", jsonMcfSrcTable);
        deleteField(strRowId, "mapE.mapEX", jsonScfSrcTable);
        presetValuesMcf.add(null);
        presetValuesScf.add(null);
        presetFieldNamesMcf.add("mapE.mapEX");
        presetFieldNamesScf.add("mapE.mapEX");
        putCount++;

        mutrecMcf = insertMap(strRowId, "mapE.mapEX", jsonMcfSrcTable);
        mutrecScf = insertMap(strRowId, "mapE.mapEX", jsonScfSrcTable);
        presetValuesMcf.add(mutrecMcf);
        presetValuesScf.add(mutrecScf);
        presetFieldNamesMcf.add("mapE.mapEX");
        presetFieldNamesScf.add("mapE.mapEX");
        putCount++;


        // array put

        System.out.println("bucket array put");
        int aryOpId = mapOpId+1;
        strRowId = "row"+aryOpId;

        mutrecMcf = replaceArray(strRowId, "mapA.arrayAX", jsonMcfSrcTable);
        mutrecScf = replaceArray(strRowId, "mapA.arrayAX", jsonScfSrcTable);
        presetValuesMcf.add(mutrecMcf);
        presetValuesScf.add(mutrecScf);
        presetFieldNamesMcf.add("mapA.arrayAX");
        presetFieldNamesScf.add("mapA.arrayAX");
        putCount++;

        deleteField(strRowId, "mapA.arrayAX", jsonMcfSrcTable);
        deleteField(strRowId, "mapA.arrayAX", jsonScfSrcTable);
        presetValuesMcf.add(null);
        presetValuesScf.add(null);
        presetFieldNamesMcf.add("mapA.arrayAX");
        presetFieldNamesScf.add("mapA.arrayAX");
        putCount++;

        mutrecMcf = insertArray(strRowId, "mapA.arrayAX", jsonMcfSrcTable);
        mutrecScf = insertArray(strRowId, "mapA.arrayAX", jsonScfSrcTable);
        presetValuesMcf.add(mutrecMcf);
        presetValuesScf.add(mutrecScf);
        presetFieldNamesMcf.add("mapA.arrayAX");
        presetFieldNamesScf.add("mapA.arrayAX");
        putCount++;

        mutrecMcf = replaceArray(strRowId, "mapB.mapC.arrayAX", jsonMcfSrcTable);
        mutrecScf = replaceArray(strRowId, "mapB.mapC.arrayAX", jsonScfSrcTable);
        presetValuesMcf.add(mutrecMcf);
        presetValuesScf.add(mutrecScf);
        presetFieldNamesMcf.add("mapB.mapC.arrayAX");
        presetFieldNamesScf.add("mapB.mapC.arrayAX");
        putCount++;

        deleteField(strRowId, "mapB.mapC.arrayAX", jsonMcfSrcTable);
        deleteField(strRowId, "mapB.mapC.arrayAX", jsonScfSrcTable);
        presetValuesMcf.add(null);
        presetValuesScf.add(null);
        presetFieldNamesMcf.add("mapB.mapC.arrayAX");
        presetFieldNamesScf.add("mapB.mapC.arrayAX");
        putCount++;

        mutrecMcf = insertArray(strRowId, "mapB.mapC.arrayAX", jsonMcfSrcTable);
        mutrecScf = insertArray(strRowId, "mapB.mapC.arrayAX", jsonScfSrcTable);
        presetValuesMcf.add(mutrecMcf);
        presetValuesScf.add(mutrecScf);
        presetFieldNamesMcf.add("mapB.mapC.arrayAX");
        presetFieldNamesScf.add("mapB.mapC.arrayAX");
        putCount++;

        mutrecMcf = replaceArray(strRowId, "mapE.arrayAX", jsonMcfSrcTable);
        mutrecScf = replaceArray(strRowId, "mapE.arrayAX", jsonScfSrcTable);
        presetValuesMcf.add(mutrecMcf);
        presetValuesScf.add(mutrecScf);
        presetFieldNamesMcf.add("mapE.arrayAX");
        presetFieldNamesScf.add("mapE.arrayAX");
        putCount++;

        deleteField(strRowId, "mapE.arrayAX", jsonMcfSrcTable);
        deleteField(strRowId, "mapE.arrayAX", jsonScfSrcTable);
        presetValuesMcf.add(null);
        presetValuesScf.add(null);
        presetFieldNamesMcf.add("mapE.arrayAX");
        presetFieldNamesScf.add("mapE.arrayAX");
        putCount++;

        mutrecMcf = insertArray(strRowId, "mapE.arrayAX", jsonMcfSrcTable);
        mutrecScf = insertArray(strRowId, "mapE.arrayAX", jsonScfSrcTable);
        presetValuesMcf.add(mutrecMcf);
        presetValuesScf.add(mutrecScf);
        presetFieldNamesMcf.add("mapE.arrayAX");
        presetFieldNamesScf.add("mapE.arrayAX");
        putCount++;

        // map Field

        System.out.println("putCount " + putCount + ". bucket map field put");
        int mfOpId = aryOpId+1;
        strRowId = "row"+mfOpId;

        mutrecMcf = replaceField(strRowId, "mfield", jsonMcfSrcTable);
        mutrecScf = replaceField(strRowId, "mfield", jsonScfSrcTable);
        presetValuesMcf.add(mutrecMcf);
        presetValuesScf.add(mutrecScf);
        presetFieldNamesMcf.add("mfield");
        presetFieldNamesScf.add("mfield");
        putCount++;

        deleteField(strRowId, "mfield", jsonMcfSrcTable);
        deleteField(strRowId, "mfield", jsonScfSrcTable);
        presetValuesMcf.add(null);
        presetValuesScf.add(null);
        presetFieldNamesMcf.add("mfield");
        presetFieldNamesScf.add("mfield");
        putCount++;

        mutrecMcf = insertField(strRowId, "mfield", jsonMcfSrcTable);
        mutrecScf = insertField(strRowId, "mfield", jsonScfSrcTable);
        presetValuesMcf.add(mutrecMcf);
        presetValuesScf.add(mutrecScf);
        presetFieldNamesMcf.add("mfield");
        presetFieldNamesScf.add("mfield");
        putCount++;

        mutrecMcf = replaceField(strRowId, "mapB.mfield", jsonMcfSrcTable);
        mutrecScf = replaceField(strRowId, "mapB.mfield", jsonScfSrcTable);
        presetValuesMcf.add(mutrecMcf);
        presetValuesScf.add(mutrecScf);
        presetFieldNamesMcf.add("mapB.mfield");
        presetFieldNamesScf.add("mapB.mfield");
        putCount++;

        deleteField(strRowId, "mapB.mfield", jsonMcfSrcTable);
        deleteField(strRowId, "mapB.mfield", jsonScfSrcTable);
        presetValuesMcf.add(null);
        presetValuesScf.add(null);
        presetFieldNamesMcf.add("mapB.mfield");
        presetFieldNamesScf.add("mapB.mfield");
        putCount++;

        mutrecMcf = insertField(strRowId, "mapB.mfield", jsonMcfSrcTable);
        mutrecScf = insertField(strRowId, "mapB.mfield", jsonScfSrcTable);
        presetValuesMcf.add(mutrecMcf);
        presetValuesScf.add(mutrecScf);
        presetFieldNamesMcf.add("mapB.mfield");
        presetFieldNamesScf.add("mapB.mfield");
        putCount++;

        mutrecMcf = replaceField(strRowId, "mapE.mfield", jsonMcfSrcTable);
        mutrecScf = replaceField(strRowId, "mapE.mfield", jsonScfSrcTable);
        presetValuesMcf.add(mutrecMcf);
        presetValuesScf.add(mutrecScf);
        presetFieldNamesMcf.add("mapE.mfield");
        presetFieldNamesScf.add("mapE.mfield");
        putCount++;

        deleteField(strRowId, "mapE.mfield", jsonMcfSrcTable);
        deleteField(strRowId, "mapE.mfield", jsonScfSrcTable);
        presetValuesMcf.add(null);
        presetValuesScf.add(null);
        presetFieldNamesMcf.add("mapE.mfield");
        presetFieldNamesScf.add("mapE.mfield");
        putCount++;

        mutrecMcf = insertField(strRowId, "mapE.mfield", jsonMcfSrcTable);
        mutrecScf = insertField(strRowId, "mapE.mfield", jsonScfSrcTable);
        presetValuesMcf.add(mutrecMcf);
        presetValuesScf.add(mutrecScf);
        presetFieldNamesMcf.add("mapE.mfield");
        presetFieldNamesScf.add("mapE.mfield");
        putCount++;

        // Array in Array put

        System.out.println("putCount " + putCount + "record, now go to bucket array field put");
        // The array-in-array steps use row8 (initMapNum + 1 = 8), not mfOpId + 1. The row must lie
        // in the range initMapNum..initRowNum-1 that was checked with verifyArrayWithAllTypes, and
        // its expected chain starts from arrayWithAllTypeRec. Changing initMapNum or initRowNum
        // moves this row.
        int afOpId = initMapNum+1;
        strRowId = "row"+afOpId;

        // Only the Mcf table is read between steps; the Scf table gets the same mutations without
        // being read back.
        TestCDPSUtil.fetchTableRecAndPause(strRowId, jsonMcfSrcTable, false);

        // test replace field with array.
        mutrecMcf= replaceArrayItem(strRowId, "ArrayInArray[0]", "teacher1", jsonMcfSrcTable, arrayWithAllTypeRec);
        mutrecScf= replaceArrayItem(strRowId, "ArrayInArray[0]", "teacher1", jsonScfSrcTable, arrayWithAllTypeRec);
        presetValuesMcf.add(mutrecMcf);
        presetValuesScf.add(mutrecScf);
        presetFieldNamesMcf.add("ArrayInArray[0]");
        presetFieldNamesScf.add("ArrayInArray[0]");
        putCount++;

        TestCDPSUtil.fetchTableRecAndPause(strRowId, jsonMcfSrcTable, false);


        // test replace solo element in array
        mutrecMcf= replaceArrayItem(strRowId, "ArrayInArray[1][1]", "K", jsonMcfSrcTable, mutrecMcf);
        mutrecScf= replaceArrayItem(strRowId, "ArrayInArray[1][1]", "K", jsonScfSrcTable, mutrecScf);
        presetValuesMcf.add(mutrecMcf);
        presetValuesScf.add(mutrecScf);
        presetFieldNamesMcf.add("ArrayInArray[1][1]");
        presetFieldNamesScf.add("ArrayInArray[1][1]");
        putCount++;


        TestCDPSUtil.fetchTableRecAndPause(strRowId, jsonMcfSrcTable, false);

        // test replace array item beyond the end, expected at the corrected index
        mutrecMcf= replaceArrayItem(strRowId, "ArrayInArray[1][3]", "G3", jsonMcfSrcTable, mutrecMcf, "ArrayInArray[1][2]");
        mutrecScf= replaceArrayItem(strRowId, "ArrayInArray[1][3]", "G3", jsonScfSrcTable, mutrecScf, "ArrayInArray[1][2]");
        presetValuesMcf.add(mutrecMcf);
        presetValuesScf.add(mutrecScf);
        presetFieldNamesMcf.add("ArrayInArray[1][3]");
        presetFieldNamesScf.add("ArrayInArray[1][3]");
        putCount++;


        TestCDPSUtil.fetchTableRecAndPause(strRowId, jsonMcfSrcTable, false);
        // test delete array element which is array type
        mutrecMcf= deleteArrayField(strRowId, "ArrayInArray[0]", jsonMcfSrcTable, mutrecMcf);
        mutrecScf= deleteArrayField(strRowId, "ArrayInArray[0]", jsonScfSrcTable, mutrecScf);
        presetValuesMcf.add(mutrecMcf);
        presetValuesScf.add(mutrecScf);
        presetFieldNamesMcf.add("ArrayInArray[0]");
        presetFieldNamesScf.add("ArrayInArray[0]");
        putCount++;


        TestCDPSUtil.fetchTableRecAndPause(strRowId, jsonMcfSrcTable, false);
        mutrecMcf= deleteArrayField(strRowId, "ArrayInArray[1][1]", jsonMcfSrcTable, mutrecMcf);
        mutrecScf= deleteArrayField(strRowId, "ArrayInArray[1][1]", jsonScfSrcTable, mutrecScf);
        presetValuesMcf.add(mutrecMcf);
        presetValuesScf.add(mutrecScf);
        presetFieldNamesMcf.add("ArrayInArray[1][1]");
        presetFieldNamesScf.add("ArrayInArray[1][1]");
        putCount++;


        TestCDPSUtil.fetchTableRecAndPause(strRowId, jsonMcfSrcTable, true);
        // test delete array solo element in array
        mutrecMcf= deleteArrayField(strRowId, "ArrayInArray[1][5]", jsonMcfSrcTable, mutrecMcf);
        mutrecScf= deleteArrayField(strRowId, "ArrayInArray[1][5]", jsonScfSrcTable, mutrecScf);
        presetValuesMcf.add(mutrecMcf);
        presetValuesScf.add(mutrecScf);
        presetFieldNamesMcf.add("ArrayInArray[1][5]");
        presetFieldNamesScf.add("ArrayInArray[1][5]");
        putCount++;

        TestCDPSUtil.fetchTableRecAndPause(strRowId, jsonMcfSrcTable, true);
        // test replace array inside the array
        mutrecMcf= replaceArrayInArray(strRowId, "ArrayInArray[1]", jsonMcfSrcTable, mutrecMcf);
        mutrecScf= replaceArrayInArray(strRowId, "ArrayInArray[1]", jsonScfSrcTable, mutrecScf);
        presetValuesMcf.add(mutrecMcf);
        presetValuesScf.add(mutrecScf);
        presetFieldNamesMcf.add("ArrayInArray[1]");
        presetFieldNamesScf.add("ArrayInArray[1]");
        putCount++;

        TestCDPSUtil.fetchTableRecAndPause(strRowId, jsonMcfSrcTable, false);

        // test delete simple array item
        mutrecMcf= deleteArrayField(strRowId, "mapB.mapC.SimpleArray[1]", jsonMcfSrcTable, mutrecMcf);
        mutrecScf= deleteArrayField(strRowId, "mapB.mapC.SimpleArray[1]", jsonScfSrcTable, mutrecScf);
        presetValuesMcf.add(mutrecMcf);
        presetValuesScf.add(mutrecScf);
        presetFieldNamesMcf.add("mapB.mapC.SimpleArray[1]");
        presetFieldNamesScf.add("mapB.mapC.SimpleArray[1]");
        putCount++;

        TestCDPSUtil.fetchTableRecAndPause(strRowId, jsonMcfSrcTable, false);

        // test replace array element on the last element
        mutrecMcf= replaceArrayItem(strRowId, "mapB.mapC.SimpleArray[1]", "summer", jsonMcfSrcTable, mutrecMcf);
        mutrecScf= replaceArrayItem(strRowId, "mapB.mapC.SimpleArray[1]", "summer", jsonScfSrcTable, mutrecScf);
        presetValuesMcf.add(mutrecMcf);
        presetValuesScf.add(mutrecScf);
        presetFieldNamesMcf.add("mapB.mapC.SimpleArray[1]");
        presetFieldNamesScf.add("mapB.mapC.SimpleArray[1]");
        putCount++;

        TestCDPSUtil.fetchTableRecAndPause(strRowId, jsonMcfSrcTable, false);


        // delete array [0]
        mutrecMcf= deleteArrayField(strRowId, "mapB.mapC.SimpleArray[0]", jsonMcfSrcTable, mutrecMcf);
        mutrecScf= deleteArrayField(strRowId, "mapB.mapC.SimpleArray[0]", jsonScfSrcTable, mutrecScf);
        presetValuesMcf.add(mutrecMcf);
        presetValuesScf.add(mutrecScf);
        presetFieldNamesMcf.add("mapB.mapC.SimpleArray[0]");
        presetFieldNamesScf.add("mapB.mapC.SimpleArray[0]");
        putCount++;

        TestCDPSUtil.fetchTableRecAndPause(strRowId, jsonMcfSrcTable, false);

        // test replace array element one index beyond the last element
        mutrecMcf= replaceArrayItem(strRowId, "mapB.mapC.SimpleArray[2]", "winter", jsonMcfSrcTable, mutrecMcf, "mapB.mapC.SimpleArray[1]");
        mutrecScf= replaceArrayItem(strRowId, "mapB.mapC.SimpleArray[2]", "winter", jsonScfSrcTable, mutrecScf, "mapB.mapC.SimpleArray[1]");
        presetValuesMcf.add(mutrecMcf);
        presetValuesScf.add(mutrecScf);
        presetFieldNamesMcf.add("mapB.mapC.SimpleArray[2]");
        presetFieldNamesScf.add("mapB.mapC.SimpleArray[2]");
        putCount++;

        TestCDPSUtil.fetchTableRecAndPause(strRowId, jsonMcfSrcTable, false);

        // test replace array element on at least 2 index beyond last element
        mutrecMcf= replaceArrayItem(strRowId, "mapB.mapC.SimpleArray[4]", "nomoreseason", jsonMcfSrcTable, mutrecMcf, "mapB.mapC.SimpleArray[2]");
        mutrecScf= replaceArrayItem(strRowId, "mapB.mapC.SimpleArray[4]", "nomoreseason", jsonScfSrcTable, mutrecScf, "mapB.mapC.SimpleArray[2]");
        presetValuesMcf.add(mutrecMcf);
        presetValuesScf.add(mutrecScf);
        presetFieldNamesMcf.add("mapB.mapC.SimpleArray[4]");
        presetFieldNamesScf.add("mapB.mapC.SimpleArray[4]");
        putCount++;

        TestCDPSUtil.fetchTableRecAndPause(strRowId, jsonMcfSrcTable, false);

        // test replace array at array index 0
        mutrecMcf= replaceArrayItem(strRowId, "mapB.mapC.SimpleArray[0]", "spring", jsonMcfSrcTable, mutrecMcf);
        mutrecScf= replaceArrayItem(strRowId, "mapB.mapC.SimpleArray[0]", "spring", jsonScfSrcTable, mutrecScf);
        presetValuesMcf.add(mutrecMcf);
        presetValuesScf.add(mutrecScf);
        presetFieldNamesMcf.add("mapB.mapC.SimpleArray[0]");
        presetFieldNamesScf.add("mapB.mapC.SimpleArray[0]");
        putCount++;

        TestCDPSUtil.fetchTableRecAndPause(strRowId, jsonMcfSrcTable, false);


        // array in map E: replace beyond the end, expected at the corrected index
        mutrecMcf= replaceArrayItem(strRowId, "mapE.NewArray[3]", "circle", jsonMcfSrcTable, mutrecMcf, "mapE.NewArray[0]");
        mutrecScf= replaceArrayItem(strRowId, "mapE.NewArray[3]", "circle", jsonScfSrcTable, mutrecScf, "mapE.NewArray[0]");
        presetValuesMcf.add(mutrecMcf);
        presetValuesScf.add(mutrecScf);
        presetFieldNamesMcf.add("mapE.NewArray[3]");
        presetFieldNamesScf.add("mapE.NewArray[3]");
        putCount++;

        TestCDPSUtil.fetchTableRecAndPause(strRowId, jsonMcfSrcTable, false);


        // array in map E: replace beyond the end, expected at the corrected index
        mutrecMcf= replaceArrayItem(strRowId, "mapE.NewArray[2]", "square", jsonMcfSrcTable, mutrecMcf, "mapE.NewArray[1]");
        mutrecScf= replaceArrayItem(strRowId, "mapE.NewArray[2]", "square", jsonScfSrcTable, mutrecScf, "mapE.NewArray[1]");
        presetValuesMcf.add(mutrecMcf);
        presetValuesScf.add(mutrecScf);
        presetFieldNamesMcf.add("mapE.NewArray[2]");
        presetFieldNamesScf.add("mapE.NewArray[2]");
        putCount++;

        TestCDPSUtil.fetchTableRecAndPause(strRowId, jsonMcfSrcTable, false);

        // array in map E: replace index 2 item with another element
        mutrecMcf= replaceArrayItem(strRowId, "mapE.NewArray[2]", "rectangle", jsonMcfSrcTable, mutrecMcf);
        mutrecScf= replaceArrayItem(strRowId, "mapE.NewArray[2]", "rectangle", jsonScfSrcTable, mutrecScf);
        presetValuesMcf.add(mutrecMcf);
        presetValuesScf.add(mutrecScf);
        presetFieldNamesMcf.add("mapE.NewArray[2]");
        presetFieldNamesScf.add("mapE.NewArray[2]");
        putCount++;

        TestCDPSUtil.fetchTableRecAndPause(strRowId, jsonMcfSrcTable, false);

        // array in map E: delete index 0
        mutrecMcf= deleteArrayField(strRowId, "mapE.NewArray[0]", jsonMcfSrcTable, mutrecMcf);
        mutrecScf= deleteArrayField(strRowId, "mapE.NewArray[0]", jsonScfSrcTable, mutrecScf);
        presetValuesMcf.add(mutrecMcf);
        presetValuesScf.add(mutrecScf);
        presetFieldNamesMcf.add("mapE.NewArraymapB.mapC.SimpleArray[0]");
        presetFieldNamesScf.add("mapE.NewArraymapB.mapC.SimpleArray[0]");
        putCount++;

        TestCDPSUtil.fetchTableRecAndPause(strRowId, jsonMcfSrcTable, false);

        // array in map E: delete index 2
        mutrecMcf= deleteArrayField(strRowId, "mapE.NewArray[2]", jsonMcfSrcTable, mutrecMcf);
        mutrecScf= deleteArrayField(strRowId, "mapE.NewArray[2]", jsonScfSrcTable, mutrecScf);
        presetValuesMcf.add(mutrecMcf);
        presetValuesScf.add(mutrecScf);
        presetFieldNamesMcf.add("mapE.NewArray[2]");
        presetFieldNamesScf.add("mapE.NewArray[2]");
        putCount++;

        TestCDPSUtil.fetchTableRecAndPause(strRowId, jsonMcfSrcTable, false);
        // All mutations are issued before any of their change records are fetched, so the fetch
        // below must wait for every one of them.
        System.out.println("Put " + putCount + "records. Please wait for bucket replcation to finish");
        boolean     isMcf = true;
        // isScf is always the opposite of isMcf and tells each check which table family it
        // handles.
        boolean     isScf = !isMcf;
        // idxInBucket indexes the lists fetched below and starts at 0. getCount indexes
        // presetValues and presetFieldNames and continues from initRowNum. Every verified step
        // must advance both, so they stay exactly initRowNum apart: bucket record 0 is checked
        // against preset entry 10.
        int idxInBucket = 0;
        // bucketPutCount counts only the mutations made in this method, so it relies on putCount
        // holding initRowNum before them. This method makes 54 mutations. With putCount at 10
        // going in, it reaches 64, and 54 change records are requested from each consumer.
        int bucketPutCount = putCount - initRowNum;


        // The same consumers that returned the initial records are polled again, so this fetch
        // continues after them. If the returned list is shorter than bucketPutCount, a later
        // get(idxInBucket) throws IndexOutOfBoundsException. The printed sizes show how many
        // records came.
        getListMcf = TestCDPSUtil.fetchChangeDataWithBreak(bucketPutCount, consumerMcf, 240);
        System.out.println("Done bucket fetch Mcf, get count" + getListMcf.size());
        getListScf = TestCDPSUtil.fetchChangeDataWithBreak(bucketPutCount, consumerScf, 240);
        System.out.println("Done bucket fetch Scf, get count" + getListScf.size());


        // bucket apis. row.
        strRowId ="row"+rowOpId;


        // row map put
        processOneNode(strRowId, VerifyMethod.VerifyReplaceRowMap, null, getListMcf.get(idxInBucket), getCount, "replace row",
                isDebug, isMcf, presetValuesMcf, presetFieldNamesMcf);
        // The Mcf and Scf calls of each pair read the same idxInBucket, because both tables
        // received the same mutations in the same order.
        processOneNode(strRowId, VerifyMethod.VerifyReplaceRowMap, null, getListScf.get(idxInBucket), getCount, "replace row",
                isDebug, isScf, presetValuesScf, presetFieldNamesScf);
        idxInBucket++;
        getCount++;

        // row delete
        processOneNode(strRowId, VerifyMethod.VerifyRowDelete, null, getListMcf.get(idxInBucket), getCount, "delete row",
                isDebug, isMcf, presetValuesMcf, presetFieldNamesMcf);
        processOneNode(strRowId, VerifyMethod.VerifyRowDelete, null, getListScf.get(idxInBucket), getCount, "delete row",
                isDebug, isScf, presetValuesScf, presetFieldNamesScf);
        idxInBucket++;
        getCount++;

        // row insert
        processOneNode(strRowId, VerifyMethod.VerifyReplaceRowMap, null, getListMcf.get(idxInBucket), getCount, "insert row",
                isDebug, isMcf, presetValuesMcf, presetFieldNamesMcf);
        processOneNode(strRowId, VerifyMethod.VerifyReplaceRowMap, null, getListScf.get(idxInBucket), getCount, "insert row",
                isDebug, isScf, presetValuesScf, presetFieldNamesScf);
        idxInBucket++;
        getCount++;
        System.out.println("passed verify bucket row mutation");


        // bucket api. CF
        strRowId ="row"+cfOpId;

        // cf map replace
        processOneNode(strRowId, VerifyMethod.VerifyCFMap, PutMethod.ReplaceMap, getListMcf.get(idxInBucket), getCount, "replace cf: mapD with data CF",
                isDebug, isMcf, presetValuesMcf, presetFieldNamesMcf);
        processOneNode(strRowId, VerifyMethod.VerifyCFMap, PutMethod.ReplaceMap, getListScf.get(idxInBucket), getCount, "replace cf: mapD with data CF",
                isDebug, isScf, presetValuesScf, presetFieldNamesScf);
        idxInBucket++;
        getCount++;

        // cf map delete
        processOneNode(strRowId, VerifyMethod.VerifyFieldDelete, PutMethod.DeleteField, getListMcf.get(idxInBucket), getCount, "delete cf: mapD with data CF",
                isDebug, isMcf, presetValuesMcf, presetFieldNamesMcf);
        processOneNode(strRowId, VerifyMethod.VerifyFieldDelete, PutMethod.DeleteField, getListScf.get(idxInBucket), getCount, "delete cf: mapD with data CF",
                isDebug, isScf, presetValuesScf, presetFieldNamesScf);
        idxInBucket++;
        getCount++;

        // cf map insert
        processOneNode(strRowId, VerifyMethod.VerifyCFMap, PutMethod.InsertMap, getListMcf.get(idxInBucket), getCount, "insert cf: mapD with data CF",
                isDebug, isMcf, presetValuesMcf, presetFieldNamesMcf);
        processOneNode(strRowId, VerifyMethod.VerifyCFMap, PutMethod.InsertMap, getListScf.get(idxInBucket), getCount, "insert cf: mapD with data CF",
                isDebug, isScf, presetValuesScf, presetFieldNamesScf);
        idxInBucket++;
        getCount++;

        // cf map replace
        processOneNode(strRowId, VerifyMethod.VerifyCFMap, PutMethod.ReplaceMap, getListMcf.get(idxInBucket), getCount, "replace cf : mapE no data CF",
                isDebug, isMcf, presetValuesMcf, presetFieldNamesMcf);
        processOneNode(strRowId, VerifyMethod.VerifyCFMap, PutMethod.ReplaceMap, getListScf.get(idxInBucket), getCount, "replace cf : mapE no data CF",
                isDebug, isScf, presetValuesScf, presetFieldNamesScf);
        idxInBucket++;
        getCount++;

        // cf map delete
        processOneNode(strRowId, VerifyMethod.VerifyFieldDelete, PutMethod.DeleteField, getListMcf.get(idxInBucket), getCount, "delete cf : mapE no data CF",
                isDebug, isMcf, presetValuesMcf, presetFieldNamesMcf);
        processOneNode(strRowId, VerifyMethod.VerifyFieldDelete, PutMethod.DeleteField, getListScf.get(idxInBucket), getCount, "delete cf : mapE no data CF",
                isDebug, isScf, presetValuesScf, presetFieldNamesScf);
        idxInBucket++;
        getCount++;

        // cf map insert
        processOneNode(strRowId, VerifyMethod.VerifyCFMap, PutMethod.InsertMap, getListMcf.get(idxInBucket), getCount, "insert cf : mapE no data CF",
                isDebug, isMcf, presetValuesMcf, presetFieldNamesMcf);
        processOneNode(strRowId, VerifyMethod.VerifyCFMap, PutMethod.InsertMap, getListScf.get(idxInBucket), getCount, "insert cf : mapE no data CF",
                isDebug, isScf, presetValuesScf, presetFieldNamesScf);
        idxInBucket++;
        getCount++;
        System.out.println("passed verify bucket CF mutation");


        // bucket api. map field.
        strRowId ="row"+mapOpId;

        processOneNode(strRowId, VerifyMethod.VerifyCFMap, PutMethod.ReplaceMap, getListMcf.get(idxInBucket), getCount, "replace cf: mapA.mapAX in default CF",
                isDebug, isMcf, presetValuesMcf, presetFieldNamesMcf);
        processOneNode(strRowId, VerifyMethod.VerifyCFMap, PutMethod.ReplaceMap, getListScf.get(idxInBucket), getCount, "replace cf: mapA.mapAX in default CF",
                isDebug, isScf, presetValuesScf, presetFieldNamesScf);
        idxInBucket++;
        getCount++;

        processOneNode(strRowId, VerifyMethod.VerifyFieldDelete, PutMethod.DeleteField, getListMcf.get(idxInBucket), getCount, "delete cf: mapA.mapAX in default CF",
                isDebug, isMcf, presetValuesMcf, presetFieldNamesMcf);
        processOneNode(strRowId, VerifyMethod.VerifyFieldDelete, PutMethod.DeleteField, getListScf.get(idxInBucket), getCount, "delete cf: mapA.mapAX in default CF",
                isDebug, isScf, presetValuesScf, presetFieldNamesScf);
        idxInBucket++;
        getCount++;

        processOneNode(strRowId, VerifyMethod.VerifyCFMap, PutMethod.InsertMap, getListMcf.get(idxInBucket), getCount, "insert cf: mapA.mapAX in default CF",
                isDebug, isMcf, presetValuesMcf, presetFieldNamesMcf);
        processOneNode(strRowId, VerifyMethod.VerifyCFMap, PutMethod.InsertMap, getListScf.get(idxInBucket), getCount, "insert cf: mapA.mapAX in default CF",
                isDebug, isScf, presetValuesScf, presetFieldNamesScf);
        idxInBucket++;
        getCount++;

        processOneNode(strRowId, VerifyMethod.VerifyCFMap, PutMethod.ReplaceMap, getListMcf.get(idxInBucket), getCount, "replace cf: mapD.mapDX in non-default CF",
                isDebug, isMcf, presetValuesMcf, presetFieldNamesMcf);
        processOneNode(strRowId, VerifyMethod.VerifyCFMap, PutMethod.ReplaceMap, getListScf.get(idxInBucket), getCount, "replace cf: mapD.mapDX in non-default CF",
                isDebug, isScf, presetValuesScf, presetFieldNamesScf);
        idxInBucket++;
        getCount++;

        processOneNode(strRowId, VerifyMethod.VerifyFieldDelete, PutMethod.DeleteField, getListMcf.get(idxInBucket), getCount, "delete cf: mapD.mapDX in non-default CF",
                isDebug, isMcf, presetValuesMcf, presetFieldNamesMcf);
        processOneNode(strRowId, VerifyMethod.VerifyFieldDelete, PutMethod.DeleteField, getListScf.get(idxInBucket), getCount, "delete cf: mapD.mapDX in non-default CF",
                isDebug, isScf, presetValuesScf, presetFieldNamesScf);
        idxInBucket++;
        getCount++;

        processOneNode(strRowId, VerifyMethod.VerifyCFMap, PutMethod.InsertMap, getListMcf.get(idxInBucket), getCount, "insert cf: mapD.mapDX in non-default CF",
                isDebug, isMcf, presetValuesMcf, presetFieldNamesMcf);
        processOneNode(strRowId, VerifyMethod.VerifyCFMap, PutMethod.InsertMap, getListScf.get(idxInBucket), getCount, "insert cf: mapD.mapDX in non-default CF",
                isDebug, isScf, presetValuesScf, presetFieldNamesScf);
        idxInBucket++;
        getCount++;

        processOneNode(strRowId, VerifyMethod.VerifyCFMap, PutMethod.ReplaceMap, getListMcf.get(idxInBucket), getCount, "replace cf: mapD.mapDX in non-default CF",
                isDebug, isMcf, presetValuesMcf, presetFieldNamesMcf);
        processOneNode(strRowId, VerifyMethod.VerifyCFMap, PutMethod.ReplaceMap, getListScf.get(idxInBucket), getCount, "replace cf: mapD.mapDX in non-default CF",
                isDebug, isScf, presetValuesScf, presetFieldNamesScf);
        idxInBucket++;
        getCount++;

        processOneNode(strRowId, VerifyMethod.VerifyFieldDelete, PutMethod.DeleteField, getListMcf.get(idxInBucket), getCount, "",
                isDebug, isMcf, presetValuesMcf, presetFieldNamesMcf);
        processOneNode(strRowId, VerifyMethod.VerifyFieldDelete, PutMethod.DeleteField, getListScf.get(idxInBucket), getCount, "",
                isDebug, isScf, presetValuesScf, presetFieldNamesScf);
        idxInBucket++;
        getCount++;

        processOneNode(strRowId, VerifyMethod.VerifyCFMap, PutMethod.InsertMap, getListMcf.get(idxInBucket), getCount, "",
                isDebug, isMcf, presetValuesMcf, presetFieldNamesMcf);
        processOneNode(strRowId, VerifyMethod.VerifyCFMap, PutMethod.InsertMap, getListScf.get(idxInBucket), getCount, "",
                isDebug, isScf, presetValuesScf, presetFieldNamesScf);
        idxInBucket++;
        getCount++;
        System.out.println("passed verify bucket map mutation");

        strRowId ="row"+aryOpId;

        // replace, delete and insert of mapA.arrayAX
        processOneNode(strRowId, VerifyMethod.VerifySimpleArray, PutMethod.ReplaceArray, getListMcf.get(idxInBucket), getCount, "",
                isDebug, isMcf, presetValuesMcf, presetFieldNamesMcf);
        processOneNode(strRowId, VerifyMethod.VerifySimpleArray, PutMethod.ReplaceArray, getListScf.get(idxInBucket), getCount, "",
                isDebug, isScf, presetValuesScf, presetFieldNamesScf);
        idxInBucket++;
        getCount++;

        processOneNode(strRowId, VerifyMethod.VerifyFieldDelete, PutMethod.DeleteField, getListMcf.get(idxInBucket), getCount, "",
                isDebug, isMcf, presetValuesMcf, presetFieldNamesMcf);
        processOneNode(strRowId, VerifyMethod.VerifyFieldDelete, PutMethod.DeleteField, getListScf.get(idxInBucket), getCount, "",
                isDebug, isScf, presetValuesScf, presetFieldNamesScf);
        idxInBucket++;
        getCount++;

        processOneNode(strRowId, VerifyMethod.VerifySimpleArray, PutMethod.InsertArray, getListMcf.get(idxInBucket), getCount, "",
                isDebug, isMcf, presetValuesMcf, presetFieldNamesMcf);
        processOneNode(strRowId, VerifyMethod.VerifySimpleArray, PutMethod.InsertArray, getListScf.get(idxInBucket), getCount, "",
                isDebug, isScf, presetValuesScf, presetFieldNamesScf);
        idxInBucket++;
        getCount++;

        // replace, delete and insert of mapB.mapC.arrayAX
        processOneNode(strRowId, VerifyMethod.VerifySimpleArray, PutMethod.ReplaceArray, getListMcf.get(idxInBucket), getCount, "",
                isDebug, isMcf, presetValuesMcf, presetFieldNamesMcf);
        processOneNode(strRowId, VerifyMethod.VerifySimpleArray, PutMethod.ReplaceArray, getListScf.get(idxInBucket), getCount, "",
                isDebug, isScf, presetValuesScf, presetFieldNamesScf);
        idxInBucket++;
        getCount++;

        processOneNode(strRowId, VerifyMethod.VerifyFieldDelete, PutMethod.DeleteField, getListMcf.get(idxInBucket), getCount, "",
                isDebug, isMcf, presetValuesMcf, presetFieldNamesMcf);
        processOneNode(strRowId, VerifyMethod.VerifyFieldDelete, PutMethod.DeleteField, getListScf.get(idxInBucket), getCount, "",
                isDebug, isScf, presetValuesScf, presetFieldNamesScf);
        idxInBucket++;
        getCount++;

        processOneNode(strRowId, VerifyMethod.VerifySimpleArray, PutMethod.InsertArray, getListMcf.get(idxInBucket), getCount, "",
                isDebug, isMcf, presetValuesMcf, presetFieldNamesMcf);
        processOneNode(strRowId, VerifyMethod.VerifySimpleArray, PutMethod.InsertArray, getListScf.get(idxInBucket), getCount, "",
                isDebug, isScf, presetValuesScf, presetFieldNamesScf);
        idxInBucket++;
        getCount++;


        // replace, delete and insert of mapE.arrayAX
        processOneNode(strRowId, VerifyMethod.VerifySimpleArray, PutMethod.ReplaceArray, getListMcf.get(idxInBucket), getCount, "",
                isDebug, isMcf, presetValuesMcf, presetFieldNamesMcf);
        processOneNode(strRowId, VerifyMethod.VerifySimpleArray, PutMethod.ReplaceArray, getListScf.get(idxInBucket), getCount, "",
                isDebug, isScf, presetValuesScf, presetFieldNamesScf);
        idxInBucket++;
        getCount++;

        processOneNode(strRowId, VerifyMethod.VerifyFieldDelete, PutMethod.DeleteField, getListMcf.get(idxInBucket), getCount, "",
                isDebug, isMcf, presetValuesMcf, presetFieldNamesMcf);
        processOneNode(strRowId, VerifyMethod.VerifyFieldDelete, PutMethod.DeleteField, getListScf.get(idxInBucket), getCount, "",
                isDebug, isScf, presetValuesScf, presetFieldNamesScf);
        idxInBucket++;
        getCount++;

        processOneNode(strRowId, VerifyMethod.VerifySimpleArray, PutMethod.InsertArray, getListMcf.get(idxInBucket), getCount, "",
                isDebug, isMcf, presetValuesMcf, presetFieldNamesMcf);
        processOneNode(strRowId, VerifyMethod.VerifySimpleArray, PutMethod.InsertArray, getListScf.get(idxInBucket), getCount, "",
                isDebug, isScf, presetValuesScf, presetFieldNamesScf);
        idxInBucket++;
        getCount++;
        System.out.println("passed verify bucket array mutation");

        strRowId ="row"+mfOpId;

        // replace, delete and insert of mfield
        processOneNode(strRowId, VerifyMethod.VerifySimpleField, PutMethod.ReplaceField, getListMcf.get(idxInBucket), getCount, "",
                isDebug, isMcf, presetValuesMcf, presetFieldNamesMcf);
        processOneNode(strRowId, VerifyMethod.VerifySimpleField, PutMethod.ReplaceField, getListScf.get(idxInBucket), getCount, "",
                isDebug, isScf, presetValuesScf, presetFieldNamesScf);
        idxInBucket++;
        getCount++;

        processOneNode(strRowId, VerifyMethod.VerifyFieldDelete, PutMethod.DeleteField, getListMcf.get(idxInBucket), getCount, "",
                isDebug, isMcf, presetValuesMcf, presetFieldNamesMcf);
        processOneNode(strRowId, VerifyMethod.VerifyFieldDelete, PutMethod.DeleteField, getListScf.get(idxInBucket), getCount, "",
                isDebug, isScf, presetValuesScf, presetFieldNamesScf);
        idxInBucket++;
        getCount++;

        processOneNode(strRowId, VerifyMethod.VerifySimpleField, PutMethod.InsertField, getListMcf.get(idxInBucket), getCount, "",
                isDebug, isMcf, presetValuesMcf, presetFieldNamesMcf);
        processOneNode(strRowId, VerifyMethod.VerifySimpleField, PutMethod.InsertField, getListScf.get(idxInBucket), getCount, "",
                isDebug, isScf, presetValuesScf, presetFieldNamesScf);
        idxInBucket++;
        getCount++;

        // replace, delete and insert of mapB.mfield
        processOneNode(strRowId, VerifyMethod.VerifySimpleField, PutMethod.ReplaceField, getListMcf.get(idxInBucket), getCount, "",
                isDebug, isMcf, presetValuesMcf, presetFieldNamesMcf);
        processOneNode(strRowId, VerifyMethod.VerifySimpleField, PutMethod.ReplaceField, getListScf.get(idxInBucket), getCount, "",
                isDebug, isScf, presetValuesScf, presetFieldNamesScf);
        idxInBucket++;
        getCount++;

        processOneNode(strRowId, VerifyMethod.VerifyFieldDelete, PutMethod.DeleteField, getListMcf.get(idxInBucket), getCount, "",
                isDebug, isMcf, presetValuesMcf, presetFieldNamesMcf);
        processOneNode(strRowId, VerifyMethod.VerifyFieldDelete, PutMethod.DeleteField, getListScf.get(idxInBucket), getCount, "",
                isDebug, isScf, presetValuesScf, presetFieldNamesScf);
        idxInBucket++;
        getCount++;

        processOneNode(strRowId, VerifyMethod.VerifySimpleField, PutMethod.InsertField, getListMcf.get(idxInBucket), getCount, "",
                isDebug, isMcf, presetValuesMcf, presetFieldNamesMcf);
        processOneNode(strRowId, VerifyMethod.VerifySimpleField, PutMethod.InsertField, getListScf.get(idxInBucket), getCount, "",
                isDebug, isScf, presetValuesScf, presetFieldNamesScf);
        idxInBucket++;
        getCount++;

        // replace, delete and insert of mapE.mfield
        processOneNode(strRowId, VerifyMethod.VerifySimpleField, PutMethod.ReplaceField, getListMcf.get(idxInBucket), getCount, "",
                isDebug, isMcf, presetValuesMcf, presetFieldNamesMcf);
        processOneNode(strRowId, VerifyMethod.VerifySimpleField, PutMethod.ReplaceField, getListScf.get(idxInBucket), getCount, "",
                isDebug, isScf, presetValuesScf, presetFieldNamesScf);
        idxInBucket++;
        getCount++;

        processOneNode(strRowId, VerifyMethod.VerifyFieldDelete, PutMethod.DeleteField, getListMcf.get(idxInBucket), getCount, "",
                isDebug, isMcf, presetValuesMcf, presetFieldNamesMcf);
        processOneNode(strRowId, VerifyMethod.VerifyFieldDelete, PutMethod.DeleteField, getListScf.get(idxInBucket), getCount, "",
                isDebug, isScf, presetValuesScf, presetFieldNamesScf);
        idxInBucket++;
        getCount++;

        processOneNode(strRowId, VerifyMethod.VerifySimpleField, PutMethod.InsertField, getListMcf.get(idxInBucket), getCount, "",
                isDebug, isMcf, presetValuesMcf, presetFieldNamesMcf);
        processOneNode(strRowId, VerifyMethod.VerifySimpleField, PutMethod.InsertField, getListScf.get(idxInBucket), getCount, "",
                isDebug, isScf, presetValuesScf, presetFieldNamesScf);
        idxInBucket++;
        getCount++;
        System.out.println("passed verify map field mutation");

        System.out.println("---arrayfield numbation starts at "+getCount);
        strRowId ="row"+afOpId;

        // array in array
        processOneNode(strRowId, VerifyMethod.VerifyArrayInArrayFieldL1, PutMethod.ReplaceField, getListMcf.get(idxInBucket), getCount, "",
                isDebug, isMcf, presetValuesMcf, presetFieldNamesMcf);
        // L1..L7, M1..M6 and N1..N5 match the 7, 6 and 5 array steps on row8, in the order they
        // were made: 18 records in all.
        processOneNode(strRowId, VerifyMethod.VerifyArrayInArrayFieldL1, PutMethod.ReplaceField, getListScf.get(idxInBucket), getCount, "",
                isDebug, isScf, presetValuesScf, presetFieldNamesScf);
        idxInBucket++;
        getCount++;

        processOneNode(strRowId, VerifyMethod.VerifyArrayInArrayFieldL2, PutMethod.ReplaceField, getListMcf.get(idxInBucket), getCount, "",
                isDebug, isMcf, presetValuesMcf, presetFieldNamesMcf);
        processOneNode(strRowId, VerifyMethod.VerifyArrayInArrayFieldL2, PutMethod.ReplaceField, getListScf.get(idxInBucket), getCount, "",
                isDebug, isScf, presetValuesScf, presetFieldNamesScf);
        idxInBucket++;
        getCount++;

        processOneNode(strRowId, VerifyMethod.VerifyArrayInArrayFieldL3, PutMethod.ReplaceField, getListMcf.get(idxInBucket), getCount, "",
                isDebug, isMcf, presetValuesMcf, presetFieldNamesMcf);
        processOneNode(strRowId, VerifyMethod.VerifyArrayInArrayFieldL3, PutMethod.ReplaceField, getListScf.get(idxInBucket), getCount, "",
                isDebug, isScf, presetValuesScf, presetFieldNamesScf);
        idxInBucket++;
        getCount++;

        // L4..L6 check the three deleteArrayField steps, so they pass DeleteField.
        processOneNode(strRowId, VerifyMethod.VerifyArrayInArrayFieldL4, PutMethod.DeleteField, getListMcf.get(idxInBucket), getCount, "",
                isDebug, isMcf, presetValuesMcf, presetFieldNamesMcf);
        processOneNode(strRowId, VerifyMethod.VerifyArrayInArrayFieldL4, PutMethod.DeleteField, getListScf.get(idxInBucket), getCount, "",
                isDebug, isScf, presetValuesScf, presetFieldNamesScf);
        idxInBucket++;
        getCount++;

        processOneNode(strRowId, VerifyMethod.VerifyArrayInArrayFieldL5, PutMethod.DeleteField, getListMcf.get(idxInBucket), getCount, "",
                isDebug, isMcf, presetValuesMcf, presetFieldNamesMcf);
        processOneNode(strRowId, VerifyMethod.VerifyArrayInArrayFieldL5, PutMethod.DeleteField, getListScf.get(idxInBucket), getCount, "",
                isDebug, isScf, presetValuesScf, presetFieldNamesScf);
        idxInBucket++;
        getCount++;

        processOneNode(strRowId, VerifyMethod.VerifyArrayInArrayFieldL6, PutMethod.DeleteField, getListMcf.get(idxInBucket), getCount, "",
                isDebug, isMcf, presetValuesMcf, presetFieldNamesMcf);
        processOneNode(strRowId, VerifyMethod.VerifyArrayInArrayFieldL6, PutMethod.DeleteField, getListScf.get(idxInBucket), getCount, "",
                isDebug, isScf, presetValuesScf, presetFieldNamesScf);
        idxInBucket++;
        getCount++;

        // L7 pairs with ReplaceArray because that step replaced ArrayInArray[1] as a whole with
        // replaceArrayInArray.
        processOneNode(strRowId, VerifyMethod.VerifyArrayInArrayFieldL7, PutMethod.ReplaceArray, getListMcf.get(idxInBucket), getCount, "",
                isDebug, isMcf, presetValuesMcf, presetFieldNamesMcf);
        processOneNode(strRowId, VerifyMethod.VerifyArrayInArrayFieldL7, PutMethod.ReplaceArray, getListScf.get(idxInBucket), getCount, "",
                isDebug, isScf, presetValuesScf, presetFieldNamesScf);
        idxInBucket++;
        getCount++;


        // array in mapB.mapC
        processOneNode(strRowId, VerifyMethod.VerifyArrayInArrayFieldM1, PutMethod.DeleteField, getListMcf.get(idxInBucket), getCount, "",
                isDebug, isMcf, presetValuesMcf, presetFieldNamesMcf);
        processOneNode(strRowId, VerifyMethod.VerifyArrayInArrayFieldM1, PutMethod.DeleteField, getListScf.get(idxInBucket), getCount, "",
                isDebug, isScf, presetValuesScf, presetFieldNamesScf);
        idxInBucket++;
        getCount++;

        processOneNode(strRowId, VerifyMethod.VerifyArrayInArrayFieldM2, PutMethod.ReplaceField, getListMcf.get(idxInBucket), getCount, "",
                isDebug, isMcf, presetValuesMcf, presetFieldNamesMcf);
        processOneNode(strRowId, VerifyMethod.VerifyArrayInArrayFieldM2, PutMethod.ReplaceField, getListScf.get(idxInBucket), getCount, "",
                isDebug, isScf, presetValuesScf, presetFieldNamesScf);
        idxInBucket++;
        getCount++;


        processOneNode(strRowId, VerifyMethod.VerifyArrayInArrayFieldM3, PutMethod.DeleteField, getListMcf.get(idxInBucket), getCount, "",
                isDebug, isMcf, presetValuesMcf, presetFieldNamesMcf);
        processOneNode(strRowId, VerifyMethod.VerifyArrayInArrayFieldM3, PutMethod.DeleteField, getListScf.get(idxInBucket), getCount, "",
                isDebug, isScf, presetValuesScf, presetFieldNamesScf);
        idxInBucket++;
        getCount++;

        processOneNode(strRowId, VerifyMethod.VerifyArrayInArrayFieldM4, PutMethod.ReplaceField, getListMcf.get(idxInBucket), getCount, "",
                isDebug, isMcf, presetValuesMcf, presetFieldNamesMcf);
        processOneNode(strRowId, VerifyMethod.VerifyArrayInArrayFieldM4, PutMethod.ReplaceField, getListScf.get(idxInBucket), getCount, "",
                isDebug, isScf, presetValuesScf, presetFieldNamesScf);
        idxInBucket++;
        getCount++;

        processOneNode(strRowId, VerifyMethod.VerifyArrayInArrayFieldM5, PutMethod.ReplaceField, getListMcf.get(idxInBucket), getCount, "",
                isDebug, isMcf, presetValuesMcf, presetFieldNamesMcf);
        processOneNode(strRowId, VerifyMethod.VerifyArrayInArrayFieldM5, PutMethod.ReplaceField, getListScf.get(idxInBucket), getCount, "",
                isDebug, isScf, presetValuesScf, presetFieldNamesScf);
        idxInBucket++;
        getCount++;

        processOneNode(strRowId, VerifyMethod.VerifyArrayInArrayFieldM6, PutMethod.ReplaceField, getListMcf.get(idxInBucket), getCount, "",
                isDebug, isMcf, presetValuesMcf, presetFieldNamesMcf);
        processOneNode(strRowId, VerifyMethod.VerifyArrayInArrayFieldM6, PutMethod.ReplaceField, getListScf.get(idxInBucket), getCount, "",
                isDebug, isScf, presetValuesScf, presetFieldNamesScf);
        idxInBucket++;
        getCount++;

        // array in mapE
        processOneNode(strRowId, VerifyMethod.VerifyArrayInArrayFieldN1, PutMethod.ReplaceField, getListMcf.get(idxInBucket), getCount, "",
                isDebug, isMcf, presetValuesMcf, presetFieldNamesMcf);
        processOneNode(strRowId, VerifyMethod.VerifyArrayInArrayFieldN1, PutMethod.ReplaceField, getListScf.get(idxInBucket), getCount, "",
                isDebug, isScf, presetValuesScf, presetFieldNamesScf);
        idxInBucket++;
        getCount++;

        processOneNode(strRowId, VerifyMethod.VerifyArrayInArrayFieldN2, PutMethod.ReplaceField, getListMcf.get(idxInBucket), getCount, "",
                isDebug, isMcf, presetValuesMcf, presetFieldNamesMcf);
        processOneNode(strRowId, VerifyMethod.VerifyArrayInArrayFieldN2, PutMethod.ReplaceField, getListScf.get(idxInBucket), getCount, "",
                isDebug, isScf, presetValuesScf, presetFieldNamesScf);
        idxInBucket++;
        getCount++;

        processOneNode(strRowId, VerifyMethod.VerifyArrayInArrayFieldN3, PutMethod.ReplaceField, getListMcf.get(idxInBucket), getCount, "",
                isDebug, isMcf, presetValuesMcf, presetFieldNamesMcf);
        processOneNode(strRowId, VerifyMethod.VerifyArrayInArrayFieldN3, PutMethod.ReplaceField, getListScf.get(idxInBucket), getCount, "",
                isDebug, isScf, presetValuesScf, presetFieldNamesScf);
        idxInBucket++;
        getCount++;

        processOneNode(strRowId, VerifyMethod.VerifyArrayInArrayFieldN4, PutMethod.DeleteField, getListMcf.get(idxInBucket), getCount, "",
                isDebug, isMcf, presetValuesMcf, presetFieldNamesMcf);
        processOneNode(strRowId, VerifyMethod.VerifyArrayInArrayFieldN4, PutMethod.DeleteField, getListScf.get(idxInBucket), getCount, "",
                isDebug, isScf, presetValuesScf, presetFieldNamesScf);
        idxInBucket++;
        getCount++;

        processOneNode(strRowId, VerifyMethod.VerifyArrayInArrayFieldN5, PutMethod.DeleteField, getListMcf.get(idxInBucket), getCount, "",
                isDebug, isMcf, presetValuesMcf, presetFieldNamesMcf);
        processOneNode(strRowId, VerifyMethod.VerifyArrayInArrayFieldN5, PutMethod.DeleteField, getListScf.get(idxInBucket), getCount, "",
                isDebug, isScf, presetValuesScf, presetFieldNamesScf);
        idxInBucket++;
        getCount++;
    }


}
