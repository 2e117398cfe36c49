package com.galvitor.kafka.eventstreams;

import java.io.IOException;

/** Stand-in: the platform's streams administration. */
public interface Admin {

  /** Creates a topic; fails if it exists. */
  void createTopic(String streamPath, String topicName, int partitions) throws IOException;

  /** Raises a topic's partition count. */
  void editTopic(String streamPath, String topicName, int partitions) throws IOException;

  void deleteTopic(String streamPath, String topicName) throws IOException;

  void deleteStream(String streamPath) throws IOException;

  /** Sets the settings the descriptor holds. */
  void editStream(String streamPath, StreamDescriptor descriptor) throws IOException;
}
