package com.galvitor.kafka.eventstreams.impl.admin;

/** Stand-in: a consumer group's committed offset (cursor) of one partition (feed) of a topic. */
public final class CursorInfo {

  private final int feedId;
  private final long cursor;

  public CursorInfo(int feedId, long cursor) {
    this.feedId = feedId;
    this.cursor = cursor;
  }

  public int feedId() {
    return feedId;
  }

  public long cursor() {
    return cursor;
  }
}
