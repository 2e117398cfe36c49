package org.apache.kafka.common.serialization;

/** Stand-in: keys and values read as their bytes. */
public class ByteArrayDeserializer implements Deserializer<byte[]> {

  @Override
  public byte[] deserialize(String topic, byte[] data) {
    return data;
  }
}
