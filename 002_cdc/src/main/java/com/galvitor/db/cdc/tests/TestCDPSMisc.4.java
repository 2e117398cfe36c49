package com.galvitor.db.cdc.tests;

import com.galvitor.db.Table;
import com.galvitor.db.impl.AdminImpl;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.rowcol.DBDocumentImpl;
import com.galvitor.db.tests.utils.DBTests;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.ClusterTest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.junit.Assert;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.ojai.DocumentStream;
import org.ojai.KeyValue;
import org.ojai.store.DocumentMutation;
import org.ojai.store.cdc.ChangeDataRecord;
import org.ojai.store.exceptions.StoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Category(ClusterTest.class)
public class TestCDPSMisc extends BaseTest {
  
  private static final Logger _logger = LoggerFactory.getLogger(TestCDPSMisc.class);
  private static AdminImpl testAdmin = null;
  
  /**
   * Non-static inner class: creating one needs an enclosing TestCDPSMisc instance, so the static
   * helpers can only take one in.
   */
  public class ErrCodeMsg {
    public int ecode = 0;
    public String emsg =null;
    public ErrCodeMsg(int code, String msg) {
      ecode = code;
      emsg = msg;
    }
    public void set(int code, String msg) {
      ecode = code;
      emsg = msg;
    }
    public String toString() {
      return "ErrCode: " + ecode + ", ErrMsg: " + emsg;
    }
  };
    
  @Test
  public void testCopyRegion() throws Exception {

    int RowCount1 = 400;
    int RowCount2 = 800;

    String jsrc1 = "/tmp/jcpsrc1";
    String chglogdst1 = "/tmp/chglogcpdst1";
    // Full topic name has the form stream-path:topic, here "/tmp/chglogcpdst1:jcpsrc1".
    String topicFullName = chglogdst1 + ":" + "jcpsrc1";

    int i = 0;

    //############ create a json tables and a stream tables, setup chglogdst1
    TestCDPSUtil.replaceScfJsonTable(testAdmin, jsrc1);
    Table  jsonTable = MapRDBImpl.getTable(jsrc1);

    //########  insert RowCount1 rows
    DBDocumentImpl rec1 = new DBDocumentImpl();
    // Indexed by the number after "row" and sized for both batches, so every id from row0 to
    // row799 has a slot.
    boolean foundRow[] = new boolean[RowCount2];
    for (i=0; i < RowCount1; i++) {
     String rowid = "row" + i;
     rec1 = new DBDocumentImpl();
     rec1.set("field0", "value1-" + i);
     jsonTable.insertOrReplace(rowid, rec1);
     foundRow[i]=false;
    }
    // The first batch is flushed before the changelog is set up, so it already exists when
    // replication starts.
    jsonTable.flush();
    
    //# #########################################################################
    //  setup replication setup : replicate existing data
    //#############################################################################
    TestCDPSUtil.replaceStreamTable(chglogdst1, true, 1);
    TestCDPSUtil.setupCDPSReplicaWithPropagateexistingdata(jsrc1, chglogdst1, topicFullName, false, false);

    //#   Need to make sure src tables has been fully replicated (base+delta)
    String colToVerify[] = new String[] {"replicaState"};
    String valToVerify[] = new String[] {"REPLICA_STATE_REPLICATING"};
    boolean inBucketReplication = false;
    int waitCount=10;
    // Polls up to 10 times at 3 s intervals, about 30 s, until the listing shows REPLICATING for
    // this topic.
    for (int witerate = 0; witerate < waitCount; witerate++) {
      String listret = listCLG(jsrc1);
      _logger.info(listret);
      inBucketReplication = TestCDPSUtil.FindValueInCmdOutput(listret, topicFullName, colToVerify, valToVerify);
      if (inBucketReplication) {
        break;
      }
      Thread.sleep(3000);
    }
    Assert.assertTrue(inBucketReplication);

    
    // insert RowCount1 to RowCount2
    rec1 = new DBDocumentImpl();
    for (i=RowCount1; i < RowCount2; i++) {
      String rowid = "row" + i;
      rec1 = new DBDocumentImpl();
      rec1.set("field1", "value1-" + i);
      jsonTable.insertOrReplace(rowid, rec1);
      foundRow[i]=false;
    }

   //  start the consumer
    List<ConsumerRecord<byte[], ChangeDataRecord>> getListScf = null;
    ConsumerRecord<byte[], ChangeDataRecord> crec = null;
    @SuppressWarnings("rawtypes")
    KafkaConsumer<byte[], ChangeDataRecord> consumerScf = null;
    boolean isDebug = false;
    ChangeDataRecord cdr = null;
    consumerScf = TestCDPSUtil.startConsumer(topicFullName);
    //  Make sure we only got enough data for the bucket replication
    int bucketReplCount = RowCount2 - RowCount1;
    getListScf = TestCDPSUtil.fetchChangeData( bucketReplCount, consumerScf);
    Assert.assertEquals(bucketReplCount, getListScf.size());

    for (i = 0; i < bucketReplCount; i++) {
       crec = getListScf.get(i);
       cdr = (ChangeDataRecord) crec.value();
       String rowid = cdr.getId().getString();
       // Row ids are "row" plus the index, so dropping the first three characters gives the slot,
       // e.g. "row457" gives 457. An id outside 0..799 throws.
       int ridx = Integer.parseInt(rowid.substring(3));
       foundRow[ridx]=true;
    }

    //  verify bucketreplication results
    for (i = 0; i < RowCount1; i++) {
      Assert.assertEquals(false, foundRow[i]);
    }
    // The second batch must be fully seen, while the loop above requires that none of the
    // pre-existing first batch was delivered.
    for (i = RowCount1; i < RowCount2; i++) {
      Assert.assertEquals(true, foundRow[i]);
    }
    jsonTable.close();
    
  }

  @Test
  public void testRecreatedChangelog() throws Exception {

    int RowCount1 = 4;
    int RowCount2 = 8;

    String jsrc1 = "/tmp/jsonRecreate1";
    String jsrc2 = "/tmp/jsonRecreate2";
    String chglogdst1 = "/tmp/chgRecreate1";

    String chglogdstNew1 = "/tmp/chgRecreateNew1";

    String topic1 = "jsonRecreate1";

    String topicFullName = chglogdst1 + ":" + topic1;

    int i = 0;
    // Every path must be removed before the test starts. A false return fails the test.
    Assert.assertEquals(true, TestCDPSUtil.deleteStreamTable(jsrc1));
    Assert.assertEquals(true, TestCDPSUtil.deleteStreamTable(jsrc2));
    Assert.assertEquals(true, TestCDPSUtil.deleteStreamTable(chglogdst1));
    Assert.assertEquals(true, TestCDPSUtil.deleteStreamTable(chglogdstNew1));

    //############ create a json tables and a stream tables, setup chglogdst1
    TestCDPSUtil.replaceScfJsonTable(testAdmin, jsrc1);
    Table  jsonTable = MapRDBImpl.getTable(jsrc1);
 
    //########  insert RowCount1 rows
    DBDocumentImpl rec1 = new DBDocumentImpl();
    boolean foundRow[] = new boolean[RowCount2];
    for (i=0; i < RowCount1; i++) {
     String rowid = "row" + i;
     rec1 = new DBDocumentImpl();
     rec1.set("field0", "value1-" + i);
     jsonTable.insertOrReplace(rowid, rec1);
     foundRow[i]=false;
    }
    jsonTable.flush();
    
    //# #########################################################################
    //  setup replication setup : replicate existing data
    //#############################################################################
    TestCDPSUtil.replaceStreamTable(chglogdst1, true, 1);
    TestCDPSUtil.setupCDPSReplicaWithPropagateexistingdata(jsrc1, chglogdst1, topicFullName, false, true);

    //#   Need to make sure src tables has been fully replicated (base+delta) before copying the dir
    String colToVerify[] = new String[] {"replicaState"};
    String valToVerify[] = new String[] {"REPLICA_STATE_REPLICATING"};
    boolean inBucketReplication = false;
    int waitCount=20;
    for (int witerate = 0; witerate < waitCount; witerate++) {
      String listret = listCLG(jsrc1);
      _logger.info(listret);
      inBucketReplication = TestCDPSUtil.FindValueInCmdOutput(listret, topicFullName, colToVerify, valToVerify);
      if (inBucketReplication) {
        break;
      }
      Thread.sleep(3000);
    }
    Assert.assertTrue(inBucketReplication);

    //  start the consumer
    List<ConsumerRecord<byte[], ChangeDataRecord>> getListScf = null;
    @SuppressWarnings("rawtypes")
    KafkaConsumer<byte[], ChangeDataRecord> consumerScf = null;
    consumerScf = TestCDPSUtil.startConsumer(topicFullName);

    // The four rows written before the changelog was set up are expected on the topic.
    getListScf = TestCDPSUtil.fetchChangeData(RowCount1, consumerScf);
    Assert.assertEquals(RowCount1, getListScf.size());
    
    // Moving the stream away from chglogdst1 leaves the changelog pointing at a path that no
    // longer holds it. The checks below depend on this.
    Assert.assertEquals(0, TestCDPSCLIWithCluster.mvFile(chglogdst1, chglogdstNew1));
       
    String cmd = null;
    
    // The gateway restart must exit with 0, and the status check after it must also succeed,
    // before more rows are written.
    String[] cmds = {"/bin/bash", "-c", "echo password | sudo -u mapr -S /opt/mapr/initscripts/mapr-gateway restart"};
    Process pb = Runtime.getRuntime().exec(cmds);
    pb.waitFor();
    int retcode = pb.exitValue();
    Assert.assertEquals(0, retcode);
    
    cmd = "/opt/mapr/initscripts/mapr-gateway status";
    retcode = DBTests.ExecuteShellCmdAndGetReturnCode(cmd);
    _logger.info(cmd + " ==> return " + retcode);
    Assert.assertTrue(retcode == 0);

    Thread.sleep(5000);
    
    // insert RowCount1 to RowCount2
    rec1 = new DBDocumentImpl();
    for (i=RowCount1; i < RowCount2; i++) {
      String rowid = "row" + i;
      rec1 = new DBDocumentImpl();
      rec1.set("field1", "value1-" + i);
      jsonTable.insertOrReplace(rowid, rec1);
      foundRow[i]=false;
    }
    jsonTable.flush();

    //# Check List and fetch, should return error because the changelog root directory is not there
    boolean hasErr = false;
    String retstr = null;
    int secs = 0;
    // Up to 30 polls at 5 s, about 150 s, for the listing to report an error for the moved
    // changelog.
    while (secs < 30) {
      cmd = "maprcli table changelog list -refreshnow true -path " + jsrc1 + " -json";
      retstr = DBTests.ExecuteShellCmd(cmd);
      _logger.info(retstr);
      hasErr = retstr. contains("error");
      if (hasErr) {
        break;
      }
      secs++;
      Thread.sleep(5000);
    };
    Assert.assertTrue(hasErr);

    //# ############################################################
    //# #  3.  delete & recreate Streams to remove the changelog    
   TestCDPSUtil.replaceStreamTable(chglogdst1, true, 1);

    secs = 0;
    hasErr = false;
    // Up to 20 polls at 5 s, about 100 s.
    while (secs < 20) {
      cmd = new String("maprcli table changelog list -refreshnow true -path " + jsrc1 + " -json");
      retstr = DBTests.ExecuteShellCmd(cmd);
      _logger.info(retstr);
      hasErr = retstr. contains("failed to get topic meta");
      if (hasErr) {
        break;
      }
      secs++;
      Thread.sleep(5000);
    };
    Assert.assertTrue(hasErr);


    //  ##############################################################################
    //  #  4.  create another json src table and set up a changelog to the same topic
    //  ##############################################################################
    
    TestCDPSUtil.replaceScfJsonTable(testAdmin, jsrc2);
    // A second source table is attached to the same topic, so the listing for jsrc1 is expected to
    // report that the source differs.
    TestCDPSUtil.setupCDPSReplicaWithPropagateexistingdata(jsrc2, chglogdst1, topicFullName, false, true);
    
    
    secs = 0;
    hasErr = false;
    while (secs < 20) {
      cmd = new String("maprcli table changelog list -refreshnow true  -path " + jsrc1 + " -json");
      retstr = DBTests.ExecuteShellCmd(cmd);
      _logger.info(retstr);
      hasErr = retstr. contains("src differs");
      if (hasErr) {
        break;
      }
      secs++;
      Thread.sleep(5000);
    };
    Assert.assertTrue(hasErr);

    
    consumerScf.close();
    jsonTable.close();
  }

  @Test
  public void testCtUtDt() throws Exception {
     
    int RowCount = 1;
 
    String jsrc1 = "/tmp/jctutdtsrc1";
    String chglogdst1 = "/tmp/chglogctutdtdst1";

    String topicFullName = chglogdst1 + ":" + "jctutdtsrc1";

    int i = 0;

    //############ create a json tables and a stream tables, setup chglogdst1
    TestCDPSUtil.replaceScfJsonTable(testAdmin, jsrc1);
    Table  jsonTable = MapRDBImpl.getTable(jsrc1);

    //############ create a stream tables and want it to consume the changes from json table
    TestCDPSUtil.replaceStreamTable(chglogdst1, true, 1);
    TestCDPSUtil.setupCDPSReplicaWithColumns(jsrc1, chglogdst1, topicFullName, false, null);
    //#   Need to make sure src tables has been bucket replicated before initiating changes 
    waitForBucketRepl(jsrc1, topicFullName);

    List<ConsumerRecord<byte[], ChangeDataRecord>> getListScf = null;
    ConsumerRecord<byte[], ChangeDataRecord> crec = null;
    @SuppressWarnings("rawtypes")
    KafkaConsumer<byte[], ChangeDataRecord> consumerScf = null;
    boolean isDebug = false;
    ChangeDataRecord cdr = null;
    consumerScf = TestCDPSUtil.startConsumer(topicFullName);

    int OpCount = 400;

    //########  insert rec and then update of the same field
    DBDocumentImpl rec1 = new DBDocumentImpl();
    for (i=0; i < RowCount; i++) {
     String rowid = "row" + i;
     rec1 = new DBDocumentImpl();
     rec1.set("ary1", Arrays.asList("a"));
     jsonTable.insertOrReplace(rowid, rec1);
    }
    List<Document> updatedList = new ArrayList<Document>();
    DocumentMutation mutation = null;
    for (int k=0; k<RowCount; k++) {
      for (int j=0; j<OpCount; j++) {
        String rowid = "row" + k;
        mutation = MapRDBImpl.newMutation().append("ary1", Arrays.asList("b" + j));
        jsonTable.update(rowid, mutation);
      }
    }

    // One insert per row plus OpCount appends per row, here 1 * 400 + 1 = 401 records.
    getListScf = TestCDPSUtil.fetchChangeData((RowCount*OpCount + RowCount), consumerScf);
  
    List<Long> timelist = new ArrayList<Long>();
    System.out.println("Inserted Rec:" + mutation + "\n Got:");
    
    for (i=0; i<RowCount; i++) {
      // The first RowCount records are the inserts.
      crec = getListScf.get(i);                 // insert
      cdr = (ChangeDataRecord) crec.value();
      // One timelist is shared by every call, covering inserts and updates in fetch order.
      verifyTimeThroughIter(timelist,cdr);
    }
    
    System.out.println("Updated Rec:" + mutation + "\n Got:");

    for (int k=0; k<RowCount; k++) {
      for (int j=0; j<OpCount; j++) {
        String rowid = "row" + k;
        crec = getListScf.get(k*OpCount+j);                 // update
        cdr = (ChangeDataRecord) crec.value();
        verifyTimeThroughIter(timelist,cdr);
      }
    }
    jsonTable.close();
  }

  @Test
  public void testPutCDC2DB() throws Exception {
     
    int RowCount = 2;
 
    String jsrc1 = "/tmp/jputcdc1";
    String jsrc2 = "/tmp/jputcdc2";
    String chglogdst1 = "/tmp/chgputcdc1";

    String topicFullName = chglogdst1 + ":" + "jputcdc1";

    int i = 0;

    //############ create 2 json tables (one is a clone of the other) and a stream tables
    //                 and want to verify putCDC
    TestCDPSUtil.replaceScfJsonTable(testAdmin, jsrc1);
    TestCDPSUtil.replaceScfJsonTable(testAdmin, jsrc2);
    Table  jsonTable = MapRDBImpl.getTable(jsrc1);
    Table  jsonTable2 = MapRDBImpl.getTable(jsrc2);

    //############ create a stream tables and wants to consume the changes from jsonTable
    List<ConsumerRecord<byte[], ChangeDataRecord>> getListScf = null;
    ConsumerRecord<byte[], ChangeDataRecord> crec = null;
    @SuppressWarnings("rawtypes")
    KafkaConsumer<byte[], ChangeDataRecord> consumerScf = null;
    boolean isDebug = false;
    ChangeDataRecord cdr = null;

    //########  insert 2 documents */
    DBDocumentImpl rec1 = new DBDocumentImpl();
    String rowid = "row1";
    rec1 = new DBDocumentImpl();
    rec1.set("ary1", Arrays.asList("a"));
    jsonTable.insertOrReplace(rowid, rec1);

    rowid = "row2";
    rec1 = new DBDocumentImpl();
    rec1.set("field1", "value1");
    jsonTable.insertOrReplace(rowid, rec1);

    //# #########################################################################
    //  setup replication setup : replicate existing data
    //#############################################################################
    TestCDPSUtil.replaceStreamTable(chglogdst1, true, 1);
    TestCDPSUtil.setupCDPSReplicaWithColumns(jsrc1, chglogdst1, topicFullName, false, null);
    //#   Need to make sure src tables has been bucket replicated before initiating changes 
    waitForBucketRepl(jsrc1, topicFullName);

    consumerScf = TestCDPSUtil.startConsumer(topicFullName);
    // Only the two rows written before the changelog was set up are fetched here.
    getListScf = TestCDPSUtil.fetchChangeData(RowCount, consumerScf);

    for (i=0; i<RowCount; i++) {
      crec = getListScf.get(i);                 
      cdr = (ChangeDataRecord) crec.value();
      printChangeRec(cdr);
      putCDCThroughIter("row" + i, jsonTable2, cdr);
    }

    //########  insert change documents */
    rec1 = new DBDocumentImpl();
    rowid = "row3";
    rec1 = new DBDocumentImpl();
    rec1.set("ary1", Arrays.asList("a"));
    jsonTable.insertOrReplace(rowid, rec1);

    rowid = "row4";
    rec1 = new DBDocumentImpl();
    rec1.set("field1", "value1");
    jsonTable.insertOrReplace(rowid, rec1);

    List<Document> updatedList = new ArrayList<Document>();
    DocumentMutation mutation = null;
    // The next two records are the inserts of row3 and row4.
    getListScf = TestCDPSUtil.fetchChangeData(RowCount, consumerScf);
    System.out.println("Updated Rec:" + mutation + "\n Got:");
    for (i=0; i<RowCount; i++) {
        crec = getListScf.get(i);                
        cdr = (ChangeDataRecord) crec.value();
        printChangeRec(cdr);
        putCDCThroughIter("row" + (2+i), jsonTable2, cdr);
    }
    _logger.info("readback:");
    // The read-back is only logged and nothing is asserted on it.
    DocumentStream docStream = jsonTable2.find();
    for (Document document : docStream) {
      String id = document.getIdString();
      _logger.info(document.toString());
    }
    
    jsonTable.close();
    jsonTable2.close();
  }

  
  /**
   * Returns null when the row is absent and prints the outcome in both cases.
   */
  public static Document readPrint(String msg, Table jTable, String row) throws Exception {
    Document retdoc = jTable.findById(row);
    if (retdoc == null) {
      System.out.println(row + ":" + msg + "=> null");
    } else {
      System.out.println(row + ": " + msg + "=>\n" + retdoc.asJsonString());
    }
    return (retdoc);
  }
  
  public static void compareAndPrint(String msg1, Table jTable1, String msg2, Table jTable2, String row) throws Exception {
    Document retdoc1 = readPrint(msg1, jTable1, row);
    Document retdoc2 = readPrint(msg2, jTable2, row);
    // The cast needs the returned document to be a com.galvitor.db.rowcol.KeyValue, or it throws. A
    // null result passes through.
    com.galvitor.db.rowcol.KeyValue kv1 = (com.galvitor.db.rowcol.KeyValue) retdoc1;
    com.galvitor.db.rowcol.KeyValue kv2 = (com.galvitor.db.rowcol.KeyValue) retdoc2;
    // a row missing from the first table is a mismatch unless it is missing from both
    if (kv1 == null ? kv2 != null : kv1.equals(kv2) == false) {
      System.out.println(row + ": ERROR! => doc does not match!!!\n");
    }
  }

  public static ErrCodeMsg noThrowUpdate(Table jTable, String row, DocumentMutation mutation, ErrCodeMsg ecm) {
    // Reset first so a reused object does not keep an earlier error after a successful update.
    ecm.set(0,null);
    try {
     jTable.update(row, mutation);
    } catch (StoreException e) {
      ecm.set(1,e.getMessage()); ;
    }
    // Returns the same object that was passed in.
    return (ecm);
  }

}
