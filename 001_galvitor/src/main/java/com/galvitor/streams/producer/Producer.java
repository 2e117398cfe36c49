package com.galvitor.streams.producer;

import com.galvitor.fs.proto.Marlinserver;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Properties;

import org.apache.kafka.clients.mapr.GenericHFactory;
import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;

/**
 * This class generates a single producer and sends messages to multiple topics
 * and multiple partitions for each topic. There are essentially no guarantees
 * in this class to check if the messages are received by consumers or not.
 * Consider the class to test only the functionality of sending messages.
 * 
 * Also note that we have a fixed producer message value to generate
 * perf stats in a consistent manner.
 *
 */
public class Producer {

   /**
    * All settings are static and shared, so each runTest call overwrites the previous run's
    * values.
    */
   public static String  streamName;

   // Num streams.
   public static int     numStreams      = 2;

   // Num topics in a stream.
   public static int     numTopics       = 2;

   // Slow topics would send only 1 out of 1000 msgs as-is numTopics.
   public static int     numSlowTopics   = 2;

   // Partitions in a topic.
   public static int     numPartitions   = 4;

   // Num of extra headers added to each message.
   public static int     numHeaders      = 5;

   // Whether or not to send value in headers.
   public static boolean sendHdrVal      = true;

   // Num of msgs that each partition of a topic should get. In some cases, we
   // would send 1/1000th of this msg per partition for slow partitions.
   public static int     numMsgsPerPartition = 100000;

   // Whether the producer should be sending msgs on parallel channels to
   // streams.
   public static boolean multipleFlushers = true;

   /**
    * Reassigned and closed on every call to run().
    */
   public static KafkaProducer producer;

   // All values (bytes) are fixed to this value for ease of stats.
   public static final int MSG_VALUE_LENGTH = 200;

   // Set to false for unittests.
   public static boolean printStats      = true;

   // Used by unittests 
   public static ProducerRecordGenerator rgen = null;


   static public void usage() {
      System.err
            .println("Producer -path <stream-intialname> [-nstreams <num streams> "
                  + "-ntopics <num topics> "
                  + "-nslowtopics <num topics> "
                  + "-npart <numpartitions per topic> "
                  + "-nmsgs <num messages per topicfeed>] "
                  + " -multiflush <enable multiple flushers>]");
      System.exit(1);
   }

   public static void main(String[] args) throws IOException {

      for (int i = 0; i < args.length; i++) {

         if (args[i].equals("-path")) {
            // Each flag consumes the following argument; a flag given last with no value exits
            // through usage().
            if (++i >= args.length)
               usage();
            streamName = args[i];
         } else if (args[i].equals("-nstreams")) {
            if (++i >= args.length)
               usage();
            // A non-numeric value throws NumberFormatException out of main.
            numStreams = Integer.parseInt(args[i]);
         } else if (args[i].equals("-nmsgs")) {
            if (++i >= args.length)
               usage();
            numMsgsPerPartition = Integer.parseInt(args[i]);
         } else if (args[i].equals("-ntopics")) {
            if (++i >= args.length)
               usage();
            numTopics = Integer.parseInt(args[i]);
         } else if (args[i].equals("-nslowtopics")) {
            if (++i >= args.length)
               usage();
            numSlowTopics = Integer.parseInt(args[i]);
         } else if (args[i].equals("-npart")) {
            if (++i >= args.length)
               usage();
            numPartitions = Integer.parseInt(args[i]);
         } else if (args[i].equals("-multiflush")) {
            if (++i >= args.length)
               usage();
            // Any value other than "true", ignoring case, turns multiple flushers off.
            multipleFlushers = Boolean.parseBoolean(args[i]);
         } else {
            usage();
         }
      }
      rgen = new ProducerRecordGeneratorV10();
      run();
   }

   static public boolean runTest(
                  String path,       // stream name
                  int nstreams,
                  int ntopics,
                  int nslowtopics,
                  int npart,
                  int nmsgs,
                  boolean mflushers, 
                  int numHdrs,
                  boolean hdrVal) {

      streamName = path;
      numStreams = nstreams;
      numMsgsPerPartition = nmsgs;
      numTopics = ntopics;
      numSlowTopics = nslowtopics;
      numPartitions = npart;
      // Test runs skip the printed report and rely on the returned verification result.
      printStats = false;
      multipleFlushers = mflushers;
      numHeaders = numHdrs;
      sendHdrVal = hdrVal;

      // This path is only for V10.
      GenericHFactory<ProducerRecordGenerator> recordGen = 
            new GenericHFactory<ProducerRecordGenerator>();
      // This overload always replaces rgen with the V10 generator, whatever was set before.
      rgen = recordGen.getImplementorInstance(
            "com.galvitor.streams.producer.ProducerRecordGeneratorV10",
            new Object[0], new Class[0]);

      return run();
   }

   static public boolean runTest(
         String path,       // stream name
         int nstreams,
         int ntopics,
         int nslowtopics,
         int npart,
         int nmsgs,
         boolean mflushers, 
         int numHdrs,
         boolean hdrVal,
         ProducerRecordGenerator recgen) {

         streamName = path;
         numStreams = nstreams;
         numMsgsPerPartition = nmsgs;
         numTopics = ntopics;
         numSlowTopics = nslowtopics;
         numPartitions = npart;
         printStats = false;
         multipleFlushers = mflushers;
         numHeaders = numHdrs;
         sendHdrVal = hdrVal;

         // The supplied recgen replaces any generator held in the static rgen; a null recgen keeps
         // the one already set.
         if (recgen != null) {
            rgen = recgen;
         }
         return run();
   }

   static public boolean runTest(
                  String path,       // stream name
                  int nstreams,
                  int ntopics,
                  int nslowtopics,
                  int npart,
                  int nmsgs,
                  boolean mflushers) {

      int numHdrs = numHeaders;
      boolean hdrVal = sendHdrVal;

      // This local shadows the static rgen and is handed on to the overload above.
      ProducerRecordGenerator rgen;
      GenericHFactory<ProducerRecordGenerator> recordGen =
            new GenericHFactory<ProducerRecordGenerator>();

      // Reads the JVM system property; the non-V10 generator is run with no headers and no header
      // values.
      if (Boolean.getBoolean("DISABLE_V10_TESTS")) {
         numHdrs = 0;
         hdrVal = false;
         rgen = recordGen.getImplementorInstance(
               "com.galvitor.streams.producer.ProducerRecordGenerator",
               new Object[0], new Class[0]);
      } else {
         rgen = recordGen.getImplementorInstance(
               "com.galvitor.streams.producer.ProducerRecordGeneratorV10",
               new Object[0], new Class[0]);
      }

      return runTest(
            path, // stream name
            nstreams,
            ntopics,
            nslowtopics,
            npart,
            nmsgs,
            mflushers,
            numHdrs,
            hdrVal,
            rgen);     // producer record generator we instantiated
   }

   public static boolean run() {

      int totalNumMsgs = 0;
      int totalNumTopics = numTopics + numSlowTopics;
      // usage() exits the JVM, so run() never continues with an empty stream name or a
      // non-positive partition count.
      if (streamName == null || streamName.length() == 0) {
         System.err.println("stream name cannot be empty.");
         usage();
      }
      if (numPartitions <= 0) {
         System.err.println("num partitions cannot be negative or zero.");
         usage();
      }
      if (numTopics <= 0) {
         System.err.println("num topics cannot be negative or zero.");
         usage();
      }

      // With the defaults this is 100000 * 4 * 2 * 2 = 1,600,000 regular messages, plus 100 * 4 *
      // 2 * 2 = 1,600 slow ones, so 1,601,600 callbacks are expected.
      totalNumMsgs = numMsgsPerPartition * numPartitions * numTopics
            * numStreams;
      totalNumMsgs += ((numMsgsPerPartition + 999) / 1000) * numPartitions
            * numSlowTopics * numStreams;

      // Precompute the topic names for efficiency.
      String[] topicNames = new String[(numTopics + numSlowTopics) * numStreams];

      for (int s = 0; s < numStreams; s++) {
         for (int i = 0; i < totalNumTopics; i++) {
            // Names look like "<streamName><s>:topic<i>", stored at s * totalNumTopics + i so
            // regular topics precede slow ones in each stream.
            String topicName = streamName + s + ":topic" + i;
            topicNames[s * totalNumTopics + i] = topicName;
         }
      }
      Properties props = new Properties();
      Marlinserver.MarlinConfigDefaults cdef = Marlinserver.MarlinConfigDefaults.getDefaultInstance();

      props.put("key.serializer", 
                "org.apache.kafka.common.serialization.ByteArraySerializer");
      props.put("value.serializer", 
                "org.apache.kafka.common.serialization.ByteArraySerializer");

      props.put(cdef.getParallelFlushersPerPartition(), multipleFlushers);
      props.put(cdef.getBufferTime(), 1000);
      props.put(cdef.getMetadataMaxAge(), 1000);

      producer = new KafkaProducer(props);

      PerfStats stats = new PerfStats(totalNumMsgs);

      for (int sIdx = 0; sIdx < numStreams; sIdx++) {
         for (int topicIdx = 0; topicIdx < totalNumTopics; topicIdx++) {
            for (int partIdx = 0; partIdx < numPartitions; partIdx++) {
               // Cycle through msgs
               int msgIdx = 0;
               for (int i = 0; i < numMsgsPerPartition; i++) {
                  // Execute this code always if its not a slow topic.
                  // For slow topics, only do this 1 out of every 1000 times
                  if (topicIdx < numTopics || i % 1000 == 0) {
                     String topicName = topicNames[sIdx * totalNumTopics
                           + topicIdx];

                     // msgIdx counts only messages actually sent and restarts at 0 for each
                     // partition, so even slow-topic keys run 0, 1, 2 without gaps.
                     byte[] key = (topicName + ":" + partIdx + ":" + msgIdx)
                           .getBytes();

                     // Populate the value with multiple keys.
                     int keySz = key.length;
                     byte[] value = new byte[MSG_VALUE_LENGTH];
                     ByteBuffer valueBuffer = ByteBuffer.wrap(value);

                     // The value holds as many whole copies of the key as fit and leaves the tail
                     // zero, e.g. a 14-byte key "/s0:topic0:0:0" gives 14 copies (196 bytes) and 4
                     // zero bytes.
                     for (int j = 0; j < MSG_VALUE_LENGTH / keySz; j++) {
                        valueBuffer.put(key);
                     }

                     long sendStart = System.currentTimeMillis();
                     // Counts key plus fixed value length only; headers added by the generator are
                     // not included in the byte stats.
                     long sendBytes = keySz + MSG_VALUE_LENGTH;
                     Callback cb = new PerfCallback(sendStart, sendBytes,
                           stats);

                     // The record itself is built by the pluggable generator.
                     ProducerRecord<byte[], byte[]> record = 
                           rgen.generateProducerRecord(
                              partIdx, msgIdx, topicName, key, value, 
                              numHeaders, sendHdrVal);
                     producer.send(record, cb);
                     msgIdx++;
                  }
               }
            }
         }
      }
      // Blocks until every send has completed, so all callbacks have reported before the count is
      // checked.
      producer.flush();

      // Check that a callback was received for every message sent.
      boolean verify = stats.checkAndVerify();

      producer.close();

      if (printStats) {
         stats.printReport();
      }
      return verify;
   }

   private static final class PerfCallback implements Callback {

      private final long     start;
      private final long     bytes;
      private PerfStats      stats;

      public PerfCallback(long start, long bytes, PerfStats stats) {
         this.start = start;
         this.bytes = bytes;
         this.stats = stats;
      }

      public void onCompletion(RecordMetadata metadata, Exception exception) {
         long now = System.currentTimeMillis();
         int latency = (int) (now - start);

         // Reported before the exception check, so a failed send is still counted before the
         // process exits.
         stats.report(latency, bytes);

         if (exception != null) {
            exception.printStackTrace();
            // Any single failed send ends the whole JVM with status 1.
            System.exit(1);
         }

      }
   }

   /**
    * Every method is synchronized because callbacks report from the producer's I/O thread while
    * the main thread checks and prints.
    */
   private static final class PerfStats {

      private long startTime;
      private long endTime;
      private long minLatency;
      private long maxLatency;
      private long totalLatency;
      private long totalBytes;
      private long msgCount;
      private long totalMsgsToExpect;

      public PerfStats(int totalMsgs) {
         totalMsgsToExpect = totalMsgs;
         // Starts high so that the first reported latency replaces it.
         minLatency = 999999;
         maxLatency = 0;
         totalBytes = 0;
         msgCount = 0;
         totalLatency = 0;
         // -1 means the expected count was never reached; printReport then substitutes the current
         // time.
         endTime = -1;
         startTime = System.currentTimeMillis();
      }

      public synchronized boolean checkAndVerify() {
         if (totalMsgsToExpect != msgCount) {
            System.out.println("***** Verification failed! *****");
            return false;
         }
         return true;
      }

      public synchronized void report(long latency, long bytes) {

         minLatency = Math.min(minLatency, latency);
         maxLatency = Math.max(maxLatency, latency);
         totalBytes += bytes;
         msgCount++;
         totalLatency += latency;

         // endTime is fixed only on reaching the exact expected count.
         if (msgCount == totalMsgsToExpect) {
            endTime = System.currentTimeMillis();
         }
      }

      public synchronized void printReport() {
         System.out.println("Expected nMsgs: " + totalMsgsToExpect);
         System.out.println("Callback nMsgs: " + msgCount);

         if (endTime == -1) {
            endTime = System.currentTimeMillis();
         }

         System.out.println("Total time (ms): " + (endTime - startTime));
         System.out.println("Total bytes sent: " + totalBytes);
         System.out
               .println("Min/Max latency (ms): " + minLatency + "/" + maxLatency);
         System.out.println("Average latency (ms): " + totalLatency / msgCount);
         System.out.println("Average nMsgs/sec: " + msgCount * 1.0
               / (endTime - startTime) * 1000.0);
         System.out.println("Average nKBs/sec: " + totalBytes
               / (endTime - startTime) * 1000.0 / 1024.0);
      }
   }
}
