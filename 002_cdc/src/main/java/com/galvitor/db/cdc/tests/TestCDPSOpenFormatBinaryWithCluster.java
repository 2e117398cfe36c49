/*
 * Checks the change-data records that a binary source table publishes to a stream topic, read back
 * through Kafka consumers as JSON strings. Each record is parsed with MapRDB.newDocument into an
 * OJAI Document. The verify helpers then check its head (row id, $opType, $opTime) and its
 * $mutations list (fieldPath, fieldOp, fieldVersion, fieldValue) against values rebuilt from the
 * same naming scheme the tests use for rows, families and columns. Each test creates the table and
 * the change-log stream, sets up the replica, starts consumers and verifies the initial copy
 * records. It then runs further operations on the source and verifies the next batch by list
 * position, so record order matters. The static TestStartTime is shared by all checks as the lower
 * bound for any server-assigned time, and NotValidTime is the sentinel that selects that range
 * check instead of an exact version.
 */
package com.galvitor.db.cdc.tests;

import com.galvitor.db.MapRDB;
import org.apache.hadoop.hbase.util.Bytes;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.ClusterTest;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Grouped under ClusterTest because every test needs a running cluster with tables, streams and
 * consumers.
 */
@Category(ClusterTest.class)
public class TestCDPSOpenFormatBinaryWithCluster extends BaseTest {
	
  /**
   * Captured once when the class loads, so every opTime and every unpinned fieldVersion produced
   * by either test must be strictly later than this instant.
   */
  private static long TestStartTime = System.currentTimeMillis();
  /**
   * Sentinel passed as an expected version meaning "any server time after TestStartTime". Real
   * versions used by the tests are 0..6, so -1 cannot collide with them.
   */
  private static long NotValidTime = -1;
  private static final Logger _logger = LoggerFactory.getLogger(TestCDPSOpenFormatBinaryWithCluster.class);
	
  /**
   * Prefixes combined with indices to build names, e.g. ROW+0 = "row0", FAM+1 = "fam1", COL+0 =
   * "col0", giving paths such as "fam1.col0".
   */
  private static final String ROW = "row";
  private static final String FAM = "fam";
  private static final String COL = "col";
  private static final int FAMCOUNT = 3;
  /**
   * Versions each column holds after the initial copy: one current-time put plus MAXVERSION-1 = 4
   * explicit timestamps 3..0.
   */
  private static final int MAXVERSION = 5;
  /**
   * Rows 0..NumRows1-1 carry string values. Rows NumRows1..NumRows2-1 (row3, row4) carry 8-byte
   * long values, for NumRows2 = 5 rows in total.
   */
  private static int NumRows1 = 3;
  private static int NumRows2 = 5;
  private static int NumCols = 2;

  @BeforeClass
  public static void startupBeforeClass() throws Exception {
	// Only prints the expected duration, so a long run on a small cluster is not mistaken for a
	// hang.
	System.out.println( "--- On single node cluster without other workload, these tests takes total about 10 minutes, please wait ---\n"+
	      "TestCDPSOpenFormatBinaryWithCluster#testBinaryConsumer ------ 10 minutes\n"
	 );
  }

  @AfterClass
  public static void cleanupAfterClass() throws java.io.IOException, Exception {
    System.out.println( "Done!");
  }

  /**
   * Compares the document id, taken as binary, with the expected row string. The buffer's whole
   * backing array is decoded with the platform charset, so an id buffer with extra capacity or an
   * offset would not match.
   */
  public static void verifyId(String expectedRowstr, Value idVal) {
    // Verify rowId
    _logger.info("get ID: " + idVal.asJsonString() + "\n");
    byte[] idValueBytes = idVal.getBinary().array(); 
    String idValueStr = new String(idValueBytes);
    if (!expectedRowstr.equals(idValueStr)) {
      _logger.error(expectedRowstr + ": wrong fieldValue " + idVal.asJsonString() +
                    ", expect " + expectedRowstr + ", got " + idValueStr);
      Assert.assertTrue(false);
    }
  }

  /**
   * Strict greater-than: an opTime equal to TestStartTime also fails.
   */
  public static void verifyOpTime(String rowstr, long opTime) {
    // verify fieldOpTime
    if (opTime <= TestStartTime) {
      _logger.error(rowstr + ": opTime " + opTime +
                    " should be larger than test start time " + TestStartTime);
      Assert.assertTrue(false);
    }
  }

  /**
   * Checks one entry of $mutations, read as a map of its four $-prefixed keys. Any mismatch logs
   * the detail and fails the test through assertTrue(false).
   */
  public static void verifyOneMut(String rowstr, Value mut, String expectedPath, 
                   String expectedFieldOp, long expectedVersion, byte[] expectedValue) {
    _logger.info("get Mut: " + mut.asJsonString() + "\n");
    Map<String,Object> mutMap = mut.getMap();
    // verify fieldPath
    String fieldPath = (String)mutMap.get("$fieldPath");
    if (!expectedPath.equals(fieldPath)) {
      _logger.error(rowstr + ": Wrong fieldPath, " + "expect " + 
                   expectedPath + ", got " + fieldPath);
      Assert.assertTrue(false);
    }
    // verify fieldOp
    String fieldOp = (String)mutMap.get("$fieldOp");
    if (!expectedFieldOp.equals(fieldOp)) {
      _logger.error(rowstr + ": Wrong fieldOp, " + "expect " + 
                   expectedFieldOp + ", got " + fieldOp);
      Assert.assertTrue(false);
    }
    // verify fieldVersion
    long fieldVersion = ((Double)mutMap.get("$fieldVersion")).longValue();
    // With the sentinel, the version must lie strictly between TestStartTime and Long.MAX_VALUE. A
    // Double above the long range narrows to Long.MAX_VALUE, which this upper bound rejects.
    if (expectedVersion == NotValidTime) {
      if (fieldVersion <= TestStartTime ||
          fieldVersion >= Long.MAX_VALUE) {
        _logger.error(rowstr + ": fieldVersion " + fieldVersion +
                    " should be larger than test start time, less than Long.MAX_VALUE " 
                    + TestStartTime);
        Assert.assertTrue(false);
      }
    } else if(fieldVersion != expectedVersion){
      _logger.error(rowstr + ": wrong fieldVersion, " + "expect " + 
                     expectedVersion + ", got " + fieldVersion);
      Assert.assertTrue(false);
    }
    // verify fieldValue
    ByteBuffer fvBuf = (ByteBuffer)mutMap.get("$fieldValue");
    // Delete operations carry no $fieldValue, so callers pass null. Null on both sides passes, and
    // null on only one side fails.
    if (fvBuf == null) {
      if (expectedValue != null) {
        _logger.info("wrong fieldValue, expect " + Bytes.toStringBinary(expectedValue) + ", get null ");
        Assert.assertTrue(false);
      }
    } else { 
      // Uses the buffer's full backing array, so Arrays.equals compares every byte of it with the
      // expected bytes, including length.
      byte[] fieldValue = fvBuf.array(); 
      if (expectedValue == null) {
        _logger.info("wrong fieldValue, expect null, get " + Bytes.toStringBinary(fieldValue));
        Assert.assertTrue(false);
      }
      if(!Arrays.equals(expectedValue, fieldValue)) {
        _logger.error(rowstr + ": wrong fieldValue " + (fieldValue==null ? "null" : Bytes.toStringBinary(fieldValue)) +
            ", expect " + (expectedValue==null ? "null" : Bytes.toStringBinary(expectedValue)) +
            ", got " + (fieldValue==null ? "null" : Bytes.toStringBinary(fieldValue) ));
        Assert.assertTrue(false);
      }
    }
  }

  public static void verifyDeleteHead(String strRowId, Document doc) throws java.io.IOException {
    verifyHead(strRowId, "$RECORD_DELETE", doc);
  }

  public static void verifyUpdateHead(String strRowId, Document doc) throws java.io.IOException {
    verifyHead(strRowId, "$RECORD_UPDATE", doc);
  }

  /**
   * A full head check: id and opType, then opTime after test start. Only verifyHeadWithoutOpTime
   * skips the time.
   */
  public static void verifyHead(String strRowId, String RowOpType, Document doc) throws java.io.IOException {
    verifyHeadWithoutOpTime(strRowId, RowOpType, doc);
    long opTime = doc.getLong("$opTime");
    verifyOpTime(strRowId, opTime);
  }


  public static void verifyHeadWithoutOpTime(String strRowId, String RowOpType, Document doc) throws java.io.IOException {
    Value idVal = doc.getId();
    verifyId(strRowId, idVal);

    // verify Record Op type
    String opType = doc.getString("$opType"); 
    if (!RowOpType.equals(opType)) {
      _logger.error(strRowId+ ": wrong opType, expect " + RowOpType + ", got " + opType);
      Assert.assertTrue(false);
    }
    
  }

  /**
   * Verifies one initial-copy record. For each family fam0..fam2 and column col0..col1, the
   * mutations must appear in that order: first a PUT at server time, then PUTs at versions 3, 2,
   * 1, 0. For row0 with string values these carry "row0-fam0col0vCurrentTime", then
   * "row0-fam0col0v3" down to "...v0". With long values they carry Bytes.toBytes(1000L), then
   * Bytes.toBytes(ts).
   */
  public static void verifyInitPuts(String strRowId, String cdr, boolean valIsString, boolean isDebug) throws java.io.IOException {

    Document doc = MapRDB.newDocument(cdr);
    if (isDebug) _logger.info(strRowId + ": " + doc.asJsonString() + "\n");
    verifyUpdateHead(strRowId, doc);
    List<Object> mutObjs = doc.getList("$mutations");
    int mutcount = mutObjs.size();
    // The index only advances, so mutations are matched purely by position. A shorter list throws
    // IndexOutOfBoundsException before the count check below.
    int mutIdx = 0;   //CopyTable for each new row generates a put without TS

    String strfam=null, strcol=null, strval=null;
    Value oneMut = null;
    byte[] byteVal=null;
    long ts=0;
    for (int fidx=0; fidx<FAMCOUNT; fidx++) {
      strfam = FAM + fidx;
      for (int cidx=0; cidx< NumCols; cidx++) {
        strcol = COL + cidx;

        // The current-time put for CopyTable puts from source
        strval=null;byteVal=null;
        if (valIsString) {
          strval = strRowId+ "-" + strfam + strcol + "vCurrentTime";
          byteVal = strval.getBytes();
        } else {
          // Long-valued rows hold 1000 at current time. Bytes.toBytes on a long gives its 8-byte
          // big-endian form.
          byteVal = Bytes.toBytes((long)1000);
        }
        oneMut = (Value)mutObjs.get(mutIdx);
        verifyOneMut(strRowId, oneMut, strfam+"."+strcol, "$PUT", NotValidTime, byteVal);
        mutIdx++;

        // The other 4 puts from source, ts 3 down to 0
        for (ts=MAXVERSION-2; ts>=0; ts--) {
          byteVal=null;
          if (valIsString) {
            strval = strRowId+ "-" + strfam + strcol + "v" + ts;
            byteVal = strval.getBytes();
          } else {
            byteVal = Bytes.toBytes(ts);
          }
          oneMut = (Value)mutObjs.get(mutIdx);
          verifyOneMut(strRowId, oneMut, strfam+"."+strcol, "$PUT", ts, byteVal);
          mutIdx++;
        }
      }
    }
    // The total must be 3 families x 2 columns x 5 versions = 30. The count is checked after the
    // loop, so an extra trailing mutation is caught only here.
    if (FAMCOUNT*NumCols*MAXVERSION != mutcount) {
      _logger.error(strRowId + ": wrong number of mutations, expect " + (FAMCOUNT*NumCols) 
                    + ", got " + mutIdx);
      Assert.assertTrue(false);
    }

  }

  /**
   * Same walk as verifyInitPuts, but only the columns selected for replication produce mutations.
   * The remaining columns are skipped without advancing the mutation index.
   */
  public static void verifyInitPutsWithCols(String strRowId, String cdr, boolean valIsString, boolean isDebug) throws java.io.IOException {

    Document doc = MapRDB.newDocument(cdr);
    if (isDebug) _logger.info(strRowId + ": " + doc.asJsonString() + "\n");
    verifyUpdateHead(strRowId, doc);
    List<Object> mutObjs = doc.getList("$mutations");
    int mutcount = mutObjs.size();
    int mutIdx = 0;   //CopyTable for each new row generates a put without TS

    String strfam=null, strcol=null, strval=null;
    Value oneMut = null;
    byte[] byteVal=null;
    long ts=0;
	// Per-family column masks matching the replication paths "fam1:col1,fam2": fam0 has none, fam1
	// only col1, fam2 both columns. That gives 3 columns x 5 versions = 15 expected mutations.
	ArrayList<boolean[]> replCFCols = new ArrayList<boolean[]>();
	boolean[] fam0cols = {false, false};
	replCFCols.add(0, fam0cols);
	boolean[] fam1cols = {false, true};
	replCFCols.add(1, fam1cols);
	boolean[] fam2cols = {true, true};
	replCFCols.add(2, fam2cols);
    for (int fidx=0; fidx<FAMCOUNT; fidx++) {
      strfam = FAM + fidx;
      for (int cidx=0; cidx< NumCols; cidx++) {
        strcol = COL + cidx;
      	
        if(!replCFCols.get(fidx)[cidx]) {
          continue;
        }
		
        // The current-time put for CopyTable puts from source
        strval=null;byteVal=null;
        if (valIsString) {
          strval = strRowId+ "-" + strfam + strcol + "vCurrentTime";
          byteVal = strval.getBytes();
        } else {
          byteVal = Bytes.toBytes((long)1000);
        }
        oneMut = (Value)mutObjs.get(mutIdx);
        verifyOneMut(strRowId, oneMut, strfam+"."+strcol, "$PUT", NotValidTime, byteVal);
        mutIdx++;

        // The other 4 puts from source, ts 3 down to 0
        for (ts=MAXVERSION-2; ts>=0; ts--) {
          byteVal=null;
          if (valIsString) {
            strval = strRowId+ "-" + strfam + strcol + "v" + ts;
            byteVal = strval.getBytes();
          } else {
            byteVal = Bytes.toBytes(ts);
          }
          oneMut = (Value)mutObjs.get(mutIdx);
          verifyOneMut(strRowId, oneMut, strfam+"."+strcol, "$PUT", ts, byteVal);
          mutIdx++;
        }
      }
    }
    // Compares the count actually consumed with the list size, so the expected total follows the
    // masks above rather than a fixed number.
    if (mutIdx != mutcount) {
      _logger.error(strRowId + ": wrong number of mutations, expect " + mutIdx
                    + ", got " + mutcount);
      Assert.assertTrue(false);
    }

  }

  /**
   * For each family, expects col1 to produce a pair in order: a DELETE_EXACT at version 3 with no
   * value, then a PUT at version 6 (MAXVERSION+1). The PUT's value is "-mutated-value" plus the
   * family and column index, e.g. "-mutated-value01" for fam0. The total count is not checked.
   */
  public static void verifyMutations(String strRowId, String cdr, boolean isDebug) throws java.io.IOException {

    Document doc = MapRDB.newDocument(cdr);
    if (isDebug) _logger.info(strRowId + ": " + doc.asJsonString() + "\n");
    verifyUpdateHead(strRowId, doc);
    List<Object> mutObjs = doc.getList("$mutations");
    int mutcount = mutObjs.size();
    int mutIdx = 0;   
    
    int cidx=1;
    String strcol = COL + cidx;
    long ts3 = 3;
    long ts6 = MAXVERSION+1;
    Value mut = null;
    for (int fidx=0; fidx<FAMCOUNT; fidx++) {
      String strfam = FAM + fidx;
      // Verify Delete from Source
      mut = (Value)mutObjs.get(mutIdx);
      mutIdx++;
      verifyOneMut(strRowId, mut, strfam + "." + strcol, "$DELETE_EXACT", ts3, null);
 
      // Verify Set from Sink
      mut = (Value)mutObjs.get(mutIdx);
      mutIdx++;
      String strval = "-mutated-value"+fidx+cidx;
      verifyOneMut(strRowId, mut, strfam + "." + strcol, "$PUT", ts6, strval.getBytes());
    }
  }

  /**
   * Expects exactly one mutation: a PUT at server time on fam0.col0 whose value is the row's
   * "vCurrentTime2" string.
   */
  public static void verifyOnePut(String strRowId, String cdr, boolean isDebug) throws java.io.IOException {

    Document doc = MapRDB.newDocument(cdr);
    if (isDebug) _logger.info(strRowId + ": " + doc.asJsonString() + "\n");
    verifyUpdateHead(strRowId, doc);
    List<Object> mutObjs = doc.getList("$mutations");
    // A size mismatch fails here, before index 0 is read, so an empty list never reaches get(0).
    if (1 != mutObjs.size()) {
      _logger.error(strRowId + ": wrong number of mutations, expect 1" 
                    + ", got " + mutObjs.size());
      Assert.assertTrue(false);
    }

    Value mut = (Value)mutObjs.get(0);
    String strval = strRowId+ "-fam0col0vCurrentTime2";
    verifyOneMut(strRowId, mut, "fam0.col0", "$PUT", NotValidTime, strval.getBytes());
  }

  /**
   * With column-filtered replication, a put touching several columns yields only the replicated
   * ones. Here the record must contain fam1.col1 first and then fam2.col0, each with its
   * "vCurrentTime2" value.
   */
  public static void verifyOnePutWithCol(String strRowId, String cdr, boolean isDebug) throws java.io.IOException {

    Document doc = MapRDB.newDocument(cdr);
    if (isDebug) _logger.info("bucket repl: " + strRowId + ": " + doc.asJsonString() + "\n");
    verifyUpdateHead(strRowId, doc);
    List<Object> mutObjs = doc.getList("$mutations");
    if (2 != mutObjs.size()) {
      _logger.error(strRowId + ": wrong number of mutations, expect 2" 
                    + ", got " + mutObjs.size());
      Assert.assertTrue(false);
    }

    Value mut = (Value)mutObjs.get(0);
    String strval = strRowId+ "-fam1col1vCurrentTime2";
    verifyOneMut(strRowId, mut, "fam1.col1", "$PUT", NotValidTime, strval.getBytes());
   
    mut = (Value)mutObjs.get(1);
    strval = strRowId+ "-fam2col0vCurrentTime2";
    verifyOneMut(strRowId, mut, "fam2.col0", "$PUT", NotValidTime, strval.getBytes());
  }

  /**
   * The ts argument is not consulted. The version is always checked with NotValidTime, i.e. as a
   * server time after test start.
   */
  public static void verifyGeneralPut(String strRowId, String cdr, String fam, String col,
            byte[] byteVal, long ts, boolean isDebug) throws java.io.IOException {

    Document doc = MapRDB.newDocument(cdr);
    if (isDebug) _logger.info(strRowId + ": " + doc.asJsonString() + "\n");
    verifyUpdateHead(strRowId, doc);
    List<Object> mutObjs = doc.getList("$mutations");
    if (1 != mutObjs.size()) {
      _logger.error(strRowId + ": wrong number of mutations, expect 1" 
                    + ", got " + mutObjs.size());
      Assert.assertTrue(false);
    }

    Value oneMut = (Value)mutObjs.get(0);
    verifyOneMut(strRowId, oneMut, fam+"."+col, "$PUT", NotValidTime, byteVal);

  }

  /**
   * Expects exactly two mutations, with paths famcol[0] and famcol[1] in that order. Both share
   * the same op, version and value, as when one operation fans out to a column path and a family
   * path.
   */
  public static void verifyAllFamOrRow(String strRowId, String[] famcol, String op, long opTime,
                       byte[] value, String cdr, boolean isDebug) throws java.io.IOException {

    Document doc = MapRDB.newDocument(cdr);
    if (isDebug) _logger.info(strRowId + ": " + doc.asJsonString() + "\n");
    verifyUpdateHead(strRowId, doc);
    List<Object> mutObjs = doc.getList("$mutations");

    if (2 != mutObjs.size()) {
      _logger.error(strRowId + ": wrong number of mutations, expect 2" 
                    + ", got " + mutObjs.size());
      Assert.assertTrue(false);
    }

    Value mut = (Value)mutObjs.get(0);
    verifyOneMut(strRowId, mut, famcol[0], op, opTime, value);
    mut = (Value)mutObjs.get(1);
    verifyOneMut(strRowId, mut, famcol[1], op, opTime, value);
  }

  /**
   * Like verifyAllFamOrRow but with fixed paths fam1.col1 and fam2.col1, the two col1 columns that
   * survive the replication filter.
   */
  public static void verifyColOpWithCol(String strRowId, String op, long opTime, byte[] value, 
	                                      String cdr, boolean isDebug) throws java.io.IOException {
    Document doc = MapRDB.newDocument(cdr);
    if (isDebug) _logger.info(strRowId + ": " + doc.asJsonString() + "\n");
    verifyUpdateHead(strRowId, doc);
    List<Object> mutObjs = doc.getList("$mutations");
    if (2 != mutObjs.size()) {
      _logger.error(strRowId + ": wrong number of mutations, expect 2" 
                    + ", got " + mutObjs.size());
      Assert.assertTrue(false);
    }

    Value mut = (Value)mutObjs.get(0);
    verifyOneMut(strRowId, mut, "fam1.col1", op, opTime, value);
    mut = (Value)mutObjs.get(1);
    verifyOneMut(strRowId, mut, "fam2.col1", op, opTime, value);
  }

  public static void verifyColOp(String strRowId, String fam, String col, String op, long opTime,
                                byte[] value, String cdr, boolean isDebug) throws java.io.IOException {

    Document doc = MapRDB.newDocument(cdr);
    if (isDebug) _logger.info(strRowId + ": " + doc.asJsonString() + "\n");
    verifyUpdateHead(strRowId, doc);
    List<Object> mutObjs = doc.getList("$mutations");
    if (1 != mutObjs.size()) {
      _logger.error(strRowId + ": wrong number of mutations, expect 1" 
                    + ", got " + mutObjs.size());
      Assert.assertTrue(false);
    }
    Value oneMut = (Value)mutObjs.get(0);
    verifyOneMut(strRowId, oneMut, fam+"."+col, op, opTime, value);
  }


  /**
   * The fieldPath here is the bare family name, e.g. "fam2", because a family-level operation has
   * no column part.
   */
  public static void verifyFamOpWithCol(String strRowId, String fam, String op, long opTime,
  		                        byte[] value, String cdr, boolean isDebug) throws java.io.IOException {

    Document doc = MapRDB.newDocument(cdr);
    if (isDebug) _logger.info(strRowId + ": " + doc.asJsonString() + "\n");
    verifyUpdateHead(strRowId, doc);
    List<Object> mutObjs = doc.getList("$mutations");
    if (1 != mutObjs.size()) {
      _logger.error(strRowId + ": wrong number of mutations, expect 1" 
                    + ", got " + mutObjs.size());
      Assert.assertTrue(false);
    }
    Value mut = (Value)mutObjs.get(0);
    verifyOneMut(strRowId, mut, fam, op, opTime, value);
  }

  public static void verifyFamOp(String strRowId, String fam, String op, long opTime,
                                byte[] value, String cdr, boolean isDebug) throws java.io.IOException {

    Document doc = MapRDB.newDocument(cdr);
    if (isDebug) _logger.info(strRowId + ": " + doc.asJsonString() + "\n");
    verifyUpdateHead(strRowId, doc);
    List<Object> mutObjs = doc.getList("$mutations");

    if (1 != mutObjs.size()) {
      _logger.error(strRowId + ": wrong number of mutations, expect 1" 
                    + ", got " + mutObjs.size());
      Assert.assertTrue(false);
    }
    Value oneMut = (Value)mutObjs.get(0);
    verifyOneMut(strRowId, oneMut, fam, op, opTime, value);
  }

  /**
   * Logs regardless of a debug flag and checks only the head with $RECORD_DELETE. Any mutations in
   * a row delete are not examined.
   */
  public static void verifyRowDelete(String strRowId, String cdr) throws java.io.IOException {

    Document doc = MapRDB.newDocument(cdr);
    _logger.info(strRowId + ": " + doc.asJsonString() + "\n");
    verifyDeleteHead(strRowId, doc);
  }

  /**
   * Assumes the initial copy delivers one record per row in row order. Indexes 0..2 are verified
   * as string-valued rows and 3..4 as long-valued rows, so the list must hold at least NumRows2
   * records.
   */
  private void verifyInitCopy(List<ConsumerRecord<byte[], String>> getList, 
                                              boolean isDebug) throws Exception {
    ConsumerRecord<byte[], String> crec = null;
    String cdr = null;
    int ridx;

    // verify copied rows with string values
    for (ridx=0; ridx<NumRows1; ridx++) {
      crec = getList.get(ridx);
      cdr = new String(crec.value());
      String strRowId = ROW+ridx;
      verifyInitPuts(strRowId, cdr, true, isDebug);
    }

    // verify copied rows with long values
    for (ridx=NumRows1; ridx<NumRows2; ridx++) {
      crec = getList.get(ridx);
      cdr = new String(crec.value());
      String strRowId = ROW+ridx;
      verifyInitPuts(strRowId, cdr, false, isDebug);
    }
  }

  /**
   * Walks the twelve records produced after the initial copy, strictly by position. Records 0..7
   * concern row0, record 8 deletes row1, and records 9 and 10 are single puts to row2 and row3.
   */
  private void verifyBucketRepl(List<ConsumerRecord<byte[], String>> getList, 
                                              boolean isDebug) throws Exception {
    ConsumerRecord<byte[], String> crec = null;
    String cdr = null;

    // Verify onerow ops
    // put row0 col0 latest value
    String strRowId = ROW+0;
    crec = getList.get(0);
    cdr = new String(crec.value());
    verifyOnePut(strRowId, cdr, isDebug);
    // del row0, fam0:col1, latest ts
    crec = getList.get(1);
    cdr = new String(crec.value());
    // NotValidTime here means the delete's version is the server-assigned latest time, checked
    // only for being after test start.
    verifyColOp(strRowId, "fam0", "col1", "$DELETE_EXACT", NotValidTime, null, cdr, isDebug);
    // del row0, fam0:col0, ts1
    crec = getList.get(2);
    cdr = new String(crec.value());
    verifyColOp(strRowId, "fam0", "col0", "$DELETE_EXACT", 1, null, cdr, isDebug);

    // del fam1:col0, latest ts, $DELETE
    crec = getList.get(3);
    cdr = new String(crec.value());
    verifyColOp(strRowId, "fam1", "col0", "$DELETE", NotValidTime, null, cdr, isDebug);

    // del fam1:col1, ts2, $DELETE
    crec = getList.get(4);
    cdr = new String(crec.value());
    verifyColOp(strRowId, "fam1", "col1", "$DELETE", 2, null, cdr, isDebug);

    // del from fam1, all col, latest ts
    crec = getList.get(5);
    cdr = new String(crec.value());
    verifyFamOp(strRowId, "fam1", "$DELETE", NotValidTime, null, cdr, isDebug);

    // del fam2, ts2
    crec = getList.get(6);
    cdr = new String(crec.value());
    verifyFamOp(strRowId, "fam2", "$DELETE", 2, null, cdr, isDebug);

    // del fam2, ts3, $DELETE
    crec = getList.get(7);
    cdr = new String(crec.value());
    verifyFamOp(strRowId, "fam2", "$DELETE", 3, null, cdr, isDebug);

    // del row1
    crec = getList.get(8);
    cdr = new String(crec.value());
    strRowId=ROW+1;
    verifyRowDelete(strRowId, cdr);

    // set row2, put current time, cpAppendVal 
    String strval = ROW+"2"+"-"+"fam0"+"col0vCurrentTime" + "-append-value1";
    crec = getList.get(9);
    cdr = new String(crec.value());
    verifyGeneralPut(ROW+2, cdr, "fam0", "col0", strval.getBytes(), NotValidTime, isDebug);

    // set row3, put value 1002, $PUT
    byte[] intbyte = Bytes.toBytes((long)1002);
    crec = getList.get(10);
    cdr = new String(crec.value());
    verifyGeneralPut(ROW+3, cdr, "fam0", "col0", intbyte, NotValidTime, isDebug);

    crec = getList.get(11);
    cdr = new String(crec.value());
  }

  /**
   * Runs the same verification over two consumers of one topic, one started with a group id and
   * one without, so both delivery paths must see identical records.
   */
  @Test
  public void testBinaryConsumer() throws Exception {
	boolean isDebug = true; 
    String BinTableName1 = "/tmp/btOpenFormatJson1";
    String Chglogdst1 = "/tmp/btChgOpenFormatJson1";
    String TopicFullName = Chglogdst1 + ":" + "btOpenFormatJson1";
    // nanoTime marks are only meaningful as differences; the summary printed below reports each
    // phase as end minus start.
    long timeStartTest = System.nanoTime();
    TestCDPSBinaryWithCluster.createTable(BinTableName1);
    long timeDoneJsonSrc = System.nanoTime();
    
    TestCDPSUtil.replaceStreamTable(Chglogdst1, true, 1);
    TestCDPSUtil.setupCDPSReplicaWithColumns(BinTableName1, Chglogdst1, TopicFullName, false, null);
    long timeDoneDst = System.nanoTime();

    List<ConsumerRecord<byte[], String>> getListBin = null;
    List<ConsumerRecord<byte[], String>> getListBinGrp = null;
    KafkaConsumer<byte[], String> consumerBin = null;
    KafkaConsumer<byte[], String> consumerBinGrp = null;

    try {
    // test one consumer, one group commit
    consumerBin = TestCDPSUtil.startStringConsumer(TopicFullName, false, null);
    consumerBinGrp = TestCDPSUtil.startStringConsumer(TopicFullName, true, "cdcOfBin1");

    // Each consumer is expected to receive one initial-copy record per row, NumRows2 = 5 in total.
    getListBin = TestCDPSUtil.fetchStringData(NumRows2, consumerBin);
    getListBinGrp = TestCDPSUtil.fetchStringData(NumRows2, consumerBinGrp);
    Assert.assertEquals(NumRows2, getListBin.size());
    Assert.assertEquals(NumRows2, getListBinGrp.size());
    long consumerGotInitData = System.nanoTime();
    verifyInitCopy(getListBin, true);
    verifyInitCopy(getListBinGrp, true);
    long consumerAnalyzeInitData = System.nanoTime();

    // These source operations must yield exactly the twelve records that verifyBucketRepl expects,
    // in its fixed order.
    TestCDPSBinaryWithCluster.deleteRecFromTable(BinTableName1);
    long putMoreSrcData = System.nanoTime();
    // Twelve records are requested per consumer, and the size assertion below fails the test if
    // fewer arrive.
    getListBin = TestCDPSUtil.fetchStringDataWithBreak(12, consumerBin, 20);
    getListBinGrp = TestCDPSUtil.fetchStringDataWithBreak(12, consumerBinGrp, 20);
    Assert.assertEquals((long)12, getListBin.size());
    Assert.assertEquals((long)12, getListBinGrp.size());
    long consumerGotNewData = System.nanoTime();
    verifyBucketRepl(getListBin, true);
    verifyBucketRepl(getListBinGrp, true);
    long consumerAnalyzeMoreData = System.nanoTime();


   System.out.println( "\nTime(ns) createSetLoadSrcTable start:" + timeStartTest + "\t end:" + timeDoneJsonSrc + "\t taken:" + (timeDoneJsonSrc-timeStartTest)+" \n "+
            "\nTime(ns) createSetupChangelog  start:" + timeDoneJsonSrc + "\t end:" + timeDoneDst + "\t taken:" + (timeDoneDst-timeDoneJsonSrc)+" \n "+
            "\nTime(ns) copyRegionPhase       start:" + timeDoneDst + "\t end:" + consumerGotInitData + "\t taken:" + (consumerGotInitData-timeDoneDst)+" \n "+
            "\nTime(ns) analyzeInitData       start:" + consumerGotInitData + "\t end:" + consumerAnalyzeInitData + "\t taken:" + (consumerAnalyzeInitData-consumerGotInitData)+" \n "+
            "\nTime(ns) putMoreSrcData        start:" + consumerAnalyzeInitData + "\t end:" + putMoreSrcData + "\t taken:" + (putMoreSrcData-consumerAnalyzeInitData)+" \n "+
            "\nTime(ns) bucketReplPhase       start:" + putMoreSrcData + "\t end:" + consumerGotNewData + "\t taken:" + (consumerGotNewData-putMoreSrcData)+" \n "+
            "\nTime(ns) analyzeInitData       start:" + consumerGotNewData + "\t end:" + consumerAnalyzeMoreData + "\t taken:" + (consumerAnalyzeMoreData-consumerGotNewData)+" \n ");

    } finally {
      // Closed in finally so a failed assertion does not leave consumers open. Either may still be
      // null if startup threw.
      if (consumerBin != null) consumerBin.close();
      if (consumerBinGrp != null) consumerBinGrp.close();
    }
  }

  /**
   * Replicates only fam1:col1 and all of fam2. The test checks that both the initial copy and
   * later column and family operations carry mutations for those paths alone.
   */
  @Test
  public void testReplWithColumns() throws Exception {
    boolean isDebug = true; 
    String tsrc1 = "/tmp/btOpenFormatJsonCol1";
    String chglogdst1 = "/tmp/btChgOpenFormatJsonCol1";
	String topicFullName = chglogdst1 + ":" + "btOpenFormatJsonCol1";
    TestCDPSBinaryWithCluster.createTable(tsrc1);    
    TestCDPSUtil.replaceStreamTable(chglogdst1, true, 1);
	// The column masks in verifyInitPutsWithCols and the fixed paths in the *WithCol verifiers
	// must stay consistent with this list.
	String replPaths = "fam1:col1,fam2";
	TestCDPSUtil.setupCDPSReplicaWithColumns(tsrc1, chglogdst1, topicFullName, false, replPaths);

    List<ConsumerRecord<byte[], String>> getListBin = null;
    ConsumerRecord<byte[], String> crec = null;
    KafkaConsumer<byte[], String> consumerBin = null;
    String cdr = null;
    
    String strRowId;
    try {
    consumerBin = TestCDPSUtil.startStringConsumer(topicFullName, false, null);
    
    getListBin = TestCDPSUtil.fetchStringData(NumRows2, consumerBin);
    Assert.assertEquals(NumRows2, getListBin.size());
    int ridx;
    for (ridx=0; ridx<NumRows1; ridx++) {
      crec = getListBin.get(ridx);
      // Unlike testBinaryConsumer, the record value is used directly as the String it already is.
      cdr = crec.value();
      strRowId = ROW+ridx;
      verifyInitPutsWithCols(strRowId, cdr, true, isDebug);
    }

    for (ridx=NumRows1; ridx<NumRows2; ridx++) {
      crec = getListBin.get(ridx);
      cdr = crec.value();
      strRowId = ROW+ridx;
      verifyInitPutsWithCols(strRowId, cdr, false, isDebug);
    }
    
    // Every record of the following batch is checked against row0.
    strRowId = ROW+0;
    TestCDPSBinaryWithCluster.colOpOnTable(tsrc1);

    _logger.info("\n------ Done Col Ops, wait for the data been replicated --------\n");
    // The column operations on the source must produce exactly eight records, consumed in order by
    // the checks below.
    getListBin = TestCDPSUtil.fetchStringDataWithBreak(8, consumerBin, 20);
    Assert.assertEquals((long)8, getListBin.size());

    // put row0 latest values of the replicated columns
    cdr = getListBin.get(0).value();
    verifyOnePutWithCol(strRowId, cdr, isDebug);

    // del row0, col1, latest ts
    cdr = getListBin.get(1).value();
    verifyColOpWithCol(strRowId, "$DELETE_EXACT", NotValidTime, null, cdr, isDebug);
    
    // del row0, col1, ts1
    cdr = getListBin.get(2).value();
    verifyColOpWithCol(strRowId, "$DELETE_EXACT", 1, null, cdr, isDebug);
    
    // del row0, col1, ts2, $DELETE
    cdr = getListBin.get(3).value();
    verifyColOpWithCol(strRowId, "$DELETE", 2, null, cdr, isDebug);
    
    // Latest-version $DELETE on the replicated col1 columns, so the version is checked only as a
    // time after test start.
    cdr = getListBin.get(4).value();
    verifyColOpWithCol(strRowId, "$DELETE", NotValidTime, null, cdr, isDebug);
    

    //delete/put for fam1, fam2
    String[] fields = {"fam1.col1", "fam2"};
    
    // del fam1:col1 and fam2, ts3
    cdr = getListBin.get(5).value();
    verifyAllFamOrRow(strRowId, fields, "$DELETE", 3, null, cdr, isDebug);
    
    // del fam1:col1 and fam2, latest ts, $DELETE
    cdr = getListBin.get(6).value();
    verifyAllFamOrRow(strRowId, fields, "$DELETE", NotValidTime, null, cdr, isDebug);
     
    // del fam1:col1 and fam2, latest ts, $DELETE
    cdr = getListBin.get(7).value();
    verifyAllFamOrRow(strRowId, fields, "$DELETE", NotValidTime, null, cdr, isDebug);
    } finally {
      if (consumerBin != null) consumerBin.close();
    }
  }


}
