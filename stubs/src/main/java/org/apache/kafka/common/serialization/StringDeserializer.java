package org.apache.kafka.common.serialization;

import java.nio.charset.StandardCharsets;

/** Stand-in: keys and values read as UTF-8 text. */
public class StringDeserializer implements Deserializer<String> {

  @Override
  public String deserialize(String topic, byte[] data) {
    return data == null ? null : new String(data, StandardCharsets.UTF_8);
  }
}
