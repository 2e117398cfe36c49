package com.galvitor.db.util;

import java.nio.ByteBuffer;

/** Stand-in: helpers on byte buffers. */
public final class ByteBufs {

  private ByteBufs() {
  }

  public static ByteBuffer wrap(byte[] bytes) {
    return ByteBuffer.wrap(bytes);
  }
}
