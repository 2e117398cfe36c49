package com.galvitor.db.cdc.tests;

import com.galvitor.db.Table;
import com.galvitor.db.impl.AdminImpl;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.rowcol.DBDocumentImpl;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.ClusterTest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.junit.Assert;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.ojai.DocumentStream;
import org.ojai.store.DocumentMutation;
import org.ojai.store.cdc.ChangeDataRecord;

/**
 * Grouped under ClusterTest so runners can include or exclude it along with other tests in that
 * category.
 */
@Category(ClusterTest.class)
public class TestCDPSMisc extends BaseTest {

    private static AdminImpl testAdmin = null;

    /**
     * Error code and message from one update attempt. The test reads ecode 0 as success and any
     * other value as rejection. This is a non-static inner class, so each instance belongs to a
     * TestCDPSMisc instance.
     */
    public class ErrCodeMsg  {
        public int ecode = 0;
        public String emsg = null;
        public  ErrCodeMsg(int code, String msg){
           ecode =  code;
           emsg = msg;
        }
        public void set(int code, String msg){
           ecode =  code;
           emsg = msg;
        }
        /**
         * Supplies the "failed with" text in each case's log label.
         */
        @Override
        public String toString() { return "ErrCode: " + ecode + ", ErrMsg: " + emsg; }
    };

    @Test
    public void testJsonMutation() throws Exception {
        // Also the number of insert records fetched from the changelog.
        int RowCount =100;

        // create a source table
        String jtbl1 = "/tmp/jmuttbl1";
        String jsrc1 = "/tmp/jmutsrc1";
        String chglogdst1 = "/tmp/chglogmutdst1";
        // The topic name is the stream path, a colon, then the topic, here
        // "/tmp/chglogmutdst1:jmutsrc1". The same string goes to the replica setup and to the
        // consumer so both use one topic.
        String topicFullName = chglogdst1 + ":" + "jmutsrc1";
        TestCDPSUtil.replaceScfJsonTable(testAdmin, jtbl1);
        Table jmutTable = MapRDBImpl.getTable(jtbl1);

        TestCDPSUtil.replaceScfJsonTable(testAdmin, jsrc1);
        Table jsonTable = MapRDBImpl.getTable(jsrc1);

        // insert RowCount rows
        Document rec = new DBDocumentImpl();
        // Baseline document for every row:
        rec.set("L1FieldInt", 10)
           .set("L1FieldStr", "L1FieldVal")
           .set("Map1.L2FieldInt", 100)
           .set("Map1.L2FieldStr", "L2FieldStrVal")
           .setArray("IntArray1", new int[]{1, 2, 3})
           .setArray("StrArray1", new Object[]{"S1", "S2"});

        String rowid = "row0";
        // Every row gets the same document, and each case below updates a different row, row1
        // through row94. Every mutation therefore starts from the original document, not from an
        // earlier case's result. RowCount must stay at least 95 for that to hold.
        for(int i=0; i <RowCount; i++){
            rowid = "row" + i;
            jmutTable.insertOrReplace(rowid, rec);
            jsonTable.insertOrReplace(rowid, rec);
        }
        // Flushed before the scans below so they see every insert.
        jmutTable.flush();
        jsonTable.flush();

        // rowid holds the last key written, "row99".
        System.out.println("====== Inserted " + rowid +  " to table " + jtbl1 + " and " + jsrc1 + "======");

        DocumentStream dstream1 = jmutTable.find();
        DocumentStream dstream2 = jsonTable.find();
        Iterator<Document> docs1 = dstream1.iterator();
        Iterator<Document> docs2 = dstream2.iterator();
        Document doc1, doc2;
        int count = 0;
        // Pairs rows by position and stops at the shorter stream, so it assumes both scans return
        // the same keys in the same order. Mismatches are only printed; this loop never fails the
        // test.
        while(docs1.hasNext() && docs2.hasNext())
        {
            doc1 = docs1.next();
            doc2 = docs2.next();
            if (!doc1.equals(doc2)){
               System.out.println("==> ERROR: mismatch doc between table " + jtbl1 + " and " + jsrc1);
               System.out.println(doc1.asJsonString());
               System.out.println(doc2.asJsonString());
            }else{
               System.out.println(doc1.asJsonString());
            }
            count ++;
        }
        System.out.println("====== Readed " + count + " rows ======");

        // setup replication
        TestCDPSUtil.replaceStreamTable(chglogdst1, true, 1);
        // Replication is set up only on jsrc1, and only after the 100 inserts. jtbl1 never gets a
        // changelog and serves as the reference for every update.
        TestCDPSUtil.setupCDPSReplicaWithColumns(jsrc1, chglogdst1, topicFullName, false, null);

        ChangeDataRecord cdr= null;
        List<ConsumerRecord<byte[], ChangeDataRecord>> getListScf = null;
        ConsumerRecord<byte[], ChangeDataRecord> crec = null;
        KafkaConsumer<byte[],ChangeDataRecord> consumerScf = null;

        // fetch CDC for all inserts
        consumerScf = TestCDPSUtil.startConsumer( topicFullName);
        getListScf =  TestCDPSUtil.fetchChangeData(RowCount, consumerScf);
        List<String> codecList = new ArrayList<>();
        System.out.println("Expect " + RowCount + " inserted Rec:");
        // Indexes up to RowCount - 1, so the fetched list must hold at least 100 records or get
        // throws IndexOutOfBoundsException.
        for(int i=0; i <RowCount;i++){
            crec = getListScf.get(i);
            cdr = crec.value();
            printChangeRec(cdr);
        }

        // test CDC
        boolean isDebug = false;
        // Both start at code 0. Each case overwrites them with the returned ErrCodeMsg.
        ErrCodeMsg retmsg1 = new ErrCodeMsg(0, null);
        ErrCodeMsg retmsg2 = new ErrCodeMsg(0, null);
        int succeedCount = 0;

        // test set operator
        DocumentMutation mutation = MapRDBImpl.newMutation();
        rowid = "row1";
        // row1's L1FieldInt goes from 10 to 11.
        mutation.set("L1FieldInt", 11);
        // The same mutation object is applied to both tables. The returned ErrCodeMsg replaces the
        // previous case's result, and ecode 0 is read as success.
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        // Logged before the asserts, so both rows are printed even when the case then fails.
        compareAndPrint("legal: set L1Field=11 " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "legal: set L1Field=11 " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        // Counts the reference table's result. The next assert makes the CDC source table agree,
        // so this is also the number of updates jsonTable accepted. Every case repeats this line,
        // and the final fetch depends on the total.
        succeedCount += (retmsg1.ecode==0)? 1:0;
        // This assertion on the error code decides each case's expected outcome. The
        // "legal"/"illegal" text passed to compareAndPrint only goes to the log.
        Assert.assertTrue(0 == retmsg1.ecode);
        // Both tables must return the same error code. Turning on the changelog for jsrc1 must not
        // change which mutations are accepted.
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test increment operator
        rowid = "row2";
        mutation = MapRDBImpl.newMutation();
        // L1FieldInt starts at 10, so a successful increment leaves 12 on row2.
        mutation.increment("L1FieldInt", 2);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("legal: inc L1Field+=2 " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "legal: inc L1Field+=2 " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test illegal set operator with value type mismatch
        rowid = "row3";
        mutation = MapRDBImpl.newMutation();
        // Setting an existing field to a different kind of value must be rejected. This case does
        // int to string, row4 int to map, row5 int to array.
        mutation.set("L1FieldInt", "abc");
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal: set L1Field=abc " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal: set L1Field=abc " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 != retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test illegal set operator with value Map type
        rowid = "row4";
        mutation = MapRDBImpl.newMutation();
        // mutmap is {Field1: "Val1", Field2: "Val2"}. It is reused by every map-valued case below.
        Document mutmap = new DBDocumentImpl();
        mutmap.set("Field1", "Val1").set("Field2", "Val2");
        mutation.set("L1FieldInt", mutmap);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal set L1Field={Field1:Val1, Field2:Val2} " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal set L1Field={Field1:Val1, Field2:Val2} " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 != retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test illegal set operator with value Array type
        rowid = "row5";
        mutation = MapRDBImpl.newMutation();
        // mutInts is [11, 22]. It is reused by every array-valued case below.
        List<Integer> mutInts = new ArrayList<>();
        mutInts.add(11);
        mutInts.add(22);
        mutation.set("L1FieldInt", mutInts);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal set L1Field=[11,22] " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal set L1Field=[11,22] " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 != retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test illegal append operator with value Array type
        rowid = "row6";
        mutation = MapRDBImpl.newMutation();
        // Append (row6) and merge (row7) on the int field L1FieldInt must be rejected.
        mutation.append("L1FieldInt", mutInts);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal append L1Field+=[11,22]" + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal append L1Field+=[11,22] " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 != retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test illegal merge operator with value Map type
        rowid = "row7";
        mutation = MapRDBImpl.newMutation();
        mutation.merge("L1FieldInt", mutmap);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal merge L1Field+={Field1:Val1, Field2:Val2} " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal merge L1Field+={Field1:Val1, Field2:Val2} " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 != retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal set operator with Array element
        rowid = "row8";
        mutation = MapRDBImpl.newMutation();
        // On success, row8's IntArray1 becomes [1, 11, 3].
        mutation.set("IntArray1[1]", 11);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("legal: set IntArray1[1]=11 " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "legal: set IntArray1[1]=11 " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal increment operator with Array element
        rowid = "row9";
        mutation = MapRDBImpl.newMutation();
        // On success, row9's IntArray1[1] goes from 2 to 4.
        mutation.increment("IntArray1[1]", 2);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("legal: inc IntArray1[1]+=2 " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "legal: inc IntArray1[1]+=2 " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test illegal set operator with value type mismatch on Array element
        rowid = "row10";
        mutation = MapRDBImpl.newMutation();
        // On the element IntArray1[1], these must all fail (row10 to row14): set to a string, map
        // or array, and append or merge.
        mutation.set("IntArray1[1]", "abc");
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal: IntArray1[1]=abc " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal: IntArray1[1]=abc " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 != retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test illegal set operator with value Map type on Array element
        rowid = "row11";
        mutation = MapRDBImpl.newMutation();
        mutation.set("IntArray1[1]", mutmap);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal set IntArray1[1]={Field1:Val1, Field2:Val2} " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal set IntArray1[1]={Field1:Val1, Field2:Val2} " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 != retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test illegal set operator with value Array type on Array element
        rowid = "row12";
        mutation = MapRDBImpl.newMutation();
        mutation.set("IntArray1[1]", mutInts);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal set IntArray1[1]=[11,22] " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal set IntArray1[1]=[11,22] " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 != retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test illegal append operator with value Array type on Array element
        rowid = "row13";
        mutation = MapRDBImpl.newMutation();
        mutation.append("IntArray1[1]", mutInts);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal append IntArray1[1]+=[11,22] " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
             "illegal append IntArray1[1]+=[11,22] " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 != retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test illegal merge operator with value Map type on Array element
        rowid = "row14";
        mutation = MapRDBImpl.newMutation();
        mutation.merge("IntArray1[1]", mutmap);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal merge IntArray1[1]+={Field1:Val1, Field2:Val2} " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal merge IntArray1[1]+={Field1:Val1, Field2:Val2} " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 != retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal set operator with value Map type
        rowid = "row15";
        mutation = MapRDBImpl.newMutation();
        // Map1 accepts replacement by another map and a merge of a map. It rejects replacement by
        // an array (row17) or a scalar (row21), and an append (row22).
        mutation.set("Map1", mutmap);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("legal: set Map1={Field1:Val1, Field2:Val2} " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "legal: set Map1={Field1:Val1, Field2:Val2} " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal merge operator with value Map type
        rowid = "row16";
        mutation = MapRDBImpl.newMutation();
        mutation.merge("Map1", mutmap);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("legal: set Map1+={Field1:Val1, Field2:Val2} " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "legal: set Map1+={Field1:Val1, Field2:Val2} " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test illegal set operator with value Array type
        rowid = "row17";
        mutation = MapRDBImpl.newMutation();
        mutation.set("Map1", mutInts);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal: set Map1=[11,22] " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal: set Map1=[11,22] " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 != retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal set operator with value Array type
        rowid = "row18";
        mutation = MapRDBImpl.newMutation();
        // A string array may be replaced by an integer array and appended to, but not replaced by
        // a map (row20).
        mutation.set("StrArray1", mutInts);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("legal: set StrArray1=[11,22] " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "legal: set StrArray1=[11,22] " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal append operator with value Array type
        rowid = "row19";
        mutation = MapRDBImpl.newMutation();
        mutation.append("StrArray1", mutInts);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("legal: set StrArray1+=[11,22] " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "legal: set StrArray1+=[11,22] " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test illegal set operator with value Map type
        rowid = "row20";
        mutation = MapRDBImpl.newMutation();
        mutation.set("StrArray1", mutmap);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal: set StrArray1={Field1:Val1, Field2:Val2} " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal: set StrArray1={Field1:Val1, Field2:Val2} " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 != retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test illegal set operator with scalar value on Map type
        rowid = "row21";
        mutation = MapRDBImpl.newMutation();
        mutation.set("Map1",999);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal: set Map1=999 " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal: set Map1=999 " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 != retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test illegal append operator with value Array to Map type
        rowid = "row22";
        mutation = MapRDBImpl.newMutation();
        mutation.append("Map1", mutInts);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal: inc Map1+=[11,22] " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal: inc Map1+=[11,22] " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 != retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test illegal set operator with value type mismatch
        rowid = "row23";
        mutation = MapRDBImpl.newMutation();
        // IntArray1 cannot become a string, and increment on a whole array is rejected (row24).
        mutation.set("IntArray1", "abc");
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal: IntArray1=abc " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal: IntArray1=abc " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 != retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test illegal increment operator with value Array type
        rowid = "row24";
        mutation = MapRDBImpl.newMutation();
        mutation.increment("IntArray1", 2);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal set IntArray1+=2 " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal set IntArray1+=2 " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 != retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal set operator with Non-exist path
        rowid = "row25";
        mutation = MapRDBImpl.newMutation();
        // Every operation on an absent top-level path is accepted, including increment and delete
        // (row25 to row29).
        mutation.set("noPath", "noVal");
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("legal set noPath=noVal " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "legal set noPath=noVal " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal append operator with Non-exist path
        rowid = "row26";
        mutation = MapRDBImpl.newMutation();
        mutation.append("noPath", mutInts);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal append noPath+=[11,22] " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal append noPath+=[11,22] " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal merge operator with Non-exist path
        rowid = "row27";
        mutation = MapRDBImpl.newMutation();
        mutation.merge("noPath", mutmap);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal merge noPath+={Field1:Val1, Field2:Val2} " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal merge noPath+={Field1:Val1, Field2:Val2} " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal increment operator with Non-exist path
        rowid = "row28";
        mutation = MapRDBImpl.newMutation();
        mutation.increment("noPath", 2);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal: set noPath+=2 " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal: set noPath+=2 " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal delete operator with Non-exist path
        rowid = "row29";
        mutation = MapRDBImpl.newMutation();
        mutation.delete("noPath");
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal: delete noPath " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal: delete noPath " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal set operator with Non-exist sub path of Map
        rowid = "row30";
        mutation = MapRDBImpl.newMutation();
        // The same holds for an absent key inside Map1 (row30 to row34).
        mutation.set("Map1.noPath", "noVal");
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("legal set Map1.noPath=noVal " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "legal set Map1.noPath=noVal " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal append operator with Non-exist sub path of Map
        rowid = "row31";
        mutation = MapRDBImpl.newMutation();
        mutation.append("Map1.noPath", mutInts);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal append Map1.noPath+=[11,22] " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal append Map1.noPath+=[11,22] " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal merge operator with Non-exist sub path of Map
        rowid = "row32";
        mutation = MapRDBImpl.newMutation();
        mutation.merge("Map1.noPath", mutmap);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal merge Map1.noPath+={Field1:Val1, Field2:Val2} " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal merge Map1.noPath+={Field1:Val1, Field2:Val2} " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal increment operator with Non-exist sub path of Map
        rowid = "row33";
        mutation = MapRDBImpl.newMutation();
        mutation.increment("Map1.noPath", 2);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal: set Map1.noPath+=2 " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal: set Map1.noPath+=2 " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal delete operator with key not exist in Map
        rowid = "row34";
        mutation = MapRDBImpl.newMutation();
        mutation.delete("Map1.noPath");
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal: delete Map1.noPath " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal: delete Map1.noPath " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test illegal set operator with Non-exist sub path of Array
        rowid = "row35";
        mutation = MapRDBImpl.newMutation();
        // A named sub-path under the array StrArray1 is rejected for set, append, merge and
        // increment. Only delete is accepted (row39).
        mutation.set("StrArray1.noPath", "noVal");
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("legal set StrArray1.noPath=noVal " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "legal set StrArray1.noPath=noVal " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 != retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test illegal append operator with Non-exist sub path of Array
        rowid = "row36";
        mutation = MapRDBImpl.newMutation();
        mutation.append("StrArray1.noPath", mutInts);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal append StrArray1.noPath+=[11,22] " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal append StrArray1.noPath+=[11,22] " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 != retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test illegal merge operator with Non-exist sub path of Array
        rowid = "row37";
        mutation = MapRDBImpl.newMutation();
        mutation.merge("StrArray1.noPath", mutmap);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal merge StrArray1.noPath+={Field1:Val1, Field2:Val2} " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal merge StrArray1.noPath+={Field1:Val1, Field2:Val2} " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 != retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test illegal increment operator with Non-exist sub path of Array
        rowid = "row38";
        mutation = MapRDBImpl.newMutation();
        mutation.increment("StrArray1.noPath", 2);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal: set StrArray1.noPath+=2 " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal: set StrArray1.noPath+=2 " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 != retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal delete operator with Non-exist sub path of Array
        rowid = "row39";
        mutation = MapRDBImpl.newMutation();
        mutation.delete("StrArray1.noPath");
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal: delete StrArray1.noPath " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal: delete StrArray1.noPath " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal set operator with Non-exist index of Array
        rowid = "row40";
        mutation = MapRDBImpl.newMutation();
        // Index 5 is past StrArray1's two elements, yet all five operations are expected to be
        // accepted (row40 to row44).
        mutation.set("StrArray1[5]", "noVal");
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("legal set StrArray1[5]=noVal " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "legal set StrArray1[5]=noVal " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal append operator with Non-exist index of Array
        rowid = "row41";
        mutation = MapRDBImpl.newMutation();
        mutation.append("StrArray1[5]", mutInts);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal append StrArray1[5]+=[11,22] " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal append StrArray1[5]+=[11,22] " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal merge operator with Non-exist index of Array
        rowid = "row42";
        mutation = MapRDBImpl.newMutation();
        mutation.merge("StrArray1[5]", mutmap);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal merge StrArray1[5]+={Field1:Val1, Field2:Val2} " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal merge StrArray1[5]+={Field1:Val1, Field2:Val2} " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal increment operator with Non-exist index of Array
        rowid = "row43";
        mutation = MapRDBImpl.newMutation();
        mutation.increment("StrArray1[5]", 2);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal: set StrArray1[5]+=2 " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal: set StrArray1[5]+=2 " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal delete operator with Non-exist index of Array
        rowid = "row44";
        mutation = MapRDBImpl.newMutation();
        mutation.delete("StrArray1[5]");
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal: delete StrArray1[5] " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal: delete StrArray1[5] " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test illegal set operator with index on Map type
        rowid = "row45";
        mutation = MapRDBImpl.newMutation();
        // An index on the map Map1 is rejected for set, append, merge and increment. Delete is
        // accepted (row49).
        mutation.set("Map1[0]", "noVal");
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("legal set Map1[1]=noVal " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "legal set Map1[1]=noVal " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 != retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test illegal append operator with index on Map type
        rowid = "row46";
        mutation = MapRDBImpl.newMutation();
        mutation.append("Map1[1]", mutInts);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal append Map1[0]+=[11,22] " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal append Map1[0]+=[11,22] " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 != retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test illegal merge operator with index on Map type
        rowid = "row47";
        mutation = MapRDBImpl.newMutation();
        mutation.merge("Map1[2]", mutmap);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal merge Map1[2]+={Field1:Val1, Field2:Val2} " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal merge Map1[2]+={Field1:Val1, Field2:Val2} " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 != retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test illegal increment operator with index on Map type
        rowid = "row48";
        mutation = MapRDBImpl.newMutation();
        mutation.increment("Map1[3]", 2);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal: set Map1[3]+=2 " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal: set Map1[3]+=2 " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 != retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal delete operator with index on Map type
        rowid = "row49";
        mutation = MapRDBImpl.newMutation();
        mutation.delete("Map1[4]");
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal: delete Map1[4] " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal: delete Map1[4] " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal set operator with index of Non-exist sub-path of Map
        rowid = "row50";
        mutation = MapRDBImpl.newMutation();
        // An index under an absent key of Map1 is accepted for all five operations.
        mutation.set("Map1.noPath[0]", "noVal");
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("legal set Map1.noPath[1]=noVal " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "legal set Map1.noPath[1]=noVal " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal append operator with index of Non-exist sub-path of Map
        rowid = "row51";
        mutation = MapRDBImpl.newMutation();
        mutation.append("Map1.noPath[1]", mutInts);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal append Map1.noPath[0]+=[11,22] " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal append Map1.noPath[0]+=[11,22] " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal merge operator with index of Non-exist sub-path of Map
        rowid = "row52";
        mutation = MapRDBImpl.newMutation();
        mutation.merge("Map1.noPath[2]", mutmap);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal merge Map1.noPath[2]+={Field1:Val1, Field2:Val2} " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal merge Map1.noPath[2]+={Field1:Val1, Field2:Val2} " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal increment operator with index of Non-exist sub-path of Map
        rowid = "row53";
        mutation = MapRDBImpl.newMutation();
        mutation.increment("Map1.noPath[3]", 2);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal: set Map1.noPath[3]+=2 " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal: set Map1.noPath[3]+=2 " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal delete operator with index of Non-exist sub-path of Map
        rowid = "row54";
        mutation = MapRDBImpl.newMutation();
        mutation.delete("Map1.noPath[4]");
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal: delete Map1.noPath[4] " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal: delete Map1.noPath[4] " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal set operator with Non-exist sub-path of Non-exist Array index
        rowid = "row55";
        mutation = MapRDBImpl.newMutation();
        mutation.set("StrArray1[5].noPath", "noVal");
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("legal set StrArray1[5].noPath=noVal " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "legal set StrArray1[5].noPath=noVal " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal append operator with Non-exist sub-path of Non-exist Array index
        rowid = "row56";
        mutation = MapRDBImpl.newMutation();
        mutation.append("StrArray1[5].noPath", mutInts);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal append StrArray1[5].noPath+=[11,22] " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal append StrArray1[5].noPath+=[11,22] " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal merge operator with Non-exist sub-path of Non-exist Array index
        rowid = "row57";
        mutation = MapRDBImpl.newMutation();
        mutation.merge("StrArray1[5].noPath", mutmap);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal merge StrArray1[5].noPath+={Field1:Val1, Field2:Val2} " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal merge StrArray1[5].noPath+={Field1:Val1, Field2:Val2} " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal increment operator with Non-exist sub-path of Non-exist Array index
        rowid = "row58";
        mutation = MapRDBImpl.newMutation();
        mutation.increment("StrArray1[5].noPath", 2);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal: set StrArray1[5].noPath+=2 " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal: set StrArray1[5].noPath+=2 " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal delete operator with Non-exist sub-path of Non-exist Array index
        rowid = "row59";
        mutation = MapRDBImpl.newMutation();
        mutation.delete("StrArray1[5].noPath");
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal: delete StrArray1[5].noPath " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal: delete StrArray1[5].noPath " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal set operator with index of Non-exist sub-path of Map
        rowid = "row60";
        mutation = MapRDBImpl.newMutation();
        mutation.set("Map1.noPath[0]", "noVal");
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("legal set Map1.noPath[0]=noVal " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "legal set Map1.noPath[0]=noVal " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal append operator with index of scalar field in Map
        rowid = "row61";
        mutation = MapRDBImpl.newMutation();
        // An index on the scalar Map1.L2FieldInt is accepted for append, merge, increment and
        // delete.
        mutation.append("Map1.L2FieldInt[1]", mutInts);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal append Map1.L2FieldInt[1]+=[11,22] " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal append Map1.L2FieldInt[1]+=[11,22] " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal merge operator with index of scalar field in Map
        rowid = "row62";
        mutation = MapRDBImpl.newMutation();
        mutation.merge("Map1.L2FieldInt[2]", mutmap);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal merge Map1.L2FieldInt[2]+={Field1:Val1, Field2:Val2} " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal merge Map1.L2FieldInt[2]+={Field1:Val1, Field2:Val2} " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal increment operator with index of scalar field in Map
        rowid = "row63";
        mutation = MapRDBImpl.newMutation();
        mutation.increment("Map1.L2FieldInt[3]", 2);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal: set Map1.L2FieldInt[3]+=2 " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal: set Map1.L2FieldInt[3]+=2 " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal delete operator with index of scalar field in Map
        rowid = "row64";
        mutation = MapRDBImpl.newMutation();
        mutation.delete("Map1.L2FieldInt[4]");
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal: delete Map1.L2FieldInt[4] " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal: delete Map1.L2FieldInt[4] " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal set operator with index of Non-exist sub-path of Map
        rowid = "row65";
        mutation = MapRDBImpl.newMutation();
        // Rows 65 to 69 repeat the operations of rows 60 to 64 on fresh rows, so each produces its
        // own change record.
        mutation.set("Map1.noPath[0]", "noVal");
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("legal set Map1.noPath[0]=noVal " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "legal set Map1.noPath[0]=noVal " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal append operator with index of scalar field in Map
        rowid = "row66";
        mutation = MapRDBImpl.newMutation();
        mutation.append("Map1.L2FieldInt[1]", mutInts);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal append Map1.L2FieldInt[1]+=[11,22] " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal append Map1.L2FieldInt[1]+=[11,22] " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal merge operator with index of scalar field in Map
        rowid = "row67";
        mutation = MapRDBImpl.newMutation();
        mutation.merge("Map1.L2FieldInt[2]", mutmap);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal merge Map1.L2FieldInt[2]+={Field1:Val1, Field2:Val2} " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal merge Map1.L2FieldInt[2]+={Field1:Val1, Field2:Val2} " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal increment operator with index of scalar field in Map
        rowid = "row68";
        mutation = MapRDBImpl.newMutation();
        mutation.increment("Map1.L2FieldInt[3]", 2);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal: set Map1.L2FieldInt[3]+=2 " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal: set Map1.L2FieldInt[3]+=2 " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal delete operator with index of scalar field in Map
        rowid = "row69";
        mutation = MapRDBImpl.newMutation();
        mutation.delete("Map1.L2FieldInt[4]");
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal: delete Map1.L2FieldInt[4] " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal: delete Map1.L2FieldInt[4] " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal set operator with Non-exist sub-path of value type scalar
        rowid = "row70";
        mutation = MapRDBImpl.newMutation();
        // Sub-paths and indexes under the scalar L1FieldInt are accepted for every operation. This
        // differs from the named sub-path under StrArray1, which is rejected.
        mutation.set("L1FieldInt.noPath[0]", "noVal");
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("legal set L1FieldInt.noPath[0]=noVal " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "legal set L1FieldInt.noPath[0]=noVal " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal append operator with Non-exist sub-path of value type scalar
        rowid = "row71";
        mutation = MapRDBImpl.newMutation();
        mutation.append("L1FieldInt.noPath[1]", mutInts);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal append L1FieldInt.noPath[1]+=[11,22] " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal append L1FieldInt.noPath[1]+=[11,22] " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal merge operator with Non-exist sub-path of value type scalar
        rowid = "row72";
        mutation = MapRDBImpl.newMutation();
        mutation.merge("L1FieldInt.noPath[2]", mutmap);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal merge L1FieldInt.noPath[2]+={Field1:Val1, Field2:Val2} " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal merge L1FieldInt.noPath[2]+={Field1:Val1, Field2:Val2} " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal increment operator with Non-exist sub-path of value type scalar
        rowid = "row73";
        mutation = MapRDBImpl.newMutation();
        mutation.increment("L1FieldInt.noPath[3]", 2);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal: set L1FieldInt.noPath[3]+=2 " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal: set L1FieldInt.noPath[3]+=2 " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal delete operator with Non-exist sub-path of value type scalar
        rowid = "row74";
        mutation = MapRDBImpl.newMutation();
        mutation.delete("L1FieldInt.noPath[4]");
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal: delete L1FieldInt.noPath[4] " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal: delete L1FieldInt.noPath[4] " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal set operator with index of value type scalar
        rowid = "row75";
        mutation = MapRDBImpl.newMutation();
        // A bare index on the scalar L1FieldInt is accepted for all five operations (row75 to
        // row79).
        mutation.set("L1FieldInt[0]", "noVal");
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("legal set L1FieldInt[0]=noVal " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "legal set L1FieldInt[0]=noVal " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal append operator with index of value type scalar
        rowid = "row76";
        mutation = MapRDBImpl.newMutation();
        mutation.append("L1FieldInt[1]", mutInts);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal append L1FieldInt[1]+=[11,22] " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal append L1FieldInt[1]+=[11,22] " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal merge operator with index of value type scalar
        rowid = "row77";
        mutation = MapRDBImpl.newMutation();
        mutation.merge("L1FieldInt[2]", mutmap);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal merge L1FieldInt[2]+={Field1:Val1, Field2:Val2} " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal merge L1FieldInt[2]+={Field1:Val1, Field2:Val2} " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal increment operator with index of value type scalar
        rowid = "row78";
        mutation = MapRDBImpl.newMutation();
        mutation.increment("L1FieldInt[3]", 2);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal: set L1FieldInt[3]+=2 " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal: set L1FieldInt[3]+=2 " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal delete operator with index of value type scalar
        rowid = "row79";
        mutation = MapRDBImpl.newMutation();
        mutation.delete("L1FieldInt[4]");
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal: delete L1FieldInt[4] " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal: delete L1FieldInt[4] " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal set operator with Non-exist sub-path of Array element
        rowid = "row80";
        mutation = MapRDBImpl.newMutation();
        // A named sub-path under an existing string element of StrArray1 is accepted for every
        // operation.
        mutation.set("StrArray1[0].noPath", "noVal");
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("legal set StrArray1[0].noPath=noVal " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "legal set StrArray1[0].noPath=noVal " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal append operator with Non-exist sub-path of Array element
        rowid = "row81";
        mutation = MapRDBImpl.newMutation();
        mutation.append("StrArray1[0].noPath", mutInts);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal append StrArray1[0].noPath+=[11,22] " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal append StrArray1[0].noPath+=[11,22] " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal merge operator with Non-exist sub-path of Array element
        rowid = "row82";
        mutation = MapRDBImpl.newMutation();
        mutation.merge("StrArray1[0].noPath", mutmap);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal merge StrArray1[0].noPath+={Field1:Val1, Field2:Val2} " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal merge StrArray1[0].noPath+={Field1:Val1, Field2:Val2} " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal increment operator with Non-exist sub-path of Array element
        rowid = "row83";
        mutation = MapRDBImpl.newMutation();
        mutation.increment("StrArray1[0].noPath", 2);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal: set StrArray1[0].noPath+=2 " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal: set StrArray1[0].noPath+=2 " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test legal delete operator with Non-exist sub-path of Array element
        rowid = "row84";
        mutation = MapRDBImpl.newMutation();
        mutation.delete("StrArray1[0].noPath");
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal: delete StrArray1[0].noPath " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal: delete StrArray1[0].noPath " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test set operator with multiple mutations in one mutation object
        rowid = "row85";
        mutation = MapRDBImpl.newMutation();
        // From here each mutation carries two operations. The whole mutation is expected to
        // succeed, and succeedCount adds only one, so one change record per mutation is expected.
        mutation.set("L1FieldInt.noPath[0]", "noVal").set("L1FieldStr", "L1FieldValNew");
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("legal set L1FieldInt.noPath[0]=noVal, L1FieldStr=L1FieldValNew " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "legal set L1FieldInt.noPath[0]=noVal, L1FieldStr=L1FieldValNew " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test append operator with multiple mutations in one mutation object
        rowid = "row86";
        mutation = MapRDBImpl.newMutation();
        mutation.append("L1FieldInt.noPath[1]", mutInts).append("L1FieldStr", "New");
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal append L1FieldInt.noPath[1]+=[11,22], L1FieldStr+=New " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal append L1FieldInt.noPath[1]+=[11,22], L1FieldStr+=New " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test merge operator with multiple mutations in one mutation object
        rowid = "row87";
        mutation = MapRDBImpl.newMutation();
        mutation.merge("L1FieldInt.noPath[2]", mutmap).set("L1FieldStr", "NewVal");
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal merge L1FieldInt.noPath[2]+={Field1:Val1, Field2:Val2}, set L1FieldStr=NewVal " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal merge L1FieldInt.noPath[2]+={Field1:Val1, Field2:Val2}, set L1FieldStr=NewVal " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test increment operator with multiple mutations in one mutation object
        rowid = "row88";
        mutation = MapRDBImpl.newMutation();
        mutation.increment("L1FieldInt.noPath[3]", 2).set("L1FieldStr", "NewVal");
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal: set L1FieldInt.noPath[3]+=2, set L1FieldStr=NewVal " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal: set L1FieldInt.noPath[3]+=2, set L1FieldStr=NewVal " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test delete operator with multiple mutations in one mutation object
        rowid = "row89";
        mutation = MapRDBImpl.newMutation();
        mutation.delete("L1FieldInt.noPath[4]").set("L1FieldStr", "NewVal");
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal: delete L1FieldInt.noPath[4], set L1FieldStr=NewVal " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal: delete L1FieldInt.noPath[4], set L1FieldStr=NewVal " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test set operator with multiple mutations in one mutation object
        rowid = "row90";
        mutation = MapRDBImpl.newMutation();
        // From this case on, the second operation touches IntArray1 instead of L1FieldStr.
        mutation.set("L1FieldInt.noPath[0]", "noVal").set("IntArray1[0]", 111);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("legal set L1FieldInt.noPath[0]=noVal " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "legal set L1FieldInt.noPath[0]=noVal " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test append operator with multiple mutations in one mutation object
        rowid = "row91";
        mutation = MapRDBImpl.newMutation();
        mutation.append("L1FieldInt.noPath[1]", mutInts).append("IntArray1", mutInts);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal append L1FieldInt.noPath[1]+=[11,22] " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal append L1FieldInt.noPath[1]+=[11,22] " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test merge operator with multiple mutations in one mutation object
        rowid = "row92";
        mutation = MapRDBImpl.newMutation();
        mutation.merge("L1FieldInt.noPath[2]", mutmap).set("IntArray1[0]", 111);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal merge L1FieldInt.noPath[2]+={Field1:Val1, Field2:Val2} " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal merge L1FieldInt.noPath[2]+={Field1:Val1, Field2:Val2} " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test increment operator with multiple mutations in one mutation object
        rowid = "row93";
        mutation = MapRDBImpl.newMutation();
        mutation.increment("L1FieldInt.noPath[3]", 2).increment("IntArray1[0]", 2);
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal: set L1FieldInt.noPath[3]+=2 " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal: set L1FieldInt.noPath[3]+=2 " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        // test delete operator with multiple mutations in one mutation object
        rowid = "row94";
        mutation = MapRDBImpl.newMutation();
        // row94 deletes IntArray1[0]. Its change record is the one checked in detail at the end.
        mutation.delete("L1FieldInt.noPath[4]").delete("IntArray1[0]");
        retmsg1 = noThrowUpdate(jmutTable, rowid, mutation, retmsg1);
        retmsg2 = noThrowUpdate(jsonTable, rowid, mutation, retmsg2);
        compareAndPrint("illegal: delete L1FieldInt.noPath[4] " + ((retmsg1.ecode==0) ? " succeed" : (" failed with " + retmsg1)), jmutTable,
                        "illegal: delete L1FieldInt.noPath[4] " + ((retmsg2.ecode==0) ? " succeed" : (" failed with " + retmsg2)), jsonTable, rowid);
        succeedCount += (retmsg1.ecode==0)? 1:0;
        Assert.assertTrue(0 == retmsg1.ecode);
        Assert.assertTrue(retmsg1.ecode == retmsg2.ecode);

        System.out.println("====== Done mutation: " + rowid +  " to table " + jtbl1 + " and " + jsrc1 + "======");
        dstream1 = jmutTable.find();
        dstream2 = jsonTable.find();
        docs1 = dstream1.iterator();
        docs2 = dstream2.iterator();
        count = 0;
        // Same positional comparison after all updates. Each case applied one mutation to both
        // tables and asserted equal codes, so rows are expected to match here too. Again,
        // mismatches are only printed.
        while(docs1.hasNext() && docs2.hasNext())
        {
            doc1 = docs1.next();
            doc2 = docs2.next();
            if (!doc1.equals(doc2)){
                System.out.println("==> ERROR: mismatch doc between table " + jtbl1 + " and " + jsrc1);
                System.out.println(doc1.asJsonString());
                System.out.println(doc2.asJsonString());
            }else{
                System.out.println(doc1.asJsonString());
            }
            count ++;
        }
        System.out.println("====== Readed " + count + " rows ======");

        // Reads one change record per accepted update, using the consumer that already returned
        // the insert records, so only update records should be ahead of it. Every case asserts its
        // expected outcome, so reaching this line means succeedCount is 94 cases minus 24 expected
        // rejections, which is 70. Rejected updates are not counted because the test expects them
        // to leave no change record.
        getListScf =  TestCDPSUtil.fetchChangeData(succeedCount, consumerScf);
        System.out.println("Expect " + succeedCount + " updated Rec:" + getListScf.size());
        // Same rule here: if the list holds fewer than succeedCount records, get throws before all
        // records are printed.
        for(int i=0; i <succeedCount;i++){
            crec = getListScf.get(i);
            cdr = crec.value();
            printChangeRec(cdr);
            // ==== valid nest path verification
            if( cdr.getId().getString().equals("row94")){
                verifyMixedLegalIllegalFieldThroughItr1("row94", cdr, rec, isDebug);
            }
        }

        jmutTable.close();
        jsonTable.close();
    }
}
