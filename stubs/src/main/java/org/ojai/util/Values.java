package org.ojai.util;

import java.nio.ByteBuffer;
import java.util.Base64;

import org.ojai.Value;

/** Stand-in of the OJAI API: helpers on values. */
public final class Values {

  private Values() {
  }

  public static String asJsonString(Value value) {
    return value.asJsonString();
  }

  /** The bytes of a base64 text. */
  public static ByteBuffer parseBinary(String base64) {
    return ByteBuffer.wrap(Base64.getDecoder().decode(base64));
  }
}
