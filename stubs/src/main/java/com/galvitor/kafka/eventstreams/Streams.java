package com.galvitor.kafka.eventstreams;

import java.io.IOException;

import org.ojai.store.DocumentStore;

/** Stand-in: the platform's streams. */
public final class Streams {

  private Streams() {
  }

  /** The messages of a stream, read as a table of message documents. */
  public static DocumentStore getMessageStore(String streamPath) throws IOException {
    throw new IOException("The stand-in host has no streams yet: " + streamPath);
  }
}
