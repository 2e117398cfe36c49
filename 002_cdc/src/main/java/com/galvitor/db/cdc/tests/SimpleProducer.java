/*
 * Sends a numbered series of small key/value messages to one topic and turns the outcome into an
 * exit code. main reads -path and an optional -load count, then testSimpleProducer builds
 * byte-array producer properties and creates the static producer. produceTransactions sends the
 * messages one at a time, each flushed and awaited before the next. It returns 0 when all succeed,
 * 1 when the callback saw a failure and 2 when an exception was thrown; main exits with any
 * nonzero code.
 */
package com.galvitor.db.cdc.tests;

import java.io.IOException;
import java.util.Properties;
import java.util.concurrent.Future;

import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;

public class SimpleProducer {
    /**
     * Passed as a Boolean object under the streams.parallel.flushers.per.partition property.
     */
    public static boolean multipleFlushers = false;
    public static KafkaProducer<byte[], byte[]> producer;
    public static void usage() {
        System.err.println("SimpleProducer -path <topic-full-name> [-load <num of messages>]");
        System.exit(1);
    }

    public static int testSimpleProducer(String topicFullName, int load) throws IOException {
        // The Properties start empty, so each default below is applied.
        Properties props = new Properties();
        if(props.getProperty("bootstrap.servers") == null) {
            props.put("bootstrap.servers", "localhost:9092");
        }

        if(props.getProperty("key.serializer") == null) {
            props.put("key.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer");
        }

        if(props.getProperty("value.serializer") == null) {
            props.put("value.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer");
        }

        if(props.getProperty("streams.parallel.flushers.per.partition") == null) {
            props.put("streams.parallel.flushers.per.partition", multipleFlushers);
        }
 
        producer = new org.apache.kafka.clients.producer.KafkaProducer<byte[], byte[]>(props);
        return produceTransactions(topicFullName, load);
    }

    public static void main(String[] args) throws IOException {
        String topicFullName = null;
        // Five messages are sent unless -load is given; a non-numeric value makes parseInt throw
        // out of main.
        int load = 5;
        for(int i = 0; i < args.length; ++i) {
            if(args[i].equals("-path")) {
                ++i;
                if(i >= args.length) {
                    usage();
                }

                topicFullName = args[i];
                System.out.println("Starting producer on " + args[i]);
            }  else if(args[i].equals("-load")) {
                ++i;
                if(i >= args.length) {
                    usage();
                }

                load = Integer.parseInt(args[i]);
                
            } else {
                usage();
            }
        }

        if(topicFullName == null || topicFullName.length() == 0) {
            usage();
        }

        int retcode = testSimpleProducer(topicFullName, load);
        if(retcode != 0) {
            System.exit(retcode);
        }
    }

    private static int produceTransactions(String topicFullName, int load) {
        ProducerCallback cb = new ProducerCallback();
        try {
            for(int j = 0; j < load; j++) {
                // Message j uses key "key<j>" and value "val<j>"; for load 3 these are key0/val0
                // through key2/val2.
                String keyStr = "key"+j;
                String valStr = "val"+j;
                byte[] key = keyStr.getBytes();
                byte[] value = valStr.getBytes();
                // With a null partition, the producer's partitioner picks the partition.
                ProducerRecord<byte[], byte[]> record =
                        new ProducerRecord<byte[], byte[]>(topicFullName, null, key, value);
                Future<RecordMetadata> recordMetadataFuture = producer.send(record, cb);
                // flush followed by get blocks until this message's send completes; a failed send
                // makes get throw, which leads to a return of 2.
                producer.flush();
                recordMetadataFuture.get();
                System.out.println("send " + topicFullName + " key " + keyStr + " value "+ valStr);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return 2;
        }
        // Reached only when no exception was thrown; the callback's flag decides between 0 and 1.
        return cb.opSucceed ? 0 : 1;
    }

    /**
     * Shared by every send in one run. Its flag starts true and is cleared by any failed
     * completion; nothing sets it back to true.
     */
    private static final class ProducerCallback implements Callback {
        private boolean opSucceed = true;
        public ProducerCallback() {
        }

        public boolean opSucceed() {
            return opSucceed;
        }

        public void onCompletion(RecordMetadata metadata, Exception exception) {
            if(exception != null) {
                exception.printStackTrace();
                opSucceed = false;
            }

        }
    }
}
