package org.apache.kafka.common.serialization;

/** Stand-in: turns a record's key or value into bytes; the producer names its class in its config. */
public interface Serializer<T> {

  byte[] serialize(String topic, T data);
}
