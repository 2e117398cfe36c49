package org.apache.kafka.common;

import java.util.Objects;

/** Stand-in: a partition of a topic; the topic is the full name "/stream/path:topic". */
public final class TopicPartition {

  private final String topic;
  private final int partition;

  public TopicPartition(String topic, int partition) {
    this.topic = topic;
    this.partition = partition;
  }

  public String topic() {
    return topic;
  }

  public int partition() {
    return partition;
  }

  @Override
  public boolean equals(Object other) {
    // With a null topic this throws NullPointerException; Kafka's equals uses Objects.equals.
    return other instanceof TopicPartition && ((TopicPartition) other).topic.equals(topic)
        && ((TopicPartition) other).partition == partition;
  }

  @Override
  public int hashCode() {
    return Objects.hash(topic, partition);
  }

  @Override
  public String toString() {
    return topic + "-" + partition;
  }
}
