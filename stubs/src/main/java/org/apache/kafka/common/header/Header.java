package org.apache.kafka.common.header;

/** Stand-in: a header of a record, a key and a value that may be null. */
public interface Header {

  String key();

  byte[] value();
}
