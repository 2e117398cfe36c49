package org.apache.kafka.clients.consumer;

import java.util.Collection;

import org.apache.kafka.common.TopicPartition;

/** Stand-in: told when a consumer group takes partitions from a member and gives them out again. */
public interface ConsumerRebalanceListener {

  void onPartitionsRevoked(Collection<TopicPartition> partitions);

  void onPartitionsAssigned(Collection<TopicPartition> partitions);
}
