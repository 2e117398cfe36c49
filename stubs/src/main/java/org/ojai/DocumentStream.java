package org.ojai;

/** Stand-in of the OJAI API: documents read one by one, closed when done. */
public interface DocumentStream extends Iterable<Document>, AutoCloseable {

  @Override
  void close();
}
