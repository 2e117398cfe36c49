/*
 * Checks the change records produced for two JSON source tables, one created by
 * replaceMcfJsonTable and one by replaceScfJsonTable, each set up to feed its own topic under one
 * destination stream path. startupBeforeClass writes rows row0–row9 to both tables.
 * testJsonConsumer then adds 54 more writes. Every write appends its expected document and field
 * path to parallel static lists, so index i in those lists describes the i-th record of a topic.
 * processOneNode picks a verify helper for each record. Each helper walks the record twice,
 * through its ChangeDataReader event stream and through its path-keyed iterator, comparing event,
 * operation, timestamp bound, field name and value.
 */
package com.galvitor.db.cdc.tests;

import static com.galvitor.db.cdc.tests.TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue;
import static org.ojai.store.cdc.ChangeEvent.END_MAP;
import static org.ojai.store.cdc.ChangeEvent.NODE;
import static org.ojai.store.cdc.ChangeEvent.START_MAP;
import static org.ojai.store.cdc.ChangeOp.SET;

import com.galvitor.db.Table;
import com.galvitor.db.cdc.impl.ChangeDataReaderImpl;
import com.galvitor.db.impl.AdminImpl;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.rowcol.DBDocumentImpl;
import com.galvitor.db.tests.tableops.TestMapRDBWithCluster;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.ClusterTest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.ojai.FieldPath;
import org.ojai.KeyValue;
import org.ojai.Value;
import org.ojai.store.DocumentMutation;
import org.ojai.store.cdc.ChangeDataReader;
import org.ojai.store.cdc.ChangeDataRecord;
import org.ojai.store.cdc.ChangeEvent;
import org.ojai.store.cdc.ChangeNode;
import org.ojai.store.cdc.ChangeOp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Category(ClusterTest.class)
public class TestCDPSJSONWithCluster extends BaseTest {

  /**
   * Names the check processOneNode applies to one change record. The L, M and N groups each pair
   * with one array mutation on row8, in the order testJsonConsumer issues them: L1–L7 act on
   * ArrayInArray, M1–M6 on mapB.mapC.SimpleArray and N1–N5 on mapE.NewArray. The switch matches
   * constants by name, so their order here does not matter, but the order of the mutations and of
   * the processOneNode calls must stay aligned.
   */
  private enum VerifyMethod {
    VerifySimpleMap,
    VerifyReplaceRowMap,
    /**
     * Used for whole sub-map writes at a dotted path made by replaceMap and insertMap. The reader
     * check opens one map per path segment and expects the two leaves those writers put into the
     * sub-map.
     */
    VerifyCFMap,
    /**
     * Handled entirely by TestCDPSUtil.verifyRowDelete; the preset value stored for such a record
     * is null.
     */
    VerifyRowDelete,
    /**
     * Used for every deleteField call, whether the path names a map, an array or a scalar leaf.
     * The preset document for such a record is null, because only the path is checked.
     */
    VerifyFieldDelete,
    /**
     * Used for the three-element string lists written at a dotted path by replaceArray and
     * insertArray.
     */
    VerifySimpleArray,
    /**
     * Used for single string leaves written by replaceField and insertField, at the top level or
     * inside one map.
     */
    VerifySimpleField,
    /**
     * Pairs with setting ArrayInArray[0] to "teacher1", which turns the inner array ["student1"]
     * into a scalar: the expected outer array becomes ["teacher1",["G1","G2"],[91,92,93]].
     */
    VerifyArrayInArrayFieldL1,
    /**
     * Pairs with setting ArrayInArray[1][1] to "K", so the second element becomes ["G1","K"].
     */
    VerifyArrayInArrayFieldL2,
    /**
     * Pairs with setOrReplace at ArrayInArray[1][3] on the two-element inner array ["G1","K"]; the
     * expected document holds "G3" at [1][2], giving ["G1","K","G3"].
     */
    VerifyArrayInArrayFieldL3,
    /**
     * Pairs with deleting ArrayInArray[0]; the two remaining inner arrays, ["G1","K","G3"] and
     * [91,92,93], move to indexes 0 and 1.
     */
    VerifyArrayInArrayFieldL4,
    /**
     * Pairs with deleting ArrayInArray[1][1] after the L4 delete, so the second inner array goes
     * from [91,92,93] to [91,93].
     */
    VerifyArrayInArrayFieldL5,
    /**
     * Pairs with deleting ArrayInArray[1][5], past the end of the two-element inner array [91,93];
     * the expected document is the L5 one with the same delete applied.
     */
    VerifyArrayInArrayFieldL6,
    /**
     * Pairs with replacing the whole element ArrayInArray[1] with a new three-string list,
     * replacedItem1 to replacedItem3.
     */
    VerifyArrayInArrayFieldL7,
    /**
     * Pairs with deleting SimpleArray[1]; the reader checks treat SimpleArray as three slots
     * before this, and "spring" and "fall" remain afterwards.
     */
    VerifyArrayInArrayFieldM1,
    /**
     * Pairs with setting SimpleArray[1] to "summer" on the two-element array, giving
     * ["spring","summer"].
     */
    VerifyArrayInArrayFieldM2,
    /**
     * Pairs with deleting SimpleArray[0], leaving ["summer"].
     */
    VerifyArrayInArrayFieldM3,
    /**
     * Pairs with writing "winter" at SimpleArray[2] on a one-element array; the expected document
     * holds it at [1], giving ["summer","winter"].
     */
    VerifyArrayInArrayFieldM4,
    /**
     * Pairs with writing "nomoreseason" at SimpleArray[4] on a two-element array; the expected
     * document holds it at [2].
     */
    VerifyArrayInArrayFieldM5,
    /**
     * Pairs with setting SimpleArray[0] back to "spring", giving
     * ["spring","winter","nomoreseason"].
     */
    VerifyArrayInArrayFieldM6,
    /**
     * Pairs with writing "circle" at mapE.NewArray[3] on row8, which had no mapE; the expected
     * document holds it at NewArray[0].
     */
    VerifyArrayInArrayFieldN1,
    /**
     * Pairs with writing "square" at NewArray[2] on a one-element array; the expected document
     * holds it at [1].
     */
    VerifyArrayInArrayFieldN2,
    /**
     * Pairs with writing "rectangle" at NewArray[2], now the next free index, giving
     * ["circle","square","rectangle"].
     */
    VerifyArrayInArrayFieldN3,
    /**
     * Pairs with deleting NewArray[0], leaving ["square","rectangle"].
     */
    VerifyArrayInArrayFieldN4,
    /**
     * Pairs with deleting NewArray[2] on the two-element array ["square","rectangle"]; the
     * expected document is the N4 one with the same delete applied.
     */
    VerifyArrayInArrayFieldN5
  }

  /**
   * Describes the write that produced a record. Only verifyCFMapThroughReader reads it, through
   * getPutMethodFieldName1 and getPutMethodFieldName2, to choose between the fIns* and fRep* leaf
   * names. The other reader checks accept it without using it, and the row checks receive null.
   */
  private enum PutMethod {
    InsertMap,
    ReplaceMap,
    InsertArray,
    ReplaceArray,
    InsertField,
    ReplaceField,
    /**
     * Passed with VerifyFieldDelete and with the L4, L5, L6, M1, M3, N4 and N5 checks.
     * getPutMethodFieldName1/2 throw IOException for it, so it must never be combined with
     * VerifyCFMap.
     */
    DeleteField
  }

  /**
   * Used once, to log that the first phase of record checks passed.
   */
  private static final Logger _logger = LoggerFactory.getLogger(TestCDPSJSONWithCluster.class);
  /**
   * Source table paths, handed to replaceMcfJsonTable and replaceScfJsonTable in setup and to
   * setupCDPSReplica as the replication sources.
   */
  private static final String SRC_MCF_TABLE_NAME = "/tmp/jsonmcfsrc-TestCDPSJSONWithCluster";
  private static final String SRC_SCF_TABLE_NAME = "/tmp/jsonscfsrc-TestCDPSJSONWithCluster";
  /**
   * Destination stream path. Topics are addressed as path + ":" + topic name, e.g.
   * "/tmp/cdpsdst-TestCDPSJSONWithCluster:jsonmcfsrc", and cleanup deletes this path if it exists.
   */
  private static final String DST_TABLE_NAME = "/tmp/cdpsdst-TestCDPSJSONWithCluster";
  private static final String DST_MCF_TOPIC_NAME = "jsonmcfsrc";
  private static final String DST_SCF_TOPIC_NAME = "jsonscfsrc";

  /**
   * Only setup uses this prefix. testJsonConsumer builds the same row ids from a literal "row"
   * plus an index, so the two spellings must stay equal for records and preset entries to refer to
   * the same rows.
   */
  private static final String ROWID_PREFIX = "row";

  /**
   * Copies of the constants, assigned at the start of setup; all later code reads these fields
   * rather than the constants.
   */
  private static String jsonMcfSrcTableName = null;
  private static String jsonScfSrcTableName = null;
  private static String cdpsDstTableName = null;
  private static String cdpsMcfDstTopicName = null;
  private static String cdpsScfDstTopicName = null;

  /**
   * Source tables returned by the TestCDPSUtil helpers; every write in setup and in the test goes
   * to both, one call per table.
   */
  private static Table jsonMcfSrcTable = null;
  private static Table jsonScfSrcTable = null;
  /**
   * Created inside testJsonConsumer and kept static so cleanupAfterClass can close them. They stay
   * null if the test never reached that point, which is why cleanup checks them.
   */
  private static KafkaConsumer<byte[], ChangeDataRecord> consumerMcf = null;
  private static KafkaConsumer<byte[], ChangeDataRecord> consumerScf = null;
  /**
   * Admin handle from MapRDBImpl.newAdmin, passed to the table helpers in setup and closed first
   * in cleanup.
   */
  private static AdminImpl testAdmin = null;
  /**
   * Expected document for each change record, in write order: index i matches the i-th record
   * fetched from the topic of the matching table. Row and field deletes store null, because their
   * checks read only the row id or the path.
   */
  private static List<Document> presetValuesMcf = null;
  private static List<Document> presetValuesScf = null;
  /**
   * Field path parallel to the preset documents: "" for whole-row writes, the mutation path
   * otherwise. All four lists must grow by exactly one entry per write, or every later lookup in
   * processOneNode reads the expectation of a neighbouring record.
   */
  private static List<String> presetFieldNamesScf = null;
  private static List<String> presetFieldNamesMcf = null;
  /**
   * Counts writes, once per pair of table writes. It is 10 after setup and 64 after the mutations
   * in testJsonConsumer, and 64 − initRowNum gives the 54 records fetched per topic in the second
   * phase.
   */
  private static int putCount = 0;
  /**
   * Rows 1 to initMapNum − 1 (row1–row6) hold the simple map. Also gives afOpId = initMapNum + 1 =
   * 8, the row that receives the array-in-array mutations.
   */
  private static int initMapNum = 7;
  /**
   * Number of rows written in setup (row0–row9), and so the number of records fetched from each
   * topic in the first phase of the test.
   */
  private static int initRowNum = 10;
  /**
   * Starting expectation for the array mutations on row8, set at the end of setup.
   */
  private static Document arrayWithAllTypeRec = null;

  /**
   * Builds the names, creates both source tables, writes row0–row9 to each and stores the expected
   * documents, then prepares the destination stream and the two replica links. Any exception is
   * wrapped in IOException, so a failure aborts the class before the test runs.
   */
  @BeforeClass
  public static void startupBeforeClass() throws IOException {
    jsonMcfSrcTableName = SRC_MCF_TABLE_NAME;
    jsonScfSrcTableName = SRC_SCF_TABLE_NAME;
    cdpsDstTableName = DST_TABLE_NAME;
    // Topic name example: "/tmp/cdpsdst-TestCDPSJSONWithCluster" + ":" + "jsonmcfsrc". The test
    // later opens its consumers with these composed names.
    cdpsMcfDstTopicName = cdpsDstTableName + ":" + DST_MCF_TOPIC_NAME;
    cdpsScfDstTopicName = cdpsDstTableName + ":" + DST_SCF_TOPIC_NAME;
    System.out.println("srcMcf:" + jsonMcfSrcTableName + "srcScf:" + jsonScfSrcTableName
          + " dst:" + cdpsDstTableName + " dstMcfTopic:" + cdpsMcfDstTopicName + " dstScfTopic:" + cdpsScfDstTopicName);

    // Kept as AdminImpl, the type this code passes to the TestCDPSUtil table helpers.
    testAdmin = (AdminImpl) MapRDBImpl.newAdmin();

    // New lists on every setup; the index of each entry becomes the record index the test looks up
    // later.
    presetValuesMcf = new ArrayList<>();
    presetValuesScf = new ArrayList<>();
    presetFieldNamesMcf = new ArrayList<>();
    presetFieldNamesScf = new ArrayList<>();

    Document putrecMcf = null;
    Document putrecScf = null;
    try {
      // first put a bunch of records;
      putCount = 0;
      // Both tables receive identical content; only the helper that creates them differs, and the
      // verifiers expect a different sibling order from each.
      jsonMcfSrcTable = TestCDPSUtil.replaceMcfJsonTable(testAdmin, jsonMcfSrcTableName);
      jsonScfSrcTable = TestCDPSUtil.replaceScfJsonTable(testAdmin, jsonScfSrcTableName);

      // The first row, "row0", gets the all-types record.
      String strRowId = ROWID_PREFIX + putCount;
      // Each table gets its own call, so the two lists hold separately returned documents with the
      // same content.
      putrecMcf = putDataWithAllTypes(strRowId, jsonMcfSrcTable);
      putrecScf = putDataWithAllTypes(strRowId, jsonScfSrcTable);
      // The index is equal to the putCount - 1.
      presetValuesMcf.add(putrecMcf);
      presetValuesScf.add(putrecScf);
      // An empty path marks a whole-row write; the checks used for these rows never read it.
      presetFieldNamesMcf.add("");
      presetFieldNamesScf.add("");
      putCount++;
      // Rows 1 to 6 (putCount 1..6) get the simple map document.
      initMapNum = 7;
      // Stops when putCount reaches 7, so the loop writes exactly six rows.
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
      initRowNum = 10;
      // Rows 7 to 9 get the nested-array document. putArrayWithAllTypes flushes after its write;
      // putSimpleMap and putDataWithAllTypes do not.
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
      // Keeps the SCF document of row9. The array mutations later target row8, which was written
      // with the same content, so this document is the starting expectation for both tables.
      arrayWithAllTypeRec = putrecScf;

      // replace table
      TestCDPSUtil.replaceStreamTable(cdpsDstTableName);
      // enable CDPS
      TestCDPSUtil.setupCDPSReplica(jsonMcfSrcTableName, cdpsDstTableName, cdpsMcfDstTopicName);
      // The replica links are set up only after all ten rows are written, yet testJsonConsumer
      // reads those rows as the first ten records of each topic.
      TestCDPSUtil.setupCDPSReplica(jsonScfSrcTableName, cdpsDstTableName, cdpsScfDstTopicName);
    } catch (Exception e) {
      // Wraps every failure, including those from the TestCDPSUtil helpers, into the IOException
      // the method declares.
      throw new IOException(e);
    }
  }

  /**
   * Closes the admin handle, then the consumers and tables that were opened, and deletes the
   * destination stream if it exists. The source tables are not deleted here; the next setup passes
   * the same paths to the table helpers again.
   */
  @AfterClass
  public static void cleanupAfterClass() throws IOException, Exception {
    testAdmin.close();
    if (consumerMcf != null) {
      consumerMcf.close();
    }
    if (consumerScf != null) {
      consumerScf.close();
    }
    if (jsonMcfSrcTable != null) {
      jsonMcfSrcTable.close();
    }
    if (jsonScfSrcTable != null) {
      jsonScfSrcTable.close();
    }
    // Checked first, so cleanup also completes when setup failed before the stream was created.
    if (MapRDBImpl.tableExists(cdpsDstTableName)) {
      MapRDBImpl.deleteTable(cdpsDstTableName);
    }
    System.out.println("Done!");
  }

  /**
   * Writes {mapA:{fA:"valueA"}, mapB:{fB:100, mapC:{fC:true}}, mapD:{fD:"valueD"}} as the whole
   * row. The returned document is the same object that was written, so it serves as the expected
   * value.
   */
  public static Document putSimpleMap(String rowid, Table jsonTable) throws IOException {
    Document rec = new DBDocumentImpl();
    rec.set("mapA.fA", "valueA")
     .set("mapB.fB", 100)
     .set("mapB.mapC.fC", true)
     .set("mapD.fD", "valueD");
    jsonTable.insertOrReplace(rowid, rec);
    return rec;
  }
  /**
   * Writes the medium record from TestMapRDBWithCluster as the whole row.
   * verifyDataWithAllTypesThroughReader spells out the node order of that record, so any change to
   * it must be mirrored there.
   */
  public static Document putDataWithAllTypes(String rowid, Table jsonTable) throws IOException {
    Document rec = TestMapRDBWithCluster.getMedRecord();
    jsonTable.insertOrReplace(rowid, rec);
    return rec;
  }

  /**
   * Builds maps with scalar leaves, one-, two- and three-level nesting, and three-element string
   * arrays both at the top level and inside maps, and writes it as the whole row.
   */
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
    // Builds ArrayInArray = [["student1"],["G1","G2"],[91,92,93]] from indexed paths; each index
    // in a path creates the nested array or map it names.
    Document rec = new DBDocumentImpl();
    rec.set("ArrayInArray[0][0]", "student1");
    rec.set("ArrayInArray[1][0]", "G1");
    rec.set("ArrayInArray[1][1]", "G2");
    rec.set("ArrayInArray[2][0]", 91);
    rec.set("ArrayInArray[2][1]", 92);
    rec.set("ArrayInArray[2][2]", 93);
    // mapD.MapInArray becomes an array of two maps: {name:"kid1"} and {name:"kid2", score:82}.
    rec.set("mapD.MapInArray[0].name", "kid1");
    rec.set("mapD.MapInArray[1].name", "kid2");
    rec.set("mapD.MapInArray[1].score", 82);
    // Only indexes 0 and 2 are set. The reader checks still step through three SimpleArray
    // elements and read index 1 from this same document.
    rec.set("mapB.mapC.SimpleArray[0]", "spring");
    rec.set("mapB.mapC.SimpleArray[2]", "fall");

    // setArray with a one-item Object array makes arrayF[0] a nested array ["fieldValue1"], which
    // the readers see as START_ARRAY, NODE, END_ARRAY.
    rec.setArray("arrayF[0]", new Object[]{"fieldValue1"});
    // arrayF[1] is a map with two leaves, L1MapF1 and L1MapF2.
    rec.set("arrayF[1].L1MapF1", "L1MapF1Value1");
    rec.set("arrayF[1].L1MapF2", "L1MapF2Value2");
    // arrayF[2] is an array of two maps, the second with two leaves.
    rec.set("arrayF[2][0].L2MapF11", "L2MapF11Value11");
    rec.set("arrayF[2][1].L2MapF21","L2MapF21Value21");
    rec.set("arrayF[2][1].L2MapF22", "L2MapF21Value22");
    // arrayF[3] is an array of three arrays holding one, one and two strings, the deepest nesting
    // the verifiers check.
    rec.set("arrayF[3][0][0]", "L3ArrayValue111");
    rec.set("arrayF[3][1][0]", "L3ArrayValue121");
    rec.set("arrayF[3][2][0]", "L3ArrayValue131");
    rec.set("arrayF[3][2][1]", "L3ArrayValue132");
    jsonTable.insertOrReplace(rowid, rec);
    // Flushes so the write is pushed out before the caller moves on.
    jsonTable.flush();

    return rec;

  }

  /**
   * Overwrites row1 with new values at the same four leaves as putSimpleMap. The record is checked
   * as a whole-row SET by verifyReplaceRowMap, with the same node order as the simple map.
   */
  public static Document replaceRow(String rowid, Table jsonTable) throws IOException {
    Document rec = new DBDocumentImpl();
    rec.set("mapA.fA", "replacedValueA")
     .set("mapB.fB", 200)
     .set("mapB.mapC.fC", false)
     .set("mapD.fD", "replacedValueD");
    jsonTable.insertOrReplace(rowid, rec);
    // Each mutation helper below flushes before returning, so one write is pushed out before the
    // test issues the next.
    jsonTable.flush();
    return rec;
  }
  /**
   * Returns nothing; the caller stores null as the expected document, because verifyRowDelete
   * reads only the row.
   */
  public static void deleteRow(String rowid, Table jsonTable) throws IOException {
    jsonTable.delete(rowid);
    jsonTable.flush();
  }
  /**
   * Re-creates the deleted row with a third set of values. Its record is checked exactly like
   * replaceRow's, as a whole-row SET.
   */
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
   * Sets a two-field sub-document at fieldName through a mutation rather than replacing the row.
   * It returns only that sub-document, so verifyCFMapThroughReader reads "fRep1" and "fRep2" at
   * its top level and the iterator check compares the whole sub-document.
   */
  public static Document replaceMap(String rowid, String fieldName, Table jsonTable) throws IOException {
    Document rec = new DBDocumentImpl();
    rec.set("fRep1", "replacedCF1").set("fRep2", 400);
    DocumentMutation mutation =  MapRDBImpl.newMutation();
    // The path may be new; for example "mapE" on row2 and "mapA.mapAX" on row3 did not exist
    // before this call.
    mutation.set(fieldName, rec);
    jsonTable.update(rowid, mutation);
    jsonTable.flush();
    return rec;
  }
  /**
   * Removes fieldName with a mutation. The caller stores null as the expected document, because
   * verifyFieldDelete checks only the path.
   */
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
   * Runs setOrReplace at fieldName on the row and sets the value on TestCDPSUtil.copyDoc(origDoc)
   * at correctedFieldName when one is given. Example: the mutation writes ArrayInArray[1][3] on a
   * two-element inner array while the expected document sets ArrayInArray[1][2], the index the L3
   * checks read "G3" from.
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
   * Replaces one element of an outer array with a three-string list, both in the row and on a copy
   * of origDoc, and prints both documents before writing.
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
   * Returns a fresh document that holds only the list at fieldName, so the checks can read rec at
   * fieldName + "[0]"; for "mapB.mapC.arrayAX" that is "replacedItem1".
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
   * Same shape as replaceArray but with "insertedItem" strings, so a record checked against the
   * insert's expectation cannot pass with the replace's values.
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
   * Writes the leaf "replacedLeafNode" at fieldName; the returned document holds only that leaf at
   * the same path.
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

  /**
   * Like replaceField but with "insertedLeafNode", keeping the replace and insert expectations
   * distinct.
   */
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
   * Applies one mutation that replaces mapE with a two-field map, deletes mapD, adds a leaf at
   * each of four depths under mapA and mapB and deletes the original leaf at each of those depths.
   * The expected document replays the same set and delete calls, in the same order, on an empty
   * document.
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
   * Same as mixedSetDels1 but without the add and delete under mapA, so mapA is left untouched by
   * the mutation.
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
   * Array variant: replaces arrayI and mapB.mapC.mapF.arrayL with three-item lists, deletes arrayH
   * and mapB.mapC.arrayK, writes single elements (mapA.mArray[1], arrayG[0], mapB.arrayJ[3]) and
   * deletes others. The expected document replays the chain using set for the two lists.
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
   * Same as mixedSetDels3 without the mapA.mArray set and delete.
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

  /**
   * Combines the map changes of mixedSetDels1 with the array changes of mixedSetDels3 in one
   * mutation, so a single record mixes map replaces, leaf sets, element sets and deletes at
   * several depths.
   */
  public static Document mixedSetDels5(String rowid, Table jsonTable) throws IOException {
    Document recMapE = new DBDocumentImpl();
    recMapE.set("fE6", "setMixMapEfB6")
        .set("fE7", "setMixMapEfB7");

    List<String> aiList = new ArrayList<>();
    aiList.add("NI0");
    aiList.add("NI1");
    aiList.add("NI3");

    List<String> alList = new ArrayList<>();
    alList.add("NL0");
    alList.add("NL1");
    alList.add("NL3");

    // Sets are listed before the deletes of the same subtree; the expected document below replays
    // this order call for call.
    DocumentMutation mutation = MapRDBImpl.newMutation();
    mutation.setOrReplace("mapE", recMapE)
        .delete("mapD")
        .setOrReplace("arrayI", aiList)
        .delete("arrayH")

        .setOrReplace("mapB.mapC.mapF.arrayL", alList)
        .delete("mapB.mapC.arrayK")

        .set("mapA.fA2", "setMixMapAfA2")
        .set("mapB.fB21", 21)
        .set("mapB.mapC.fBC22", 22)
        .set("mapB.mapC.mapF.fBCF23", 23)

        .delete("mapA.fA")
        .delete("mapB.fB")
        .delete("mapB.mapC.fC")
        .delete("mapB.mapC.mapF.fF")
        .set("mapA.mArray[1]", 210)
        .set("arrayG[0]", "NG0")
        .set("mapB.arrayJ[3]", "NJ3")

        .delete("mapA.mArray[0]")
        .delete("arrayG[1]")
        .delete("mapB.arrayJ[2]");

    jsonTable.update(rowid, mutation);
    jsonTable.flush();

    // Expected document mirroring the mutation above
    Document rec = new DBDocumentImpl();
    rec.set("mapE", recMapE)
        .delete("mapD")
        .set("arrayI", aiList)
        .delete("arrayH")

        .set("mapB.mapC.mapF.arrayL", alList)
        .delete("mapB.mapC.arrayK")

        .set("mapA.fA2", "setMixMapAfA2")
        .set("mapB.fB21", 21)
        .set("mapB.mapC.fBC22", 22)
        .set("mapB.mapC.mapF.fBCF23", 23)

        .delete("mapA.fA")
        .delete("mapB.fB")
        .delete("mapB.mapC.fC")
        .delete("mapB.mapC.mapF.fF")
        .set("mapA.mArray[1]", 210)
        .set("arrayG[0]", "NG0")
        .set("mapB.arrayJ[3]", "NJ3")

        .delete("mapA.mArray[0]")
        .delete("arrayG[1]")
        .delete("mapB.arrayJ[2]");

    return rec;
  }

  /**
   * Expects the first iterator entry of a whole-row SET to be a single NODE with a null field name
   * whose value is rec itself, the whole nested-array document. Only that first entry is read.
   */
  public static void verifyArrayWithAllTypesThroughIter(ChangeDataRecord cdr, Document rec, long opTime) {
    Iterator<KeyValue<FieldPath, ChangeNode>> cdrItr = cdr.iterator();

    TestCDPSUtil.assertNodeEquals(cdrItr.next().getValue(), TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue,
        ChangeEvent.NODE, ChangeOp.SET, opTime, null, (Value) rec);
  }

  /**
   * Same single-entry check as verifyArrayWithAllTypesThroughIter, used for the all-types record
   * of row0.
   */
  public static void verifyDataWithAllTypesThroughIter(ChangeDataRecord cdr, Document rec, long opTime) {
    Iterator<KeyValue<FieldPath, ChangeNode>> cdrItr = cdr.iterator();

    TestCDPSUtil.assertNodeEquals(cdrItr.next().getValue(), TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue,
        ChangeEvent.NODE, ChangeOp.SET, opTime, null, (Value) rec);
  }

  /**
   * Walks the event stream of the whole-row SET of the nested-array document as the SCF table
   * emits it: ArrayInArray, arrayF, mapB, then mapD, every node at opTime. Container starts and
   * ends inside arrays are passed a null name. Scalar elements of ArrayInArray are passed "" while
   * those of arrayF are passed null, and the expectations must keep that split.
   */
  public static void verifyArrayWithAllTypesThroughReaderScf(ChangeDataRecord cdr, Document rec, long opTime) {
    ChangeDataReader reader = cdr.getReader();
    Value ndVal = null;
    // moveToNextNodeReader advances the reader and returns the next node; each call below consumes
    // exactly one event, so one missing or extra step shifts every later check.
    ChangeNode cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.START_MAP, ChangeOp.SET, opTime, null , null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    // ArrayInArray is [["student1"],["G1","G2"],[91,92,93]]: three inner START_ARRAY/END_ARRAY
    // pairs holding one, two and three nodes.
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.START_ARRAY, ChangeOp.SET, opTime, "ArrayInArray", null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.START_ARRAY , ChangeOp.SET, opTime, null,  null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    // Values come from rec by indexed path, so the expectation follows whatever
    // putArrayWithAllTypes wrote rather than literals.
    ndVal = rec.getValue("ArrayInArray[0][0]");
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.NODE , ChangeOp.SET, opTime, "", ndVal);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.END_ARRAY, ChangeOp.SET, opTime, null, null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.START_ARRAY , ChangeOp.SET, opTime, null, null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    ndVal = rec.getValue("ArrayInArray[1][0]");
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.NODE , ChangeOp.SET, opTime, "", ndVal);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    ndVal = rec.getValue("ArrayInArray[1][1]");
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.NODE , ChangeOp.SET, opTime, "", ndVal);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.END_ARRAY, ChangeOp.SET, opTime, null, null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.START_ARRAY , ChangeOp.SET, opTime, null, null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    ndVal = rec.getValue("ArrayInArray[2][0]");
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.NODE , ChangeOp.SET, opTime, "", ndVal);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    ndVal = rec.getValue("ArrayInArray[2][1]");
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.NODE , ChangeOp.SET, opTime, "", ndVal);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    ndVal = rec.getValue("ArrayInArray[2][2]");
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.NODE , ChangeOp.SET, opTime, "", ndVal);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.END_ARRAY, ChangeOp.SET, opTime, null, null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    // The outer array's end carries its name, like its start; inner array ends carry none.
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.END_ARRAY, ChangeOp.SET, opTime, "ArrayInArray", null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    // arrayF has four elements: a nested one-item array, a two-field map, an array of two maps and
    // an array of three arrays.
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.START_ARRAY, ChangeOp.SET, opTime, "arrayF",  null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.START_ARRAY , ChangeOp.SET, opTime,  null,  null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    ndVal = rec.getValue("arrayF[0][0]");
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime,  null,  ndVal);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.END_ARRAY, ChangeOp.SET, opTime, null, null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    // The map at arrayF[1] opens without a name because it is an array element; its leaves carry
    // their own names, L1MapF1 and L1MapF2.
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.START_MAP, ChangeOp.SET, opTime, null ,  null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    ndVal = rec.getValue("arrayF[1].L1MapF1");
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue ,ChangeEvent.NODE , ChangeOp.SET, opTime, "L1MapF1", ndVal);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    ndVal = rec.getValue("arrayF[1].L1MapF2");
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.NODE , ChangeOp.SET, opTime, "L1MapF2", ndVal);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.END_MAP, ChangeOp.SET, opTime, null, null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    // arrayF[2] opens an inner array holding two nameless maps, with one and two leaves.
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.START_ARRAY , ChangeOp.SET, opTime, null, null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.START_MAP, ChangeOp.SET, opTime,null,  null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    ndVal = rec.getValue("arrayF[2][0].L2MapF11");
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.NODE , ChangeOp.SET, opTime, "L2MapF11", ndVal);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.END_MAP, ChangeOp.SET, opTime, null, null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.START_MAP, ChangeOp.SET, opTime, null,  null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    ndVal = rec.getValue("arrayF[2][1].L2MapF21");
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.NODE,ChangeOp.SET, opTime, "L2MapF21", ndVal);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    ndVal = rec.getValue("arrayF[2][1].L2MapF22");
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.NODE , ChangeOp.SET, opTime, "L2MapF22", ndVal);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.END_MAP, ChangeOp.SET,opTime,  null, null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.END_ARRAY, ChangeOp.SET, opTime, null,  null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    // arrayF[3] opens an array of arrays; each innermost array holds unnamed nodes read from rec
    // at three-level indexed paths.
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.START_ARRAY, ChangeOp.SET, opTime,  null,  null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.START_ARRAY, ChangeOp.SET,opTime,  null, null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    ndVal = rec.getValue("arrayF[3][0][0]");
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, null,ndVal);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.END_ARRAY, ChangeOp.SET, opTime,null, null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.START_ARRAY, ChangeOp.SET, opTime ,null,  null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    ndVal = rec.getValue("arrayF[3][1][0]");
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.NODE , ChangeOp.SET, opTime, null,  ndVal);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.END_ARRAY, ChangeOp.SET, opTime, null, null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.START_ARRAY, ChangeOp.SET, opTime, null, null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    ndVal = rec.getValue("arrayF[3][2][0]");
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.NODE ,ChangeOp.SET, opTime, null,  ndVal);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    ndVal = rec.getValue("arrayF[3][2][1]");
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, null, ndVal);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    // Three END_ARRAYs in a row close arrayF[3][2], arrayF[3] and, with its name, arrayF itself.
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.END_ARRAY, ChangeOp.SET, opTime, null, null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.END_ARRAY,ChangeOp.SET, opTime, null, null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.END_ARRAY, ChangeOp.SET, opTime,"arrayF", null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    // In this SCF walk mapB comes before mapD; the MCF walk expects mapD first.
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue , ChangeEvent.START_MAP, ChangeOp.SET, opTime, "mapB", null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue ,ChangeEvent.START_MAP, ChangeOp.SET, opTime, "mapC", null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.START_ARRAY, ChangeOp.SET, opTime, "SimpleArray" , null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    ndVal = rec.getValue("mapB.mapC.SimpleArray[0]");
    // These three element checks call the eight-argument assertNodeEquals with true. SimpleArray
    // is the only place that form appears, and index 1 was never set by putArrayWithAllTypes.
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, null,  ndVal, true);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    ndVal = rec.getValue("mapB.mapC.SimpleArray[1]");
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, null, ndVal, true);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    ndVal = rec.getValue("mapB.mapC.SimpleArray[2]");
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, null, ndVal, true);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.END_ARRAY, ChangeOp.SET, opTime, "SimpleArray", null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.END_MAP, ChangeOp.SET, opTime, "mapC", null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.END_MAP, ChangeOp.SET, opTime, "mapB", null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    // mapD holds MapInArray, an array of two nameless maps: one with name, one with name and
    // score.
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.START_MAP, ChangeOp.SET, opTime,  "mapD", null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.START_ARRAY, ChangeOp.SET, opTime,  "MapInArray" , null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.START_MAP, ChangeOp.SET, opTime,  null, null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    ndVal = rec.getValue("mapD.MapInArray[0].name");
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "name", ndVal);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue , ChangeEvent.END_MAP, ChangeOp.SET, opTime, null,null );
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue , ChangeEvent.START_MAP, ChangeOp.SET, opTime,  null,null );
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    ndVal = rec.getValue("mapD.MapInArray[1].name");
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.NODE , ChangeOp.SET, opTime,  "name", ndVal);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    ndVal = rec.getValue("mapD.MapInArray[1].score");
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.NODE , ChangeOp.SET, opTime, "score", ndVal);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.END_MAP ,ChangeOp.SET, opTime,  null, null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.END_ARRAY, ChangeOp.SET,opTime, "MapInArray", null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.END_MAP, ChangeOp.SET, opTime, "mapD", null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    // The closing root END_MAP has no name, matching the root START_MAP at the top.
    TestCDPSUtil.assertNodeEquals(cd, EqualGivenValue, ChangeEvent.END_MAP, ChangeOp.SET, opTime, null,null);
  }

    /**
     * Expects the same nodes, values and timestamps as verifyArrayWithAllTypesThroughReaderScf,
     * except that mapD with MapInArray comes before mapB. That is the sibling order the checks
     * require for the MCF table.
     */
    public static void verifyArrayWithAllTypesThroughReaderMcf(ChangeDataRecord cdr, Document rec, long opTime){
        ChangeDataReader reader = cdr.getReader();

        /**************** Start of ArrayWithAllTypes map ****************/
        ChangeNode cd;
        // Reused for each leaf: every NODE step reads its expected value from rec just before the
        // check.
        Value ndVal = null;
        /** Expected document shape:
          * "ArrayInArray":[[..],[..,..],[..,..,..]],
          * "arrayF":[[..],{"L1MapF1":..,"L1MapF2":..},[{"L2MapF11":..},{"L2MapF21":..,"L2MapF22":..}],[[..],[..],[..,..]]],
          * "mapD":{"MapInArray":[{"name":..},{"name":..,"score":..}]},
          * "mapB":{"mapC":{"SimpleArray":[..,..,..]}}
          */
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        // A whole-row write opens the root map with SET at the header time; field writes later in
        // the test open it with MERGE.
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_MAP, ChangeOp.SET, opTime, null, null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_ARRAY, ChangeOp.SET, opTime, "ArrayInArray", null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_ARRAY, ChangeOp.SET, opTime, null, null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("ArrayInArray[0][0]");
        // Scalar elements of ArrayInArray are passed "" as the field name here too, matching the
        // SCF walk.
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "", ndVal);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_ARRAY, ChangeOp.SET, opTime, null, null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_ARRAY, ChangeOp.SET, opTime, null, null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("ArrayInArray[1][0]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "", ndVal);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("ArrayInArray[1][1]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "", ndVal);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_ARRAY, ChangeOp.SET, opTime, null, null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_ARRAY, ChangeOp.SET, opTime, null, null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("ArrayInArray[2][0]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "", ndVal);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("ArrayInArray[2][1]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "", ndVal);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("ArrayInArray[2][2]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "", ndVal);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_ARRAY, ChangeOp.SET, opTime, null, null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_ARRAY, ChangeOp.SET, opTime, "ArrayInArray", null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_ARRAY, ChangeOp.SET, opTime, "arrayF", null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        //Adding Array within Array:
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_ARRAY, ChangeOp.SET, opTime, null, null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("arrayF[0][0]");
        // Elements of arrayF are passed null as the name, unlike the "" used for ArrayInArray
        // elements above.
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, null, ndVal);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_ARRAY, ChangeOp.SET, opTime, null, null);
        //Adding Map (L1Map) within Array (arrayF): L1Map{L1MapF1,L1MapF2}
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_MAP, ChangeOp.SET, opTime, null, null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("arrayF[1].L1MapF1");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "L1MapF1", ndVal);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("arrayF[1].L1MapF2");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "L1MapF2", ndVal);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_MAP, ChangeOp.SET, opTime, null, null);
        //Adding Array(arr0) within Array (arrayF)
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_ARRAY, ChangeOp.SET, opTime, null, null);
        //Adding Map(L2Map) within Array (arr0)
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_MAP, ChangeOp.SET, opTime, null, null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("arrayF[2][0].L2MapF11");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "L2MapF11", ndVal);
        cd = TestCDPSUtil.moveToNextNodeReader(reader); //END_MAP temp object of L2Map
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_MAP, ChangeOp.SET, opTime, null, null);
        //Adding Map(L2Map) within Array (arr0)
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_MAP, ChangeOp.SET, opTime, null, null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("arrayF[2][1].L2MapF21");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "L2MapF21", ndVal);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("arrayF[2][1].L2MapF22");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "L2MapF22", ndVal);
        cd = TestCDPSUtil.moveToNextNodeReader(reader); //END_MAP temp object of L2Map
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_MAP, ChangeOp.SET, opTime, null, null);
        //End Array (arr0)
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_ARRAY, ChangeOp.SET, opTime, null, null);
        //Adding Array(arr1) within Array (arrayF)
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_ARRAY, ChangeOp.SET, opTime, null, null);
        //Adding Array(arr2) within Array (arr1)
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_ARRAY, ChangeOp.SET, opTime, null, null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("arrayF[3][0][0]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, null, ndVal);
        //End Array(arr2) within Array (arr1)
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_ARRAY, ChangeOp.SET, opTime, null, null);
        //Adding Array(arr3) within Array (arr1)
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_ARRAY, ChangeOp.SET, opTime, null, null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("arrayF[3][1][0]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, null, ndVal);
        //End Array(arr3) within Array (arr1)
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_ARRAY, ChangeOp.SET, opTime, null, null);
        //Adding Array(arr4) within Array (arr1)
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_ARRAY, ChangeOp.SET, opTime, null, null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("arrayF[3][2][0]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, null, ndVal);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("arrayF[3][2][1]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, null, ndVal);
        //End Array(arr4) within Array (arr1)
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_ARRAY, ChangeOp.SET, opTime, null, null);
        //END Array (arr1)
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_ARRAY, ChangeOp.SET, opTime, null, null);
        //END OF Array (arrayF)
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        // The named END_ARRAY closes arrayF; the three unnamed ones before it closed the deepest
        // arrays.
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_ARRAY, ChangeOp.SET, opTime, "arrayF", null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        //Start map (mapD)
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_MAP, ChangeOp.SET, opTime, "mapD", null);
        //Array(MapInArray) within Map (mapD)
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_ARRAY, ChangeOp.SET, opTime, "MapInArray", null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_MAP, ChangeOp.SET, opTime, null, null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("mapD.MapInArray[0].name");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "name", ndVal);
        cd = TestCDPSUtil.moveToNextNodeReader(reader); //END_MAP temp object within MapInArray
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_MAP, ChangeOp.SET, opTime, null, null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader); //START Another temp object within MapInArray
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_MAP, ChangeOp.SET, opTime, null, null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader); //temp object with 2 fields
        ndVal = rec.getValue("mapD.MapInArray[1].name");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "name", ndVal);
        cd = TestCDPSUtil.moveToNextNodeReader(reader); //temp object with 2 fields
        ndVal = rec.getValue("mapD.MapInArray[1].score");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "score", ndVal);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);//END of temp object with 2 fields
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_MAP, ChangeOp.SET, opTime, null, null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader); //END of Array: MapInArray
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_ARRAY, ChangeOp.SET, opTime, "MapInArray", null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_MAP, ChangeOp.SET, opTime, "mapD", null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_MAP, ChangeOp.SET, opTime, "mapB", null);
        //Start Map(mapC) within Map(mapB)
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_MAP, ChangeOp.SET, opTime, "mapC", null);
        //Array (SimpleArray) within Map(mapC) within Map(mapB)
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_ARRAY, ChangeOp.SET, opTime, "SimpleArray", null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("mapB.mapC.SimpleArray[0]");
        // The eight-argument form with true is used for all three SimpleArray elements, as in the
        // SCF walk.
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, null, ndVal, true);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("mapB.mapC.SimpleArray[1]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, null, ndVal, true);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("mapB.mapC.SimpleArray[2]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, null, ndVal, true);
        cd = TestCDPSUtil.moveToNextNodeReader(reader); //END_ARRAY: SimpleArray within Map(mapC) within Map(mapB)
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_ARRAY, ChangeOp.SET, opTime, "SimpleArray", null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader); //END_MAP(mapC) within Map(mapB)
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_MAP, ChangeOp.SET, opTime, "mapC", null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader); //END_MAP(mapB)
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_MAP, ChangeOp.SET, opTime, "mapB", null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader); //END_MAP
        // The root END_MAP ends the record; no further node is read.
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_MAP, ChangeOp.SET, opTime, null, null);
        /**************** End of ArrayWithAllTypes map ****************/
    }

    /**
     * Walks the 56 events of the all-types record of row0. The expected field order is
     * character-code order of the names, uppercase before lowercase, at both levels: Date,
     * Friends, NAME, NULL, Scores, Time, binary3, boolean, byte, map, string, and inside map
     * Array2, LIST, LIST2, boolarray, boolean, byte, double, float, int, long, short, string.
     */
    public static void verifyDataWithAllTypesThroughReader(ChangeDataRecord cdr, Document rec, long opTime) {
        ChangeDataReader reader = cdr.getReader();
        Value ndVal = null;
        // 1
        ChangeNode cd = TestCDPSUtil.moveToNextNodeReader(reader);
        // Opens the root with SET at the header time, as for every whole-row write.
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_MAP, ChangeOp.SET, opTime, null, null);
        // 2
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        // Leaf fields are passed their own names, and values come from rec so the field types
        // follow getMedRecord.
        ndVal = rec.getValue("Date");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "Date", ndVal);
        // 3
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        // Array starts and ends carry the array name; the elements between them are passed "".
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_ARRAY, ChangeOp.SET, opTime, "Friends", null);
        // 4
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("Friends[0]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "", ndVal);
        // 5
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("Friends[1]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "", ndVal);
        // 6
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("Friends[2]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "", ndVal);
        // 7
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_ARRAY, ChangeOp.SET, opTime, "Friends", null);
        // 8
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("NAME");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "NAME", ndVal);
        // 9
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        // The field named NULL is compared with whatever rec holds at that path, like every other
        // leaf.
        ndVal = rec.getValue("NULL");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "NULL", ndVal);
        // 10
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_ARRAY, ChangeOp.SET, opTime, "Scores", null);
        // 11
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("Scores[0]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "", ndVal);
        // 12
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("Scores[1]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "", ndVal);
        // 13
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("Scores[2]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "", ndVal);
        // 14
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_ARRAY, ChangeOp.SET, opTime, "Scores", null);
        // 15
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("Time");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "Time", ndVal);
        // 16
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("binary3");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "binary3", ndVal);
        // 17
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("boolean");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "boolean", ndVal);
        // 18
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("byte");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "byte", ndVal);
        // 19
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        // The nested map opens with its name; fields inside it are passed their short names, not
        // "map.x".
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_MAP, ChangeOp.SET, opTime, "map", null);
        // 20
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_ARRAY, ChangeOp.SET, opTime, "Array2", null);
        // 21
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("map.Array2[0]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "", ndVal);
        // 22
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("map.Array2[1]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "", ndVal);
        // 23
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("map.Array2[2]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "", ndVal);
        // 24
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_ARRAY, ChangeOp.SET, opTime, "Array2", null);
        // 25
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_ARRAY, ChangeOp.SET, opTime, "LIST", null);
        // 26
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("map.LIST[0]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "", ndVal);
        // 27
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("map.LIST[1]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "", ndVal);
        // 28
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("map.LIST[2]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "", ndVal);
        // 29
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_ARRAY, ChangeOp.SET, opTime, "LIST", null);
        // 30
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_ARRAY, ChangeOp.SET, opTime, "LIST2", null);
        // 31
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("map.LIST2[0]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "", ndVal);
        // 32
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("map.LIST2[1]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "", ndVal);
        // 33
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("map.LIST2[2]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "", ndVal);
        // 34
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        // LIST2 holds three scalars and then a four-element inner array at LIST2[3]. That inner
        // array's start and end are passed "" as the name, whereas the nested-array walks above
        // pass null.
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_ARRAY, ChangeOp.SET, opTime, "", null);
        // 35
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("map.LIST2[3][0]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "", ndVal);
        // 36
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("map.LIST2[3][1]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "", ndVal);
        // 37
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("map.LIST2[3][2]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "", ndVal);
        // 38
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("map.LIST2[3][3]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "", ndVal);
        // 39
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_ARRAY, ChangeOp.SET, opTime, "", null);
        // 40
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_ARRAY, ChangeOp.SET, opTime, "LIST2", null);
        // 41
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_ARRAY, ChangeOp.SET, opTime, "boolarray", null);
        // 42
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("map.boolarray[0]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "", ndVal);
        // 43
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("map.boolarray[1]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "", ndVal);
        // 44
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("map.boolarray[2]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "", ndVal);
        // 45
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_ARRAY, ChangeOp.SET, opTime, "boolarray", null);
        // 46
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        // boolean, byte and string appear both at the top level and inside map. The short names
        // alone do not tell them apart, so the values are read from the "map." paths.
        ndVal = rec.getValue("map.boolean");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "boolean", ndVal);
        // 47
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("map.byte");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "byte", ndVal);
        // 48
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("map.double");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "double", ndVal);
        // 49
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("map.float");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "float", ndVal);
        // 50
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("map.int");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "int", ndVal);
        // 51
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("map.long");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "long", ndVal);
        // 52
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("map.short");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "short", ndVal);
        // 53
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("map.string");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "string", ndVal);
        // 54
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        // Closing map before the top-level string shows the nested map sorts between byte and
        // string.
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_MAP, ChangeOp.SET, opTime, "map", null);
        // 55
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("string");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, "string", ndVal);
        // 56
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_MAP, ChangeOp.SET, opTime, null, null);
    }

    /**
     * Checks a record made by deleteField. The iterator's first entry must be a DELETE node keyed
     * by the full path. The reader wraps one DELETE leaf in MERGE maps, one per parent segment.
     * Example for "mapB.mapC": START_MAP root, START_MAP mapB, NODE DELETE mapC, END_MAP mapB,
     * END_MAP root. For "mfield" both loops run zero times. strRowId and rec are not read.
     */
    public static void verifyFieldDelete(String strRowId, ChangeDataRecord cdr, Document rec, String fieldname) throws IOException {
        Iterator<KeyValue<FieldPath, ChangeNode>> cdrItr = cdr.iterator();
        // 1
        long opTime = cdr.getOpTimestamp();
        // The timestamp comes from the record header, and every node here is expected to match it
        // exactly.
        TestCDPSUtil.assertNodeEquals(cdrItr.next().getValue(), TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.DELETE, opTime, fieldname, null);
        // 2 startMap
        ChangeDataReader reader = cdr.getReader();
        // The reader pass starts from the record's own reader, independent of the iterator used
        // above.
        ChangeNode cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_MAP, ChangeOp.MERGE, opTime, null, null);
        // split takes a regular expression, so the dot is escaped; an unescaped "." would match
        // every character and yield no parts.
        String[] fieldnames = fieldname.split("\\.");
        int levelcount = fieldnames.length;
        // String.split returns at least one element for any non-null string, even "" gives [""],
        // so fieldnames[levelcount - 1] below is a valid index.
        Assert.assertEquals(true, levelcount >= 1);
        // Opens one MERGE map for each parent segment; for "mapB.mapC" that is only mapB.
        for (int idx = 0; idx < levelcount - 1; idx++) {
            String fn = fieldnames[idx];
            cd = TestCDPSUtil.moveToNextNodeReader(reader);
            TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_MAP, ChangeOp.MERGE, opTime, fn, null);
        }
        // The last segment is the deleted node itself, passed its short name.
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        String fname = fieldnames[levelcount - 1];
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.DELETE, opTime, fname, null);

        // Closes the parents innermost first, mirroring the opening loop.
        for (int idx = levelcount - 2; idx >= 0; idx--) {
            String fn = fieldnames[idx];
            cd = TestCDPSUtil.moveToNextNodeReader(reader);
            TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_MAP, ChangeOp.MERGE, opTime, fn, null);
        }

        // A field delete closes the root with MERGE, unlike the SET of whole-row writes.
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_MAP, ChangeOp.MERGE, opTime, null, null);
    }

    /**
     * Checks the header (row id, SET, a timestamp larger than 0), then runs the table-specific
     * reader walk and the shared single-entry iterator check, both against the header's timestamp.
     */
    public static void verifyArrayWithAllTypes(String strRowId, ChangeDataRecord cdr, Document rec, boolean isMcf) throws IOException {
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
     * Same sequence as verifyArrayWithAllTypes for the all-types record of row0, which uses one
     * reader walk for both tables.
     */
    public static void verifyDataWithAllTypes(String strRowId, ChangeDataRecord cdr, Document rec) throws IOException {
        TestCDPSUtil.verifyHead(cdr, true, strRowId, TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, 0, ChangeOp.SET);
        long opTime = cdr.getOpTimestamp();
        //test reader and iterator
        verifyDataWithAllTypesThroughReader(cdr, rec, opTime);
        verifyDataWithAllTypesThroughIter(cdr, rec, opTime);
    }

    /**
     * Expects the first iterator entry of a whole-row SET to be a NODE with a null name whose
     * value is the whole replaced row document.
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
        // Same single-entry check as verifyReplaceRowMapThroughIter, using the statically imported
        // NODE and SET names.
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
        // Expects the MCF order mapA, mapD, mapB. Values come from rec, so the same walk serves
        // both the replaceRow and the insertRow documents of row1.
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
        // Same nodes as the MCF version, but in the SCF order mapA, mapB, mapD.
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
        // Expects the MCF order mapA, mapD, mapB for the simple map rows row1–row6, with every
        // node at the header time.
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
        // SCF order of the simple map: mapA, mapB, mapD, each map opened and closed with its name
        // around its leaves.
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

    /**
     * Checks the header of a whole-row write, prints the record through TestCDPSUtil, then runs
     * the table-specific reader walk and the single-entry iterator check.
     */
    public static void verifyReplaceRowMap(String strRowId, ChangeDataRecord cdr, Document rec, boolean isMcf) throws IOException {
        TestCDPSUtil.verifyHead(cdr, true, strRowId, TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, 0L, ChangeOp.SET);
        System.out.println("rec: " + rec);

        long opTime= cdr.getOpTimestamp();
        TestCDPSUtil.printChangeDataThroughReader(cdr);
        if (isMcf) {
            verifyReplaceRowMapThroughReaderMcf(cdr, rec, opTime);
        } else {
            verifyReplaceRowMapThroughReaderScf(cdr, rec, opTime);
        }
        verifyReplaceRowMapThroughIter(cdr, rec, opTime);
    }

    /**
     * Maps a map write to the first leaf its writer puts: InsertMap gives "fIns1", ReplaceMap
     * gives "fRep1". Any other PutMethod throws IOException, so VerifyCFMap must only be paired
     * with those two.
     */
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

    /**
     * Second leaf of the same writers: "fIns2" for InsertMap, "fRep2" for ReplaceMap; any other
     * value throws IOException.
     */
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

    /**
     * Expects the first iterator entry to be a SET node keyed by the array path whose value is the
     * whole list read from rec at that path, e.g.
     * ["replacedItem1","replacedItem2","replacedItem3"] for a replaceArray record.
     */
    public static void verifySimpleArrayThroughIter(ChangeDataRecord cdr, Document rec, long opTime, String fieldname){
        Iterator<KeyValue<FieldPath, ChangeNode>> cdrItr = cdr.iterator();
        Value ndVal = rec.getValue(fieldname);
        TestCDPSUtil.assertNodeEquals(cdrItr.next().getValue(), TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime,  fieldname, ndVal);
    }


    /**
     * Checks every iterator entry: reads rec at the entry's own path and expects a SET NODE with
     * that value. The time is only required to be larger than 0, because the reader walks expect
     * nodes of one record to be older than, equal to or newer than the header time. opTime and
     * fieldname are not read.
     */
    public static void verifyArrayInArrayThroughIterL1(ChangeDataRecord cdr, Document rec, long opTime, String fieldname){
        Iterator<KeyValue<FieldPath, ChangeNode>> cdrItr = cdr.iterator();
        KeyValue<FieldPath, ChangeNode> tmpPair = null;
        while(cdrItr.hasNext()){
            tmpPair = cdrItr.next();
            ChangeNode cn = tmpPair.getValue();
            String fname = tmpPair.getKey().asPathString();
            Value ndPutVal = rec.getValue(fname);
            TestCDPSUtil.assertNodeEquals(cn, TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, ChangeEvent.NODE, ChangeOp.SET, 0L,  fname, ndPutVal);
        }
    }



    /**
     * After deleting ArrayInArray[0], expects a fixed sequence: one DELETE node, then six SET
     * nodes passed the old paths ArrayInArray[1][0..2] and [2][0..2] as names but holding values
     * read from rec at the new positions [0][0..2] and [1][0..2]. Example: the name
     * ArrayInArray[1][0] goes with "G1", which rec now holds at [0][0].
     */
    public static void verifyArrayInArrayThroughIterL4(ChangeDataRecord cdr, Document rec, long opTime, String fieldname){
        Iterator<KeyValue<FieldPath, ChangeNode>> cdrItr = cdr.iterator();
        Value ndPutVal = null;
        KeyValue<FieldPath, ChangeNode> tmpPair=cdrItr.next();
        ChangeNode cn = tmpPair.getValue();
        String fname = tmpPair.getKey().asPathString();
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


    /**
     * Delete of ArrayInArray[1][1] from [91,92,93]: the entry at [1][1] must be a DELETE, the
     * entry at [1][2] must hold rec's [1][1] (93, the element that moved down), and every other
     * entry must match rec at its own path.
     */
    public static void verifyArrayInArrayThroughIterL5(ChangeDataRecord cdr, Document rec, long opTime, String fieldname){
        Iterator<KeyValue<FieldPath, ChangeNode>> cdrItr = cdr.iterator();
        Value ndPutVal = null;
        KeyValue<FieldPath, ChangeNode> tmpPair = null;
        while(cdrItr.hasNext()){
            tmpPair = cdrItr.next();
            ChangeNode cn = tmpPair.getValue();
            String fname = tmpPair.getKey().asPathString();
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


    /**
     * For the delete of ArrayInArray[1][5] on the two-element inner array [91,93], the DELETE is
     * expected at ArrayInArray[1][2], the first index past the end, not at [1][5]. All other
     * entries match rec at their own path.
     */
    public static void verifyArrayInArrayThroughIterL6(ChangeDataRecord cdr, Document rec, long opTime, String fieldname){
        Iterator<KeyValue<FieldPath, ChangeNode>> cdrItr = cdr.iterator();
        Value ndPutVal = null;
        KeyValue<FieldPath, ChangeNode> tmpPair = null;
        while(cdrItr.hasNext()){
            tmpPair = cdrItr.next();
            ChangeNode cn = tmpPair.getValue();
            String fname = tmpPair.getKey().asPathString();
            if (fname.equals("ArrayInArray[1][2]")){
                TestCDPSUtil.assertNodeEquals(cn, TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, ChangeEvent.NODE, ChangeOp.DELETE, 0L,  fname, null);
            }else {
                ndPutVal=rec.getValue(fname);
                TestCDPSUtil.assertNodeEquals(cn, TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, ChangeEvent.NODE, ChangeOp.SET, 0L, fname, ndPutVal);
            }
        }
    }


    /**
     * SimpleArray had three slots before the delete of [1]: the entry at [1] must be a DELETE, and
     * the entry at [2] must carry rec's new [1], "fall".
     */
    public static void verifyArrayInArrayThroughIterM1(ChangeDataRecord cdr, Document rec, long opTime, String fieldname){
        Iterator<KeyValue<FieldPath, ChangeNode>> cdrItr = cdr.iterator();
        Value ndPutVal = null;
        KeyValue<FieldPath, ChangeNode> tmpPair = null;
        while(cdrItr.hasNext()){
            tmpPair = cdrItr.next();
            ChangeNode cn = tmpPair.getValue();
            String fname = tmpPair.getKey().asPathString();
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

    /**
     * Delete of [0] from ["spring","summer"]: the entry at [0] must be a DELETE, and the entry at
     * [1] must carry rec's new [0], "summer".
     */
    public static void verifyArrayInArrayThroughIterM3(ChangeDataRecord cdr, Document rec, long opTime, String fieldname){
        Iterator<KeyValue<FieldPath, ChangeNode>> cdrItr = cdr.iterator();
        Value ndPutVal = null;
        KeyValue<FieldPath, ChangeNode> tmpPair = null;
        while(cdrItr.hasNext()){
            tmpPair = cdrItr.next();
            ChangeNode cn = tmpPair.getValue();
            String fname = tmpPair.getKey().asPathString();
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


    /**
     * Delete of [0] from ["circle","square","rectangle"]: [0] must be a DELETE, [1] must carry
     * "square" (rec's [0]) and [2] must carry "rectangle" (rec's [1]).
     */
    public static void verifyArrayInArrayThroughIterN4(ChangeDataRecord cdr, Document rec, long opTime, String fieldname){
        Iterator<KeyValue<FieldPath, ChangeNode>> cdrItr = cdr.iterator();
        Value ndPutVal = null;
        KeyValue<FieldPath, ChangeNode> tmpPair = null;
        while(cdrItr.hasNext()){
            tmpPair = cdrItr.next();
            ChangeNode cn = tmpPair.getValue();
            String fname = tmpPair.getKey().asPathString();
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


    /**
     * Delete of [2] on the two-element ["square","rectangle"]: the DELETE is expected at [2], and
     * the two remaining entries match rec unchanged.
     */
    public static void verifyArrayInArrayThroughIterN5(ChangeDataRecord cdr, Document rec, long opTime, String fieldname){
        Iterator<KeyValue<FieldPath, ChangeNode>> cdrItr = cdr.iterator();
        Value ndPutVal = null;
        KeyValue<FieldPath, ChangeNode> tmpPair = null;
        while(cdrItr.hasNext()){
            tmpPair = cdrItr.next();
            ChangeNode cn = tmpPair.getValue();
            String fname = tmpPair.getKey().asPathString();
            if (fname.equals("mapE.NewArray[2]")){
                TestCDPSUtil.assertNodeEquals(cn, TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, ChangeEvent.NODE, ChangeOp.DELETE, 0L,  fname, null);
            }else {
                ndPutVal=rec.getValue(fname);
                TestCDPSUtil.assertNodeEquals(cn, TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, ChangeEvent.NODE, ChangeOp.SET, 0L, fname, ndPutVal);
            }
        }
    }


    /**
     * Expects the first iterator entry to be a SET node keyed by the map path whose value is rec
     * itself, the two-field sub-document returned by replaceMap or insertMap.
     */
    public static void verifyCFMapThroughIter(ChangeDataRecord cdr, Document rec, long opTime, String fieldname){
        Iterator<KeyValue<FieldPath, ChangeNode>> cdrItr = cdr.iterator();
        TestCDPSUtil.assertNodeEquals(cdrItr.next().getValue(), TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime,  fieldname, (Value)rec);
    }

    /**
     * Expects the first iterator entry to be a SET node keyed by the leaf path, holding the string
     * read from rec at that path.
     */
    public static void verifySimpleFieldThroughIter(ChangeDataRecord cdr, Document rec, long opTime, String fieldname){
        Iterator<KeyValue<FieldPath, ChangeNode>> cdrItr = cdr.iterator();
        Value ndVal = rec.getValue(fieldname);
        TestCDPSUtil.assertNodeEquals(cdrItr.next().getValue(), TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime,  fieldname, ndVal);
    }

    /**
     * Expects a root START_MAP with MERGE, one START_MAP per path segment (MERGE for parents, SET
     * for the written map itself), the two written leaves, the matching END_MAPs and a root
     * END_MAP with MERGE. Example for "mapA.mapAX" with ReplaceMap: START mapA MERGE, START mapAX
     * SET, fRep1, fRep2, END mapAX SET, END mapA MERGE, END root.
     */
    public static void verifyCFMapThroughReader(ChangeDataRecord cdr, Document rec, long opTime, String[] fieldnames, PutMethod pMethod) throws IOException {
        ChangeDataReader reader = cdr.getReader();
        Value ndVal = null;

        ChangeNode cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_MAP, ChangeOp.MERGE, opTime, null, null);
        int levelcount=fieldnames.length;
        // The caller splits a non-null path, so this always holds and fieldnames[levelcount - 1]
        // is a valid index.
        Assert.assertEquals(true, levelcount >=1);
        for (int idx=0; idx < levelcount; idx ++){
            String fieldname= fieldnames[idx];
            cd = TestCDPSUtil.moveToNextNodeReader(reader);
            // Only the innermost segment is the map actually written, so only it carries SET;
            // parents are merged into.
            ChangeOp tmpOp = (idx== levelcount-1) ?ChangeOp.SET : ChangeOp.MERGE;
            TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_MAP, tmpOp, opTime, fieldname, null);
        }

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        // pMethod decides whether the leaves are fIns1/fIns2 or fRep1/fRep2; rec is the
        // sub-document, so the short names are its top-level paths.
        String fname=getPutMethodFieldName1(pMethod);
        ndVal = rec.getValue(fname);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, fname, ndVal);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        fname=getPutMethodFieldName2(pMethod);
        ndVal = rec.getValue(fname);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, fname, ndVal);

        // Closes innermost first, with the same SET-versus-MERGE rule as the opening loop.
        for (int idx=levelcount-1; idx>=0;  idx --){
            String fieldname=fieldnames[idx];
            cd = TestCDPSUtil.moveToNextNodeReader(reader);
            ChangeOp tmpOp = (idx== levelcount-1) ?ChangeOp.SET : ChangeOp.MERGE;
            TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_MAP, tmpOp, opTime, fieldname, null);
        }

        // A field-level write closes the root with MERGE.
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_MAP, ChangeOp.MERGE, opTime, null, null);
    }

    /**
     * Walk for replaceArray and insertArray records. Example for "mapB.mapC.arrayAX": root, mapB
     * and mapC as MERGE, START_ARRAY arrayAX as SET, three SET nodes, END_ARRAY arrayAX, END mapC,
     * END mapB, END root. The element nodes are passed the array's own name, not null or "".
     */
    public static void verifySimpleArrayThroughReader(ChangeDataRecord cdr, Document rec, long opTime, String putname, PutMethod pMethod)
            throws IOException {
        String[] fieldnames = putname.split("\\.");
        ChangeDataReader reader = cdr.getReader();
        ChangeNode cd = null;
        Value ndVal = null;
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_MAP,
                ChangeOp.MERGE, opTime, null, null);
        String fieldname = null;
        int levelcount = fieldnames.length;
        Assert.assertEquals(true, levelcount >= 1);
        int idx = 0;
        String fname;
        // Opens only the parents; the last segment is the array itself and is handled after the
        // loop.
        for (idx = 0; idx < levelcount - 1; idx++) {
            fieldname = fieldnames[idx];
            cd = TestCDPSUtil.moveToNextNodeReader(reader);
            TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_MAP,
                    ChangeOp.MERGE, opTime, fieldname, null);
        }
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        fname = fieldnames[levelcount - 1];
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_ARRAY,
                ChangeOp.SET, opTime, fname, null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        // Elements are read from rec by appending an index to the full path, e.g.
        // "mapE.arrayAX[0]".
        ndVal = rec.getValue(putname + "[0]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET,
                opTime, fname, ndVal);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue(putname + "[1]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET,
                opTime, fname, ndVal);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue(putname + "[2]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET,
                opTime, fname, ndVal);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_ARRAY,
                ChangeOp.SET, opTime, fname, null);
        // Closes the parents innermost first, as MERGE maps.
        for (idx = levelcount - 2; idx >= 0; idx--) {
            fieldname = fieldnames[idx];
            cd = TestCDPSUtil.moveToNextNodeReader(reader);
            TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_MAP, ChangeOp.MERGE,
                    opTime, fieldname, null);
        }
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_MAP, ChangeOp.MERGE,
                opTime, null, null);
    }

    /**
     * After ArrayInArray[0] is set to a scalar, the record holds the whole outer array as a MERGE:
     * the new scalar at opTime, then inner arrays [1] and [2], whose starts and ends must be older
     * than opTime while their elements are checked against opTime exactly.
     */
    public static void verifyArrayInArrayFieldL1ThroughReader(ChangeDataRecord cdr, Document rec, long opTime, String putname, PutMethod pMethod)
            throws IOException {
        ChangeDataReader reader = cdr.getReader();
        ChangeNode cd = null;
        Value ndVal = null;
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_MAP,
                ChangeOp.MERGE, opTime, null, null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_ARRAY,
                ChangeOp.MERGE, opTime, "ArrayInArray", null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        // rec.getValue(putname) is "teacher1", the scalar now at index 0.
        ndVal = rec.getValue(putname);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET,
                opTime, null, ndVal);
        // The untouched inner arrays open with a time older than the record, checked with
        // LessThanGivenValue.
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessThanGivenValue, ChangeEvent.START_ARRAY,
                ChangeOp.MERGE, opTime, null, null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("ArrayInArray[1][0]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET,
                opTime, null, ndVal);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("ArrayInArray[1][1]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET,
                opTime, null, ndVal);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessThanGivenValue, ChangeEvent.END_ARRAY,
                ChangeOp.MERGE, opTime, null, null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessThanGivenValue, ChangeEvent.START_ARRAY,
                ChangeOp.MERGE, opTime, null, null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("ArrayInArray[2][0]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET,
                opTime, null, ndVal);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("ArrayInArray[2][1]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET,
                opTime, null, ndVal);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("ArrayInArray[2][2]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET,
                opTime, null, ndVal);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessThanGivenValue, ChangeEvent.END_ARRAY,
                ChangeOp.MERGE, opTime, null, null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_ARRAY, ChangeOp.MERGE,
                opTime, "ArrayInArray", null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_MAP, ChangeOp.MERGE,
                opTime, null, null);
    }

    /**
     * After [1][1] is set to "K": element [0] ("teacher1") and [1][0] ("G1") must be older, inner
     * array [1]'s start and end and [1][1] must be at opTime, and inner array [2]'s start and end
     * must be older while its elements are at opTime.
     */
    public static void verifyArrayInArrayFieldL2ThroughReader(ChangeDataRecord cdr, Document rec, long opTime, String putname, PutMethod pMethod)
            throws IOException {
        ChangeDataReader reader = cdr.getReader();
        ChangeNode cd = null;
        Value ndVal = null;
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_MAP,
                ChangeOp.MERGE, opTime, null, null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_ARRAY,
                ChangeOp.MERGE, opTime, "ArrayInArray", null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        // [0] now holds the scalar written by the previous record, so it must be older than this
        // one.
        ndVal = rec.getValue("ArrayInArray[0]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessThanGivenValue, ChangeEvent.NODE,
                ChangeOp.SET, opTime, null, ndVal);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_ARRAY,
                ChangeOp.MERGE, opTime, null, null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("ArrayInArray[1][0]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessThanGivenValue, ChangeEvent.NODE,
                ChangeOp.SET, opTime, null, ndVal);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("ArrayInArray[1][1]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE,
                ChangeOp.SET, opTime, null, ndVal);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_ARRAY,
                ChangeOp.MERGE, opTime, null, null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessThanGivenValue, ChangeEvent.START_ARRAY,
                ChangeOp.MERGE, opTime, null, null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("ArrayInArray[2][0]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE,
                ChangeOp.SET, opTime, null, ndVal);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("ArrayInArray[2][1]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE,
                ChangeOp.SET, opTime, null, ndVal);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("ArrayInArray[2][2]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE,
                ChangeOp.SET, opTime, null, ndVal);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessThanGivenValue, ChangeEvent.END_ARRAY,
                ChangeOp.MERGE, opTime, null, null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_ARRAY, ChangeOp.MERGE,
                opTime, "ArrayInArray", null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_MAP, ChangeOp.MERGE,
                opTime, null, null);
    }

    /**
     * After "G3" is written at [1][3] and lands at [1][2]: [0], [1][0] and [1][1] must be older,
     * while [1][2] and inner array [1]'s start and end must be at opTime; inner array [2] follows
     * the same pattern as in L2.
     */
    public static void verifyArrayInArrayFieldL3ThroughReader(ChangeDataRecord cdr, Document rec, long opTime, String putname, PutMethod pMethod)
            throws IOException {
        ChangeDataReader reader = cdr.getReader();
        ChangeNode cd = null;
        Value ndVal = null;
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_MAP,
                ChangeOp.MERGE, opTime, null, null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_ARRAY,
                ChangeOp.MERGE, opTime, "ArrayInArray", null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("ArrayInArray[0]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessThanGivenValue, ChangeEvent.NODE,
                ChangeOp.SET, opTime, null, ndVal);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_ARRAY,
                ChangeOp.MERGE, opTime, null, null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("ArrayInArray[1][0]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessThanGivenValue, ChangeEvent.NODE,
                ChangeOp.SET, opTime, null, ndVal);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("ArrayInArray[1][1]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessThanGivenValue, ChangeEvent.NODE,
                ChangeOp.SET, opTime, null, ndVal);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        // The expectation reads [1][2] from rec because replaceArrayItem put "G3" at the corrected
        // index, not at [1][3].
        ndVal = rec.getValue("ArrayInArray[1][2]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE,
                ChangeOp.SET, opTime, null, ndVal);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_ARRAY,
                ChangeOp.MERGE, opTime, null, null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessThanGivenValue, ChangeEvent.START_ARRAY,
                ChangeOp.MERGE, opTime, null, null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("ArrayInArray[2][0]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE,
                ChangeOp.SET, opTime, null, ndVal);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("ArrayInArray[2][1]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE,
                ChangeOp.SET, opTime, null, ndVal);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("ArrayInArray[2][2]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE,
                ChangeOp.SET, opTime, null, ndVal);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessThanGivenValue, ChangeEvent.END_ARRAY,
                ChangeOp.MERGE, opTime, null, null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_ARRAY, ChangeOp.MERGE,
                opTime, "ArrayInArray", null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_MAP, ChangeOp.MERGE,
                opTime, null, null);
    }

    /**
     * After [0] is deleted, the outer array's start must be older, one DELETE node must be later
     * than opTime, and two inner arrays follow with values from the shifted rec: ["G1","K","G3"]
     * and [91,92,93]. In the first, [0][0] and [0][1] must be older and [0][2] at opTime; the
     * second's start and end must be older and its elements at opTime.
     */
    public static void verifyArrayInArrayFieldL4ThroughReader(
            ChangeDataRecord cdr, Document rec, long opTime,
            String putname, PutMethod pMethod) throws IOException
    {
        ChangeDataReader reader = cdr.getReader();
        ChangeNode cd;
        Value ndVal = null;
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(
                cd,
                TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue,
                ChangeEvent.START_MAP,
                ChangeOp.MERGE,
                opTime,
                null,
                null);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(
                cd,
                TestCDPSUtil.OpTimeVerifyMethod.LessThanGivenValue,
                ChangeEvent.START_ARRAY,
                ChangeOp.MERGE,
                opTime,
                "ArrayInArray",
                null);

        // The DELETE for the removed element comes first inside the outer array, before the
        // surviving inner arrays, and carries no name or value.
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(
                cd,
                TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue,
                ChangeEvent.NODE,
                ChangeOp.DELETE,
                opTime,
                null,
                null);
        // first inner array
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(
                cd,
                TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue,
                ChangeEvent.START_ARRAY,
                ChangeOp.MERGE,
                opTime,
                null,
                null);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        // Values come from the shifted document, so [0][0] here is "G1", formerly at [1][0].
        ndVal = rec.getValue("ArrayInArray[0][0]");
        TestCDPSUtil.assertNodeEquals(cd,
                TestCDPSUtil.OpTimeVerifyMethod.LessThanGivenValue,
                ChangeEvent.NODE,
                ChangeOp.SET,
                opTime,
                null,
                ndVal);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("ArrayInArray[0][1]");
        TestCDPSUtil.assertNodeEquals(cd,
                TestCDPSUtil.OpTimeVerifyMethod.LessThanGivenValue,
                ChangeEvent.NODE,
                ChangeOp.SET,
                opTime,
                null,
                ndVal);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("ArrayInArray[0][2]");
        TestCDPSUtil.assertNodeEquals(cd,
                TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue,
                ChangeEvent.NODE,
                ChangeOp.SET,
                opTime,
                null,
                ndVal);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(
                cd,
                TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue,
                ChangeEvent.END_ARRAY,
                ChangeOp.MERGE,
                opTime,
                null,
                null);

        // second inner array
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(
                cd,
                TestCDPSUtil.OpTimeVerifyMethod.LessThanGivenValue,
                ChangeEvent.START_ARRAY,
                ChangeOp.MERGE,
                opTime,
                null,
                null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("ArrayInArray[1][0]");
        TestCDPSUtil.assertNodeEquals(cd,
                TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue,
                ChangeEvent.NODE,
                ChangeOp.SET,
                opTime,
                null,
                ndVal);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("ArrayInArray[1][1]");
        TestCDPSUtil.assertNodeEquals(cd,
                TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue,
                ChangeEvent.NODE,
                ChangeOp.SET,
                opTime,
                null,
                ndVal);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("ArrayInArray[1][2]");
        TestCDPSUtil.assertNodeEquals(cd,
                TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue,
                ChangeEvent.NODE,
                ChangeOp.SET,
                opTime,
                null,
                ndVal);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(
                cd,
                TestCDPSUtil.OpTimeVerifyMethod.LessThanGivenValue,
                ChangeEvent.END_ARRAY,
                ChangeOp.MERGE,
                opTime,
                null,
                null);

        // end outer array
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        // The named outer END_ARRAY must be older here, while its start was checked the same way
        // at the top.
        TestCDPSUtil.assertNodeEquals(
                cd,
                TestCDPSUtil.OpTimeVerifyMethod.LessThanGivenValue,
                ChangeEvent.END_ARRAY,
                ChangeOp.MERGE,
                opTime,
                "ArrayInArray",
                null);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(
                cd,
                TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue,
                ChangeEvent.END_MAP,
                ChangeOp.MERGE,
                opTime,
                null,
                null);

    } /* verifyArrayInArrayFieldL4ThroughReader */


    /**
     * Every node must be at or before opTime except the DELETE, which must be later. Inside the
     * second inner array the DELETE sits between [1][0] and the remaining element, that is between
     * 91 and 93.
     */
    public static void verifyArrayInArrayFieldL5ThroughReader(
            ChangeDataRecord cdr, Document rec, long opTime,
            String putname, PutMethod pMethod) throws IOException
    {
        ChangeDataReader reader = cdr.getReader();
        ChangeNode cd;
        Value ndVal = null;
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(
                cd,
                TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue,
                ChangeEvent.START_MAP,
                ChangeOp.MERGE,
                opTime,
                null,
                null);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(
                cd,
                TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue,
                ChangeEvent.START_ARRAY,
                ChangeOp.MERGE,
                opTime,
                "ArrayInArray",
                null);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(
                cd,
                TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue,
                ChangeEvent.START_ARRAY,
                ChangeOp.MERGE,
                opTime,
                null,
                null);
        // first inner array
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("ArrayInArray[0][0]");
        TestCDPSUtil.assertNodeEquals(cd,
                TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue,
                ChangeEvent.NODE,
                ChangeOp.SET,
                opTime,
                null,
                ndVal);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("ArrayInArray[0][1]");
        TestCDPSUtil.assertNodeEquals(cd,
                TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue,
                ChangeEvent.NODE,
                ChangeOp.SET,
                opTime,
                null,
                ndVal);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("ArrayInArray[0][2]");
        TestCDPSUtil.assertNodeEquals(cd,
                TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue,
                ChangeEvent.NODE,
                ChangeOp.SET,
                opTime,
                null,
                ndVal);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(
                cd,
                TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue,
                ChangeEvent.END_ARRAY,
                ChangeOp.MERGE,
                opTime,
                null,
                null);

        // second inner array
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(
                cd,
                TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue,
                ChangeEvent.START_ARRAY,
                ChangeOp.MERGE,
                opTime,
                null,
                null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("ArrayInArray[1][0]");
        TestCDPSUtil.assertNodeEquals(cd,
                TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue,
                ChangeEvent.NODE,
                ChangeOp.SET,
                opTime,
                null,
                ndVal);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        // The DELETE for the removed 92 appears in place, between the surviving elements.
        TestCDPSUtil.assertNodeEquals(cd,
                TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue,
                ChangeEvent.NODE,
                ChangeOp.DELETE,
                opTime,
                null,
                null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        // rec's [1][1] is now 93, the element that followed the deleted one.
        ndVal = rec.getValue("ArrayInArray[1][1]");
        TestCDPSUtil.assertNodeEquals(cd,
                TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue,
                ChangeEvent.NODE,
                ChangeOp.SET,
                opTime,
                null,
                ndVal);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(
                cd,
                TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue,
                ChangeEvent.END_ARRAY,
                ChangeOp.MERGE,
                opTime,
                null,
                null);


        // end outer array
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(
                cd,
                TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue,
                ChangeEvent.END_ARRAY,
                ChangeOp.MERGE,
                opTime,
                "ArrayInArray",
                null);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(
                cd,
                TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue,
                ChangeEvent.END_MAP,
                ChangeOp.MERGE,
                opTime,
                null,
                null);
    } /* verifyArrayInArrayFieldL5ThroughReader */

    /**
     * Like L5, but the DELETE comes after both remaining elements, 91 and 93, because the deleted
     * index [1][5] lies past the end of the inner array.
     */
    public static void verifyArrayInArrayFieldL6ThroughReader(
            ChangeDataRecord cdr, Document rec, long opTime,
            String putname, PutMethod pMethod) throws IOException
    {
        ChangeDataReader reader = cdr.getReader();
        ChangeNode cd;
        Value ndVal = null;
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(
                cd,
                TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue,
                ChangeEvent.START_MAP,
                ChangeOp.MERGE,
                opTime,
                null,
                null);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(
                cd,
                TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue,
                ChangeEvent.START_ARRAY,
                ChangeOp.MERGE,
                opTime,
                "ArrayInArray",
                null);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(
                cd,
                TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue,
                ChangeEvent.START_ARRAY,
                ChangeOp.MERGE,
                opTime,
                null,
                null);
        // first inner array
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("ArrayInArray[0][0]");
        TestCDPSUtil.assertNodeEquals(cd,
                TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue,
                ChangeEvent.NODE,
                ChangeOp.SET,
                opTime,
                null,
                ndVal);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("ArrayInArray[0][1]");
        TestCDPSUtil.assertNodeEquals(cd,
                TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue,
                ChangeEvent.NODE,
                ChangeOp.SET,
                opTime,
                null,
                ndVal);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("ArrayInArray[0][2]");
        TestCDPSUtil.assertNodeEquals(cd,
                TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue,
                ChangeEvent.NODE,
                ChangeOp.SET,
                opTime,
                null,
                ndVal);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(
                cd,
                TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue,
                ChangeEvent.END_ARRAY,
                ChangeOp.MERGE,
                opTime,
                null,
                null);

        // second inner array
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(
                cd,
                TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue,
                ChangeEvent.START_ARRAY,
                ChangeOp.MERGE,
                opTime,
                null,
                null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("ArrayInArray[1][0]");
        TestCDPSUtil.assertNodeEquals(cd,
                TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue,
                ChangeEvent.NODE,
                ChangeOp.SET,
                opTime,
                null,
                ndVal);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("ArrayInArray[1][1]");
        TestCDPSUtil.assertNodeEquals(cd,
                TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue,
                ChangeEvent.NODE,
                ChangeOp.SET,
                opTime,
                null,
                ndVal);

        // The DELETE for the out-of-range index closes the inner array's contents, just before its
        // END_ARRAY.
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd,
                TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue,
                ChangeEvent.NODE,
                ChangeOp.DELETE,
                opTime,
                null,
                null);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(
                cd,
                TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue,
                ChangeEvent.END_ARRAY,
                ChangeOp.MERGE,
                opTime,
                null,
                null);


        // end outer array
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(
                cd,
                TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue,
                ChangeEvent.END_ARRAY,
                ChangeOp.MERGE,
                opTime,
                "ArrayInArray",
                null);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(
                cd,
                TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue,
                ChangeEvent.END_MAP,
                ChangeOp.MERGE,
                opTime,
                null,
                null);
    }

    /**
     * The replaced inner array [1] opens and closes with SET instead of MERGE and holds
     * replacedItem1..3 from rec; the outer array and inner array [0] stay MERGE, and every node
     * must be at or before opTime.
     */
    public static void verifyArrayInArrayFieldL7ThroughReader(
            ChangeDataRecord cdr, Document rec, long opTime,
            String putname, PutMethod pMethod) throws IOException
    {
        ChangeDataReader reader = cdr.getReader();
        ChangeNode cd;
        Value ndVal = null;
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(
                cd,
                TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue,
                ChangeEvent.START_MAP,
                ChangeOp.MERGE,
                opTime,
                null,
                null);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(
                cd,
                TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue,
                ChangeEvent.START_ARRAY,
                ChangeOp.MERGE,
                opTime,
                "ArrayInArray",
                null);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(
                cd,
                TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue,
                ChangeEvent.START_ARRAY,
                ChangeOp.MERGE,
                opTime,
                null,
                null);
        // first inner array
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("ArrayInArray[0][0]");
        TestCDPSUtil.assertNodeEquals(cd,
                TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue,
                ChangeEvent.NODE,
                ChangeOp.SET,
                opTime,
                null,
                ndVal);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("ArrayInArray[0][1]");
        TestCDPSUtil.assertNodeEquals(cd,
                TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue,
                ChangeEvent.NODE,
                ChangeOp.SET,
                opTime,
                null,
                ndVal);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("ArrayInArray[0][2]");
        TestCDPSUtil.assertNodeEquals(cd,
                TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue,
                ChangeEvent.NODE,
                ChangeOp.SET,
                opTime,
                null,
                ndVal);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(
                cd,
                TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue,
                ChangeEvent.END_ARRAY,
                ChangeOp.MERGE,
                opTime,
                null,
                null);

        // second inner array
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        // SET here marks the inner array written whole by replaceArrayInArray; the other
        // containers stay MERGE.
        TestCDPSUtil.assertNodeEquals(
                cd,
                TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue,
                ChangeEvent.START_ARRAY,
                ChangeOp.SET,
                opTime,
                null,
                null);
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("ArrayInArray[1][0]");
        TestCDPSUtil.assertNodeEquals(cd,
                TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue,
                ChangeEvent.NODE,
                ChangeOp.SET,
                opTime,
                null,
                ndVal);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("ArrayInArray[1][1]");
        TestCDPSUtil.assertNodeEquals(cd,
                TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue,
                ChangeEvent.NODE,
                ChangeOp.SET,
                opTime,
                null,
                ndVal);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("ArrayInArray[1][2]");
        TestCDPSUtil.assertNodeEquals(cd,
                TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue,
                ChangeEvent.NODE,
                ChangeOp.SET,
                opTime,
                null,
                ndVal);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd,
                TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue,
                ChangeEvent.END_ARRAY,
                ChangeOp.SET,
                opTime,
                null,
                null);


        // end outer array
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(
                cd,
                TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue,
                ChangeEvent.END_ARRAY,
                ChangeOp.MERGE,
                opTime,
                "ArrayInArray",
                null);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(
                cd,
                TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue,
                ChangeEvent.END_MAP,
                ChangeOp.MERGE,
                opTime,
                null,
                null);
    } /* verifyArrayInArrayFieldL7ThroughReader */

  /**
   * mapB, mapC and SimpleArray all open as MERGE. The nodes are "spring", then the DELETE (later
   * than opTime), then "fall", now at index 1. Everything except the DELETE must be at or before
   * opTime.
   */
  public static void verifyArrayInArrayFieldM1ThroughReader (ChangeDataRecord cdr, Document rec, long opTime, String putname, PutMethod pMethod) throws IOException{
    ChangeDataReader reader = cdr.getReader();
    Value ndVal = null;
    ChangeNode cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil. OpTimeVerifyMethod.LessEqualGivenValue,ChangeEvent.START_MAP, ChangeOp.MERGE, opTime, null, null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue,ChangeEvent.START_MAP, ChangeOp.MERGE, opTime, "mapB", null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil. OpTimeVerifyMethod.LessEqualGivenValue,ChangeEvent.START_MAP, ChangeOp.MERGE, opTime, "mapC", null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil. OpTimeVerifyMethod.LessEqualGivenValue,ChangeEvent.START_ARRAY, ChangeOp.MERGE, opTime, "SimpleArray", null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    ndVal = rec.getValue("mapB.mapC.SimpleArray[0]");
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil. OpTimeVerifyMethod.LessEqualGivenValue,ChangeEvent.NODE, ChangeOp.SET, opTime, null, ndVal);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    // The DELETE sits where the removed element was, between the surviving neighbours.
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue,ChangeEvent.NODE, ChangeOp.DELETE, opTime, null, null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    ndVal = rec.getValue("mapB.mapC.SimpleArray[1]");
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil. OpTimeVerifyMethod.LessEqualGivenValue,ChangeEvent.NODE, ChangeOp.SET, opTime, null, ndVal);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil. OpTimeVerifyMethod.LessEqualGivenValue,ChangeEvent.END_ARRAY, ChangeOp.MERGE, opTime, "SimpleArray", null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil. OpTimeVerifyMethod.LessEqualGivenValue,ChangeEvent.END_MAP, ChangeOp.MERGE, opTime, "mapC", null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil. OpTimeVerifyMethod.LessEqualGivenValue,ChangeEvent.END_MAP, ChangeOp.MERGE, opTime, "mapB", null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue,ChangeEvent.END_MAP, ChangeOp.MERGE, opTime, null, null);
  }
  /**
   * After [1] is set to "summer": [0] "spring" must be at or before opTime, and [1] "summer" at or
   * after it.
   */
  public static void verifyArrayInArrayFieldM2ThroughReader (ChangeDataRecord cdr, Document rec, long opTime, String putname, PutMethod pMethod) throws IOException{
    ChangeDataReader reader = cdr.getReader();
    Value ndVal = null;
    ChangeNode cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil. OpTimeVerifyMethod.LessEqualGivenValue,ChangeEvent.START_MAP, ChangeOp.MERGE, opTime, null, null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil. OpTimeVerifyMethod.LessEqualGivenValue,ChangeEvent.START_MAP, ChangeOp.MERGE, opTime, "mapB", null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil. OpTimeVerifyMethod.LessEqualGivenValue,ChangeEvent.START_MAP, ChangeOp.MERGE, opTime, "mapC", null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil. OpTimeVerifyMethod.LessEqualGivenValue,ChangeEvent.START_ARRAY, ChangeOp.MERGE, opTime, "SimpleArray", null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    ndVal = rec.getValue("mapB.mapC.SimpleArray[0]");
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil. OpTimeVerifyMethod.LessEqualGivenValue,ChangeEvent.NODE, ChangeOp.SET, opTime, null, ndVal);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    ndVal = rec.getValue("mapB.mapC.SimpleArray[1]");
    // LargerEqualGivenValue marks the element this record wrote; the untouched element stays
    // LessEqualGivenValue.
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil. OpTimeVerifyMethod.LargerEqualGivenValue,ChangeEvent.NODE, ChangeOp.SET, opTime, null, ndVal);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil. OpTimeVerifyMethod.LessEqualGivenValue,ChangeEvent.END_ARRAY, ChangeOp.MERGE, opTime, "SimpleArray", null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil. OpTimeVerifyMethod.LessEqualGivenValue,ChangeEvent.END_MAP, ChangeOp.MERGE, opTime, "mapC", null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil. OpTimeVerifyMethod.LessEqualGivenValue,ChangeEvent.END_MAP, ChangeOp.MERGE, opTime, "mapB", null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue,ChangeEvent.END_MAP, ChangeOp.MERGE, opTime, null, null);
  }
  /**
   * After [0] is deleted from ["spring","summer"], the DELETE comes first and then "summer", now
   * at index 0.
   */
  public static void verifyArrayInArrayFieldM3ThroughReader (ChangeDataRecord cdr, Document rec, long opTime, String putname, PutMethod pMethod) throws IOException{
    ChangeDataReader reader = cdr.getReader();
    Value ndVal = null;
    ChangeNode cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil. OpTimeVerifyMethod.LessEqualGivenValue,ChangeEvent.START_MAP, ChangeOp.MERGE, opTime, null, null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil. OpTimeVerifyMethod.LessEqualGivenValue,ChangeEvent.START_MAP, ChangeOp.MERGE, opTime, "mapB", null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil. OpTimeVerifyMethod.LessEqualGivenValue,ChangeEvent.START_MAP, ChangeOp.MERGE, opTime, "mapC", null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil. OpTimeVerifyMethod.LessEqualGivenValue,ChangeEvent.START_ARRAY, ChangeOp.MERGE, opTime, "SimpleArray", null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil. OpTimeVerifyMethod.LargerThanGivenValue,ChangeEvent.NODE, ChangeOp.DELETE, opTime, null, null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    ndVal = rec.getValue("mapB.mapC.SimpleArray[0]");
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil. OpTimeVerifyMethod.LessEqualGivenValue,ChangeEvent.NODE, ChangeOp.SET, opTime, null, ndVal);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil. OpTimeVerifyMethod.LessEqualGivenValue,ChangeEvent.END_ARRAY, ChangeOp.MERGE, opTime, "SimpleArray", null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil. OpTimeVerifyMethod.LessEqualGivenValue,ChangeEvent.END_MAP, ChangeOp.MERGE, opTime, "mapC", null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil. OpTimeVerifyMethod.LessEqualGivenValue,ChangeEvent.END_MAP, ChangeOp.MERGE, opTime, "mapB", null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue,ChangeEvent.END_MAP, ChangeOp.MERGE, opTime, null, null);
  }
  /**
   * After "winter" lands at [1]: "summer" must be at or before opTime, and "winter" at or after
   * it.
   */
  public static void verifyArrayInArrayFieldM4ThroughReader (ChangeDataRecord cdr, Document rec, long opTime, String putname, PutMethod pMethod) throws IOException{
    ChangeDataReader reader = cdr.getReader();
    Value ndVal = null;
    ChangeNode cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil. OpTimeVerifyMethod.LessEqualGivenValue,ChangeEvent.START_MAP, ChangeOp.MERGE, opTime, null, null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil. OpTimeVerifyMethod.LessEqualGivenValue,ChangeEvent.START_MAP, ChangeOp.MERGE, opTime, "mapB", null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil. OpTimeVerifyMethod.LessEqualGivenValue,ChangeEvent.START_MAP, ChangeOp.MERGE, opTime, "mapC", null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil. OpTimeVerifyMethod.LessEqualGivenValue,ChangeEvent.START_ARRAY, ChangeOp.MERGE, opTime, "SimpleArray", null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    ndVal = rec.getValue("mapB.mapC.SimpleArray[0]");
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil. OpTimeVerifyMethod.LessEqualGivenValue,ChangeEvent.NODE, ChangeOp.SET, opTime, null, ndVal);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    ndVal = rec.getValue("mapB.mapC.SimpleArray[1]");
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil. OpTimeVerifyMethod.LargerEqualGivenValue,ChangeEvent.NODE, ChangeOp.SET, opTime, null, ndVal);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil. OpTimeVerifyMethod.LessEqualGivenValue,ChangeEvent.END_ARRAY, ChangeOp.MERGE, opTime, "SimpleArray", null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil. OpTimeVerifyMethod.LessEqualGivenValue,ChangeEvent.END_MAP, ChangeOp.MERGE, opTime, "mapC", null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil. OpTimeVerifyMethod.LessEqualGivenValue,ChangeEvent.END_MAP, ChangeOp.MERGE, opTime, "mapB", null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue,ChangeEvent.END_MAP, ChangeOp.MERGE, opTime, null, null);
  }
  /**
   * After "nomoreseason" lands at [2]: the first two elements must be at or before opTime, and the
   * third at or after it.
   */
  public static void verifyArrayInArrayFieldM5ThroughReader (ChangeDataRecord cdr, Document rec, long opTime, String putname, PutMethod pMethod) throws IOException{
    ChangeDataReader reader = cdr.getReader();
    Value ndVal = null;
    ChangeNode cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil. OpTimeVerifyMethod.LessEqualGivenValue,ChangeEvent.START_MAP, ChangeOp.MERGE, opTime, null, null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil. OpTimeVerifyMethod.LessEqualGivenValue,ChangeEvent.START_MAP, ChangeOp.MERGE, opTime, "mapB", null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil. OpTimeVerifyMethod.LessEqualGivenValue,ChangeEvent.START_MAP, ChangeOp.MERGE, opTime, "mapC", null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil. OpTimeVerifyMethod.LessEqualGivenValue,ChangeEvent.START_ARRAY, ChangeOp.MERGE, opTime, "SimpleArray", null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    ndVal = rec.getValue("mapB.mapC.SimpleArray[0]");
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil. OpTimeVerifyMethod.LessEqualGivenValue,ChangeEvent.NODE, ChangeOp.SET, opTime, null, ndVal);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    ndVal = rec.getValue("mapB.mapC.SimpleArray[1]");
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil. OpTimeVerifyMethod.LessEqualGivenValue,ChangeEvent.NODE, ChangeOp.SET, opTime, null, ndVal);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    ndVal = rec.getValue("mapB.mapC.SimpleArray[2]");
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil. OpTimeVerifyMethod.LargerEqualGivenValue,ChangeEvent.NODE, ChangeOp.SET, opTime, null, ndVal);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil. OpTimeVerifyMethod.LessEqualGivenValue,ChangeEvent.END_ARRAY, ChangeOp.MERGE, opTime, "SimpleArray", null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil. OpTimeVerifyMethod.LessEqualGivenValue,ChangeEvent.END_MAP, ChangeOp.MERGE, opTime, "mapC", null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil. OpTimeVerifyMethod.LessEqualGivenValue,ChangeEvent.END_MAP, ChangeOp.MERGE, opTime, "mapB", null);
    cd = TestCDPSUtil.moveToNextNodeReader(reader);
    TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue,ChangeEvent.END_MAP, ChangeOp.MERGE, opTime, null, null);
  }

    /**
     * After [0] is set back to "spring", the first element must be at or after opTime. Unlike
     * M1–M5, the END_MAPs of mapC and mapB must carry opTime exactly.
     */
    public static void verifyArrayInArrayFieldM6ThroughReader(ChangeDataRecord cdr, Document rec, long opTime,
                                    String putname, PutMethod pMethod) throws IOException {
        ChangeDataReader reader = cdr.getReader();

        Value ndVal = null;
        ChangeNode cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue, ChangeEvent.START_MAP, ChangeOp.MERGE, opTime, null, null);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue, ChangeEvent.START_MAP, ChangeOp.MERGE, opTime, "mapB", null);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue, ChangeEvent.START_MAP, ChangeOp.MERGE, opTime, "mapC", null);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue, ChangeEvent.START_ARRAY, ChangeOp.MERGE, opTime, "SimpleArray", null);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("mapB.mapC.SimpleArray[0]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LargerEqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, null, ndVal);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("mapB.mapC.SimpleArray[1]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, null, ndVal);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("mapB.mapC.SimpleArray[2]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, null, ndVal);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue, ChangeEvent.END_ARRAY, ChangeOp.MERGE, opTime, "SimpleArray", null);

        // These two closings are the only exact-time checks in this walk; the rest use
        // at-or-before or at-or-after bounds.
        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_MAP, ChangeOp.MERGE, opTime, "mapC", null);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_MAP, ChangeOp.MERGE, opTime, "mapB", null);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue, ChangeEvent.END_MAP, ChangeOp.MERGE, opTime, null, null);
    }

    /**
     * mapE and NewArray open as MERGE even though neither existed on row8 before; the array holds
     * one node, "circle", which must be at or after opTime.
     */
    public static void verifyArrayInArrayFieldN1ThroughReader(ChangeDataRecord cdr, Document rec, long opTime,
                                                          String putname, PutMethod pMethod) throws IOException {
        ChangeDataReader reader = cdr.getReader();

        Value ndVal = null;
        ChangeNode cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue, ChangeEvent.START_MAP, ChangeOp.MERGE, opTime, null, null);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue, ChangeEvent.START_MAP, ChangeOp.MERGE, opTime, "mapE", null);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue, ChangeEvent.START_ARRAY, ChangeOp.MERGE, opTime, "NewArray", null);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("mapE.NewArray[0]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LargerEqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, null, ndVal);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue, ChangeEvent.END_ARRAY, ChangeOp.MERGE, opTime, "NewArray", null);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue, ChangeEvent.END_MAP, ChangeOp.MERGE, opTime, "mapE", null);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue, ChangeEvent.END_MAP, ChangeOp.MERGE, opTime, null, null);

    }

    /**
     * NewArray is now ["circle","square"]: "circle" must be at or before opTime and "square" at or
     * after it, and mapE's END_MAP must carry opTime exactly.
     */
    public static void verifyArrayInArrayFieldN2ThroughReader(ChangeDataRecord cdr, Document rec, long opTime,
                                                          String putname, PutMethod pMethod) throws IOException {
        ChangeDataReader reader = cdr.getReader();

        Value ndVal = null;
        ChangeNode cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue, ChangeEvent.START_MAP, ChangeOp.MERGE, opTime, null, null);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue, ChangeEvent.START_MAP, ChangeOp.MERGE, opTime, "mapE", null);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue, ChangeEvent.START_ARRAY, ChangeOp.MERGE, opTime, "NewArray", null);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("mapE.NewArray[0]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, null, ndVal);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("mapE.NewArray[1]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LargerEqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, null, ndVal);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue, ChangeEvent.END_ARRAY, ChangeOp.MERGE, opTime, "NewArray", null);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_MAP, ChangeOp.MERGE, opTime, "mapE", null);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue, ChangeEvent.END_MAP, ChangeOp.MERGE, opTime, null, null);

    }

    /**
     * NewArray is now ["circle","square","rectangle"]: the first two must be at or before opTime
     * and "rectangle" at or after it.
     */
    public static void verifyArrayInArrayFieldN3ThroughReader(ChangeDataRecord cdr, Document rec, long opTime,
                                                          String putname, PutMethod pMethod) throws IOException {
        ChangeDataReader reader = cdr.getReader();

        Value ndVal = null;
        ChangeNode cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue, ChangeEvent.START_MAP, ChangeOp.MERGE, opTime, null, null);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue, ChangeEvent.START_MAP, ChangeOp.MERGE, opTime, "mapE", null);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue, ChangeEvent.START_ARRAY, ChangeOp.MERGE, opTime, "NewArray", null);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("mapE.NewArray[0]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, null, ndVal);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("mapE.NewArray[1]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, null, ndVal);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("mapE.NewArray[2]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LargerEqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, null, ndVal);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue, ChangeEvent.END_ARRAY, ChangeOp.MERGE, opTime, "NewArray", null);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_MAP, ChangeOp.MERGE, opTime, "mapE", null);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue, ChangeEvent.END_MAP, ChangeOp.MERGE, opTime, null, null);

    }

    /**
     * After [0] is deleted, the DELETE comes first, later than opTime, and then "square" and
     * "rectangle" at their new indexes 0 and 1.
     */
    public static void verifyArrayInArrayFieldN4ThroughReader(ChangeDataRecord cdr, Document rec, long opTime,
                                                          String putname, PutMethod pMethod) throws IOException {
        ChangeDataReader reader = cdr.getReader();

        Value ndVal = null;
        ChangeNode cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue, ChangeEvent.START_MAP, ChangeOp.MERGE, opTime, null, null);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue, ChangeEvent.START_MAP, ChangeOp.MERGE, opTime, "mapE", null);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue, ChangeEvent.START_ARRAY, ChangeOp.MERGE, opTime, "NewArray", null);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, ChangeEvent.NODE, ChangeOp.DELETE, opTime, null, null);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("mapE.NewArray[0]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, null, ndVal);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("mapE.NewArray[1]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, null, ndVal);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue, ChangeEvent.END_ARRAY, ChangeOp.MERGE, opTime, "NewArray", null);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_MAP, ChangeOp.MERGE, opTime, "mapE", null);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue, ChangeEvent.END_MAP, ChangeOp.MERGE, opTime, null, null);

    }

    /**
     * After [2] is deleted from two elements, "square" and "rectangle" come first, and the DELETE
     * follows them at the end of the array.
     */
    public static void verifyArrayInArrayFieldN5ThroughReader(ChangeDataRecord cdr, Document rec, long opTime,
                                                          String putname, PutMethod pMethod) throws IOException {
        ChangeDataReader reader = cdr.getReader();

        Value ndVal = null;
        ChangeNode cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue, ChangeEvent.START_MAP, ChangeOp.MERGE, opTime, null, null);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue, ChangeEvent.START_MAP, ChangeOp.MERGE, opTime, "mapE", null);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue, ChangeEvent.START_ARRAY, ChangeOp.MERGE, opTime, "NewArray", null);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("mapE.NewArray[0]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, null, ndVal);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        ndVal = rec.getValue("mapE.NewArray[1]");
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, null, ndVal);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, ChangeEvent.NODE, ChangeOp.DELETE, opTime, null, null);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue, ChangeEvent.END_ARRAY, ChangeOp.MERGE, opTime, "NewArray", null);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_MAP, ChangeOp.MERGE, opTime, "mapE", null);

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue, ChangeEvent.END_MAP, ChangeOp.MERGE, opTime, null, null);

    }

    /**
     * Walk for replaceField and insertField records. Example for "mapE.mfield": START_MAP root
     * MERGE, START_MAP mapE MERGE, NODE mfield SET holding "replacedLeafNode" or
     * "insertedLeafNode", END_MAP mapE, END_MAP root; for "mfield" only the root pair surrounds
     * the node.
     */
    public static void verifySimpleFieldThroughReader(ChangeDataRecord cdr, Document rec, long opTime,
                                                      String putname, PutMethod pMethod) throws IOException {
        String[] fieldnames = putname.split("\\.");
        int levelcount = fieldnames.length;
        Assert.assertEquals(true, levelcount >= 1);

        ChangeDataReader reader = cdr.getReader();

        Value ndVal = null;
        ChangeNode cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_MAP, ChangeOp.MERGE, opTime, null, null);

        // one START_MAP per enclosing map of the dotted path
        for (int idx=0; idx < levelcount-1; idx++) {
            String fieldname = fieldnames[idx];
            cd = TestCDPSUtil.moveToNextNodeReader(reader);
            TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_MAP, ChangeOp.MERGE, opTime, fieldname, null);
        }

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        String fname = fieldnames[levelcount-1];
        // rec holds the leaf at the full dotted path, so the whole putname is used for the lookup
        // while the node is passed only its last segment.
        ndVal = rec.getValue(putname);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.SET, opTime, fname, ndVal);

        // matching END_MAPs, innermost first
        for (int idx=levelcount-2; idx >= 0; idx--) {
            String fieldname = fieldnames[idx];
            cd = TestCDPSUtil.moveToNextNodeReader(reader);
            TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_MAP, ChangeOp.MERGE, opTime, fieldname, null);
        }

        cd = TestCDPSUtil.moveToNextNodeReader(reader);
        TestCDPSUtil.assertNodeEquals(cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_MAP, ChangeOp.MERGE, opTime, null, null);
    }

    /**
     * The header of a field-level write is expected with MERGE, not SET. The path is split here
     * for the reader walk and passed whole to the iterator check.
     */
    public static void verifyCFMap(String strRowId, ChangeDataRecord cdr, Document rec, String putfield, PutMethod pMethod) throws IOException {
        TestCDPSUtil.verifyHead(cdr, true, strRowId, TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, 0L, ChangeOp.MERGE);
        System.out.println("field:"+putfield+"rec: "+rec);
        long opTime = cdr.getOpTimestamp();
        String[] fields = putfield.split("\\.");
        verifyCFMapThroughReader(cdr, rec, opTime, fields, pMethod);
        verifyCFMapThroughIter(cdr, rec, opTime, putfield);
    }

    /**
     * Whole-row check for rows row1–row6: header with SET, the table-specific reader order, then
     * the single-entry iterator check.
     */
    public static void verifySimpleMap(String strRowId, ChangeDataRecord cdr, Document rec, boolean isMcf) throws IOException {
        TestCDPSUtil.verifyHead(cdr, true, strRowId, TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, 0L, ChangeOp.SET);
        System.out.println("rec: "+rec);
        final long opTime = cdr.getOpTimestamp();
        if (isMcf) {
            verifySimpleMapThroughReaderMcf(cdr, rec, opTime);
        } else {
            verifySimpleMapThroughReaderScf(cdr, rec, opTime);
        }
        verifySimpleMapThroughIter(cdr, rec, opTime);
    }

    /**
     * Header with MERGE, then the array walk and the whole-list iterator check, both against the
     * header time.
     */
    public static void verifySimpleArray(String strRowId, ChangeDataRecord cdr, Document rec, String putfield, PutMethod pMethod) throws IOException {
        TestCDPSUtil.verifyHead(cdr, true, strRowId, TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, 0L, ChangeOp.MERGE);
        System.out.println("field:"+putfield+"rec: "+rec);

        long opTime = cdr.getOpTimestamp();
        verifySimpleArrayThroughReader(cdr, rec, opTime, putfield, pMethod);
        verifySimpleArrayThroughIter(cdr, rec, opTime, putfield);
    }


    /**
     * Header with MERGE, then the leaf walk and the single-leaf iterator check.
     */
    public static void verifySimpleField(String strRowId, ChangeDataRecord cdr, Document rec, String putfield, PutMethod pMethod) throws IOException {
        TestCDPSUtil.verifyHead(cdr, true, strRowId, TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, 0L, ChangeOp.MERGE);
        System.out.println("field:"+putfield+"rec: "+rec);

        long opTime = cdr.getOpTimestamp();
        verifySimpleFieldThroughReader(cdr, rec, opTime, putfield, pMethod);
        verifySimpleFieldThroughIter(cdr, rec, opTime, putfield);
    }

    /**
     * Each L, M and N wrapper checks the header (row id, MERGE, timestamp larger than 0), prints
     * the path and the expected document, then runs its own reader walk and an iterator check.
     * Writes without a delete share verifyArrayInArrayThroughIterL1; deletes have their own
     * iterator checks.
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
        verifyArrayInArrayThroughIterL1(cdr, rec, opTime, putfield);
    }

    public static void verifyArrayInArrayFieldL3(String strRowId, ChangeDataRecord cdr, Document rec, String putfield, PutMethod pMethod) throws IOException {
        TestCDPSUtil.verifyHead(cdr, true, strRowId, TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, 0L, ChangeOp.MERGE);
        System.out.println("field:"+putfield+"rec: "+rec);

        long opTime = cdr.getOpTimestamp();
        verifyArrayInArrayFieldL3ThroughReader(cdr, rec, opTime, putfield, pMethod);
        verifyArrayInArrayThroughIterL1(cdr, rec, opTime, putfield);
    }

    /**
     * The delete of ArrayInArray[0] needs verifyArrayInArrayThroughIterL4, because the iterator
     * names old paths while rec holds the shifted values.
     */
    public static void verifyArrayInArrayFieldL4(String strRowId, ChangeDataRecord cdr, Document rec, String putfield, PutMethod pMethod) throws IOException {
        TestCDPSUtil.verifyHead(cdr, true, strRowId, TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, 0L, ChangeOp.MERGE);
        System.out.println("field:"+putfield+"rec: "+rec);

        long opTime = cdr.getOpTimestamp();
        verifyArrayInArrayFieldL4ThroughReader(cdr, rec, opTime, putfield, pMethod);
        verifyArrayInArrayThroughIterL4(cdr, rec, opTime, putfield);
    }

    /**
     * Uses verifyArrayInArrayThroughIterL5, which expects the DELETE at [1][1] and the moved value
     * at [1][2].
     */
    public static void verifyArrayInArrayFieldL5(String strRowId, ChangeDataRecord cdr, Document rec, String putfield, PutMethod pMethod) throws IOException {
        TestCDPSUtil.verifyHead(cdr, true, strRowId, TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, 0L, ChangeOp.MERGE);
        System.out.println("field:"+putfield+"rec: "+rec);

        long opTime = cdr.getOpTimestamp();
        verifyArrayInArrayFieldL5ThroughReader(cdr, rec, opTime, putfield, pMethod);
        verifyArrayInArrayThroughIterL5(cdr, rec, opTime, putfield);
    }

    /**
     * Uses verifyArrayInArrayThroughIterL6, which expects the DELETE at [1][2], past the end of
     * the inner array.
     */
    public static void verifyArrayInArrayFieldL6(String strRowId, ChangeDataRecord cdr, Document rec, String putfield, PutMethod pMethod) throws IOException {
        TestCDPSUtil.verifyHead(cdr, true, strRowId, TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, 0L, ChangeOp.MERGE);
        System.out.println("field:"+putfield+"rec: "+rec);

        long opTime = cdr.getOpTimestamp();
        verifyArrayInArrayFieldL6ThroughReader(cdr, rec, opTime, putfield, pMethod);
        verifyArrayInArrayThroughIterL6(cdr, rec, opTime, putfield);
    }



    /**
     * The whole-element replace has no delete, so the generic per-path iterator check is enough.
     */
    public static void verifyArrayInArrayFieldL7(String strRowId, ChangeDataRecord cdr, Document rec, String putfield, PutMethod pMethod) throws IOException {
        TestCDPSUtil.verifyHead(cdr, true, strRowId, TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, 0L, ChangeOp.MERGE);
        System.out.println("field:"+putfield+"rec: "+rec);

        long opTime = cdr.getOpTimestamp();
        verifyArrayInArrayFieldL7ThroughReader(cdr, rec, opTime, putfield, pMethod);
        verifyArrayInArrayThroughIterL1(cdr, rec, opTime, putfield);
    }

    /**
     * Uses verifyArrayInArrayThroughIterM1 for the delete of SimpleArray[1].
     */
    public static void verifyArrayInArrayFieldM1(String strRowId, ChangeDataRecord cdr, Document rec, String putfield, PutMethod pMethod) throws IOException {
        TestCDPSUtil.verifyHead(cdr, true, strRowId, TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, 0L, ChangeOp.MERGE);
        System.out.println("field:"+putfield+"rec: "+rec);

        long opTime = cdr.getOpTimestamp();
        verifyArrayInArrayFieldM1ThroughReader(cdr, rec, opTime, putfield, pMethod);
        verifyArrayInArrayThroughIterM1(cdr, rec, opTime, putfield);
    }

    public static void verifyArrayInArrayFieldM2(String strRowId, ChangeDataRecord cdr, Document rec, String putfield, PutMethod pMethod) throws IOException {
        TestCDPSUtil.verifyHead(cdr, true, strRowId, TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, 0L, ChangeOp.MERGE);
        System.out.println("field:"+putfield+"rec: "+rec);

        long opTime = cdr.getOpTimestamp();
        verifyArrayInArrayFieldM2ThroughReader(cdr, rec, opTime, putfield, pMethod);
        verifyArrayInArrayThroughIterL1(cdr, rec, opTime, putfield);
    }

    /**
     * Uses verifyArrayInArrayThroughIterM3 for the delete of SimpleArray[0].
     */
    public static void verifyArrayInArrayFieldM3(String strRowId, ChangeDataRecord cdr, Document rec, String putfield, PutMethod pMethod) throws IOException {
        TestCDPSUtil.verifyHead(cdr, true, strRowId, TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, 0L, ChangeOp.MERGE);
        System.out.println("field:"+putfield+"rec: "+rec);

        long opTime = cdr.getOpTimestamp();
        verifyArrayInArrayFieldM3ThroughReader(cdr, rec, opTime, putfield, pMethod);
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

    /**
     * Uses verifyArrayInArrayThroughIterN4 for the delete of NewArray[0], whose later elements
     * shift down.
     */
    public static void verifyArrayInArrayFieldN4(String strRowId, ChangeDataRecord cdr, Document rec, String putfield, PutMethod pMethod) throws IOException {
        TestCDPSUtil.verifyHead(cdr, true, strRowId, TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, 0L, ChangeOp.MERGE);
        System.out.println("field:"+putfield+"rec: "+rec);

        long opTime = cdr.getOpTimestamp();
        verifyArrayInArrayFieldN4ThroughReader(cdr, rec, opTime, putfield, pMethod);
        verifyArrayInArrayThroughIterN4(cdr, rec, opTime, putfield);
    }

    /**
     * Uses verifyArrayInArrayThroughIterN5 for the delete of NewArray[2], which leaves no element
     * to shift.
     */
    public static void verifyArrayInArrayFieldN5(String strRowId, ChangeDataRecord cdr, Document rec, String putfield, PutMethod pMethod) throws IOException {
        TestCDPSUtil.verifyHead(cdr, true, strRowId, TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, 0L, ChangeOp.MERGE);
        System.out.println("field:"+putfield+"rec: "+rec);

        long opTime = cdr.getOpTimestamp();
        verifyArrayInArrayFieldN5ThroughReader(cdr, rec, opTime, putfield, pMethod);
        verifyArrayInArrayThroughIterN5(cdr, rec, opTime, putfield);
    }


    /**
     * Takes the expected document and path at getCount, prints the record when isDebug is set, and
     * dispatches on vfMethod. getCount indexes the preset lists, which hold the ten setup rows
     * first, so in the second phase it equals the fetched-list index plus 10: record 0 of that
     * phase uses preset entry 10, replaceRow's document.
     */
    public static void processOneNode(String strRowId, VerifyMethod vfMethod, PutMethod pMethod, ConsumerRecord<byte[], ChangeDataRecord> crec, int getCount, String msg, boolean isDebug,
                                      boolean isMcf, List<Document> presetValues, List<String> presetFieldNames) throws IOException {
        ChangeDataRecord cdr = crec.value();
        // Null for row and field deletes; their checks never read it.
        Document putrec = presetValues.get(getCount);
        String putfield = presetFieldNames.get(getCount);
        if (isDebug) {
            System.out.println("\n------ " + strRowId + ":" + msg + "--------\n" +
                    putrec + "\n");
            // The three print calls are made only when isDebug is set.
            TestCDPSUtil.printChangeRecHeader(cdr);
            TestCDPSUtil.printChangeDataThroughReader(cdr);
            TestCDPSUtil.printChangeDataThroughIter(cdr);
        }
        switch (vfMethod) {
            case VerifySimpleMap:
                verifySimpleMap(strRowId, cdr, putrec, isMcf);
                break;
            case VerifyReplaceRowMap:
                verifyReplaceRowMap(strRowId, cdr, putrec, isMcf);
                break;
            case VerifyCFMap:
                verifyCFMap(strRowId, cdr, putrec, putfield, pMethod);
                break;
            // Row deletes need only the row id and the record.
            case VerifyRowDelete:
                TestCDPSUtil.verifyRowDelete(strRowId, cdr);
                break;
            case VerifyFieldDelete:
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
            // Every VerifyMethod constant has its own case, so no constant reaches the default.
            default:
                break;
        }
    }

    /**
     * Two phases on the same consumers. First it reads the ten setup records from each topic and
     * checks them directly. It then applies 54 writes to both tables, appending expectations to
     * the preset lists, fetches 54 records from each topic and checks each pair through
     * processOneNode. getCount indexes the preset lists across both phases; idxInBucket indexes
     * only the second-phase fetch.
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
        // Extra printing in the first-phase row0 check and in processOneNode happens only when
        // this is true.
        boolean isDebug = false;

        // Consumers start only after setup, which already prepared the replica links and wrote all
        // ten rows.
        consumerMcf = TestCDPSUtil.startConsumer(cdpsMcfDstTopicName);
        consumerScf = TestCDPSUtil.startConsumer(cdpsScfDstTopicName);

        // fetch the records written before the bucket mutations.
        getListMcf = TestCDPSUtil.fetchChangeData(initRowNum, consumerMcf);
        // Fetches exactly initRowNum records per topic; index i of each list is expected to belong
        // to row i.
        getListScf = TestCDPSUtil.fetchChangeData(initRowNum, consumerScf);
        // getCount is 0 here, so this is "row0", the all-types record.
        strRowId = "row" + getCount;

        //MCF
        crec = getListMcf.get(getCount);
        // The record value is the ChangeDataRecord; its key is not used by the checks.
        cdr = crec.value();
        if (isDebug) {
            System.out.println("\n------ "  + strRowId + "--------");
            TestCDPSUtil.printChangeRecHeader(cdr);
            TestCDPSUtil.printChangeDataThroughIter(cdr);
            TestCDPSUtil.printChangeDataThroughReader(cdr);
        }
        // Expected document for row0 from the MCF list; the SCF check below uses its own list.
        putrec = presetValuesMcf.get(getCount);
        // One reader walk serves both tables for row0, unlike the simple-map and nested-array
        // rows.
        verifyDataWithAllTypes(strRowId, cdr, putrec);

        //SCF
        crec = getListScf.get(getCount);
        cdr = crec.value();

        if (isDebug) {
            System.out.println("\n------ "  + strRowId + "--------");
            TestCDPSUtil.printChangeRecHeader(cdr);
            TestCDPSUtil.printChangeDataThroughIter(cdr);
            TestCDPSUtil.printChangeDataThroughReader(cdr);
        }
        putrec = presetValuesScf.get(getCount);
        verifyDataWithAllTypes(strRowId, cdr, putrec);
        // Advances to 1; the loops below continue the same index.
        getCount++;

        // Rows 1 to 6 hold the simple map; each record is printed before its check.
        for (; getCount < initMapNum; ++getCount) {
            strRowId = "row" + getCount;

            //MCF
            crec = getListMcf.get(getCount);
            cdr = crec.value();

            putrec = presetValuesMcf.get(getCount);
            System.out.println("\n------ MCF "  + strRowId + "--------");
            TestCDPSUtil.printChangeRecHeader(cdr);
            TestCDPSUtil.printChangeDataThroughReader(cdr);
            TestCDPSUtil.printChangeDataThroughIter(cdr);

            // true selects the MCF node order mapA, mapD, mapB.
            verifySimpleMap(strRowId, cdr, putrec, true);

            //SCF
            crec = getListScf.get(getCount);
            cdr = crec.value();

            putrec = presetValuesScf.get(getCount);
            System.out.println("\n------ SCF "  + strRowId + "--------");
            TestCDPSUtil.printChangeRecHeader(cdr);
            TestCDPSUtil.printChangeDataThroughReader(cdr);
            TestCDPSUtil.printChangeDataThroughIter(cdr);
            // false selects the SCF node order mapA, mapB, mapD.
            verifySimpleMap(strRowId, cdr, putrec, false);

        }



        // Rows 7 to 9 hold the nested-array document; getCount ends at 10, the index of the first
        // preset entry appended below.
        for (; getCount < initRowNum; ++getCount) {
            strRowId = "row" + getCount;

            //MCF
            crec = getListMcf.get(getCount);
            cdr = crec.value();

            putrec = presetValuesMcf.get(getCount);
            System.out.println("\n------ MCF "  + strRowId + "--------");
            System.out.println("\nMCF rec:" + putrec);
            TestCDPSUtil.printChangeRecHeader(cdr);
            TestCDPSUtil.printChangeDataThroughReader(cdr);
            TestCDPSUtil.printChangeDataThroughIter(cdr);

            // Expects ArrayInArray, arrayF, mapD, then mapB for the MCF table.
            verifyArrayWithAllTypes(strRowId, cdr, putrec, true);

            //SCF
            crec = getListScf.get(getCount);
            cdr = crec.value();

            putrec = presetValuesScf.get(getCount);
            System.out.println("\n------ SCF "  + strRowId + "--------");
            System.out.println("\nSCF rec:" + putrec);
            TestCDPSUtil.printChangeRecHeader(cdr);
            TestCDPSUtil.printChangeDataThroughReader(cdr);
            TestCDPSUtil.printChangeDataThroughIter(cdr);
            // Expects ArrayInArray, arrayF, mapB, then mapD for the SCF table.
            verifyArrayWithAllTypes(strRowId, cdr, putrec, false);
        }


        _logger.info("passed verify mutations from copyRegion");

        // now do operations specific to the bucket test.
        System.out.println("putCount " + putCount + ". Now generating mutations for bucket replication:");

        // row1, a simple-map row, receives the whole-row replace, delete and re-insert.
        int rowOpId = 1;
        strRowId = "row"+rowOpId;

        // row put
        System.out.println("bucket row put");
        // Replaces the simple map on row1 in both tables; the two returned documents become preset
        // entries 10 in their lists.
        mutrecMcf = replaceRow(strRowId, jsonMcfSrcTable);
        mutrecScf = replaceRow(strRowId, jsonScfSrcTable);
        presetValuesMcf.add(mutrecMcf);
        presetValuesScf.add(mutrecScf);
        presetFieldNamesMcf.add("");
        presetFieldNamesScf.add("");
        // Incremented once per pair of table writes, keeping putCount equal to each list's size.
        putCount++;

        deleteRow(strRowId, jsonMcfSrcTable);
        deleteRow(strRowId, jsonScfSrcTable);
        // Null marks the row delete; verifyRowDelete reads only the row id.
        presetValuesMcf.add(null);
        presetValuesScf.add(null);
        presetFieldNamesMcf.add("");
        presetFieldNamesScf.add("");
        putCount++;

        // Re-creates row1 after the delete; checked later like the replace.
        mutrecMcf = insertRow(strRowId, jsonMcfSrcTable);
        mutrecScf = insertRow(strRowId, jsonScfSrcTable);
        presetValuesMcf.add(mutrecMcf);
        presetValuesScf.add(mutrecScf);
        presetFieldNamesMcf.add("");
        presetFieldNamesScf.add("");
        putCount++;


        // cf mutation
        System.out.println("bucket CF put");
        // cfOpId = 2, so these map writes go to row2, another simple-map row.
        int cfOpId = rowOpId+1;
        strRowId = "row"+cfOpId;

        // Replaces the existing mapD with the fRep1/fRep2 sub-document, recorded with the path
        // "mapD".
        mutrecMcf = replaceMap(strRowId, "mapD", jsonMcfSrcTable);
        mutrecScf = replaceMap(strRowId, "mapD", jsonScfSrcTable);
        presetValuesMcf.add(mutrecMcf);
        presetValuesScf.add(mutrecScf);
        presetFieldNamesMcf.add("mapD");
        presetFieldNamesScf.add("mapD");
        putCount++;

        // Deletes the nested map mapB.mapC; the delete check opens mapB and expects a DELETE leaf
        // named mapC.
        deleteField(strRowId, "mapB.mapC", jsonMcfSrcTable);
        deleteField(strRowId, "mapB.mapC", jsonScfSrcTable);
        presetValuesMcf.add(null);
        presetValuesScf.add(null);
        presetFieldNamesMcf.add("mapB.mapC");
        presetFieldNamesScf.add("mapB.mapC");
        putCount++;

        // Puts a new fIns1/fIns2 map back at mapB.mapC.
        mutrecMcf = insertMap(strRowId, "mapB.mapC", jsonMcfSrcTable);
        mutrecScf = insertMap(strRowId, "mapB.mapC", jsonScfSrcTable);
        presetValuesMcf.add(mutrecMcf);
        presetValuesScf.add(mutrecScf);
        presetFieldNamesMcf.add("mapB.mapC");
        presetFieldNamesScf.add("mapB.mapC");
        putCount++;

        // mapE does not exist on row2, so this replace writes a new map; the processOneNode
        // messages later call it the no-data case.
        mutrecMcf = replaceMap(strRowId, "mapE", jsonMcfSrcTable);
        mutrecScf = replaceMap(strRowId, "mapE", jsonScfSrcTable);
        presetValuesMcf.add(mutrecMcf);
        presetValuesScf.add(mutrecScf);
        presetFieldNamesMcf.add("mapE");
        presetFieldNamesScf.add("mapE");
        putCount++;

        // Deletes the mapE just written.
        deleteField(strRowId, "mapE", jsonMcfSrcTable);
        deleteField(strRowId, "mapE", jsonScfSrcTable);
        presetValuesMcf.add(null);
        presetValuesScf.add(null);
        presetFieldNamesMcf.add("mapE");
        presetFieldNamesScf.add("mapE");
        putCount++;

        // Re-inserts mapE, closing the replace, delete, insert cycle.
        mutrecMcf = insertMap(strRowId, "mapE", jsonMcfSrcTable);
        mutrecScf = insertMap(strRowId, "mapE", jsonScfSrcTable);
        presetValuesMcf.add(mutrecMcf);
        presetValuesScf.add(mutrecScf);
        presetFieldNamesMcf.add("mapE");
        presetFieldNamesScf.add("mapE");
        putCount++;


        // map put

        System.out.println("bucket map put");
        // mapOpId = 3: the same cycle on row3 for maps one level down, under mapA, mapD and the
        // absent mapE.
        int mapOpId = cfOpId+1;
        strRowId = "row"+mapOpId;

        // mapA.mapAX is new under the existing mapA; the reader check expects START mapA MERGE and
        // START mapAX SET.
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

        // The same cycle under mapD, which the processOneNode messages call the non-default case.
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

        // The same cycle under mapE, absent on row3, so the first replace creates both levels.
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
        // aryOpId = 4: replace, delete and insert of a three-string list on row4 under mapA,
        // mapB.mapC and mapE.
        int aryOpId = mapOpId+1;
        strRowId = "row"+aryOpId;

        // The preset document holds only the list at this path, which is what verifySimpleArray
        // reads.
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

        // Two-level parent path, so the array walk opens mapB and mapC before the array.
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

        // mapE is absent on row4, so the parent map is created by this write.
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
        // mfOpId = 5: replace, delete and insert of a string leaf on row5 at the top level, under
        // mapB and under mapE.
        int mfOpId = aryOpId+1;
        strRowId = "row"+mfOpId;

        // A top-level leaf: the field walk opens only the root around the node.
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

        // Leaf under an existing map; the walk opens mapB as MERGE.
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

        // Leaf under mapE, absent on row5.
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
        // afOpId = initMapNum + 1 = 8, row8, one of the rows written with the nested-array
        // document.
        int afOpId = initMapNum+1;
        strRowId = "row"+afOpId;

        // Called between array mutations with the row and the MCF table only; true is passed only
        // before the [1][5] delete and the inner-array replace.
        TestCDPSUtil.fetchTableRecAndPause(strRowId, jsonMcfSrcTable, false);

        // test replace field with array.
        mutrecMcf= replaceArrayItem(strRowId, "ArrayInArray[0]", "teacher1", jsonMcfSrcTable, arrayWithAllTypeRec);
        // Both tables start from arrayWithAllTypeRec; each later step passes its own table's
        // previous result, so the two lists keep separate running expectations.
        mutrecScf= replaceArrayItem(strRowId, "ArrayInArray[0]", "teacher1", jsonScfSrcTable, arrayWithAllTypeRec);
        presetValuesMcf.add(mutrecMcf);
        presetValuesScf.add(mutrecScf);
        presetFieldNamesMcf.add("ArrayInArray[0]");
        presetFieldNamesScf.add("ArrayInArray[0]");
        putCount++;

        TestCDPSUtil.fetchTableRecAndPause(strRowId, jsonMcfSrcTable, false);


        // test replace solo element in array
        mutrecMcf= replaceArrayItem(strRowId, "ArrayInArray[1][1]", "K", jsonMcfSrcTable, mutrecMcf);
        // Chains from the previous expectation, which already holds "teacher1" at [0].
        mutrecScf= replaceArrayItem(strRowId, "ArrayInArray[1][1]", "K", jsonScfSrcTable, mutrecScf);
        presetValuesMcf.add(mutrecMcf);
        presetValuesScf.add(mutrecScf);
        presetFieldNamesMcf.add("ArrayInArray[1][1]");
        presetFieldNamesScf.add("ArrayInArray[1][1]");
        putCount++;


        TestCDPSUtil.fetchTableRecAndPause(strRowId, jsonMcfSrcTable, false);

        // test replace array item beyond the end, expected at the corrected index
        mutrecMcf= replaceArrayItem(strRowId, "ArrayInArray[1][3]", "G3", jsonMcfSrcTable, mutrecMcf, "ArrayInArray[1][2]");
        // Writes at index 3 of the two-element ["G1","K"]; the expectation puts "G3" at [1][2].
        mutrecScf= replaceArrayItem(strRowId, "ArrayInArray[1][3]", "G3", jsonScfSrcTable, mutrecScf, "ArrayInArray[1][2]");
        presetValuesMcf.add(mutrecMcf);
        presetValuesScf.add(mutrecScf);
        presetFieldNamesMcf.add("ArrayInArray[1][3]");
        presetFieldNamesScf.add("ArrayInArray[1][3]");
        putCount++;


        TestCDPSUtil.fetchTableRecAndPause(strRowId, jsonMcfSrcTable, false);
        // test delete array element which is array type
        mutrecMcf= deleteArrayField(strRowId, "ArrayInArray[0]", jsonMcfSrcTable, mutrecMcf);
        // Deleting [0] shifts the inner arrays down; the expected document follows the shift.
        mutrecScf= deleteArrayField(strRowId, "ArrayInArray[0]", jsonScfSrcTable, mutrecScf);
        presetValuesMcf.add(mutrecMcf);
        presetValuesScf.add(mutrecScf);
        presetFieldNamesMcf.add("ArrayInArray[0]");
        presetFieldNamesScf.add("ArrayInArray[0]");
        putCount++;


        TestCDPSUtil.fetchTableRecAndPause(strRowId, jsonMcfSrcTable, false);
        // After the shift, [1] is [91,92,93], so this removes 92.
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
        // Index 5 lies past the end of the two-element [91,93].
        mutrecScf= deleteArrayField(strRowId, "ArrayInArray[1][5]", jsonScfSrcTable, mutrecScf);
        presetValuesMcf.add(mutrecMcf);
        presetValuesScf.add(mutrecScf);
        presetFieldNamesMcf.add("ArrayInArray[1][5]");
        presetFieldNamesScf.add("ArrayInArray[1][5]");
        putCount++;

        TestCDPSUtil.fetchTableRecAndPause(strRowId, jsonMcfSrcTable, true);
        // test replace array inside the array
        mutrecMcf= replaceArrayInArray(strRowId, "ArrayInArray[1]", jsonMcfSrcTable, mutrecMcf);
        // Replaces inner array [1] with replacedItem1..3, recorded with the path ArrayInArray[1].
        mutrecScf= replaceArrayInArray(strRowId, "ArrayInArray[1]", jsonScfSrcTable, mutrecScf);
        presetValuesMcf.add(mutrecMcf);
        presetValuesScf.add(mutrecScf);
        presetFieldNamesMcf.add("ArrayInArray[1]");
        presetFieldNamesScf.add("ArrayInArray[1]");
        putCount++;

        TestCDPSUtil.fetchTableRecAndPause(strRowId, jsonMcfSrcTable, false);

        // test delete simple array item
        mutrecMcf= deleteArrayField(strRowId, "mapB.mapC.SimpleArray[1]", jsonMcfSrcTable, mutrecMcf);
        // SimpleArray has three slots; this removes the middle one, leaving "spring" and "fall".
        mutrecScf= deleteArrayField(strRowId, "mapB.mapC.SimpleArray[1]", jsonScfSrcTable, mutrecScf);
        presetValuesMcf.add(mutrecMcf);
        presetValuesScf.add(mutrecScf);
        presetFieldNamesMcf.add("mapB.mapC.SimpleArray[1]");
        presetFieldNamesScf.add("mapB.mapC.SimpleArray[1]");
        putCount++;

        TestCDPSUtil.fetchTableRecAndPause(strRowId, jsonMcfSrcTable, false);

        // test replace array element on the last element
        mutrecMcf= replaceArrayItem(strRowId, "mapB.mapC.SimpleArray[1]", "summer", jsonMcfSrcTable, mutrecMcf);
        // Overwrites "fall" at index 1 with "summer".
        mutrecScf= replaceArrayItem(strRowId, "mapB.mapC.SimpleArray[1]", "summer", jsonScfSrcTable, mutrecScf);
        presetValuesMcf.add(mutrecMcf);
        presetValuesScf.add(mutrecScf);
        presetFieldNamesMcf.add("mapB.mapC.SimpleArray[1]");
        presetFieldNamesScf.add("mapB.mapC.SimpleArray[1]");
        putCount++;

        TestCDPSUtil.fetchTableRecAndPause(strRowId, jsonMcfSrcTable, false);


        // delete array [0]
        mutrecMcf= deleteArrayField(strRowId, "mapB.mapC.SimpleArray[0]", jsonMcfSrcTable, mutrecMcf);
        // Removes "spring", leaving ["summer"].
        mutrecScf= deleteArrayField(strRowId, "mapB.mapC.SimpleArray[0]", jsonScfSrcTable, mutrecScf);
        presetValuesMcf.add(mutrecMcf);
        presetValuesScf.add(mutrecScf);
        presetFieldNamesMcf.add("mapB.mapC.SimpleArray[0]");
        presetFieldNamesScf.add("mapB.mapC.SimpleArray[0]");
        putCount++;

        TestCDPSUtil.fetchTableRecAndPause(strRowId, jsonMcfSrcTable, false);

        // test replace array element one index beyond the last element
        mutrecMcf= replaceArrayItem(strRowId, "mapB.mapC.SimpleArray[2]", "winter", jsonMcfSrcTable, mutrecMcf, "mapB.mapC.SimpleArray[1]");
        // Index 2 on a one-element array; the expectation puts "winter" at [1].
        mutrecScf= replaceArrayItem(strRowId, "mapB.mapC.SimpleArray[2]", "winter", jsonScfSrcTable, mutrecScf, "mapB.mapC.SimpleArray[1]");
        presetValuesMcf.add(mutrecMcf);
        presetValuesScf.add(mutrecScf);
        presetFieldNamesMcf.add("mapB.mapC.SimpleArray[2]");
        presetFieldNamesScf.add("mapB.mapC.SimpleArray[2]");
        putCount++;

        TestCDPSUtil.fetchTableRecAndPause(strRowId, jsonMcfSrcTable, false);

        // test replace array element on at least 2 index beyond last element
        mutrecMcf= replaceArrayItem(strRowId, "mapB.mapC.SimpleArray[4]", "nomoreseason", jsonMcfSrcTable, mutrecMcf, "mapB.mapC.SimpleArray[2]");
        // Index 4 on a two-element array; the expectation puts "nomoreseason" at [2].
        mutrecScf= replaceArrayItem(strRowId, "mapB.mapC.SimpleArray[4]", "nomoreseason", jsonScfSrcTable, mutrecScf, "mapB.mapC.SimpleArray[2]");
        presetValuesMcf.add(mutrecMcf);
        presetValuesScf.add(mutrecScf);
        presetFieldNamesMcf.add("mapB.mapC.SimpleArray[4]");
        presetFieldNamesScf.add("mapB.mapC.SimpleArray[4]");
        putCount++;

        TestCDPSUtil.fetchTableRecAndPause(strRowId, jsonMcfSrcTable, false);

        // test replace array at array index 0
        mutrecMcf= replaceArrayItem(strRowId, "mapB.mapC.SimpleArray[0]", "spring", jsonMcfSrcTable, mutrecMcf);
        // Writes "spring" back at index 0, the last SimpleArray step.
        mutrecScf= replaceArrayItem(strRowId, "mapB.mapC.SimpleArray[0]", "spring", jsonScfSrcTable, mutrecScf);
        presetValuesMcf.add(mutrecMcf);
        presetValuesScf.add(mutrecScf);
        presetFieldNamesMcf.add("mapB.mapC.SimpleArray[0]");
        presetFieldNamesScf.add("mapB.mapC.SimpleArray[0]");
        putCount++;

        TestCDPSUtil.fetchTableRecAndPause(strRowId, jsonMcfSrcTable, false);


        // array in map E: replace beyond the end, expected at the corrected index
        mutrecMcf= replaceArrayItem(strRowId, "mapE.NewArray[3]", "circle", jsonMcfSrcTable, mutrecMcf, "mapE.NewArray[0]");
        // mapE is absent on row8, so index 3 lands at NewArray[0] in the expectation.
        mutrecScf= replaceArrayItem(strRowId, "mapE.NewArray[3]", "circle", jsonScfSrcTable, mutrecScf, "mapE.NewArray[0]");
        presetValuesMcf.add(mutrecMcf);
        presetValuesScf.add(mutrecScf);
        presetFieldNamesMcf.add("mapE.NewArray[3]");
        presetFieldNamesScf.add("mapE.NewArray[3]");
        putCount++;

        TestCDPSUtil.fetchTableRecAndPause(strRowId, jsonMcfSrcTable, false);


        // array in map E: replace beyond the end, expected at the corrected index
        mutrecMcf= replaceArrayItem(strRowId, "mapE.NewArray[2]", "square", jsonMcfSrcTable, mutrecMcf, "mapE.NewArray[1]");
        // Index 2 on a one-element array; the expectation puts "square" at [1].
        mutrecScf= replaceArrayItem(strRowId, "mapE.NewArray[2]", "square", jsonScfSrcTable, mutrecScf, "mapE.NewArray[1]");
        presetValuesMcf.add(mutrecMcf);
        presetValuesScf.add(mutrecScf);
        presetFieldNamesMcf.add("mapE.NewArray[2]");
        presetFieldNamesScf.add("mapE.NewArray[2]");
        putCount++;

        TestCDPSUtil.fetchTableRecAndPause(strRowId, jsonMcfSrcTable, false);

        // array in map E: replace index 2 item with another element
        mutrecMcf= replaceArrayItem(strRowId, "mapE.NewArray[2]", "rectangle", jsonMcfSrcTable, mutrecMcf);
        // Index 2 is now the next free slot, so the expectation uses the same path.
        mutrecScf= replaceArrayItem(strRowId, "mapE.NewArray[2]", "rectangle", jsonScfSrcTable, mutrecScf);
        presetValuesMcf.add(mutrecMcf);
        presetValuesScf.add(mutrecScf);
        presetFieldNamesMcf.add("mapE.NewArray[2]");
        presetFieldNamesScf.add("mapE.NewArray[2]");
        putCount++;

        TestCDPSUtil.fetchTableRecAndPause(strRowId, jsonMcfSrcTable, false);

        // array in map E: delete index 0
        mutrecMcf= deleteArrayField(strRowId, "mapE.NewArray[0]", jsonMcfSrcTable, mutrecMcf);
        // Removes "circle", leaving ["square","rectangle"].
        mutrecScf= deleteArrayField(strRowId, "mapE.NewArray[0]", jsonScfSrcTable, mutrecScf);
        presetValuesMcf.add(mutrecMcf);
        presetValuesScf.add(mutrecScf);
        presetFieldNamesMcf.add("mapE.NewArraymapB.mapC.SimpleArray[0]");
        presetFieldNamesScf.add("mapE.NewArraymapB.mapC.SimpleArray[0]");
        putCount++;

        TestCDPSUtil.fetchTableRecAndPause(strRowId, jsonMcfSrcTable, false);

        // array in map E: delete index 2
        mutrecMcf= deleteArrayField(strRowId, "mapE.NewArray[2]", jsonMcfSrcTable, mutrecMcf);
        // Index 2 on the two-element array left by the previous delete.
        mutrecScf= deleteArrayField(strRowId, "mapE.NewArray[2]", jsonScfSrcTable, mutrecScf);
        presetValuesMcf.add(mutrecMcf);
        presetValuesScf.add(mutrecScf);
        presetFieldNamesMcf.add("mapE.NewArray[2]");
        presetFieldNamesScf.add("mapE.NewArray[2]");
        putCount++;

        TestCDPSUtil.fetchTableRecAndPause(strRowId, jsonMcfSrcTable, false);
        // After the row8 steps putCount is 64: ten setup rows, then 3 + 6 + 9 + 9 + 9 + 18
        // mutations.
        System.out.println("Put " + putCount + "records. Please wait for bucket replcation to finish");
        boolean     isMcf = true;
        boolean     isScf = !isMcf;
        int idxInBucket = 0;
        // 64 − 10 = 54 records are expected from each topic in this phase.
        int bucketPutCount = putCount - initRowNum;


        // Fetches the 54 records with TestCDPSUtil.fetchChangeDataWithBreak and prints how many
        // arrived; later get calls index into these lists.
        getListMcf = TestCDPSUtil.fetchChangeDataWithBreak(bucketPutCount, consumerMcf, 240);
        System.out.println("Done bucket fetch Mcf, get count" + getListMcf.size());
        getListScf = TestCDPSUtil.fetchChangeDataWithBreak(bucketPutCount, consumerScf, 240);
        System.out.println("Done bucket fetch Scf, get count" + getListScf.size());


        // bucket apis. row.
        strRowId ="row"+rowOpId;


        // row map put
        processOneNode(strRowId, VerifyMethod.VerifyReplaceRowMap, null, getListMcf.get(idxInBucket), getCount, "replace row",
                isDebug, isMcf, presetValuesMcf, presetFieldNamesMcf);
        // The SCF call uses the same bucket index and getCount as the MCF call above, with the SCF
        // lists and isScf.
        processOneNode(strRowId, VerifyMethod.VerifyReplaceRowMap, null, getListScf.get(idxInBucket), getCount, "replace row",
                isDebug, isScf, presetValuesScf, presetFieldNamesScf);
        // Both counters advance together after each MCF/SCF pair, keeping getCount = idxInBucket +
        // 10.
        idxInBucket++;
        getCount++;

        // row delete
        processOneNode(strRowId, VerifyMethod.VerifyRowDelete, null, getListMcf.get(idxInBucket), getCount, "delete row",
                isDebug, isMcf, presetValuesMcf, presetFieldNamesMcf);
        // Checked through TestCDPSUtil.verifyRowDelete; the preset entry at this getCount is null.
        processOneNode(strRowId, VerifyMethod.VerifyRowDelete, null, getListScf.get(idxInBucket), getCount, "delete row",
                isDebug, isScf, presetValuesScf, presetFieldNamesScf);
        idxInBucket++;
        getCount++;

        // row insert
        processOneNode(strRowId, VerifyMethod.VerifyReplaceRowMap, null, getListMcf.get(idxInBucket), getCount, "insert row",
                isDebug, isMcf, presetValuesMcf, presetFieldNamesMcf);
        // The re-inserted row uses the same whole-row check as the replace.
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
        // Pairs ReplaceMap with VerifyCFMap, so the reader check looks for fRep1 and fRep2.
        processOneNode(strRowId, VerifyMethod.VerifyCFMap, PutMethod.ReplaceMap, getListScf.get(idxInBucket), getCount, "replace cf: mapD with data CF",
                isDebug, isScf, presetValuesScf, presetFieldNamesScf);
        idxInBucket++;
        getCount++;

        // cf map delete
        processOneNode(strRowId, VerifyMethod.VerifyFieldDelete, PutMethod.DeleteField, getListMcf.get(idxInBucket), getCount, "delete cf: mapD with data CF",
                isDebug, isMcf, presetValuesMcf, presetFieldNamesMcf);
        // The path "mapB.mapC" comes from the preset field names; the message text passed here
        // only labels the printout.
        processOneNode(strRowId, VerifyMethod.VerifyFieldDelete, PutMethod.DeleteField, getListScf.get(idxInBucket), getCount, "delete cf: mapD with data CF",
                isDebug, isScf, presetValuesScf, presetFieldNamesScf);
        idxInBucket++;
        getCount++;

        // cf map insert
        processOneNode(strRowId, VerifyMethod.VerifyCFMap, PutMethod.InsertMap, getListMcf.get(idxInBucket), getCount, "insert cf: mapD with data CF",
                isDebug, isMcf, presetValuesMcf, presetFieldNamesMcf);
        // InsertMap switches the expected leaves to fIns1 and fIns2.
        processOneNode(strRowId, VerifyMethod.VerifyCFMap, PutMethod.InsertMap, getListScf.get(idxInBucket), getCount, "insert cf: mapD with data CF",
                isDebug, isScf, presetValuesScf, presetFieldNamesScf);
        idxInBucket++;
        getCount++;

        // cf map replace
        processOneNode(strRowId, VerifyMethod.VerifyCFMap, PutMethod.ReplaceMap, getListMcf.get(idxInBucket), getCount, "replace cf : mapE no data CF",
                isDebug, isMcf, presetValuesMcf, presetFieldNamesMcf);
        // Same check for the new top-level mapE: root MERGE, START mapE SET, the two leaves, END
        // mapE SET.
        processOneNode(strRowId, VerifyMethod.VerifyCFMap, PutMethod.ReplaceMap, getListScf.get(idxInBucket), getCount, "replace cf : mapE no data CF",
                isDebug, isScf, presetValuesScf, presetFieldNamesScf);
        idxInBucket++;
        getCount++;

        // cf map delete
        processOneNode(strRowId, VerifyMethod.VerifyFieldDelete, PutMethod.DeleteField, getListMcf.get(idxInBucket), getCount, "delete cf : mapE no data CF",
                isDebug, isMcf, presetValuesMcf, presetFieldNamesMcf);
        // Delete of the top-level mapE: no parent maps, so the reader sees the root pair around
        // one DELETE node.
        processOneNode(strRowId, VerifyMethod.VerifyFieldDelete, PutMethod.DeleteField, getListScf.get(idxInBucket), getCount, "delete cf : mapE no data CF",
                isDebug, isScf, presetValuesScf, presetFieldNamesScf);
        idxInBucket++;
        getCount++;

        // cf map insert
        processOneNode(strRowId, VerifyMethod.VerifyCFMap, PutMethod.InsertMap, getListMcf.get(idxInBucket), getCount, "insert cf : mapE no data CF",
                isDebug, isMcf, presetValuesMcf, presetFieldNamesMcf);
        // Closes the row2 cycle; idxInBucket reaches 9 after this pair.
        processOneNode(strRowId, VerifyMethod.VerifyCFMap, PutMethod.InsertMap, getListScf.get(idxInBucket), getCount, "insert cf : mapE no data CF",
                isDebug, isScf, presetValuesScf, presetFieldNamesScf);
        idxInBucket++;
        getCount++;
        System.out.println("passed verify bucket CF mutation");


        // bucket api. map field.
        strRowId ="row"+mapOpId;

        // row3: two-level paths, so the CF walk opens one MERGE parent before the SET map.
        processOneNode(strRowId, VerifyMethod.VerifyCFMap, PutMethod.ReplaceMap, getListMcf.get(idxInBucket), getCount, "replace cf: mapA.mapAX in default CF",
                isDebug, isMcf, presetValuesMcf, presetFieldNamesMcf);
        processOneNode(strRowId, VerifyMethod.VerifyCFMap, PutMethod.ReplaceMap, getListScf.get(idxInBucket), getCount, "replace cf: mapA.mapAX in default CF",
                isDebug, isScf, presetValuesScf, presetFieldNamesScf);
        idxInBucket++;
        getCount++;

        // Delete of mapA.mapAX: START mapA MERGE, NODE DELETE mapAX, END mapA.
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

        // Same checks for mapD.mapDX, recorded under the path "mapD.mapDX".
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

        // These three pairs check mapE.mapEX although their messages name mapD.mapDX; the preset
        // path, not the message, decides the checks.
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

        // row4: the array cycles, in the order they were written.
        strRowId ="row"+aryOpId;

        // replace, delete and insert of mapA.arrayAX
        processOneNode(strRowId, VerifyMethod.VerifySimpleArray, PutMethod.ReplaceArray, getListMcf.get(idxInBucket), getCount, "",
                isDebug, isMcf, presetValuesMcf, presetFieldNamesMcf);
        // ReplaceArray is passed along but the array walk ignores it; values come from the preset
        // document.
        processOneNode(strRowId, VerifyMethod.VerifySimpleArray, PutMethod.ReplaceArray, getListScf.get(idxInBucket), getCount, "",
                isDebug, isScf, presetValuesScf, presetFieldNamesScf);
        idxInBucket++;
        getCount++;

        // The array delete uses the generic field-delete walk: the array name appears as a DELETE
        // leaf.
        processOneNode(strRowId, VerifyMethod.VerifyFieldDelete, PutMethod.DeleteField, getListMcf.get(idxInBucket), getCount, "",
                isDebug, isMcf, presetValuesMcf, presetFieldNamesMcf);
        processOneNode(strRowId, VerifyMethod.VerifyFieldDelete, PutMethod.DeleteField, getListScf.get(idxInBucket), getCount, "",
                isDebug, isScf, presetValuesScf, presetFieldNamesScf);
        idxInBucket++;
        getCount++;

        // The insert is told apart from the replace only by the values in its preset document.
        processOneNode(strRowId, VerifyMethod.VerifySimpleArray, PutMethod.InsertArray, getListMcf.get(idxInBucket), getCount, "",
                isDebug, isMcf, presetValuesMcf, presetFieldNamesMcf);
        processOneNode(strRowId, VerifyMethod.VerifySimpleArray, PutMethod.InsertArray, getListScf.get(idxInBucket), getCount, "",
                isDebug, isScf, presetValuesScf, presetFieldNamesScf);
        idxInBucket++;
        getCount++;

        // replace, delete and insert of mapB.mapC.arrayAX
        processOneNode(strRowId, VerifyMethod.VerifySimpleArray, PutMethod.ReplaceArray, getListMcf.get(idxInBucket), getCount, "",
                isDebug, isMcf, presetValuesMcf, presetFieldNamesMcf);
        // mapB.mapC.arrayAX: two MERGE parents around the array.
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
        // mapE.arrayAX: one MERGE parent around the array.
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

        // row5: the leaf cycles.
        strRowId ="row"+mfOpId;

        // replace, delete and insert of mfield
        processOneNode(strRowId, VerifyMethod.VerifySimpleField, PutMethod.ReplaceField, getListMcf.get(idxInBucket), getCount, "",
                isDebug, isMcf, presetValuesMcf, presetFieldNamesMcf);
        // Top-level mfield: root MERGE, NODE mfield SET, root END_MAP.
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
        // mapB.mfield: the leaf walk opens mapB around the node.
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
        // mapE.mfield: the same walk under mapE.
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

        // Prints getCount at the start of the array checks; here it is 46, so the row8 records use
        // preset entries 46 to 63.
        System.out.println("---arrayfield numbation starts at "+getCount);
        // row8, afOpId, the row that took the 18 array mutations.
        strRowId ="row"+afOpId;

        // array in array
        processOneNode(strRowId, VerifyMethod.VerifyArrayInArrayFieldL1, PutMethod.ReplaceField, getListMcf.get(idxInBucket), getCount, "",
                isDebug, isMcf, presetValuesMcf, presetFieldNamesMcf);
        // Record 36 of each fetched list: the scalar written at ArrayInArray[0].
        processOneNode(strRowId, VerifyMethod.VerifyArrayInArrayFieldL1, PutMethod.ReplaceField, getListScf.get(idxInBucket), getCount, "",
                isDebug, isScf, presetValuesScf, presetFieldNamesScf);
        idxInBucket++;
        getCount++;

        processOneNode(strRowId, VerifyMethod.VerifyArrayInArrayFieldL2, PutMethod.ReplaceField, getListMcf.get(idxInBucket), getCount, "",
                isDebug, isMcf, presetValuesMcf, presetFieldNamesMcf);
        // [1][1] set to "K".
        processOneNode(strRowId, VerifyMethod.VerifyArrayInArrayFieldL2, PutMethod.ReplaceField, getListScf.get(idxInBucket), getCount, "",
                isDebug, isScf, presetValuesScf, presetFieldNamesScf);
        idxInBucket++;
        getCount++;

        processOneNode(strRowId, VerifyMethod.VerifyArrayInArrayFieldL3, PutMethod.ReplaceField, getListMcf.get(idxInBucket), getCount, "",
                isDebug, isMcf, presetValuesMcf, presetFieldNamesMcf);
        // "G3" written at [1][3] and expected at [1][2].
        processOneNode(strRowId, VerifyMethod.VerifyArrayInArrayFieldL3, PutMethod.ReplaceField, getListScf.get(idxInBucket), getCount, "",
                isDebug, isScf, presetValuesScf, presetFieldNamesScf);
        idxInBucket++;
        getCount++;

        processOneNode(strRowId, VerifyMethod.VerifyArrayInArrayFieldL4, PutMethod.DeleteField, getListMcf.get(idxInBucket), getCount, "",
                isDebug, isMcf, presetValuesMcf, presetFieldNamesMcf);
        // Delete of ArrayInArray[0], with shifted expected values.
        processOneNode(strRowId, VerifyMethod.VerifyArrayInArrayFieldL4, PutMethod.DeleteField, getListScf.get(idxInBucket), getCount, "",
                isDebug, isScf, presetValuesScf, presetFieldNamesScf);
        idxInBucket++;
        getCount++;

        processOneNode(strRowId, VerifyMethod.VerifyArrayInArrayFieldL5, PutMethod.DeleteField, getListMcf.get(idxInBucket), getCount, "",
                isDebug, isMcf, presetValuesMcf, presetFieldNamesMcf);
        // Delete of [1][1] from [91,92,93].
        processOneNode(strRowId, VerifyMethod.VerifyArrayInArrayFieldL5, PutMethod.DeleteField, getListScf.get(idxInBucket), getCount, "",
                isDebug, isScf, presetValuesScf, presetFieldNamesScf);
        idxInBucket++;
        getCount++;

        processOneNode(strRowId, VerifyMethod.VerifyArrayInArrayFieldL6, PutMethod.DeleteField, getListMcf.get(idxInBucket), getCount, "",
                isDebug, isMcf, presetValuesMcf, presetFieldNamesMcf);
        // Delete of the out-of-range [1][5].
        processOneNode(strRowId, VerifyMethod.VerifyArrayInArrayFieldL6, PutMethod.DeleteField, getListScf.get(idxInBucket), getCount, "",
                isDebug, isScf, presetValuesScf, presetFieldNamesScf);
        idxInBucket++;
        getCount++;

        processOneNode(strRowId, VerifyMethod.VerifyArrayInArrayFieldL7, PutMethod.ReplaceArray, getListMcf.get(idxInBucket), getCount, "",
                isDebug, isMcf, presetValuesMcf, presetFieldNamesMcf);
        // Whole-element replace of ArrayInArray[1]; ReplaceArray is passed but not read by this
        // check.
        processOneNode(strRowId, VerifyMethod.VerifyArrayInArrayFieldL7, PutMethod.ReplaceArray, getListScf.get(idxInBucket), getCount, "",
                isDebug, isScf, presetValuesScf, presetFieldNamesScf);
        idxInBucket++;
        getCount++;


        // array in mapB.mapC
        processOneNode(strRowId, VerifyMethod.VerifyArrayInArrayFieldM1, PutMethod.DeleteField, getListMcf.get(idxInBucket), getCount, "",
                isDebug, isMcf, presetValuesMcf, presetFieldNamesMcf);
        // First SimpleArray record: delete of [1].
        processOneNode(strRowId, VerifyMethod.VerifyArrayInArrayFieldM1, PutMethod.DeleteField, getListScf.get(idxInBucket), getCount, "",
                isDebug, isScf, presetValuesScf, presetFieldNamesScf);
        idxInBucket++;
        getCount++;

        processOneNode(strRowId, VerifyMethod.VerifyArrayInArrayFieldM2, PutMethod.ReplaceField, getListMcf.get(idxInBucket), getCount, "",
                isDebug, isMcf, presetValuesMcf, presetFieldNamesMcf);
        // "summer" written at [1].
        processOneNode(strRowId, VerifyMethod.VerifyArrayInArrayFieldM2, PutMethod.ReplaceField, getListScf.get(idxInBucket), getCount, "",
                isDebug, isScf, presetValuesScf, presetFieldNamesScf);
        idxInBucket++;
        getCount++;


        // Delete of [0], leaving ["summer"].
        processOneNode(strRowId, VerifyMethod.VerifyArrayInArrayFieldM3, PutMethod.DeleteField, getListMcf.get(idxInBucket), getCount, "",
                isDebug, isMcf, presetValuesMcf, presetFieldNamesMcf);
        processOneNode(strRowId, VerifyMethod.VerifyArrayInArrayFieldM3, PutMethod.DeleteField, getListScf.get(idxInBucket), getCount, "",
                isDebug, isScf, presetValuesScf, presetFieldNamesScf);
        idxInBucket++;
        getCount++;

        processOneNode(strRowId, VerifyMethod.VerifyArrayInArrayFieldM4, PutMethod.ReplaceField, getListMcf.get(idxInBucket), getCount, "",
                isDebug, isMcf, presetValuesMcf, presetFieldNamesMcf);
        // "winter" written at [2] and expected at [1].
        processOneNode(strRowId, VerifyMethod.VerifyArrayInArrayFieldM4, PutMethod.ReplaceField, getListScf.get(idxInBucket), getCount, "",
                isDebug, isScf, presetValuesScf, presetFieldNamesScf);
        idxInBucket++;
        getCount++;

        processOneNode(strRowId, VerifyMethod.VerifyArrayInArrayFieldM5, PutMethod.ReplaceField, getListMcf.get(idxInBucket), getCount, "",
                isDebug, isMcf, presetValuesMcf, presetFieldNamesMcf);
        // "nomoreseason" written at [4] and expected at [2].
        processOneNode(strRowId, VerifyMethod.VerifyArrayInArrayFieldM5, PutMethod.ReplaceField, getListScf.get(idxInBucket), getCount, "",
                isDebug, isScf, presetValuesScf, presetFieldNamesScf);
        idxInBucket++;
        getCount++;

        processOneNode(strRowId, VerifyMethod.VerifyArrayInArrayFieldM6, PutMethod.ReplaceField, getListMcf.get(idxInBucket), getCount, "",
                isDebug, isMcf, presetValuesMcf, presetFieldNamesMcf);
        // "spring" written back at [0].
        processOneNode(strRowId, VerifyMethod.VerifyArrayInArrayFieldM6, PutMethod.ReplaceField, getListScf.get(idxInBucket), getCount, "",
                isDebug, isScf, presetValuesScf, presetFieldNamesScf);
        idxInBucket++;
        getCount++;

        // array in mapE
        processOneNode(strRowId, VerifyMethod.VerifyArrayInArrayFieldN1, PutMethod.ReplaceField, getListMcf.get(idxInBucket), getCount, "",
                isDebug, isMcf, presetValuesMcf, presetFieldNamesMcf);
        // First NewArray record: "circle" expected at [0].
        processOneNode(strRowId, VerifyMethod.VerifyArrayInArrayFieldN1, PutMethod.ReplaceField, getListScf.get(idxInBucket), getCount, "",
                isDebug, isScf, presetValuesScf, presetFieldNamesScf);
        idxInBucket++;
        getCount++;

        processOneNode(strRowId, VerifyMethod.VerifyArrayInArrayFieldN2, PutMethod.ReplaceField, getListMcf.get(idxInBucket), getCount, "",
                isDebug, isMcf, presetValuesMcf, presetFieldNamesMcf);
        // "square" expected at [1].
        processOneNode(strRowId, VerifyMethod.VerifyArrayInArrayFieldN2, PutMethod.ReplaceField, getListScf.get(idxInBucket), getCount, "",
                isDebug, isScf, presetValuesScf, presetFieldNamesScf);
        idxInBucket++;
        getCount++;

        processOneNode(strRowId, VerifyMethod.VerifyArrayInArrayFieldN3, PutMethod.ReplaceField, getListMcf.get(idxInBucket), getCount, "",
                isDebug, isMcf, presetValuesMcf, presetFieldNamesMcf);
        // "rectangle" written at [2].
        processOneNode(strRowId, VerifyMethod.VerifyArrayInArrayFieldN3, PutMethod.ReplaceField, getListScf.get(idxInBucket), getCount, "",
                isDebug, isScf, presetValuesScf, presetFieldNamesScf);
        idxInBucket++;
        getCount++;

        processOneNode(strRowId, VerifyMethod.VerifyArrayInArrayFieldN4, PutMethod.DeleteField, getListMcf.get(idxInBucket), getCount, "",
                isDebug, isMcf, presetValuesMcf, presetFieldNamesMcf);
        // Delete of NewArray[0].
        processOneNode(strRowId, VerifyMethod.VerifyArrayInArrayFieldN4, PutMethod.DeleteField, getListScf.get(idxInBucket), getCount, "",
                isDebug, isScf, presetValuesScf, presetFieldNamesScf);
        idxInBucket++;
        getCount++;

        processOneNode(strRowId, VerifyMethod.VerifyArrayInArrayFieldN5, PutMethod.DeleteField, getListMcf.get(idxInBucket), getCount, "",
                isDebug, isMcf, presetValuesMcf, presetFieldNamesMcf);
        // Delete of NewArray[2] on two elements, the last of the 54 records.
        processOneNode(strRowId, VerifyMethod.VerifyArrayInArrayFieldN5, PutMethod.DeleteField, getListScf.get(idxInBucket), getCount, "",
                isDebug, isScf, presetValuesScf, presetFieldNamesScf);
        // After this pair idxInBucket is 54, the size of each fetched list, and getCount is 64,
        // the size of each preset list.
        idxInBucket++;
        getCount++;
    }
}
