package org.apache.kafka.clients.consumer;

import org.apache.kafka.common.header.Headers;

/** Stand-in: a record read from a partition of a topic ("/stream/path:topic"). */
public final class ConsumerRecord<K, V> {

  private final String topic;
  private final int partition;
  private final long offset;
  /**
   * Kept for toString only: this stub has no timestamp(), unlike Kafka's ConsumerRecord, which has
   * one.
   */
  private final long timestamp;
  private final K key;
  private final V value;
  private final Headers headers;

  public ConsumerRecord(String topic, int partition, long offset, long timestamp, K key, V value,
      Headers headers) {
    this.topic = topic;
    this.partition = partition;
    this.offset = offset;
    this.timestamp = timestamp;
    this.key = key;
    this.value = value;
    this.headers = headers;
  }

  public String topic() {
    return topic;
  }

  public int partition() {
    return partition;
  }

  public long offset() {
    return offset;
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

  @Override
  public String toString() {
    return "ConsumerRecord(topic = " + topic + ", partition = " + partition + ", offset = "
        + offset + ", timestamp = " + timestamp + ", key = " + key + ", value = " + value + ")";
  }
}
