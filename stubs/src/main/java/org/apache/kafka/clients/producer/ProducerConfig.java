package org.apache.kafka.clients.producer;

/** Stand-in: names of producer properties. */
public final class ProducerConfig {

  /** Brokers to contact; the platform's client needs none and ignores it. */
  public static final String BOOTSTRAP_SERVERS_CONFIG = "bootstrap.servers";
  public static final String KEY_SERIALIZER_CLASS_CONFIG = "key.serializer";
  public static final String VALUE_SERIALIZER_CLASS_CONFIG = "value.serializer";

  private ProducerConfig() {
  }
}
