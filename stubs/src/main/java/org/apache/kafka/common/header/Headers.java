package org.apache.kafka.common.header;

import java.util.ArrayList;
import java.util.List;

/** Stand-in: the headers of a record, in the order they were added; null values are kept. */
public final class Headers {

  private final List<Header> headers = new ArrayList<>();

  public Headers add(Header header) {
    headers.add(header);
    return this;
  }

  public Header[] toArray() {
    return headers.toArray(new Header[0]);
  }
}
