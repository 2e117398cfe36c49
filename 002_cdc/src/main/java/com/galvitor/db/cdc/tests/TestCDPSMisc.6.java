package com.galvitor.db.cdc.tests;
import com.galvitor.db.Table;
import com.galvitor.db.exceptions.DBException;
import com.galvitor.db.impl.AdminImpl;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.rowcol.DBDocumentImpl;
import com.galvitor.fs.utils.ssh.TestCluster;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.ClusterTest;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.junit.Assert;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.ojai.store.DocumentMutation;
import org.ojai.store.cdc.ChangeDataRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Category(ClusterTest.class)
public class TestCDPSMisc extends BaseTest {
    private static final Logger _logger = LoggerFactory.getLogger(TestCDPSMisc.class);
    private static AdminImpl testAdmin = null;

    @Test
    public void testDeleteCursor() throws Exception {
        int RowCount1 = 5;
        String jsrc1 = "/tmp/jsonDelCur";
        String chglogdst1 = "/tmp/chgDelCur";
        String topicFullName = chglogdst1 + ":jsonDelCur";

        // create table
        TestCDPSUtil.replaceScfJsonTable(testAdmin, jsrc1);
        Table jsonTable = MapRDBImpl.getTable(jsrc1);

        /* insert record */
        DBDocumentImpl rec1 = new DBDocumentImpl();
        for (int i = 0; i < RowCount1; i++) {
            String rowid = "row" + i;
            rec1 = new DBDocumentImpl();
            rec1.set("field0", "value1-" + i);
            jsonTable.insertOrReplace(rowid, rec1);
        }
        jsonTable.flush();

        // The five rows are written before the changelog exists, yet the fetch below still expects
        // one change record per row.
        TestCDPSUtil.replaceStreamTable(chglogdst1, true, 1);

        // setup CDPS replication
        TestCDPSUtil.setupCDPSReplicaWithColumns(jsrc1, chglogdst1, topicFullName, false, null);

        // consume  all change records
        List<ConsumerRecord<byte[], ChangeDataRecord>> getListScf = null;
        ConsumerRecord<byte[], ChangeDataRecord> crec = null;
        KafkaConsumer<byte[], ChangeDataRecord> consumerScf = null;
        boolean isDebug = false;
        ChangeDataRecord cdr = null;

        consumerScf = TestCDPSUtil.startConsumer(topicFullName);

        /* fetch records */
        getListScf = TestCDPSUtil.fetchChangeData(RowCount1, consumerScf);
        Assert.assertEquals(RowCount1, getListScf.size());
        // The commit stores the consumer's offset, so the cursor list below is expected to show
        // this topic.
        consumerScf.commitSync();

        // list cursor
        String cmd = "maprcli stream cursor list -path " + chglogdst1;
        String retstr = TestCluster.runCommand(cmd).getStdOut();
        _logger.info(retstr);
        Assert.assertTrue(retstr.contains("jsonDelCur"));

        // delete cursor
        cmd = "maprcli stream cursor delete -path " + chglogdst1;
        int retcode = TestCluster.runCommand(cmd).getExitCode();
        Assert.assertTrue(retcode == 0);

        // list cursor
        cmd = "maprcli stream cursor list -path " + chglogdst1;
        retstr = TestCluster.runCommand(cmd).getStdOut();
        _logger.info(retstr);
        // Once the cursor is deleted, the topic name must no longer appear in the listing.
        Assert.assertTrue(!retstr.contains("jsonDelCur"));


        jsonTable.close();
    }



    @Test
    public void testRecOrder() throws Exception {
        // create table
        String jsrc1 = "/tmp/jordsrc1";
        String chglogdst1 = "/tmp/chglogorddst1";
        String topicFullName = chglogdst1 + ":jordsrc1";

        TestCDPSUtil.replaceScfJsonTable(testAdmin, jsrc1);
        Table jsonTable = MapRDBImpl.getTable(jsrc1);


        TestCDPSUtil.replaceStreamTable(chglogdst1, true, 1);

        // setup CDPS replication
        TestCDPSUtil.setupCDPSReplicaWithColumns(jsrc1, chglogdst1, topicFullName, false, null);

        waitForBucketRepl(jsrc1, topicFullName);

        // consume  all change records
        List<ConsumerRecord<byte[], ChangeDataRecord>> getListScf = null;
        ConsumerRecord<byte[], ChangeDataRecord> crec = null;
        KafkaConsumer<byte[], ChangeDataRecord> consumerScf = null;
        boolean isDebug = false;
        ChangeDataRecord cdr = null;

        consumerScf = TestCDPSUtil.startConsumer(topicFullName);

        /* update a lot of field and it's value in the same row */
        String rowid = "row1";
        int opCount = 500;
        DocumentMutation mutation = null;

        String baseValue = "";
        for (int i = 0; i < opCount; i++) {
            // The value grows each pass; for i = 2 field2 holds "str0str1str2value2".
            baseValue = baseValue + "str" + i;
            mutation = MapRDBImpl.newMutation().set("field" + i, baseValue + "value" + i);
            jsonTable.update(rowid, mutation);
            // Flushing after every update keeps each mutation a separate change record, so 500
            // records arrive in update order.
            jsonTable.flush();
        }

        System.out.println("Done: update " + opCount + "records.");


        /* get change log records */
        getListScf = TestCDPSUtil.fetchChangeData(opCount, consumerScf);
        System.out.println("Got " + getListScf.size() + " records");
        Assert.assertEquals(opCount, getListScf.size());

        /* verify records through iterator*/
        baseValue = "";
        // Rebuilds the same growing value so that record j must carry field j, which checks that
        // records arrive in update order.
        for (int j = 0; j < opCount; j++) {
            baseValue = baseValue + "str" + j;
            crec = getListScf.get(j);
            cdr = crec.value();
            String field = "field" + j;
            String value = baseValue + "value" + j;

            verifyOrderThroughIter(field, value, cdr);
        }

        System.out.println("Verified " + opCount + " records");


        jsonTable.close();
    }



    @Test
    public void testLargeSrcRow() throws Exception {

        int RowCount = 2;
        String jsrc1 = "/tmp/jsonLargeRow1";
        String chglogdst1 = "/tmp/chgLargeRow1";
        String topicFullName = chglogdst1 + ":jsonLargeRow1";

        // create table
        TestCDPSUtil.replaceScfJsonTable(testAdmin, jsrc1);
        Table jsonTable = MapRDBImpl.getTable(jsrc1);

        String fieldKey = "largefield";
        String arrayKey = "largearray";
        String rowKey1 = "RowA30MB";

        // just under 32 MB
        int newCapacity = 33553408;

        /* insert large array */
        char[] value1 = new char[newCapacity];
        for (int i = 0; i < value1.length; i++) {
            value1[i] = (char) 16;
        }

        List<String> alist = new ArrayList<String>();
        alist.add(String.copyValueOf(value1));
        Document r1 = new DBDocumentImpl();
        r1.set(arrayKey, alist);
        jsonTable.insertOrReplace(rowKey1, r1);

        /* insert large field */
        String rowKey2 = "RowB30MB";
        byte[] value2 = new byte[newCapacity];
        for (int i = 0; i < value2.length; i++) {
            value2[i] = (byte) 16;
        }
        Document r2 = MapRDBImpl.newDocument();
        r2.set(fieldKey, value2);
        jsonTable.insertOrReplace(rowKey2, r2);
        jsonTable.flush();

        /* verify data correct*/
        Document d = jsonTable.findById(rowKey1);
        String item0 = d.getString(arrayKey + "[0]");
        byte[] v = item0.getBytes();
        // (char) 16 encodes to one byte in UTF-8 and other ASCII-compatible charsets, so the byte
        // count matches the char count.
        Assert.assertEquals(v.length, value1.length);

        for (int i = 0; i < v.length; i++) {
            Assert.assertEquals(v[i], value1[i]);
        }

        d = jsonTable.findById(rowKey2);
        ByteBuffer b = d.getBinary(fieldKey);
        // array() returns the whole backing array, so this length check holds only when the buffer
        // spans exactly the field.
        v = b.array();
        Assert.assertEquals(v.length, value2.length);
        for (int i = 0; i < v.length; i++) {
            Assert.assertEquals(v[i], value2[i]);
        }

        TestCDPSUtil.replaceStreamTable(chglogdst1, true, 1);

        // setup CDPS replication
        TestCDPSUtil.setupCDPSReplicaWithColumns(jsrc1, chglogdst1, topicFullName, false, null);

        waitForBucketRepl(jsrc1, topicFullName);

        List<ConsumerRecord<byte[], ChangeDataRecord>> getListScf = null;
        ConsumerRecord<byte[], ChangeDataRecord> crec = null;
        KafkaConsumer<byte[], ChangeDataRecord> consumerScf = null;
        boolean isDebug = false;
        ChangeDataRecord cdr = null;

        Properties props = new Properties();
        props.put("key.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
        props.put("value.deserializer", "com.galvitor.db.cdc.ChangeDataRecordDeserializer");
        // Limits of 65,000,000 bytes are about twice the 33,553,408-byte values, so a change
        // record carrying a whole row fits in one fetch.
        props.put("fetch.message.max.bytes", "65000000");
        props.put("fetch.min.bytes", "65000000");
        props.put("max.partition.fetch.bytes", "65000000");
        props.put("fetch.wait.max.ms", "500000");
        // The consumer starts after replication is set up, so it reads from the beginning to
        // receive the initial row records.
        props.put("auto.offset.reset","earliest");
        props.put("enable.auto.commit","false");

        consumerScf = TestCDPSUtil.startConsumer(props, topicFullName);

        /* consume 2 records*/
        getListScf = TestCDPSUtil.fetchChangeData(RowCount, consumerScf);

        /*verify each of 2 records*/
        for (int i = 0; i < RowCount; i++) {
            crec = getListScf.get(i);
            cdr = crec.value();
            // Records are expected in insert order: RowA30MB first, RowB30MB second.
            if (i == 0) {
                verifyInitLargeRowThroughItr1(rowKey1, cdr, r1, isDebug);
            } else {
                verifyInitLargeRowThroughItr1(rowKey2, cdr, r2, isDebug);
            }
        }
        _logger.info("passed copyregion phase");

        /* append to `largearray` until the row can no longer be read */
        int extraRowNum = 0;
        // Starts from the byte length read back for the first array item, which equals its
        // 33,553,408 chars.
        int totalsize = v.length;
        // At most ten 128-char appends add 1,280, taking 33,553,408 to 33,554,688, past 33,554,432
        // (32 MiB), so reads are expected to start failing within the loop.
        for (extraRowNum = 0; extraRowNum < 10; extraRowNum++) {
            _logger.info("loop " + extraRowNum + ":  value length " + totalsize);
            char[] value3 = new char[128];
            for (int i = 0; i < value3.length; i++) {
                value3[i] = (char) 16;
            }

            List<String> sublist = new ArrayList<String>();
            sublist.add(String.copyValueOf(value3));
            DocumentMutation mutation = MapRDBImpl.newMutation();
            mutation.append(arrayKey, sublist);
            jsonTable.update(rowKey1, mutation);
            jsonTable.flush();

            try {
                d = jsonTable.findById(rowKey1);
            } catch (DBException e) {
                e.printStackTrace();
                break;
            }
            totalsize = 0;
            // Each append adds a new 128-char element, so the size is summed over all elements;
            // after the first append it is 33,553,536.
            List<Object> strlist = d.getList(arrayKey);
            for (int j = 0; j < strlist.size(); j++) {
                String itemj = (String) strlist.get(j);
                totalsize += itemj.length();
            }

        }

        _logger.info("array append stop at loop " + extraRowNum + ":  value length " + totalsize);

        // extraRowNum is 10 when every read succeeded, otherwise the loop index whose read threw;
        // that many append records are expected.
        getListScf = TestCDPSUtil.fetchChangeData(extraRowNum, consumerScf);
        _logger.info("CDC receive " + getListScf.size() + " array append record");
        Assert.assertEquals(extraRowNum, getListScf.size());

        /* append to `largefield` until the row can no longer be read */
        for (extraRowNum = 0; extraRowNum < 10; extraRowNum++) {
            // On the first pass v is the field read back at the earlier check; later passes use
            // the length after each append.
            _logger.info("loop " + extraRowNum + ":  value length " + v.length);
            byte[] value3 = new byte[128];
            for (int i = 0; i < value3.length; i++) {
                value3[i] = (byte) 16;
            }

            DocumentMutation mutation = MapRDBImpl.newMutation();
            mutation.append(fieldKey, value3);
            jsonTable.update(rowKey2, mutation);
            jsonTable.flush();

            try {
                d = jsonTable.findById(rowKey2);
            } catch (DBException e) {
                e.printStackTrace();
                break;
            }
            b = d.getBinary(fieldKey);
            v = b.array();
        }

        _logger.info("field append stop at loop " + extraRowNum + ":  value length " + v.length);
        getListScf = TestCDPSUtil.fetchChangeData(extraRowNum, consumerScf);
        _logger.info("CDC receive " + getListScf.size() + " field append record");
        Assert.assertEquals(extraRowNum, getListScf.size());

        jsonTable.delete(rowKey1);
        jsonTable.delete(rowKey2);
        jsonTable.flush();
    }

}
