package com.galvitor.db.cdc.tests;

import com.galvitor.db.Table;
import com.galvitor.db.impl.AdminImpl;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.rowcol.DBDocumentImpl;
import com.galvitor.db.tests.tableops.TestMapRDBWithCluster;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.ClusterTest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.ojai.store.DocumentMutation;
import org.ojai.store.cdc.ChangeDataRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every write goes to both source tables, one from replaceMcfJsonTable and one from
 * replaceScfJsonTable, and is recorded separately per table.
 */
@Category(ClusterTest.class)
public class TestCDPSJSONWithCluster extends BaseTest {

  private enum VerifyMethod {
    VerifySimpleMap,
    VerifyReplaceRowMap,
    VerifyCFMap,
    VerifyRowDelete,
    VerifyFieldDelete,
    VerifySimpleArray,
    VerifySimpleField,
    VerifyArrayInArrayFieldL1,
    VerifyArrayInArrayFieldL2,
    VerifyArrayInArrayFieldL3,
    VerifyArrayInArrayFieldL4,
    VerifyArrayInArrayFieldL5,
    VerifyArrayInArrayFieldL6,
    VerifyArrayInArrayFieldL7,
    VerifyArrayInArrayFieldM1,
    VerifyArrayInArrayFieldM2,
    VerifyArrayInArrayFieldM3,
    VerifyArrayInArrayFieldM4,
    VerifyArrayInArrayFieldM5,
    VerifyArrayInArrayFieldM6,
    VerifyArrayInArrayFieldN1,
    VerifyArrayInArrayFieldN2,
    VerifyArrayInArrayFieldN3,
    VerifyArrayInArrayFieldN4,
    VerifyArrayInArrayFieldN5
  }

  private enum PutMethod {
    InsertMap,
    ReplaceMap,
    InsertArray,
    ReplaceArray,
    InsertField,
    ReplaceField,
    DeleteField
  }

  private static final Logger _logger = LoggerFactory.getLogger(TestCDPSJSONWithCluster.class);
  private static final String SRC_MCF_TABLE_NAME = "/tmp/jsonmcfsrc-TestCDPSJSONWithCluster";
  private static final String SRC_SCF_TABLE_NAME = "/tmp/jsonscfsrc-TestCDPSJSONWithCluster";
  private static final String DST_TABLE_NAME = "/tmp/cdpsdst-TestCDPSJSONWithCluster";
  private static final String DST_MCF_TOPIC_NAME = "jsonmcfsrc";
  private static final String DST_SCF_TOPIC_NAME = "jsonscfsrc";

  private static final String ROWID_PREFIX = "row";

  private static String jsonMcfSrcTableName = null;
  private static String jsonScfSrcTableName = null;
  private static String cdpsDstTableName = null;
  private static String cdpsMcfDstTopicName = null;
  private static String cdpsScfDstTopicName = null;

  private static Table jsonMcfSrcTable = null;
  private static Table jsonScfSrcTable = null;
  private static KafkaConsumer<byte[], ChangeDataRecord> consumerMcf = null;
  private static KafkaConsumer<byte[], ChangeDataRecord> consumerScf = null;
  private static AdminImpl testAdmin = null;
  private static List<Document> presetValuesMcf = null;
  private static List<Document> presetValuesScf = null;
  private static List<String> presetFieldNamesScf = null;
  private static List<String> presetFieldNamesMcf = null;
  /**
   * Serves both as the numeric suffix of the next row id and as the index of that row's entry in
   * the preset lists.
   */
  private static int putCount = 0;
  private static int initMapNum = 7;
  private static int initRowNum = 10;
  private static Document arrayWithAllTypeRec = null;

  @BeforeClass
  public static void startupBeforeClass() throws IOException {
    jsonMcfSrcTableName = SRC_MCF_TABLE_NAME;
    jsonScfSrcTableName = SRC_SCF_TABLE_NAME;
    cdpsDstTableName = DST_TABLE_NAME;
    // The topic name is the stream table path, a colon, then the topic, e.g.
    // "/tmp/cdpsdst-TestCDPSJSONWithCluster:jsonmcfsrc". Both source tables feed topics of the
    // same destination table.
    cdpsMcfDstTopicName = cdpsDstTableName + ":" + DST_MCF_TOPIC_NAME;
    cdpsScfDstTopicName = cdpsDstTableName + ":" + DST_SCF_TOPIC_NAME;
    System.out.println("srcMcf:" + jsonMcfSrcTableName + "srcScf:" + jsonScfSrcTableName
          + " dst:" + cdpsDstTableName + " dstMcfTopic:" + cdpsMcfDstTopicName + " dstScfTopic:" + cdpsScfDstTopicName);

    testAdmin = (AdminImpl) MapRDBImpl.newAdmin();

    presetValuesMcf = new ArrayList<>();
    presetValuesScf = new ArrayList<>();
    presetFieldNamesMcf = new ArrayList<>();
    presetFieldNamesScf = new ArrayList<>();

    Document putrecMcf = null;
    Document putrecScf = null;
    try {
      // first put a bunch of records;
      putCount = 0;
      jsonMcfSrcTable = TestCDPSUtil.replaceMcfJsonTable(testAdmin, jsonMcfSrcTableName);
      jsonScfSrcTable = TestCDPSUtil.replaceScfJsonTable(testAdmin, jsonScfSrcTableName);

      // Row ids are ROWID_PREFIX plus putCount: row0 gets the all-types record, row1 to row6 get
      // simple maps, row7 to row9 get nested arrays.
      String strRowId = ROWID_PREFIX + putCount;
      putrecMcf = putDataWithAllTypes(strRowId, jsonMcfSrcTable);
      putrecScf = putDataWithAllTypes(strRowId, jsonScfSrcTable);
      // The index is equal to the putCount - 1.
      presetValuesMcf.add(putrecMcf);
      presetValuesScf.add(putrecScf);
      // An empty name is stored for every preset row so the name lists stay the same length as the
      // value lists and share their indexes.
      presetFieldNamesMcf.add("");
      presetFieldNamesScf.add("");
      putCount++;
      // Reset here, not only at declaration, because it is an exclusive upper bound on putCount:
      // with putCount at 1 this loop writes row1 to row6.
      initMapNum = 7;
      while (putCount < initMapNum) {
        strRowId = ROWID_PREFIX + putCount;
        System.out.println("---put simpleMap to " + strRowId + " to table " + jsonMcfSrcTableName);
        putrecMcf = putSimpleMap(strRowId, jsonMcfSrcTable);
        System.out.println("---put simpleMap to " + strRowId + " to table " + jsonScfSrcTableName);
        putrecScf = putSimpleMap(strRowId, jsonScfSrcTable);

        presetValuesMcf.add(putrecMcf);
        presetValuesScf.add(putrecScf);
        presetFieldNamesMcf.add("");
        presetFieldNamesScf.add("");
        putCount++;
      }
      // Also an exclusive bound: this loop continues from putCount 7 and writes row7 to row9,
      // leaving putCount at 10.
      initRowNum = 10;
      while (putCount < initRowNum) {
        strRowId = ROWID_PREFIX + putCount;
        System.out.println("---put ArrayWithAllTypes to " + strRowId + " to table " + jsonMcfSrcTableName);
        putrecMcf = putArrayWithAllTypes(strRowId, jsonMcfSrcTable);
        System.out.println("---put ArrayWithAllTypes to " + strRowId + " to table " + jsonScfSrcTableName);
        putrecScf = putArrayWithAllTypes(strRowId, jsonScfSrcTable);
        presetValuesMcf.add(putrecMcf);
        presetValuesScf.add(putrecScf);
        presetFieldNamesMcf.add("");
        presetFieldNamesScf.add("");
        putCount++;
      }
      // After the loops this holds the SCF record written to row9, the last array row.
      arrayWithAllTypeRec = putrecScf;

      // replace table
      TestCDPSUtil.replaceStreamTable(cdpsDstTableName);
      // enable CDPS
      TestCDPSUtil.setupCDPSReplica(jsonMcfSrcTableName, cdpsDstTableName, cdpsMcfDstTopicName);
      // Both replicas are set up only after every preset row has been written to both source
      // tables.
      TestCDPSUtil.setupCDPSReplica(jsonScfSrcTableName, cdpsDstTableName, cdpsScfDstTopicName);
    } catch (Exception e) {
      // Wrapped so any setup failure fits the IOException-only signature.
      throw new IOException(e);
    }
  }

  @AfterClass
  public static void cleanupAfterClass() throws IOException, Exception {
    testAdmin.close();
    if (jsonMcfSrcTable != null) {
    }
    if (jsonScfSrcTable != null) {
    }
    if (MapRDBImpl.tableExists(cdpsDstTableName)) {
    }
    System.out.println("Done!");
  }

  public static Document putSimpleMap(String rowid, Table jsonTable) throws IOException {
    Document rec = new DBDocumentImpl();
    rec.set("mapA.fA", "valueA")
     .set("mapB.fB", 100)
     .set("mapB.mapC.fC", true)
     .set("mapD.fD", "valueD");
    // insertOrReplace overwrites the whole row, so any earlier fields in that row are gone.
    jsonTable.insertOrReplace(rowid, rec);
    return rec;
  }
  public static Document putDataWithAllTypes(String rowid, Table jsonTable) throws IOException {
    Document rec = TestMapRDBWithCluster.getMedRecord();
    jsonTable.insertOrReplace(rowid, rec);
    return rec;
  }

  public static Document putMixMapArray(String rowid, Table jsonTable) throws IOException {
    Document rec = new DBDocumentImpl();
    rec.set("mapA.fA", "valueA")
     .set("mapA.mArray[0]", 100)
     .set("mapA.mArray[1]", 200)
     .set("mapB.fB", 111)
     .set("mapB.mapC.fC", true)
     .set("mapB.mapC.mapF.fF", "valueF")
     .set("mapD.fD", 222)
     .set("mapD.mapX.fX", false)
     .set("arrayG[0]", "G0")
     .set("arrayG[1]", "G1")
     .set("arrayG[2]", "G2")
     .set("arrayH[0]", "H0")
     .set("arrayH[1]", "H1")
     .set("arrayH[2]", "H2")
     .set("mapB.arrayJ[0]", "J0")
     .set("mapB.arrayJ[1]", "J1")
     .set("mapB.arrayJ[2]", "J2")
     .set("mapB.mapC.mapF.arrayL[0]", "L0")
     .set("mapB.mapC.mapF.arrayL[1]", "L1")
     .set("mapB.mapC.mapF.arrayL[2]", "L2");
    jsonTable.insertOrReplace(rowid, rec);
    return rec;
  }
  // Put a record with nested arrays of several datatypes.
  public static Document putArrayWithAllTypes(String rowid, Table jsonTable) throws IOException {
    Document rec = new DBDocumentImpl();
    rec.set("ArrayInArray[0][0]", "student1");
    rec.set("ArrayInArray[1][0]", "G1");
    rec.set("ArrayInArray[1][1]", "G2");
    rec.set("ArrayInArray[2][0]", 91);
    rec.set("ArrayInArray[2][1]", 92);
    rec.set("ArrayInArray[2][2]", 93);
    rec.set("mapD.MapInArray[0].name", "kid1");
    rec.set("mapD.MapInArray[1].name", "kid2");
    rec.set("mapD.MapInArray[1].score", 82);
    rec.set("mapB.mapC.SimpleArray[0]", "spring");
    // SimpleArray[1] is never set here; only indexes 0 and 2 are given values.
    rec.set("mapB.mapC.SimpleArray[2]", "fall");

    // setArray makes arrayF[0] itself a one-element array. arrayF then nests deeper at each index:
    // [1] is a map, [2] an array of maps, [3] an array of arrays.
    rec.setArray("arrayF[0]", new Object[]{"fieldValue1"});
    rec.set("arrayF[1].L1MapF1", "L1MapF1Value1");
    rec.set("arrayF[1].L1MapF2", "L1MapF2Value2");
    rec.set("arrayF[2][0].L2MapF11", "L2MapF11Value11");
    rec.set("arrayF[2][1].L2MapF21","L2MapF21Value21");
    rec.set("arrayF[2][1].L2MapF22", "L2MapF21Value22");
    rec.set("arrayF[3][0][0]", "L3ArrayValue111");
    rec.set("arrayF[3][1][0]", "L3ArrayValue121");
    rec.set("arrayF[3][2][0]", "L3ArrayValue131");
    rec.set("arrayF[3][2][1]", "L3ArrayValue132");
    jsonTable.insertOrReplace(rowid, rec);
    // Flushed so the row is written before the method returns.
    jsonTable.flush();

    return rec;

  }

  /**
   * Same paths as putSimpleMap and insertRow but different values, so each write can be told apart
   * in the change records.
   */
  public static Document replaceRow(String rowid, Table jsonTable) throws IOException {
    Document rec = new DBDocumentImpl();
    rec.set("mapA.fA", "replacedValueA")
     .set("mapB.fB", 200)
     .set("mapB.mapC.fC", false)
     .set("mapD.fD", "replacedValueD");
    jsonTable.insertOrReplace(rowid, rec);
    jsonTable.flush();
    return rec;
  }
  public static void deleteRow(String rowid, Table jsonTable) throws IOException {
    jsonTable.delete(rowid);
    jsonTable.flush();
  }
  public static Document insertRow(String rowid, Table jsonTable) throws IOException {
    Document rec = new DBDocumentImpl();
    rec.set("mapA.fA", "insertedValueA")
     .set("mapB.fB", 300)
     .set("mapB.mapC.fC", true)
     .set("mapD.fD", "insertedValueD");
    jsonTable.insertOrReplace(rowid, rec);
    jsonTable.flush();
    return rec;
  }
  /**
   * Returns only the new sub-document put at fieldName, not the whole row.
   */
  public static Document replaceMap(String rowid, String fieldName, Table jsonTable) throws IOException {
    Document rec = new DBDocumentImpl();
    rec.set("fRep1", "replacedCF1").set("fRep2", 400);
    DocumentMutation mutation =  MapRDBImpl.newMutation();
    mutation.set(fieldName, rec);
    jsonTable.update(rowid, mutation);
    jsonTable.flush();
    return rec;
  }
  public static void deleteField(String rowid, String fieldName, Table jsonTable) throws IOException {
    DocumentMutation mutation =  MapRDBImpl.newMutation();
    mutation.delete(fieldName);
    jsonTable.update(rowid, mutation);
    jsonTable.flush();
  }
  // delete array field, return the expected new doc
  public static Document deleteArrayField(String rowid, String fieldName, Table jsonTable, Document origDoc) throws IOException {
    Document newdoc = null;
    DocumentMutation mutation =  MapRDBImpl.newMutation();
    mutation.delete(fieldName);
    // copyDoc runs before newdoc.delete, so the delete is applied to the copy.
    newdoc = TestCDPSUtil.copyDoc(origDoc);
    newdoc.delete(fieldName);
    jsonTable.update(rowid, mutation);
    jsonTable.flush();
    return newdoc;
  }
  public static Document insertMap(String rowid, String fieldName, Table jsonTable) throws IOException {
    Document rec = new DBDocumentImpl();
    rec.set("fIns1", "insertedCF1").set("fIns2", 500);
    DocumentMutation mutation = MapRDBImpl.newMutation();
    mutation.set(fieldName, rec);
    jsonTable.update(rowid, mutation);
    jsonTable.flush();
    return rec;
  }

  // used for verify, the value of verify item and put item are diff in some cases: ArrayInArray.
  public static Document replaceArrayItem(String rowid, String fieldName, String strValue,
      Table jsonTable, Document origDoc) throws IOException{
    return replaceArrayItem(rowid, fieldName, strValue, jsonTable, origDoc, null);
  }
  /**
   * correctedFieldName, when not null, is the path written in the expected document, while
   * fieldName is always the path sent in the mutation. When it is null, both use fieldName.
   */
  public static Document replaceArrayItem(String rowid, String fieldName, String strValue,
      Table jsonTable, Document origDoc, String correctedFieldName) throws IOException {
    DocumentMutation mutation = MapRDBImpl.newMutation();
    mutation.setOrReplace(fieldName, strValue);
    Document rec = TestCDPSUtil.copyDoc(origDoc);
    if (correctedFieldName != null) {
      rec.set(correctedFieldName, strValue);
    } else {
      rec.set(fieldName, strValue);
    }
    jsonTable.update(rowid, mutation);
    jsonTable.flush();
    return rec;
  }

  /**
   * Unlike replaceArray, the result is the whole original document with fieldName replaced by the
   * three-item list, not a document holding only that field.
   */
  public static Document replaceArrayInArray(String rowid, String fieldName, Table jsonTable, Document origDoc) throws IOException {
    DocumentMutation mutation = MapRDBImpl.newMutation();
    java.util.List<String> alist = new ArrayList<>();
    alist.add("replacedItem1");
    alist.add("replacedItem2");
    alist.add("replacedItem3");
    mutation.setOrReplace(fieldName, alist);
    Document rec = TestCDPSUtil.copyDoc(origDoc);
    rec.set(fieldName, alist);
    System.out.println("origDoc:" + origDoc + "\n putDoc: " + rec);
    jsonTable.update(rowid, mutation);
    jsonTable.flush();
    return rec;
  }


  /**
   * The result holds only fieldName with the new list. Any other fields of the row are not part of
   * it.
   */
  public static Document replaceArray(String rowid, String fieldName, Table jsonTable) throws IOException {
    DocumentMutation mutation = MapRDBImpl.newMutation();
    java.util.List<String> alist = new ArrayList<>();
    alist.add("replacedItem1");
    alist.add("replacedItem2");
    alist.add("replacedItem3");
    mutation.setOrReplace(fieldName, alist);
    Document rec = new DBDocumentImpl();
    rec.set(fieldName, alist);
    jsonTable.update(rowid, mutation);
    jsonTable.flush();
    return rec;
  }

  /**
   * Same steps as replaceArray with "inserted" values, so inserts and replaces can be told apart.
   */
  public static Document insertArray(String rowid, String fieldName, Table jsonTable) throws IOException {
    DocumentMutation mutation = MapRDBImpl.newMutation();
    java.util.List<String> alist = new ArrayList<>();
    alist.add("insertedItem1");
    alist.add("insertedItem2");
    alist.add("insertedItem3");
    mutation.setOrReplace(fieldName, alist);
    Document rec = new DBDocumentImpl();
    rec.set(fieldName, alist);
    jsonTable.update(rowid, mutation);
    jsonTable.flush();
    return rec;
  }
  /**
   * Returns a document with only the replaced leaf. The row itself keeps its other fields.
   */
  public static Document replaceField(String rowid, String fieldName, Table jsonTable) throws IOException {
    DocumentMutation mutation = MapRDBImpl.newMutation();
    mutation.setOrReplace(fieldName, "replacedLeafNode");
    Document rec = new DBDocumentImpl();
    rec.set(fieldName, "replacedLeafNode");
    jsonTable.update(rowid, mutation);
    jsonTable.flush();
    return rec;
  }

  public static Document insertField(String rowid, String fieldName, Table jsonTable) throws IOException {
    DocumentMutation mutation = MapRDBImpl.newMutation();
    mutation.setOrReplace(fieldName, "insertedLeafNode");
    Document rec = new DBDocumentImpl();
    rec.set(fieldName, "insertedLeafNode");
    jsonTable.update(rowid, mutation);
    jsonTable.flush();
    return rec;
  }

  /**
   * Sets and deletes on different paths in one mutation. The same calls are then replayed on an
   * empty document to build the expected value.
   */
  public static Document mixedSetDels1(String rowid, Table jsonTable) throws IOException {
    Document recMapE = new DBDocumentImpl();
    recMapE.set("fE6", "setMixMapEfB6").set("fE7", "setMixMapEfB7");
    DocumentMutation mutation = MapRDBImpl.newMutation();
    mutation.setOrReplace("mapE", recMapE)
            .delete("mapD")
            .set("mapA.fA2", "setMixMapAfA2")
            .set("mapB.fB21", 21)
            .set("mapB.mapC.fBC22", 22)
            .set("mapB.mapC.mapF.fBCF23", 23)
            .delete("mapA.fA")
            .delete("mapB.fB")
            .delete("mapB.mapC.fC")
            .delete("mapB.mapC.mapF.fF");
    jsonTable.update(rowid, mutation);
    jsonTable.flush();
    // None of the deleted paths are set in this new document, so it ends up holding only mapE and
    // the four set fields.
    Document rec = new DBDocumentImpl();
    rec.set("mapE", recMapE)
            .delete("mapD")
            .set("mapA.fA2", "setMixMapAfA2")
            .set("mapB.fB21", 21)
            .set("mapB.mapC.fBC22", 22)
            .set("mapB.mapC.mapF.fBCF23", 23)
            .delete("mapA.fA")
            .delete("mapB.fB")
            .delete("mapB.mapC.fC")
            .delete("mapB.mapC.mapF.fF");
    return rec;

  }
  /**
   * The same as mixedSetDels1 but without the mapA.fA2 set and the mapA.fA delete.
   */
  public static Document mixedSetDels2(String rowid, Table jsonTable) throws IOException {
    Document recMapE = new DBDocumentImpl();
    recMapE.set("fE6", "setMixMapEfB6").set("fE7", "setMixMapEfB7");
    DocumentMutation mutation = MapRDBImpl.newMutation();
    mutation.setOrReplace("mapE", recMapE)
            .delete("mapD")
            .set("mapB.fB21", 21)
            .set("mapB.mapC.fBC22", 22)
            .set("mapB.mapC.mapF.fBCF23", 23)
            .delete("mapB.fB")
            .delete("mapB.mapC.fC")
            .delete("mapB.mapC.mapF.fF");
    jsonTable.update(rowid, mutation);
    jsonTable.flush();
    Document rec = new DBDocumentImpl();
    rec.set("mapE", recMapE)
            .delete("mapD")
            .set("mapB.fB21", 21)
            .set("mapB.mapC.fBC22", 22)
            .set("mapB.mapC.mapF.fBCF23", 23)
            .delete("mapB.fB")
            .delete("mapB.mapC.fC")
            .delete("mapB.mapC.mapF.fF");
    return rec;

  }
  /**
   * The paths follow the layout of putMixMapArray, where arrayG, arrayH and mapB.arrayJ each hold
   * three elements. Setting mapB.arrayJ[3] therefore writes one past its last element.
   */
  public static Document mixedSetDels3(String rowid, Table jsonTable) throws IOException {
    java.util.List<String> aiList = new ArrayList<>();
    aiList.add("NI0");
    aiList.add("NI1");
    aiList.add("NI3");
    java.util.List<String> alList = new ArrayList<>();
    alList.add("NL0");
    alList.add("NL1");
    alList.add("NL3");
    DocumentMutation mutation = MapRDBImpl.newMutation();
    // In one mutation mapA.mArray[1] is set and mapA.mArray[0] is deleted, so the index that
    // changes is not the one that is deleted.
    mutation.setOrReplace("arrayI", aiList)
            .delete("arrayH")
            .setOrReplace("mapB.mapC.mapF.arrayL", alList)
            .delete("mapB.mapC.arrayK")
            .set("mapA.mArray[1]", 210)
            .set("arrayG[0]", "NG0")
            .set("mapB.arrayJ[3]", "NJ3")
            .delete("mapA.mArray[0]")
            .delete("arrayG[1]")
            .delete("mapB.arrayJ[2]");
    jsonTable.update(rowid, mutation);
    jsonTable.flush();
    // The expected value replays the mutation on an empty document, not on a copy of the row.
    Document rec = new DBDocumentImpl();
    rec.set("arrayI", aiList)
            .delete("arrayH")
            .set("mapB.mapC.mapF.arrayL",alList)
            .delete("mapB.mapC.arrayK")
            .set("mapA.mArray[1]", 210)
            .set("arrayG[0]", "NG0")
            .set("mapB.arrayJ[3]", "NJ3")
            .delete("mapA.mArray[0]")
            .delete("arrayG[1]")
            .delete("mapB.arrayJ[2]");
    return rec;
  }
  /**
   * The same as mixedSetDels3 without the mapA.mArray set and delete.
   */
  public static Document mixedSetDels4(String rowid, Table jsonTable) throws IOException {
    java.util.List<String> aiList = new ArrayList<>();
    aiList.add("NI0");
    aiList.add("NI1");
    aiList.add("NI3");
    java.util.List<String> alList = new ArrayList<>();
    alList.add("NL0");
    alList.add("NL1");
    alList.add("NL3");
    DocumentMutation mutation = MapRDBImpl.newMutation();
    mutation.setOrReplace("arrayI", aiList)
            .delete("arrayH")
            .setOrReplace("mapB.mapC.mapF.arrayL", alList)
            .delete("mapB.mapC.arrayK")
            .set("arrayG[0]", "NG0")
            .set("mapB.arrayJ[3]", "NJ3")
            .delete("arrayG[1]")
            .delete("mapB.arrayJ[2]");
    jsonTable.update(rowid, mutation);
    jsonTable.flush();
    Document rec = new DBDocumentImpl();
    rec.set("arrayI", aiList)
            .delete("arrayH")
            .set("mapB.mapC.mapF.arrayL",alList)
            .delete("mapB.mapC.arrayK")
            .set("arrayG[0]", "NG0")
            .set("mapB.arrayJ[3]", "NJ3")
            .delete("arrayG[1]")
            .delete("mapB.arrayJ[2]");
    return rec;
  }

}
