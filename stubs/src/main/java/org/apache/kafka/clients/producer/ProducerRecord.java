package org.apache.kafka.clients.producer;

import org.apache.kafka.common.header.Headers;

/**
 * Stand-in: a record to send to a topic ("/stream/path:topic"), to the given partition, else to
 * the partition of its key, else round robin when the key is null.
 */
public class ProducerRecord<K, V> {

  private final String topic;
  private final Integer partition;
  private final K key;
  private final V value;
  private final Headers headers = new Headers();

  public ProducerRecord(String topic, Integer partition, K key, V value) {
    this.topic = topic;
    this.partition = partition;
    this.key = key;
    this.value = value;
  }

  public ProducerRecord(String topic, K key, V value) {
    this(topic, null, key, value);
  }

  public String topic() {
    return topic;
  }

  public Integer partition() {
    return partition;
  }

  public K key() {
    return key;
  }

  public V value() {
    return value;
  }

  public Headers headers() {
    return headers;
  }
}
