package org.apache.kafka.clients.consumer;

import java.util.Iterator;
import java.util.List;

/** Stand-in: the records one poll returned. */
public final class ConsumerRecords<K, V> implements Iterable<ConsumerRecord<K, V>> {

  private final List<ConsumerRecord<K, V>> records;

  /**
   * Kafka's constructor takes a map by partition instead.
   */
  public ConsumerRecords(List<ConsumerRecord<K, V>> records) {
    this.records = records;
  }

  public int count() {
    return records.size();
  }

  @Override
  public Iterator<ConsumerRecord<K, V>> iterator() {
    return records.iterator();
  }
}
