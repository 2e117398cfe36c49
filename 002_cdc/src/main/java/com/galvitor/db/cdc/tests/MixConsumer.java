package com.galvitor.db.cdc.tests;

import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;

/**
 * One member of a consumer group that reads a mix of topics (changelog topics of binary and JSON
 * tables, and plain topics) as bytes from their start, and notes each topic it gets a record of in
 * readTopics (shared by the members), until shut down.
 */
public class MixConsumer implements Runnable {

    private final int id;
    private final String groupId;
    private final List<String> topics;
    private final Map<String, Boolean> readTopics;
    private volatile boolean running = true;

    public MixConsumer(int id, String groupId, List<String> topics, Map<String, Boolean> readTopics) {
        this.id = id;
        this.groupId = groupId;
        this.topics = topics;
        this.readTopics = readTopics;
    }

    @Override
    public void run() {
        Properties props = new Properties();
        props.put("key.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer");
        props.put("value.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer");
        props.put("auto.offset.reset", "earliest");
        props.put("group.id", groupId);
        KafkaConsumer<byte[], byte[]> consumer = new KafkaConsumer<>(props);
        try {
            consumer.subscribe(topics);
            while (running) {
                for (ConsumerRecord<byte[], byte[]> record : consumer.poll(1000)) {
                    synchronized (readTopics) {
                        if (readTopics.put(record.topic(), true) == null) {
                            System.out.println("consumer " + id + " read topic " + record.topic());
                        }
                    }
                }
            }
        } finally {
            consumer.close();
        }
    }

    /** Ends the loop after the current poll. */
    public void shutdown() {
        running = false;
    }
}
