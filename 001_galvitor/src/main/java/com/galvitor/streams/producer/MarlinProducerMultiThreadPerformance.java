/*
 * Measures producer throughput and latency by sending fixed-size messages to every partition of
 * several topics, from one thread per topic-partition sharing a single KafkaProducer. Settings
 * live in static fields, filled either by main from command-line flags or by runStressTest.
 * runTest reads them to build the producer, start a PartitionSender thread per topic-partition,
 * join the threads, close the producer and report. Each send carries its own PerfCallback that
 * feeds one shared, synchronized PerfStats. PerfStats counts completions, tracks latency and
 * bytes, prints progress and finally checks the completion count against the expected total.
 */
package com.galvitor.streams.producer;

import com.galvitor.fs.proto.Marlinserver;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;

/**
 * Marlin java producer performance tester
 *
 * Producer spawns a number of partition senders
 * partitionSender is created per partition
 * partitionSender publishes n msgs of 200bytes long 
 */
public class MarlinProducerMultiThreadPerformance {
    /**
     * Run settings are static and shared by main, runStressTest, runTest and the sender threads,
     * so each runStressTest call overwrites the previous run's values.
     */
    public static String streamName;
    public static int numTopics = 2;
    public static int numPartitions = 4;
    public static int numMsgsPerPartition = 100000;
    public static int numBatches = 1;
    public static long batchSleepMs = 10000;
    public static boolean multipleFlushers = true;
    public static boolean printProgress = true;
    public static int totalNumMsgs;
    public static KafkaProducer producer;
    public static final int MSG_VALUE_LENGTH = 200;

    /**
     * Prints the flags and exits the JVM with status 1. The checks in runTest therefore end the
     * whole process, even when reached through runStressTest.
     */
    public static void usage() {
        System.err.println(
        	"MarlinProducerMultiThreadPerformance " + 
        	"-path <stream-full-name> " + 
        	"[-ntopics <num topics>");
        System.err.println(
            " -npart <numpartitions per topic> " + 
            "-nmsgs <num messages per topic" + 
            "feed> " + 
            "-multiflush <enable multiple flushers>");
        System.err.println(
            " -nbatches <number of batches> " + 
            "-batchsleepms <milliseconds to sleep between batches> ]");
        System.exit(1);
    }

    public static void main(String[] args) throws IOException {
        /**
         *  parse args
         */
        for (int i = 0; i < args.length; ++i) {
            if (args[i].equals("-path")) {
                i++;
                if (i >= args.length) {
                    usage();
                }
                streamName = args[i];
            }
            else if (args[i].equals("-nmsgs")) {
                i++;
                if (i >= args.length) {
                    usage();
                }
                numMsgsPerPartition = Integer.parseInt(args[i]);
            }
            else if (args[i].equals("-ntopics")) {
                i++;
                if (i >= args.length) {
                    usage();
                }
                numTopics = Integer.parseInt(args[i]);
            }
            else if (args[i].equals("-npart")) {
                i++;
                if (i >= args.length) {
                    usage();
                }
                numPartitions = Integer.parseInt(args[i]);
            }
            else if (args[i].equals("-multiflush")) {
                i++;
                if (i >= args.length) {
                    usage();
                }
                multipleFlushers = Boolean.parseBoolean(args[i]);
            }
            else if (args[i].equals("-nbatches")) {
                i++;
                if (i >= args.length) {
                    usage();
                }
                numBatches = Integer.parseInt(args[i]);
            }
            else if (args[i].equals("-batchsleepms")) {
                i++;
                if (i >= args.length) {
                    usage();
                }
                batchSleepMs = Long.parseLong(args[i]);
            }
            else if (args[i].equals("-progress")) {
                i++;
                if (i >= args.length) {
                    usage();
                }
                printProgress = Boolean.parseBoolean(args[i]);
            }
            else {
                usage();
            }
        }
        runTest();
    }

    /**
     * Copies the arguments into the static settings and returns runTest's verification result:
     * true only when every expected send completed.
     */
    public static boolean runStressTest(String stream,
                                        int nmsgs,
                                        int ntopics,
                                        int npartitions,
                                        int nbatches,
                                        long sleepms,
                                        boolean mflushers,
                                        boolean progress)
                                        throws IOException
    {
        streamName = stream;
        numMsgsPerPartition = nmsgs;
        numTopics = ntopics;
        numPartitions = npartitions;
        multipleFlushers = mflushers;
        numBatches = nbatches;
        batchSleepMs = sleepms;
        printProgress = progress;
        return runTest();
    }

    public static boolean runTest() {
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

        // This is the number of callbacks checkAndVerify expects, computed in int arithmetic. With
        // the defaults it is 100000 * 4 * 2 * 1 = 800000.
        totalNumMsgs =
            numMsgsPerPartition * numPartitions * numTopics * numBatches;

        // Producer option keys are read from the default MarlinConfigDefaults instance rather than
        // written as literals.
        Marlinserver.MarlinConfigDefaults cdef =
            Marlinserver.MarlinConfigDefaults.getDefaultInstance();

        Properties props = new Properties();

        // Keys and values are built by hand as byte arrays, so both serializers pass bytes
        // through.
        props.put("key.serializer","org.apache.kafka.common.serialization.ByteArraySerializer");
        props.put("value.serializer","org.apache.kafka.common.serialization.ByteArraySerializer");

        props.put(cdef.getParallelFlushersPerPartition(),multipleFlushers);
        props.put(cdef.getBufferTime(), 3000);
        props.put(cdef.getMetadataMaxAge(), 300000);

        long sleepTime = 0;

        // producer should be thread safe
        producer = new KafkaProducer(props);


        PerfStats stats = new PerfStats(totalNumMsgs);

        // each topic-partition runs in separate thread
 
        Thread partitionSenders[] =  new Thread[numTopics*numPartitions];
        PartitionSender senders[] = new PartitionSender[numTopics*numPartitions];

        for (int i = 0; i < numTopics; i++) {
            // Topic names take the form "<stream>:topic<i>", numbered from 0.
            String topicName = streamName + ":topic" + i;
            for (int j = 0; j < numPartitions; j++) {
                PartitionSender
                    currentPartSender =
                        new PartitionSender(producer,
                                            stats,
                                            topicName, 
                                            j, 
                                            numBatches,
                                            numMsgsPerPartition,
                                            batchSleepMs);
                senders[i*numPartitions+j] = currentPartSender;
                partitionSenders[i*numPartitions+j] = new Thread(currentPartSender);
                partitionSenders[i*numPartitions+j].start();
            }
        }
 
        try {
            for (int i = 0; i < partitionSenders.length; i++){
                // All threads are joined before any sender's sleepTime is read, since each sender
                // writes that field from its own thread. If an interrupt arrives, the remaining
                // joins are skipped and the run goes on.
                partitionSenders[i].join();
            }
        }
        catch(InterruptedException e) {
            System.out.println("***** Joining partitionSenders failed *****");
        }

        // Senders sleep in parallel, so the longest pause taken by any sender is the run's sleep.
        for (int i = 0; i < senders.length; i++) {
            // Sender sleeps overlap, so the run's sleep is taken as the largest single sender's
            // sleep, not their sum.
            sleepTime = Math.max(sleepTime, senders[i].sleepTime);
        }

        // close() waits for outstanding sends to finish, so the callback count is settled before
        // it is checked.
        producer.close();

        // Failed sends still count here, because PerfCallback reports before it exits on an
        // exception.
        boolean verify = stats.checkAndVerify();

        stats.printReport(numTopics, numPartitions, sleepTime);

        return verify;
    }

    /**
     * Sends every message for one fixed topic and partition. Its sleepTime field is read by
     * runTest once the thread has been joined.
     */
    private static final class PartitionSender implements Runnable {

        private String topicName;
        private int partitionId;
        private String keyPrefix;
        private KafkaProducer producer;
        private PerfStats stats;
        private int numBatches; 
        private int numMsgsPerBatch; 
        private long sleepTime; 
 
        public PartitionSender(KafkaProducer producer,
                               PerfStats stats,
                               String topicName,
                               int partitionId,
                               int numBatches,
                               int numMsgsPerBatch,
                               long batchSleepMs) {
            this.topicName = topicName;
            this.partitionId = partitionId;
            this.producer = producer;
            this.stats = stats;
            this.numBatches = numBatches;
            this.numMsgsPerBatch = numMsgsPerBatch;
            sleepTime = 0;
            // The key prefix is "<topic>:<partition>", for example "s:topic0:2".
            keyPrefix = topicName + ":" + partitionId;
        } 

        public void run() {
            for (int batchIdx = 0; batchIdx < numBatches; batchIdx++) {

                // msgIdx offsets key numbers by batch so keys keep rising across batches. Batch 1
                // with 100000 messages per batch starts at 100000, so i = 5 gives key
                // "s:topic0:2:100005".
                int msgIdx = batchIdx * numMsgsPerBatch;

                for (int i=0; i < numMsgsPerPartition; ++i) {

                    int keyIdx = msgIdx + i;

                    byte[] key = (keyPrefix + ":" + keyIdx).getBytes();
                    int keySz = key.length;

                    // The value holds an 8-byte timestamp, then the key bytes, then 2-byte 'a'
                    // chars while the position is at most 198. If the key length is odd the fill
                    // stops at 199, leaving the last byte zero. A key over 192 bytes throws
                    // BufferOverflowException.
                    byte[] value = new byte[MSG_VALUE_LENGTH];
                    ByteBuffer valueBuffer = ByteBuffer.wrap(value);
                    long curTime = System.currentTimeMillis();
                    valueBuffer.putLong(curTime);
                    valueBuffer.put(key);
                    while(valueBuffer.position() <= MSG_VALUE_LENGTH - 2) {
                        valueBuffer.putChar('a');
                    }

                    long sendStart = System.currentTimeMillis();
                    // Bytes counted are the key length plus the full 200-byte value, whatever the
                    // padding.
                    long sendBytes = keySz + MSG_VALUE_LENGTH;
                    // Each record gets its own callback holding its send start, so latency is
                    // measured per record.
                    Callback cb = new PerfCallback(sendStart, sendBytes, stats);
        
                    ProducerRecord<byte[], byte[]>
                      record = new ProducerRecord<byte[], byte[]>(topicName,
                                                                  partitionId,
                                                                  key,
                                                                  value);
                    // send returns without waiting for delivery; completion is reported later
                    // through the callback.
                    producer.send(record, cb);
                }

                // The sender sleeps only between batches, so 3 batches sleep twice. An interrupt
                // ends the sleep early, and the time actually slept is still added.
                if (batchIdx < numBatches - 1) {
                    long sleepStart = System.currentTimeMillis();
                    try {
                        Thread.sleep(batchSleepMs);
                    }
                    catch (InterruptedException e) {
                    }
                    sleepTime += System.currentTimeMillis() - sleepStart;
        
                }
            }
            // flush blocks until the shared producer's buffered records complete, so the thread
            // does not end with this batch still unsent.
            producer.flush();
        }
    }

    /**
     * All methods are synchronized because callbacks arrive from the producer's own thread while
     * the main thread calls checkAndVerify and printReport.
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
        private long lastProgressTime;
        private long lastProgressMsgs;
        private int nsecs;

        public PerfStats(int totalMsgs) {
            totalMsgsToExpect = totalMsgs;
            // Starts high so the first reported latency replaces it.
            minLatency = 999999;
            maxLatency = 0;
            totalBytes = 0;
            msgCount = 0;
            totalLatency = 0;
            // -1 means the last expected callback has not arrived yet.
            endTime = -1;
            startTime = System.currentTimeMillis();
            lastProgressTime = startTime;
            lastProgressMsgs = 0;
            nsecs = 0;
        }
        
        public synchronized boolean checkAndVerify() {

            if (totalMsgsToExpect != msgCount) {
                System.out.println("***** Verification failed! " +
                                   totalMsgsToExpect + " != " + msgCount +
                                   " *****");
                return false;
            }

            return true;
        }

        public synchronized void report(long now, long latency, long bytes) {
            minLatency = Math.min(minLatency, latency);
            maxLatency = Math.max(maxLatency, latency);
            totalBytes += bytes;
            ++msgCount;
            totalLatency += latency;

            // Progress prints at most once per second, and only when a callback arrives. nsecs
            // counts printed lines rather than measured seconds, and the rate column is the number
            // of messages since the previous line.
            if (printProgress && (now - lastProgressTime >= 1000)) {
                DateFormat df = new SimpleDateFormat("dd/MM/yy HH:mm:ss");
                Date date = new Date();
                System.out.printf("%s %4d secs %9d msgs %8d msgs/s %n",
                                  df.format(date),
                                  nsecs,
                                  msgCount, 
                                  (msgCount - lastProgressMsgs));
        
                lastProgressMsgs = msgCount;
                lastProgressTime = now;
                ++nsecs;
            }

            // The end time is taken at the exact moment the final expected callback lands.
            if (msgCount == totalMsgsToExpect) {
                endTime = System.currentTimeMillis();
            }
        }

        public synchronized void printReport(int numTopics,
                                             int numPartitions,
                                             long sleepTime) {

            System.out.println("***** Producer Report Start *****");
            System.out.println("nTopics/nPartitions: " +
                               numTopics + "/" + numPartitions);
            System.out.println("Expected nMsgs: " + totalMsgsToExpect);
            System.out.println("Callback nMsgs: " + msgCount);

            // If the expected count was never reached, the report uses the current time as the
            // end.
            if (endTime == -1) {
                endTime = System.currentTimeMillis();
            }
            long elapsedTime = endTime - startTime;
            // Run time leaves out the largest sender sleep. For example, 25000 ms elapsed with
            // 20000 ms of sleep gives 5000 ms, and 800000 messages then give 160000 msgs/s.
            long runTime = endTime - startTime - sleepTime;

            System.out.println("Total time (ms): " + elapsedTime);
            System.out.println("Total sleep time (ms): " + sleepTime);
            System.out.println("Total run time (ms): " + runTime);
            System.out.println("Total bytes sent: " + totalBytes);
            System.out.println("Min/Max latency (ms): " +
                               minLatency +
                               "/" +
                               maxLatency);
            System.out.println("Average latency (ms): " +
                               totalLatency/msgCount);

            System.out.println("Average nMsgs/sec: " +
                               msgCount*1.0/runTime*1000.0);
            System.out.println("Average nKBs/sec: " +
                               totalBytes*1.0/runTime*1000.0/1024.0);
            System.out.println("***** Producer Report End *****");
        }
    }

    private static final class PerfCallback implements Callback {
        private final long start;
        private final long bytes;
        private PerfStats stats;
        public PerfCallback(long start, long bytes, PerfStats stats) {
            this.start = start;
            this.bytes = bytes;
            this.stats = stats;
        }

        /**
         * Latency runs from just before send to completion and is reported before the exception
         * check. On any failed send the process exits with status 1 after printing the stack
         * trace.
         */
        public void onCompletion(RecordMetadata metadata, Exception exception) {
            long now = System.currentTimeMillis();
            int latency = (int) (now - start);
            stats.report(now, latency, bytes);
            if (exception != null) {
              exception.printStackTrace();
              System.exit(1);
            }
        }
    }
}
