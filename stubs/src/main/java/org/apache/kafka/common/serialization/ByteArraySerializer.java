package org.apache.kafka.common.serialization;

/** Stand-in: keys and values that are bytes already. */
public class ByteArraySerializer implements Serializer<byte[]> {

  @Override
  public byte[] serialize(String topic, byte[] data) {
    return data;
  }
}
