package com.galvitor.db.impl;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.ojai.Value;
import org.ojai.json.impl.JsonValueBuilder;

/**
 * Stand-in: the row key of a document id. A string id is its UTF-8 bytes; a binary id is a zero
 * byte followed by its bytes. Rows are kept in the order of these keys (ByteBuffer order).
 */
public final class IdCodec {

  private IdCodec() {
  }

  public static ByteBuffer encode(Value id) {
    switch (id.getType()) {
      case STRING:
        return ByteBuffer.wrap(id.getString().getBytes(StandardCharsets.UTF_8));
      case BINARY:
        ByteBuffer bytes = id.getBinary();
        ByteBuffer key = ByteBuffer.allocate(bytes.remaining() + 1);
        key.put((byte) 0).put(bytes.duplicate()).flip();
        return key;
      default:
        throw new IllegalArgumentException("An _id must be a string or binary, not " + id.getType());
    }
  }

  public static Value decode(byte[] key) {
    return decode(ByteBuffer.wrap(key));
  }

  public static Value decode(ByteBuffer key) {
    byte[] bytes = new byte[key.remaining()];
    key.duplicate().get(bytes);
    if (bytes.length > 0 && bytes[0] == 0) {
      return JsonValueBuilder.initFromObject(Arrays.copyOfRange(bytes, 1, bytes.length));
    }
    return JsonValueBuilder.initFromObject(new String(bytes, StandardCharsets.UTF_8));
  }
}
