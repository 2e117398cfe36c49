/*
 * Tests change-data records on a live cluster: documents go into JSON source tables, replication
 * copies their changes into a changelog stream, Kafka consumers read the records back, and the
 * code checks them. The main test writes the same rows to an mcf and an scf table and checks the
 * initial copy. It then runs a fixed script of row, map, array and field writes and matches each
 * record by its exact JSON head and tail, skipping the varying $opTime. Static counters and row
 * ids tie the write script to the verifiers, so both must change together. Other tests check
 * opTime order, bulk appends and merges, CF renames and nested-field updates.
 */
package com.galvitor.db.cdc.tests;

import com.galvitor.db.MapRDB;
import com.galvitor.db.Table;
import com.galvitor.db.impl.AdminImpl;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.rowcol.DBDocumentImpl;
import com.galvitor.db.rowcol.KeyValue;
import com.galvitor.db.rowcol.DBValueBuilderImpl.KeyValueBuilder;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.ClusterTest;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.ojai.Value;
import org.ojai.store.DocumentMutation;
import org.ojai.store.DocumentStore;
import org.ojai.store.cdc.ChangeDataRecordType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every test here creates real tables, changelog streams and consumers through TestCDPSUtil and
 * the admin opened in startupBeforeClass, so the class is grouped under the ClusterTest category.
 * The static fields are shared by all tests in the JVM. testJsonConsumer rewrites the row counters
 * that its verifiers read, and three tests reset TestStartTime before comparing record opTimes
 * with it.
 */
@Category(ClusterTest.class)
public class TestCDPSOpenFormatJSONWithCluster extends BaseTest {
  /**
   * Lower bound that received $opTime values must exceed. It is set when the class loads and set
   * again at the start of testArrayTS, testChangeCFMapping and testNestedCF, so each of those
   * compares against its own start rather than the class load time.
   */
  private static long TestStartTime = System.currentTimeMillis();
  private static final Logger _logger = LoggerFactory.getLogger(TestCDPSOpenFormatJSONWithCluster.class);
  /**
   * Source table paths for the two layouts. testJsonConsumer builds the mcf path with
   * replaceMcfJsonTable2 and the scf path with replaceScfJsonTable, and replicates both into the
   * one changelog stream at DST_TABLE_NAME.
   */
  private static final String SRC_MCF_TABLE_NAME = "/tmp/jtOpenFormatJsonMcf";
  private static final String SRC_SCF_TABLE_NAME = "/tmp/jtOpenFormatJsonScf";
  private static final String DST_TABLE_NAME = "/tmp/chgOpenFormatJson";
  /**
   * Topic names are joined to the stream path with a colon, so the mcf topic becomes
   * "/tmp/chgOpenFormatJson:jtOpenFormatJsonMcf". Each source table feeds its own topic, so the
   * two layouts can be read and checked separately.
   */
  private static final String DST_MCF_TOPIC_NAME = "jtOpenFormatJsonMcf";
  private static final String DST_SCF_TOPIC_NAME = "jtOpenFormatJsonScf";
  /**
   * Prefix for string row ids. Plain rows are "row0" to "row9"; the mixed rows get an extra "M",
   * giving "rowM10" to "rowM19". getRecHead expects the _id of each record in this form.
   */
  private static final String ROWID_PREFIX = "row";
  public static final String CONNECTION_URL = "ojai:mapr:";
  /**
   * Opened once in startupBeforeClass and closed in cleanupAfterClass; the table-replacing helpers
   * take it as their first argument.
   */
  private static AdminImpl testAdmin = null;
  /**
   * Row-index boundaries for testJsonConsumer. Index 0 holds the all-types row, 1 to initMapNum-1
   * the simple maps, initMapNum to initMCFNum-1 the array rows, and the rest up to initRowNum the
   * mixed rows. The test assigns these again and then raises initRowNum to 21 for the binary-id
   * row. verifyInitCopy and verifyBucketRepl read the updated values, so they must run after that
   * setup.
   */
  private static int initMapNum = 7;
  private static int initMCFNum= 10;
  private static int initRowNum= 20;

  /**
   * First row id touched by the bucket phase. The row, CF, map, array and field groups use ids 1
   * to 5 in turn, so they work on row1 to row5, all of which start as simple maps.
   */
  private static int bucketPutStartRow = 1;

  public TestCDPSOpenFormatJSONWithCluster() {}

  /**
   * Writes the shared all-types document from TestCDPSUtil under rowid, replacing any existing
   * row, and returns it so the caller keeps the value it wrote. In testJsonConsumer this produces
   * row0, whose record verifyDataWithAllTypes checks.
   */
  public static Document putDataWithAllTypes(String rowid, Table jsonTable) throws IOException {
    Document rec = TestCDPSUtil.getAllTypeRecord();
    jsonTable.insertOrReplace(rowid, rec);
    return rec;
  }

  /**
   * Stores a document whose only field "bytes" is a 256-byte buffer, under a binary row key built
   * from rowid, and returns that document. The binary key makes the record's _id non-string, and
   * verifyInitCopy reads that record last and only logs it.
   */
  public static Document putBinaryRow(byte[] rowid, Table jsonTable) throws IOException {
    ByteBuffer bbuf = ByteBuffer.allocate(256);
    // Fills positions 0 to 255 with their own index. The cast wraps 128 and above to negative byte
    // values, so the buffer holds each of the 256 byte patterns once.
    for (int i = 0; i < bbuf.capacity(); i++) {
      bbuf.put((byte) i);
    }
    // Moves the position back to 0 after the fill left it at the limit, so the buffer's remaining
    // bytes span the whole content when it is stored.
    bbuf.rewind();
    Document rec = new DBDocumentImpl();
    rec.set("bytes", bbuf);
    _logger.info("SUUU add byte rec:" + rec.asJsonString());
    // ByteBuffer.wrap shares the caller's array instead of copying it; KeyValueBuilder then builds
    // the binary _id value from that buffer.
    ByteBuffer bbRowid = ByteBuffer.wrap(rowid);
    Value rowkey = KeyValueBuilder.initFrom(bbRowid);
    jsonTable.insertOrReplace(rowkey, rec);
    return rec;
  }

  @BeforeClass
  public static void startupBeforeClass() throws IOException {
    // testAdmin is declared as AdminImpl, so the admin returned by newAdmin is cast. If newAdmin
    // returned another implementation, the cast would throw ClassCastException here and none of
    // the class's tests would run.
    testAdmin = (AdminImpl)MapRDBImpl.newAdmin();
  }

  @AfterClass
  public static void cleanupAfterClass() throws IOException, Exception {
    // Closes the shared admin after all tests have run; each test closes its own tables and
    // consumers.
    testAdmin.close();
    _logger.info("Done!");
  }

  /**
   * Builds the fixed start of a change record up to and including the "$opTime": key, leaving out
   * the time value that differs per run. With strRowId "row3" and a type whose toString is
   * "RECORD_INSERT", the result is {"_id":"row3","$opType":"$RECORD_INSERT","$opTime": which
   * verifyData matches with startsWith.
   */
  public static String getRecHead(String strRowId, ChangeDataRecordType recType) {
    return "{\"_id\":\"" + strRowId + "\",\"$opType\":\"$" + recType.toString() + "\",\"$opTime\":";
  }

  /**
   * The getOneMut helpers build the fixed end of an update record: a $mutations array with one
   * entry for fieldPath, plus the closing brace of the whole record. For "mapE" this gives
   * ,"$mutations":[{"$fieldPath":"mapE","$fieldOp":"$DELETE"}]} so an endsWith match also proves
   * the list holds just this one entry and is the record's last key.
   */
  public static String getOneMutFieldDelete(String fieldPath) {
    return ",\"$mutations\":[{\"$fieldPath\":\"" + fieldPath + "\",\"$fieldOp\":\"$DELETE\"}]}";
  }

  /**
   * Expected tail after replaceMap: the map at fieldPath is set whole to {fRep1:"replacedCF1",
   * fRep2:400}, with the int tagged as $numberInt, in a single $SET entry.
   */
  public static String getOneMutReplaceCFMap(String fieldPath) {
    return ",\"$mutations\":[{\"$fieldPath\":\"" + fieldPath +
            "\",\"$fieldOp\":\"$SET\",\"$fieldValue\":{\"fRep1\":\"replacedCF1\",\"fRep2\":{\"$numberInt\":400}}}]}";
  }

  /**
   * Expected tail after insertMap. It has the same single-$SET shape as the replace case and
   * carries {fIns1:"insertedCF1", fIns2:500}, so a replace and an insert at one path differ only
   * in their values.
   */
  public static String getOneMutInsertCFMap(String fieldPath) {
    return ",\"$mutations\":[{\"$fieldPath\":\"" + fieldPath +
            "\",\"$fieldOp\":\"$SET\",\"$fieldValue\":{\"fIns1\":\"insertedCF1\",\"fIns2\":{\"$numberInt\":500}}}]}";
  }

  /**
   * Expected tail for replaceArray: the array at fieldPath is set whole to three replacedItem
   * strings. The insert version below differs only in using the insertedItem strings.
   */
  public static String getOneMutReplaceSimpleArray(String fieldPath) {
    return ",\"$mutations\":[{\"$fieldPath\":\"" + fieldPath + "\",\"$fieldOp\":\"$SET\",\"$fieldValue\":[\"replacedItem1\",\"replacedItem2\",\"replacedItem3\"]}]}";
  }

  public static String getOneMutInsertSimpleArray(String fieldPath) {
    return ",\"$mutations\":[{\"$fieldPath\":\"" + fieldPath + "\",\"$fieldOp\":\"$SET\",\"$fieldValue\":[\"insertedItem1\",\"insertedItem2\",\"insertedItem3\"]}]}";
  }

  /**
   * Expected tail for replaceField: a single $SET of the plain string "replacedLeafNode" at
   * fieldPath. The value has no type tag because strings appear bare in this format.
   */
  public static String getOneMutReplaceSimpleField(String fieldPath) {
    return ",\"$mutations\":[{\"$fieldPath\":\"" + fieldPath + "\",\"$fieldOp\":\"$SET\",\"$fieldValue\":\"replacedLeafNode\"}]}";
  }

  /**
   * Expected tail for insertField, with the same shape as the replace case and "insertedLeafNode"
   * as the value.
   */
  public static String getOneMutInsertSimpleField(String fieldPath) {
    return ",\"$mutations\":[{\"$fieldPath\":\"" + fieldPath + "\",\"$fieldOp\":\"$SET\",\"$fieldValue\":\"insertedLeafNode\"}]}";
  }

  /**
   * Checks a change record by its two fixed ends: cdr must start with recPrefix and end with
   * recSuffix, which skips the $opTime value between them. Both checks are logged before either
   * assertion runs, so a record wrong at both ends reports both mismatches. The match is a plain
   * string comparison, so the order of keys inside the suffix matters as much as the values.
   */
  public static void verifyData(String recPrefix, String recSuffix, String cdr) {
    boolean prefixMatch = cdr.startsWith(recPrefix);
    boolean sufixMatch = cdr.endsWith(recSuffix);
    if (!prefixMatch) {
      _logger.error("head Mismatch! expect:\n" + recPrefix + ", get rec:\n" + cdr);
    }
    if (!sufixMatch) {
      _logger.error("body Mismatch! expect:\n" + recSuffix + ", get rec:\n" + cdr);
    }
    Assert.assertTrue(prefixMatch);
    Assert.assertTrue(sufixMatch);
  }

  /**
   * Expected record for row0 in the initial copy: an insert whose $$document is the full all-types
   * record. Keys are listed in ascending character order, uppercase names before lowercase. Number
   * and date types keep their tags, such as $numberByte, $numberFloat and $dateDay, so any change
   * in how a type is written breaks the match. The same string serves both the mcf and the scf
   * topic.
   */
  public static void verifyDataWithAllTypes(String strRowId, String incdr) {
    //remove Whitespace and Formfeed Character
    String cdr = incdr.trim();
    String recPrefix = getRecHead(strRowId, ChangeDataRecordType.RECORD_INSERT);
    String recSuffix = ",\"$$document\":{" +
            "\"Date\":{\"$dateDay\":\"1970-01-05\"}," +
            "\"Friends\":[\"Tomas\",\"Priya\",{\"$numberInt\":10}]," +
            "\"NAME\":\"TOMAS\",\"NULL\":null," +
            "\"Scores\":[{\"$numberInt\":10},{\"$numberInt\":20},{\"$numberInt\":30}]," +
            "\"Time\":{\"$time\":\"19:46:40.000\"}," +
            "\"binary3\":{\"$binary\":\"AAECAwQFBgcICQoLDA0ODxAREhMUFRYXGBkaGxwdHh8gISIjJCUmJygpKissLS4vMDEyMzQ1Njc4OTo7PD0+P0BBQkNERUZHSElKS0xNTk9QUVJTVFVWV1hZWltcXV5fYGFiYw==\"}," +
            "\"boolean\":false," +
            "\"byte\":{\"$numberByte\":100}," +
            "\"escapestring\":\"escape\\b\\f\\n\\r\\t\\\"\\\\string\"," +
            "\"map\":{\"Array2\":[-2321232.1234312,{\"$numberLong\":-50000},{\"$numberInt\":10}],\"LIST\":[\"Field1\",{\"$numberInt\":500},5555.5555],\"LIST2\":[\"Field1\",{\"$numberInt\":500},5555.5555,[{\"$numberInt\":500},{\"$numberInt\":1000},{\"$numberInt\":1500},{\"$numberInt\":2000}]],\"boolarray\":[false,true,true],\"boolean\":true,\"byte\":{\"$numberByte\":100},\"double1A\":10.12345,\"double1B\":-3.793147,\"double2A\":10.1234567890123,\"double2B\":-3.79314716921907,\"double3A\":10.1234567890123,\"double3B\":-3.79314716921907,\"double4A\":10.1234567890123,\"double4B\":-3.79314716921907,\"float1A\":{\"$numberFloat\":10.1234},\"float1B\":{\"$numberFloat\":-1.358},\"float2A\":{\"$numberFloat\":10.1235},\"float2B\":{\"$numberFloat\":-1.35888},\"float3A\":{\"$numberFloat\":10.1235},\"float3B\":{\"$numberFloat\":-1.35888},\"float4A\":{\"$numberFloat\":10.1235},\"float4B\":{\"$numberFloat\":-1.35888},\"int\":{\"$numberInt\":50000},\"long\":{\"$numberLong\":12345678999},\"negdate\":{\"$dateDay\":\"1018-03-26\"},\"negtimestamp\":{\"$date\":\"1016-02-25T08:02:03.004Z\"},\"posdate\":{\"$dateDay\":\"2018-03-26\"},\"postime\":{\"$time\":\"15:16:17.018\"},\"postimestamp\":{\"$date\":\"2017-02-25T08:02:03.004Z\"},\"short\":{\"$numberShort\":10000},\"string\":\"string\"}," +
            "\"string\":\"stringstrinstringstring\"}}";
    verifyData(recPrefix, recSuffix, cdr);
  }

  /**
   * Expected insert record for the array rows 7 to 9, whose $$document holds nested arrays, arrays
   * of maps and a null array item. The whole document is compared as text, so the element order
   * inside each array is checked too.
   */
  public static void verifyArrayWithAllTypes(String strRowId, String incdr) {
    //remove Whitespace and Formfeed Character
    String cdr = incdr.trim();
    String recPrefix = getRecHead(strRowId, ChangeDataRecordType.RECORD_INSERT);
    String recSuffix = ",\"$$document\":{" +
            "\"ArrayInArray\":[[\"student1\"],[\"G1\",\"G2\"],[{\"$numberInt\":91},{\"$numberInt\":92},{\"$numberInt\":93}]]," +
            "\"arrayF\":[[\"fieldValue1\"],{\"L1MapF1\":\"L1MapF1Value1\",\"L1MapF2\":\"L1MapF2Value2\"},[{\"L2MapF11\":\"L2MapF11Value11\"},{\"L2MapF21\":\"L2MapF21Value21\",\"L2MapF22\":\"L2MapF21Value22\"}],[[\"L3ArrayValue111\"],[\"L3ArrayValue121\"],[\"L3ArrayValue131\",\"L3ArrayValue132\"]]]," +
            "\"mapB\":{\"mapC\":{\"SimpleArray\":[\"spring\",null,\"fall\"]}}," +
            "\"mapD\":{\"MapInArray\":[{\"name\":\"kid1\"},{\"name\":\"kid2\",\"score\":{\"$numberInt\":82}}]}}}";
    verifyData(recPrefix, recSuffix, cdr);
  }

  /**
   * Expected insert record for the mixed rows on the mcf topic. It has the same fields as
   * verifyMixedCFsSCF but puts mapA, mapB and mapD before arrayG and arrayH, and inside mapB puts
   * fB and mapC before arrayJ, so the two layouts need separate expected strings.
   */
  public static void verifyMixedCFsMCF(String strRowId, String incdr) {
    //remove Whitespace and Formfeed Character
    String cdr = incdr.trim();
    String recPrefix = getRecHead(strRowId, ChangeDataRecordType.RECORD_INSERT);
    String recSuffix = ",\"$$document\":{" +
            "\"mapA\":{\"fA\":\"valueA\",\"mArray\":[{\"$numberInt\":100},{\"$numberInt\":200}]}," +
            "\"mapB\":{\"fB\":{\"$numberInt\":111},\"mapC\":{\"fC\":true,\"mapF\":{\"fF\":\"valueF\",\"arrayL\":[\"L0\",\"L1\",\"L2\"]}},\"arrayJ\":[\"J0\",\"J1\",\"J2\"]}," +
            "\"mapD\":{\"fD\":{\"$numberInt\":222},\"mapX\":{\"fX\":false}}," +
            "\"arrayG\":[\"G0\",\"G1\",\"G2\"]," +
            "\"arrayH\":[\"H0\",\"H1\",\"H2\"]}}";
    verifyData(recPrefix, recSuffix, cdr);
  }

  /**
   * The scf version sorts keys at every level, so arrayG and arrayH come first and arrayJ leads
   * inside mapB; only the key order differs from the mcf string.
   */
  public static void verifyMixedCFsSCF(String strRowId, String incdr) {
    //remove Whitespace and Formfeed Character
    String cdr = incdr.trim();
    String recPrefix = getRecHead(strRowId, ChangeDataRecordType.RECORD_INSERT);
    String recSuffix = ",\"$$document\":{" +
            "\"arrayG\":[\"G0\",\"G1\",\"G2\"]," +
            "\"arrayH\":[\"H0\",\"H1\",\"H2\"]," +
            "\"mapA\":{\"fA\":\"valueA\",\"mArray\":[{\"$numberInt\":100},{\"$numberInt\":200}]}," +
            "\"mapB\":{\"arrayJ\":[\"J0\",\"J1\",\"J2\"],\"fB\":{\"$numberInt\":111},\"mapC\":{\"fC\":true,\"mapF\":{\"arrayL\":[\"L0\",\"L1\",\"L2\"],\"fF\":\"valueF\"}}}," +
            "\"mapD\":{\"fD\":{\"$numberInt\":222},\"mapX\":{\"fX\":false}}}}";
    verifyData(recPrefix, recSuffix, cdr);
  }

  /**
   * Checks the prefix only, so nothing after $opTime, including the binary field, is compared.
   */
  public static void verifyBinaryRec(String strRowId, String incdr) {
    //remove Whitespace and Formfeed Character
    String cdr = incdr.trim();
    String recPrefix = getRecHead(strRowId, ChangeDataRecordType.RECORD_INSERT);
    Assert.assertTrue(cdr.startsWith(recPrefix));
  }

  /**
   * Expected insert record for the simple-map rows 1 to 6 in the initial copy: three maps, mapA,
   * mapB with a nested mapC, and mapD.
   */
  public static void verifySimpleMap(String strRowId, String incdr) {
    //remove Whitespace and Formfeed Character
    String cdr = incdr.trim();
    String recPrefix = getRecHead(strRowId, ChangeDataRecordType.RECORD_INSERT);
    String recSuffix = ",\"$$document\":{" +
            "\"mapA\":{\"fA\":\"valueA\"}," +
            "\"mapB\":{\"fB\":{\"$numberInt\":100},\"mapC\":{\"fC\":true}}," +
            "\"mapD\":{\"fD\":\"valueD\"}}}";
    verifyData(recPrefix, recSuffix, cdr);
  }

  /**
   * Expected record after replaceRow on row1. Its type is RECORD_INSERT, not an update, and it
   * carries the whole new document, so a row replace is checked as a fresh insert. Unlike the
   * initial-copy checks, it does not trim cdr, so trailing whitespace in the record would fail
   * endsWith.
   */
  public static void verifyReplaceRowMap(String strRowId, String cdr) {
    String recPrefix = getRecHead(strRowId, ChangeDataRecordType.RECORD_INSERT);
    String recSuffix = ",\"$$document\":{" +
            "\"mapA\":{\"fA\":\"replacedValueA\"}," +
            "\"mapB\":{\"fB\":{\"$numberInt\":200},\"mapC\":{\"fC\":false}}," +
            "\"mapD\":{\"fD\":\"replacedValueD\"}}}";
    verifyData(recPrefix, recSuffix, cdr);
  }

  /**
   * After deleteRow only the head is checked, with RECORD_DELETE as the type; nothing after
   * $opTime is compared.
   */
  public static void verifyRowDelete(String strRowId, String cdr) {
    String recPrefix = getRecHead(strRowId, ChangeDataRecordType.RECORD_DELETE);
    Assert.assertTrue(cdr.startsWith(recPrefix));
  }

  /**
   * Expected record after insertRow puts row1 back: again RECORD_INSERT, now carrying the inserted
   * values, 300 for mapB.fB and true for mapC.fC.
   */
  public static void verifyInsertRowMap(String strRowId, String cdr) {
    String recPrefix = getRecHead(strRowId, ChangeDataRecordType.RECORD_INSERT);
    String recSuffix = ",\"$$document\":{" +
            "\"mapA\":{\"fA\":\"insertedValueA\"}," +
            "\"mapB\":{\"fB\":{\"$numberInt\":300},\"mapC\":{\"fC\":true}}," +
            "\"mapD\":{\"fD\":\"insertedValueD\"}}}";
    verifyData(recPrefix, recSuffix, cdr);
  }

  /**
   * Expected update record for replaceMap at fieldPath: a RECORD_UPDATE head for strRowId and a
   * one-entry mutation list from getOneMutReplaceCFMap. A nested path such as "mapA.mapAX" must
   * appear in $fieldPath exactly as passed.
   */
  public static void verifyReplaceCFMap(String strRowId, String fieldPath, String cdr) {
    String recPrefix = getRecHead(strRowId, ChangeDataRecordType.RECORD_UPDATE);
    String recSuffix = getOneMutReplaceCFMap(fieldPath);
    verifyData(recPrefix, recSuffix, cdr);
  }

  /**
   * Update record for insertMap at fieldPath, with the same head as the replace check and its tail
   * from getOneMutInsertCFMap.
   */
  public static void verifyInsertCFMap(String strRowId, String fieldPath, String cdr) {
    String recPrefix = getRecHead(strRowId, ChangeDataRecordType.RECORD_UPDATE);
    String recSuffix = getOneMutInsertCFMap(fieldPath);
    verifyData(recPrefix, recSuffix, cdr);
  }

  /**
   * Update record for deleteField: one $DELETE entry for fieldPath with no $fieldValue.
   * verifyBucketRepl uses it for maps, arrays and plain fields alike.
   */
  public static void verifyFieldDelete(String strRowId, String fieldPath, String cdr) {
    String recPrefix = getRecHead(strRowId, ChangeDataRecordType.RECORD_UPDATE);
    String recSuffix = getOneMutFieldDelete(fieldPath);
    verifyData(recPrefix, recSuffix, cdr);
  }

  /**
   * Update record for replaceArray: one $SET carrying the replacedItem array.
   */
  public static void verifyReplaceSimpleArray(String strRowId, String fieldPath, String cdr) {
    String recPrefix = getRecHead(strRowId, ChangeDataRecordType.RECORD_UPDATE);
    String recSuffix = getOneMutReplaceSimpleArray(fieldPath);
    verifyData(recPrefix, recSuffix, cdr);
  }

  /**
   * Update record for insertArray: one $SET carrying the insertedItem array.
   */
  public static void verifyInsertSimpleArray(String strRowId, String fieldPath, String cdr) {
    String recPrefix = getRecHead(strRowId, ChangeDataRecordType.RECORD_UPDATE);
    String recSuffix = getOneMutInsertSimpleArray(fieldPath);
    verifyData(recPrefix, recSuffix, cdr);
  }

  /**
   * Update record for replaceField: one $SET of the replacedLeafNode string.
   */
  public static void verifyReplaceSimpleField(String strRowId, String fieldPath, String cdr) {
    String recPrefix = getRecHead(strRowId, ChangeDataRecordType.RECORD_UPDATE);
    String recSuffix = getOneMutReplaceSimpleField(fieldPath);
    verifyData(recPrefix, recSuffix, cdr);
  }

  /**
   * Update record for insertField: one $SET of the insertedLeafNode string.
   */
  public static void verifyInsertSimpleField(String strRowId, String fieldPath, String cdr) {
    String recPrefix = getRecHead(strRowId, ChangeDataRecordType.RECORD_UPDATE);
    String recSuffix = getOneMutInsertSimpleField(fieldPath);
    verifyData(recPrefix, recSuffix, cdr);
  }


  /**
   * The L, M and N checks follow row8 through a chain of array-item edits. Each expects a single
   * $SET of the whole array at the path written in its string, not at the item path that was
   * edited. L1: after "teacher1" replaces ArrayInArray[0], the array goes from
   * [["student1"],["G1","G2"],[91,92,93]] to ["teacher1",["G1","G2"],[91,92,93]].
   */
  public static void verifyArrayInArrayFieldL1(String strRowId, String fieldPath, String cdr) {
    String recPrefix = getRecHead(strRowId, ChangeDataRecordType.RECORD_UPDATE);
    String recSuffix = ",\"$mutations\":[{\"$fieldPath\":\"ArrayInArray\",\"$fieldOp\":\"$SET\",\"$fieldValue\":[\"teacher1\",[\"G1\",\"G2\"],[{\"$numberInt\":91},{\"$numberInt\":92},{\"$numberInt\":93}]]}]}";
    verifyData(recPrefix, recSuffix, cdr);
  }

  /**
   * L2: ArrayInArray[1][1] is set to "K", so the inner list ["G1","G2"] becomes ["G1","K"]; the
   * other elements stay as they were after L1.
   */
  public static void verifyArrayInArrayFieldL2(String strRowId, String fieldPath, String cdr) {
    String recPrefix = getRecHead(strRowId, ChangeDataRecordType.RECORD_UPDATE);
    String recSuffix = ",\"$mutations\":[{\"$fieldPath\":\"ArrayInArray\",\"$fieldOp\":\"$SET\",\"$fieldValue\":[\"teacher1\",[\"G1\",\"K\"],[{\"$numberInt\":91},{\"$numberInt\":92},{\"$numberInt\":93}]]}]}";
    verifyData(recPrefix, recSuffix, cdr);
  }

  /**
   * L3: the write targets ArrayInArray[1][3] on a two-item inner list. The expected array shows
   * "G3" directly after "K", as ["G1","K","G3"], with no null gap between them.
   */
  public static void verifyArrayInArrayFieldL3(String strRowId, String fieldPath, String cdr) {
    String recPrefix = getRecHead(strRowId, ChangeDataRecordType.RECORD_UPDATE);
    String recSuffix = ",\"$mutations\":[{\"$fieldPath\":\"ArrayInArray\",\"$fieldOp\":\"$SET\",\"$fieldValue\":[\"teacher1\",[\"G1\",\"K\",\"G3\"],[{\"$numberInt\":91},{\"$numberInt\":92},{\"$numberInt\":93}]]}]}";
    verifyData(recPrefix, recSuffix, cdr);
  }

  /**
   * L4: deleting ArrayInArray[0] removes "teacher1". The outer array shrinks from three elements
   * to two, and the former [1] and [2] move to [0] and [1].
   */
  public static void verifyArrayInArrayFieldL4(String strRowId, String fieldPath, String cdr) {
    String recPrefix = getRecHead(strRowId, ChangeDataRecordType.RECORD_UPDATE);
    String recSuffix = ",\"$mutations\":[{\"$fieldPath\":\"ArrayInArray\",\"$fieldOp\":\"$SET\",\"$fieldValue\":[[\"G1\",\"K\",\"G3\"],[{\"$numberInt\":91},{\"$numberInt\":92},{\"$numberInt\":93}]]}]}";
    verifyData(recPrefix, recSuffix, cdr);
  }

  /**
   * L5: after L4, the element at ArrayInArray[1] is [91,92,93], so deleting [1][1] removes 92 and
   * leaves [91,93]. verifyBucketRepl uses this check twice: the next delete, at [1][5], points
   * past the end of the list, and its record is expected to show the same array.
   */
  public static void verifyArrayInArrayFieldL5(String strRowId, String fieldPath, String cdr) {
    String recPrefix = getRecHead(strRowId, ChangeDataRecordType.RECORD_UPDATE);
    String recSuffix = ",\"$mutations\":[{\"$fieldPath\":\"ArrayInArray\",\"$fieldOp\":\"$SET\",\"$fieldValue\":[[\"G1\",\"K\",\"G3\"],[{\"$numberInt\":91},{\"$numberInt\":93}]]}]}";
    verifyData(recPrefix, recSuffix, cdr);
  }

  /**
   * L6: replaceArrayInArray sets ArrayInArray[1] to the three replacedItem strings, replacing
   * [91,93] as a whole.
   */
  public static void verifyArrayInArrayFieldL6(String strRowId, String fieldPath, String cdr) {
    String recPrefix = getRecHead(strRowId, ChangeDataRecordType.RECORD_UPDATE);
    String recSuffix = ",\"$mutations\":[{\"$fieldPath\":\"ArrayInArray\",\"$fieldOp\":\"$SET\",\"$fieldValue\":[[\"G1\",\"K\",\"G3\"],[\"replacedItem1\",\"replacedItem2\",\"replacedItem3\"]]}]}";
    verifyData(recPrefix, recSuffix, cdr);
  }

  /**
   * M1 to M6 trace mapB.mapC.SimpleArray, which starts as ["spring",null,"fall"]. M1 deletes item
   * 1, the null, which leaves ["spring","fall"].
   */
  public static void verifyArrayInArrayFieldM1(String strRowId, String fieldPath, String cdr) {
    String recPrefix = getRecHead(strRowId, ChangeDataRecordType.RECORD_UPDATE);
    String recSuffix = ",\"$mutations\":[{\"$fieldPath\":\"mapB.mapC.SimpleArray\",\"$fieldOp\":\"$SET\",\"$fieldValue\":[\"spring\",\"fall\"]}]}";
    verifyData(recPrefix, recSuffix, cdr);
  }

  /**
   * M2: item 1 is replaced with "summer", giving ["spring","summer"].
   */
  public static void verifyArrayInArrayFieldM2(String strRowId, String fieldPath, String cdr) {
    String recPrefix = getRecHead(strRowId, ChangeDataRecordType.RECORD_UPDATE);
    String recSuffix = ",\"$mutations\":[{\"$fieldPath\":\"mapB.mapC.SimpleArray\",\"$fieldOp\":\"$SET\",\"$fieldValue\":[\"spring\",\"summer\"]}]}";
    verifyData(recPrefix, recSuffix, cdr);
  }

  /**
   * M3: deleting item 0 leaves the one-item list ["summer"].
   */
  public static void verifyArrayInArrayFieldM3(String strRowId, String fieldPath, String cdr) {
    String recPrefix = getRecHead(strRowId, ChangeDataRecordType.RECORD_UPDATE);
    String recSuffix = ",\"$mutations\":[{\"$fieldPath\":\"mapB.mapC.SimpleArray\",\"$fieldOp\":\"$SET\",\"$fieldValue\":[\"summer\"]}]}";
    verifyData(recPrefix, recSuffix, cdr);
  }

  /**
   * M4: the write at index 2 on a one-item list lands directly after "summer", so the expected
   * array is ["summer","winter"].
   */
  public static void verifyArrayInArrayFieldM4(String strRowId, String fieldPath, String cdr) {
    String recPrefix = getRecHead(strRowId, ChangeDataRecordType.RECORD_UPDATE);
    String recSuffix = ",\"$mutations\":[{\"$fieldPath\":\"mapB.mapC.SimpleArray\",\"$fieldOp\":\"$SET\",\"$fieldValue\":[\"summer\",\"winter\"]}]}";
    verifyData(recPrefix, recSuffix, cdr);
  }

  /**
   * M5: the write at index 4 on a two-item list also appends, giving three items ending in
   * "nomoreseason".
   */
  public static void verifyArrayInArrayFieldM5(String strRowId, String fieldPath, String cdr) {
    String recPrefix = getRecHead(strRowId, ChangeDataRecordType.RECORD_UPDATE);
    String recSuffix = ",\"$mutations\":[{\"$fieldPath\":\"mapB.mapC.SimpleArray\",\"$fieldOp\":\"$SET\",\"$fieldValue\":[\"summer\",\"winter\",\"nomoreseason\"]}]}";
    verifyData(recPrefix, recSuffix, cdr);
   }

  /**
   * M6: index 0 is replaced with "spring", so only the first of the three items changes.
   */
  public static void verifyArrayInArrayFieldM6(String strRowId, String fieldPath, String cdr) {
    String recPrefix = getRecHead(strRowId, ChangeDataRecordType.RECORD_UPDATE);
    String recSuffix = ",\"$mutations\":[{\"$fieldPath\":\"mapB.mapC.SimpleArray\",\"$fieldOp\":\"$SET\",\"$fieldValue\":[\"spring\",\"winter\",\"nomoreseason\"]}]}";
    verifyData(recPrefix, recSuffix, cdr);
  }

  /**
   * N1 to N4 trace mapE.NewArray on the same row. N1 expects ["circle"] after a write at index 3,
   * so the new array holds one item, not four.
   */
  public static void verifyArrayInArrayFieldN1(String strRowId, String fieldPath, String cdr) {
    String recPrefix = getRecHead(strRowId, ChangeDataRecordType.RECORD_UPDATE);
    String recSuffix = ",\"$mutations\":[{\"$fieldPath\":\"mapE.NewArray\",\"$fieldOp\":\"$SET\",\"$fieldValue\":[\"circle\"]}]}";
    verifyData(recPrefix, recSuffix, cdr);
  }

  /**
   * N2: a write at index 2 on a one-item list appends "square".
   */
  public static void verifyArrayInArrayFieldN2(String strRowId, String fieldPath, String cdr) {
    String recPrefix = getRecHead(strRowId, ChangeDataRecordType.RECORD_UPDATE);
    String recSuffix = ",\"$mutations\":[{\"$fieldPath\":\"mapE.NewArray\",\"$fieldOp\":\"$SET\",\"$fieldValue\":[\"circle\",\"square\"]}]}";
    verifyData(recPrefix, recSuffix, cdr);
  }

  /**
   * N3: index 2 is written again. The array has only two items, so "rectangle" is appended as a
   * third item instead of replacing "square".
   */
  public static void verifyArrayInArrayFieldN3(String strRowId, String fieldPath, String cdr) {
    String recPrefix = getRecHead(strRowId, ChangeDataRecordType.RECORD_UPDATE);
    String recSuffix = ",\"$mutations\":[{\"$fieldPath\":\"mapE.NewArray\",\"$fieldOp\":\"$SET\",\"$fieldValue\":[\"circle\",\"square\",\"rectangle\"]}]}";
    verifyData(recPrefix, recSuffix, cdr);
  }

  /**
   * N4: deleting item 0 drops "circle" and leaves ["square","rectangle"]. verifyBucketRepl applies
   * this check twice: the next delete, at index 2, points past the end of the two-item list, and
   * its record is expected to carry the same array.
   */
  public static void verifyArrayInArrayFieldN4(String strRowId, String fieldPath, String cdr) {
    String recPrefix = getRecHead(strRowId, ChangeDataRecordType.RECORD_UPDATE);
    String recSuffix = ",\"$mutations\":[{\"$fieldPath\":\"mapE.NewArray\",\"$fieldOp\":\"$SET\",\"$fieldValue\":[\"square\",\"rectangle\"]}]}";
    verifyData(recPrefix, recSuffix, cdr);
  }

  /**
   * The O checks cover single updates that set and delete many paths at once, on rows rowM11 to
   * rowM15. O1 expects ten entries in a fixed order: field-level deletes and sets inside mapA and
   * mapB, all of mapD deleted, and mapE set as a new map. The whole list must match as text,
   * including its order.
   */
  public static void verifyMixedFieldO1(String strRowId, String fieldPath, String cdr) {
    String recPrefix = getRecHead(strRowId, ChangeDataRecordType.RECORD_UPDATE);
    String recSuffix = ",\"$mutations\":[{\"$fieldPath\":\"mapA.fA\",\"$fieldOp\":\"$DELETE\"},{\"$fieldPath\":\"mapA.fA2\",\"$fieldOp\":\"$SET\",\"$fieldValue\":\"setMixMapAfA2\"},{\"$fieldPath\":\"mapB.fB\",\"$fieldOp\":\"$DELETE\"},{\"$fieldPath\":\"mapB.fB21\",\"$fieldOp\":\"$SET\",\"$fieldValue\":{\"$numberInt\":21}},{\"$fieldPath\":\"mapB.mapC.fBC22\",\"$fieldOp\":\"$SET\",\"$fieldValue\":{\"$numberInt\":22}},{\"$fieldPath\":\"mapB.mapC.fC\",\"$fieldOp\":\"$DELETE\"},{\"$fieldPath\":\"mapB.mapC.mapF.fBCF23\",\"$fieldOp\":\"$SET\",\"$fieldValue\":{\"$numberInt\":23}},{\"$fieldPath\":\"mapB.mapC.mapF.fF\",\"$fieldOp\":\"$DELETE\"},{\"$fieldPath\":\"mapD\",\"$fieldOp\":\"$DELETE\"},{\"$fieldPath\":\"mapE\",\"$fieldOp\":\"$SET\",\"$fieldValue\":{\"fE6\":\"setMixMapEfB6\",\"fE7\":\"setMixMapEfB7\"}}]}";
    verifyData(recPrefix, recSuffix, cdr);
  }

  /**
   * O2 matches O1 without the two mapA entries, eight entries in all; one string serves both
   * layouts.
   */
  public static void verifyMixedFieldO2(String strRowId, String fieldPath, String cdr) {
    String recPrefix = getRecHead(strRowId, ChangeDataRecordType.RECORD_UPDATE);
    String recSuffix = ",\"$mutations\":[{\"$fieldPath\":\"mapB.fB\",\"$fieldOp\":\"$DELETE\"},{\"$fieldPath\":\"mapB.fB21\",\"$fieldOp\":\"$SET\",\"$fieldValue\":{\"$numberInt\":21}},{\"$fieldPath\":\"mapB.mapC.fBC22\",\"$fieldOp\":\"$SET\",\"$fieldValue\":{\"$numberInt\":22}},{\"$fieldPath\":\"mapB.mapC.fC\",\"$fieldOp\":\"$DELETE\"},{\"$fieldPath\":\"mapB.mapC.mapF.fBCF23\",\"$fieldOp\":\"$SET\",\"$fieldValue\":{\"$numberInt\":23}},{\"$fieldPath\":\"mapB.mapC.mapF.fF\",\"$fieldOp\":\"$DELETE\"},{\"$fieldPath\":\"mapD\",\"$fieldOp\":\"$DELETE\"},{\"$fieldPath\":\"mapE\",\"$fieldOp\":\"$SET\",\"$fieldValue\":{\"fE6\":\"setMixMapEfB6\",\"fE7\":\"setMixMapEfB7\"}}]}";
    verifyData(recPrefix, recSuffix, cdr);
  }

  /**
   * O3 edits arrays only. On the mcf topic mapA.mArray comes first, followed by arrayG, arrayH,
   * arrayI and then the mapB paths. The scf version that follows holds the same seven entries in
   * ascending path order.
   */
  public static void verifyMixedFieldO3mcf(String strRowId, String fieldPath, String cdr) {
    String recPrefix = getRecHead(strRowId, ChangeDataRecordType.RECORD_UPDATE);
    String recSuffix = ",\"$mutations\":[{\"$fieldPath\":\"mapA.mArray\",\"$fieldOp\":\"$SET\",\"$fieldValue\":[{\"$numberInt\":210}]},{\"$fieldPath\":\"arrayG\",\"$fieldOp\":\"$SET\",\"$fieldValue\":[\"NG0\",\"G2\"]},{\"$fieldPath\":\"arrayH\",\"$fieldOp\":\"$DELETE\"},{\"$fieldPath\":\"arrayI\",\"$fieldOp\":\"$SET\",\"$fieldValue\":[\"NI0\",\"NI1\",\"NI3\"]},{\"$fieldPath\":\"mapB.arrayJ\",\"$fieldOp\":\"$SET\",\"$fieldValue\":[\"J0\",\"J1\",\"NJ3\"]},{\"$fieldPath\":\"mapB.mapC.arrayK\",\"$fieldOp\":\"$DELETE\"},{\"$fieldPath\":\"mapB.mapC.mapF.arrayL\",\"$fieldOp\":\"$SET\",\"$fieldValue\":[\"NL0\",\"NL1\",\"NL3\"]}]}";
    verifyData(recPrefix, recSuffix, cdr);
  }

  /**
   * scf order for O3 is a plain path sort, so the top-level arrays come before mapA.mArray.
   */
  public static void verifyMixedFieldO3scf(String strRowId, String fieldPath, String cdr) {
    String recPrefix = getRecHead(strRowId, ChangeDataRecordType.RECORD_UPDATE);
    String recSuffix = ",\"$mutations\":[{\"$fieldPath\":\"arrayG\",\"$fieldOp\":\"$SET\",\"$fieldValue\":[\"NG0\",\"G2\"]},{\"$fieldPath\":\"arrayH\",\"$fieldOp\":\"$DELETE\"},{\"$fieldPath\":\"arrayI\",\"$fieldOp\":\"$SET\",\"$fieldValue\":[\"NI0\",\"NI1\",\"NI3\"]},{\"$fieldPath\":\"mapA.mArray\",\"$fieldOp\":\"$SET\",\"$fieldValue\":[{\"$numberInt\":210}]},{\"$fieldPath\":\"mapB.arrayJ\",\"$fieldOp\":\"$SET\",\"$fieldValue\":[\"J0\",\"J1\",\"NJ3\"]},{\"$fieldPath\":\"mapB.mapC.arrayK\",\"$fieldOp\":\"$DELETE\"},{\"$fieldPath\":\"mapB.mapC.mapF.arrayL\",\"$fieldOp\":\"$SET\",\"$fieldValue\":[\"NL0\",\"NL1\",\"NL3\"]}]}";
    verifyData(recPrefix, recSuffix, cdr);
  }

  /**
   * O4 has six entries, the O3 set without mapA.mArray. The mcf and scf strings are identical, so
   * the layout choice in processOneNode picks between equal expectations here.
   */
  public static void verifyMixedFieldO4mcf(String strRowId, String fieldPath, String cdr) {
    String recPrefix = getRecHead(strRowId, ChangeDataRecordType.RECORD_UPDATE);
    String recSuffix = ",\"$mutations\":[{\"$fieldPath\":\"arrayG\",\"$fieldOp\":\"$SET\",\"$fieldValue\":[\"NG0\",\"G2\"]},{\"$fieldPath\":\"arrayH\",\"$fieldOp\":\"$DELETE\"},{\"$fieldPath\":\"arrayI\",\"$fieldOp\":\"$SET\",\"$fieldValue\":[\"NI0\",\"NI1\",\"NI3\"]},{\"$fieldPath\":\"mapB.arrayJ\",\"$fieldOp\":\"$SET\",\"$fieldValue\":[\"J0\",\"J1\",\"NJ3\"]},{\"$fieldPath\":\"mapB.mapC.arrayK\",\"$fieldOp\":\"$DELETE\"},{\"$fieldPath\":\"mapB.mapC.mapF.arrayL\",\"$fieldOp\":\"$SET\",\"$fieldValue\":[\"NL0\",\"NL1\",\"NL3\"]}]}";
    verifyData(recPrefix, recSuffix, cdr);
  }

  /**
   * scf expectation for O4, the same text as the mcf one.
   */
  public static void verifyMixedFieldO4scf(String strRowId, String fieldPath, String cdr) {
    String recPrefix = getRecHead(strRowId, ChangeDataRecordType.RECORD_UPDATE);
    String recSuffix = ",\"$mutations\":[{\"$fieldPath\":\"arrayG\",\"$fieldOp\":\"$SET\",\"$fieldValue\":[\"NG0\",\"G2\"]},{\"$fieldPath\":\"arrayH\",\"$fieldOp\":\"$DELETE\"},{\"$fieldPath\":\"arrayI\",\"$fieldOp\":\"$SET\",\"$fieldValue\":[\"NI0\",\"NI1\",\"NI3\"]},{\"$fieldPath\":\"mapB.arrayJ\",\"$fieldOp\":\"$SET\",\"$fieldValue\":[\"J0\",\"J1\",\"NJ3\"]},{\"$fieldPath\":\"mapB.mapC.arrayK\",\"$fieldOp\":\"$DELETE\"},{\"$fieldPath\":\"mapB.mapC.mapF.arrayL\",\"$fieldOp\":\"$SET\",\"$fieldValue\":[\"NL0\",\"NL1\",\"NL3\"]}]}";
    verifyData(recPrefix, recSuffix, cdr);
  }

  /**
   * O5 combines the O1 and O3 edits into seventeen entries. On mcf the mapA, mapB, mapD and mapE
   * entries come first; the mapB array entries follow the mapB field entries, deepest first, and
   * arrayG, arrayH and arrayI come last.
   */
  public static void verifyMixedFieldO5mcf(String strRowId, String fieldPath, String cdr) {
    String recPrefix = getRecHead(strRowId, ChangeDataRecordType.RECORD_UPDATE);
    String recSuffix = ",\"$mutations\":[{\"$fieldPath\":\"mapA.fA\",\"$fieldOp\":\"$DELETE\"},{\"$fieldPath\":\"mapA.fA2\",\"$fieldOp\":\"$SET\",\"$fieldValue\":\"setMixMapAfA2\"},{\"$fieldPath\":\"mapA.mArray\",\"$fieldOp\":\"$SET\",\"$fieldValue\":[{\"$numberInt\":210}]},{\"$fieldPath\":\"mapB.fB\",\"$fieldOp\":\"$DELETE\"},{\"$fieldPath\":\"mapB.fB21\",\"$fieldOp\":\"$SET\",\"$fieldValue\":{\"$numberInt\":21}},{\"$fieldPath\":\"mapB.mapC.fBC22\",\"$fieldOp\":\"$SET\",\"$fieldValue\":{\"$numberInt\":22}},{\"$fieldPath\":\"mapB.mapC.fC\",\"$fieldOp\":\"$DELETE\"},{\"$fieldPath\":\"mapB.mapC.mapF.fBCF23\",\"$fieldOp\":\"$SET\",\"$fieldValue\":{\"$numberInt\":23}},{\"$fieldPath\":\"mapB.mapC.mapF.fF\",\"$fieldOp\":\"$DELETE\"},{\"$fieldPath\":\"mapB.mapC.mapF.arrayL\",\"$fieldOp\":\"$SET\",\"$fieldValue\":[\"NL0\",\"NL1\",\"NL3\"]},{\"$fieldPath\":\"mapB.mapC.arrayK\",\"$fieldOp\":\"$DELETE\"},{\"$fieldPath\":\"mapB.arrayJ\",\"$fieldOp\":\"$SET\",\"$fieldValue\":[\"J0\",\"J1\",\"NJ3\"]},{\"$fieldPath\":\"mapD\",\"$fieldOp\":\"$DELETE\"},{\"$fieldPath\":\"mapE\",\"$fieldOp\":\"$SET\",\"$fieldValue\":{\"fE6\":\"setMixMapEfB6\",\"fE7\":\"setMixMapEfB7\"}},{\"$fieldPath\":\"arrayG\",\"$fieldOp\":\"$SET\",\"$fieldValue\":[\"NG0\",\"G2\"]},{\"$fieldPath\":\"arrayH\",\"$fieldOp\":\"$DELETE\"},{\"$fieldPath\":\"arrayI\",\"$fieldOp\":\"$SET\",\"$fieldValue\":[\"NI0\",\"NI1\",\"NI3\"]}]}";
    verifyData(recPrefix, recSuffix, cdr);
  }

  /**
   * scf order for O5: the same seventeen entries in ascending path order, so arrayG to arrayI lead
   * and mapB.arrayJ sits before mapB.fB.
   */
  public static void verifyMixedFieldO5scf(String strRowId, String fieldPath, String cdr) {
    String recPrefix = getRecHead(strRowId, ChangeDataRecordType.RECORD_UPDATE);
    String recSuffix = ",\"$mutations\":[{\"$fieldPath\":\"arrayG\",\"$fieldOp\":\"$SET\",\"$fieldValue\":[\"NG0\",\"G2\"]},{\"$fieldPath\":\"arrayH\",\"$fieldOp\":\"$DELETE\"},{\"$fieldPath\":\"arrayI\",\"$fieldOp\":\"$SET\",\"$fieldValue\":[\"NI0\",\"NI1\",\"NI3\"]},{\"$fieldPath\":\"mapA.fA\",\"$fieldOp\":\"$DELETE\"},{\"$fieldPath\":\"mapA.fA2\",\"$fieldOp\":\"$SET\",\"$fieldValue\":\"setMixMapAfA2\"},{\"$fieldPath\":\"mapA.mArray\",\"$fieldOp\":\"$SET\",\"$fieldValue\":[{\"$numberInt\":210}]},{\"$fieldPath\":\"mapB.arrayJ\",\"$fieldOp\":\"$SET\",\"$fieldValue\":[\"J0\",\"J1\",\"NJ3\"]},{\"$fieldPath\":\"mapB.fB\",\"$fieldOp\":\"$DELETE\"},{\"$fieldPath\":\"mapB.fB21\",\"$fieldOp\":\"$SET\",\"$fieldValue\":{\"$numberInt\":21}},{\"$fieldPath\":\"mapB.mapC.arrayK\",\"$fieldOp\":\"$DELETE\"},{\"$fieldPath\":\"mapB.mapC.fBC22\",\"$fieldOp\":\"$SET\",\"$fieldValue\":{\"$numberInt\":22}},{\"$fieldPath\":\"mapB.mapC.fC\",\"$fieldOp\":\"$DELETE\"},{\"$fieldPath\":\"mapB.mapC.mapF.arrayL\",\"$fieldOp\":\"$SET\",\"$fieldValue\":[\"NL0\",\"NL1\",\"NL3\"]},{\"$fieldPath\":\"mapB.mapC.mapF.fBCF23\",\"$fieldOp\":\"$SET\",\"$fieldValue\":{\"$numberInt\":23}},{\"$fieldPath\":\"mapB.mapC.mapF.fF\",\"$fieldOp\":\"$DELETE\"},{\"$fieldPath\":\"mapD\",\"$fieldOp\":\"$DELETE\"},{\"$fieldPath\":\"mapE\",\"$fieldOp\":\"$SET\",\"$fieldValue\":{\"fE6\":\"setMixMapEfB6\",\"fE7\":\"setMixMapEfB7\"}}]}";
    verifyData(recPrefix, recSuffix, cdr);
  }

  /**
   * One constant per expected-record check. processOneNode maps each constant to its verify
   * method; O3 to O5 each stand for a pair of methods chosen by layout.
   */
  private enum VerifyMethod{
    VerifySimpleMap,
    VerifyReplaceRowMap,
    VerifyInsertRowMap,
    VerifyReplaceCFMap,
    VerifyInsertCFMap,
    VerifyRowDelete,
    VerifyFieldDelete,
    VerifyReplaceSimpleArray,
    VerifyInsertSimpleArray,
    VerifyReplaceSimpleField,
    VerifyInsertSimpleField,
    VerifyArrayInArrayFieldL1,
    VerifyArrayInArrayFieldL2,
    VerifyArrayInArrayFieldL3,
    VerifyArrayInArrayFieldL4,
    VerifyArrayInArrayFieldL5,
    VerifyArrayInArrayFieldL6,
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
    VerifyMixedFieldO1,
    VerifyMixedFieldO2,
    VerifyMixedFieldO3,
    VerifyMixedFieldO4,
    VerifyMixedFieldO5
  }

  private enum PutMethod{
    InsertMap,
    ReplaceMap,
    InsertArray,
    ReplaceArray,
    InsertField,
    ReplaceField,
    DeleteField
  }

  /**
   * Checks one consumed record. It decodes the record's value to text, logs it with its position
   * and layout when isDebug is set, and passes it to the verify method chosen by vfMethod together
   * with strRowId and, for field-level checks, putfield. Row-level checks do not take putfield, so
   * callers pass null for them.
   */
  public static void processOneNode(String strRowId, VerifyMethod vfMethod,
                                    ConsumerRecord<byte[], byte[]> crec, int idxInBucket,
                                    boolean isDebug, boolean isMcf, String putfield) throws IOException {

    byte[] cdr = crec.value();
    // new String uses the platform default charset. The expected strings are plain ASCII, so the
    // match holds wherever that charset decodes ASCII bytes unchanged.
    String rec = new String(cdr);

    if (isDebug) {
      _logger.info("bucket:"+ idxInBucket + (isMcf?"-mcf:":"-scf:") + rec);
    }

    // There is no default branch. Every constant has a case today, so a constant added without a
    // case would let its record pass unchecked.
    switch (vfMethod) {
      case VerifyReplaceRowMap:
        TestCDPSOpenFormatJSONWithCluster.verifyReplaceRowMap(strRowId, rec);
        break;
      case VerifyRowDelete:
        TestCDPSOpenFormatJSONWithCluster.verifyRowDelete(strRowId, rec);
        break;
      case VerifyInsertRowMap:
        TestCDPSOpenFormatJSONWithCluster.verifyInsertRowMap(strRowId, rec);
        break;

      case VerifySimpleMap:
        TestCDPSOpenFormatJSONWithCluster.verifySimpleMap(strRowId, rec);
        break;
      case VerifyReplaceCFMap:
        TestCDPSOpenFormatJSONWithCluster.verifyReplaceCFMap(strRowId, putfield, rec);
        break;
      case VerifyInsertCFMap:
        TestCDPSOpenFormatJSONWithCluster.verifyInsertCFMap(strRowId, putfield, rec);
        break;
      case VerifyFieldDelete:
        TestCDPSOpenFormatJSONWithCluster.verifyFieldDelete(strRowId, putfield, rec);
        break;

      case VerifyReplaceSimpleArray:
        TestCDPSOpenFormatJSONWithCluster.verifyReplaceSimpleArray(strRowId, putfield, rec);
        break;
      case VerifyInsertSimpleArray:
        TestCDPSOpenFormatJSONWithCluster.verifyInsertSimpleArray(strRowId, putfield, rec);
        break;
      case VerifyReplaceSimpleField:
        TestCDPSOpenFormatJSONWithCluster.verifyReplaceSimpleField(strRowId, putfield, rec);
        break;
      case VerifyInsertSimpleField:
        TestCDPSOpenFormatJSONWithCluster.verifyInsertSimpleField(strRowId, putfield, rec);
        break;

      case VerifyArrayInArrayFieldL1:
        TestCDPSOpenFormatJSONWithCluster.verifyArrayInArrayFieldL1(strRowId, putfield, rec);
        break;
      case VerifyArrayInArrayFieldL2:
        TestCDPSOpenFormatJSONWithCluster.verifyArrayInArrayFieldL2(strRowId, putfield, rec);
        break;
      case VerifyArrayInArrayFieldL3:
        TestCDPSOpenFormatJSONWithCluster.verifyArrayInArrayFieldL3(strRowId, putfield, rec);
        break;
      case VerifyArrayInArrayFieldL4:
        TestCDPSOpenFormatJSONWithCluster.verifyArrayInArrayFieldL4(strRowId, putfield, rec);
        break;
      case VerifyArrayInArrayFieldL5:
        TestCDPSOpenFormatJSONWithCluster.verifyArrayInArrayFieldL5(strRowId, putfield, rec);
        break;
      case VerifyArrayInArrayFieldL6:
        TestCDPSOpenFormatJSONWithCluster.verifyArrayInArrayFieldL6(strRowId, putfield, rec);
        break;

      case VerifyArrayInArrayFieldM1:
        TestCDPSOpenFormatJSONWithCluster.verifyArrayInArrayFieldM1(strRowId, putfield, rec);
        break;
      case VerifyArrayInArrayFieldM2:
        TestCDPSOpenFormatJSONWithCluster.verifyArrayInArrayFieldM2(strRowId, putfield, rec);
        break;
      case VerifyArrayInArrayFieldM3:
        TestCDPSOpenFormatJSONWithCluster.verifyArrayInArrayFieldM3(strRowId, putfield, rec);
        break;
      case VerifyArrayInArrayFieldM4:
        TestCDPSOpenFormatJSONWithCluster.verifyArrayInArrayFieldM4(strRowId, putfield, rec);
        break;
      case VerifyArrayInArrayFieldM5:
        TestCDPSOpenFormatJSONWithCluster.verifyArrayInArrayFieldM5(strRowId, putfield, rec);
        break;
      case VerifyArrayInArrayFieldM6:
        TestCDPSOpenFormatJSONWithCluster.verifyArrayInArrayFieldM6(strRowId, putfield, rec);
        break;

      case VerifyArrayInArrayFieldN1:
        TestCDPSOpenFormatJSONWithCluster.verifyArrayInArrayFieldN1(strRowId, putfield, rec);
        break;
      case VerifyArrayInArrayFieldN2:
        TestCDPSOpenFormatJSONWithCluster.verifyArrayInArrayFieldN2(strRowId, putfield, rec);
        break;
      case VerifyArrayInArrayFieldN3:
        TestCDPSOpenFormatJSONWithCluster.verifyArrayInArrayFieldN3(strRowId, putfield, rec);
        break;
      case VerifyArrayInArrayFieldN4:
        TestCDPSOpenFormatJSONWithCluster.verifyArrayInArrayFieldN4(strRowId, putfield, rec);
        break;

      case VerifyMixedFieldO1:
        TestCDPSOpenFormatJSONWithCluster.verifyMixedFieldO1(strRowId, putfield, rec);
        break;
      case VerifyMixedFieldO2:
        TestCDPSOpenFormatJSONWithCluster.verifyMixedFieldO2(strRowId, putfield, rec);
        break;
      case VerifyMixedFieldO3:
        // O3, O4 and O5 pick the mcf or scf expectation by isMcf because the two layouts list
        // mutations in different orders.
        if (isMcf) {
          TestCDPSOpenFormatJSONWithCluster.verifyMixedFieldO3mcf(strRowId, putfield, rec);
        } else {
          TestCDPSOpenFormatJSONWithCluster.verifyMixedFieldO3scf(strRowId, putfield, rec);
        }
        break;
      case VerifyMixedFieldO4:
        if (isMcf) {
          TestCDPSOpenFormatJSONWithCluster.verifyMixedFieldO4mcf(strRowId, putfield, rec);
        } else {
          TestCDPSOpenFormatJSONWithCluster.verifyMixedFieldO4scf(strRowId, putfield, rec);
        }
        break;
      case VerifyMixedFieldO5:
        if (isMcf) {
          TestCDPSOpenFormatJSONWithCluster.verifyMixedFieldO5mcf(strRowId, putfield, rec);
        } else {
          TestCDPSOpenFormatJSONWithCluster.verifyMixedFieldO5scf(strRowId, putfield, rec);
        }
        break;
    }
  }

  /**
   * Checks the initial-copy records for testJsonConsumer by position: record i must belong to the
   * row written i-th, and the index doubles as the row number. With the counters at 7, 10 and 21
   * it expects row0 with all types, row1 to row6 as simple maps, row7 to row9 as array rows,
   * rowM10 to rowM19 as mixed rows, and then the binary-id row. It must run after testJsonConsumer
   * has set the counters.
   */
  private void verifyInitCopy(List<ConsumerRecord<byte[], byte[]>> getList,
                              boolean isMcf, boolean isDebug) throws Exception {
    int getCount = 0;
    // Position 0 is row0, the all-types record, checked on its own before the loops.
    String strRowId = ROWID_PREFIX + getCount;
    String consumerTypeStr = (isMcf)? "-mcf-" : "-scf-";
    ConsumerRecord<byte[], byte[]> crec = null;
    byte[] cdr = null;
    crec = getList.get(getCount);
    cdr = crec.value();
    String rec = new String(cdr);
    if (isDebug) {
      _logger.info(consumerTypeStr + strRowId + "-" + rec);
    }

    TestCDPSOpenFormatJSONWithCluster.verifyDataWithAllTypes(strRowId, rec);
    getCount++;

    // Positions 1 to 6 are the simple-map rows.
    for (; getCount < initMapNum; getCount++) {
      strRowId = ROWID_PREFIX + getCount;
      crec = getList.get(getCount);
      cdr = crec.value();
      rec = new String(cdr);
      if (isDebug) {
        _logger.info(consumerTypeStr + strRowId + "-" + rec);
      }
      TestCDPSOpenFormatJSONWithCluster.verifySimpleMap(strRowId, rec);
    }

    // Positions 7 to 9 are the array rows.
    for (; getCount < initMCFNum; getCount++) {
      strRowId = ROWID_PREFIX + getCount;
      crec = getList.get(getCount);
      cdr = crec.value();
      rec = new String(cdr);
      if (isDebug) {
        _logger.info(consumerTypeStr + strRowId + "-" + rec);
      }
      TestCDPSOpenFormatJSONWithCluster.verifyArrayWithAllTypes(strRowId, rec);
    }

    // Positions 10 to 19 are the mixed rows. The bound is initRowNum-1 because initRowNum was
    // raised to 21 to count the binary row, which is not a mixed row. The id gains an "M", giving
    // "rowM10" and on.
    for (; getCount < initRowNum-1; getCount++) {
      strRowId = ROWID_PREFIX + "M" + getCount;
      crec = getList.get(getCount);
      cdr = crec.value();
      rec = new String(cdr);
      if (isDebug) {
        _logger.info(consumerTypeStr + strRowId + "-" + rec);
      }
      if (isMcf) {
        TestCDPSOpenFormatJSONWithCluster.verifyMixedCFsMCF(strRowId, rec);
      } else {
        TestCDPSOpenFormatJSONWithCluster.verifyMixedCFsSCF(strRowId, rec);
      }
    }

    // Position 20 is the binary-id record. It is read and logged but not compared, and the log
    // line reuses the last mixed row id.
    crec = getList.get(getCount);
    cdr = crec.value();
    rec = new String(cdr);
    if (isDebug) {
      _logger.info(consumerTypeStr + strRowId + "-" + rec);
    }
    getCount++;
    // Confirms that 21 positions were walked; getCount equals initRowNum here only if the counter
    // still matches the number of rows written.
    Assert.assertTrue(getCount == initRowNum);
  }

  /**
   * Checks the bucket-phase records in the exact order testJsonConsumer wrote them. Each
   * processOneNode call takes the next record, so adding, dropping or reordering a write there
   * needs the same change here. The row ids mirror the writer: row1 to row5 for the row, CF, map,
   * array and field groups, row8 for the array-item chain, and rowM11 to rowM15 for the mixed
   * updates, 59 records in all.
   */
  private void verifyBucketRepl(List<ConsumerRecord<byte[], byte[]>> getList,
                                boolean isMcf, boolean isDebug) throws Exception {
    int rowOpId = bucketPutStartRow;
    int idxInBucket = 0;

    // basic boundary op: replace row, delete row, insert row
    String strRowId = ROWID_PREFIX + rowOpId;
    // Java evaluates arguments left to right, so getList.get reads the current index, and the
    // idxInBucket++ argument then passes that same index before the counter moves on. For this
    // first call both are 0.
    processOneNode(strRowId, VerifyMethod.VerifyReplaceRowMap,
            getList.get(idxInBucket), idxInBucket++, isDebug, isMcf, null);
    processOneNode(strRowId, VerifyMethod.VerifyRowDelete,
            getList.get(idxInBucket), idxInBucket++, isDebug, isMcf, null);
    processOneNode(strRowId, VerifyMethod.VerifyInsertRowMap,
            getList.get(idxInBucket), idxInBucket++, isDebug, isMcf, null);
    _logger.info("passed verify bucket row mutation");

    // group1 Basic CF operations (createCF, deleteCF, replaceCF)
    // create new CF, replace CF, delete CF,
    int cfOpId = rowOpId + 1;
    // row2 gets the CF-level group: replace mapD, delete and reinsert mapB.mapC, then replace,
    // delete and reinsert mapE. Each write gives one single-mutation update record.
    strRowId = ROWID_PREFIX + cfOpId;
    processOneNode(strRowId, VerifyMethod.VerifyReplaceCFMap,
            getList.get(idxInBucket), idxInBucket++, isDebug, isMcf, "mapD");
    processOneNode(strRowId, VerifyMethod.VerifyFieldDelete,
            getList.get(idxInBucket), idxInBucket++, isDebug, isMcf, "mapB.mapC");
    processOneNode(strRowId, VerifyMethod.VerifyInsertCFMap,
            getList.get(idxInBucket), idxInBucket++, isDebug, isMcf, "mapB.mapC");
    processOneNode(strRowId, VerifyMethod.VerifyReplaceCFMap,
            getList.get(idxInBucket), idxInBucket++, isDebug, isMcf, "mapE");
    processOneNode(strRowId, VerifyMethod.VerifyFieldDelete,
            getList.get(idxInBucket), idxInBucket++, isDebug, isMcf, "mapE");
    processOneNode(strRowId, VerifyMethod.VerifyInsertCFMap,
            getList.get(idxInBucket), idxInBucket++, isDebug, isMcf, "mapE");
    _logger.info("passed verify bucket CF mutation");

    // group2 basic map operations (insertMap, deleteValue, updateValue)
    int mapOpId = cfOpId + 1;
    // row3 repeats the replace, delete and insert sequence on maps one level down, mapA.mapAX,
    // mapD.mapDX and mapE.mapEX, with the same expected tails as the CF group.
    strRowId = ROWID_PREFIX + mapOpId;
    processOneNode(strRowId, VerifyMethod.VerifyReplaceCFMap,
            getList.get(idxInBucket), idxInBucket++, isDebug, isMcf, "mapA.mapAX");
    processOneNode(strRowId, VerifyMethod.VerifyFieldDelete,
            getList.get(idxInBucket), idxInBucket++, isDebug, isMcf, "mapA.mapAX");
    processOneNode(strRowId, VerifyMethod.VerifyInsertCFMap,
            getList.get(idxInBucket), idxInBucket++, isDebug, isMcf, "mapA.mapAX");
    processOneNode(strRowId, VerifyMethod.VerifyReplaceCFMap,
            getList.get(idxInBucket), idxInBucket++, isDebug, isMcf, "mapD.mapDX");
    processOneNode(strRowId, VerifyMethod.VerifyFieldDelete,
            getList.get(idxInBucket), idxInBucket++, isDebug, isMcf, "mapD.mapDX");
    processOneNode(strRowId, VerifyMethod.VerifyInsertCFMap,
            getList.get(idxInBucket), idxInBucket++, isDebug, isMcf, "mapD.mapDX");
    processOneNode(strRowId, VerifyMethod.VerifyReplaceCFMap,
            getList.get(idxInBucket), idxInBucket++, isDebug, isMcf, "mapE.mapEX");
    processOneNode(strRowId, VerifyMethod.VerifyFieldDelete,
            getList.get(idxInBucket), idxInBucket++, isDebug, isMcf, "mapE.mapEX");
    processOneNode(strRowId, VerifyMethod.VerifyInsertCFMap,
            getList.get(idxInBucket), idxInBucket++, isDebug, isMcf, "mapE.mapEX");
    _logger.info("passed verify bucket map mutation");

    //-----array operation
    int aryOpId = mapOpId + 1;
    // row4 applies the sequence to the arrays at mapA.arrayAX, mapB.mapC.arrayAX and mapE.arrayAX.
    strRowId = ROWID_PREFIX + aryOpId;
    processOneNode(strRowId, VerifyMethod.VerifyReplaceSimpleArray,
            getList.get(idxInBucket), idxInBucket++, isDebug, isMcf, "mapA.arrayAX");
    processOneNode(strRowId, VerifyMethod.VerifyFieldDelete,
            getList.get(idxInBucket), idxInBucket++, isDebug, isMcf, "mapA.arrayAX");
    processOneNode(strRowId, VerifyMethod.VerifyInsertSimpleArray,
            getList.get(idxInBucket), idxInBucket++, isDebug, isMcf, "mapA.arrayAX");
    processOneNode(strRowId, VerifyMethod.VerifyReplaceSimpleArray,
            getList.get(idxInBucket), idxInBucket++, isDebug, isMcf, "mapB.mapC.arrayAX");
    processOneNode(strRowId, VerifyMethod.VerifyFieldDelete,
            getList.get(idxInBucket), idxInBucket++, isDebug, isMcf, "mapB.mapC.arrayAX");
    processOneNode(strRowId, VerifyMethod.VerifyInsertSimpleArray,
            getList.get(idxInBucket), idxInBucket++, isDebug, isMcf, "mapB.mapC.arrayAX");
    processOneNode(strRowId, VerifyMethod.VerifyReplaceSimpleArray,
            getList.get(idxInBucket), idxInBucket++, isDebug, isMcf, "mapE.arrayAX");
    processOneNode(strRowId, VerifyMethod.VerifyFieldDelete,
            getList.get(idxInBucket), idxInBucket++, isDebug, isMcf, "mapE.arrayAX");
    processOneNode(strRowId, VerifyMethod.VerifyInsertSimpleArray,
            getList.get(idxInBucket), idxInBucket++, isDebug, isMcf, "mapE.arrayAX");
    _logger.info("passed verify bucket array mutation");

    // ---map field operation
    int mfOpId = aryOpId + 1;
    // row5 runs the plain-field sequence at the top level, inside mapB and inside mapE.
    strRowId = ROWID_PREFIX + mfOpId;
    processOneNode(strRowId, VerifyMethod.VerifyReplaceSimpleField,
            getList.get(idxInBucket), idxInBucket++, isDebug, isMcf, "mfield");
    processOneNode(strRowId, VerifyMethod.VerifyFieldDelete,
            getList.get(idxInBucket), idxInBucket++, isDebug, isMcf, "mfield");
    processOneNode(strRowId, VerifyMethod.VerifyInsertSimpleField,
            getList.get(idxInBucket), idxInBucket++, isDebug, isMcf, "mfield");

    processOneNode(strRowId, VerifyMethod.VerifyReplaceSimpleField,
            getList.get(idxInBucket), idxInBucket++, isDebug, isMcf, "mapB.mfield");
    processOneNode(strRowId, VerifyMethod.VerifyFieldDelete,
            getList.get(idxInBucket), idxInBucket++, isDebug, isMcf, "mapB.mfield");
    processOneNode(strRowId, VerifyMethod.VerifyInsertSimpleField,
            getList.get(idxInBucket), idxInBucket++, isDebug, isMcf, "mapB.mfield");

    processOneNode(strRowId, VerifyMethod.VerifyReplaceSimpleField,
            getList.get(idxInBucket), idxInBucket++, isDebug, isMcf, "mapE.mfield");
    processOneNode(strRowId, VerifyMethod.VerifyFieldDelete,
            getList.get(idxInBucket), idxInBucket++, isDebug, isMcf, "mapE.mfield");
    processOneNode(strRowId, VerifyMethod.VerifyInsertSimpleField,
            getList.get(idxInBucket), idxInBucket++, isDebug, isMcf, "mapE.mfield");
    _logger.info("passed verify map field mutation");

    //******************** array/list operations ********************
    // basic array (ArrayInMap) operations delete/replace/insert item, delete/replace/insert array of map in map
    //--- array field operation
    int afOpId = initMapNum + 1;
    // The array-item chain runs on row8, initMapNum+1, one of the rows written with
    // putArrayWithAllTypes, so its arrays start from the values in verifyArrayWithAllTypes.
    strRowId = ROWID_PREFIX + afOpId;
    processOneNode(strRowId, VerifyMethod.VerifyArrayInArrayFieldL1,
            getList.get(idxInBucket), idxInBucket++, isDebug, isMcf, "ArrayInArray");
    processOneNode(strRowId, VerifyMethod.VerifyArrayInArrayFieldL2,
            getList.get(idxInBucket), idxInBucket++, isDebug, isMcf, "ArrayInArray");
    processOneNode(strRowId, VerifyMethod.VerifyArrayInArrayFieldL3,
            getList.get(idxInBucket), idxInBucket++, isDebug, isMcf, "ArrayInArray");
    processOneNode(strRowId, VerifyMethod.VerifyArrayInArrayFieldL4,
            getList.get(idxInBucket), idxInBucket++, isDebug, isMcf, "ArrayInArray");
    processOneNode(strRowId, VerifyMethod.VerifyArrayInArrayFieldL5,
            getList.get(idxInBucket), idxInBucket++, isDebug, isMcf, "ArrayInArray");
    // Second L5: the record from the delete at ArrayInArray[1][5], past the end of the list, is
    // expected to show the array unchanged.
    processOneNode(strRowId, VerifyMethod.VerifyArrayInArrayFieldL5,
            getList.get(idxInBucket), idxInBucket++, isDebug, isMcf, "ArrayInArray");
    processOneNode(strRowId, VerifyMethod.VerifyArrayInArrayFieldL6,
            getList.get(idxInBucket), idxInBucket++, isDebug, isMcf, "ArrayInArray");

    processOneNode(strRowId, VerifyMethod.VerifyArrayInArrayFieldM1,
            getList.get(idxInBucket), idxInBucket++, isDebug, isMcf, "mapB.mapC.SimpleArray");
    processOneNode(strRowId, VerifyMethod.VerifyArrayInArrayFieldM2,
            getList.get(idxInBucket), idxInBucket++, isDebug, isMcf, "mapB.mapC.SimpleArray");
    processOneNode(strRowId, VerifyMethod.VerifyArrayInArrayFieldM3,
            getList.get(idxInBucket), idxInBucket++, isDebug, isMcf, "mapB.mapC.SimpleArray");
    processOneNode(strRowId, VerifyMethod.VerifyArrayInArrayFieldM4,
            getList.get(idxInBucket), idxInBucket++, isDebug, isMcf, "mapB.mapC.SimpleArray");
    processOneNode(strRowId, VerifyMethod.VerifyArrayInArrayFieldM5,
            getList.get(idxInBucket), idxInBucket++, isDebug, isMcf, "mapB.mapC.SimpleArray");
    processOneNode(strRowId, VerifyMethod.VerifyArrayInArrayFieldM6,
            getList.get(idxInBucket), idxInBucket++, isDebug, isMcf, "mapB.mapC.SimpleArray");

    processOneNode(strRowId, VerifyMethod.VerifyArrayInArrayFieldN1,
            getList.get(idxInBucket), idxInBucket++, isDebug, isMcf, "mapE.NewArray");
    processOneNode(strRowId, VerifyMethod.VerifyArrayInArrayFieldN2,
            getList.get(idxInBucket), idxInBucket++, isDebug, isMcf, "mapE.NewArray");
    processOneNode(strRowId, VerifyMethod.VerifyArrayInArrayFieldN3,
            getList.get(idxInBucket), idxInBucket++, isDebug, isMcf, "mapE.NewArray");
    processOneNode(strRowId, VerifyMethod.VerifyArrayInArrayFieldN4,
            getList.get(idxInBucket), idxInBucket++, isDebug, isMcf, "mapE.NewArray");
    // Second N4: the delete at mapE.NewArray[2] targets a two-item list, so its record is expected
    // to repeat the N4 array.
    processOneNode(strRowId, VerifyMethod.VerifyArrayInArrayFieldN4,
            getList.get(idxInBucket), idxInBucket++, isDebug, isMcf, "mapE.NewArray");
    //*************** end array operations

    // ****************** mixed OP ***************
    int mixOpId = initMCFNum + 1;
    // Mixed updates start at rowM11, initMCFNum+1, and move one row per update up to rowM15.
    strRowId = ROWID_PREFIX + "M" + mixOpId;
    processOneNode(strRowId, VerifyMethod.VerifyMixedFieldO1,
            getList.get(idxInBucket), idxInBucket++, isDebug, isMcf, null);
    mixOpId++;
    strRowId = ROWID_PREFIX + "M" + mixOpId;
    processOneNode(strRowId, VerifyMethod.VerifyMixedFieldO2,
            getList.get(idxInBucket), idxInBucket++, isDebug, isMcf, null);
    mixOpId++;
    strRowId = ROWID_PREFIX + "M" + mixOpId;
    processOneNode(strRowId, VerifyMethod.VerifyMixedFieldO3,
            getList.get(idxInBucket), idxInBucket++, isDebug, isMcf, null);
    mixOpId++;
    strRowId = ROWID_PREFIX + "M" + mixOpId;
    processOneNode(strRowId, VerifyMethod.VerifyMixedFieldO4,
            getList.get(idxInBucket), idxInBucket++, isDebug, isMcf, null);
    mixOpId++;
    strRowId = ROWID_PREFIX + "M" + mixOpId;
    processOneNode(strRowId, VerifyMethod.VerifyMixedFieldO5,
            getList.get(idxInBucket), idxInBucket++, isDebug, isMcf, null);
    mixOpId++;
  }

  /**
   * Runs the full mcf and scf round trip. It writes 21 rows into each source table, replicates
   * both into one changelog stream, and reads the initial copy through a plain consumer and a
   * group consumer per topic. It then makes 59 more writes on each table and checks the resulting
   * records in order. Each write goes to the mcf table and then the scf table with the same
   * arguments, so the two topics differ only in key or mutation order.
   */
  @Test
  public void testJsonConsumer() throws Exception {
    String jsonMcfSrcTableName = null;
    String jsonScfSrcTableName = null;
    String cdpsDstTableName = null;
    String cdpsMcfDstTopicName = null;
    String cdpsScfDstTopicName = null;
    Table jsonMcfSrcTable = null;
    Table jsonScfSrcTable = null;
    List<Document> presetValuesMcf = null;
    List<Document> presetValuesScf = null;
    List<String> presetFieldNamesScf = null;
    List<String> presetFieldNamesMcf = null;
    int putCount = 0;
    Document arrayWithAllTypeRec = null;
    Document binaryIdRec = null;

    //Initialize parameters
    jsonMcfSrcTableName = SRC_MCF_TABLE_NAME;
    jsonScfSrcTableName = SRC_SCF_TABLE_NAME;
    cdpsDstTableName = DST_TABLE_NAME;
    // Full topic names use the "stream:topic" form, here
    // "/tmp/chgOpenFormatJson:jtOpenFormatJsonMcf" and the matching Scf name.
    cdpsMcfDstTopicName = cdpsDstTableName + ":" + DST_MCF_TOPIC_NAME;
    cdpsScfDstTopicName = cdpsDstTableName + ":" + DST_SCF_TOPIC_NAME;
    _logger.info("srcMcf:" + jsonMcfSrcTableName + "srcScf:" + jsonScfSrcTableName
            + " dst:" + cdpsDstTableName
            + " dstMcfTopic:" + cdpsMcfDstTopicName
            + " dstScfTopic:" + cdpsScfDstTopicName);

    // The preset lists record, for each write in order, the document written (null for deletes)
    // and the field path touched, once per layout.
    presetValuesMcf = new ArrayList<Document>();
    presetValuesScf = new ArrayList<Document>();
    presetFieldNamesMcf = new ArrayList<String>();
    presetFieldNamesScf = new ArrayList<String>();
    Document putrecMcf = null;
    Document putrecScf = null;

    // Setup failures are rethrown as IOException. This happens before any consumer exists and
    // before the try that owns the finally block below.
    try {
      //populate the source tables
      putCount = 0;
      // The mcf table comes from replaceMcfJsonTable2 and the scf table from replaceScfJsonTable;
      // the rest of the test writes the same rows to both.
      jsonMcfSrcTable = TestCDPSUtil.replaceMcfJsonTable2(testAdmin, jsonMcfSrcTableName);
      jsonScfSrcTable = TestCDPSUtil.replaceScfJsonTable(testAdmin, jsonScfSrcTableName);

      // row0 holds the all-types record.
      String strRowId = ROWID_PREFIX + putCount;
      putrecMcf = putDataWithAllTypes(strRowId, jsonMcfSrcTable);
      putrecScf = putDataWithAllTypes(strRowId, jsonScfSrcTable);
      presetValuesMcf.add(putrecMcf);
      presetValuesScf.add(putrecScf);
      presetFieldNamesMcf.add("");
      presetFieldNamesScf.add("");
      putCount++;

      // The counters are reassigned to the values that verifyInitCopy and verifyBucketRepl assume.
      // Changing one here shifts the row ids both verifiers expect.
      initMapNum = 7;
      for (; putCount < initMapNum; putCount++) {
        strRowId = ROWID_PREFIX + putCount;
        _logger.info("---put simpleMap to " + strRowId + " to table "+ jsonMcfSrcTableName);
        putrecMcf = TestCDPSJSONWithCluster.putSimpleMap(strRowId, jsonMcfSrcTable);
        _logger.info("---put simpleMap to " + strRowId + " to table "+ jsonScfSrcTableName);
        putrecScf = TestCDPSJSONWithCluster.putSimpleMap(strRowId, jsonScfSrcTable);
        presetValuesMcf.add(putrecMcf);
        presetValuesScf.add(putrecScf);
        presetFieldNamesMcf.add("");
        presetFieldNamesScf.add("");
      }

      // Rows 7 to 9 get the array document.
      initMCFNum = 10;
      for (; putCount < initMCFNum; putCount++) {
        strRowId = ROWID_PREFIX + putCount;
        _logger.info("---put ArrayWithAllTypes to " + strRowId + " to table "+ jsonMcfSrcTableName);
        putrecMcf = TestCDPSJSONWithCluster.putArrayWithAllTypes(strRowId, jsonMcfSrcTable);
        _logger.info("---put ArrayWithAllTypes to " + strRowId + " to table "+ jsonScfSrcTableName);
        putrecScf = TestCDPSJSONWithCluster.putArrayWithAllTypes(strRowId, jsonScfSrcTable);
        presetValuesMcf.add(putrecMcf);
        presetValuesScf.add(putrecScf);
        presetFieldNamesMcf.add("");
        presetFieldNamesScf.add("");
      }
      // Keeps the scf copy of the last array row written, row9, as the base document for the first
      // array-item edit on row8. The initial-copy records of these rows are checked against the
      // same expected string.
      arrayWithAllTypeRec = putrecScf;

      // Rows rowM10 to rowM19 get the mixed map-and-array document.
      initRowNum = 20;
      for (; putCount < initRowNum; putCount++) {
        strRowId = ROWID_PREFIX + "M" + putCount;
        _logger.info("---put mixed record to " + strRowId + " to table "+ jsonMcfSrcTableName);
        putrecMcf = TestCDPSJSONWithCluster.putMixMapArray(strRowId, jsonMcfSrcTable);
        _logger.info("---put mixed record to " + strRowId + " to table "+ jsonScfSrcTableName);
        putrecScf = TestCDPSJSONWithCluster.putMixMapArray(strRowId, jsonScfSrcTable);
        presetValuesMcf.add(putrecMcf);
        presetValuesScf.add(putrecScf);
        presetFieldNamesMcf.add("");
        presetFieldNamesScf.add("");
      }

      // Raises initRowNum to 21 for the binary-id row added next; verifyInitCopy and the bucket
      // count further down both rely on this.
      initRowNum++;
      // A 13-byte binary id; the same id is written to both tables.
      byte[] rowid={0, 10, 20, 30, 40, 50, 60, 70, 80, 90, 100, 110, 120};
      binaryIdRec = putBinaryRow(rowid, jsonMcfSrcTable);
      binaryIdRec = putBinaryRow(rowid, jsonScfSrcTable);
      presetValuesMcf.add(binaryIdRec);
      presetValuesScf.add(binaryIdRec);
      presetFieldNamesMcf.add("");
      presetFieldNamesScf.add("");

      // putCount reaches 21 here, equal to initRowNum, so bucket-phase writes are counted from 21.
      putCount++;

      // The stream and both replicas are created only after all 21 rows exist. The first records
      // read from each topic are then the insert records that verifyInitCopy checks.
      TestCDPSUtil.replaceStreamTable(cdpsDstTableName);
      TestCDPSUtil.setupCDPSReplica(jsonMcfSrcTableName, cdpsDstTableName, cdpsMcfDstTopicName);
      TestCDPSUtil.setupCDPSReplica(jsonScfSrcTableName, cdpsDstTableName, cdpsScfDstTopicName);
    } catch (Exception e) {
      throw new IOException(e);
    }
    KafkaConsumer<byte[], byte[]> consumerMcf = null;
    KafkaConsumer<byte[], byte[]> consumerScf = null;
    KafkaConsumer<byte[], byte[]> consumerMcfGrp = null;
    KafkaConsumer<byte[], byte[]> consumerScfGrp = null;
    List<ConsumerRecord<byte[], byte[]>> getListMcf = null;
    List<ConsumerRecord<byte[], byte[]>> getListScf = null;
    List<ConsumerRecord<byte[], byte[]>> getListMcfGrp = null;
    List<ConsumerRecord<byte[], byte[]>> getListScfGrp = null;

    Document mutrecMcf = null;
    Document mutrecScf = null;
    boolean isDebug = true;

    try {
    // Each topic gets one consumer without a group and one with a group id. All four lists are
    // checked with the same expectations, so both kinds of consumer must receive the same records.
    consumerMcf = TestCDPSUtil.startByteArrayConsumer(cdpsMcfDstTopicName, false, null);
    consumerScf = TestCDPSUtil.startByteArrayConsumer(cdpsScfDstTopicName, false, null);

    consumerMcfGrp = TestCDPSUtil.startByteArrayConsumer(cdpsMcfDstTopicName, true, "cdcOfJsonMcf1");
    consumerScfGrp = TestCDPSUtil.startByteArrayConsumer(cdpsScfDstTopicName, true, "cdcOfJsonScf1");

    // Each list is fetched with initRowNum, 21, as the count, which matches the positions
    // verifyInitCopy walks.
    getListMcf = TestCDPSUtil.fetchByteArrayData(initRowNum, consumerMcf);
    getListScf = TestCDPSUtil.fetchByteArrayData(initRowNum, consumerScf);

    getListMcfGrp = TestCDPSUtil.fetchByteArrayData(initRowNum, consumerMcfGrp);
    getListScfGrp = TestCDPSUtil.fetchByteArrayData(initRowNum, consumerScfGrp);

    // The layout flag picks the mcf or scf expected strings for the mixed rows.
    verifyInitCopy(getListMcf, true, isDebug);
    verifyInitCopy(getListScf, false, isDebug);
    verifyInitCopy(getListMcfGrp, true, isDebug);
    verifyInitCopy(getListScfGrp, false, isDebug);
    _logger.info("passed verify mutations from copyRegion, getCount " + initRowNum);

    //******************** Test Buckets Replication update scf, mcf ***************
    // Test Basic Table operations:(replaceRow (create/delete/replace)).
    _logger.info("putCount " + putCount
            + ". Now generating mutations for bucket replication:");
    _logger.info("bucket row put start at " + putCount);
    // row1: the whole row is replaced, deleted and inserted again on both tables. The verifier
    // expects RECORD_INSERT, RECORD_DELETE and RECORD_INSERT, in that order.
    int rowOpId = bucketPutStartRow;
    String strRowId = ROWID_PREFIX + rowOpId;
    mutrecMcf = TestCDPSJSONWithCluster.replaceRow(strRowId, jsonMcfSrcTable);
    mutrecScf = TestCDPSJSONWithCluster.replaceRow(strRowId, jsonScfSrcTable);
    presetValuesMcf.add(mutrecMcf);
    presetValuesScf.add(mutrecScf);
    presetFieldNamesMcf.add("");
    presetFieldNamesScf.add("");
    putCount++;

    TestCDPSJSONWithCluster.deleteRow(strRowId, jsonMcfSrcTable);
    TestCDPSJSONWithCluster.deleteRow(strRowId, jsonScfSrcTable);
    // Deletes return no document, so null is stored to keep the preset lists aligned with write
    // positions.
    presetValuesMcf.add(null);
    presetValuesScf.add(null);
    presetFieldNamesMcf.add("");
    presetFieldNamesScf.add("");
    putCount++;

    mutrecMcf = TestCDPSJSONWithCluster.insertRow(strRowId, jsonMcfSrcTable);
    mutrecScf = TestCDPSJSONWithCluster.insertRow(strRowId, jsonScfSrcTable);
    presetValuesMcf.add(mutrecMcf);
    presetValuesScf.add(mutrecScf);
    presetFieldNamesMcf.add("");
    presetFieldNamesScf.add("");
    putCount++;

    //******************* test CF operations: CreateCF/deleteCF==> rowMutation delete cf replaceCF ==> rowMutation (delete CF, create new CF)
    _logger.info("bucket CF put start at " + putCount);
    // CF group on row2. These six writes must match the six checks in verifyBucketRepl in path and
    // order.
    int cfOpId = rowOpId + 1;
    strRowId = ROWID_PREFIX + cfOpId;
    mutrecMcf = TestCDPSJSONWithCluster.replaceMap(strRowId, "mapD", jsonMcfSrcTable);
    mutrecScf = TestCDPSJSONWithCluster.replaceMap(strRowId, "mapD", jsonScfSrcTable);
    presetValuesMcf.add(mutrecMcf);
    presetValuesScf.add(mutrecScf);
    presetFieldNamesMcf.add("mapD");
    presetFieldNamesScf.add("mapD");
    putCount++;

    TestCDPSJSONWithCluster.deleteField(strRowId, "mapB.mapC", jsonMcfSrcTable);
    TestCDPSJSONWithCluster.deleteField(strRowId, "mapB.mapC", jsonScfSrcTable);
    presetValuesMcf.add(null);
    presetValuesScf.add(null);
    presetFieldNamesMcf.add("mapB.mapC");
    presetFieldNamesScf.add("mapB.mapC");
    putCount++;

    mutrecMcf = TestCDPSJSONWithCluster.insertMap(strRowId, "mapB.mapC", jsonMcfSrcTable);
    mutrecScf = TestCDPSJSONWithCluster.insertMap(strRowId, "mapB.mapC", jsonScfSrcTable);
    presetValuesMcf.add(mutrecMcf);
    presetValuesScf.add(mutrecScf);
    presetFieldNamesMcf.add("mapB.mapC");
    presetFieldNamesScf.add("mapB.mapC");
    putCount++;

    mutrecMcf = TestCDPSJSONWithCluster.replaceMap(strRowId, "mapE", jsonMcfSrcTable);
    mutrecScf = TestCDPSJSONWithCluster.replaceMap(strRowId, "mapE", jsonScfSrcTable);
    presetValuesMcf.add(mutrecMcf);
    presetValuesScf.add(mutrecScf);
    presetFieldNamesMcf.add("mapE");
    presetFieldNamesScf.add("mapE");
    putCount++;

    TestCDPSJSONWithCluster.deleteField(strRowId, "mapE", jsonMcfSrcTable);
    TestCDPSJSONWithCluster.deleteField(strRowId, "mapE", jsonScfSrcTable);
    presetValuesMcf.add(null);
    presetValuesScf.add(null);
    presetFieldNamesMcf.add("mapE");
    presetFieldNamesScf.add("mapE");
    putCount++;

    mutrecMcf = TestCDPSJSONWithCluster.insertMap(strRowId, "mapE", jsonMcfSrcTable);
    mutrecScf = TestCDPSJSONWithCluster.insertMap(strRowId, "mapE", jsonScfSrcTable);
    presetValuesMcf.add(mutrecMcf);
    presetValuesScf.add(mutrecScf);
    presetFieldNamesMcf.add("mapE");
    presetFieldNamesScf.add("mapE");
    putCount++;

    //********************************************** test basic map ops (insertMap, deleteValue, updateValue)
    _logger.info("bucket map put start at " + putCount);
    // Map group on row3: nine writes, replacing, deleting and inserting mapA.mapAX, mapD.mapDX and
    // mapE.mapEX.
    int mapOpId = cfOpId + 1;
    strRowId = ROWID_PREFIX + mapOpId;
    // replace/delete/insert field in map
    mutrecMcf = TestCDPSJSONWithCluster.replaceMap(strRowId, "mapA.mapAX", jsonMcfSrcTable);
    mutrecScf = TestCDPSJSONWithCluster.replaceMap(strRowId, "mapA.mapAX", jsonScfSrcTable);
    presetValuesMcf.add(mutrecMcf);
    presetValuesScf.add(mutrecScf);
    presetFieldNamesMcf.add("mapA.mapAX");
    presetFieldNamesScf.add("mapA.mapAX");
    putCount++;

    TestCDPSJSONWithCluster.deleteField(strRowId, "mapA.mapAX", jsonMcfSrcTable);
    TestCDPSJSONWithCluster.deleteField(strRowId, "mapA.mapAX", jsonScfSrcTable);
    presetValuesMcf.add(null);
    presetValuesScf.add(null);
    presetFieldNamesMcf.add("mapA.mapAX");
    presetFieldNamesScf.add("mapA.mapAX");
    putCount++;

    mutrecMcf = TestCDPSJSONWithCluster.insertMap(strRowId, "mapA.mapAX", jsonMcfSrcTable);
    mutrecScf = TestCDPSJSONWithCluster.insertMap(strRowId, "mapA.mapAX", jsonScfSrcTable);
    presetValuesMcf.add(mutrecMcf);
    presetValuesScf.add(mutrecScf);
    presetFieldNamesMcf.add("mapA.mapAX");
    presetFieldNamesScf.add("mapA.mapAX");
    putCount++;

    mutrecMcf = TestCDPSJSONWithCluster.replaceMap(strRowId, "mapD.mapDX", jsonMcfSrcTable);
    mutrecScf = TestCDPSJSONWithCluster.replaceMap(strRowId, "mapD.mapDX", jsonScfSrcTable);
    presetValuesMcf.add(mutrecMcf);
    presetValuesScf.add(mutrecScf);
    presetFieldNamesMcf.add("mapD.mapDX");
    presetFieldNamesScf.add("mapD.mapDX");
    putCount++;

    TestCDPSJSONWithCluster.deleteField(strRowId, "mapD.mapDX", jsonMcfSrcTable);
    TestCDPSJSONWithCluster.deleteField(strRowId, "mapD.mapDX", jsonScfSrcTable);
    presetValuesMcf.add(null);
    presetValuesScf.add(null);
    presetFieldNamesMcf.add("mapD.mapDX");
    presetFieldNamesScf.add("mapD.mapDX");
    putCount++;

    mutrecMcf = TestCDPSJSONWithCluster.insertMap(strRowId, "mapD.mapDX", jsonMcfSrcTable);
    mutrecScf = TestCDPSJSONWithCluster.insertMap(strRowId, "mapD.mapDX", jsonScfSrcTable);
    presetValuesMcf.add(mutrecMcf);
    presetValuesScf.add(mutrecScf);
    presetFieldNamesMcf.add("mapD.mapDX");
    presetFieldNamesScf.add("mapD.mapDX");
    putCount++;

    // replace/delete/insert field in map of map
    mutrecMcf = TestCDPSJSONWithCluster.replaceMap(strRowId, "mapE.mapEX", jsonMcfSrcTable);
    mutrecScf = TestCDPSJSONWithCluster.replaceMap(strRowId, "mapE.mapEX", jsonScfSrcTable);
    presetValuesMcf.add(mutrecMcf);
    presetValuesScf.add(mutrecScf);
    presetFieldNamesMcf.add("mapE.mapEX");
    presetFieldNamesScf.add("mapE.mapEX");
    putCount++;

    TestCDPSJSONWithCluster.deleteField(strRowId, "mapE.mapEX", jsonMcfSrcTable);
    TestCDPSJSONWithCluster.deleteField(strRowId, "mapE.mapEX", jsonScfSrcTable);
    presetValuesMcf.add(null);
    presetValuesScf.add(null);
    presetFieldNamesMcf.add("mapE.mapEX");
    presetFieldNamesScf.add("mapE.mapEX");
    putCount++;

    mutrecMcf =  TestCDPSJSONWithCluster.insertMap(strRowId, "mapE.mapEX", jsonMcfSrcTable);
    mutrecScf =  TestCDPSJSONWithCluster.insertMap(strRowId, "mapE.mapEX", jsonScfSrcTable);
    presetValuesMcf.add(mutrecMcf);
    presetValuesScf.add(mutrecScf);
    presetFieldNamesMcf.add("mapE.mapEX");
    presetFieldNamesScf.add("mapE.mapEX");
    putCount++;

    //******************** test array operation
    // replace/delete/insert array in map
    _logger.info("bucket array put start at " + putCount);
    // Array group on row4: nine writes on arrayAX inside mapA, mapB.mapC and mapE.
    int aryOpId = mapOpId + 1;
    strRowId = ROWID_PREFIX + aryOpId;
    mutrecMcf = TestCDPSJSONWithCluster.replaceArray(strRowId, "mapA.arrayAX", jsonMcfSrcTable);
    mutrecScf = TestCDPSJSONWithCluster.replaceArray(strRowId, "mapA.arrayAX", jsonScfSrcTable);
    presetValuesMcf.add(mutrecMcf);
    presetValuesScf.add(mutrecScf);
    presetFieldNamesMcf.add("mapA.arrayAX");
    presetFieldNamesScf.add("mapA.arrayAX");
    putCount++;

    TestCDPSJSONWithCluster.deleteField(strRowId, "mapA.arrayAX", jsonMcfSrcTable);
    TestCDPSJSONWithCluster.deleteField(strRowId, "mapA.arrayAX", jsonScfSrcTable);
    presetValuesMcf.add(null);
    presetValuesScf.add(null);
    presetFieldNamesMcf.add("mapA.arrayAX");
    presetFieldNamesScf.add("mapA.arrayAX");
    putCount++;

    mutrecMcf = TestCDPSJSONWithCluster.insertArray(strRowId, "mapA.arrayAX", jsonMcfSrcTable);
    mutrecScf = TestCDPSJSONWithCluster.insertArray(strRowId, "mapA.arrayAX", jsonScfSrcTable);
    presetValuesMcf.add(mutrecMcf);
    presetValuesScf.add(mutrecScf);
    presetFieldNamesMcf.add("mapA.arrayAX");
    presetFieldNamesScf.add("mapA.arrayAX");
    putCount++;

    // replace/delete/insert array in map of map
    mutrecMcf = TestCDPSJSONWithCluster.replaceArray(strRowId, "mapB.mapC.arrayAX", jsonMcfSrcTable);
    mutrecScf = TestCDPSJSONWithCluster.replaceArray(strRowId, "mapB.mapC.arrayAX", jsonScfSrcTable);
    presetValuesMcf.add(mutrecMcf);
    presetValuesScf.add(mutrecScf);
    presetFieldNamesMcf.add("mapB.mapC.arrayAX");
    presetFieldNamesScf.add("mapB.mapC.arrayAX");
    putCount++;

    TestCDPSJSONWithCluster.deleteField(strRowId, "mapB.mapC.arrayAX", jsonMcfSrcTable);
    TestCDPSJSONWithCluster.deleteField(strRowId, "mapB.mapC.arrayAX", jsonScfSrcTable);
    presetValuesMcf.add(null);
    presetValuesScf.add(null);
    presetFieldNamesMcf.add("mapB.mapC.arrayAX");
    presetFieldNamesScf.add("mapB.mapC.arrayAX");
    putCount++;

    mutrecMcf = TestCDPSJSONWithCluster.insertArray(strRowId, "mapB.mapC.arrayAX", jsonMcfSrcTable);
    mutrecScf = TestCDPSJSONWithCluster.insertArray(strRowId, "mapB.mapC.arrayAX", jsonScfSrcTable);
    presetValuesMcf.add(mutrecMcf);
    presetValuesScf.add(mutrecScf);
    presetFieldNamesMcf.add("mapB.mapC.arrayAX");
    presetFieldNamesScf.add("mapB.mapC.arrayAX");
    putCount++;

    mutrecMcf = TestCDPSJSONWithCluster.replaceArray(strRowId, "mapE.arrayAX", jsonMcfSrcTable);
    mutrecScf = TestCDPSJSONWithCluster.replaceArray(strRowId, "mapE.arrayAX", jsonScfSrcTable);
    presetValuesMcf.add(mutrecMcf);
    presetValuesScf.add(mutrecScf);
    presetFieldNamesMcf.add("mapE.arrayAX");
    presetFieldNamesScf.add("mapE.arrayAX");
    putCount++;

    TestCDPSJSONWithCluster.deleteField(strRowId, "mapE.arrayAX", jsonMcfSrcTable);
    TestCDPSJSONWithCluster.deleteField(strRowId, "mapE.arrayAX", jsonScfSrcTable);
    presetValuesMcf.add(null);
    presetValuesScf.add(null);
    presetFieldNamesMcf.add("mapE.arrayAX");
    presetFieldNamesScf.add("mapE.arrayAX");
    putCount++;

    mutrecMcf = TestCDPSJSONWithCluster.insertArray(strRowId, "mapE.arrayAX", jsonMcfSrcTable);
    mutrecScf = TestCDPSJSONWithCluster.insertArray(strRowId, "mapE.arrayAX", jsonScfSrcTable);
    presetValuesMcf.add(mutrecMcf);
    presetValuesScf.add(mutrecScf);
    presetFieldNamesMcf.add("mapE.arrayAX");
    presetFieldNamesScf.add("mapE.arrayAX");
    putCount++;

    //******************** test map field operation
    // replace/delete/insert field in map
    _logger.info("bucket map field put start at " + putCount);
    // Field group on row5: nine writes on mfield at the top level, inside mapB and inside mapE.
    int mfOpId = aryOpId + 1;
    strRowId = ROWID_PREFIX + mfOpId;
    mutrecMcf = TestCDPSJSONWithCluster.replaceField(strRowId, "mfield", jsonMcfSrcTable);
    mutrecScf = TestCDPSJSONWithCluster.replaceField(strRowId, "mfield", jsonScfSrcTable);
    presetValuesMcf.add(mutrecMcf);
    presetValuesScf.add(mutrecScf);
    presetFieldNamesMcf.add("mfield");
    presetFieldNamesScf.add("mfield");
    putCount++;

    TestCDPSJSONWithCluster.deleteField(strRowId, "mfield", jsonMcfSrcTable);
    TestCDPSJSONWithCluster.deleteField(strRowId, "mfield", jsonScfSrcTable);
    presetValuesMcf.add(null);
    presetValuesScf.add(null);
    presetFieldNamesMcf.add("mfield");
    presetFieldNamesScf.add("mfield");
    putCount++;

    mutrecMcf = TestCDPSJSONWithCluster.insertField(strRowId, "mfield", jsonMcfSrcTable);
    mutrecScf = TestCDPSJSONWithCluster.insertField(strRowId, "mfield", jsonScfSrcTable);
    presetValuesMcf.add(mutrecMcf);
    presetValuesScf.add(mutrecScf);
    presetFieldNamesMcf.add("mfield");
    presetFieldNamesScf.add("mfield");
    putCount++;

    // replace/delete/insert field in map of map
    mutrecMcf = TestCDPSJSONWithCluster.replaceField(strRowId, "mapB.mfield", jsonMcfSrcTable);
    mutrecScf = TestCDPSJSONWithCluster.replaceField(strRowId, "mapB.mfield", jsonScfSrcTable);
    presetValuesMcf.add(mutrecMcf);
    presetValuesScf.add(mutrecScf);
    presetFieldNamesMcf.add("mapB.mfield");
    presetFieldNamesScf.add("mapB.mfield");
    putCount++;

    TestCDPSJSONWithCluster.deleteField(strRowId, "mapB.mfield", jsonMcfSrcTable);
    TestCDPSJSONWithCluster.deleteField(strRowId, "mapB.mfield", jsonScfSrcTable);
    presetValuesMcf.add(null);
    presetValuesScf.add(null);
    presetFieldNamesMcf.add("mapB.mfield");
    presetFieldNamesScf.add("mapB.mfield");
    putCount++;

    mutrecMcf = TestCDPSJSONWithCluster.insertField(strRowId, "mapB.mfield", jsonMcfSrcTable);
    mutrecScf = TestCDPSJSONWithCluster.insertField(strRowId, "mapB.mfield", jsonScfSrcTable);
    presetValuesMcf.add(mutrecMcf);
    presetValuesScf.add(mutrecScf);
    presetFieldNamesMcf.add("mapB.mfield");
    presetFieldNamesScf.add("mapB.mfield");
    putCount++;

    mutrecMcf = TestCDPSJSONWithCluster.replaceField(strRowId, "mapE.mfield", jsonMcfSrcTable);
    mutrecScf = TestCDPSJSONWithCluster.replaceField(strRowId, "mapE.mfield", jsonScfSrcTable);
    presetValuesMcf.add(mutrecMcf);
    presetValuesScf.add(mutrecScf);
    presetFieldNamesMcf.add("mapE.mfield");
    presetFieldNamesScf.add("mapE.mfield");
    putCount++;

    TestCDPSJSONWithCluster.deleteField(strRowId, "mapE.mfield", jsonMcfSrcTable);
    TestCDPSJSONWithCluster.deleteField(strRowId, "mapE.mfield", jsonScfSrcTable);
    presetValuesMcf.add(null);
    presetValuesScf.add(null);
    presetFieldNamesMcf.add("mapE.mfield");
    presetFieldNamesScf.add("mapE.mfield");
    putCount++;

    mutrecMcf = TestCDPSJSONWithCluster.insertField(strRowId, "mapE.mfield", jsonMcfSrcTable);
    mutrecScf = TestCDPSJSONWithCluster.insertField(strRowId, "mapE.mfield", jsonScfSrcTable);
    presetValuesMcf.add(mutrecMcf);
    presetValuesScf.add(mutrecScf);
    presetFieldNamesMcf.add("mapE.mfield");
    presetFieldNamesScf.add("mapE.mfield");
    putCount++;

    //******************* test array field operations: replaceArrayItem, deleteArrayField, replaceArrayInArray
    _logger.info("bucket array field put start at " + putCount);
    // Array-item chain on row8: eighteen writes, each passing in the document returned by the
    // previous step, starting with the saved arrayWithAllTypeRec. This way mutrecMcf and mutrecScf
    // carry the current state forward. fetchTableRecAndPause is called on the mcf table before
    // each step.
    int afOpId = initMapNum + 1;
    strRowId = ROWID_PREFIX + afOpId;
    TestCDPSUtil.fetchTableRecAndPause(strRowId, jsonMcfSrcTable, false);
    mutrecMcf = TestCDPSJSONWithCluster.replaceArrayItem(strRowId,
            "ArrayInArray[0]", "teacher1", jsonMcfSrcTable, arrayWithAllTypeRec);
    mutrecScf = TestCDPSJSONWithCluster.replaceArrayItem(strRowId,
            "ArrayInArray[0]", "teacher1", jsonScfSrcTable, arrayWithAllTypeRec);
    presetValuesMcf.add(mutrecMcf);
    presetValuesScf.add(mutrecScf);
    presetFieldNamesMcf.add("ArrayInArray[0]");
    presetFieldNamesScf.add("ArrayInArray[0]");
    putCount++;

    TestCDPSUtil.fetchTableRecAndPause(strRowId, jsonMcfSrcTable, false);
    mutrecMcf = TestCDPSJSONWithCluster.replaceArrayItem(strRowId,
            "ArrayInArray[1][1]", "K", jsonMcfSrcTable, mutrecMcf);
    mutrecScf = TestCDPSJSONWithCluster.replaceArrayItem(strRowId,
            "ArrayInArray[1][1]", "K", jsonScfSrcTable, mutrecScf);
    presetValuesMcf.add(mutrecMcf);
    presetValuesScf.add(mutrecScf);
    presetFieldNamesMcf.add("ArrayInArray[1][1]");
    presetFieldNamesScf.add("ArrayInArray[1][1]");
    putCount++;

    TestCDPSUtil.fetchTableRecAndPause(strRowId, jsonMcfSrcTable, false);
    // The write targets ArrayInArray[1][3] on a two-item inner list and passes ArrayInArray[1][2]
    // as an extra path; L3 expects "G3" to land directly after "K".
    mutrecMcf = TestCDPSJSONWithCluster.replaceArrayItem(strRowId,
            "ArrayInArray[1][3]", "G3", jsonMcfSrcTable, mutrecMcf, "ArrayInArray[1][2]");
    mutrecScf = TestCDPSJSONWithCluster.replaceArrayItem(strRowId,
            "ArrayInArray[1][3]", "G3", jsonScfSrcTable, mutrecScf, "ArrayInArray[1][2]");
    presetValuesMcf.add(mutrecMcf);
    presetValuesScf.add(mutrecScf);
    presetFieldNamesMcf.add("ArrayInArray[1][3]");
    presetFieldNamesScf.add("ArrayInArray[1][3]");
    putCount++;

    TestCDPSUtil.fetchTableRecAndPause(strRowId, jsonMcfSrcTable, false);
    mutrecMcf = TestCDPSJSONWithCluster.deleteArrayField(strRowId, "ArrayInArray[0]", jsonMcfSrcTable, mutrecMcf);
    mutrecScf = TestCDPSJSONWithCluster.deleteArrayField(strRowId, "ArrayInArray[0]", jsonScfSrcTable, mutrecScf);
    presetValuesMcf.add(mutrecMcf);
    presetValuesScf.add(mutrecScf);
    presetFieldNamesMcf.add("ArrayInArray[0]");
    presetFieldNamesScf.add("ArrayInArray[0]");
    putCount++;

    TestCDPSUtil.fetchTableRecAndPause(strRowId, jsonMcfSrcTable, false);
    mutrecMcf = TestCDPSJSONWithCluster.deleteArrayField(strRowId, "ArrayInArray[1][1]", jsonMcfSrcTable, mutrecMcf);
    mutrecScf = TestCDPSJSONWithCluster.deleteArrayField(strRowId, "ArrayInArray[1][1]", jsonScfSrcTable, mutrecScf);
    presetValuesMcf.add(mutrecMcf);
    presetValuesScf.add(mutrecScf);
    presetFieldNamesMcf.add("ArrayInArray[1][1]");
    presetFieldNamesScf.add("ArrayInArray[1][1]");
    putCount++;

    TestCDPSUtil.fetchTableRecAndPause(strRowId, jsonMcfSrcTable, true);
    // ArrayInArray[1][5] lies past the end of the two-item list left by the previous delete. Its
    // record is checked with the L5 expectation again.
    mutrecMcf = TestCDPSJSONWithCluster.deleteArrayField(strRowId, "ArrayInArray[1][5]", jsonMcfSrcTable, mutrecMcf);
    mutrecScf = TestCDPSJSONWithCluster.deleteArrayField(strRowId, "ArrayInArray[1][5]", jsonScfSrcTable, mutrecScf);
    presetValuesMcf.add(mutrecMcf);
    presetValuesScf.add(mutrecScf);
    presetFieldNamesMcf.add("ArrayInArray[1][5]");
    presetFieldNamesScf.add("ArrayInArray[1][5]");
    putCount++;

    TestCDPSUtil.fetchTableRecAndPause(strRowId, jsonMcfSrcTable, true);
    // Replaces the whole ArrayInArray[1] element; checked as L6.
    mutrecMcf = TestCDPSJSONWithCluster.replaceArrayInArray(strRowId, "ArrayInArray[1]", jsonMcfSrcTable, mutrecMcf);
    mutrecScf = TestCDPSJSONWithCluster.replaceArrayInArray(strRowId, "ArrayInArray[1]", jsonScfSrcTable, mutrecScf);
    presetValuesMcf.add(mutrecMcf);
    presetValuesScf.add(mutrecScf);
    presetFieldNamesMcf.add("ArrayInArray[1]");
    presetFieldNamesScf.add("ArrayInArray[1]");
    putCount++;

    TestCDPSUtil.fetchTableRecAndPause(strRowId, jsonMcfSrcTable, false);
    // SimpleArray part: six writes checked as M1 to M6, starting from ["spring",null,"fall"].
    mutrecMcf = TestCDPSJSONWithCluster.deleteArrayField(strRowId, "mapB.mapC.SimpleArray[1]", jsonMcfSrcTable, mutrecMcf);
    mutrecScf = TestCDPSJSONWithCluster.deleteArrayField(strRowId, "mapB.mapC.SimpleArray[1]", jsonScfSrcTable, mutrecScf);
    presetValuesMcf.add(mutrecMcf);
    presetValuesScf.add(mutrecScf);
    presetFieldNamesMcf.add("mapB.mapC.SimpleArray[1]");
    presetFieldNamesScf.add("mapB.mapC.SimpleArray[1]");
    putCount++;

    TestCDPSUtil.fetchTableRecAndPause(strRowId, jsonMcfSrcTable, false);
    mutrecMcf = TestCDPSJSONWithCluster.replaceArrayItem(strRowId,
            "mapB.mapC.SimpleArray[1]", "summer", jsonMcfSrcTable, mutrecMcf);
    mutrecScf = TestCDPSJSONWithCluster.replaceArrayItem(strRowId,
            "mapB.mapC.SimpleArray[1]", "summer", jsonScfSrcTable, mutrecScf);
    presetValuesMcf.add(mutrecMcf);
    presetValuesScf.add(mutrecScf);
    presetFieldNamesMcf.add("mapB.mapC.SimpleArray[1]");
    presetFieldNamesScf.add("mapB.mapC.SimpleArray[1]");
    putCount++;

    TestCDPSUtil.fetchTableRecAndPause(strRowId, jsonMcfSrcTable, false);
    mutrecMcf = TestCDPSJSONWithCluster.deleteArrayField(strRowId, "mapB.mapC.SimpleArray[0]", jsonMcfSrcTable, mutrecMcf);
    mutrecScf = TestCDPSJSONWithCluster.deleteArrayField(strRowId, "mapB.mapC.SimpleArray[0]", jsonScfSrcTable, mutrecScf);
    presetValuesMcf.add(mutrecMcf);
    presetValuesScf.add(mutrecScf);
    presetFieldNamesMcf.add("mapB.mapC.SimpleArray[0]");
    presetFieldNamesScf.add("mapB.mapC.SimpleArray[0]");
    putCount++;

    TestCDPSUtil.fetchTableRecAndPause(strRowId, jsonMcfSrcTable, false);
    mutrecMcf = TestCDPSJSONWithCluster.replaceArrayItem(strRowId,
            "mapB.mapC.SimpleArray[2]", "winter", jsonMcfSrcTable, mutrecMcf, "mapB.mapC.SimpleArray[1]");
    mutrecScf = TestCDPSJSONWithCluster.replaceArrayItem(strRowId,
            "mapB.mapC.SimpleArray[2]", "winter", jsonScfSrcTable, mutrecScf, "mapB.mapC.SimpleArray[1]");
    presetValuesMcf.add(mutrecMcf);
    presetValuesScf.add(mutrecScf);
    presetFieldNamesMcf.add("mapB.mapC.SimpleArray[2]");
    presetFieldNamesScf.add("mapB.mapC.SimpleArray[2]");
    putCount++;

    TestCDPSUtil.fetchTableRecAndPause(strRowId, jsonMcfSrcTable, false);
    mutrecMcf = TestCDPSJSONWithCluster.replaceArrayItem(strRowId,
            "mapB.mapC.SimpleArray[4]", "nomoreseason", jsonMcfSrcTable, mutrecMcf, "mapB.mapC.SimpleArray[2]");
    mutrecScf = TestCDPSJSONWithCluster.replaceArrayItem(strRowId,
            "mapB.mapC.SimpleArray[4]", "nomoreseason", jsonScfSrcTable, mutrecScf, "mapB.mapC.SimpleArray[2]");
    presetValuesMcf.add(mutrecMcf);
    presetValuesScf.add(mutrecScf);
    presetFieldNamesMcf.add("mapB.mapC.SimpleArray[4]");
    presetFieldNamesScf.add("mapB.mapC.SimpleArray[4]");
    putCount++;

    TestCDPSUtil.fetchTableRecAndPause(strRowId, jsonMcfSrcTable, false);
    mutrecMcf = TestCDPSJSONWithCluster.replaceArrayItem(strRowId,
            "mapB.mapC.SimpleArray[0]", "spring", jsonMcfSrcTable, mutrecMcf);
    mutrecScf = TestCDPSJSONWithCluster.replaceArrayItem(strRowId,
            "mapB.mapC.SimpleArray[0]", "spring", jsonScfSrcTable, mutrecScf);
    presetValuesMcf.add(mutrecMcf);
    presetValuesScf.add(mutrecScf);
    presetFieldNamesMcf.add("mapB.mapC.SimpleArray[0]");
    presetFieldNamesScf.add("mapB.mapC.SimpleArray[0]");
    putCount++;

    //***** Array of NewArray
    TestCDPSUtil.fetchTableRecAndPause(strRowId, jsonMcfSrcTable, false);
    // NewArray part: five writes checked as N1, N2, N3, N4 and N4 again. The first write, at index
    // 3, goes to a row whose initial document has no mapE, and N1 expects a one-item array.
    mutrecMcf = TestCDPSJSONWithCluster.replaceArrayItem(strRowId,
            "mapE.NewArray[3]", "circle", jsonMcfSrcTable, mutrecMcf, "mapE.NewArray[0]");
    mutrecScf = TestCDPSJSONWithCluster.replaceArrayItem(strRowId,
            "mapE.NewArray[3]", "circle", jsonScfSrcTable, mutrecScf, "mapE.NewArray[0]");
    presetValuesMcf.add(mutrecMcf);
    presetValuesScf.add(mutrecScf);
    presetFieldNamesMcf.add("mapE.NewArray[3]");
    presetFieldNamesScf.add("mapE.NewArray[3]");
    putCount++;

    TestCDPSUtil.fetchTableRecAndPause(strRowId, jsonMcfSrcTable, false);
    mutrecMcf = TestCDPSJSONWithCluster.replaceArrayItem(strRowId,
            "mapE.NewArray[2]", "square", jsonMcfSrcTable, mutrecMcf, "mapE.NewArray[1]");
    mutrecScf = TestCDPSJSONWithCluster.replaceArrayItem(strRowId,
            "mapE.NewArray[2]", "square", jsonScfSrcTable, mutrecScf, "mapE.NewArray[1]");
    presetValuesMcf.add(mutrecMcf);
    presetValuesScf.add(mutrecScf);
    presetFieldNamesMcf.add("mapE.NewArray[2]");
    presetFieldNamesScf.add("mapE.NewArray[2]");
    putCount++;

    TestCDPSUtil.fetchTableRecAndPause(strRowId, jsonMcfSrcTable, false);
    mutrecMcf = TestCDPSJSONWithCluster.replaceArrayItem(strRowId,
            "mapE.NewArray[2]", "rectangle", jsonMcfSrcTable, mutrecMcf);
    mutrecScf = TestCDPSJSONWithCluster.replaceArrayItem(strRowId,
            "mapE.NewArray[2]", "rectangle", jsonScfSrcTable, mutrecScf);
    presetValuesMcf.add(mutrecMcf);
    presetValuesScf.add(mutrecScf);
    presetFieldNamesMcf.add("mapE.NewArray[2]");
    presetFieldNamesScf.add("mapE.NewArray[2]");
    putCount++;

    TestCDPSUtil.fetchTableRecAndPause(strRowId, jsonMcfSrcTable, false);
    // Removes "circle", leaving ["square","rectangle"] as N4 expects.
    mutrecMcf = TestCDPSJSONWithCluster.deleteArrayField(strRowId, "mapE.NewArray[0]", jsonMcfSrcTable, mutrecMcf);
    mutrecScf = TestCDPSJSONWithCluster.deleteArrayField(strRowId, "mapE.NewArray[0]", jsonScfSrcTable, mutrecScf);
    presetValuesMcf.add(mutrecMcf);
    presetValuesScf.add(mutrecScf);
    presetFieldNamesMcf.add("mapE.NewArraymapB.mapC.SimpleArray[0]");
    presetFieldNamesScf.add("mapE.NewArraymapB.mapC.SimpleArray[0]");
    putCount++;

    TestCDPSUtil.fetchTableRecAndPause(strRowId, jsonMcfSrcTable, false);
    // Index 2 is past the end of the two-item list; the record is checked with N4 again.
    mutrecMcf = TestCDPSJSONWithCluster.deleteArrayField(strRowId, "mapE.NewArray[2]", jsonMcfSrcTable, mutrecMcf);
    mutrecScf = TestCDPSJSONWithCluster.deleteArrayField(strRowId, "mapE.NewArray[2]", jsonScfSrcTable, mutrecScf);
    presetValuesMcf.add(mutrecMcf);
    presetValuesScf.add(mutrecScf);
    presetFieldNamesMcf.add("mapE.NewArray[2]");
    presetFieldNamesScf.add("mapE.NewArray[2]");
    putCount++;

    TestCDPSUtil.fetchTableRecAndPause(strRowId, jsonMcfSrcTable, false);
    //**********************End of array operations *********************

    //************************ Begin mix OP
    int mixOpId = initMCFNum + 1;
    // Mixed part: rowM11 to rowM15 each get one multi-path update through mixedSetDels1 to
    // mixedSetDels5, checked as O1 to O5.
    strRowId = ROWID_PREFIX + "M" + mixOpId;
    _logger.info("bucket mixed op put start at " + putCount);
    mutrecMcf = TestCDPSJSONWithCluster.mixedSetDels1(strRowId, jsonMcfSrcTable);
    mutrecScf = TestCDPSJSONWithCluster.mixedSetDels1(strRowId, jsonScfSrcTable);
    presetValuesMcf.add(mutrecMcf);
    presetValuesScf.add(mutrecScf);
    presetFieldNamesMcf.add("");
    presetFieldNamesScf.add("");
    putCount++;
    mixOpId++;

    strRowId = ROWID_PREFIX + "M" + mixOpId;
    mutrecMcf = TestCDPSJSONWithCluster.mixedSetDels2(strRowId, jsonMcfSrcTable);
    mutrecScf = TestCDPSJSONWithCluster.mixedSetDels2(strRowId, jsonScfSrcTable);
    presetValuesMcf.add(mutrecMcf);
    presetValuesScf.add(mutrecScf);
    presetFieldNamesMcf.add("");
    presetFieldNamesScf.add("");
    putCount++;
    mixOpId++;

    strRowId = ROWID_PREFIX + "M" + mixOpId;
    mutrecMcf = TestCDPSJSONWithCluster.mixedSetDels3(strRowId, jsonMcfSrcTable);
    mutrecScf = TestCDPSJSONWithCluster.mixedSetDels3(strRowId, jsonScfSrcTable);
    presetValuesMcf.add(mutrecMcf);
    presetValuesScf.add(mutrecScf);
    presetFieldNamesMcf.add("");
    presetFieldNamesScf.add("");
    putCount++;
    mixOpId++;

    strRowId = ROWID_PREFIX + "M" + mixOpId;
    mutrecMcf = TestCDPSJSONWithCluster.mixedSetDels4(strRowId, jsonMcfSrcTable);
    mutrecScf = TestCDPSJSONWithCluster.mixedSetDels4(strRowId, jsonScfSrcTable);
    presetValuesMcf.add(mutrecMcf);
    presetValuesScf.add(mutrecScf);
    presetFieldNamesMcf.add("");
    presetFieldNamesScf.add("");
    putCount++;
    mixOpId++;

    strRowId = ROWID_PREFIX + "M" + mixOpId;
    mutrecMcf = TestCDPSJSONWithCluster.mixedSetDels5(strRowId, jsonMcfSrcTable);
    mutrecScf = TestCDPSJSONWithCluster.mixedSetDels5(strRowId, jsonScfSrcTable);
    presetValuesMcf.add(mutrecMcf);
    presetValuesScf.add(mutrecScf);
    presetFieldNamesMcf.add("");
    presetFieldNamesScf.add("");
    putCount++;
    mixOpId++;

    _logger.info("Done bucket put, total putCount " + putCount);
    boolean isMcf = true;
    // Bucket writes are counted by subtracting the initial rows. putCount is 80 after the last
    // write and initRowNum is 21, which gives 59, the number of checks in verifyBucketRepl.
    int bucketPutCount = putCount - initRowNum;
    // Each consumer reads on from where its initial-copy fetch stopped, so these lists hold only
    // bucket-phase records, which verifyBucketRepl indexes from 0.
    getListMcf = TestCDPSUtil.fetchByteArrayDataWithBreak(bucketPutCount, consumerMcf, 3 * 80);
    _logger.info("Done bucket fetch Mcf, bucketPutCount " + bucketPutCount + " get count" + getListMcf.size());
    getListScf = TestCDPSUtil.fetchByteArrayDataWithBreak(bucketPutCount, consumerScf, 3 * 80);
    _logger.info("Done bucket fetch Scf, bucketPutCount " + bucketPutCount + " get count" + getListScf.size());

    getListMcfGrp = TestCDPSUtil.fetchByteArrayDataWithBreak(bucketPutCount, consumerMcfGrp, 3 * 80);
    _logger.info("Done bucket fetch McfGrp, bucketPutCount " + bucketPutCount + " get count" + getListMcfGrp.size());
    getListScfGrp = TestCDPSUtil.fetchByteArrayDataWithBreak(bucketPutCount, consumerScfGrp, 3 * 80);
    _logger.info("Done bucket fetch Scf, bucketPutCount " + bucketPutCount + " get count" + getListScfGrp.size());

    // The size checks run before verifyBucketRepl, so a short list fails with a count mismatch
    // rather than an index error inside the walk.
    Assert.assertEquals(bucketPutCount, getListMcf.size());
    Assert.assertEquals(bucketPutCount, getListScf.size());
    Assert.assertEquals(bucketPutCount, getListMcfGrp.size());
    Assert.assertEquals(bucketPutCount, getListScfGrp.size());

    // The same walk runs on all four lists; the scf lists pass false so that O3 to O5 use the scf
    // order.
    verifyBucketRepl(getListMcf, isMcf, isDebug);
    verifyBucketRepl(getListScf, !isMcf, isDebug);
    verifyBucketRepl(getListMcfGrp, isMcf, isDebug);
    verifyBucketRepl(getListScfGrp, !isMcf, isDebug);

    if (MapRDBImpl.tableExists(cdpsDstTableName)) {
    }
    } finally {
      // Consumers are closed only if they were created. The source tables were opened in setup,
      // which throws before this try is reached if it fails.
      if (consumerMcf != null) consumerMcf.close();
      if (consumerScf != null) consumerScf.close();
      if (consumerMcfGrp != null) consumerMcfGrp.close();
      if (consumerScfGrp != null) consumerScfGrp.close();
      jsonMcfSrcTable.close();
      jsonScfSrcTable.close();
    }
  }

  /**
   * Appends the items of inArray to the array at fieldName with a single update of rowid.
   */
  public static void concatArray(String rowid, String fieldName, DocumentStore jsonTable,
                        List<Object> inArray) throws IOException {
    DocumentMutation mutation = MapRDBImpl.newMutation();
    mutation.append(fieldName, inArray);
    jsonTable.update(rowid, mutation);
  }

  /**
   * Merges the fields of inMap into the map at fieldName with a single update of rowid.
   */
  public static void mergeMap(String rowid, String fieldName, DocumentStore jsonTable,
                                 Document inMap) throws IOException {
    DocumentMutation mutation = MapRDBImpl.newMutation();
    mutation.merge(fieldName, inMap);
    jsonTable.update(rowid, mutation);
  }

  /**
   * Load test for append and merge. One row with a three-item array and a three-field map is
   * copied; then 1000 appends and 1000 merges are applied and 2000 update records are fetched.
   * Record content is only logged, every 500th record, so a failure comes from a write, a fetch or
   * a short list.
   */
  @Test
  public void testAppMerge() throws Exception {
    // 1: insert 1, columns:null, append array, merge map
    int riCount = 1;
    int rbCount1 = 1000;
    int rbCount2 = 1000;
    String rowid = "row1";

    String jsrc1 = "/tmp/jAppMerge1";
    String chglogdst1 = "/tmp/chgAppMerge1";
    String topicFullName = chglogdst1 + ":jAppMerge1";

    // 1. prepare 1.1 create src and dst table/topic
    TestCDPSUtil.replaceScfJsonTable(testAdmin, jsrc1);
    Table jsonTable = MapRDBImpl.getTable(jsrc1);
    TestCDPSUtil.replaceStreamTable(chglogdst1, true /*isChangelog*/, 1 /*numBuckets*/);
    Document rec = new DBDocumentImpl();
    // Indexed paths build the array item by item, so arrayA1 becomes ["mapreduce",2,false], and
    // mapA1 gets fs, support and version.
    rec.set("arrayA1[0]", "mapreduce");
    rec.set("arrayA1[1]", 2);
    rec.set("arrayA1[2]", false);
    rec.set("mapA1.fs", "HDFS");
    rec.set("mapA1.support", true);
    rec.set("mapA1.version", 3);
    jsonTable.insertOrReplace(rowid, rec);

    // 2. setup replication from jsrc to chglogdst
    TestCDPSUtil.setupCDPSReplicaWithColumns(jsrc1, chglogdst1, topicFullName, false /*paused*/, null /*columns*/);

    // 3 fetch copyRegion initial data
    KafkaConsumer<byte[], String> jConsumer =
            TestCDPSUtil.startStringConsumer(topicFullName, false /*isGroup*/, null);

    // The initial copy of row1 is a single record.
    List<ConsumerRecord<byte[], String>> getList =
            TestCDPSUtil.fetchStringData(riCount, jConsumer);
    ConsumerRecord<byte[], String> crec = null;
    String cdr = null;

    for (int i = 0; i < riCount; i++) {
      crec = getList.get(i);
      cdr = crec.value();
      _logger.info("copyRegion " + i + ":" + rowid + "-" + cdr);
    }

    // 4-a generate bigger data
    List<Object> inArray1 = null;
    // Each pass appends a fresh two-item list, a float equal to i and "spark"+i, so after 1000
    // passes arrayA1 has grown by 2000 items.
    for (int i = 0; i < rbCount1; i++) {
      inArray1 = new ArrayList<>();
      inArray1.add(Float.valueOf(i));
      inArray1.add("spark" + i);
      concatArray(rowid, "arrayA1", jsonTable, inArray1);
    }

    // recmut is reused and never cleared, so merge i sends mfs plus mfsVer0 to mfsVer i. The third
    // pass, i=2, carries mfs, mfsVer0, mfsVer1 and mfsVer2, and the last pass carries 1001 fields.
    Document recmut = new DBDocumentImpl();
    for (int i = 0; i < rbCount2; i++) {
      recmut.set("mfs", "MapRFS");
      recmut.set("mfsVer" + i, i);
      mergeMap(rowid, "mapA1", jsonTable, recmut);
    }

    // 2000 update records are expected, one per append and one per merge; positions 0, 500, 1000
    // and 1500 are logged.
    int rbCount = rbCount1 + rbCount2;
    getList = TestCDPSUtil.fetchStringData(rbCount, jConsumer);
    for (int i = 0; i < rbCount; i++) {
      crec = getList.get(i);
      cdr = crec.value();
      if ((i % 500) == 0) {
        _logger.info("bucketRepl " + i + ":" + rowid + "-" + cdr);
      }
    }
    jConsumer.close();
    jsonTable.close();
  }

  /**
   * Checks that $opTime values rise. The initial-copy record of row1 must carry an opTime after
   * TestStartTime, and the record for a later append must carry one after the first. Both times
   * are read by parsing the record text into a document and taking $opTime as a long.
   */
  @Test
  public void testArrayTS() throws Exception {
    // Reset here so that the first record is compared with this test's start rather than the class
    // load time.
    TestStartTime = System.currentTimeMillis();

    // 1 insert 1, columns:null, append array
    final boolean isDebug = true;
    int riCount = 1;
    String rowid = "row1";

    String jsrc1 = "/tmp/jAryTS1";

    String chglogdst1 = "/tmp/chgAryTS1";
    String topicFullName = chglogdst1 + ":jAryTS1";

    // 1. prepare 1.1 create src and dst table/topic
    TestCDPSUtil.replaceScfJsonTable(testAdmin, jsrc1);
    Table jsonTable = MapRDBImpl.getTable(jsrc1);
    Document rec = new DBDocumentImpl();
    rec.set("arrayA1[0]", 1);
    rec.set("arrayA1[1]", 2);
    rec.set("arrayA1[2]", 3);
    // The row is written before the stream and the replica exist, so it is the one record the
    // initial-copy fetch returns.
    jsonTable.insertOrReplace(rowid, rec);
    TestCDPSUtil.replaceStreamTable(chglogdst1, true /*isChangelog*/, 1 /*numBuckets*/);

    // 2. setup replication from jsrc to chglogdst
    TestCDPSUtil.setupCDPSReplicaWithColumns(jsrc1, chglogdst1, topicFullName, false /*paused*/, null /*columns*/);

    // 3.fetch and verify copyRegion initial data
    KafkaConsumer<byte[], String> jConsumer =
            TestCDPSUtil.startStringConsumer(topicFullName, false /*isGroup*/, null);
    List<ConsumerRecord<byte[], String>> getList =
            TestCDPSUtil.fetchStringData(riCount, jConsumer);
    ConsumerRecord<byte[], String> crec = null;
    String cdr = null;

    crec = getList.get(0);
    cdr = crec.value();
    Document doc = MapRDB.newDocument(cdr);
    if (isDebug) {
      _logger.info("copyRegion0: " + cdr);
    }

    long opTime1 = doc.getLong("$opTime");
    // The assertion sits inside the failure branch, so it runs, and fails, only after the mismatch
    // has been logged.
    if (opTime1 <= TestStartTime) {
      _logger.error("wrong opTime first op Get:" + opTime1 + " <= test start:" + TestStartTime);
      Assert.assertTrue(opTime1 > TestStartTime);
    }

    List<Object> inArray1 = null;
    inArray1 = new ArrayList<>();
    inArray1.add(Float.valueOf(2.0f));
    inArray1.add("spark2");
    // A single append of [2.0f, "spark2"] produces the second record fetched below.
    concatArray(rowid, "arrayA1", jsonTable, inArray1);

    // The same consumer continues past the first record, so this fetch returns the append's
    // record.
    getList = TestCDPSUtil.fetchStringData(riCount, jConsumer);
    crec = getList.get(0);
    cdr = crec.value();
    doc = MapRDB.newDocument(cdr);
    if (isDebug) {
      _logger.info("copyRegion0: " + cdr);
    }

    long opTime2 = doc.getLong("$opTime");
    // The check is strictly greater, so two records with the same millisecond opTime fail the
    // test.
    if (opTime2 <= opTime1) {
      _logger.error("wrong opTime second op Get:" + opTime2 + " <= first op:" + opTime1);
      Assert.assertTrue(opTime2 > opTime1);
    }

    jConsumer.close();
    jsonTable.close();
  }

  /**
   * Checks _id and $opType, then passes the record's $opTime to verifyOpTime in
   * TestCDPSOpenFormatBinaryWithCluster for the time check.
   */
  public static void verifyHead(String strRowId, String RowOpType, Document doc) throws IOException {
    verifyHeadWithoutOpTime(strRowId, RowOpType, doc);
    long opTime = doc.getLong("$opTime");
    TestCDPSOpenFormatBinaryWithCluster.verifyOpTime(strRowId, opTime);
  }

  /**
   * Compares the record's _id as a string, and its $opType by equality with RowOpType, which
   * includes the leading "$", as in "$RECORD_INSERT". Each mismatch is logged before the failing
   * assertion.
   */
  public static void verifyHeadWithoutOpTime(String strRowId, String RowOpType, Document doc) throws IOException {
    Value idVal = doc.getId();
    // getString expects a string _id, so this check applies to records whose row key is a string.
    if (!idVal.getString().equals(strRowId)) {
      _logger.error("Wrong row id, expect " + strRowId + ", got " + idVal.getString());
      Assert.assertTrue(false);
    }

    String opType = doc.getString("$opType");
    if (!RowOpType.equals(opType)) {
      _logger.error(strRowId + ": wrong opType, expect " + RowOpType + ", got " + opType);
      Assert.assertTrue(false);
    }
  }

  /**
   * Checks one change record against the document that was written. It parses cdr, checks _id and
   * $opType, and requires $opTime to be after testStartTS. It then compares each field of
   * $$document with the same field of expectedDoc. Only fields present in the record are compared;
   * expectedDoc fields absent from the record are not looked at.
   */
  public static void verify(String strRowId, Document expectedDoc, String op, long testStartTS,
                      String cdr, boolean isDebug) throws IOException {
    Document doc = MapRDB.newDocument(cdr);
    if (isDebug) {
      _logger.info(strRowId + ": " + doc.asJsonString() + "\n");
    }

    verifyHeadWithoutOpTime(strRowId, op, doc);
    long opTime = doc.getLong("$opTime");
    if (opTime <= testStartTS) {
      _logger.error("wrong opTime Get:" + opTime + " <= GiveTs:" + testStartTS);
      Assert.assertTrue(false);
    }

    // getMap returns the $$document map. Each value is cast to KeyValue, so the comparison uses
    // KeyValue.equals on the typed values rather than on their text.
    Map<String, Object> mutObjs = doc.getMap("$$document");
    KeyValue mutFetched;
    KeyValue mutExpected;

    for (Map.Entry<String, Object> entry : mutObjs.entrySet()) {
      String fn = entry.getKey();
      mutFetched = (KeyValue)entry.getValue();
      // expectedDoc.getValue returns null for a field it does not have, and the equality check
      // then fails for that field.
      mutExpected = (KeyValue)expectedDoc.getValue(fn);
      if (!mutFetched.equals(mutExpected)) {
        _logger.error("field " + fn + " mismatch! Get:" + mutFetched.asJsonString() + " Expect:" + mutExpected);
        Assert.assertTrue(false);
      }
    }
    return;
  }

  /**
   * Checks records across CF renames and topic resubscription. Two mcf tables built by different
   * helpers replicate into one stream, each with its own topic. A plain consumer reads row1 from
   * topic 1A, then the row2 insert made after renaming CF2 to CF22. It then switches to topic 1B
   * and does the same around renaming CF7 to CF77. Finally a group consumer reads two records from
   * each topic, which are only logged.
   */
  @Test
  public void testChangeCFMapping() throws Exception {
    TestStartTime = System.currentTimeMillis();

    final boolean isDebug = true;
    int rCount = 1;
    String jsrc1A = "/tmp/jChangeCF1A";
    String jsrc1B = "/tmp/jChangeCF1B";
    String chglogdst1 = "/tmp/chgChangeCF1";

    String topicFullName1A = chglogdst1 + ":" + "jChangeCF1A";
    String topicFullName1B = chglogdst1 + ":" + "jChangeCF1B";
    // 1. prepare 1.1 create src and dst table/topic
    TestCDPSUtil.replaceMcfJsonTable(testAdmin, jsrc1A);
    TestCDPSUtil.replaceMcfJsonTable2(testAdmin, jsrc1B);
    Table jsonTable1A = MapRDBImpl.getTable(jsrc1A);
    Table jsonTable1B = MapRDBImpl.getTable(jsrc1B);
    TestCDPSUtil.replaceStreamTable(chglogdst1, true /*isChangelog*/, 1 /*numBuckets*/);

    Document rec1A = new DBDocumentImpl();
    rec1A.set("mapA.csA", "db1A1");
    rec1A.set("mapB.csB", "algorithm1A1");
    rec1A.set("mapE.csE", "os1A1");
    rec1A.set("arrayG[0]", "java1A1");
    rec1A.set("arrayG[1]", "c++1A1");
    jsonTable1A.insertOrReplace("row1", rec1A);

    Document rec1B = new DBDocumentImpl();
    rec1B.set("mapA.csA", "db1B1");
    rec1B.set("mapB.csB", "algorithm1B1");
    rec1B.set("mapE.csE", "os1B1");
    rec1B.set("arrayG[0]", "java1B1");
    rec1B.set("arrayG[1]", "c++1B1");
    jsonTable1B.insertOrReplace("row1", rec1B);

    // 2. setup replication from jsrc to chglogdst
    TestCDPSUtil.setupCDPSReplicaWithColumns(jsrc1A, chglogdst1, topicFullName1A, false /*paused*/, null /*columns*/);
    TestCDPSUtil.setupCDPSReplicaWithColumns(jsrc1B, chglogdst1, topicFullName1B, false /*paused*/, null /*columns*/);

    // 3 fetch and verify copyRegion initial data
    KafkaConsumer<byte[], String> jConsumer =
            TestCDPSUtil.startStringConsumer(topicFullName1A, false /*isGroup*/, null);

    List<ConsumerRecord<byte[], String>> getList =
            TestCDPSUtil.fetchStringData(rCount, jConsumer);
    ConsumerRecord<byte[], String> crec = null;
    String cdr = null;

    for (int i = 0; i < rCount; i++) {
      crec = getList.get(i);
      cdr = crec.value();
      _logger.info("Non Group consumer copyRegion1A " + i + ":" + cdr);
      // verify compares the record with rec1A as written, using "$RECORD_INSERT" as the type and
      // TestStartTime as the lower time bound.
      TestCDPSOpenFormatJSONWithCluster.verify("row1", rec1A, "$RECORD_INSERT",
              TestStartTime, cdr, isDebug);
    }

    // Renames CF2 to CF22 on table 1A; the insert that follows must still produce a record whose
    // fields match rec1A.
    int err = TestCDPSCLIWithCluster.renameCF(jsrc1A, "CF2", "CF22");
    // rec1A is replaced with the row2 document, so verify compares against what was written rather
    // than the row1 values.
    rec1A = new DBDocumentImpl();
    rec1A.set("mapA.csA", "db1A2");
    rec1A.set("mapB.csB", "algorithm1A2");
    jsonTable1A.insertOrReplace("row2", rec1A);

    getList = TestCDPSUtil.fetchStringData(rCount, jConsumer);
    for (int i = 0; i < rCount; i++) {
      crec = getList.get(i);
      cdr = crec.value();
      _logger.info("Non Group consumer copyRegion1A " + i + ":" + cdr);
      TestCDPSOpenFormatJSONWithCluster.verify("row2", rec1A, "$RECORD_INSERT",
              TestStartTime, cdr, isDebug);
    }

    // The same consumer moves from topic 1A to topic 1B; the next fetch must return row1 of table
    // 1B, the first record of that topic.
    TestCDPSUtil.unsubscribeStringConsumer(jConsumer);
    TestCDPSUtil.subscribeStringConsumer(topicFullName1B, jConsumer);

    getList = TestCDPSUtil.fetchStringData(rCount, jConsumer);
    for (int i = 0; i < rCount; i++) {
      crec = getList.get(i);
      cdr = crec.value();
      _logger.info("Non Group consumer copyRegion1B " + i + ":" + cdr);
      TestCDPSOpenFormatJSONWithCluster.verify("row1", rec1B, "$RECORD_INSERT",
              TestStartTime, cdr, isDebug);
    }

    // Renames CF7 to CF77 on table 1B, then inserts row2 with mapB.mapC.csBC and a one-item
    // arrayG.
    err = TestCDPSCLIWithCluster.renameCF(jsrc1B, "CF7", "CF77");
    rec1B = new DBDocumentImpl();
    rec1B.set("mapB.mapC.csBC", "noSQLB2");
    rec1B.set("arrayG[0]", "pythonGG2");
    jsonTable1B.insertOrReplace("row2", rec1B);
    getList = TestCDPSUtil.fetchStringData(rCount, jConsumer);
    for (int i = 0; i < rCount; i++) {
      crec = getList.get(i);
      cdr = crec.value();
      _logger.info("Non Group consumer copyRegion1B " + i + ":" + cdr);
      TestCDPSOpenFormatJSONWithCluster.verify("row2", rec1B, "$RECORD_INSERT",
              TestStartTime, cdr, isDebug);
    }
    jConsumer.close();

    // A group consumer with id subUnsubTopic starts on topic 1A and reads its two records, row1
    // and row2, then resubscribes to topic 1B and reads two records there.
    KafkaConsumer<byte[],String> jGConsumer =
            TestCDPSUtil.startStringConsumer(topicFullName1A, true/*group*/, "subUnsubTopic");
    getList = TestCDPSUtil.fetchStringData(2 * rCount, jGConsumer);
    for (int i = 0; i < 2*rCount; i++) {
      crec = getList.get(i);
      cdr = crec.value();
      _logger.info("Non Group consumer copyRegion1A " + i + ":" + cdr);
    }

    TestCDPSUtil.unsubscribeStringConsumer(jGConsumer);
    TestCDPSUtil.subscribeStringConsumer(topicFullName1B, jGConsumer);
    getList = TestCDPSUtil.fetchStringData(2*rCount, jGConsumer);

    for (int i = 0; i < 2*rCount; i++) {
      crec = getList.get(i);
      cdr = crec.value();
      _logger.info("Non Group consumer copyRegion1B " + i + ":" + cdr);
    }

    jGConsumer.close();
    jsonTable1A.close();
    jsonTable1B.close();
  }

  /**
   * Logs the row as found by findById; mutateRow calls it to show the row before and after each
   * mutation.
   */
  public static void printRow(String msg, String strRowId, Table jsonTable) throws IOException {
    Document doc = jsonTable.findById(strRowId);
    _logger.info(msg + ", " + strRowId + ", " + doc);
  }

  /**
   * Writes rec under every id to every table, row by row and then table by table, flushing after
   * each write. Both tables thus get the same ids in the same order, which keeps their topics
   * aligned for the index-by-index comparison in testNestedCF.
   */
  public static void insertOrReplaceRows(String[] strRowIds, Document rec, Table[] jsonTables)
          throws IOException {
    Table jTable;
    int tableCount = jsonTables.length;
    int rowCount = strRowIds.length;
    String srId;
    for (int i = 0; i<rowCount; i++) {
      srId = strRowIds[i];
      for (int j = 0; j<tableCount; j++) {
        jTable = jsonTables[j];
        jTable.insertOrReplace(srId, rec);
        jTable.flush();
      }
    }
    return;
  }

  /**
   * Deletes each id from every table in the same row-then-table order, flushing after each delete.
   */
  public static void deleteRows(String[] strRowIds, Table[] jsonTables)
          throws IOException {
    Table jTable;
    int tableCount = jsonTables.length;
    int rowCount = strRowIds.length;
    String srId;
    for (int i = 0; i<rowCount; i++) {
      srId = strRowIds[i];
      for (int j = 0; j<tableCount; j++) {
        jTable = jsonTables[j];
        jTable.delete(srId);
        jTable.flush();
      }
    }
    return;
  }

  /**
   * Applies mut to one row, flushes, and logs the row before and after; tableName appears only in
   * the log text.
   */
  public static void mutateRow(String tableName, String strRowId,
                   DocumentMutation mut, Table jsonTable) throws IOException {
    printRow("Before upate " + tableName, strRowId, jsonTable);
    jsonTable.update(strRowId, mut);
    jsonTable.flush();
    printRow("After upate " + tableName, strRowId, jsonTable);
    return;
  }

  /**
   * Applies the same mutation object to every id in every table. tableNames[j] must name
   * jsonTables[j], and the row-first order keeps the two topics aligned, as in
   * insertOrReplaceRows.
   */
  public static void mutateRows(String[] tableNames, String[] strRowIds,
                 DocumentMutation mut, Table[] jsonTables) throws IOException {
    Table jTable;
    int tableCount = jsonTables.length;
    int rowCount = strRowIds.length;
    String srId, tName;
    for (int i = 0; i<rowCount; i++) {
      srId = strRowIds[i];
      for (int j = 0; j<tableCount; j++) {
        tName = tableNames[j];
        jTable = jsonTables[j];
        TestCDPSOpenFormatJSONWithCluster.mutateRow(tName, srId, mut, jTable);
      }
    }
    return;
  }

  /**
   * Compares the same change from two topics by content rather than text: _id, $opType, $$document
   * and the $mutations list must agree. The two tables lay out keys and mutations differently, so
   * the document is compared with valueEquals and mutations are matched regardless of position.
   */
  public static void compareRecords(Document doc1, Document doc2) throws IOException {
    Value idVal1 = doc1.getId();
    Value idVal2 = doc2.getId();

    if (!idVal1.equals(idVal2)) {
      _logger.error("mismatch Id: id1:" + idVal1 + ", id2:" + idVal2);
      Assert.assertTrue(false);
    }

    String opType1 = doc1.getString("$opType");
    String opType2 = doc2.getString("$opType");
    if (!opType1.equals(opType2)) {
      _logger.error("mismatch opType: type1:" + opType1 + ", type2:" + opType2);
      Assert.assertTrue(false);
    }

    Value docVal1 = doc1.getValue("$$document");
    Value docVal2 = doc2.getValue("$$document");
    // Either both records carry $$document or neither does.
    Assert.assertTrue((docVal1 == null && docVal2 == null) ||
                  (docVal1 != null && docVal2 != null));
    if (docVal1 != null) {
      // The third argument, true, is passed only for the document comparison; the mutation entries
      // below use the two-argument form.
      if (!TestCDPSUtil.valueEquals(docVal1, docVal2, true)) {
        _logger.error("mismatch docVal: docVal1:" + docVal1 + ", docVal2:" + docVal2);
        Assert.assertTrue(false);
      }
    }

    Value mutVal1 = doc1.getValue("$mutations");
    Value mutVal2 = doc2.getValue("$mutations");
    Assert.assertTrue((mutVal1 == null && mutVal2 == null) ||
            (mutVal1 != null && mutVal2 != null));
    if (mutVal1 != null) {
      List<Object> muts1 = mutVal1.getList();
      List<Object> muts2 = mutVal2.getList();
      // Equal sizes, plus each entry of muts1 being found somewhere in muts2, give an order-free
      // match: [a,b] against [b,a] passes.
      Assert.assertEquals(muts1.size(), muts2.size());

      boolean found;
      Value mV1, mV2;
      for (int i = 0; i<muts1.size(); i++) {
        mV1 = (Value)muts1.get(i);
        found = false;
        for (int j= 0; j< muts2.size(); j++) {
          mV2 = (Value)muts2.get(j);
          if (TestCDPSUtil.valueEquals(mV1, mV2)) {
            found = true;
            break;
          }
        }
        if (!found) {
          _logger.error("mV1:" + mV1 + "not found in muts2:" + mutVal2);
          Assert.assertTrue(false);
        }
      }
    }
  }

  /**
   * Compares an scf table with a nested mcf table under the same writes. 32 rows per table are
   * copied first; then each mutation is applied to 8 rows in both tables. The two topics must
   * produce records that compareRecords judges equal at every position.
   */
  @Test
  public void testNestedCF() throws Exception {
    TestStartTime = System.currentTimeMillis();
    final boolean isDebug = true;
    int rCount = 32;
    String jscf1= "/tmp/jScfNestCF1";
    String jmcf1= "/tmp/jMcfNestCF1";
    String chglogdst1= "/tmp/chgNestCF1";

    String scfTopicFullName1 = chglogdst1 + ":jScfNestCF1";
    String mcfTopicFullName1 = chglogdst1 + ":jMcfNestCF1";
    // 1. prepare 1.1 create src and dst table/topic
    TestCDPSUtil.replaceScfJsonTable(testAdmin, jscf1);
    // The mcf table comes from replaceMcfJsonTableNested. tableNames and jsonTables list the
    // tables in the same order, so index j names the table it points to.
    TestCDPSUtil.replaceMcfJsonTableNested(testAdmin, jmcf1);
    Table jscfTable1 = MapRDBImpl.getTable(jscf1);
    Table jmcfTable1 = MapRDBImpl.getTable(jmcf1);
    String[] tableNames = { jscf1, jmcf1 };
    Table[] jsonTables = { jscfTable1, jmcfTable1 };

    TestCDPSUtil.replaceStreamTable(chglogdst1, true /*isChangelog*/, 1 /*numBuckets*/);

    // Four ids per record kind; A rows also get defaultF and defaultA, B rows do not. srId1s to
    // srId4s each pick the n-th id of every kind, so each mutation group covers all eight kinds.
    String[] srId1As = {"row1A1", "row1A2", "row1A3", "row1A4"};
    String[] srId1Bs = {"row1B1", "row1B2", "row1B3", "row1B4"};
    String[] srId2As = {"row2A1", "row2A2", "row2A3", "row2A4"};
    String[] srId2Bs = {"row2B1", "row2B2", "row2B3", "row2B4"};
    String[] srId3As = {"row3A1", "row3A2", "row3A3", "row3A4"};
    String[] srId3Bs = {"row3B1", "row3B2", "row3B3", "row3B4"};
    String[] srId4As = {"row4A1", "row4A2", "row4A3", "row4A4"};
    String[] srId4Bs = {"row4B1", "row4B2", "row4B3", "row4B4"};
    String[] srId1s = {"row1A1", "row1B1", "row2A1", "row2B1", "row3A1", "row3B1", "row4A1", "row4B1"};
    String[] srId2s = {"row1A2", "row1B2", "row2A2", "row2B2", "row3A2", "row3B2", "row4A2", "row4B2"};
    String[] srId3s = {"row1A3", "row1B3", "row2A3", "row2B3", "row3A3", "row3B3", "row4A3", "row4B3"};
    String[] srId4s = {"row1A4", "row1B4", "row2A4", "row2B4", "row3A4", "row3B4", "row4A4", "row4B4"};

    // rec1A nests maps three deep under mA.mB.mC and adds an array aC beside mC; the later record
    // kinds add fB1, aB, mD or aD at other depths.
    Document rec1A = new DBDocumentImpl();
    rec1A.set("mA.mB.mC.fC1", 11231);
    rec1A.set("mA.mB.mC.fC2", 11232);
    rec1A.set("mA.mB.aC[0]", 11236);
    rec1A.set("mA.mB.aC[1]", 11237);
    rec1A.set("defaultF", "1defaultFV1");
    rec1A.set("defaultA[0]", "1defaultAV1");
    // Writes the four 1A rows to both tables. Eight calls like this give 32 rows per table, the
    // rCount of the initial fetch.
    insertOrReplaceRows(srId1As, rec1A, jsonTables);

    Document rec1B = new DBDocumentImpl();
    rec1B.set("mA.mB.mC.fC1", 11231);
    rec1B.set("mA.mB.mC.fC2", 11232);
    rec1B.set("mA.mB.aC[0]", 11236);
    rec1B.set("mA.mB.aC[1]", 11237);
    insertOrReplaceRows(srId1Bs, rec1B, jsonTables);

    Document rec2A = new DBDocumentImpl();
    rec2A.set("mA.mB.fB1", 2121);
    rec2A.set("mA.aB[0]", 2126);
    rec2A.set("mA.mB.mC.fC1", 21231);
    rec2A.set("mA.mB.mC.fC2", 21232);
    rec2A.set("mA.mB.aC[0]", 21236);
    rec2A.set("mA.mB.aC[1]", 21237);
    rec2A.set("defaultF", "2defaultFV1");
    rec2A.set("defaultA[0]", "2defaultAV1");
    insertOrReplaceRows(srId2As, rec2A, jsonTables);

    Document rec2B = new DBDocumentImpl();
    rec2B.set("mA.mB.fB1", 2121);
    rec2B.set("mA.aB[0]", 2126);
    rec2B.set("mA.mB.mC.fC1", 21231);
    rec2B.set("mA.mB.mC.fC2", 21232);
    rec2B.set("mA.mB.aC[0]", 21236);
    rec2B.set("mA.mB.aC[1]", 21237);
    insertOrReplaceRows(srId2Bs, rec2B, jsonTables);

    Document rec3A = new DBDocumentImpl();
    rec3A.set("mA.mB.mC.fC1", 31231);
    rec3A.set("mA.mB.mC.fC2", 31232);
    rec3A.set("mA.mB.aC[0]", 31236);
    rec3A.set("mA.mB.aC[1]", 31237);
    rec3A.set("mA.mB.mC.mD.fC1", 312341);
    rec3A.set("mA.mB.mC.aD[0]", 312346);
    rec3A.set("defaultF", "3defaultFV1");
    rec3A.set("defaultA[0]", "3defaultAV1");
    insertOrReplaceRows(srId3As, rec3A, jsonTables);

    Document rec3B = new DBDocumentImpl();
    rec3B.set("mA.mB.mC.fC1", 31231);
    rec3B.set("mA.mB.mC.fC2", 31232);
    rec3B.set("mA.mB.aC[0]", 31236);
    rec3B.set("mA.mB.aC[1]", 31237);
    rec3B.set("mA.mB.mC.mD.fD1", 312341);
    rec3B.set("mA.mB.mC.aD[0]", 312346);
    insertOrReplaceRows(srId3Bs, rec3B, jsonTables);

    Document rec4A = new DBDocumentImpl();
    rec4A.set("mA.mB.fB1", 4121);
    rec4A.set("mA.aB[0]", 4126);
    rec4A.set("mA.mB.mC.fC1", 41231);
    rec4A.set("mA.mB.mC.fC2", 41232);
    rec4A.set("mA.mB.aC[0]", 41236);
    rec4A.set("mA.mB.aC[1]", 41237);
    rec4A.set("mA.mB.mC.mD.fD1", 412341);
    rec4A.set("mA.mB.mC.aD[0]", 412346);
    rec4A.set("defaultF", "4defaultFV1");
    rec4A.set("defaultA[0]", "4defaultAV1");
    insertOrReplaceRows(srId4As, rec4A, jsonTables);

    Document rec4B = new DBDocumentImpl();
    rec4B.set("mA.mB.fB1", 4121);
    rec4B.set("mA.aB[0]", 4126);
    rec4B.set("mA.mB.mC.fC1", 41231);
    rec4B.set("mA.mB.mC.fC2", 41232);
    rec4B.set("mA.mB.aC[0]", 41236);
    rec4B.set("mA.mB.aC[1]", 41237);
    rec4B.set("mA.mB.mC.mD.fD1", 412341);
    rec4B.set("mA.mB.mC.aD[0]", 412346);
    insertOrReplaceRows(srId4Bs, rec4B, jsonTables);

    // 2. setup replication from jscf and jmcf to chglogdst
    TestCDPSUtil.setupCDPSReplicaWithColumns(jscf1, chglogdst1, scfTopicFullName1, false /*paused*/, null /*columns*/);
    // Replication is set up after all 32 rows exist, so those rows arrive as the initial copy on
    // each topic.
    TestCDPSUtil.setupCDPSReplicaWithColumns(jmcf1, chglogdst1, mcfTopicFullName1, false /*paused*/, null /*columns*/);

    // 3 fetch and verify copyRegion initial data
    KafkaConsumer<byte[], String> jscfConsumer =
            TestCDPSUtil.startStringConsumer(scfTopicFullName1, false /*isGroup*/, null);
    KafkaConsumer<byte[], String> jmcfConsumer =
            TestCDPSUtil.startStringConsumer(mcfTopicFullName1, false /*isGroup*/, null);

    List<ConsumerRecord<byte[], String>> scfGetList =
            TestCDPSUtil.fetchStringData(rCount, jscfConsumer);
    List<ConsumerRecord<byte[], String>> mcfGetList =
            TestCDPSUtil.fetchStringData(rCount, jmcfConsumer);
    ConsumerRecord<byte[], String> crec = null;
    String cdrScf = null;
    String cdrMcf = null;
    Document docScf = null;
    Document docMcf = null;

    // Record i of the scf topic is paired with record i of the mcf topic, which relies on both
    // tables getting the same writes in the same order.
    for (int i = 0; i < rCount; i++) {
      crec = scfGetList.get(i);
      cdrScf = crec.value();
      docScf = MapRDB.newDocument(cdrScf);

      crec = mcfGetList.get(i);
      cdrMcf = crec.value();
      docMcf = MapRDB.newDocument(cdrMcf);
      TestCDPSOpenFormatJSONWithCluster.compareRecords(docScf, docMcf);
    }

    DocumentMutation mutMC;
    _logger.info("------row1A1, row1B1, row2A1, row2B1, row3A1, row3B1, row4A1, row4B1");
    _logger.info("------mA.mB.mC.fC1->91231, mA.mB.mC.fC2->null, mA.mB.mC.fC3->91233");
    _logger.info("      mA.mB.aC[1]->91237, mA.mB.aC[0]->null, mA.mB.aC[2]->91238");
    // Mixes setOrReplace, delete and set on fields and array items inside mA.mB.mC and mA.mB.aC in
    // one mutation, applied to the srId1s rows; each row gets one update per table.
    mutMC = MapRDBImpl.newMutation();
    mutMC.setOrReplace("mA.mB.mC.fC1", 91231);
    mutMC.delete("mA.mB.mC.fC2");
    mutMC.set("mA.mB.mC.fC3", 91233);
    mutMC.setOrReplace("mA.mB.aC[1]", 91237);
    mutMC.delete("mA.mB.aC[0]");
    mutMC.set("mA.mB.aC[2]", 911238);
    TestCDPSOpenFormatJSONWithCluster.mutateRows(tableNames, srId1s, mutMC, jsonTables);

    _logger.info("------mA.mB.mC->9111");
    _logger.info("      mA.mB.aC->9111");
    mutMC = MapRDBImpl.newMutation();
    // Replaces the map mC and the array aC with plain numbers, changing each value's type.
    mutMC.setOrReplace("mA.mB.mC", 9111);
    mutMC.setOrReplace("mA.mB.aC", 9111);
    TestCDPSOpenFormatJSONWithCluster.mutateRows(tableNames, srId1s, mutMC, jsonTables);

    _logger.info("------mA.mB.mC->[9221,9222]");
    _logger.info("      mA.mB.aC->{fC1:9226,fC2:9227}");
    List<Integer> alist = new ArrayList<Integer>();
    alist.add(9221);
    alist.add(9222);
    mutMC = MapRDBImpl.newMutation();
    // Turns mC into an array and aC into a map, setting two fields under aC by path.
    mutMC.setOrReplace("mA.mB.mC", alist);
    mutMC.setOrReplace("mA.mB.aC.fC1", 9226);
    mutMC.setOrReplace("mA.mB.aC.fC2", 9227);
    TestCDPSOpenFormatJSONWithCluster.mutateRows(tableNames, srId1s, mutMC, jsonTables);

    _logger.info("------mA.mB.mC->{fC1:9331,fC2:9332}");
    _logger.info("      mA.mB.aC->[9336,9337]");
    alist = new ArrayList<Integer>();
    alist.add(9336);
    alist.add(9337);
    mutMC = MapRDBImpl.newMutation();
    // Swaps them back: aC becomes an array again and mC a map holding fC1 and fC2.
    mutMC.setOrReplace("mA.mB.aC", alist);
    mutMC.setOrReplace("mA.mB.mC.fC1", 9331);
    mutMC.setOrReplace("mA.mB.mC.fC2", 9332);
    TestCDPSOpenFormatJSONWithCluster.mutateRows(tableNames, srId1s, mutMC, jsonTables);

    _logger.info("------mA.mB.mC->null");
    _logger.info("      mA.mB.aC->null");
    mutMC = MapRDBImpl.newMutation();
    // Deletes both nested values, ending the five-step sequence for the srId1s rows.
    mutMC.delete("mA.mB.mC");
    mutMC.delete("mA.mB.aC");
    TestCDPSOpenFormatJSONWithCluster.mutateRows(tableNames, srId1s, mutMC, jsonTables);

    DocumentMutation mutMD;
    _logger.info("------row1A2, row1B2, row2A2, row2B2, row3A2, row3B2, row4A2, row4B2");
    _logger.info("------mA.mB.mC.mD.fD1->912341, mA.mB.mC.mD.fD2->null, mA.mB.mC.mD.fD3->912343");
    _logger.info("      mA.mB.mC.aD[1]->912347, mA.mB.mC.aD[0]->null, mA.mB.mC.aD[2]->912348");
    // The srId2s rows get the same five-step sequence one level deeper, on mD and aD under
    // mA.mB.mC.
    mutMD = MapRDBImpl.newMutation();
    mutMD.setOrReplace("mA.mB.mC.mD.fD1", 912341);
    mutMD.delete("mA.mB.mC.mD.fD2");
    mutMD.set("mA.mB.mC.mD.fD3", 912343);
    mutMD.setOrReplace("mA.mB.mC.aD[1]", 912347);
    mutMD.delete("mA.mB.mC.aD[0]");
    mutMD.set("mA.mB.mC.aD[2]", 9112348);
    TestCDPSOpenFormatJSONWithCluster.mutateRows(tableNames, srId2s, mutMD, jsonTables);

    _logger.info("------mA.mB.mC.mD->91111");
    _logger.info("      mA.mB.mC.aD->91111");
    mutMD = MapRDBImpl.newMutation();
    mutMD.setOrReplace("mA.mB.mC.mD", 91111);
    mutMD.setOrReplace("mA.mB.mC.aD", 91111);
    TestCDPSOpenFormatJSONWithCluster.mutateRows(tableNames, srId2s, mutMD, jsonTables);

    _logger.info("------mA.mB.mC.mD->[92226,92227]");
    _logger.info("      mA.mB.mC.aD->{f1:92221,f2:92222}");
    alist = new ArrayList<Integer>();
    alist.add(92226);
    alist.add(92227);
    mutMC = MapRDBImpl.newMutation();
    mutMC.setOrReplace("mA.mB.mC.mD", alist);
    mutMC.setOrReplace("mA.mB.mC.aD.fD1", 92221);
    mutMC.setOrReplace("mA.mB.mC.aD.fD2", 92222);
    TestCDPSOpenFormatJSONWithCluster.mutateRows(tableNames, srId2s, mutMC, jsonTables);

    _logger.info("------mA.mB.mC.mD->{fD1:93331,fD2:93332}");
    _logger.info("      mA.mB.mC.aD->[93336,93337]");
    alist = new ArrayList<Integer>();
    alist.add(93336);
    alist.add(93337);
    mutMC = MapRDBImpl.newMutation();
    mutMC.setOrReplace("mA.mB.mC.aD", alist);
    mutMC.setOrReplace("mA.mB.mC.mD.fD1", 93331);
    mutMC.setOrReplace("mA.mB.mC.mD.fD2", 93332);
    TestCDPSOpenFormatJSONWithCluster.mutateRows(tableNames, srId2s, mutMC, jsonTables);

    _logger.info("------mA.mB.mC.mD->null");
    _logger.info("      mA.mB.mC.aD->null");
    mutMD = MapRDBImpl.newMutation();
    mutMD.delete("mA.mB.mC.mD");
    mutMD.delete("mA.mB.mC.aD");
    TestCDPSOpenFormatJSONWithCluster.mutateRows(tableNames, srId2s, mutMD, jsonTables);

    DocumentMutation mutMB;
    _logger.info("------row1A3, row1B3, row2A3, row2B3, row3A3, row3B3, row4A3, row4B3");
    _logger.info("------mA.mB.fB1->9121, mA.mB.fB2->null, mA.mB.fB3->9123");
    _logger.info("      mA.aB[1]->9127, mA.aB[0]->null, mA.aB[2]->9128");
    // The srId3s rows get the sequence one level up, on mB and aB under mA.
    mutMB = MapRDBImpl.newMutation();
    mutMB.setOrReplace("mA.mB.fB1", 9121);
    mutMB.delete("mA.mB.fB2");
    mutMB.set("mA.mB.fB3", 9123);
    mutMB.setOrReplace("mA.aB[1]", 9127);
    mutMB.delete("mA.aB[0]");
    mutMB.set("mA.aB[2]", 91128);
    TestCDPSOpenFormatJSONWithCluster.mutateRows(tableNames, srId3s, mutMB, jsonTables);

    _logger.info("------mA.mB->911");
    _logger.info("      mA.aB->911");
    mutMB = MapRDBImpl.newMutation();
    mutMB.setOrReplace("mA.mB", 911);
    mutMB.setOrReplace("mA.aB", 911);
    TestCDPSOpenFormatJSONWithCluster.mutateRows(tableNames, srId3s, mutMB, jsonTables);

    _logger.info("------mA.mB->[926,927]");
    _logger.info("      mA.aB->{f1:921,f2:922}");
    alist = new ArrayList<Integer>();
    alist.add(926);
    alist.add(927);
    mutMC = MapRDBImpl.newMutation();
    mutMC.setOrReplace("mA.mB", alist);
    mutMC.setOrReplace("mA.aB.fB1", 921);
    mutMC.setOrReplace("mA.aB.fB2", 922);
    TestCDPSOpenFormatJSONWithCluster.mutateRows(tableNames, srId3s, mutMC, jsonTables);

    _logger.info("------mA.mB->{fB1:931,fB2:932}");
    _logger.info("      mA.aB->[936,937]");
    alist = new ArrayList<Integer>();
    alist.add(936);
    alist.add(937);
    mutMC = MapRDBImpl.newMutation();
    mutMC.setOrReplace("mA.aB", alist);
    mutMC.setOrReplace("mA.mB.fB1", 931);
    mutMC.setOrReplace("mA.mB.fB2", 932);
    TestCDPSOpenFormatJSONWithCluster.mutateRows(tableNames, srId3s, mutMC, jsonTables);

    _logger.info("------mA.mB->null");
    _logger.info("      mA.aB->null");
    mutMB = MapRDBImpl.newMutation();
    mutMB.delete("mA.mB");
    mutMB.delete("mA.aB");
    TestCDPSOpenFormatJSONWithCluster.mutateRows(tableNames, srId3s, mutMB, jsonTables);

    DocumentMutation mutM;
    _logger.info("------row1A4, row1B4, row2A4, row2B4, row3A4, row3B4, row4A4, row4B4");
    _logger.info("------f1->91, f2->null, f3->93");
    _logger.info("      a[1]->97, a[0]->null, a[2]->98");
    // The srId4s rows get three steps at the top level, on f1, f2, f3 and a, and are then deleted.
    mutM = MapRDBImpl.newMutation();
    mutM.setOrReplace("f1", 91);
    mutM.delete("f2");
    mutM.set("f3", 93);
    mutM.setOrReplace("a[1]", 97);
    mutM.delete("a[0]");
    mutM.set("a[2]", 98);
    TestCDPSOpenFormatJSONWithCluster.mutateRows(tableNames, srId4s, mutM, jsonTables);

    _logger.info("------f1->[96,97]");
    _logger.info("      a->{f1:91,f2:92}");
    alist = new ArrayList<Integer>();
    alist.add(96);
    alist.add(97);
    mutMC = MapRDBImpl.newMutation();
    mutMC.setOrReplace("f1", alist);
    mutMC.setOrReplace("a.f1", 91);
    mutMC.setOrReplace("a.f2", 92);
    TestCDPSOpenFormatJSONWithCluster.mutateRows(tableNames, srId4s, mutMC, jsonTables);

    _logger.info("------a->[96,97]");
    _logger.info("      f1->{f1:91,f2:92}");
    alist = new ArrayList<Integer>();
    alist.add(96);
    alist.add(97);
    mutMC = MapRDBImpl.newMutation();
    // Swaps the types again: a becomes a list and f1 a map.
    mutMC.setOrReplace("a", alist);
    mutMC.setOrReplace("f1.f1", 91);
    mutMC.setOrReplace("f1.f2", 92);
    TestCDPSOpenFormatJSONWithCluster.mutateRows(tableNames, srId4s, mutMC, jsonTables);

    _logger.info("------row->null");
    TestCDPSOpenFormatJSONWithCluster.deleteRows(srId4s, jsonTables);

    // 152 records per topic: 18 mutateRows calls over 8 rows give 144 updates, plus 8 deletes.
    rCount = 152;
    scfGetList = TestCDPSUtil.fetchStringData(rCount, jscfConsumer);
    mcfGetList = TestCDPSUtil.fetchStringData(rCount, jmcfConsumer);

    for (int i = 0; i < rCount; i++) {
      crec = scfGetList.get(i);
      cdrScf = crec.value();
      docScf = MapRDB.newDocument(cdrScf);

      crec = mcfGetList.get(i);
      cdrMcf = crec.value();
      docMcf = MapRDB.newDocument(cdrMcf);
      // Each pair must also match after the mutations; this fetch continues after the 32 initial
      // records.
      TestCDPSOpenFormatJSONWithCluster.compareRecords(docScf, docMcf);
    }

    // Closes both consumers and both tables; nothing else in this test holds them.
    jscfConsumer.close();
    jmcfConsumer.close();
    jscfTable1.close();
    jmcfTable1.close();
  }
}
