/*
 * Runs a cluster test in which one consumer group reads a mix of change-log topics and plain
 * stream topics. Binary and JSON tables are created first. Then change logs and streams are
 * created, each table is wired to a change-log topic, and the plain topics get a first batch from
 * a producer. Twenty consumers sharing one group and one map of read topics are started in a pool.
 * More changes are then written, and the test polls the map until every topic appears or time runs
 * out.
 */
package com.galvitor.db.cdc.tests;

import com.galvitor.db.Table;
import com.galvitor.db.impl.AdminImpl;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.ClusterTest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Category(ClusterTest.class)
public class TestCDPSOpenFormatConsumerGrp extends BaseTest {
  private static final Logger _logger = LoggerFactory.getLogger(TestCDPSOpenFormatConsumerGrp.class);
  public static String dir = "/tmp/";
  /**
   * Shared admin handle, used by prepareJsonTables to recreate each JSON table.
   */
  private static AdminImpl testAdmin = (AdminImpl) MapRDBImpl.newAdmin();

  @BeforeClass
    public static void startupBeforeClass() throws Exception {

      System.out.println("--- On single node cluster without other workload, these tests takes total about 3 minutes, please wait ---\n" +
                           "TestCDPSOpenFormatConsumerGrp#testMixConsumer ------ 3 minutes\n"
                           );
    }

  @AfterClass
  public static void cleanupAfterClass() throws IOException, Exception {
    _logger.info("Done!");
  }

  // prepare binary tables
    public static void prepareBinTables(String[] bOFTopics) throws Exception {
      // create binTable
      for (String bt : bOFTopics) {
        // Table paths are the shared dir plus the topic name, so each table and its change-log
        // topic reuse one name.
        TestCDPSBinaryWithCluster.createTable(dir + bt);
      }
    }

    // prepare json tables
    public static void prepareJsonTables(String[] jOFTopics, List<Table> jmtList) throws Exception {
      //create jsonTable and put a simple map
      for (String jt : jOFTopics) {
        // Each recreated table is kept in jmtList so addMoreData can write to the same handles
        // later.
        Table j_mcfTable = TestCDPSUtil.replaceMcfJsonTable(testAdmin, dir + jt);
        jmtList.add(j_mcfTable);
        TestCDPSJSONWithCluster.putSimpleMap("row1", j_mcfTable);
        TestCDPSJSONWithCluster.putSimpleMap("row2", j_mcfTable);
      }
    }

    // 3 empty changlogs, create streams on the changlogs, and setup cdps
    public static void prepareStreams(String[] bOFTopics, String[] jOFTopics, String[] nTopics,
        String[] chglogs, String[] streams) throws Exception {
      // Counts pair by position with the three change logs and then the two streams: bOFChg1 10,
      // jOFChg1 20, mOFChg1 30, nOFChg1 40, nOFChg2 2. idx carries on across both loops.
      int[] feedCount = new int[]{10, 20, 30, 40, 2};
      int idx = 0;
      for (String chg : chglogs) {
        // The second argument is true for the change logs here and false for the plain streams
        // below.
        TestCDPSUtil.replaceStreamTable(dir + chg, true, feedCount[idx]);
        idx++;
      }
      for (String st : streams) {
        TestCDPSUtil.replaceStreamTable(dir + st, false, feedCount[idx]);
        idx++;
      }
      // Binary tables 1–2 feed bOFChg1, JSON tables 1–3 feed jOFChg1, and mOFChg1 mixes both
      // kinds. The third argument is the changelog:table topic path, the same form fullTopics
      // uses.
      TestCDPSUtil.setupCDPSReplica(dir + bOFTopics[0], dir + chglogs[0], dir + chglogs[0] + ":" + bOFTopics[0]);
      TestCDPSUtil.setupCDPSReplica(dir + bOFTopics[1], dir + chglogs[0], dir + chglogs[0] + ":" + bOFTopics[1]);
      TestCDPSUtil.setupCDPSReplica(dir + jOFTopics[0], dir + chglogs[1], dir + chglogs[1] + ":" + jOFTopics[0]);
      TestCDPSUtil.setupCDPSReplica(dir + jOFTopics[1], dir + chglogs[1], dir + chglogs[1] + ":" + jOFTopics[1]);
      TestCDPSUtil.setupCDPSReplica(dir + jOFTopics[2], dir + chglogs[1], dir + chglogs[1] + ":" + jOFTopics[2]);
      TestCDPSUtil.setupCDPSReplica(dir + bOFTopics[2], dir + chglogs[2], dir + chglogs[2] + ":" + bOFTopics[2]);
      TestCDPSUtil.setupCDPSReplica(dir + jOFTopics[3], dir + chglogs[2], dir + chglogs[2] + ":" + jOFTopics[3]);
      TestCDPSUtil.setupCDPSReplica(dir + bOFTopics[3], dir + chglogs[2], dir + chglogs[2] + ":" + bOFTopics[3]);
      TestCDPSUtil.setupCDPSReplica(dir + jOFTopics[4], dir + chglogs[2], dir + chglogs[2] + ":" + jOFTopics[4]);

      int retCode = 0;
      for (int i = 0; i < 5; i++) {
        // Topics nT1 to nT5 live on the first stream and nT6 on the second; each call passes 2.
        retCode = SimpleProducer.testSimpleProducer(dir + streams[0] + ":" + nTopics[i], 2);
      }
      retCode = SimpleProducer.testSimpleProducer(dir + streams[1] + ":" + nTopics[5], 2);
    }

    // add more data after all the consumers start
    public static void addMoreData(String[] bOFTopics, List<Table> jmtList,
        String[] nTopics, String[] streams) throws Exception {
      // Deleting from binary tables and adding row3 and row4 to JSON tables makes fresh change
      // records on every change-log topic.
      for (String bt: bOFTopics) {
        TestCDPSBinaryWithCluster.deleteRecFromTable(dir + bt);
      }
      for (Table j_mcfTable: jmtList) {
            TestCDPSJSONWithCluster.putSimpleMap("row3", j_mcfTable);
            TestCDPSJSONWithCluster.putSimpleMap("row4", j_mcfTable);
      }
      int retCode = 0;
      for (int i = 0; i < 5; i++) {
        retCode = SimpleProducer.testSimpleProducer(dir + streams[0] + ":" + nTopics[i], 2);
      }
      retCode = SimpleProducer.testSimpleProducer(dir + streams[1] + ":" + nTopics[5], 2);
    }

    @Test
  public void testMixConsumer() throws Exception {
    boolean isDebug = true;
    int consumerCount = 20;
    String groupId = "mixGrp1";
    // Shadows the static dir with the same value.
    String dir = "/tmp/";
    int[] feedCount = new int[]{10, 20, 30, 40, 2};
    String[] bOFTopics = {"bOFT1", "bOFT2", "bOFT3", "bOFT4"};
    String[] jOFTopics = {"jOFT1", "jOFT2", "jOFT3", "jOFT4", "jOFT5"};
    String[] nTopics = new String[] {"nT1", "nT2", "nT3", "nT4", "nT5", "nT6"};

    String[] chglogs = new String[]{"bOFChg1", "jOFChg1", "mOFChg1"};
    String[] streams = {"nOFChg1", "nOFChg2"};


    // Fifteen paths: nine change-log topics matching the replicas set up in prepareStreams, then
    // six stream topics matching the producers. Each must appear in readTopics for the test to
    // pass.
    String[] fullTopics = {dir+chglogs[0]+":"+bOFTopics[0], dir+chglogs[0]+":"+bOFTopics[1],
        dir+chglogs[1]+":"+jOFTopics[0], dir+chglogs[1]+":"+jOFTopics[1],dir+chglogs[1]+":"+jOFTopics[2],
        dir+chglogs[2]+":"+bOFTopics[2], dir+chglogs[2]+":"+jOFTopics[3],dir+chglogs[2]+":"+bOFTopics[3],dir+chglogs[2]+":"+jOFTopics[4],
        dir+streams[0]+":"+nTopics[0], dir+streams[0]+":"+nTopics[1],dir+streams[0]+":"+nTopics[2], dir+streams[0]+":"+nTopics[3],
        dir+streams[0]+":"+nTopics[4],  dir+streams[1]+":"+nTopics[5]};
    List<Table> jMTList = new ArrayList<>(); // for adding new records to json table

    prepareBinTables(bOFTopics);
    prepareJsonTables(jOFTopics, jMTList);
    prepareStreams(bOFTopics, jOFTopics, nTopics, chglogs, streams);

    // launch consumers
    ExecutorService executor = Executors.newFixedThreadPool(consumerCount);
    List<MixConsumer> consumers = new ArrayList<>();
    Map<String, Boolean> readTopics = new HashMap<>();

    for (int i = 0; i < consumerCount; i++) {
      // All consumers share groupId, the full topic list and one readTopics map, so the map
      // gathers topics seen by any group member.
      MixConsumer consumer = new MixConsumer(i, groupId, Arrays.asList(fullTopics), readTopics);
      consumers.add(consumer);
      executor.submit(consumer);
    }

    // delete from binary tables, add more rows to json tables and publish data on each stream again
    addMoreData(bOFTopics, jMTList, nTopics, streams);

    // check missing topics
    boolean hasMissing = false;
    // Polls up to 30 times with a 5-second sleep after each failing round, about 150 seconds at
    // most. hasMissing is reset each round, so it reflects only the last check. The loop stops
    // early once every topic has a non-null entry.
    for (int waitCount = 0; waitCount < 30; waitCount++) {
      hasMissing = false;
      for (String ft : fullTopics) {
        if (readTopics.get(ft) == null) {
          _logger.info("wait count : " + waitCount + ", Missing topic :"+ft);
          hasMissing = true;
        }
      }
      if (!hasMissing) break;
      TimeUnit.SECONDS.sleep(5);
    }

    // Consumers and the pool are stopped only when the JVM exits, not when the test returns; the
    // hook waits up to 5000 ms for the pool to end.
    Runtime.getRuntime().addShutdownHook(new Thread() {
      public void run() {
        for (MixConsumer consumer : consumers) {
          consumer.shutdown();
        }
        executor.shutdown();
        try {
          executor.awaitTermination(5000L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
    });

    _logger.info("Final Fetched topics :");
    for (Map.Entry<String, Boolean> entry : readTopics.entrySet()) {
      _logger.info(entry.getKey()+":"+entry.getValue());
    }
    // Fails if any topic was still absent on the final polling round.
    Assert.assertTrue(!hasMissing);
  }
}
