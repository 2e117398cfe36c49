/*
 * Prints every record from one topic as text, forever. main accepts -path and an optional
 * -groupid, builds byte-array consumer properties and creates the static consumer. It then calls
 * consumeTransactions, which subscribes to that single topic and polls in a loop, numbering
 * records across all batches.
 */
package com.galvitor.db.cdc.tests;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;

public class SimpleConsumer {
    public static String streamName = null;
    public static KafkaConsumer<byte[], byte[]> consumer;
    public static int waitBetweenScr = 60000;
    public static String consumerGroupId = null;

    public static void usage() {
        System.err.println("DemoConsumer -path <topic-full-name> [-groupid <group.id>]");
        System.exit(1);
    }

    public static void main(String[] args) throws IOException {
        for(int i = 0; i < args.length; ++i) {
            // A repeated -path replaces the earlier topic; only the last one is consumed.
            if(args[i].equals("-path")) {
                ++i;
                if(i >= args.length) {
                    usage();
                }

                streamName = args[i];

                System.out.println("Starting consumer on " + args[i]);
            }  else if(args[i].equals("-groupid")) {
                ++i;
                if(i >= args.length) {
                    usage();
                }
                consumerGroupId = args[i];
                
            } else {
                usage();
            }
        }

        // An empty or missing topic name ends the process through usage(), with status 1.
        if(streamName == null || streamName.length() == 0) {
            usage();
        }

        // The Properties start empty and nothing is loaded into them, so each default below is
        // applied.
        Properties props = new Properties();

        if(props.getProperty("bootstrap.servers") == null) {
            props.put("bootstrap.servers", "localhost:9092");
        }

        if(props.getProperty("key.deserializer") == null) {
            props.put("key.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer");
        }

        if(props.getProperty("value.deserializer") == null) {
            props.put("value.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer");
        }
        // With no committed offset for the group, reading starts at the beginning of each
        // partition instead of only new records.
        if(props.getProperty("auto.offset.reset") == null) {
            props.put("auto.offset.reset", "earliest");
        }
        
        // group.id is set only when -groupid was given.
        if(consumerGroupId != null && props.getProperty("group.id") == null) {
            props.put("group.id", consumerGroupId);
        }
 
        System.out.println("starting consumer on topic " + streamName + " group.id "+ consumerGroupId);

        consumer = new KafkaConsumer<byte[], byte[]>(props);
        consumeTransactions();
    }

    public static void consumeTransactions() {
        List<String> streamNames = new ArrayList<String>();
        streamNames.add(streamName);
        //consumer
        try {
            consumer.subscribe(streamNames);
            long total = 0;
            while(true) {
                // Each poll waits up to one second; an empty batch just loops again.
                ConsumerRecords<byte[], byte[]> crecs = consumer.poll(1000);
                Iterator iter = crecs.iterator();

                while (iter.hasNext()) {
                    ConsumerRecord<byte[], byte[]> crec = (ConsumerRecord<byte[], byte[]>) iter.next();
                    byte[] key = crec.key();
                    byte[] value = crec.value();

                    // Bytes are decoded with the platform default charset. A null key or value
                    // is printed as "null".
                    String keyStr = key == null ? "null" : new String(key);
                    // A null key or value is printed as the word "null", and the bytes are decoded
                    // with the platform default charset.
                    String valStr = value == null ? "null" : new String(value);
                    System.out.println("rec "+ total + " key " + keyStr + " value "+ valStr);
                    ++total;
                }
            }
        } catch (Exception e) {
            // Any exception ends the loop and the method, after printing the stack trace.
            e.printStackTrace();
            System.out.println("Consumer failed");
        }
    }
}
