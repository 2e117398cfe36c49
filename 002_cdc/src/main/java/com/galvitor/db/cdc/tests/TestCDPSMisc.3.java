package com.galvitor.db.cdc.tests;

import com.galvitor.db.MapRDB;
import com.galvitor.db.Table;
import com.galvitor.db.cdc.impl.ChangeDataRecordImpl;
import com.galvitor.db.cdc.impl.ChangeNodeImpl;
import com.galvitor.db.impl.AdminImpl;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.rowcol.DBDocumentImpl;
import com.galvitor.fs.utils.ssh.TestCluster;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.ClusterTest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.junit.Assert;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.ojai.FieldPath;
import org.ojai.KeyValue;
import org.ojai.Value;
import org.ojai.store.DocumentMutation;
import org.ojai.store.cdc.ChangeDataRecord;
import org.ojai.store.cdc.ChangeEvent;
import org.ojai.store.cdc.ChangeNode;
import org.ojai.store.cdc.ChangeOp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Category(ClusterTest.class)
public class TestCDPSMisc extends BaseTest {

   private static final Logger _logger = LoggerFactory.getLogger(TestCDPSMisc.class);

   private static AdminImpl testAdmin = null;

   /**
    * Only the first node is checked. It must be a SET of the whole document at the root path, with
    * the same op time as the record header.
    */
   public static void verifyInitDataThroughItr1(String strRowId, ChangeDataRecord cdr, Document rec, boolean isDebug) throws IOException {
     if (isDebug) {
       TestCDPSUtil.printCDRec(cdr);
     }

     long opTime = cdr.getOpTimestamp();

     TestCDPSUtil.verifyHead(cdr, true, strRowId, TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, 0, ChangeOp.SET);
     Iterator<KeyValue<FieldPath, ChangeNode>> cdrItr = cdr.iterator();

     TestCDPSUtil.assertNodeEquals(cdrItr.next().getValue(), TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, null, (Value) rec);
   }


   /**
    * Checks only the first four nodes, in this order: delete IntArray1[0], set IntArray1[1] and
    * IntArray1[2], then delete L1FieldInt.noPath[0]. Any nodes after the fourth are not read.
    */
   public static void verifyMixedLegalIllegalFieldThroughItr1(String strRowId, ChangeDataRecord cdr, Document rec, boolean isDebug) throws IOException {
     if (isDebug) {
       TestCDPSUtil.printCDRec(cdr);
     }

     cdr.getOpTimestamp();

     TestCDPSUtil.verifyHead(cdr, true, strRowId, TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, 0, ChangeOp.MERGE);
     Iterator<KeyValue<FieldPath, ChangeNode>> cdrItr = cdr.iterator();

     TestCDPSUtil.assertNodeEquals(cdrItr.next().getValue(), TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, ChangeEvent.NODE, ChangeOp.DELETE, 0, "IntArray1[0]", null);
     TestCDPSUtil.assertNodeEquals(cdrItr.next().getValue(), TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, ChangeEvent.NODE, ChangeOp.SET, 0, "IntArray1[1]",
             rec.getValue("IntArray1[1]"));
     TestCDPSUtil.assertNodeEquals(cdrItr.next().getValue(), TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, ChangeEvent.NODE, ChangeOp.SET, 0, "IntArray1[2]",
             rec.getValue("IntArray1[2]"));
     TestCDPSUtil.assertNodeEquals(cdrItr.next().getValue(), TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, ChangeEvent.NODE, ChangeOp.DELETE, 0, "L1FieldInt.noPath[0]", null);
   }


   public static void verifyInitLargeRowThroughItr1(String strRowId, ChangeDataRecord cdr, Document rec, boolean isDebug)
           throws IOException {
     if (isDebug) {
       TestCDPSUtil.printCDRec(cdr);
     }

     long opTime = cdr.getOpTimestamp();

     TestCDPSUtil.verifyHead(cdr, true, strRowId, TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, 0, ChangeOp.SET);
     Iterator<KeyValue<FieldPath, ChangeNode>> cdrItr = cdr.iterator();

     TestCDPSUtil.assertNodeEquals(cdrItr.next().getValue(), TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, null, (Value) rec);
   }

   /**
    * Appends the scalar "dummy1". getMutOfAppendArray appends a one-element list holding "dummy2".
    */
   public static DocumentMutation getMutOfAppendField(String fpname) throws IOException {
     DocumentMutation mutation = MapRDBImpl.newMutation();
     mutation.append(fpname, "dummy1");

     return mutation;
   }

   public static DocumentMutation getMutOfAppendArray(String fpname) throws IOException {
     List<String> listaddition = new ArrayList<String>();
     listaddition.add("dummy2");
     DocumentMutation mutation = MapRDBImpl.newMutation();
     mutation.append(fpname, listaddition);

     return mutation;
   }

   /**
    * insertOrReplace swaps out the whole row, so the row afterward holds only this null field. The
    * returned document is that expected image.
    */
   public static Document setFieldNull(Table jsonTable, String rowid, String fpname) throws IOException {
     DBDocumentImpl rec = new DBDocumentImpl();
     rec.setNull(fpname);
     jsonTable.insertOrReplace(rowid, rec);

     return rec;
   }
   /**
    * Only the named field changes. The returned document is built separately as the expected value
    * and is never read back from the table.
    */
   public static Document updateFieldNull(Table jsonTable, String rowid, String fpname) throws IOException {
     DocumentMutation mutation = MapRDBImpl.newMutation();
     mutation.setNull(fpname);
     jsonTable.update(rowid, mutation);

     DBDocumentImpl rec = new DBDocumentImpl();
     rec.setNull(fpname);

     return rec;
   }


  public static Document setFieldBool(Table jsonTable, String rowid, String fpname) throws IOException {
    DocumentMutation mutation = MapRDBImpl.newMutation();
    mutation.set(fpname, true);
    jsonTable.update(rowid, mutation);

    DBDocumentImpl rec = new DBDocumentImpl();
    rec.setNull(fpname);

    return rec;
  }

  public static Document replaceFieldInt(Table jsonTable, String rowid, String fpname) throws IOException {
    DocumentMutation mutation = MapRDBImpl.newMutation();
    mutation.setOrReplace(fpname, 111);
    jsonTable.update(rowid, mutation);

    DBDocumentImpl rec = new DBDocumentImpl();
    rec.setNull(fpname);

    return rec;
  }

  public static void deleteField(Table jsonTable, String rowid, String fpname) throws IOException {
    DocumentMutation mutation = MapRDBImpl.newMutation();
    mutation.delete(fpname);
    jsonTable.update(rowid, mutation);
  }

  public static void printChangeRec(ChangeDataRecord cdr) throws IOException {
    TestCDPSUtil.printChangeRecHeader(cdr);
    TestCDPSUtil.printChangeDataThroughReader(cdr);
    TestCDPSUtil.printChangeDataThroughIter(cdr);
  }

  /**
   * Polls the changelog list up to 10 times and sleeps 3000 ms after each miss, so it waits about
   * 30 s before the assert fails.
   */
  public static void waitForBucketRepl(String tableName, String topicFullName) throws Exception {
    String[] colToVerify = {"replicaState"};
    String[] valToVerify = {"REPLICA_STATE_REPLICATING"};

    boolean inBucketReplication = false;

    int waitCount = 10;
    for (int i = 0; i < waitCount; i++) {
      String listret = listCLG(tableName);
      _logger.info(listret);

      // Replication counts as started only once the row for this topic shows replicaState
      // REPLICATING.
      inBucketReplication = TestCDPSUtil.FindValueInCmdOutput(listret, topicFullName, colToVerify, valToVerify);
      if (inBucketReplication) {
        break;
      }
      Thread.sleep(3000);
    }
    Assert.assertTrue(inBucketReplication);
  }

  @Test
  public void testNull() throws Exception {
    final int RowCount = 10;
    //Source json table
    String jsrc1 = "/tmp/jnullsrc1";
    String chglogdst1 = "/tmp/chglognulldst1";
    // The topic is named as stream path, colon, topic name.
    String topicFullName = chglogdst1 + ":" + "jnullsrc1";
    TestCDPSUtil.replaceScfJsonTable(testAdmin,jsrc1);
    Table jsonTable = MapRDBImpl.getTable(jsrc1);

    // Destination stream
    TestCDPSUtil.replaceStreamTable(chglogdst1, true, 1);

    // Row 0 holds only nulls, including null array slots, while rows 1-9 hold values at the same
    // paths. The first initial record is therefore checked against the null reader.
    DBDocumentImpl rec0 = new DBDocumentImpl();
    String rowid = "row" + 0;
    rec0 = new DBDocumentImpl();
    rec0.setNull("a0").setNull("b0.b1").setNull("c[1]").setNull("d[1][2]");
    jsonTable.insertOrReplace(rowid, rec0);

    DBDocumentImpl rec1 = new DBDocumentImpl();
    for (int i = 1; i < RowCount; i++) {
      rowid = "row" + i;
      rec1 = new DBDocumentImpl();
      rec1.set("a0", "a0val").set("b0.b1", "b0b1val").set("c[1]", "c1").set("d[1][2]", "d1d2");
      jsonTable.insertOrReplace(rowid, rec1);
    }

    // Setup CDPS replication
    TestCDPSUtil.setupCDPSReplicaWithColumns(jsrc1, chglogdst1, topicFullName, false, null);

    List<ConsumerRecord<byte[], ChangeDataRecord>> getListScf = null;
    ConsumerRecord<byte[], ChangeDataRecord> crec = null;

    KafkaConsumer<byte[], ChangeDataRecord> consumerScf = null;

    boolean isDebug = true;

    ChangeDataRecord cdr = null;
    // start a reader
    consumerScf = TestCDPSUtil.startConsumer(topicFullName);

    // Read all Init records
    getListScf = TestCDPSUtil.fetchChangeData(RowCount, consumerScf);

    // verify value is the same.
    for (int i = 0; i < RowCount; i++) {
      crec = getListScf.get(i);
      cdr = crec.value();
      printChangeRec(cdr);

      rowid = "row" + i;
      if (i == 0) {
        verifyInitNullDataThroughReader1(rowid, cdr, rec0, isDebug);
      } else {
        verifyInitDataThroughItr1(rowid, cdr, rec1, isDebug);
      }
    }

    Document rec;

    List<Document> presetValues = new ArrayList<Document>();

    rowid = "row" + 1;
    rec = setFieldNull(jsonTable, rowid, "a0");
    presetValues.add(rec);

    rowid = "row" + 2;
    rec = setFieldNull(jsonTable, rowid, "b0.b1");
    presetValues.add(rec);

    rowid = "row" + 3;
    rec = setFieldNull(jsonTable, rowid, "c[1]");
    presetValues.add(rec);

    rowid = "row" + 4;
    rec = setFieldNull(jsonTable, rowid, "d[1][2]");
    presetValues.add(rec);

    rowid = "row" + 5;
    rec = new DBDocumentImpl();
    rec.setNull("a0").setNull("b0.b1").setNull("c[1]").setNull("d[1][2]");
    presetValues.add(rec);
    jsonTable.insertOrReplace(rowid, rec);

    jsonTable.flush();

    rowid = "row" + 1;
    deleteField(jsonTable, rowid, "a0");

    rowid = "row" + 2;
    deleteField(jsonTable, rowid, "b0.b1");

    rowid = "row" + 3;
    deleteField(jsonTable, rowid, "c[1]");

    rowid = "row" + 4;
    deleteField(jsonTable, rowid, "d[1][2]");

    rowid = "row" + 5;
    DocumentMutation mutation = MapRDBImpl.newMutation();
    mutation.delete("a0").delete("b0.b1").delete("c[1]").delete("d[1][2]");
    jsonTable.update(rowid, mutation);

    jsonTable.flush();

    // The ten records are read in write order: sets for rows 1-5 at positions 0-4, then deletes
    // for rows 1-5 at positions 5-9. presetValues.get(i) lines up only with the first five.
    int i = 0;
    getListScf = TestCDPSUtil.fetchChangeData(10, consumerScf);

    crec = getListScf.get(i);
    cdr = crec.value();
    rec = presetValues.get(i);
    System.out.println("Expected Rec:" + rec + "\n Got:");
    printChangeRec(cdr);
    verifyL1NullFieldThroughReader1("row" + 1, cdr, "a0", rec, isDebug);

    i++;
    crec = getListScf.get(i);
    cdr = crec.value();
    rec = presetValues.get(i);
    System.out.println("Expected Rec:" + rec + "\n Got:");
    printChangeRec(cdr);
    verifyL2NullFieldThroughReader1("row" + 2, cdr,"b0", "b1", rec, isDebug);

    i++;
    crec = getListScf.get(i);
    cdr = crec.value();
    rec = presetValues.get(i);
    System.out.println("Expected Rec:" + rec + "\n Got:");
    printChangeRec(cdr);
    verifyL1NullArrayThroughReader1("row" + 3, cdr, "c", rec, isDebug);

    i++;
    crec = getListScf.get(i);
    cdr = crec.value();
    rec = presetValues.get(i);
    System.out.println("Expected Rec:" + rec + "\n Got:");
    printChangeRec(cdr);
    verifyL2NullArrayThroughReader1("row" + 4, cdr, "d", rec, isDebug);

    i++;
    crec = getListScf.get(i);
    cdr = crec.value();
    rec = presetValues.get(i);
    System.out.println("Expected Rec:" + rec + "\n Got:");
    printChangeRec(cdr);

    i++;
    crec = getListScf.get(i);
    cdr = crec.value();
    printChangeRec(cdr);
    verifyL1DeleteFieldThroughReader1("row" + 1, cdr, "a0", isDebug);

    i++;
    crec = getListScf.get(i);
    cdr = crec.value();
    printChangeRec(cdr);
    verifyL2DeleteFieldThroughReader1("row" + 2, cdr,"b0", "b1", isDebug);

    i++;
    // Deleting an array element is expected to report a NULL-typed value for that element.
    com.galvitor.db.rowcol.KeyValue recval = new com.galvitor.db.rowcol.KeyValue(Value.Type.NULL);
    crec = getListScf.get(i);
    cdr = crec.value();
    printChangeRec(cdr);
    verifyL1DeleteArrayThroughReader1("row" + 3, cdr,"c[1]", recval, isDebug);

    i++;
    crec = getListScf.get(i);
    cdr = crec.value();
    printChangeRec(cdr);
    verifyL2DeleteArrayThroughReader1("row" + 4, cdr,"d[1][2]", recval, isDebug);

    i++;
    crec = getListScf.get(i);
    cdr = crec.value();
    printChangeRec(cdr);

    i++;
    jsonTable.close();
  }

  /**
   * Writes each change node as its own document, keyed rowid-count, e.g. "row1-0", "row1-1". A
   * node with no value is stored as the string "null". Any record that is not a
   * ChangeDataRecordImpl fails the cast.
   */
  public void putCDCThroughIter(String rowid, Table jsonTable, ChangeDataRecord cdrec) throws Exception {
    ChangeDataRecordImpl cdr = (ChangeDataRecordImpl) cdrec;
    Iterator<KeyValue<FieldPath, ChangeNode>> cdrItr = cdr.iterator();
    int count = 0;
    while(cdrItr.hasNext()) {
      Map.Entry<FieldPath, ChangeNode> cdEntry = (Map.Entry) cdrItr.next();
      String fpName = cdEntry.getKey().asPathString();
      ChangeNodeImpl cd = (ChangeNodeImpl) cdEntry.getValue();

      Document document = MapRDB.newDocument();
      document.set("cdcValueType", cd.getType().name());
      Value value = cd.getValue();
      if (value != null) {
        System.out.println("cdcValue: " + value.asJsonString());

        Document dA = MapRDB.newDocument();
        dA.set("value", value);
        dA.asMap();
        document.set("cdcValue", dA);
      } else
        document.set("cdcValue", "null");
      DBDocumentImpl docimpl = (DBDocumentImpl) document;
      jsonTable.insertOrReplace(rowid + "-" + count, document);
      jsonTable.flush();
      count++;
    }
  }

  /**
   * The first timelist.size() nodes must match the given server timestamps exactly. Each later
   * node must be no earlier than the last listed entry, and its time is appended, so the list
   * grows as the check runs.
   */
  public void verifyTimeThroughIter(List<Long> timelist, ChangeDataRecord cdrec) throws Exception {
    ChangeDataRecordImpl cdr = (ChangeDataRecordImpl) cdrec;
    Iterator<KeyValue<FieldPath, ChangeNode>> cdrItr = cdr.iterator();
    int count = 0;
    while(cdrItr.hasNext()) {
      Map.Entry<FieldPath, ChangeNode> cdEntry = (Map.Entry) cdrItr.next();
      String fpName = cdEntry.getKey().asPathString();
      ChangeNodeImpl cd = (ChangeNodeImpl) cdEntry.getValue();

      if (count < timelist.size()) {
        Assert.assertEquals(timelist.get(count).longValue(), cd.getServerTimestamp());
      } else {
        int index = timelist.size() -1;
        long lasttimestamp = 0;
        // With one entry the index is 0, so the baseline stays 0 and is not read from the list.
        if (index > 0) {
          lasttimestamp = timelist.get(index).longValue();
        }
        System.out.println(index + ":" + lasttimestamp + ", " + count + ":" + cd.getServerTimestamp());
        Assert.assertTrue(lasttimestamp <= cd.getServerTimestamp());
        timelist.add(cd.getServerTimestamp());
      }

      count++;
    }
  }

  /**
   * A node whose path or string value differs from the expected pair is only printed; nothing
   * fails.
   */
  public void verifyOrderThroughIter(String field, String val, ChangeDataRecord cdrec) throws Exception {
    ChangeDataRecordImpl cdr = (ChangeDataRecordImpl) cdrec;
    Iterator<KeyValue<FieldPath, ChangeNode>> cdrItr = cdr.iterator();
    int count = 0;
    while(cdrItr.hasNext()) {
      Map.Entry<FieldPath, ChangeNode> cdEntry = (Map.Entry) cdrItr.next();
      String fpName = cdEntry.getKey().asPathString();
      ChangeNodeImpl cd = (ChangeNodeImpl) cdEntry.getValue();
      String valStr = cd.getString();
      if (fpName.equals(field) && valStr.equals(val)) {

      } else {
        System.out.println("Expecting field " + field + ", get " + fpName + ", value " + val + ", get " + valStr);
      }

      count++;
    }
  }

  public static String listCLG(String tableName) throws Exception {
    // Runs maprcli on the cluster and returns its raw stdout, which waitForBucketRepl scans for
    // the topic row.
    String cmd = "maprcli table changelog list -refreshnow true -path " + tableName;
    String listret = TestCluster.runCommand(cmd).getStdOut();
    return listret;
  }

}
