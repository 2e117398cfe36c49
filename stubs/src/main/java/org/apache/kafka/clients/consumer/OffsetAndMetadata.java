package org.apache.kafka.clients.consumer;

/** Stand-in: a committed offset, the next offset the group reads. */
public final class OffsetAndMetadata {

  private final long offset;

  public OffsetAndMetadata(long offset) {
    this.offset = offset;
  }

  public long offset() {
    return offset;
  }
}
