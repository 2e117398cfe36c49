/*
 * Static test helpers for change-data-capture checks: they build a sample document with many value
 * types, create or replace JSON and stream tables, attach changelogs through cluster CLI commands,
 * open Kafka consumers, poll change records from them, and assert on each record's header and
 * nodes. A typical test runs them in order: tables and changelogs are set up, a consumer is
 * subscribed, a fetch method polls until the expected count arrives, and the verify and assertNode
 * methods inspect what came back. Node checks are layered: each assertNode method calls
 * assertNodeFieldEquals for event, op, time and field name, then a value check, which for JSON
 * values goes through valueEquals. The class keeps no mutable state; it shares only constants,
 * parsed field paths and a logger.
 */
package com.galvitor.db.cdc.tests;

import com.galvitor.baseutils.BinaryString;
import com.galvitor.db.FamilyDescriptor;
import com.galvitor.db.Table;
import com.galvitor.db.TableDescriptor;
import com.galvitor.db.cdc.impl.ChangeDataReaderImpl;
import com.galvitor.db.cdc.impl.ChangeDataRecordImpl;
import com.galvitor.db.cdc.impl.ChangeDataRecordImplBinary.ChangeDataReaderImplBinary;
import com.galvitor.db.cdc.impl.ChangeNodeImpl;
import com.galvitor.db.impl.AdminImpl;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.rowcol.DBDocumentImpl;
import com.galvitor.fs.utils.ssh.TestCluster;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.fs.Path;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.junit.Assert;
import org.ojai.Document;
import org.ojai.FieldPath;
import org.ojai.KeyValue;
import org.ojai.Value;
import org.ojai.Value.Type;
import org.ojai.store.cdc.ChangeDataReader;
import org.ojai.store.cdc.ChangeDataRecord;
import org.ojai.store.cdc.ChangeEvent;
import org.ojai.store.cdc.ChangeNode;
import org.ojai.store.cdc.ChangeOp;
import org.ojai.types.ODate;
import org.ojai.types.OTime;
import org.ojai.types.OTimestamp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestCDPSUtil {

  /**
   * Chooses how a record's or node's op timestamp is compared with a given opTime. IsZero requires
   * exactly 0 and ignores opTime; the others apply >, >=, ==, < or <= as their names say. For
   * example, LargerEqualGivenValue with opTime 0 accepts any non-negative timestamp.
   */
  public enum OpTimeVerifyMethod {
    IsZero, LargerThanGivenValue, LargerEqualGivenValue, EqualGivenValue, LessThanGivenValue, LessEqualGivenValue,
  }

  /**
   * Key names and value tags of the JSON form of change records; no method in this class reads any
   * of these constants.
   */
  public static final String CDCJsonFmtDoc = "$$document";
  public static final String CDCJsonFmtID = "_id";
  // CDC Record tag/key
  public static final String CDCJsonFmtRowOpType = "$opType";
  public static final String CDCJsonFmtRowOpTime = "$opTime";
  // CDC mutation tag/key
  public static final String CDCJsonFmtFieldPath = "$fieldPath";
  public static final String CDCJsonFmtFieldOp = "$fieldOp";
  public static final String CDCJsonFmtFieldValue = "$fieldValue";
  public static final String CDCJsonFmtFieldVersion = "$fieldVersion";
  public static final String CDCJsonFmtMutations = "$mutations";

  // number
  public static final String CDCJsonFmtTagBYTE = "$numberByte";
  public static final String CDCJsonFmtTagSHORT = "$numberShort";
  public static final String CDCJsonFmtTagINT = "$numberInt";
  public static final String CDCJsonFmtTagLONG = "$numberLong";
  public static final String CDCJsonFmtTagFLOAT = "$numberFloat";
  public static final String CDCJsonFmtTagDECIMAL = "$decimal";
  // time
  public static final String CDCJsonFmtTagDATE = "$dateDay";
  public static final String CDCJsonFmtTagTIME = "$time";
  public static final String CDCJsonFmtTagTIMESTAMP = "$date";
  public static final String CDCJsonFmtTagINTERVAL = "$interval";
  public static final String CDCJsonFmtTagBINARY = "$binary";

  /**
   * Record-level operation names, followed by the field-level operation names of the same JSON
   * form.
   */
  public static final String CDCJsonFmtRECORD_OP_INSERT = "$RECORD_INSERT";
  public static final String CDCJsonFmtRECORD_OP_UPDATE = "$RECORD_UPDATE";
  public static final String CDCJsonFmtRECORD_OP_DELETE = "$RECORD_DELETE";

  public static final String CDCJsonFmtOP_NULL = "$NULL";
  public static final String CDCJsonFmtOP_SET = "$SET";
  public static final String CDCJsonFmtOP_MERGE = "$MERGE";
  public static final String CDCJsonFmtOP_DELETE = "$DELETE";
  public static final String CDCJsonFmtOP_DELETE_EXACT = "$DELETE_EXACT";
  public static final String CDCJsonFmtOP_PUT = "$PUT";

  /**
   * Parsed once and shared by replaceMcfJsonTable and replaceMcfJsonTable2, which bind each path
   * to its own column family; the dotted paths nest under mapB and mapB.mapC.
   */
  private static final FieldPath P_MAPB = FieldPath.parseFrom("mapB");
  private static final FieldPath P_MAPBC = FieldPath.parseFrom("mapB.mapC");
  private static final FieldPath P_MAPD = FieldPath.parseFrom("mapD");
  private static final FieldPath P_MAPE = FieldPath.parseFrom("mapE");
  private static final FieldPath P_MAPBCF = FieldPath.parseFrom("mapB.mapC.mapF");
  private static final FieldPath P_ARRAYG = FieldPath.parseFrom("arrayG");
  private static final FieldPath P_ARRAYH = FieldPath.parseFrom("arrayH");
  private static final FieldPath P_ARRAYI = FieldPath.parseFrom("arrayI");
  private static final FieldPath P_ARRAYBJ = FieldPath.parseFrom("mapB.arrayJ");
  private static final FieldPath P_ARRAYBCK = FieldPath.parseFrom("mapB.mapC.arrayK");
  private static final FieldPath P_ARRAYBCFL = FieldPath.parseFrom("mapB.mapC.mapF.arrayL");

  /**
   * Number of hundred-poll rounds the fetch loops allow before giving up. With 30, a loop stops
   * after about 3100 polls, which at the 100 ms minimum poll timeout is roughly five minutes when
   * nothing arrives.
   */
  final static int Default_BreakNum = 30;
  private static final Logger _logger = LoggerFactory.getLogger(TestCDPSUtil.class);


  //---------------------------------------------------------------------------
  //
  // Test docs
  //
  //---------------------------------------------------------------------------
  public static Document getAllTypeRecord() {
    // Builds a new document on each call, so tests may change it freely: int, mixed and boolean
    // arrays, scalars of each integer width, float and double pairs, dates, times and timestamps
    // in years 1016 to 2018, binary, strings, lists and an explicit NULL field, many nested under
    // map through dotted paths.
    Document rec = new DBDocumentImpl();
    // Every setter returns rec, so the chain writes into one document; float3A/float4A and
    // double3A/double4A hold equal values, as do their B forms, while 1A and 2A differ from them
    // in precision.
    rec.setArray("Scores", new int[] { 10, 20, 30 }).setArray("Friends", new Object[] { "Carlos", "Dmitri", 10 })
        .set("map.boolean", true)

        .set("map.string", "string").set("map.byte", (byte) 100).set("map.short", (short) 10000).set("map.int", 50000)
        .set("map.long", 12345678999L).set("map.float1A", 10.1234f).set("map.float2A", 10.123456f)
        .set("map.float3A", 10.123457f).set("map.float4A", 10.123457f).set("map.float1B", -1.358f)
        .set("map.float2B", -1.358883f).set("map.float3B", -1.3588837f).set("map.float4B", -1.3588837f)
        .set("map.double1A", 10.12345).set("map.double2A", 10.123456789012344).set("map.double3A", 10.123456789012346)
        .set("map.double4A", 10.123456789012346).set("map.double1B", -3.793147)
        .set("map.double2B", -3.793147169219067).set("map.double3B", -3.793147169219068)
        .set("map.double4B", -3.793147169219068).set("map.posdate", new ODate(2018, 3, 26))
        .set("map.postime", new OTime(15, 16, 17, 18)).set("map.postimestamp", new OTimestamp(2017, 2, 25, 1, 2, 3, 4))
        .set("map.negdate", new ODate(1018, 3, 26)).set("map.negtimestamp", new OTimestamp(1016, 2, 25, 1, 2, 3, 4))

        .setArray("map.Array2", new Object[] { Double.valueOf("-2321232.1234312"), Long.valueOf(-50000L), 10 })
        .setNull("NULL");

    // Fills a 100-byte buffer with the bytes 0 to 99, one per index.
    ByteBuffer bbuf = ByteBuffer.allocate(100);
    for (int i = 0; i < bbuf.capacity(); i++) {
      bbuf.put((byte) i);
    }
    // After the puts the position sits at 100; rewind moves it back to 0 so the buffer's remaining
    // range again covers all 100 bytes when the document stores it.
    bbuf.rewind();

    // Time and Date here are built from one long count each, unlike the field-based ODate and
    // OTime constructors above.
    rec.set("binary3", bbuf).set("Time", new OTime(10000000L)).set("Date", new ODate(432000000L));

    rec.set("boolean", false);
    rec.set("string", "stringstrinstringstring");
    // Holds backspace, form feed, newline, carriage return, tab, double quote and backslash, each
    // of which needs escaping when the document is written as JSON.
    rec.set("escapestring", "escape\b\f\n\r\t\"\\string");

    rec.set("byte", (byte) 100);
    // A java.util.List is stored as an array value; values2 below repeats it and adds an int[] as
    // a fourth element, giving an array nested inside an array.
    List<Object> values = new ArrayList<Object>();
    values.add("Field1");
    values.add(500);
    values.add(5555.5555);
    rec.set("map.LIST", values);

    ArrayList<Object> values2 = new ArrayList<Object>();
    values2.add("Field1");
    values2.add(500);
    values2.add(5555.5555);
    values2.add(new int[] { 500, 1000, 1500, 2000 });
    rec.set("map.LIST2", values2);

    rec.set("NAME", "CARLOS");
    boolean ba[] = new boolean[3];
    ba[0] = false;
    ba[1] = true;
    ba[2] = true;
    rec.setArray("map.boolarray", ba);
    return rec;
  }

  //-------------------------------------------------------------------------------------
  //
  // output verification
  //
  //-------------------------------------------------------------------------------------
  public static String[] getFieldsFromCliJsonStr(String[] fieldNames, String jsonstr) throws Exception {
    // Scans multi-line JSON text for "name": value lines and returns, for each entry of
    // fieldNames, the value text of the last matching line, or null when none matches. Keys match
    // ignoring case, with their quotes. Only lines that split into exactly two parts on a colon
    // count, so a value that itself holds a colon, such as a time, is never picked up.
    _logger.info("input fieldNames " + Arrays.toString(fieldNames));
    String[] retlines = jsonstr.split("\\n");
    int linenum = retlines.length;
    Assert.assertTrue(linenum >= 0);
    // retVals[i] holds the answer for fieldNames[i]; an entry left null means no line carried that
    // field.
    String[] retVals = new String[fieldNames.length];
    for (int i = 0; i < fieldNames.length; i++) {
      retVals[i] = null;
    }
    for (int i = 0; i < linenum; i++) {
      String[] linestrs = retlines[i].split(":");
      int fieldnum = linestrs.length;
      if (fieldnum != 2) {
        continue;
      }
      for (int j = 0; j < fieldNames.length; j++) {
        if (linestrs[0].trim().equalsIgnoreCase("\"" + fieldNames[j] + "\"")) {
          // The trimming runs in a fixed order: leading quote, then trailing comma, then trailing
          // quote. So "abc", becomes abc and 123, becomes 123; checking the quote before the comma
          // would leave abc" for a quoted value followed by a comma.
          retVals[j] = linestrs[1].trim();
          if (retVals[j].startsWith("\"")) {
            retVals[j] = retVals[j].substring(1);
          }
          if (retVals[j].endsWith(",")) {
            retVals[j] = retVals[j].substring(0, retVals[j].length() - 1);
          }
          if (retVals[j].endsWith("\"")) {
            retVals[j] = retVals[j].substring(0, retVals[j].length() - 1);
          }
        }
      }
    }
    return retVals;
  }

  /**
   * Reads each argument as a comma-separated list of paths and reports whether both lists hold the
   * same paths in any order, ignoring case: "a.b,c" equals "C,a.b". Entries are not trimmed, so
   * "a, b" and "a,b" differ, and both lists must have the same length, duplicates included.
   */
  public static boolean jsonPathStrEquals(String jpaths1, String jpaths2) {
    String[] jps1 = jpaths1.split(",");
    String[] jps2 = jpaths2.split(",");
    int len = jps1.length;
    if (len != jps2.length) {
      return false;
    }
    // Sorting the two split arrays, not the inputs, lets one index walk compare them pairwise
    // whatever the original order.
    Arrays.sort(jps1);
    Arrays.sort(jps2);
    for (int i = 0; i < len; i++) {
      if (!jps1[i].equalsIgnoreCase(jps2[i])) {
        return false;
      }
    }
    return true;
  }

  /**
   * Puts the delimiter only between items, so {"a","b"} with "," gives "a,b" and an empty array
   * gives an empty string; a null item is appended as the text null.
   */
  public static String joinWithDelimiter(String[] items, String delimiter) {
    StringBuilder sb = new StringBuilder();

    for (int i = 0; i < items.length; i++) {
      if (i > 0) {
        sb.append(delimiter);
      }
      String item = items[i];
      sb.append(item);

    }

    return sb.toString();
  }

  /**
   * Rejoins values that a whitespace split broke apart around a lone "|" token:
   * ["a","x","|","y","b"] becomes ["a","x|y","b"]. The token before the bar is taken back off the
   * result and merged with the token after it, which is then skipped. A bar as first or last token
   * fails the assertion, since it would have no neighbour on one side.
   */
  public static ArrayList<String> CorrectSpaceSplit(String[] valToCorrect) {
    _logger.info("before correct: " + Arrays.toString(valToCorrect));
    ArrayList<String> correctedVals = new ArrayList<String>();
    int i = 0;
    // j always equals correctedVals.size(): a plain token adds one entry, and a merge removes one
    // and adds one, so j - 1 is always the last entry.
    int j = 0;
    while (i < valToCorrect.length) {
      if (valToCorrect[i].equals("|")) {
        Assert.assertTrue(i != 0 && i != valToCorrect.length - 1);
        // join the tokens on both sides of the separator into one value
        String prev = correctedVals.remove(j - 1);
        correctedVals.add(prev + "|" + valToCorrect[i + 1]);
        i += 2;
        continue;
      }
      correctedVals.add(valToCorrect[i]);
      i++;
      j++;
    }
    _logger.info("after correct: " + correctedVals.toString());

    return correctedVals;

  }

  public static void VerifyCmdOutput(String cmdretstr, String key, String[] colToVerify, String[] valToVerify,
      boolean verifyexist) {
    _logger.info(cmdretstr);
    if (key == null) {
      return;
    }
    String[] retlines = cmdretstr.split("\\n");
    int linenum = retlines.length;
    Assert.assertTrue(linenum >= 0);
    int[] indexes = null;
    if (colToVerify != null && valToVerify != null) {
      Assert.assertEquals(colToVerify.length, valToVerify.length);

      // Header positions come from the raw whitespace split, while data lines pass through
      // CorrectSpaceSplit first, so each header name must be a single token for the indexes to
      // line up.
      String[] linestr0 = retlines[0].split("\\s+");
      _logger.info("line0: " + Arrays.toString(linestr0));
      indexes = new int[colToVerify.length];
      for (int i = 0; i < colToVerify.length; i++) {
        // -1 marks a column missing from the header; the later assertTrue(idx >= 0) fails on it
        // only once a data line containing key is reached.
        indexes[i] = -1;
      }

      for (int i = 0; i < colToVerify.length; i++) {
        for (int j = 0; j < linestr0.length; j++) {
          if (linestr0[j].equals(colToVerify[i])) {
            indexes[i] = j;
            break;
          }
        }
      }
    }
    _logger.info("Indexes: " + Arrays.toString(indexes));
    boolean found = false;
    for (int ln = 1; ln < linenum; ln++) {
      if (retlines[ln].contains(key)) {
        if (colToVerify != null && valToVerify != null) {
          String[] linestrbyspace = retlines[ln].split("\\s+");
          ArrayList<String> linestr = CorrectSpaceSplit(linestrbyspace);
          _logger.info("line " + ln + " len:" + linestr.size() + "items:" + linestr);

          for (int i = 0; i < valToVerify.length; i++) {
            int idx = indexes[i];
            Assert.assertTrue(idx >= 0);
            String valA = valToVerify[i];
            String valB = linestr.get(idx);
            if (verifyexist) {
              Assert.assertEquals(valA, valB);
            } else {
              Assert.assertNotEquals(valA, valB);
            }
          }
        }
        found = true;
        break;
      }
    }
    if (verifyexist) {
      Assert.assertTrue(found);
    } else {
      Assert.assertTrue(!found);
    }
  }

  /**
   * Uses the same header and line lookup as VerifyCmdOutput, but returns a result instead of
   * asserting on values. It gives true as soon as any one listed column of the first line
   * containing key equals its expected value. A null key, no line with key, or no matching column
   * all give false, and with null column arrays even a found key gives false. A listed column
   * missing from the header still fails an assertion.
   */
  public static boolean FindValueInCmdOutput(String cmdretstr, String key, String[] colToVerify, String[] valToVerify) {
    _logger.info(cmdretstr);
    if (key == null) {
      _logger.error("Input Key is null!");
      return false;
    }
    String[] retlines = cmdretstr.split("\\n");
    int linenum = retlines.length;
    Assert.assertTrue(linenum >= 0);
    int[] indexes = null;
    if (colToVerify != null && valToVerify != null) {
      Assert.assertEquals(colToVerify.length, valToVerify.length);

      String[] linestr0 = retlines[0].split("\\s+");
      _logger.info("line0: " + Arrays.toString(linestr0));
      indexes = new int[colToVerify.length];
      for (int i = 0; i < colToVerify.length; i++) {
        indexes[i] = -1;
      }

      for (int i = 0; i < colToVerify.length; i++) {
        for (int j = 0; j < linestr0.length; j++) {
          if (linestr0[j].equals(colToVerify[i])) {
            indexes[i] = j;
            break;
          }
        }
      }
    }
    _logger.info("Indexes: " + Arrays.toString(indexes));
    boolean found = false;
    for (int ln = 1; ln < linenum; ln++) {
      if (retlines[ln].contains(key)) {
        if (colToVerify != null && valToVerify != null) {
          String[] linestrbyspace = retlines[ln].split("\\s+");
          ArrayList<String> linestr = CorrectSpaceSplit(linestrbyspace);
          _logger.info("line " + ln + " len:" + linestr.size() + "items:" + linestr);

          for (int i = 0; i < valToVerify.length; i++) {
            int idx = indexes[i];
            Assert.assertTrue(idx >= 0);
            String valA = valToVerify[i];
            String valB = linestr.get(idx);
            // One matching column is enough; the remaining columns are not checked.
            if (valA.equals(valB)) {
              _logger.info("valueA " + valA + " matches valueB " + valB);
              return true;
            }
          }
        }
        found = true;
        break;
      }
    }
    if (found) {
      _logger.info("Key " + key + " found, but value " + Arrays.toString(valToVerify) + " not found");
    } else {
      _logger.error("Key " + key + " not found");
    }

    return false;
  }

  //---------------------------------------------------------------------------
  //
  // helper functions
  //
  //---------------------------------------------------------------------------
  public static void printCDRec(ChangeDataRecord cdr) {
    // Logs one record three ways in order: its header, its nodes through the iterator, then its
    // nodes through a reader.
    _logger.info("\n--------------------");
    printChangeRecHeader(cdr);
    printChangeDataThroughIter(cdr);
    printChangeDataThroughReader(cdr);
  }

  public static ChangeNode moveToNextNodeReader(ChangeDataReader cdr) {
    // Advances a JSON reader by one event and returns the node it now points to. cdr must be a
    // ChangeDataReaderImpl or the cast fails, and running past the last event, where next() gives
    // null, fails the assertion.
    ChangeDataReaderImpl cdReader = (ChangeDataReaderImpl) cdr;
    ChangeEvent et = cdReader.next();
    Assert.assertNotNull(et);
    ChangeNode cd = cdReader.getChangeNode();
    Assert.assertNotNull(cd);
    return cd;
  }

  public static ChangeNode moveToNextNodeReaderBinary(ChangeDataReader cdr) {
    // Binary-table counterpart of moveToNextNodeReader; the reader must be a
    // ChangeDataReaderImplBinary.
    ChangeDataReaderImplBinary cdReaderBinary = (ChangeDataReaderImplBinary) cdr;
    ChangeEvent et = cdReaderBinary.next();
    Assert.assertNotNull(et);
    ChangeNode cd = cdReaderBinary.getChangeNode();
    Assert.assertNotNull(cd);
    return cd;
  }

  public static void verifyHead(ChangeDataRecord cdrec, boolean isJson, String strRowId, OpTimeVerifyMethod optMethod,
      long opTime, ChangeOp hOp) throws IOException {

    // Asserts a record header: the JSON flag, a STRING id equal to strRowId, the op timestamp
    // measured against opTime by optMethod, and the record op type. The record must be a
    // ChangeDataRecordImpl.
    ChangeDataRecordImpl cdr = (ChangeDataRecordImpl) cdrec;
    Assert.assertEquals(isJson, cdr.isJson());
    Assert.assertEquals(Type.STRING, cdr.getId().getType());
    Assert.assertEquals(strRowId, cdr.getId().getString());
    switch (optMethod) {
    case IsZero:
      // IsZero ignores opTime; in the other cases, for example LessThanGivenValue with opTime
      // 1000, a timestamp of 999 passes and 1000 fails.
      Assert.assertEquals(cdr.getOpTimestamp(), 0);
      break;
    case LargerThanGivenValue:
      Assert.assertEquals(true, cdr.getOpTimestamp() > opTime);
      break;
    case EqualGivenValue:
      Assert.assertEquals(true, cdr.getOpTimestamp() == opTime);
      break;
    case LessThanGivenValue:
      Assert.assertEquals(true, cdr.getOpTimestamp() < opTime);
      break;
    case LargerEqualGivenValue:
      Assert.assertEquals(true, cdr.getOpTimestamp() >= opTime);
      break;
    case LessEqualGivenValue:
      Assert.assertEquals(true, cdr.getOpTimestamp() <= opTime);
      break;
    }
    Assert.assertEquals(hOp, cdr.getOpType());

  }

  public static void verifyHeadBinary(ChangeDataRecord cdrec, boolean isJson, byte[] byteRowId,
      OpTimeVerifyMethod optMethod, long opTime, ChangeOp hOp) throws IOException {

    // Same checks as verifyHead, but the id must be BINARY. Both byte arrays are logged before
    // they are compared, so a mismatch can be read from the log.
    ChangeDataRecordImpl cdr = (ChangeDataRecordImpl) cdrec;
    Assert.assertEquals(isJson, cdr.isJson());
    Assert.assertEquals(Type.BINARY, cdr.getId().getType());
    _logger.info("byteRowId:" + Arrays.toString(byteRowId));
    _logger.info("cn.getId :" + Arrays.toString(cdr.getId().getBinary().array()));
    // getBinary().array() is the whole backing array of the buffer, so this holds only when that
    // buffer wraps exactly the id bytes.
    Assert.assertArrayEquals(byteRowId, cdr.getId().getBinary().array());
    switch (optMethod) {
    case IsZero:
      Assert.assertEquals(cdr.getOpTimestamp(), 0);
      break;
    case LargerThanGivenValue:
      Assert.assertEquals(true, cdr.getOpTimestamp() > opTime);
      break;
    case EqualGivenValue:
      Assert.assertEquals(true, cdr.getOpTimestamp() == opTime);
      break;
    case LessThanGivenValue:
      Assert.assertEquals(true, cdr.getOpTimestamp() < opTime);
      break;
    case LargerEqualGivenValue:
      Assert.assertEquals(true, cdr.getOpTimestamp() >= opTime);
      break;
    case LessEqualGivenValue:
      Assert.assertEquals(true, cdr.getOpTimestamp() <= opTime);
      break;
    }
    Assert.assertEquals(hOp, cdr.getOpType());

  }

  public static void verifyRowDelete(String strRowId, ChangeDataRecord cdr) throws IOException {
    // Checks a JSON row-delete record: a DELETE header with any non-negative op time, then the
    // first node, read once through the iterator and once through the reader. Both reads must give
    // a NODE event with op DELETE, the record's own op time, and a null field name and value.
    TestCDPSUtil.verifyHead(cdr, true, strRowId, OpTimeVerifyMethod.LargerEqualGivenValue, 0, ChangeOp.DELETE);
    Iterator<KeyValue<FieldPath, ChangeNode>> cdrItr = cdr.iterator();
    // The record's timestamp becomes the exact value each node must carry, which the
    // EqualGivenValue checks below enforce.
    long opTime = cdr.getOpTimestamp();
    assertNodeEquals(cdrItr.next().getValue(), OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.DELETE, opTime, null, null);

    ChangeDataReader reader = cdr.getReader();
    ChangeNode cd = moveToNextNodeReader(reader);
    assertNodeEquals(cd, OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.DELETE, opTime, null, null);
  }

  public static void verifyRowDeleteBinary(String strRowId, ChangeDataRecord cdr) throws IOException {
    // Binary-id variant: the record must not be JSON, and the expected id bytes come from
    // strRowId.getBytes(), which uses the platform default charset.
    TestCDPSUtil.verifyHeadBinary(cdr, false, strRowId.getBytes(), OpTimeVerifyMethod.LargerEqualGivenValue, 0, ChangeOp.DELETE);
    Iterator<KeyValue<FieldPath, ChangeNode>> cdrItr = cdr.iterator();
    long opTime = cdr.getOpTimestamp();
    assertNodeEquals(cdrItr.next().getValue(), OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.DELETE, opTime, null, null);

    ChangeDataReaderImplBinary reader = (ChangeDataReaderImplBinary) cdr.getReader();
    ChangeNode cd = moveToNextNodeReaderBinary(reader);
    assertNodeEquals(cd, OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.DELETE, opTime, null, null);
  }


  //----------------------------------------------------------------------
  // verify Binary ChangeData
  //--------------------------------------------------------------------------
  public static void assertNodeEqualsBinary(ChangeNode cnode, OpTimeVerifyMethod optMethod, ChangeEvent event,
      ChangeOp op, long opTime, String fieldName, byte value[]) {
    // Shorthand for the full form with debug logging off.
    assertNodeEqualsBinary(cnode, optMethod, event, op, opTime, fieldName, value, false);
  }

  public static void assertNodeEqualsBinary(ChangeNode cnode, OpTimeVerifyMethod optMethod, ChangeEvent event, ChangeOp op,
      long opTime, String fieldName, byte value[], boolean isDebug) {

    // Casts to ChangeNodeImpl, checks event, op, time and field name, then compares the binary
    // value; a null value means the node must carry no value at all.
    ChangeNodeImpl cn = (ChangeNodeImpl) cnode;

    assertNodeFieldEquals(cn, optMethod, event, op, opTime, fieldName, isDebug);
    assertNodeValueEqualsBinary(cn, value, isDebug);

  }

  //-------------------------------------------
  // verify Json ChangeData
  //--------------------------------------------------------------
  public static void assertNodeEquals(ChangeNode cn, OpTimeVerifyMethod optMethod, ChangeEvent event, ChangeOp op,
      long opTime, String fieldName, Value value) {
    // Shorthand for the full form with debug logging off.
    assertNodeEquals(cn, optMethod, event, op, opTime, fieldName, value, false);
  }

  public static void assertNodeEquals(ChangeNode cnode, OpTimeVerifyMethod optMethod, ChangeEvent event, ChangeOp op,
      long opTime, String fieldName, Value value, boolean isDebug) {

    // Same two-step check for JSON values. Because the value goes through valueEquals, a null
    // expected value also accepts a NULL-typed node value, and numbers of different types are
    // compared through getLong.
    ChangeNodeImpl cn = (ChangeNodeImpl) cnode;

    assertNodeFieldEquals(cn, optMethod, event, op, opTime, fieldName, isDebug);
    assertNodeValueEquals(cn, value, isDebug);

  }

  public static void assertNodeIsJavaNull(ChangeNode cnode, OpTimeVerifyMethod optMethod, ChangeEvent event, ChangeOp op,
      long opTime, String fieldName, boolean isDebug) {
    // Passes only when the node carries no Value object at all; assertNodeIsOjaiNull covers the
    // case of a Value of type NULL.
    ChangeNodeImpl cn = (ChangeNodeImpl) cnode;

    assertNodeFieldEquals(cn, optMethod, event, op, opTime, fieldName, isDebug);
    Assert.assertNull(cn.getValue());
  }

  public static void assertNodeIsOjaiNull(ChangeDataReader cdreader, ChangeNode cnode, OpTimeVerifyMethod optMethod,
      ChangeEvent event, ChangeOp op, long opTime, String fieldName, boolean isDebug) {

    // Requires a Value of type NULL on the node and a NULL current type on the reader. So cdreader
    // must still be positioned on the event that produced cnode, for example right after
    // moveToNextNodeReader.
    ChangeNodeImpl cn = (ChangeNodeImpl) cnode;

    assertNodeFieldEquals(cn, optMethod, event, op, opTime, fieldName, isDebug);
    Assert.assertNotNull(cn.getValue());
    Assert.assertTrue(cn.getValue().getType() == Type.NULL);

    Assert.assertTrue(cdreader.getType() == Type.NULL);

  }

  public static void assertNodeFieldEquals(ChangeNodeImpl cn, OpTimeVerifyMethod optMethod, ChangeEvent event, ChangeOp op,
      long opTime, String fieldName, boolean isDebug) {

    // Base check shared by every assertNode method. Each time case logs the failed comparison
    // before asserting, so the actual timestamp shows up in the output; the EqualGivenValue case
    // writes that line to standard error instead of the logger.
    Assert.assertEquals(cn.getEvent(), event);
    Assert.assertEquals(cn.getOp(), op);

    switch (optMethod) {
    case IsZero:
      if (cn.getOpTimestamp() != 0) {
        _logger.info("TimeCompareFailed: cn.getOpTimestamp(): " + cn.getOpTimestamp() + "!=0");
      }
      Assert.assertEquals(cn.getOpTimestamp(), 0);
      break;
    case LargerThanGivenValue:
      if (cn.getOpTimestamp() <= opTime) {
        _logger.info("TimeCompareFailed: cn.getOpTimestamp():" + cn.getOpTimestamp() + " should > opTime " + opTime);
      }
      Assert.assertEquals(true, cn.getOpTimestamp() > opTime);
      break;
    case EqualGivenValue:
      if (cn.getOpTimestamp() != opTime) {
        System.err.println("TimeCompareFailed: cn.getOpTimestamp():" + cn.getOpTimestamp() + " should == opTime " + opTime);
      }
      Assert.assertEquals(true, cn.getOpTimestamp() == opTime);
      break;
    case LessThanGivenValue:
      if (cn.getOpTimestamp() >= opTime) {
        _logger.info("TimeCompareFailed: cn.getOpTimestamp():" + cn.getOpTimestamp() + " should < opTime " + opTime);
      }
      Assert.assertEquals(true, cn.getOpTimestamp() < opTime);
      break;
    case LargerEqualGivenValue:
      if (cn.getOpTimestamp() < opTime) {
        _logger.info("TimeCompareFailed: cn.getOpTimestamp():" + cn.getOpTimestamp() + " should >= opTime " + opTime);
      }
      Assert.assertEquals(true, cn.getOpTimestamp() >= opTime);
      break;
    case LessEqualGivenValue:
      if (cn.getOpTimestamp() > opTime) {
        _logger.info("TimeCompareFailed: cn.getOpTimestamp():" + cn.getOpTimestamp() + " should <= opTime " + opTime);
      }
      Assert.assertEquals(true, cn.getOpTimestamp() <= opTime);
      break;
    }

    // The field name is compared only for nodes inside a map; for other nodes fieldName is
    // ignored, so callers may pass null there.
    if (cn.inMap()) {
      Assert.assertEquals(cn.getFieldName(), fieldName);
    }

  }

  public static void assertNodeValueEquals(ChangeNodeImpl cnode, Value value, boolean isDebug) {
    // isDebug only adds logging at the top level of valueEquals, since nested calls run with it
    // off; the result is asserted true either way.
    Assert.assertEquals(true, valueEquals(value, cnode.getValue(), isDebug));
  }

  public static void assertNodeValueEqualsBinary(ChangeNodeImpl cnode, byte[] value, boolean isDebug) {
    // A null expected value means the node value itself must be Java null, not a NULL-typed Value.
    // Otherwise the whole backing array of the node's buffer is compared, because
    // ByteBuffer.array() ignores position and limit.
    if (value == null) {
      Assert.assertNull(cnode.getValue());
    } else {
      _logger.info("   value:" + Arrays.toString(value));
      _logger.info("cn.value:" + Arrays.toString(cnode.getValue().getBinary().array()));
      Assert.assertArrayEquals(value, cnode.getValue().getBinary().array());
    }
  }


  //---------------- table operations -----------------------

  public static Table replaceScfJsonTable(AdminImpl testAdmin, String tableName) throws IOException {

    // Drops any table at tableName, then creates one with default settings through testAdmin, or
    // through a new admin when none is passed.
    if (MapRDBImpl.tableExists(tableName)) {
      MapRDBImpl.deleteTable(tableName);
    }

    if (testAdmin == null) {
      testAdmin = (AdminImpl) MapRDBImpl.newAdmin();
    }

    return testAdmin.createTable(tableName);
  }

  public static Table replaceMcfJsonTable(AdminImpl testAdmin, String tableName) throws IOException {

    // As in replaceScfJsonTable, the old table goes first; the new one is built from an explicit
    // descriptor instead of defaults.
    if (MapRDBImpl.tableExists(tableName)) {
      MapRDBImpl.deleteTable(tableName);
    }

    Path TABLE_1 = new Path(tableName);
    TableDescriptor TABLE_DESC_1 = MapRDBImpl.newTableDescriptor(TABLE_1);

    // Four families in all: default, then cf2 on mapB (the only ZLIB one), cf3 on mapB.mapC inside
    // cf2's path, and cf5 on mapE.
    FamilyDescriptor familyDesc = MapRDBImpl.newDefaultFamilyDescriptor()
        .setCompression(FamilyDescriptor.Compression.None);
    TABLE_DESC_1.addFamily(familyDesc);
    familyDesc = MapRDBImpl.newFamilyDescriptor().setName("cf2").setJsonFieldPath(P_MAPB)
        .setCompression(FamilyDescriptor.Compression.ZLIB);
    TABLE_DESC_1.addFamily(familyDesc);
    familyDesc = MapRDBImpl.newFamilyDescriptor().setName("cf3").setJsonFieldPath(P_MAPBC)
        .setCompression(FamilyDescriptor.Compression.None);
    TABLE_DESC_1.addFamily(familyDesc);
    familyDesc = MapRDBImpl.newFamilyDescriptor().setName("cf5").setJsonFieldPath(P_MAPE)
        .setCompression(FamilyDescriptor.Compression.None);
    TABLE_DESC_1.addFamily(familyDesc);

    if (testAdmin == null) {
      testAdmin = (AdminImpl) MapRDBImpl.newAdmin();
    }

    return testAdmin.createTable(TABLE_DESC_1);
  }

  public static Table replaceMcfJsonTable2(AdminImpl testAdmin, String tableName) throws IOException {

    if (MapRDBImpl.tableExists(tableName)) {
      MapRDBImpl.deleteTable(tableName);
    }

    Path TABLE_1 = new Path(tableName);
    TableDescriptor TABLE_DESC_1 = MapRDBImpl.newTableDescriptor(TABLE_1);

    // Twelve families: default plus cf2 to cf12, bound to the P_ paths, the deepest four segments
    // long (mapB.mapC.mapF.arrayL for cf12); cf2 alone uses ZLIB.
    FamilyDescriptor familyDesc = MapRDBImpl.newDefaultFamilyDescriptor()
        .setCompression(FamilyDescriptor.Compression.None);
    TABLE_DESC_1.addFamily(familyDesc);
    familyDesc = MapRDBImpl.newFamilyDescriptor().setName("cf2").setJsonFieldPath(P_MAPB)
        .setCompression(FamilyDescriptor.Compression.ZLIB);
    TABLE_DESC_1.addFamily(familyDesc);
    familyDesc = MapRDBImpl.newFamilyDescriptor().setName("cf3").setJsonFieldPath(P_MAPBC)
        .setCompression(FamilyDescriptor.Compression.None);
    TABLE_DESC_1.addFamily(familyDesc);
    familyDesc = MapRDBImpl.newFamilyDescriptor().setName("cf4").setJsonFieldPath(P_MAPD)
        .setCompression(FamilyDescriptor.Compression.None);
    TABLE_DESC_1.addFamily(familyDesc);
    familyDesc = MapRDBImpl.newFamilyDescriptor().setName("cf5").setJsonFieldPath(P_MAPE)
        .setCompression(FamilyDescriptor.Compression.None);
    TABLE_DESC_1.addFamily(familyDesc);
    familyDesc = MapRDBImpl.newFamilyDescriptor().setName("cf6").setJsonFieldPath(P_MAPBCF)
        .setCompression(FamilyDescriptor.Compression.None);
    TABLE_DESC_1.addFamily(familyDesc);
    familyDesc = MapRDBImpl.newFamilyDescriptor().setName("cf7").setJsonFieldPath(P_ARRAYG)
        .setCompression(FamilyDescriptor.Compression.None);
    TABLE_DESC_1.addFamily(familyDesc);
    familyDesc = MapRDBImpl.newFamilyDescriptor().setName("cf8").setJsonFieldPath(P_ARRAYH)
        .setCompression(FamilyDescriptor.Compression.None);
    TABLE_DESC_1.addFamily(familyDesc);
    familyDesc = MapRDBImpl.newFamilyDescriptor().setName("cf9").setJsonFieldPath(P_ARRAYI)
        .setCompression(FamilyDescriptor.Compression.None);
    TABLE_DESC_1.addFamily(familyDesc);
    familyDesc = MapRDBImpl.newFamilyDescriptor().setName("cf10").setJsonFieldPath(P_ARRAYBJ)
        .setCompression(FamilyDescriptor.Compression.None);
    TABLE_DESC_1.addFamily(familyDesc);
    familyDesc = MapRDBImpl.newFamilyDescriptor().setName("cf11").setJsonFieldPath(P_ARRAYBCK)
        .setCompression(FamilyDescriptor.Compression.None);
    TABLE_DESC_1.addFamily(familyDesc);
    familyDesc = MapRDBImpl.newFamilyDescriptor().setName("cf12").setJsonFieldPath(P_ARRAYBCFL)
        .setCompression(FamilyDescriptor.Compression.None);
    TABLE_DESC_1.addFamily(familyDesc);

    if (testAdmin == null) {
      testAdmin = (AdminImpl) MapRDBImpl.newAdmin();
    }

    return testAdmin.createTable(TABLE_DESC_1);
  }

  public static Table replaceMcfJsonTableNested(AdminImpl testAdmin, String tableName) throws IOException {

    if (MapRDBImpl.tableExists(tableName)) {
      MapRDBImpl.deleteTable(tableName);
    }
    // Local paths forming a chain under mA, with a pair of sibling paths at each depth
    // (mA.mB.mC.mD and mA.mB.mC.aD, mA.mB.mC and mA.mB.aC, mA.mB and mA.aB) plus the top-level mA
    // and aA.
    FieldPath P_MABCD = FieldPath.parseFrom("mA.mB.mC.mD");
    FieldPath P_AABCD = FieldPath.parseFrom("mA.mB.mC.aD");
    FieldPath P_MABC = FieldPath.parseFrom("mA.mB.mC");
    FieldPath P_AABC = FieldPath.parseFrom("mA.mB.aC");
    FieldPath P_MAB = FieldPath.parseFrom("mA.mB");
    FieldPath P_AAB = FieldPath.parseFrom("mA.aB");
    FieldPath P_MA = FieldPath.parseFrom("mA");
    FieldPath P_AA = FieldPath.parseFrom("aA");

    Path TABLE_1 = new Path(tableName);
    TableDescriptor TABLE_DESC_1 = MapRDBImpl.newTableDescriptor(TABLE_1);

    // Nine families: default, then cf2 to cf9 from the deepest path (mA.mB.mC.mD, the only ZLIB
    // one) to the top-level aA.
    FamilyDescriptor familyDesc = MapRDBImpl.newDefaultFamilyDescriptor()
        .setCompression(FamilyDescriptor.Compression.None);
    TABLE_DESC_1.addFamily(familyDesc);
    familyDesc = MapRDBImpl.newFamilyDescriptor().setName("cf2").setJsonFieldPath(P_MABCD)
        .setCompression(FamilyDescriptor.Compression.ZLIB);
    TABLE_DESC_1.addFamily(familyDesc);
    familyDesc = MapRDBImpl.newFamilyDescriptor().setName("cf3").setJsonFieldPath(P_AABCD)
        .setCompression(FamilyDescriptor.Compression.None);
    TABLE_DESC_1.addFamily(familyDesc);
    familyDesc = MapRDBImpl.newFamilyDescriptor().setName("cf4").setJsonFieldPath(P_MABC)
        .setCompression(FamilyDescriptor.Compression.None);
    TABLE_DESC_1.addFamily(familyDesc);
    familyDesc = MapRDBImpl.newFamilyDescriptor().setName("cf5").setJsonFieldPath(P_AABC)
        .setCompression(FamilyDescriptor.Compression.None);
    TABLE_DESC_1.addFamily(familyDesc);
    familyDesc = MapRDBImpl.newFamilyDescriptor().setName("cf6").setJsonFieldPath(P_MAB)
        .setCompression(FamilyDescriptor.Compression.None);
    TABLE_DESC_1.addFamily(familyDesc);
    familyDesc = MapRDBImpl.newFamilyDescriptor().setName("cf7").setJsonFieldPath(P_AAB)
        .setCompression(FamilyDescriptor.Compression.None);
    TABLE_DESC_1.addFamily(familyDesc);
    familyDesc = MapRDBImpl.newFamilyDescriptor().setName("cf8").setJsonFieldPath(P_MA)
        .setCompression(FamilyDescriptor.Compression.None);
    TABLE_DESC_1.addFamily(familyDesc);
    familyDesc = MapRDBImpl.newFamilyDescriptor().setName("cf9").setJsonFieldPath(P_AA)
        .setCompression(FamilyDescriptor.Compression.None);
    TABLE_DESC_1.addFamily(familyDesc);

    if (testAdmin == null) {
      testAdmin = (AdminImpl) MapRDBImpl.newAdmin();
    }

    return testAdmin.createTable(TABLE_DESC_1);
  }

  public static Table replaceJsonTableWithCFMap(AdminImpl testAdmin, String tablePath, Map<String, String> cfPath)
      throws IOException {

    // Creates a table whose families come from cfPath, mapping family name to JSON path. Only the
    // first entry the map's iteration yields is examined: if its key is not "default", a default
    // family is added ahead of it. Unlike the other builders, testAdmin is used as is and must be
    // non-null.
    if (MapRDBImpl.tableExists(tablePath)) {
      MapRDBImpl.deleteTable(tablePath);
    }

    TableDescriptor desc = MapRDBImpl.newTableDescriptor(tablePath);
    int familyCount = 0;
    for (Map.Entry<String, String> cf : cfPath.entrySet()) {
      // familyCount++ == 0 is true only on the first pass; later passes already see a non-zero
      // count, whatever their keys.
      if (familyCount++ == 0 && !cf.getKey().equals("default")) {
        desc.addFamily(MapRDBImpl.newDefaultFamilyDescriptor());
        familyCount++;
      }

      desc.addFamily(MapRDBImpl.newFamilyDescriptor(cf.getKey(), cf.getValue()));
    }

    return testAdmin.createTable(desc);
  }

  // ------- stream table ----------------
  public static void replaceStreamTable(String tableName) throws Exception {
    // Defaults: a changelog stream with one partition, auto-create on, and failures thrown.
    replaceStreamTable(tableName, true, 1);
  }

  public static void replaceStreamTable(String tableName, boolean isChangelog, int partitionNum) throws Exception {
    replaceStreamTableThrow(tableName, isChangelog, partitionNum, true, true);
  }

  public static int replaceStreamTableThrow(String tableName, boolean isChangelog, int partitionNum, boolean autocreate,
      boolean throwexp) throws Exception {
    // Deletes any existing table at the path, then runs the stream create command on the cluster.
    // For example ("/s", false, 3, true, ...) builds -path /s -ischangelog false
    // -defaultpartitions 3 -autocreate true. The exit code is returned, and a non-zero code throws
    // IOException only when throwexp is true.
    if (MapRDBImpl.tableExists(tableName)) {
      MapRDBImpl.deleteTable(tableName);
    }
    String cmd = "maprcli stream create -path " + tableName + " -ischangelog " + (isChangelog ? "true" : "false")
        + " -defaultpartitions " + partitionNum + " -autocreate " + (autocreate ? "true" : "false");
    _logger.info("\n" + cmd);
    int retcode = TestCluster.runCommand(cmd).getExitCode();
    if (retcode != 0 && throwexp) {
      throw new IOException("fail to create stream table " + tableName);
    }
    return retcode;
  }

  public static boolean deleteStreamTable(String tableName) throws Exception {
    // A missing table counts as success; otherwise the result of deleteTable is returned.
    if (MapRDBImpl.tableExists(tableName)) {
      return MapRDBImpl.deleteTable(tableName);
    } else {
      return true;
    }
  }

  //-------------- replica operations -------------------
  public static int setupCDPSReplicaReturnCode(String srcTable, String dstTable, String dstTopicFullName)
      throws Exception {
    // Overload that leaves out the include-columns option.
    return setupCDPSReplicaReturnCode(srcTable, dstTable, dstTopicFullName, null);
  }

  public static int setupCDPSReplicaReturnCode(String srcTable, String dstTable, String dstTopicFullName,
      String includeColumns) throws Exception {
    // Adds srcTable's changelog to the topic, then lists topics on dstTable as a second check. The
    // first non-zero exit code is returned, and the listing is skipped when the add fails;
    // dstTable is used only by that listing. A null includeColumns leaves the option out.
    String cmd = "maprcli table changelog add -path " + srcTable + " -changelog " + dstTopicFullName + ((includeColumns == null) ? "" : (" -includecolumns " + includeColumns));
    _logger.info(cmd);
    int retcode = TestCluster.runCommand(cmd).getExitCode();
    if (retcode != 0) {
      return retcode;
    }
    cmd = "maprcli stream topic list -path " + dstTable;
    _logger.info(cmd);
    retcode = TestCluster.runCommand(cmd).getExitCode();
    return retcode;

  }

  public static void setupCDPSReplica(String srcTable, String dstTable, String dstTopic) throws Exception {
    // A non-zero code from either command becomes an IOException.
    int retcode = setupCDPSReplicaReturnCode(srcTable, dstTable, dstTopic);
    if (retcode != 0) {
      throw new IOException("fail to create dst topic " + dstTopic);
    }
  }

  public static void setupCDPSReplicaWithColumns(String srcTable, String dstTable, String dstTopicFullName,
      Boolean paused, String columns) throws Exception {
    // Overload that leaves out the include-columns option.
    setupCDPSReplicaWithColumns(srcTable, dstTable, dstTopicFullName, paused, columns, null);
  }

  public static void setupCDPSReplicaWithColumns(String srcTable, String dstTable, String dstTopicFullName, Boolean paused,
                                                 String columns, String includeColumns) throws Exception {

    // paused must be non-null, since toString is called on it. columns and includeColumns are each
    // appended only when non-null, for example columns "a,b" adds -columns a,b. Failure throws
    // instead of returning the code, and no topic listing follows.
    String cmd = "maprcli table changelog add -path " + srcTable + " -changelog " + dstTopicFullName + " -paused "
        + paused.toString()
        + ((columns == null) ? "" : (" -columns " + columns))
        + ((includeColumns == null) ? "" : (" -includecolumns " + includeColumns));
    _logger.info(cmd);
    int retcode = TestCluster.runCommand(cmd).getExitCode();
    if (retcode != 0) {
      throw new IOException("fail to setup changelog replication for " + dstTopicFullName);
    }
  }

  public static void setupCDPSReplicaWithPropagateexistingdata(String srcTable, String dstTable,
      String dstTopicFullName, Boolean paused, boolean propagateexistingdata) throws Exception {

    // Same changelog command with -propagateexistingdata true or false added after -paused.
    String cmd = "maprcli table changelog add -path " + srcTable + " -changelog " + dstTopicFullName + " -paused "
        + paused.toString() + " -propagateexistingdata " + (propagateexistingdata ? "true" : "false");
    _logger.info(cmd);
    int retcode = TestCluster.runCommand(cmd).getExitCode();
    if (retcode != 0) {
      throw new IOException("fail to setup changelog replication for " + dstTopicFullName);
    }
  }


  //-----------------------------------------
  // CDPS test
  //-------------------------------------
  public static void printChangeRecHeader(ChangeDataRecord cdrec) {
    // Logs one line: JSON or binary, the id type and value (binary ids rendered by BinaryString),
    // the record type, and the op time both as a raw number and as an OTimestamp.
    ChangeDataRecordImpl cdr = (ChangeDataRecordImpl) cdrec;
    _logger.info("---" + (cdr.isJson() ? "Json" : "Binary") + " key("
        + ((Type.STRING == cdr.getId().getType()) ? "STRING" : "BINARY") + ":" + ((Type.STRING == cdr.getId().getType())
            ? cdr.getId().getString() : BinaryString.toStringBinary(cdr.getId().getBinary().array()))
        + ")  type(" + cdr.getType().name() + ") optime(" + cdr.getOpTimestamp() + " " + new OTimestamp(cdr.getOpTimestamp()) + ")");

  }

  public static void printChangeDataThroughIter(ChangeDataRecord cdrec) {
    ChangeDataRecordImpl cdr = (ChangeDataRecordImpl) cdrec;
    _logger.info(" ------itr prints-----");

    // Walks the record's path-to-node pairs in iterator order, logging each path string and node
    // with a running index.
    Iterator<KeyValue<FieldPath, ChangeNode>> cdrItr = cdr.iterator();
    int count = 0;
    while (cdrItr.hasNext()) {
      Map.Entry<FieldPath, ChangeNode> cdEntry = cdrItr.next();

      String fpName = cdEntry.getKey().asPathString();
      ChangeNodeImpl cd = (ChangeNodeImpl) cdEntry.getValue();
      _logger.info("node" + count + ": field:" + fpName + ", value:" + cd.toString());
      count++;
    }
  }

  public static void printChangeDataThroughReader(ChangeDataRecord cdrec) {
    ChangeDataRecordImpl cdr = (ChangeDataRecordImpl) cdrec;
    _logger.info(" ------reader prints-----");

    // Picks the reader class from isJson, since the reader is cast to the JSON or binary
    // implementation, then reads until next() returns null, logging each node with its array index
    // and time.
    if (cdr.isJson()) {
      ChangeDataReaderImpl reader = (ChangeDataReaderImpl) cdr.getReader();
      ChangeNode cd = null;
      int count = 0;
      while (reader.next() != null) {
        cd = reader.getChangeNode();
        _logger.info("node" + count + ":" + ((ChangeNodeImpl) cd).toStringWithArrayIndexTime());
        count++;
      }
    } else { // binary table
      ChangeDataReaderImplBinary reader = (ChangeDataReaderImplBinary) cdr.getReader();
      ChangeNode cd = null;
      int count = 0;
      while (reader.next() != null) {
        cd = reader.getChangeNode();
        _logger.info("node" + count + ":" + ((ChangeNodeImpl) cd).toStringWithArrayIndexTime());
        count++;
      }
    }
  }

  public static void printChangeDataThroughReaderBinary(ChangeDataRecord cdrec) {
    ChangeDataRecordImpl cdr = (ChangeDataRecordImpl) cdrec;
    _logger.info(" ------reader prints-----");
    // Same loop without the isJson test; the record's reader must be the binary implementation.
    ChangeDataReaderImplBinary reader = (ChangeDataReaderImplBinary) cdr.getReader();
    ChangeNode cd = null;
    int count = 0;
    while (reader.next() != null) {
      cd = reader.getChangeNode();
      _logger.info("node" + count + ":" + ((ChangeNodeImpl) cd).toStringWithArrayIndexTime());
      count++;
    }
  }

  //-----------------------------------------
  // consumer
  //-------------------------------------
  public static KafkaConsumer<byte[], ChangeDataRecord> startConsumer(Properties props, String dstTopic)
      throws Exception {
    // Construct a consumer to consume the data
    KafkaConsumer<byte[], ChangeDataRecord> consumer = new KafkaConsumer<>(props);
    // props must carry the deserializers and any group settings. The consumer subscribes to the
    // one topic and is returned before any poll; nothing here closes it.
    List<String> streamNames = new ArrayList<String>();
    streamNames.add(dstTopic);
    _logger.info("subscribe to topic:" + dstTopic);
    consumer.subscribe(streamNames);
    return consumer;

  }

  public static KafkaConsumer<byte[], ChangeDataRecord> startConsumer(String dstTopic) throws Exception {
    // Fixed settings: byte-array keys, ChangeDataRecordDeserializer values, reading from the
    // earliest offset when the group has none committed, and the group id cdcjsontest1, which
    // every consumer made by this method shares.
    Properties props = new Properties();
    props.put("key.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer");
    props.put("value.deserializer", "com.galvitor.db.cdc.ChangeDataRecordDeserializer");
    props.put("auto.offset.reset", "earliest");
    props.put("group.id", "cdcjsontest1");
    // Construct a consumer to consume the data
    KafkaConsumer<byte[], ChangeDataRecord> consumer = new KafkaConsumer<>(props);
    List<String> streamNames = new ArrayList<String>();
    streamNames.add(dstTopic);
    _logger.info("subscribe to topic:" + dstTopic);
    consumer.subscribe(streamNames);
    return consumer;

  }

  public static KafkaConsumer<byte[], byte[]> startByteArrayConsumer(String dstTopic, boolean asGroup, String grpId)
      throws Exception {
    // Raw bytes for both key and value; group.id is set, to grpId, only when asGroup is true.
    Properties props = new Properties();
    props.put("key.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer");
    props.put("value.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer");
    props.put("auto.offset.reset", "earliest");
    if (asGroup) {
      props.put("group.id", grpId);
    }
    KafkaConsumer<byte[], byte[]> consumer = new KafkaConsumer<>(props);
    List<String> streamNames = new ArrayList<String>();
    streamNames.add(dstTopic);
    _logger.info("subscribe to topic:" + dstTopic);
    consumer.subscribe(streamNames);
    return consumer;

  }

  public static KafkaConsumer<byte[], String> startStringConsumer(String dstTopic, boolean asGroup, String grpId)
      throws Exception {
    // Same as startByteArrayConsumer but values are decoded as strings.
    Properties props = new Properties();
    props.put("key.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer");
    props.put("value.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
    props.put("auto.offset.reset", "earliest");
    if (asGroup) {
      props.put("group.id", grpId);
    }
    KafkaConsumer<byte[], String> consumer = new KafkaConsumer<>(props);
    List<String> streamNames = new ArrayList<String>();
    streamNames.add(dstTopic);
    _logger.info("subscribe to topic:" + dstTopic);
    consumer.subscribe(streamNames);
    return consumer;

  }

  public static KafkaConsumer<byte[], String> unsubscribeStringConsumer(KafkaConsumer<byte[], String> consumer)
      throws Exception {
    // Drops the subscription but keeps the consumer open, returning it so subscribeStringConsumer
    // can subscribe it again.
    consumer.unsubscribe();
    return consumer;
  }

  public static KafkaConsumer<byte[], String> subscribeStringConsumer(String dstTopic,
      KafkaConsumer<byte[], String> consumer) throws Exception {
    // Replaces any current subscription with the single topic dstTopic.
    List<String> streamNames = new ArrayList<String>();
    streamNames.add(dstTopic);
    _logger.info("subscribe topic:" + dstTopic);
    consumer.subscribe(streamNames);
    return consumer;
  }
  //------------- verification -----------
  public static boolean valueIsNull(Value kv) {

    // kv must be non-null. True only for type NULL; any other type is logged as an error, even
    // when a caller treats false as a normal answer.
    boolean isSame = (kv.getType() == Type.NULL);
    if (!isSame) {
      _logger.error("case1: not Type.NULL" + kv);
    }

    return isSame;
  }

  public static boolean valueEquals(Value kv1, Value kv2) {

    // Non-debug form of the three-argument valueEquals.
    return valueEquals(kv1, kv2, false);
  }

  public static boolean isNumber(Value kv1) {
    // Seven types count as numbers: BYTE, DECIMAL, DOUBLE, FLOAT, INT, LONG and SHORT.
    Type type1 = kv1.getType();
    if (type1 == Type.BYTE ||
        type1 == Type.DECIMAL ||
        type1 == Type.DOUBLE ||
        type1 == Type.FLOAT ||
        type1 == Type.INT ||
        type1 == Type.LONG ||
        type1 == Type.SHORT) {
      return true;
    } else {
      return false;
    }
  }

  public static boolean numberEquals(Value kv1, Value kv2) {
    // Compares two numeric values through getLong on both sides, so only what survives conversion
    // to long is compared; INT 500 and LONG 500 are equal. A non-number on either side gives
    // false.
    if (isNumber(kv1) && isNumber(kv2)) {
      long pv1 = kv1.getLong();
      long pv2 = kv2.getLong();
      if (pv1 != pv2) {
        _logger.error(
            "case21: different number kv1 type: " + kv1.getType() + "kv2 type:" + kv2.getType() + ", value: kv1:" + pv1
                + " kv2:" + pv2);

      }
      return (pv1 == pv2);
    } else {
      return false;
    }
  }

  public static boolean valueEquals(Value kv1, Value kv2, boolean isDebug) {
    // Structural comparison used by the node checks. A Java null and a NULL-typed Value count as
    // equal, numbers of different types go through numberEquals, maps compare by sorted key and
    // recursive value, arrays compare element by element in order, and other types use
    // Value.equals. isDebug controls extra logging at this level only.
    if (isDebug) {
      _logger.info("--- kv1:" + kv1 + " kv2:" + kv2 + " ---");
    }

    // A Java null on either side matches only another null or a Value of type NULL.
    if (kv1 == null && kv2 == null) {
      return true;
    }
    if (kv1 == null) {
      return valueIsNull(kv2);
    }
    if (kv2 == null) {
      return valueIsNull(kv1);
    }
    // A type mismatch fails except between numeric types: INT 10 and LONG 10 are equal, STRING
    // "10" and INT 10 are not.
    if (kv1.getType() != kv2.getType()) {
      if (isNumber(kv1) && isNumber(kv2)) {
        return numberEquals(kv1, kv2);
      }
      if (isDebug) {
        _logger.error(
            "case2: different Type: kv1 type: " + kv1.getType() + " kv2 type:" + kv2.getType() + " kv1:" + kv1 + " kv2:"
                + kv2);
      }
      return false;
    }

    Type type = kv1.getType();
    if (type == Type.MAP) {
      Map<String, Object> map1 = kv1.getMap();
      Map<String, Object> map2 = kv2.getMap();

      Object child1 = null;
      Object child2 = null;
      String key1 = null;
      String key2 = null;
      // Sorting both key sets lets two iterators step in lockstep, and the first differing key
      // fails: keys {a,c} against {a,b} fail at the second step, c against b.
      SortedSet<String> keys1 = new TreeSet<>(map1.keySet());
      Iterator<String> iter1 = keys1.iterator();
      SortedSet<String> keys2 = new TreeSet<>(map2.keySet());
      Iterator<String> iter2 = keys2.iterator();

      while (iter1.hasNext() && iter2.hasNext()) {
        key1 = iter1.next();
        key2 = iter2.next();
        if (!Objects.equals(key1, key2)) {
          if (isDebug) {
            _logger.error("case3: different key: key1:" + key1 + " key2:" + key2 + " kv1:" + kv1 + " kv2:" + kv2);
          }
          return false;
        }
        // A key mapped to Java null on one side matches the same key mapped to a NULL-typed Value
        // on the other.
        child1 = map1.get(key1);
        child2 = map2.get(key2);
        if (child1 == null && child2 == null) {
          continue;
        }

        if (child1 == null) {
          if (child2 instanceof Value && valueIsNull((Value) child2)) {
            continue;
          }
          if (isDebug) {
            _logger.error("case4: child2 not null: child2:" + child2 + " kv1:" + kv1 + " kv2:" + kv2);
          }
          return false;
        }
        if (child2 == null) {
          if (child1 instanceof Value && valueIsNull((Value) child1)) {
            continue;
          }
          if (isDebug) {
            _logger.error("case5: child1 not null: child1:" + child1 + " kv1:" + kv1 + " kv2:" + kv2);
          }
          return false;
        }
        boolean childMatched = false;
        // Children that are Values recurse; other children, such as plain Java objects from
        // getMap, fall back to Objects.equals, where an Integer and a Long of the same number are
        // not equal.
        if (child1 instanceof Value && child2 instanceof Value) {
          childMatched = valueEquals((Value) child1, (Value) child2);
        } else {
          childMatched = Objects.equals(child1, child2);
        }
        if (!childMatched) {
          if (isDebug) {
            _logger.error(
                "case6: child mismatch: child1:" + child1 + " child2:" + child2 + " kv1:" + kv1 + " kv2:" + kv2);
          }
          return false;
        }
      }
      // Keys left on either side mean one map has more entries than the other.
      if (iter1.hasNext()) {
        if (isDebug) {
          _logger.error("case7: kv1 has extra values. kv1:" + kv1 + " kv2:" + kv2);
        }
        return false;
      }
      if (iter2.hasNext()) {
        if (isDebug) {
          _logger.error("case8: kv2 has extra values. kv1:" + kv1 + " kv2:" + kv2);
        }
        return false;
      }
      return true;
    }
    if (type == Type.ARRAY) {
      List<Object> list1 = kv1.getList();
      List<Object> list2 = kv2.getList();

      Object child1 = null;
      Object child2 = null;
      // Arrays are compared in order with the same null and recursion rules as maps; an extra
      // element on either side fails.
      Iterator<Object> iter1 = list1.iterator();
      Iterator<Object> iter2 = list2.iterator();
      while (iter1.hasNext() && iter2.hasNext()) {
        child1 = iter1.next();
        child2 = iter2.next();
        if (child1 == null && child2 == null) {
          continue;
        }

        if (child1 == null) {
          if (child2 instanceof Value && valueIsNull((Value) child2)) {
            continue;
          }
          if (isDebug) {
            _logger.error("case9: child2 not null: child2:" + child2 + " kv1:" + kv1 + " kv2:" + kv2);
          }
          return false;
        }
        if (child2 == null) {
          if (child1 instanceof Value && valueIsNull((Value) child1)) {
            continue;
          }
          if (isDebug) {
            _logger.error("case10: child1 not null: child1:" + child1 + " kv1:" + kv1 + " kv2:" + kv2);
          }
          return false;
        }
        boolean childMatched = false;
        if (child1 instanceof Value && child2 instanceof Value) {
          childMatched = valueEquals((Value) child1, (Value) child2);
        } else {
          childMatched = Objects.equals(child1, child2);
        }
        if (!childMatched) {
          if (isDebug) {
            _logger
                .error("case11: child mismatch: child1:" + child1 + " child2:" + child2 + " kv1:" + kv1 + " kv2:" + kv2);
          }
          return false;
        }
      }
      if (iter1.hasNext()) {
        if (isDebug) {
          _logger.error("case12: kv1 has extra values. kv1:" + kv1 + " kv2:" + kv2);
        }
        return false;
      }
      if (iter2.hasNext()) {
        if (isDebug) {
          _logger.error("case13: kv2 has extra values. kv1:" + kv1 + " kv2:" + kv2);
        }
        return false;
      }
      return true;
    }
    // Scalars of the same type use Value.equals; a mismatch here is logged whether or not isDebug
    // is set.
    boolean isSame = kv1.equals(kv2);
    if (!isSame) {
      _logger.error("case14: kv1 kv2 mismatch. kv1:" + kv1 + " kv2:" + kv2);
    }

    return isSame;
  }

  // cpy doc different instance but same content
  public static Document copyDoc(Document srcDoc) throws IOException {
    // Round-trips through the JSON text to build a separate document with the same content.
    return MapRDBImpl.newDocument(srcDoc.asJsonString());
  }


  // -----------------------------------------
  // fetch records from consumers
  //-------------------------------------
  public static List<ConsumerRecord<byte[], ChangeDataRecord>> fetchChangeData(int recnum,
      KafkaConsumer<byte[], ChangeDataRecord> consumer) throws Exception {
    // Uses the default limit Default_BreakNum.
    return fetchChangeDataWithBreak(recnum, consumer, Default_BreakNum);
  }

  public static List<ConsumerRecord<byte[], ChangeDataRecord>> fetchChangeDataWithBreak(int recnum,
      KafkaConsumer<byte[], ChangeDataRecord> consumer, int breaknum) throws Exception {
    // Polls until exactly recnum records are collected, more than recnum have arrived, or the poll
    // budget runs out. pollNum is the poll timeout in milliseconds: the larger of recnum and 100,
    // so 5 records give 100 ms and 250 give 250 ms. Records are returned in arrival order across
    // polls.
    int pollNum = (recnum > 100) ? recnum : 100;
    ConsumerRecords<byte[], ChangeDataRecord> crecs = null;
    Iterator<ConsumerRecord<byte[], ChangeDataRecord>> iter = null;
    List<ConsumerRecord<byte[], ChangeDataRecord>> recList = new ArrayList<ConsumerRecord<byte[], ChangeDataRecord>>();
    int printCount = 0;
    do {
      crecs = consumer.poll(pollNum);
      int fetchedNum = crecs.count();
      // Here the counter rises before the checks, so progress is logged on every hundredth poll,
      // and with breaknum 30 the loop returns on the 3100th poll without adding that poll's
      // records.
      printCount++;
      if (printCount % 100 == 0) {
        _logger.info("Info: get " + fetchedNum + " records");
      }
      if (printCount / 100 > breaknum) {
        return recList;
      }
      if (fetchedNum > 0) {
        iter = crecs.iterator();
        while (iter.hasNext()) {
          recList.add(iter.next());
        }
      }
      // An exact count ends the loop; an overshoot is logged and the longer list is still
      // returned. recnum 0 always returns after the first poll.
      if (recList.size() == recnum) {
        break;
      }
      if (recList.size() > recnum) {
        _logger.error("Error: Expecting " + recnum + " records, get " + crecs.count() + "records");
        break;
      }
    } while (true);
    return recList;
  }

  public static List<ConsumerRecord<byte[], byte[]>> fetchByteArrayData(int recnum,
      KafkaConsumer<byte[], byte[]> consumer) throws Exception {
    // Uses the default limit Default_BreakNum.
    return fetchByteArrayDataWithBreak(recnum, consumer, Default_BreakNum);
  }

  public static List<ConsumerRecord<byte[], byte[]>> fetchByteArrayDataWithBreak(int recnum,
      KafkaConsumer<byte[], byte[]> consumer, int breaknum) throws Exception {
    // Same loop for raw byte values, but the counter rises after the checks: it logs at polls 1,
    // 101, 201 and so on, and with breaknum 30 gives up on the 3101st poll.
    int pollNum = (recnum > 100) ? recnum : 100;
    ConsumerRecords<byte[], byte[]> crecs = null;
    Iterator<ConsumerRecord<byte[], byte[]>> iter = null;
    List<ConsumerRecord<byte[], byte[]>> recList = new ArrayList<ConsumerRecord<byte[], byte[]>>();
    int printCount = 0;
    do {
      crecs = consumer.poll(pollNum);
      int fetchedNum = crecs.count();
      if (printCount % 100 == 0) {
        _logger.info("Info: get " + fetchedNum + " records");
      }
      if (printCount / 100 > breaknum) {
        return recList;
      }
      printCount++;
      if (fetchedNum > 0) {
        iter = crecs.iterator();
        while (iter.hasNext()) {
          recList.add(iter.next());
        }
      }
      if (recList.size() == recnum) {
        break;
      }
      if (recList.size() > recnum) {
        _logger.error("Error: Expecting " + recnum + " records, get " + crecs.count() + "records");
        break;
      }
    } while (true);
    return recList;
  }

  public static List<ConsumerRecord<byte[], String>> fetchStringData(int recnum,
      KafkaConsumer<byte[], String> consumer) throws Exception {
    return fetchStringDataWithBreak(recnum, consumer, Default_BreakNum);
  }

  public static List<ConsumerRecord<byte[], String>> fetchStringDataWithBreak(int recnum,
      KafkaConsumer<byte[], String> consumer, int breaknum) throws Exception {
    // Same loop as the byte-array one, but when the budget runs out it leaves through break
    // instead of return, so the final size is logged on every exit.
    int pollNum = (recnum > 100) ? recnum : 100;
    ConsumerRecords<byte[], String> crecs = null;
    Iterator<ConsumerRecord<byte[], String>> iter = null;
    List<ConsumerRecord<byte[], String>> recList = new ArrayList<ConsumerRecord<byte[], String>>();
    int printCount = 0;
    do {
      crecs = consumer.poll(pollNum);
      int fetchedNum = crecs.count();
      if (printCount % 100 == 0) {
        _logger.info("Info: get " + fetchedNum + " records");
      }
      if (printCount / 100 > breaknum) {
        _logger.info("Tried " + printCount + " times, give up");
        break;
      }
      printCount++;
      if (fetchedNum > 0) {
        iter = crecs.iterator();
        while (iter.hasNext()) {
          recList.add(iter.next());
        }
      }
      if (recList.size() == recnum) {
        break;
      }
      if (recList.size() > recnum) {
        _logger.error("Error: Expecting " + recnum + " records, get " + crecs.count() + "records");
        break;
      }
    } while (true);
    _logger.info("Return " + recList.size() + " records");
    return recList;
  }

  public static Document fetchTableRecAndPause(String rowid, Table jsonTable, boolean pause)
      throws IOException, InterruptedException {
    // Reads the row by id, logs it and returns it; with pause set the call blocks one more second
    // after the read.
    Document readdoc = jsonTable.findById(rowid);
    _logger.info("ReadDoc:" + readdoc);
    if (pause) {
      TimeUnit.SECONDS.sleep(1);
    }
    return readdoc;

  }
}
