package org.apache.kafka.clients.consumer;

/** Stand-in: a consumer, with the one member the project calls through this type. */
public interface Consumer<K, V> {

  ConsumerRecords<K, V> poll(long timeoutMs);
}
