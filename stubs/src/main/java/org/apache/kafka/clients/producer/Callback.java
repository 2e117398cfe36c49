package org.apache.kafka.clients.producer;

/** Stand-in: called once a sent record is stored (exception null) or has failed. */
public interface Callback {

  void onCompletion(RecordMetadata metadata, Exception exception);
}
