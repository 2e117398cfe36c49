package org.apache.kafka.common;

/**
 * Stand-in: what the client knows of one partition of a topic; nothing reads it, so the values
 * are not kept.
 */
public final class PartitionInfo {

  public PartitionInfo(String topic, int partition) {
  }
}
