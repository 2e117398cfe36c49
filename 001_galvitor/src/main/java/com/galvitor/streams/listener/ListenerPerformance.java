/*
 * Reads messages from a set of stream topics with a Kafka consumer, measures throughput and
 * producer-to-consumer lag, and can check every record's key against the partition it arrived on.
 * main parses flags, builds the object and runs it on a thread; run subscribes or assigns
 * partitions, then polls until the expected count is reached. Each poll passes through
 * VerifyAndAddStats, which feeds PerfStats and, when verification is on, one of the two
 * per-partition checkers. The checkers share the hashtables keyed by PartitionInfo, and
 * VerifyPollingEnd and the committed-offset check read them once polling stops.
 */
package com.galvitor.streams.listener;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.kafka.clients.consumer.ConsumerRebalanceListener;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;

/**
 * ListenerPerformance is a java client designed to measure maximum read throughput of MapR Stream
 * cluster. It measures the number of messages received per second and the byte rate per second
 * and prints the total averages when the test completes.
 */
public class ListenerPerformance implements Runnable {
    /**
     * streamName builds topic names; streamNameToCheck is what the first key token must equal, and
     * it is the stream part of every PartitionInfo map key.
     */
    private String streamName;
    private String streamNameToCheck;
    /**
     * Both constructors assign every one of these fields, so these initial values are always
     * replaced.
     */
    private int numTopics = 2;
    private int numPartitions = 4;
    private int numExpectedMsgs = 100000;
    private int numBatches = 1;
    private boolean verifyKeys = false;
    private boolean keysInOrder = false;
    private boolean allowDuplicateKeys = false;
    private boolean isTracingEnabled = false;
    private boolean printProgress = false;
    private boolean topicSubscriptions = false;
    private String groupId = null;
    private String clientId = null;
    /**
     * Last sequence number seen per partition. It is created only when keysInOrder is true, and
     * VerifyPollingOrderedKey and VerifyPollingEnd use it only in that mode.
     */
    private Hashtable<PartitionInfo, Integer> partitionSeqMap;
    /**
     * Highest offset seen per partition, kept in both modes. It is compared after the run against
     * the committed offset.
     */
    private Hashtable<PartitionInfo, Long> partitionOffsetMap;
    /**
     * One flag per expected sequence number for each partition. It is created only when
     * keysInOrder is false.
     */
    private Hashtable<PartitionInfo, boolean[]> partitionBArrayMap;
    /**
     * Set to false at the start of run and to true only after every check passes. main reads it
     * after joining the thread.
     */
    public boolean status;

    /**
     * Prints the flags and exits the JVM with code 1. main calls it for an unknown flag or a flag
     * without a value, and run calls it for an empty stream name.
     */
    public static void usage() {
        System.err.println("ListenerPerformance -path <stream-full-name>");
        System.err.println("     [ -ntopics <num topics> (default: 2) ]");
        System.err.println("     [ -npart <numpartitions per topic> (default: 1) ]");
        System.err.println("     [ -nmsgs <num messages per topicfeed> (default: 100000) ]");
        System.err.println("     [ -group <consumer group id> (default: null) ]");
        System.err.println("     [ -topicsubscription <true/false> (default: false) ]");

        System.exit(1);
    }

    /**
     * Every flag takes exactly one following value, so the loop advances i an extra step for each
     * flag. Verification and progress printing default to true here, unlike the field
     * initializers.
     */
    public static void main(String[] args) throws Exception {
        String streamName = null;
        int numTopics = 2;
        int numPartitions = 1;
        int numExpectedMsgs = 100000;
        int numBatches = 1;
        boolean verifyKeys = true;
        boolean keysInOrder = false;
        boolean allowDuplicateKeys = false;
        boolean isTracingEnabled = false;
        boolean printProgress = true;
        boolean topicSubscriptions = false;
        String groupId = null;
        String clientId = null;

        for (int i = 0 ; i < args.length; i++) {
            if (args[i].equals("-path")) {
                i++;
                if (i >= args.length) {
                    usage();
                }
                streamName = args[i];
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
            } else if (args[i].equals("-nmsgs")) {
                i++;
                if (i >= args.length) {
                    usage();
                }
                numExpectedMsgs = Integer.parseInt(args[i]);
            } else if (args[i].equals("-verify")) {
                i++;
                if (i >= args.length) {
                    usage();
                }
                verifyKeys = Boolean.parseBoolean(args[i]);
            } else if (args[i].equals("-keysinorder")) {
                i++;
                if (i >= args.length) {
                    usage();
                }
                keysInOrder = Boolean.parseBoolean(args[i]);
            } else if (args[i].equals("-debug")) {
                i++;
                if (i >= args.length) {
                    usage();
                }
                isTracingEnabled = Boolean.parseBoolean(args[i]);
            } else if (args[i].equals("-allowduplicates")) {
                i++;
                if (i >= args.length) {
                    usage();
                }
                allowDuplicateKeys = Boolean.parseBoolean(args[i]);
            } else if (args[i].equals("-nbatches")) {
                i++;
                if (i >= args.length) {
                    usage();
                }
                numBatches = Integer.parseInt(args[i]);
            } else if (args[i].equals("-group")) {
                i++;
                if (i >= args.length) {
                    usage();
                }
                groupId = args[i];
            } else if (args[i].equals("-client")) {
                i++;
                if (i >= args.length) {
                    usage();
                }
                clientId = args[i];
            } else if (args[i].equals("-topicsubscription")) {
                i++;
                if (i >= args.length) {
                    usage();
                }
                topicSubscriptions = Boolean.parseBoolean(args[i]);
            } else if (args[i].equals("-progress")) {
                i++;
                if (i >= args.length) {
                    usage();
                }
                printProgress = Boolean.parseBoolean(args[i]);
            } else {
                usage();
            }
        }
        // run executes on its own thread; join makes status final before it is read.
        ListenerPerformance lp = new ListenerPerformance(streamName, numTopics, numPartitions, numExpectedMsgs, numBatches, verifyKeys, keysInOrder, allowDuplicateKeys, isTracingEnabled, printProgress, groupId, clientId, topicSubscriptions);
        Thread lt = new Thread(lp);
        lt.start();
        lt.join();
        if (lp.status == false) {
            System.out.println("ListenerPerformance test failed.");
        }
    }

    /**
     * Uses the same name for topic construction and for key checking.
     */
    public ListenerPerformance(String streamName, int numTopics, int numPartitions,
                               int numExpectedMsgs, int numBatches, boolean verifyKeys, boolean keysInOrder,
                               boolean allowDuplicateKeys, boolean isTracingEnabled, boolean printProgress, String groupId, String clientId,
                               boolean topicSubscriptions) {
        this.streamName = streamName;
        this.streamNameToCheck = streamName;
        this.numTopics = numTopics;
        this.numPartitions = numPartitions;
        this.numExpectedMsgs = numExpectedMsgs;
        this.numBatches = numBatches;
        this.verifyKeys = verifyKeys;
        this.keysInOrder = keysInOrder;
        this.allowDuplicateKeys = allowDuplicateKeys;
        this.isTracingEnabled = isTracingEnabled;
        this.printProgress = printProgress;
        this.groupId = groupId;
        this.clientId = clientId;
        this.topicSubscriptions = topicSubscriptions;
    }

    /**
     * Lets the name expected inside keys, and used in map keys, differ from the stream whose
     * topics are read.
     */
    public ListenerPerformance(String streamName, String streamNameToCheck, int numTopics, int numPartitions,
                               int numExpectedMsgs, int numBatches, boolean verifyKeys, boolean keysInOrder,
                               boolean allowDuplicateKeys, boolean isTracingEnabled, boolean printProgress, String groupId, String clientId,
                               boolean topicSubscriptions) {
        this.streamName = streamName;
        this.streamNameToCheck = streamNameToCheck;
        this.numTopics = numTopics;
        this.numPartitions = numPartitions;
        this.numExpectedMsgs = numExpectedMsgs;
        this.numBatches = numBatches;
        this.verifyKeys = verifyKeys;
        this.keysInOrder = keysInOrder;
        this.allowDuplicateKeys = allowDuplicateKeys;
        this.isTracingEnabled = isTracingEnabled;
        this.printProgress = printProgress;
        this.groupId = groupId;
        this.clientId = clientId;
        this.topicSubscriptions = topicSubscriptions;
    }

    /**
     * Takes effect on the next PerfStats.report call, because report reads the field each time.
     */
    public void reportProgress(boolean enabled) {
        printProgress = enabled;
    }
    @Override
    public void run() {
        int pollsWithMissingMsgs = 0;

        status = false;
        try {
            if (streamName == null || streamName.length() == 0) {
                System.err.println("stream name cannot be empty.");
                usage();
            }

            // Only the map for the chosen mode is created, so the other one stays null.
            if (keysInOrder) {
                partitionSeqMap = new Hashtable<PartitionInfo, Integer>();
            } else {
                partitionBArrayMap = new Hashtable<PartitionInfo, boolean[]>();
            }
            partitionOffsetMap = new Hashtable<PartitionInfo, Long>();

            Properties props = new Properties();
            props.put("key.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer");
            props.put("value.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer");
            // A consumer group with no committed offset starts at the beginning of each partition.
            // Without this, earlier messages would be missing from the count.
            props.put("auto.offset.reset", "earliest");
            props.put("auto.commit.interval.ms", 1000);
            props.put("fetch.min.bytes", 1);
            // Caps the bytes fetched per partition per request at 64 KB, which limits how many
            // records one poll can return from a partition.
            props.put("max.partition.fetch.bytes", 65536);
            if (groupId != null) {
                props.put("group.id", groupId);
            }
            if (clientId != null) {
                props.put("client.id", clientId);
            }

            @SuppressWarnings("rawtypes")
            KafkaConsumer listener = new KafkaConsumer(props, new ByteArrayDeserializer(), new ByteArrayDeserializer());
            try {
            // The callback has empty bodies. It is passed only in topic-subscription mode.
            ConsumerRebalanceListener cb = new RebCb();

            List<TopicPartition> partitions = new ArrayList<TopicPartition>();
            List<String> topicList = new ArrayList<String>();
            // Topic names have the form "<stream>:topic<i>". The verification code splits on ':'
            // and expects the second part to equal the key's topic token.
            for (int i = 0; i < numTopics; i++) {
                String streamTopicName = streamName + ":topic" + i;
                topicList.add(streamTopicName);
                for (int j = 0; j < numPartitions; j++) {
                    partitions.add(new TopicPartition(streamTopicName, j));
                    if (isTracingEnabled) {
                        System.out.println("Creating a subscription for " + streamTopicName + " feed:" + j);
                    }
                }
            }
            // subscribe leaves the partition choice to the group, while assign takes every
            // partition 0..numPartitions-1 of every topic directly.
            if (topicSubscriptions) {
                listener.subscribe(topicList, cb);
            } else {
                listener.assign(partitions);
            }

            System.out.println("Subscription successful");
            PerfStats stats = new PerfStats();
            int totalNumMsgs = 0;
            // The total across all partitions; for example, 2 topics × 1 partition × 100000
            // messages × 1 batch gives 200000.
            int totalNumMsgsExpected = numTopics * numPartitions * numExpectedMsgs * numBatches;
            ConsumerRecords<byte[], byte[]> recs;
            // The only exit is reaching the total or a thrown exception. If fewer messages exist,
            // polling continues, and pollsWithMissingMsgs only appears in trace output.
            while (totalNumMsgs < totalNumMsgsExpected) {
                if (isTracingEnabled) System.out.println("pollsWithMissingMsgs " + pollsWithMissingMsgs);
                // Waits up to 1000 ms for records, so an empty result just counts one more idle
                // poll.
                recs = listener.poll(1000);
                if (recs.count() == 0) {
                    pollsWithMissingMsgs++;
                } else {
                    pollsWithMissingMsgs = 0;
                }
                totalNumMsgs += (VerifyAndAddStats(recs, stats));
            }

            if (verifyKeys) {
                VerifyPollingEnd();
            }

            stats.printReport();
            // With topic subscription the assignment can be empty until the group has assigned
            // partitions. The loop rechecks once per second until it is not.
            Set<TopicPartition> subscribed = listener.assignment();
            while (subscribed.size() == 0) {
                try {
                    System.out.println("Assignment size " + subscribed.size());
                    Thread.sleep(1000);
                } catch (Exception e) { }
                subscribed = listener.assignment();
            }
            if (isTracingEnabled) {
                for(TopicPartition p : subscribed) {
                    System.out.println("Subscribed to " + p.topic() + " partition:" + p.partition());
                }
            }

            // commitSync with no arguments commits the consumer's current positions, which is the
            // offset after the last record returned for each partition.
            if (verifyKeys) {
                System.out.println("committing offsets");
                listener.commitSync();
                System.out.println("Subscription size " + subscribed.size());
                for(TopicPartition p : subscribed) {
                    // Topic names look like "<stream>:topic<i>", so index 1 of the split is
                    // "topic<i>". That matches the topic part stored in the map keys.
                    long offset = listener.committed(p).offset();
                    String[] topicNameParts = p.topic().split(":");
                    PartitionInfo pinfo = new PartitionInfo(streamNameToCheck, topicNameParts[1], p.partition());
                    System.out.println("partition check: " + topicNameParts[0] + " " + topicNameParts[1]);
                    Long mappedoffset = partitionOffsetMap.get(pinfo);
                    // The committed offset is the next offset to read, so it must be the last seen
                    // offset plus one; for example, last offset 99999 means committed 100000.
                    if ((mappedoffset + 1) != offset) {
                        System.out.println("Commit offset for  " + p.topic() + " partition " + p.partition() + ":" + offset + " expected:" + mappedoffset);
                        throw new IOException("unexpected commit offset");
                    }
                }
            }
            status = true;
            } finally {
                // Runs on success and on any exception, so the consumer is closed either way.
                listener.close();
            }
        } catch (IOException e) {
            System.out.println(e);
        }
    }

    /**
     * Processes one poll result. It adds byte counts and lag to stats, and when verifyKeys is set
     * it checks each key before recording it. Returns the number of records iterated, which equals
     * recs.count().
     */
    private int VerifyAndAddStats(ConsumerRecords<byte[], byte[]> recs, PerfStats stats)
            throws IOException {
        Iterator<ConsumerRecord<byte[], byte[]>> iter = recs.iterator();
        ConsumerRecord<byte[], byte[]> rec;
        long offset;
        long numBytes = 0;
        long maxLag = 0;
        long totalLag = 0;
        int numMsgs = 0;
        // Taken once per batch, so every record in the poll has its lag measured against the same
        // instant.
        long now = System.currentTimeMillis();

        while (iter.hasNext()) {
            rec = iter.next();
            if (this.isTracingEnabled) System.out.println(rec);
            byte[] key = null;
            byte[] value =null;

            try{
                key = rec.key();
                value = rec.value();
                // The first 8 bytes of the value are read as a big-endian long holding the
                // producer's timestamp in milliseconds. lag is now minus that value.
                ByteBuffer buf = ByteBuffer.wrap(value);
                long producerTime = buf.getLong();
                long lag = now - producerTime;
                if (this.isTracingEnabled) {
                    String keyStr = new String(key, "UTF-8");
                    System.out.println("Producer Time " + producerTime + " lag " + lag + " for key " + keyStr);
                }
                if (lag > maxLag) {
                    maxLag = lag;
                }
                totalLag += lag;
                offset = rec.offset();
            } catch(Exception e) {
                throw new IOException("ConsumerRecord Exception");
            }
            numMsgs++;
            // A missing key counts as zero bytes. The value length is always added.
            numBytes += key == null ? 0 : key.length;
            numBytes += value.length;
            if (this.verifyKeys) {
                String keyStr = new String(key, "UTF-8");
                // Keys must have exactly four colon-separated parts: stream, topic, partition,
                // sequence; for example "s:topic0:3:17". Parts 2 and 3 must parse as ints.
                String[] tokens = keyStr.split(":");
                if (tokens.length != 4) {
                    throw new IOException("Key " + keyStr + " not of correct format");
                }
                int partition = Integer.parseInt(tokens[2]);
                int seq = Integer.parseInt(tokens[3]);
                if (this.isTracingEnabled) {
                    System.out.println("Key " + keyStr + " ntokens " + tokens.length + " bytes " + (key.length + value.length) + " offset " + offset);
                }
                if (!tokens[0].equals(this.streamNameToCheck)) {
                    throw new IOException("streamName in key " + tokens[0] + " not same as " + this.streamName);
                }
                String recTopic = rec.topic();
                String[] recTopicTokens = recTopic.split(":");
                // The record's topic must split into exactly two parts, and its second part must
                // equal the key's topic token.
                if (recTopicTokens.length != 2 || !tokens[1].equals(recTopicTokens[1])) {
                    throw new IOException("topic in key " + tokens[1] + " mismatched. Expected " + recTopicTokens[1]);
                }
                if (partition != rec.partition()) {
                    throw new IOException("partition in key " + partition + " mismatched. Expected " + rec.partition());
                }
                // Each verifier checks the sequence and offset for the partition named in the key.
                if (this.keysInOrder) {
                    VerifyPollingOrderedKey(tokens[0], tokens[1], partition, seq, offset);
                } else {
                    VerifyPollingUnorderedKey(tokens[0], tokens[1], partition, seq, offset);
                }
            }
            if (this.isTracingEnabled) System.out.println("Value " + new String(value, "UTF-8"));
        }
        // Reported once per poll, including empty ones, so progress lines can still appear while
        // no data arrives.
        stats.report(numBytes, recs.count(), maxLag, totalLag, now);
        return numMsgs;
    }

    /**
     * Requires sequence numbers to arrive as 0, 1, 2, … within each partition. For example, a
     * stored 41 means the next key must carry 42, and a partition's first key must carry 0.
     * Offsets may repeat but never decrease.
     */
    private void VerifyPollingOrderedKey(String stName, String tpName, int partition, int seq, long offset)
            throws IOException {

        PartitionInfo pinfo = new PartitionInfo(stName, tpName, partition);
        Integer mappedSeq = partitionSeqMap.get(pinfo);
        int expSeq = 0;
        if (mappedSeq != null) {
            expSeq = mappedSeq + 1;
        }
        if (seq != expSeq)
            throw new IOException( "Current Seq " + seq
                    + " for Stream " + stName + " Topic " + tpName + " partition " + partition
                    + " mismatched. Expected " + expSeq);
        partitionSeqMap.put(pinfo, seq);
        Long mappedoffset = partitionOffsetMap.get(pinfo);
        // Records whose offset is lower than the last one stored for this partition are rejected.
        // Equal offsets pass.
        if ((mappedoffset != null) && (mappedoffset > offset)) {
            throw new IOException("Got out of order offsets");
        }
        partitionOffsetMap.put(pinfo, offset);
    }

    /**
     * Marks each sequence number as seen in the partition's flag array, allowing any arrival
     * order. A repeated number is rejected unless duplicates are allowed. seq must lie in
     * 0..numExpectedMsgs*numBatches-1 to index the array.
     */
    private void VerifyPollingUnorderedKey(String stName, String tpName, int partition, int seq, long offset)
            throws IOException {
        PartitionInfo pinfo = new PartitionInfo(stName, tpName, partition);
        boolean[] bitArray = partitionBArrayMap.get(pinfo);
        if (bitArray == null) {
            // Created lazily on a partition's first key and sized for all batches; for example,
            // 100000 messages × 2 batches gives 200000 flags.
            bitArray = new boolean[numExpectedMsgs*numBatches];
            partitionBArrayMap.put(pinfo, bitArray);
        }
        if (bitArray[seq] && !allowDuplicateKeys)
            throw new IOException( "Duplicate key for Stream " + stName + " Topic " + tpName + " partition " + partition + ". seq is " + seq);
        bitArray[seq] = true;
        Long mappedoffset = partitionOffsetMap.get(pinfo);
        if ((mappedoffset != null) && (mappedoffset > offset)) {
            throw new IOException("Got out of order offsets");
        }
        partitionOffsetMap.put(pinfo, offset);
    }

    /**
     * Runs after the expected total has arrived. It checks that every topic/partition pair
     * produced keys and that none is incomplete.
     */
    private void VerifyPollingEnd() throws IOException {
        int totalPartitions = numTopics * numPartitions;
        if (keysInOrder) {
            // In ordered mode the last stored sequence must be the final one; for example, 100000
            // × 1 gives 99999. Since each step was checked as previous+1, this confirms the full
            // range arrived.
            int lastExpectedSeq = numExpectedMsgs*numBatches - 1;
            if (partitionSeqMap.size() != totalPartitions) {
                throw new IOException("Total entries in hashmap " + partitionSeqMap.size() + ", expected " + totalPartitions);
            }

            Set<Map.Entry<PartitionInfo, Integer>> set = partitionSeqMap.entrySet();
            for (Map.Entry<PartitionInfo, Integer> entry : set) {
                if (entry.getValue() != lastExpectedSeq)
                    throw new IOException(entry.getKey() + ", Last seq received " + entry.getValue() + ", expected " + lastExpectedSeq);
            }
        } else {
            // In unordered mode every flag from 0 to the last expected sequence must be set. The
            // first unset one is reported.
            if (partitionBArrayMap.size() != totalPartitions) {
                throw new IOException("Total entries in hashmap " + partitionBArrayMap.size() + ", expected " + totalPartitions);
            }

            Set<Map.Entry<PartitionInfo, boolean[]>> set = partitionBArrayMap.entrySet();
            for (Map.Entry<PartitionInfo, boolean[]> entry : set) {
                boolean[] barray = entry.getValue();
                for (int i = 0; i < (numExpectedMsgs*numBatches); i++) {
                    if (!barray[i])
                        throw new IOException("Message with seq " + i + " missing");
                }
            }
        }
    }

    /**
     * A rebalance callback with empty bodies, passed only to subscribe.
     */
    private static final class RebCb implements ConsumerRebalanceListener {
        RebCb() {
        }

        public void onPartitionsAssigned(Collection<TopicPartition> partitions) {
        }

        public void onPartitionsRevoked(Collection<TopicPartition> partitions) {
        }
    }

    /**
     * Running totals for one run. report adds each poll's numbers and optionally prints a progress
     * line, and printReport prints the averages from the object's creation time to the call.
     */
    private final class PerfStats {
        private long startTime;
        private long endTime = -1;
        private long totalBytes = 0;
        private long totalMsgs = 0;
        private long maxLag = 0;
        private long totalLag = 0;
        private long lastProgressTime;
        private long lastProgressMsgs;
        /**
         * Counts progress lines printed, and is shown as the "secs" column. Lines are at least
         * 1000 ms apart, so it can lag real elapsed seconds.
         */
        private int nsecs;

        public PerfStats() {
            startTime = System.currentTimeMillis();
            lastProgressTime = startTime;
            lastProgressMsgs = 0;
            nsecs = 0;
        }

        /**
         * Accumulates bytes, messages and lag, and keeps the largest per-batch maxLag. A progress
         * line prints only when at least 1000 ms have passed since the previous one.
         */
        public synchronized void report(long bytes, long numMsgs, long maxLag, long totalLag, long now) {
            this.totalLag += totalLag;
            this.totalBytes += bytes;
            this.totalMsgs += numMsgs;
            if (maxLag > this.maxLag) {
                this.maxLag = maxLag;
            }
            // The msgs/s column is messages since the last printed line, which covers an interval
            // of 1000 ms or more.
            if (printProgress && (now - lastProgressTime) >= 1000) {
                DateFormat df = new SimpleDateFormat("dd/MM/yy HH:mm:ss");
                Date date = new Date();
                System.out.printf("%s %4d secs %9d msgs %8d msgs/s maxlag %d %n",
                        df.format(date), nsecs, totalMsgs, (totalMsgs - lastProgressMsgs) , this.maxLag);
                lastProgressMsgs = totalMsgs;
                lastProgressTime = now;
                nsecs++;
            }
        }

        /**
         * Averages use elapsed milliseconds scaled to seconds. For example, 2048000 bytes in 2000
         * ms gives 2000 KB, which prints as 1000 KB/s.
         */
        public synchronized void printReport() {
            endTime = System.currentTimeMillis();
            System.out.println("Total time (ms): " + (endTime - startTime));
            System.out.println("Total bytes received: " + totalBytes);
            System.out.println("Total messages received: " + totalMsgs);
            // Integer division drops any partial kilobyte before the rate is computed.
            long bytesInKb = totalBytes / 1024;
            System.out.println("Average nKBs/sec: " + (double)bytesInKb * 1.0/ (double) (endTime - startTime) * 1000);
            System.out.println("Average nMsgs/sec: " + (double)totalMsgs * 1.0/ (double) (endTime - startTime) * 1000);
            System.out.println("Average lag in ms: " + totalLag / totalMsgs);
            System.out.println("Maximum lag in ms: " + maxLag);
        }
    }

    /**
     * A hashtable key for one partition of one topic in a stream. Equal means the same stream,
     * topic and partition number.
     */
    private class PartitionInfo {
        private final String streamName;
        private final String topicName;
        private final int partitionId;

        public PartitionInfo(String streamName, String topicName, int partitionId) {
            this.streamName = streamName;
            this.topicName = topicName;
            this.partitionId = partitionId;
        }

        @Override
        public boolean equals(Object anObject) {
            if (this == anObject)
                return true;

            if (anObject instanceof PartitionInfo) {
                PartitionInfo pinfo = (PartitionInfo)anObject;
                if (streamName.equals(pinfo.streamName()) && topicName.equals(pinfo.topicName()) && partitionId == pinfo.partitionId())
                    return true;
            }
            return false;
        }

        /**
         * The stream name is left out of the hash. Equal objects still share topic and partition,
         * so the hash agrees with equals; for example, "topic0" and partition 3 hash to
         * "topic0".hashCode() + 3.
         */
        @Override
        public int hashCode() {
            return (topicName.hashCode() + partitionId);
        }

        @Override
        public String toString() {
            return ("Stream: " + streamName + " Topic: " + topicName + " Partition: " + partitionId);
        }

        public String streamName() {
            return streamName;
        }

        public String  topicName() {
            return topicName;
        }

        public int partitionId () {
            return partitionId;
        }
    }
}
