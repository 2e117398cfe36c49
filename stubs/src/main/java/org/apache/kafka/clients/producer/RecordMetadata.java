package org.apache.kafka.clients.producer;

import org.apache.kafka.common.TopicPartition;

/** Stand-in: where a sent record was stored; nothing reads it, so the values are not kept. */
public final class RecordMetadata {

  public RecordMetadata(TopicPartition topicPartition, long offset) {
  }
}
