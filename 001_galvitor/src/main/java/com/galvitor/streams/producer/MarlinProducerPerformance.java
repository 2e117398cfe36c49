/*
 * Sends byte-array records to numbered topics of one stream through a Kafka producer and reports
 * throughput and latency gathered from the send callbacks. All settings live in public static
 * fields. They are set either by main's flag parsing or by one of the two wrapper methods, and
 * each path then calls runTest, which reads them. Every send carries a PerfCallback that feeds
 * latency and byte counts into one shared PerfStats; its methods are synchronized because Kafka
 * runs callbacks on the producer's I/O thread. After flush and close, the number of callbacks is
 * compared with the expected total and a report is printed.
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
 * Producer performance app for MapR Streams; settings come from the
 * command line or from the test wrappers below.
 */
public class MarlinProducerPerformance {
    /**
     * Prefix of every topic name; runTest stops the program through usage when it is null or
     * empty.
     */
    public static String        streamName  = null;
    /**
     * Built by runTest: the first numTopics entries are normal topics and the rest are slow
     * topics.
     */
    public static String[]      topicNames  = null;
    public static int           numTopics   = 2;
    /**
     * Slow topics get only one message per slowToNormalTopicRatio loop steps, instead of one per
     * step.
     */
    public static int           numSlowTopics   = 0;
    public static int           numPartitions = 4;
    /**
     * Count per partition, per normal topic, per batch.
     */
    public static int           numMsgsPerPartition = 100000;
    public static int           numBatches = 1;
    public static long          batchSleepMs = 10000;
    public static boolean       multipleFlushers = true;
    public static boolean       printProgress = true;
    public static boolean       needVerify = true;
    /**
     * With roundRobin the record has no key and no partition; with hashKey it has a key but no
     * partition.
     */
    public static boolean       roundRobin = false;
    public static boolean       hashKey = false;
    /**
     * Computed by runTest before sending and used as PerfStats' expected callback count.
     */
    public static int           totalNumMsgs = 0;
    public static KafkaProducer producer = null;
    public static int           msgValueLength = 200;
    /**
     * Passed as the producer buffer-memory setting; the default is 32 * 1024 * 1024 bytes.
     */
    public static long          producerPoolSz = 33554432;
    public static int           slowToNormalTopicRatio = 1000;
    /**
     * When false, unverified values never carry a timestamp (see GetValueWithLag).
     */
    public static boolean       checkLag = true;
    /**
     * When false, the first failed send ends the process from inside its callback.
     */
    public static boolean       ignoreErr = false;
    public static long          metadataRefreshMs = 300000; // refresh every 5 min

    /**
     * Exits with status 1, so no caller continues past it; this includes runTest's checks when
     * runTest is reached from a wrapper.
     */
    public static void usage() {
        System.err.println("MarlinProducerPerformance -path <stream-full-name>");
        System.err.println("     [ -ntopics <num topics>");
        System.err.println("       -npart <numpartitions per topic>");
        System.err.println("       -nmsgs <num messages per topicfeed>");
        System.err.println("       -multiflush <enable multiple flushers>");
        System.err.println("       -nbatches <number of batches>");
        System.err.println("       -batchsleepms <milliseconds to sleep between batches>");
        System.err.println("       -msgsz <msg value size>");
        System.err.println("       -poolsz <pool size>");
        System.err.println("       -verify <true/false>");
        System.err.println("       -rr <round robin true/false>");
        System.err.println("       -hashkey <true/false>");
        System.err.println("       -checklag <true/false> ]");
        System.err.println("       -ignoreerror <true/false> ]");
        System.exit(1);
    }

    /**
     * Each flag consumes the next argument, and a missing value or unknown flag ends in usage.
     * Besides the listed flags, -progress and -nslowtopics are also parsed. Integer.parseInt and
     * Long.parseLong throw NumberFormatException on bad numbers, and Boolean.parseBoolean yields
     * false for anything but a case-insensitive "true".
     */
    public static void main(String[] args) throws IOException {
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-path")) {
                i++;
                if (i >= args.length) {
                    usage();
                }
                streamName = args[i];
            } else if (args[i].equals("-nmsgs")) {
                i++;
                if (i >= args.length) {
                    usage();
                }
                numMsgsPerPartition = Integer.parseInt(args[i]);
            } else if (args[i].equals("-ntopics")) {
                i++;
                if (i >= args.length) {
                    usage();
                }
                numTopics = Integer.parseInt(args[i]);
            } else if (args[i].equals("-npart")) {
                i++;
                if (i >= args.length) {
                    usage();
                }
                numPartitions = Integer.parseInt(args[i]);
            } else if (args[i].equals("-multiflush")) {
                i++;
                if (i >= args.length) {
                    usage();
                }
                multipleFlushers = Boolean.parseBoolean(args[i]);
            } else if (args[i].equals("-nbatches")) {
                i++;
                if (i >= args.length) {
                    usage();
                }
                numBatches = Integer.parseInt(args[i]);
            } else if (args[i].equals("-batchsleepms")) {
                i++;
                if (i >= args.length) {
                    usage();
                }
                batchSleepMs = Long.parseLong(args[i]);
            } else if (args[i].equals("-progress")) {
                i++;
                if (i >= args.length) {
                    usage();
                }
                printProgress = Boolean.parseBoolean(args[i]);
            } else if (args[i].equals("-msgsz")) {
                i++;
                if (i >= args.length) {
                    usage();
                }
                msgValueLength = Integer.parseInt(args[i]);
            } else if (args[i].equals("-poolsz")) {
                i++;
                if (i >= args.length) {
                    usage();
                }
                producerPoolSz = Long.parseLong(args[i]);
            } else if (args[i].equals("-nslowtopics")) {
                i++;
                if (i >= args.length) {
                    usage();
                }
                numSlowTopics = Integer.parseInt(args[i]);
            } else if (args[i].equals("-verify")) {
                i++;
                if (i >= args.length) {
                    usage();
                }
                needVerify = Boolean.parseBoolean(args[i]);
            } else if (args[i].equals("-rr")) {
                i++;
                if (i >= args.length) {
                    usage();
                }
                roundRobin = Boolean.parseBoolean(args[i]);
            } else if (args[i].equals("-hashkey")) {
                i++;
                if (i >= args.length) {
                    usage();
                }
                hashKey = Boolean.parseBoolean(args[i]);
            } else if (args[i].equals("-checklag")) {
                i++;
                if (i >= args.length) {
                    usage();
                }
                checkLag = Boolean.parseBoolean(args[i]);
            } else if (args[i].equals("-ignoreerror")) {
                i++;
                if (i >= args.length) {
                    usage();
                }
                ignoreErr = Boolean.parseBoolean(args[i]);
            } else {
                usage();
            }
        }

        // The boolean verification result is not used here.
        MarlinProducerPerformance.runTest();
    }

    // default wrapper used for stress test
    public static boolean runStressTest(String stream,
                                        int nmsgs,
                                        int ntopics,
                                        int npartitions,
                                        int nbatches,
                                        long sleepms,
                                        boolean verify,
                                        boolean mflushers,
                                        boolean progress,
                                        boolean roundrobin,
                                        boolean hashkey) throws IOException {
        // Forces numSlowTopics to 0 and msgValueLength to 200; producerPoolSz, checkLag, ignoreErr
        // and metadataRefreshMs keep whatever earlier calls or defaults left in them.
        streamName = stream;
        numMsgsPerPartition = nmsgs;
        numTopics = ntopics;
        numSlowTopics = 0;
        needVerify = verify;
        numPartitions = npartitions;
        multipleFlushers = mflushers;
        numBatches = nbatches;
        batchSleepMs = sleepms;
        msgValueLength = 200;
        printProgress = progress;
        roundRobin = roundrobin;
        hashKey = hashkey;
        return runTest();
    }

    // wrapper used for basic test
    public static boolean runBasicTest(String stream,
                                       int nmsgs,
                                       int ntopics,
                                       int nslowtopics,
                                       int npartitions,
                                       int nbatches,
                                       long sleepms,
                                       boolean mflushers,
                                       boolean progress,
                                       int msgsz,
                                       long poolsz,
                                       long metadataMillis) throws IOException {
        // Forces verification on. roundRobin, hashKey, checkLag and ignoreErr keep their current
        // values, so with the defaults every record goes to an explicit partition.
        streamName = stream;
        numMsgsPerPartition = nmsgs;
        numTopics = ntopics;
        numSlowTopics = nslowtopics;
        needVerify = true;
        numPartitions = npartitions;
        multipleFlushers = mflushers;
        numBatches = nbatches;
        batchSleepMs = sleepms;
        printProgress = progress;
        msgValueLength = msgsz;
        producerPoolSz = poolsz;
        metadataRefreshMs = metadataMillis;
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

        // Normal topics get one message per loop step; with the defaults this is 100000 * 4 * 2 *
        // 1 = 800000.
        totalNumMsgs = numMsgsPerPartition * numPartitions * numTopics * numBatches;
        // A slow topic gets a message only where i % ratio == 0, which is a rounded-up division.
        // For example, 1500 messages at ratio 1000 gives (1500 + 999) / 1000 = 2 (i = 0 and i =
        // 1000), then that is multiplied by partitions, slow topics and batches.
        totalNumMsgs += (((numMsgsPerPartition + slowToNormalTopicRatio - 1) / slowToNormalTopicRatio) * numPartitions * numSlowTopics * numBatches);
        topicNames = new String[numTopics + numSlowTopics];
        for (int i = 0; i < (numTopics + numSlowTopics); i++) {
            // Gives names such as "<stream>:topic0" through "<stream>:topicN", with slow topics
            // numbered after the normal ones.
            String topicName = streamName + ":" + "topic" + i;
            topicNames[i] = topicName;
        }

        // The property names come from the Marlinserver defaults message rather than from literal
        // keys.
        Marlinserver.MarlinConfigDefaults cdef = Marlinserver.MarlinConfigDefaults.getDefaultInstance();
        Properties props = new Properties();
        props.put("key.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer");
        props.put("value.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer");
        props.put(cdef.getParallelFlushersPerPartition(), Boolean.valueOf(multipleFlushers).toString());
        props.put(cdef.getBufferTime(), 3000);
        props.put(cdef.getMetadataMaxAge(), metadataRefreshMs);
        props.put(cdef.getBufferMemory(), producerPoolSz);

        long sleepTime = 0;
        // Values without a timestamp share this array; it takes the size -msgsz set.
        inlineValueDefault = new byte[msgValueLength];
        byte[] value = null;
        byte[] key = null;
        int keySz = 0;

        // Without verification a fixed-size dummy key is used.
        if (!needVerify) {
            // This one array is reused as the key of every record sent with an explicit partition,
            // and its length is counted in sendBytes.
            key = new byte[30];
            keySz = key.length;
        }

        producer = new KafkaProducer(props);
        PerfStats stats = new PerfStats(totalNumMsgs);
        try {

        for (int batchIdx = 0; batchIdx < numBatches; batchIdx++) {
            // Offsets key numbers so they stay unique across batches: with 100000 messages, batch
            // 2 starts at key 200000.
            int msgIdx = batchIdx * numMsgsPerPartition;
            for (int i = 0; i < numMsgsPerPartition; i++) {
                for (int topicIdx = 0; topicIdx < (numTopics + numSlowTopics); topicIdx++) {
                    // Slow topics skip every loop step except each slowToNormalTopicRatio-th one.
                    if (topicIdx >= numTopics && i % slowToNormalTopicRatio != 0) {
                        continue;
                    }
                    for (int partIdx = 0; partIdx < numPartitions; partIdx++) {
                        long curTime = -1;
                        // Only every numMsgsWithTS-th step is stamped; otherwise curTime stays -1
                        // and that value means "no timestamp".
                        if (i % numMsgsWithTS == 0) {
                            curTime = System.currentTimeMillis();
                        }

                        // No per-record key is needed here, so the fixed 30-byte key (or no key in
                        // round-robin mode) is used.
                        if (!needVerify && !hashKey) {
                            value = GetValueWithLag(curTime);
                        } else {
                            int keyIdx = msgIdx + i;
                            // A key looks like "<stream>:topic1:3:42", for topic, partition and
                            // message number.
                            key = (topicNames[topicIdx] + ":" + partIdx + ":" + keyIdx).getBytes();
                            keySz = key.length;
                            if (!needVerify) {
                                value = GetValueWithLag(curTime);
                            } else {
                                // Layout: an 8-byte timestamp, then the key bytes, then 2-byte 'a'
                                // chars until fewer than 2 bytes remain. For example, with 200
                                // bytes and a 20-byte key, the chars fill positions 28 to 200
                                // exactly; an odd remainder leaves one zero byte. A key longer
                                // than msgValueLength - 8 makes ByteBuffer throw
                                // BufferOverflowException.
                                value = new byte[msgValueLength];
                                ByteBuffer valueBuffer = ByteBuffer.wrap(value);
                                // Verified values always carry a timestamp, even on unstamped loop
                                // steps.
                                if (curTime == -1) {
                                    curTime = System.currentTimeMillis();
                                }
                                valueBuffer.putLong(curTime);
                                valueBuffer.put(key);
                                while (valueBuffer.position() <= (msgValueLength - 2)) {
                                    valueBuffer.putChar('a');
                                }
                            }
                        }

                        long sendBytes = keySz + msgValueLength;
                        // The callback's start is the embedded timestamp when there is one, else
                        // the time of this send, so latency is always measured from a real time.
                        Callback cb = new PerfCallback(curTime == -1 ? System.currentTimeMillis() : curTime, sendBytes, stats);
                        ProducerRecord<byte[], byte[]> record;
                        if (roundRobin) {
                            // These asserts only run when the JVM has assertions enabled.
                            assert (!needVerify);
                            // With a null key and no partition, the producer chooses the partition
                            // itself.
                            record = new ProducerRecord<byte[], byte[]>(topicNames[topicIdx], null, value);
                        } else if (hashKey) {
                            assert (!needVerify);
                            record = new ProducerRecord<byte[], byte[]>(topicNames[topicIdx], key, value);
                        } else {
                            // Sends to partition partIdx, so each partition gets exactly
                            // numMsgsPerPartition records per batch.
                            record = new ProducerRecord<byte[], byte[]>(topicNames[topicIdx], partIdx, key, value);
                        }
                        producer.send(record, cb);
                    }
                }
            }

            // No sleep follows the last batch.
            if (batchIdx < numBatches - 1) {
                long sleepStart = System.currentTimeMillis();
                // Track the total sleep time so it can be excluded from the run time.
                try {
                    Thread.sleep(batchSleepMs);
                } catch (InterruptedException ie) {
                }
                // Adds the measured sleep rather than batchSleepMs, so an early interrupt is still
                // counted correctly.
                sleepTime += (System.currentTimeMillis() - sleepStart);
            }
        }
        // flush blocks until every sent record has completed, so all callbacks have reported
        // before checkAndVerify runs. close in finally releases the producer even when a send
        // throws.
        producer.flush();
        } finally {
            producer.close();
        }

        boolean verify = stats.checkAndVerify();
        stats.printReport(numTopics, numPartitions, sleepTime);

        return verify;
    }

    /**
     * Accumulator shared by all callbacks of one run; every method is synchronized on the
     * instance.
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
        private int  nsecs; // for progress bar

        public PerfStats(int totalMsgs) {
            this.totalMsgsToExpect = totalMsgs;
            // A large starting value, so the first reported latency replaces it.
            this.minLatency = 999999;
            this.maxLatency = 0;
            this.totalBytes = 0;
            this.msgCount = 0;
            this.totalLatency = 0;
            this.endTime = -1;
            // Taken when the stats object is built, just after the producer is created and before
            // the first send.
            this.startTime = System.currentTimeMillis();

            this.lastProgressTime = this.startTime;
            this.lastProgressMsgs = 0;
            this.nsecs = 0;
        }

        public synchronized boolean checkAndVerify()
        {
            // Only counts are compared; callbacks for failed sends still reach report, so they
            // count as received.
            if (totalMsgsToExpect != msgCount) {
                System.out.println("***** Verification failed! " + totalMsgsToExpect + " != " + msgCount + " *****");
                return false;
            }
            return true;
        }

        public synchronized void report(long now, long latency, long bytes) {
            this.minLatency = Math.min(this.minLatency, latency);
            this.maxLatency = Math.max(this.maxLatency, latency);
            this.totalBytes += bytes;
            this.msgCount++;
            this.totalLatency += latency;

            if (MarlinProducerPerformance.printProgress) {
                // Prints at most one progress line per 1000 ms of callback time. nsecs counts
                // printed lines, and the msgs/s figure is the count since the previous line.
                if ((now - lastProgressTime) >= 1000) {
                    DateFormat df = new SimpleDateFormat("dd/MM/yy HH:mm:ss");
                    Date date = new Date();
                    System.out.printf("%s %4d secs %9d msgs %8d msgs/s %n", df.format(date), nsecs, msgCount, (msgCount - lastProgressMsgs));
                    lastProgressMsgs = msgCount;
                    lastProgressTime = now;
                    nsecs++;
                }
            }

            // The callback that reaches the expected count fixes the end of the timed interval.
            if (msgCount == totalMsgsToExpect) {
                endTime = System.currentTimeMillis();
            }
        }

        public synchronized void printReport(int numTopics, int numPartitions, long sleepTime) {
            System.out.println("***** Producer Report Start *****");
            System.out.println("nTopics/nPartitions: " + numTopics + "/" + numPartitions);
            System.out.println("Expected nMsgs: " + totalMsgsToExpect);
            System.out.println("Callback nMsgs: " + msgCount);

            // If the last callback has not set the end time, it is
            // taken now.
            if (endTime == -1) {
                endTime = System.currentTimeMillis();
            }
            long elapsedTime = endTime - startTime;
            // Excludes the time slept between batches, so throughput reflects sending time only.
            long runTime = endTime - startTime - sleepTime;

            System.out.println("Total time (ms): " + elapsedTime);
            System.out.println("Total sleep time (ms): " + sleepTime);
            System.out.println("Total run time (ms): " + runTime);
            System.out.println("Total bytes sent: " + totalBytes);
            System.out.println("Min/Max latency (ms): " + minLatency + "/" + maxLatency);
            System.out.println("Average latency (ms): " + (totalLatency / msgCount));
            // For example, 800000 messages in a 4000 ms run time gives 200000 msgs/s; the KB/s
            // line scales bytes the same way and divides by 1024.
            System.out.println("Average nMsgs/sec: " + (msgCount * 1.0 / runTime) * 1000);
            System.out.println("Average nKBs/sec: " + ((totalBytes * 1.0 / runTime) * 1000.0 / 1024.0));
            System.out.println("***** Producer Report End *****");
        }
    }

    /**
     * One instance per record; it holds the start time and byte size that are reported when the
     * send completes.
     */
    private static final class PerfCallback implements Callback {
        private final long      start;
        private final long      bytes;
        /**
         * Static, so it is shared by every callback: one stack trace is printed per run of
         * consecutive failures, and the next success turns printing back on.
         */
        private static boolean  printStack = true;
        private PerfStats       stats;

        public PerfCallback(long start, long bytes, PerfStats stats) {
            this.start = start;
            this.bytes = bytes;
            this.stats = stats;
        }

        public void onCompletion(RecordMetadata metadata, Exception exception) {
            long now = System.currentTimeMillis();
            // Latency is measured from the time passed to the callback: the record's timestamp,
            // or the time of the send for records sent without one.
            int latency = (int) (now - start);
            // Reported before the error check, so failed sends also add latency, bytes and a
            // message count.
            stats.report(now, latency, bytes);
            if (exception != null) {
                if (printStack) {
                    exception.printStackTrace();
                    printStack = false;
                }
                if (!ignoreErr) {
                    // Ends the whole process from the callback thread, before the report is
                    // printed.
                    System.exit(1);
                }
            } else {
                printStack = true;
            }
        }
    }

    /**
     * Sets the stamping interval used in runTest: steps where i is a multiple of this value carry
     * the current time.
     */
    private static int numMsgsWithTS = 1000; // insert current-time every 1000 messages
    /**
     * Holds the array last returned by GetValueWithLag.
     */
    private static byte [] inlineValue = null;
    /**
     * Allocated again by runTest, so its length is the msgValueLength of the run.
     */
    private static byte [] inlineValueDefault = new byte[msgValueLength];
    /**
     * Returns the shared all-zero default array when lag checking is off or no timestamp was
     * taken; that array is never written to, so one instance can be sent repeatedly. Otherwise it
     * returns a new array whose first 8 bytes are the big-endian timestamp, followed by zeros.
     */
    private static byte [] GetValueWithLag(long curTime)
    {
        if (!checkLag || curTime == -1) {
            inlineValue = inlineValueDefault;
        } else {
            inlineValue = new byte[msgValueLength];
            ByteBuffer valueBuffer = ByteBuffer.wrap(inlineValue);
            valueBuffer.putLong(curTime);
        }

        return inlineValue;
    }
}
