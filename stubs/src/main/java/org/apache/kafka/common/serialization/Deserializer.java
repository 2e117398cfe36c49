package org.apache.kafka.common.serialization;

/** Stand-in: turns the bytes of a record's key or value back into an object. */
public interface Deserializer<T> {

  T deserialize(String topic, byte[] data);
}
