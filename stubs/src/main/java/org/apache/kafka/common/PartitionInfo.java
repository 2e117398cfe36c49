package org.apache.kafka.common;

/** Stand-in: what the client knows of one partition of a topic. */
public final class PartitionInfo {

  private final String topic;
  private final int partition;

  public PartitionInfo(String topic, int partition) {
    this.topic = topic;
    this.partition = partition;
  }

  @Override
  public String toString() {
    return topic + "-" + partition;
  }
}
