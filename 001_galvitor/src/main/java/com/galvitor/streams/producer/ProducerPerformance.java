/*
 * Drives a producer load test against one stream: main parses flags, or runStressTest and
 * runBasicTest take arguments, into static fields, and then runTest reads those fields. runTest
 * builds the topic names, configures a KafkaProducer with byte-array serializers and sends records
 * in nested loops over batch, message index, topic and partition. Each send carries a PerfCallback
 * that reports latency and bytes to one shared PerfStats. After flush and close, the completion
 * count is checked against a precomputed total and a throughput report is printed. Because the
 * configuration is static, any field an entry point does not set keeps its value from earlier runs
 * or its initializer.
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

public class ProducerPerformance {
    /**
     * Prefix of every topic name, in the form "<stream>:topic<N>"; runTest rejects null or empty.
     */
    public static String streamName;
    public static String[] topicNames;
    public static int numTopics = 2;
    /**
     * Slow topics take indices after the normal topics and receive only one message index in every
     * slowToNormalTopicRatio.
     */
    public static int numSlowTopics = 0;
    public static int numPartitions = 1;
    public static int numMsgsPerPartition = 100000;
    public static int numBatches = 1;
    public static long batchSleepMs = 10000;
    public static boolean multipleFlushers = true;
    public static boolean printProgress = true;
    public static boolean needVerify = true;
    public static boolean roundRobin = false;
    public static boolean hashKey = false;
    /**
     * Expected number of completed callbacks, computed in runTest and handed to PerfStats for
     * verification.
     */
    public static int totalNumMsgs;
    public static KafkaProducer producer;
    public static int msgValueLength = 200;
    public static long producerPoolSz = 32 * 1024 *1024L;  // 32MB
    /**
     * With 1000, a slow topic gets only message indices 0, 1000, 2000 and so on, per partition.
     */
    public static int slowToNormalTopicRatio = 1000;
    /**
     * When true and verification is off, timestamped messages carry their send time in the first 8
     * value bytes.
     */
    public static boolean checkLag = true;
    /**
     * When false, the first failed send makes the callback exit the process with status 1.
     */
    public static boolean ignoreErr = false;
    public static long metadataRefreshMs = 5 * 60 * 1000; // Default 5m

    /**
     * Outside verification, only message indices that are multiples of this get a real send
     * timestamp, for example 0, 1000 and 2000.
     */
    private static int numMsgsWithTS = 1000;
    private static byte[] inlineValue = null;
    /**
     * Created at class load with the default length; runTest recreates it so that it matches the
     * final msgValueLength.
     */
    private static byte[] inlineValueDefault = new byte[msgValueLength];

    /**
     * Always terminates the JVM with status 1, so a caller never continues past a call to usage.
     */
    public static void usage() {
        System.err.println(
            "ProducerPerformance -path <stream-full-name>\n" +
            "     [ -ntopics <num topics> (default: 2) ]\n" +
            "     [ -npart <numpartitions per topic> (default: 1) ]\n" +
            "     [ -nmsgs <num messages per topicfeed> (default: 100000) ]\n" +
            "     [ -msgsz <msg value size> (default: 200) ]\n" +
            "     [ -rr <round robin true/false> (default: false) ]\n"+
            "     [ -hashkey <true/false> (default: false) ]"
        );
        System.exit(1);
    }

    /**
     * Every flag consumes the next argument, a missing value or unknown flag ends in usage, and a
     * non-numeric count makes parseInt throw NumberFormatException; repeated flags overwrite
     * earlier ones.
     */
    public static void main(String[] args) throws IOException {
        for (int i = 0; i < args.length; i++ ) {
            if (args[i].equals("-path")) {
                if (++i >= args.length) usage();
                streamName = args[i];
            } else if (args[i].equals("-nmsgs")) {
                if (++i >= args.length) usage();
                numMsgsPerPartition = Integer.parseInt(args[i]);
            } else if (args[i].equals("-ntopics")) {
                if (++i >= args.length) usage();
                numTopics = Integer.parseInt(args[i]);
            } else if (args[i].equals("-npart")) {
                if (++i >= args.length) usage();
                numPartitions = Integer.parseInt(args[i]);
            } else if (args[i].equals("-multiflush")) {
                if (++i >= args.length) usage();
                multipleFlushers = Boolean.parseBoolean(args[i]);
            } else if (args[i].equals("-nbatches")) {
                if (++i >= args.length) usage();
                numBatches = Integer.parseInt(args[i]);
            } else if (args[i].equals("-batchsleepms")) {
                if (++i >= args.length) usage();
                batchSleepMs = Long.parseLong(args[i]);
            } else if (args[i].equals("-progress")) {
                if (++i >= args.length) usage();
                printProgress = Boolean.parseBoolean(args[i]);
            } else if (args[i].equals("-msgsz")) {
                if (++i >= args.length) usage();
                msgValueLength = Integer.parseInt(args[i]);
            } else if (args[i].equals("-poolsz")) {
                if (++i >= args.length) usage();
                producerPoolSz = Long.parseLong(args[i]);
            } else if (args[i].equals("-nslowtopics")) {
                if (++i >= args.length) usage();
                numSlowTopics = Integer.parseInt(args[i]);
            } else if (args[i].equals("-verify")) {
                if (++i >= args.length) usage();
                needVerify = Boolean.parseBoolean(args[i]);
            } else if (args[i].equals("-rr")) {
                if (++i >= args.length) usage();
                roundRobin = Boolean.parseBoolean(args[i]);
            } else if (args[i].equals("-hashkey")) {
                if (++i >= args.length) usage();
                hashKey = Boolean.parseBoolean(args[i]);
            }
            else if (args[i].equals("-checklag")) {
                if (++i >= args.length) usage();
                checkLag = Boolean.parseBoolean(args[i]);
            }
            else if (args[i].equals("-ignoreerror")) {
                if (++i >= args.length) usage();
                ignoreErr = Boolean.parseBoolean(args[i]);
            }
            else  {
                usage();
            }
        }

        runTest();
    }

    /**
     * Forces numSlowTopics to 0 and msgValueLength to 200, while producerPoolSz,
     * metadataRefreshMs, checkLag and ignoreErr keep their current values.
     */
    public static boolean runStressTest(String stream, int nmsgs, int ntopics, int npartitions,
                                        int nbatches, long sleepms, boolean verify, boolean mflushers,
                                        boolean progress, boolean roundrobin, boolean hashkey) throws IOException {
        streamName          = stream;
        numMsgsPerPartition = nmsgs;
        numTopics           = ntopics;
        numSlowTopics       = 0;
        needVerify          = verify;
        numPartitions       = npartitions;
        multipleFlushers    = mflushers;
        numBatches          = nbatches;
        batchSleepMs        = sleepms;
        msgValueLength      = 200;
        printProgress       = progress;
        roundRobin          = roundrobin;
        hashKey             = hashkey;

        return runTest();
    }

    /**
     * Always enables verification and leaves roundRobin and hashKey as they were, so the
     * partition-addressed send path is used unless an earlier call changed those fields.
     */
    public static boolean runBasicTest(String stream, int nmsgs, int ntopics, int slowTopics,
                                       int npartitions, int nbatches, long sleepms, boolean mflushers,
                                       boolean progress, int msgsz, long poolsz, long metadataMillis) throws IOException {
        streamName          = stream;
        numMsgsPerPartition = nmsgs;
        numTopics           = ntopics;
        numSlowTopics       = slowTopics;
        needVerify          = true;
        numPartitions       = npartitions;
        multipleFlushers    = mflushers;
        numBatches          = nbatches;
        batchSleepMs        = sleepms;
        printProgress       = progress;
        msgValueLength      = msgsz;
        producerPoolSz      = poolsz;
        metadataRefreshMs   = metadataMillis;

        return runTest();
    }

    /**
     * Returns true only when the number of callbacks equals totalNumMsgs; invalid stream,
     * partition or topic settings exit through usage.
     */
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

        // Slow topics get a ceiling share per partition; with 100000 msgs, 1 partition, 2 topics,
        // 1 slow topic and 1 batch this gives 200000 + 100 = 200100, which matches the i % ratio
        // == 0 test in the send loop.
        totalNumMsgs = (numMsgsPerPartition * numPartitions * numTopics * numBatches) +
                        ((numMsgsPerPartition + slowToNormalTopicRatio - 1)/slowToNormalTopicRatio) * numPartitions * numSlowTopics * numBatches;
        // Normal topics come first, then slow ones; for stream "s" with 2 normal and 1 slow topic
        // the names are s:topic0, s:topic1 and s:topic2.
        topicNames = new String[numTopics + numSlowTopics];
        for (int i = 0;  i < numTopics + numSlowTopics; i++) {
            topicNames[i] = streamName + ":topic" + i;
        }

        // Producer property keys come from this defaults instance's getters rather than from
        // literal strings.
        Marlinserver.MarlinConfigDefaults cdef = Marlinserver.MarlinConfigDefaults.getDefaultInstance();

        Properties props = new Properties();
        props.put("key.serializer",   "org.apache.kafka.common.serialization.ByteArraySerializer");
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

        // Without verification the key is a fixed 30-byte zero array unless hashKey replaces it
        // per message; keySz still counts toward sent bytes in round-robin mode, where no key is
        // sent.
        if (!needVerify) {
            key = new byte[30];
            keySz = key.length;
        }

        producer = new KafkaProducer(props);

        PerfStats stats = new PerfStats(totalNumMsgs);

        // Each message index goes to every partition of every eligible topic before the next
        // index, so the topics advance in step.
        for (int batchIdx = 0; batchIdx < numBatches; batchIdx++) {
            // Offsets key indices per batch, so that keys stay unique across batches; batch 2 with
            // 100000 messages per partition starts at 200000.
            int msgIdx = batchIdx * numMsgsPerPartition;
            for (int i = 0; i < numMsgsPerPartition; i++) {
                for (int topicIdx = 0; topicIdx < numTopics + numSlowTopics; topicIdx++) {
                    if (topicIdx < numTopics || i % slowToNormalTopicRatio == 0) {
                        for (int partIdx = 0; partIdx < numPartitions; partIdx++) {
                            long curTime = -1;

                            if (i % numMsgsWithTS == 0) {
                                curTime = System.currentTimeMillis();
                            }

                            if (needVerify || hashKey) {
                                // The key has the form topic:partition:index, for example
                                // "s:topic0:0:5", and it is rebuilt for every record.
                                int keyIdx = msgIdx + i;
                                key = (topicNames[topicIdx] + ":" + partIdx + ":" + keyIdx).getBytes();
                                keySz = key.length;
                            }

                            // Verified values hold an 8-byte timestamp, then the key, then 'a'
                            // chars of 2 bytes each; bufLen is at least keySz+10 so that the
                            // timestamp and key always fit.
                            if (needVerify) {
                                int bufLen = msgValueLength;
                                if (bufLen < keySz + 10) {
                                    bufLen = keySz + 10;
                                }
                                value = new byte[bufLen];
                                ByteBuffer valueBuffer = ByteBuffer.wrap(value);
                                if (curTime == -1) {
                                    curTime = System.currentTimeMillis();
                                }
                                valueBuffer.putLong(curTime);
                                valueBuffer.put(key);
                                // Fills while at least 2 bytes remain; with keySz 15 and length
                                // 200, chars go from position 23 up to 199, and the last byte
                                // stays zero.
                                while (valueBuffer.position() <= bufLen - 2) {
                                    valueBuffer.putChar('a');
                                }
                            } else {
                                value = GetValueWithLag(curTime);
                            }

                            // Counts the configured value length, not value.length, so a value
                            // that was grown to fit the key still adds msgValueLength.
                            long sendBytes = keySz + msgValueLength;
                            // Latency is measured from the embedded timestamp when one exists, and
                            // otherwise from the moment the record is built.
                            Callback cb = new PerfCallback(curTime == -1 ? System.currentTimeMillis() : curTime, sendBytes, stats);
                            ProducerRecord<byte[],byte[]> record;
                            // Round-robin sends no key and no partition, and hashKey sends the key
                            // without a partition, leaving the choice to the producer's
                            // partitioner; the asserts only run with assertions enabled.
                            if (roundRobin) {
                                assert(!needVerify);
                                record = new ProducerRecord<>(topicNames[topicIdx], null, value);
                            } else if (hashKey) {
                                assert(!needVerify);
                                record = new ProducerRecord<>(topicNames[topicIdx], key, value);
                            } else {
                                record = new ProducerRecord<>(topicNames[topicIdx], partIdx, key, value);
                            }
                            producer.send(record, cb);
                        }
                    }
                }
            }
            // Sleeps between batches but not after the last one, and records the actual slept time
            // so that the report can subtract it.
            if (batchIdx < numBatches - 1) {
                long sleepStart = System.currentTimeMillis();
                /* Sleep */
                try {
                    Thread.sleep(batchSleepMs);
                } catch (InterruptedException ie){}
                sleepTime += (System.currentTimeMillis() - sleepStart);
            }
        }

        // Waits for all outstanding sends to complete before the count is checked; close then
        // releases the producer.
        producer.flush();
        producer.close();

        boolean verify = stats.checkAndVerify();
        stats.printReport(numTopics, numPartitions, sleepTime);

        return verify;
    }

    /**
     * A single instance is shared by every callback; its methods are synchronized so that
     * completions on the producer's callback thread and reads from the main thread see consistent
     * totals.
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
            // Starts high so that the first reported latency replaces it.
            minLatency = 999999;
            maxLatency = 0;
            totalBytes = 0;
            msgCount = 0;
            totalLatency = 0;
            // -1 means the expected count was not reached during reporting; printReport then uses
            // its own time.
            endTime = -1;
            startTime = System.currentTimeMillis();
            lastProgressTime = startTime;
            lastProgressMsgs = 0L;
            nsecs = 0;
        }

        public synchronized boolean checkAndVerify() {
            if (totalMsgsToExpect != msgCount) {
                System.out.println("***** Verification failed! " + totalMsgsToExpect + " != " + msgCount + " *****");
                return false;
            }
            return true;
        }

        /**
         * Accumulates per-record stats and prints a progress line at most once per second of
         * callback time; nsecs counts printed lines, not exact seconds.
         */
        public synchronized void report(long now, long latency, long bytes) {
            // record computation
            minLatency = Math.min(minLatency, latency);
            maxLatency = Math.max(maxLatency, latency);
            totalBytes += bytes;
            msgCount++;
            totalLatency += latency;

            if (printProgress) {
                if (now - lastProgressTime >= 1000) {
                    DateFormat df = new SimpleDateFormat("dd/MM/yy HH:mm:ss");
                    Date date = new Date();

                    System.out.printf("%s %4d secs %9d msgs %8d msgs/s %n",
                            df.format(date), nsecs, msgCount, msgCount - lastProgressMsgs);
                    lastProgressMsgs = msgCount;
                    lastProgressTime = now;
                    nsecs++;
                }
            }

            // Marks the end of the run when the last expected callback arrives, so later idle time
            // is excluded.
            if (msgCount == totalMsgsToExpect) {
                endTime = System.currentTimeMillis();
            }
        }

        public synchronized void printReport(int numTopics, int numPartitions, long sleepTime) {
            System.out.println("***** Producer Report Start *****");
            System.out.println("nTopics/nPartitions: " + numTopics + "/" + numPartitions);
            System.out.println("Expected nMsgs: " + totalMsgsToExpect);
            System.out.println("Callback nMsgs: " + msgCount);

            if (endTime == -1) {
                endTime  = System.currentTimeMillis();
            }

            long elapsedTime = endTime - startTime;
            // Excludes inter-batch sleeps; 25000 ms elapsed with 10000 ms slept gives a run time
            // of 15000 ms.
            long runTime = endTime - startTime - sleepTime;

            System.out.println("Total time (ms): " + elapsedTime);
            System.out.println("Total sleep time (ms): " + sleepTime);
            System.out.println("Total run time (ms): " + runTime);
            System.out.println("Total bytes sent: " + totalBytes);
            System.out.println("Min/Max latency (ms): " + minLatency + "/" + maxLatency);
            System.out.println("Average latency (ms): " + totalLatency/msgCount);
            System.out.println("Average nMsgs/sec: " + msgCount * 1.0/runTime * 1000.0);
            // totalBytes/runTime is an integer division before scaling; 45000000 bytes over 15000
            // ms gives 3000, then about 2929.7 KB/s.
            System.out.println("Average nKBs/sec: " + totalBytes/runTime * 1000.0/1024.0);
            System.out.println("***** Producer Report End *****");
        }
    }

    /**
     * Reports each completion, successful or failed, to the shared stats before it handles an
     * error.
     */
    private static final class PerfCallback implements Callback {
        private final long start;
        private final long bytes;
        /**
         * Static, so across all callbacks only the first error in a streak prints its stack; a
         * success re-enables printing.
         */
        private static boolean printStack = true;
        private PerfStats stats;

        public PerfCallback(long start, long bytes, PerfStats stats) {
            this.start = start;
            this.bytes = bytes;
            this.stats = stats;
        }

        public void onCompletion(RecordMetadata metadata, Exception exception) {
            long now = System.currentTimeMillis();
            // Latency is narrowed to int before it is reported.
            int latency = (int) (now - start);
            stats.report(now, latency, bytes);
            if (exception != null)  {
                if (printStack) {
                    exception.printStackTrace();
                    printStack = false;
                }
                if (!ignoreErr) {
                    System.exit(1);
                }
            } else {
                printStack = true;
            }
        }
    }

    /**
     * Without a timestamp, or with checkLag off, returns the same shared zero array for many
     * records; otherwise returns a fresh array with the time written big-endian in its first 8
     * bytes and zeros after.
     */
    private static byte[] GetValueWithLag(long curTime) {
        if(!checkLag || curTime == -1){
            inlineValue = inlineValueDefault;
        }
        else {
            inlineValue = new byte[msgValueLength];
            ByteBuffer valueBuffer = ByteBuffer.wrap(inlineValue);
            valueBuffer.putLong(curTime);
        }
        return inlineValue;
    }
}
