/*
 * Runs two cluster tests that load a binary table through an external command, replicate its
 * changes into a change log stream, and read them back with a Kafka consumer as OJAI
 * ChangeDataRecords. Each test creates the table, replaces the stream, sets up replication (with
 * no column list, or only fam1:col1 and fam2), and starts a consumer. It checks the first five
 * records one row at a time, then triggers a second batch of changes and checks those records by
 * their position in the fetched list. The static verify helpers walk a record through the flat
 * iterator, which yields dotted field paths, and most also walk it through the event reader, which
 * yields nested START_MAP/NODE/END_MAP events, so the two views must agree. Shared constants fix
 * the expected layout: three families, two columns and five versions per cell, in rows row0 to
 * row4.
 */
package com.galvitor.db.cdc.tests;

import com.galvitor.fs.utils.ssh.TestCluster;
import org.apache.hadoop.hbase.util.Bytes;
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
import org.ojai.FieldPath;
import org.ojai.KeyValue;
import org.ojai.store.cdc.ChangeDataReader;
import org.ojai.store.cdc.ChangeDataRecord;
import org.ojai.store.cdc.ChangeEvent;
import org.ojai.store.cdc.ChangeNode;
import org.ojai.store.cdc.ChangeOp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tagged with the ClusterTest JUnit category so test runners can include or exclude it by that
 * category.
 */
@Category({ ClusterTest.class })
public class TestCDPSBinaryWithCluster extends BaseTest {

	  private static final Logger _logger = LoggerFactory.getLogger(TestCDPSBinaryWithCluster.class);

    // Source table path for testBinaryConsumer only; testReplWithColumns builds its own distinct
    // table, stream and topic paths.
    private static String BinTableName1 = "/tmp/bsrc1";
    private static String Chglogdst1 = "/tmp/chglogdstbin1";
    // Topic name in stream-path:topic form: the change log path, a colon, then the last element of
    // the source table path. The consumer subscribes to this exact string.
    private static String TopicFullName = Chglogdst1 + ":bsrc1";

    // Prefixes are joined with an index to form names. For example, ROW + 0 gives row0, and FAM +
    // 2 + "." + COL + 1 gives fam2.col1, which is the iterator field path for that cell.
    private static final String  ROW    = "row";
    private static final String  FAM    = "fam";
    private static final String  COL    = "col";

    // Loop bounds mirror the loaded data: families fam0 to fam2, and five versions per cell. One
    // version is written at current time and four carry explicit timestamps 3, 2, 1 and 0.
    private static final int     FAMCOUNT = 3;
    private static final int     MAXVERSION = 5;

    // Rows row0 to row2 (below NumRows1) hold string values and rows row3 to row4 (up to NumRows2)
    // hold 8-byte long values. The initial batch is therefore expected to be exactly five records,
    // one per row.
    private static int           NumRows1 = 3;  
    private static int           NumRows2 = 5;  
    // Columns col0 and col1 exist in every family.
    private static int           NumCols  = 2;
    
    // Runs the loader on the cluster with the init action. The verify helpers then expect five
    // rows, each with six cells of five versions.
    public static void createTable ( String tableName ) throws Exception {
        String cmd = " hbase com.galvitor.fs.hbase.test.TestDeletes "+tableName + " init"; 
        System.out.println("\n"+cmd );
        TestCluster.runCommand(cmd);
    }

    // Same loader with the delete action. testBinaryConsumer then checks twelve change records by
    // fixed index.
    public static void deleteRecFromTable ( String tableName ) throws Exception {
        String cmd = " hbase com.galvitor.fs.hbase.test.TestDeletes "+tableName + " delete"; 
        System.out.println("\n"+cmd );
        TestCluster.runCommand(cmd);
    }

    // Loader with the colop action, used by testReplWithColumns, which then asserts eight records.
    public static void colOpOnTable ( String tableName ) throws Exception {
        String cmd = " hbase com.galvitor.fs.hbase.test.TestDeletes "+tableName + " colop"; 
        System.out.println("\n"+cmd );
        TestCluster.runCommand(cmd);
    }
    
    @BeforeClass
    public static void startupBeforeClass() throws Exception {
        System.out.println("--- On single node cluster without other workload, these tests takes total about 3 minutes, please wait ---"
            +"\nTestCDPSBinaryWithCluster#testBinaryConsumer ------ 10 minutes\n");
    }

    @AfterClass
    public static void cleanupAfterClass() throws IOException, Exception {
      System.out.println("Done!");
    }
    
    // Only the replicated columns (fam1:col1, fam2:col0, fam2:col1) are expected through the iterator
    public static void verifyInitPutsThroughIterWithCols1 (String strRowId,
        ChangeDataRecord cdr, boolean valIsString ) throws IOException {
        // The iterator yields one leaf node per cell version with field path fam.col. Columns
        // removed by the filter produce no entries, so the loop must skip them without advancing
        // the iterator.
        Iterator<KeyValue<FieldPath, ChangeNode>> cdrItr = cdr.iterator();
        String strfam;
        String strval;
        String strcol;
        byte[] byteVal;
        // Replication filter as a family-by-column table. With fam1:col1,fam2 only fam1.col1,
        // fam2.col0 and fam2.col1 are true, giving 3 columns x 5 versions = 15 expected nodes.
        ArrayList<boolean[]> replCFCols = new ArrayList<boolean[]>();
        boolean [] fam0cols = {false, false};
        replCFCols.add(0,fam0cols);
        boolean [] fam1cols = {false, true};
        replCFCols.add(1,fam1cols);
        boolean [] fam2cols = {true, true};
        replCFCols.add(2,fam2cols);
       for (int fidx = 0; fidx < FAMCOUNT; fidx++ ) {
          strfam = FAM+fidx;
          for (int cidx = 0; cidx < NumCols; cidx++ ) {
             strcol = COL+cidx;
             // A false entry skips the column without calling next, which keeps the iterator
             // aligned with the next replicated cell.
             if ( replCFCols.get(fidx)[cidx] == false)
                 continue;
             else {
                  strval = null;
                  // The first node of each column is the newest version, written at current time.
                  // Its timestamp only has to exceed 5. Its value ends in vCurrentTime for string
                  // rows, or is the long 1000 for numeric rows.
                  ChangeNode cd = cdrItr.next().getValue();
                  byteVal = null;
                  if ( valIsString == true ) {
                        strval = strRowId + "-"+strfam+strcol+"vCurrentTime";
                        byteVal = strval.getBytes();
                  } else
                      byteVal = Bytes.toBytes(1000L); 
                  TestCDPSUtil.assertNodeEqualsBinary (cd, TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, ChangeEvent.NODE, ChangeOp.PUT, 5, strfam+"."+strcol, byteVal );
               // Older versions follow newest first. MAXVERSION-2 is 3, so ts runs 3, 2, 1, 0 and
               // each node's timestamp must equal ts; for example row1 fam0 col1 at ts 2 must hold
               // row1-fam0col1v2.
               for (long ts = (MAXVERSION-2); ts >= 0; ts--) {
                  cd = cdrItr.next().getValue();
                  byteVal = null;
                  if ( valIsString == true ) {
                        strval = strRowId + "-"+strfam+strcol+"v"+ts;
                        byteVal = strval.getBytes();
                  } else
                      byteVal = Bytes.toBytes(ts); 
                  TestCDPSUtil.assertNodeEqualsBinary (cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.PUT, ts, strfam+"."+strcol, byteVal );
                }
              } 
           } // for cidx 
        }
    }


	// Check previously put are all written to this row
    // fam0col0, fam0col1, fam1col0, fam1col1, fam2col0, fam2col1
    // versionNum = 5
    public static void verifyInitPutsThroughIter1 (String strRowId,
        ChangeDataRecord cdr, boolean valIsString ) throws IOException {
        // Unfiltered variant of the walk above. All six columns appear in family-then-column
        // order, giving 6 x 5 = 30 nodes, each checked with the same timestamp and value rules.
        Iterator<KeyValue<FieldPath, ChangeNode>> cdrItr = cdr.iterator();
        String strfam;
        String strcol;
        String strval;
        byte[] byteVal;
        for (int fidx = 0; fidx < FAMCOUNT; fidx++ ) {
          strfam = FAM+fidx;
          for (int cidx = 0; cidx < NumCols; cidx++ ) {
            strcol = COL+cidx;
            strval = null;
            ChangeNode cd = cdrItr.next().getValue();
            byteVal = null;
            if ( valIsString == true ) {
                 strval = strRowId + "-"+strfam+strcol+"vCurrentTime";
                 byteVal = strval.getBytes();
            } else
               byteVal = Bytes.toBytes(1000L); 
            TestCDPSUtil.assertNodeEqualsBinary (cd, TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, ChangeEvent.NODE, ChangeOp.PUT, 5, strfam+"."+strcol, byteVal );
            for (long ts = (MAXVERSION-2); ts >= 0; ts--) {
                cd = cdrItr.next().getValue();
                 byteVal = null;
                 if ( valIsString == true ) {
                       strval = strRowId + "-"+strfam+strcol+"v"+ts;
                       byteVal = strval.getBytes();
                 } else
                      byteVal = Bytes.toBytes(ts); 
                TestCDPSUtil.assertNodeEqualsBinary (cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.PUT, ts, strfam+"."+strcol, byteVal );
            }
          } // end for cidx
        } // end for fidx
    }

    // op can match on fam1, fam2 - for all family
    public static void verifyOneFamOpThroughReader1 (String strRowId,
        String fam, ChangeOp op, long opTime, byte[] value, 
        ChangeDataRecord cdr, boolean isDebug ) throws IOException {
        // Reader view of a family-level operation: the family appears as a single NODE between the
        // outer START_MAP and END_MAP, with no nested map around it, unlike a column operation.
        ChangeDataReader reader = cdr.getReader();
        // Map boundary events carry the record's server timestamp, while the NODE carries the
        // operation's own timestamp, opTime.
        long opServerTime = cdr.getServerTimestamp();
        ChangeNode cd   = TestCDPSUtil.moveToNextNodeReaderBinary (reader);
        TestCDPSUtil.assertNodeEquals (cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_MAP, ChangeOp.MERGE, opServerTime, null, null);

          cd   = TestCDPSUtil.moveToNextNodeReaderBinary (reader);
          TestCDPSUtil.assertNodeEqualsBinary (cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, op, opTime, fam, value );

        cd   = TestCDPSUtil.moveToNextNodeReaderBinary (reader);
        TestCDPSUtil.assertNodeEquals (cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_MAP, ChangeOp.NULL, opServerTime, null, null);
    }
	
    // fam is needed to save find the columns for that family
	public static void verifyOneOpThroughReader1 (String strRowId,
	    String fam, String col, ChangeOp op, long opTime, TestCDPSUtil.OpTimeVerifyMethod opMethod,
        byte[] value, ChangeDataRecord cdr, boolean isDebug ) throws IOException {
		// Reader view of a single-cell change. The expected sequence is the outer map, a nested
		// map named by the family, the column NODE under its relative name col (not fam.col), then
		// the two matching END_MAP events, five events in all.
		ChangeDataReader reader = cdr.getReader();
		long opServerTime = cdr.getServerTimestamp();
        ChangeNode cd   = TestCDPSUtil.moveToNextNodeReaderBinary (reader);
		TestCDPSUtil.assertNodeEquals (cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_MAP, ChangeOp.MERGE, opServerTime, null, null);
		  cd   = TestCDPSUtil.moveToNextNodeReaderBinary (reader);
		// The nested map's name is the family alone; the following node is named relative to it.
		TestCDPSUtil.assertNodeEquals (cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_MAP, ChangeOp.MERGE, opServerTime, fam, null);
		  cd   = TestCDPSUtil.moveToNextNodeReaderBinary (reader);
		// Only this node uses the caller's opMethod. A delete-exact whose timestamp is only
		// bounded (LessEqualGivenValue) can therefore be checked here while the map events stay
		// exact.
		TestCDPSUtil.assertNodeEqualsBinary (cd, opMethod, ChangeEvent.NODE, op, opTime, col, value );
		  cd   = TestCDPSUtil.moveToNextNodeReaderBinary (reader);
		TestCDPSUtil.assertNodeEquals (cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_MAP, ChangeOp.NULL, opServerTime, fam, null);
		  cd   = TestCDPSUtil.moveToNextNodeReaderBinary (reader);
		TestCDPSUtil.assertNodeEquals (cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_MAP, ChangeOp.NULL, opServerTime, null, null);
	}

	
    // Check previously put are all written to this row
    // fam0col0, fam0col1, fam1col0, fam1col1, fam2col0, fam2col1
    // versionNum = 5
	public static void verifyInitPutsThroughReader1 
        (String strRowId, ChangeDataRecord cdr, boolean valIsString, boolean isDebug ) throws IOException {
        // Unlike the other reader checks, the map events here are compared with the record's op
        // timestamp, not its server timestamp.
        ChangeDataReader reader = cdr.getReader();
        long opTime = cdr.getOpTimestamp();
        ChangeNode cd = TestCDPSUtil.moveToNextNodeReaderBinary (reader);
        TestCDPSUtil.assertNodeEquals (cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_MAP, ChangeOp.MERGE, opTime, null, null);
        String strfam;
        String strcol;
        String strval = null;
        for (int fidx = 0; fidx < FAMCOUNT; fidx++ ) {
            strfam = FAM+fidx;
	        // Each family opens its own nested map holding two columns of five versions. A full
	        // row therefore emits 1 + 3 x (1 + 10 + 1) + 1 = 38 reader events, and every one is
	        // consumed in order.
	        cd = TestCDPSUtil.moveToNextNodeReaderBinary (reader);
	        TestCDPSUtil.assertNodeEquals (cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_MAP, ChangeOp.MERGE, opTime, strfam, null);
            for (int col = 0; col < NumCols; col++ ) {
                strcol = COL+col;
                byte[] byteVal = null;
                 if ( valIsString == true ) {
                      strval = strRowId + "-"+strfam+strcol+"vCurrentTime";
                      byteVal = strval.getBytes();
                 } else
                    byteVal = Bytes.toBytes(1000L); 
                cd = TestCDPSUtil.moveToNextNodeReaderBinary (reader);
                // Inside the reader, node names are plain column names such as col0, because the
                // enclosing map gives the family.
                TestCDPSUtil.assertNodeEqualsBinary (cd, TestCDPSUtil.OpTimeVerifyMethod.LargerThanGivenValue, ChangeEvent.NODE, ChangeOp.PUT, 5, strcol, byteVal);
                for (long ts = (MAXVERSION-2); ts >= 0; ts--) {
                    byteVal = null;
                    if ( valIsString == true ) {
                          strval = strRowId + "-"+strfam+strcol+"v"+ts;
                          byteVal = strval.getBytes();
                    } else
                        byteVal = Bytes.toBytes(ts); 
                    cd = TestCDPSUtil.moveToNextNodeReaderBinary (reader);
                    TestCDPSUtil.assertNodeEqualsBinary (cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.PUT, ts, strcol, byteVal );
                }
            } // end for col
	        // Each family map must close before the next family's START_MAP; a missing END_MAP
	        // would shift every later check by one event.
	        cd = TestCDPSUtil.moveToNextNodeReaderBinary (reader);
	        TestCDPSUtil.assertNodeEquals (cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_MAP, ChangeOp.NULL, opTime, strfam, null);
        } // for fidx
        cd = TestCDPSUtil.moveToNextNodeReaderBinary (reader);
        TestCDPSUtil.assertNodeEquals (cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_MAP, ChangeOp.NULL, opTime, null, null);
	}


    // Check previously put rowed are all written to this row correctly
    public static void verifyInitPuts (String strRowId, 
        ChangeDataRecord cdr, boolean valIsStr, boolean isDebug ) throws IOException {
        // The record header is checked before any walk: initial loads are expected as a SET keyed
        // by the row id bytes, while the later single changes are expected as MERGE.
        if ( isDebug ) 
           TestCDPSUtil.printCDRec (cdr);

        // there will be 6 columns puted to the row
        TestCDPSUtil.verifyHeadBinary (cdr, false, strRowId.getBytes(), TestCDPSUtil.OpTimeVerifyMethod.LargerEqualGivenValue, 0, ChangeOp.SET);
        // Both walks run over the same record, and the test relies on each helper getting a
        // traversal that starts at the first node.
        verifyInitPutsThroughIter1 (strRowId, cdr, valIsStr);
        verifyInitPutsThroughReader1 (strRowId, cdr, valIsStr, isDebug);
    }

    public static void verifyInitPutWithCols (String strRowId, 
        ChangeDataRecord cdr, boolean valIsStr, boolean isDebug ) throws IOException {
        // Filtered counterpart of verifyInitPuts: it checks the header and the iterator walk only.
        if ( isDebug ) 
           TestCDPSUtil.printCDRec (cdr);

        TestCDPSUtil.verifyHeadBinary (cdr, false, strRowId.getBytes(), TestCDPSUtil.OpTimeVerifyMethod.LargerEqualGivenValue, 0, ChangeOp.SET);
        verifyInitPutsThroughIterWithCols1 (strRowId, cdr, valIsStr);
    }

    // fam0col1, fam1col1, fam2col1 all get deleted, 
    // then later merged by newone -mutated-value01
    public static void verifyMutations (String strRowId, 
        ChangeDataRecord cdr, boolean isDebug ) throws IOException {
        if ( isDebug ) 
           TestCDPSUtil.printCDRec (cdr);

        // each family gets a delete-exact followed by a put on col1
        TestCDPSUtil.verifyHeadBinary (cdr, false, strRowId.getBytes(), TestCDPSUtil.OpTimeVerifyMethod.LargerEqualGivenValue, 0, ChangeOp.MERGE);
        // In iterator order each family contributes two nodes: a DELETE_EXACT at timestamp 3 with
        // no value, then a PUT at timestamp 6. The PUT value is -mutated-value followed by the
        // family and column digits, for example -mutated-value21 for fam2.
        Iterator<KeyValue<FieldPath, ChangeNode>> cdrItr = cdr.iterator();
        // Only col1 is touched in each family, so cidx stays fixed at 1 instead of looping.
        int cidx = 1;
		String strcol = COL+cidx;
        String strfam, strval;
        long  ts3 = 3;
        long  ts6 = 6;     
        // on fam0,fam1,fam2
        for (int fidx = 0; fidx < FAMCOUNT; fidx++ ) {
           strfam = FAM+fidx;
           ChangeNode cd = cdrItr.next().getValue();
           TestCDPSUtil.assertNodeEqualsBinary (cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, 
                                                ChangeEvent.NODE, ChangeOp.DELETE_EXACT, ts3, strfam+"."+strcol, null);
           cd = cdrItr.next().getValue();
           strval = "-mutated-value"+fidx+cidx;
           TestCDPSUtil.assertNodeEqualsBinary (cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, 
                                                ChangeEvent.NODE, ChangeOp.PUT, ts6, strfam+"."+strcol, strval.getBytes());
        }
        
        // Reader view of the same record: each family gets its own nested map holding the
        // delete-exact and the put on col1, for 2 + 3 x 4 = 14 events in all.
        ChangeDataReader reader = cdr.getReader();
        long opServerTime = cdr.getServerTimestamp();
        ChangeNode cd   = TestCDPSUtil.moveToNextNodeReaderBinary (reader);
        TestCDPSUtil.assertNodeEquals (cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_MAP, ChangeOp.MERGE, opServerTime, null, null);
        for (int fidx = 0; fidx < FAMCOUNT; fidx++ ) {
          strfam = FAM+fidx;
          cd   = TestCDPSUtil.moveToNextNodeReaderBinary (reader);
          TestCDPSUtil.assertNodeEquals (cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.START_MAP, ChangeOp.MERGE, opServerTime, strfam, null);
          cd   = TestCDPSUtil.moveToNextNodeReaderBinary (reader);
          TestCDPSUtil.assertNodeEqualsBinary (cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.DELETE_EXACT, ts3, strcol, null);
          strval = "-mutated-value"+fidx+cidx;
          cd   = TestCDPSUtil.moveToNextNodeReaderBinary (reader);
          TestCDPSUtil.assertNodeEqualsBinary (cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.PUT, ts6, strcol, strval.getBytes() );
          cd   = TestCDPSUtil.moveToNextNodeReaderBinary (reader);
          TestCDPSUtil.assertNodeEquals (cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_MAP, ChangeOp.NULL, opServerTime, strfam, null);
        }
        cd = TestCDPSUtil.moveToNextNodeReaderBinary (reader);
        TestCDPSUtil.assertNodeEquals (cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.END_MAP, ChangeOp.NULL, opServerTime, null, null);
    }

    // The previous put on fam0col0 is overrite
    public static void verifyOnePut (String strRowId, 
        ChangeDataRecord cdr, boolean isDebug ) throws IOException {

        if ( isDebug ) 
          TestCDPSUtil.printCDRec (cdr);

        // The single later put on fam0.col0 must carry exactly the record's op timestamp. Its
        // value differs from the initially loaded one by a trailing 2.
        TestCDPSUtil.verifyHeadBinary (cdr, false, strRowId.getBytes(), TestCDPSUtil.OpTimeVerifyMethod.LargerEqualGivenValue, 0, ChangeOp.MERGE);       
        Iterator<KeyValue<FieldPath, ChangeNode>> cdrItr = cdr.iterator();
        String strval = strRowId + "-fam0col0vCurrentTime2";
        ChangeNode cd = cdrItr.next().getValue();
        TestCDPSUtil.assertNodeEqualsBinary (cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.PUT, cdr.getOpTimestamp(), "fam0.col0", strval.getBytes());
        // The reader check expects the same put nested under a fam0 map, with the column named
        // col0.
        verifyOneOpThroughReader1 (strRowId, "fam0", "col0", ChangeOp.PUT, cdr.getOpTimestamp(),
            TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, "row0-fam0col0vCurrentTime2".getBytes(), cdr, isDebug );
    }

    // The previous put on fam0col0 is column filter in replication
    // only check fam1col1 & fam2col0
    public static void verifyOnePutWithCol (String strRowId, 
        ChangeDataRecord cdr, boolean isDebug ) throws IOException {

        if ( isDebug ) 
          TestCDPSUtil.printCDRec (cdr);

        // The first two iterator nodes must be the puts on fam1.col1 and then fam2.col0. Both must
        // be stamped with the record's op timestamp and hold values ending in vCurrentTime2.
        TestCDPSUtil.verifyHeadBinary (cdr, false, strRowId.getBytes(), TestCDPSUtil.OpTimeVerifyMethod.LargerEqualGivenValue, 0, ChangeOp.MERGE);       
        Iterator<KeyValue<FieldPath, ChangeNode>> cdrItr = cdr.iterator();
        String strval = strRowId + "-fam1col1vCurrentTime2";
        ChangeNode cd = cdrItr.next().getValue();
        TestCDPSUtil.assertNodeEqualsBinary (cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.PUT, cdr.getOpTimestamp(), "fam1.col1", strval.getBytes());

        strval = strRowId + "-fam2col0vCurrentTime2";
        cd = cdrItr.next().getValue();
        TestCDPSUtil.assertNodeEqualsBinary (cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.PUT, cdr.getOpTimestamp(), "fam2.col0", strval.getBytes());
    }


    // Generic single-put check for any row, family and column. It expects one iterator node at
    // fam.col, then the same put through the nested reader layout, both with timestamp exactly ts.
    public static void verifyGeneralPut (String strRowId, 
        ChangeDataRecord cdr, String fam, String col, 
        byte[] byteVal, long ts, boolean isDebug ) throws IOException {

        if ( isDebug ) 
          TestCDPSUtil.printCDRec (cdr);

        TestCDPSUtil.verifyHeadBinary (cdr, false, strRowId.getBytes(), TestCDPSUtil.OpTimeVerifyMethod.LargerEqualGivenValue, 0, ChangeOp.MERGE);            Iterator<KeyValue<FieldPath, ChangeNode>> cdrItr = cdr.iterator();
        ChangeNode cd = cdrItr.next().getValue();
        TestCDPSUtil.assertNodeEqualsBinary (cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, ChangeOp.PUT, ts, 
            fam+"."+col, byteVal);
        verifyOneOpThroughReader1 (strRowId, fam, col, ChangeOp.PUT, ts,
            TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, byteVal, cdr, isDebug );
    }

    // famcol[] holds the two field paths expected, in order
    public static void verifyAllFamOrRow (String strRowId, 
        String [] famcol, ChangeOp op, long opTime, 
        byte[] value, ChangeDataRecord cdr, boolean isDebug ) throws IOException {

        if ( isDebug ) 
            TestCDPSUtil.printCDRec (cdr);

        TestCDPSUtil.verifyHeadBinary (cdr, false, strRowId.getBytes(), TestCDPSUtil.OpTimeVerifyMethod.LargerEqualGivenValue, 0, ChangeOp.MERGE);            Iterator<KeyValue<FieldPath, ChangeNode>> cdrItr = cdr.iterator();
	      // Under the column filter, a family or row delete is expected as one node per replicated
	      // path in famcol order. All nodes share the same op, timestamp and value.
	      ChangeNode cd   = cdrItr.next().getValue();
	      TestCDPSUtil.assertNodeEqualsBinary (cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, 
                                                op, opTime, famcol[0], value );
	      cd   = cdrItr.next().getValue();
	      TestCDPSUtil.assertNodeEqualsBinary (cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, 
                                                op, opTime, famcol[1], value );
    }

    // column operations
    // both fam1 and fam2 column filter, only fam1col1 & fam2col1 apply on col1
    // during iterator get each field value
    public static void verifyColOpWithCol (String strRowId, 
        String fam, String col, ChangeOp op, long opTime, 
        TestCDPSUtil.OpTimeVerifyMethod opMethod, byte[] value,
       ChangeDataRecord cdr, boolean isDebug ) throws IOException {

        if ( isDebug ) 
            TestCDPSUtil.printCDRec (cdr);

        TestCDPSUtil.verifyHeadBinary (cdr, false, strRowId.getBytes(), TestCDPSUtil.OpTimeVerifyMethod.LargerEqualGivenValue, 0, ChangeOp.MERGE);            Iterator<KeyValue<FieldPath, ChangeNode>> cdrItr = cdr.iterator();
        // A column operation on the filtered table is expected as two nodes, fam1.col1 then
        // fam2.col1. They share op, timestamp rule and value.
        ChangeNode cd   = cdrItr.next().getValue();
        TestCDPSUtil.assertNodeEqualsBinary (cd, opMethod, ChangeEvent.NODE, op, opTime, "fam1.col1", value );
        cd   = cdrItr.next().getValue();
        TestCDPSUtil.assertNodeEqualsBinary (cd, opMethod, ChangeEvent.NODE, op, opTime, "fam2.col1", value );
    }

    // column operations
    public static void verifyColOp (String strRowId, 
         String fam, String col, ChangeOp op, long opTime, 
         TestCDPSUtil.OpTimeVerifyMethod opMethod, byte[] value,
         ChangeDataRecord cdr, boolean isDebug ) throws IOException {

        if ( isDebug ) 
            TestCDPSUtil.printCDRec (cdr);

        TestCDPSUtil.verifyHeadBinary (cdr, false, strRowId.getBytes(), TestCDPSUtil.OpTimeVerifyMethod.LargerEqualGivenValue, 0, ChangeOp.MERGE);
        // The reader check runs before the iterator check. The iterator gives the node the dotted
        // path fam.col, while the reader names it col inside a fam map.
        verifyOneOpThroughReader1 (strRowId, fam, col, op, opTime,
                    opMethod, value, cdr, isDebug );
        // through iterator
        Iterator<KeyValue<FieldPath, ChangeNode>> cdrItr2 = cdr.iterator();
        ChangeNode cd = cdrItr2.next().getValue();
        TestCDPSUtil.assertNodeEqualsBinary (cd, opMethod, ChangeEvent.NODE, op, opTime, fam+"."+col, value );
    }


    // family operations on fam1 and fam2, checked through the iterator
    public static void verifyFamOpWithCol (String strRowId, 
        String fam, ChangeOp op, long opTime, byte[] value,
        ChangeDataRecord cdr, boolean isDebug ) throws IOException {

        if ( isDebug ) 
            TestCDPSUtil.printCDRec (cdr);

        TestCDPSUtil.verifyHeadBinary (cdr, false, strRowId.getBytes(), TestCDPSUtil.OpTimeVerifyMethod.LargerEqualGivenValue, 0, ChangeOp.MERGE);            Iterator<KeyValue<FieldPath, ChangeNode>> cdrItr = cdr.iterator();
        // Family operations on the filtered table appear as two nodes named by family alone, fam1
        // then fam2, both matched exactly against opTime.
        ChangeNode cd   = cdrItr.next().getValue();
        // timeStamp is fixed
        TestCDPSUtil.assertNodeEqualsBinary (cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, 
                                              op, opTime, "fam1", value );
        cd   = cdrItr.next().getValue();
        TestCDPSUtil.assertNodeEqualsBinary (cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, 
                                              op, opTime, "fam2", value );
    }


    public static void verifyFamOp (String strRowId, 
        String fam, ChangeOp op, long opTime, byte[] value,
        ChangeDataRecord cdr, boolean isDebug ) throws IOException {

        if ( isDebug ) 
            TestCDPSUtil.printCDRec (cdr);

        TestCDPSUtil.verifyHeadBinary (cdr, false, strRowId.getBytes(), TestCDPSUtil.OpTimeVerifyMethod.LargerEqualGivenValue, 0, ChangeOp.MERGE);            
        // check operation on fam
        verifyOneFamOpThroughReader1 (strRowId, fam, op, opTime, null, cdr, isDebug );
        // The iterator yields the family operation as one node whose path is just the family name.
        Iterator<KeyValue<FieldPath, ChangeNode>> cdrItr = cdr.iterator();
        ChangeNode cd   = cdrItr.next().getValue();
        TestCDPSUtil.assertNodeEqualsBinary (cd, TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, ChangeEvent.NODE, 
                                              op, opTime, fam, value );

    }



	@Test
	public void testBinaryConsumer () throws Exception {
        // Set to true to print each record before it is verified.
        boolean isDebug = false;
        // The nanoTime stamps mark phase boundaries; only their differences, printed at the end,
        // are meaningful.
        long timeStartTest = System.nanoTime();
        createTable (BinTableName1);
        long timeDoneJsonSrc = System.nanoTime();
        // The stream is replaced before replication is set up. The null column list is paired with
        // expectations of all six columns per row.
        TestCDPSUtil.replaceStreamTable (Chglogdst1, true, 1);
        TestCDPSUtil.setupCDPSReplicaWithColumns (BinTableName1, Chglogdst1, TopicFullName, false, null);
        long timeDoneDst = System.nanoTime();
		List<ConsumerRecord<byte[], ChangeDataRecord>> getListBin = null;
		ConsumerRecord <byte[], ChangeDataRecord> crec = null;
		KafkaConsumer <byte[], ChangeDataRecord> consumerBin = null;
		ChangeDataRecord cdr = null;


		// The consumer starts after replication setup and is closed in the finally block even when
		// an assertion fails.
		consumerBin = TestCDPSUtil.startConsumer (TopicFullName);
		try {
        // The initial copy must yield exactly five records, and index ridx is matched to row id
        // ROW + ridx, so records are expected in row order.
        getListBin = TestCDPSUtil.fetchChangeDataWithBreak (NumRows2, consumerBin, 60);
        Assert.assertEquals (NumRows2 , getListBin.size());

        long consumerGotInitData = System.nanoTime();
        // Rows below NumRows1 were loaded with string values, so valIsString is true here; the
        // second loop uses false for the long-valued rows 3 and 4.
        for ( int ridx = 0; ridx < NumRows1 ; ridx++) {
            crec = getListBin.get (ridx);
            cdr = crec.value();
            String strRowId = ROW + ridx;
            System.out.println("\n------ "+strRowId+ "--------\n"
                );
            TestCDPSUtil.printChangeRecHeader (cdr);
            TestCDPSUtil.printChangeDataThroughIter (cdr);
            TestCDPSUtil.printChangeDataThroughReaderBinary (cdr);

            verifyInitPuts (strRowId, cdr, true, isDebug);
        }
        for ( int ridx = NumRows1; ridx < NumRows2; ridx++) {
            crec = getListBin.get (ridx);
            cdr = crec.value();
            String strRowId = ROW + ridx;
            System.out.println("\n------ "+strRowId+ "--------\n"
                );
            TestCDPSUtil.printChangeRecHeader (cdr);
            TestCDPSUtil.printChangeDataThroughIter (cdr);
            TestCDPSUtil.printChangeDataThroughReaderBinary (cdr);

            verifyInitPuts (strRowId, cdr, false, isDebug);
        }


        long consumerAnalyzeInitData = System.nanoTime();

        String strRowId = ROW + 0;
        // The delete action produces the second batch. Its twelve records are read by fixed index,
        // so any change to the loader's operation order must be mirrored in the checks below.
        deleteRecFromTable (BinTableName1); 
        long putMoreSrcData = System.nanoTime();

        int newRecNum = 12;
        getListBin = TestCDPSUtil.fetchChangeDataWithBreak (newRecNum, consumerBin, 20);
        long consumerGotNewData = System.nanoTime();
        // Record 0 is the overwriting put on row0 fam0.col0.
        cdr = getListBin.get(0).value();

        verifyOnePut (strRowId, cdr, isDebug);
      
        cdr = getListBin.get(1).value();

        // Record 1 is a delete-exact on fam0.col1 whose node timestamp only has to be at most the
        // record's op timestamp.
        verifyColOp (strRowId, "fam0", "col1", ChangeOp.DELETE_EXACT, cdr.getOpTimestamp(), 
           TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue, null, cdr, isDebug);

        // Record 2 is a delete-exact of fam0.col0 at exactly timestamp 1.
        cdr = getListBin.get (2).value();
        // series of colDelete on row
        verifyColOp (strRowId, "fam0", "col0", ChangeOp.DELETE_EXACT, 1, 
            TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, null, cdr, isDebug);

        // Records 3 and 4 are column deletes: fam1.col0 at the op timestamp, then fam1.col1 at
        // timestamp 2.
        cdr = getListBin.get (3).value();
        verifyColOp (strRowId, "fam1", "col0", ChangeOp.DELETE, cdr.getOpTimestamp(), 
           TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, null, cdr, isDebug);

        cdr  = getListBin.get (4).value();
        verifyColOp (strRowId, "fam1", "col1", ChangeOp.DELETE, 2, 
           TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, null, cdr, isDebug);

        // series of family deletes
		cdr = getListBin.get (5).value();
        // Records 5 to 7 are family deletes: fam1 at the op timestamp, then fam2 at timestamps 2
        // and 3.
        verifyFamOp (strRowId, "fam1", ChangeOp.DELETE, cdr.getOpTimestamp(), 
                     null, cdr, isDebug);

        cdr = getListBin.get (6).value();
        verifyFamOp (strRowId, "fam2", ChangeOp.DELETE, 2, 
                     null, cdr, isDebug);

        cdr = getListBin.get (7).value();
        verifyFamOp (strRowId, "fam2", ChangeOp.DELETE, 3, 
                     null, cdr, isDebug);

        cdr = getListBin.get (8).value();
        // Record 8 switches to row1, whose whole-row delete is checked by the shared utility.
        strRowId = ROW + 1;
        TestCDPSUtil.verifyRowDeleteBinary (strRowId, cdr);
        // Records 9 and 10 are puts on fam0.col0: row2 gets its loaded string followed by
        // -append-value1, and row3 gets the long 1002 as 8 bytes.
        String strval = "row2-fam0col0vCurrentTime-append-value1";
        cdr = getListBin.get (9).value();
        verifyGeneralPut ("row2", cdr, "fam0", "col0", strval.getBytes(), cdr.getOpTimestamp(), isDebug);

        byte[] intbyte = Bytes.toBytes(1002L);
        cdr = getListBin.get (10).value();
        verifyGeneralPut ("row3", cdr, "fam0", "col0", intbyte, cdr.getOpTimestamp(), isDebug);

        // Record 11 holds the delete-exact and put pairs on col1 of every family of row2.
        cdr = getListBin.get (11).value();
        verifyMutations ("row2", cdr, isDebug);

        long consumerAnalyzeMoreData = System.nanoTime();

        // Each phase prints start, end and elapsed nanoseconds; consecutive phases share their
        // boundary stamps.
        System.out.println("\nTime(ns) "
           +"createSetLoadSrcTable "  + " start:" + timeStartTest  + "\t end:" + timeDoneJsonSrc + "\t taken:" + ( timeDoneJsonSrc  - timeStartTest )
           +" \n \nTime(ns) "
             +             "createSetupChangelog  "  + " start:" + timeDoneJsonSrc  + "\t end:" + timeDoneDst + "\t taken:" + ( timeDoneDst  - timeDoneJsonSrc  )
             +" \n \nTime(ns) "
             +             "copyRegionPhase       "  + " start:" + timeDoneDst  + "\t end:" + consumerGotInitData + "\t taken:" + ( consumerGotInitData - timeDoneDst  )
             +" \n \nTime(ns) "
             +             "analyzeInitData       "  + " start:" + consumerGotInitData  + "\t end:" + consumerAnalyzeInitData + "\t taken:" + ( consumerAnalyzeInitData  - consumerGotInitData  )
             +" \n \nTime(ns) "
             +             "putMoreSrcData        "  + " start:" + consumerAnalyzeInitData  + "\t end:" + putMoreSrcData + "\t taken:" + ( putMoreSrcData  - consumerAnalyzeInitData  )
             +" \n \nTime(ns) "
         
             +             "bucketReplPhase       "  + " start:" + putMoreSrcData  + "\t end:" + consumerGotNewData + "\t taken:" + ( consumerGotNewData  - putMoreSrcData  )
             +" \n \nTime(ns) "
             +             "analyzeInitData       "  + " start:" + consumerGotNewData  + "\t end:" + consumerAnalyzeMoreData + "\t taken:" + ( consumerAnalyzeMoreData  - consumerGotNewData  )
             +" \n ");
		} finally {
			consumerBin.close();
		}
	}


	@Test
	public void testReplWithColumns () throws Exception {
        boolean isDebug = false;
        // The paths are distinct from testBinaryConsumer's, so the two tests use separate tables
        // and streams.
        String tsrc1 = "/tmp/tcolsrc1";
        String chglogdst1 = "/tmp/chglogcoldstbin1";
		String topicFullName = chglogdst1 +":tcolsrc1";
        createTable (tsrc1);
        TestCDPSUtil.replaceStreamTable (chglogdst1, true, 1);
        // Replicates column col1 of fam1 and all of fam2; a bare family name is expected to bring
        // every column of that family. This matches the true entries of the table in
        // verifyInitPutsThroughIterWithCols1.
        String replPaths = "fam1:col1,fam2";
        TestCDPSUtil.setupCDPSReplicaWithColumns (tsrc1, chglogdst1, topicFullName, false, replPaths);
		List<ConsumerRecord<byte[], ChangeDataRecord>> getListBin = null;
		ConsumerRecord <byte[], ChangeDataRecord> crec = null;
		KafkaConsumer <byte[], ChangeDataRecord> consumerBin = null;
		ChangeDataRecord cdr = null;

		consumerBin = TestCDPSUtil.startConsumer (topicFullName);
		try {
        // Replication filters columns, not rows, so the initial copy is still expected as five
        // records, one per row.
        getListBin = TestCDPSUtil.fetchChangeDataWithBreak (NumRows2, consumerBin, 60);
        Assert.assertEquals (NumRows2 , getListBin.size());

        for ( int ridx = 0; ridx < NumRows1 ; ridx++) {
            crec = getListBin.get (ridx);
            cdr = crec.value();
            String strRowId = ROW + ridx;
            System.out.println("\n------ "+strRowId+ "--------\n"
                );
            TestCDPSUtil.printChangeRecHeader (cdr);
            TestCDPSUtil.printChangeDataThroughIter (cdr);
            TestCDPSUtil.printChangeDataThroughReaderBinary (cdr);

            // The filtered walk is used, so only the fifteen replicated nodes per row are checked.
            verifyInitPutWithCols (strRowId, cdr, true, isDebug);
        }
        for ( int ridx = NumRows1; ridx < NumRows2; ridx++) {
            crec = getListBin.get (ridx);
            cdr = crec.value();
            String strRowId = ROW + ridx;
            System.out.println("\n------ "+strRowId+ "--------\n"
                );
            TestCDPSUtil.printChangeRecHeader (cdr);
            TestCDPSUtil.printChangeDataThroughIter (cdr);
            TestCDPSUtil.printChangeDataThroughReaderBinary (cdr);

            verifyInitPutWithCols (strRowId, cdr, false, isDebug);
        }



 
        String strRowId = ROW + 0;

        // The colop action produces the second batch, whose count is asserted as eight before any
        // positional check.
        colOpOnTable (tsrc1);
        System.out.println("\n------ Done Col Ops, wait for the data been replicated --------\n"
            );
        int newRecNum = 8;
        getListBin = TestCDPSUtil.fetchChangeDataWithBreak (newRecNum, consumerBin, 20);
        Assert.assertEquals (8, getListBin.size());

        cdr = getListBin.get(0).value();

        // Record 0 holds the replicated puts, with the put on the filtered-out fam0.col0 absent.
        verifyOnePutWithCol (strRowId, cdr, isDebug);
        cdr  = getListBin.get (1).value();
        // Records 1 to 4 are column operations seen only on fam1.col1 and fam2.col1. They are, in
        // order, a delete-exact with a bounded timestamp, a delete-exact at 1, a delete at 2 and a
        // delete at the op timestamp.
        verifyColOpWithCol (strRowId, null, null, ChangeOp.DELETE_EXACT, cdr.getOpTimestamp(), 
           TestCDPSUtil.OpTimeVerifyMethod.LessEqualGivenValue, null, cdr, isDebug);
        // doDeleteExact
	    cdr = getListBin.get (2).value();
        // series of colDelete on row
        verifyColOpWithCol (strRowId, null, null, ChangeOp.DELETE_EXACT, 1, 
            TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, null, cdr, isDebug);

        cdr = getListBin.get (3).value();
        verifyColOpWithCol (strRowId, null, null, ChangeOp.DELETE, 2,
           TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, null, cdr, isDebug);

        cdr  = getListBin.get (4).value();
        verifyColOpWithCol (strRowId, null, null, ChangeOp.DELETE, cdr.getOpTimestamp(), 
           TestCDPSUtil.OpTimeVerifyMethod.EqualGivenValue, null, cdr, isDebug);

        // These are the expected paths for family or row deletes under the filter: the one
        // replicated column of fam1, then the whole of fam2.
        String [] fields = new String [2];
        fields[0]="fam1.col1";
        fields[1]="fam2";
		cdr = getListBin.get (5).value();
        TestCDPSUtil.printCDRec (cdr);
        // Records 5 to 7 are deletes split across those two paths, at timestamp 3 and then twice
        // at the record's op timestamp.
        verifyAllFamOrRow( 
              strRowId, fields, 
              ChangeOp.DELETE, 3, null, cdr, isDebug);

        cdr = getListBin.get (6).value();
        TestCDPSUtil.printCDRec (cdr);
        verifyAllFamOrRow(
          strRowId, fields, 
          ChangeOp.DELETE, cdr.getOpTimestamp(), null, cdr, isDebug);

        cdr = getListBin.get (7).value();
        TestCDPSUtil.printCDRec (cdr);
        verifyAllFamOrRow( 
          strRowId, fields, 
           ChangeOp.DELETE, cdr.getOpTimestamp(), null, cdr, isDebug);
		} finally {
			consumerBin.close();
		}
	}
}
