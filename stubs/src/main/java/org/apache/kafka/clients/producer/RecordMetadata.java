package org.apache.kafka.clients.producer;

import org.apache.kafka.common.TopicPartition;

/** Stand-in: where a sent record was stored. */
public final class RecordMetadata {

  private final TopicPartition topicPartition;
  private final long offset;

  public RecordMetadata(TopicPartition topicPartition, long offset) {
    this.topicPartition = topicPartition;
    this.offset = offset;
  }

  @Override
  public String toString() {
    return topicPartition + "@" + offset;
  }
}
