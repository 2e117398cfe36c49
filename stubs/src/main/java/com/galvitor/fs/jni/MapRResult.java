package com.galvitor.fs.jni;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in: a row as the platform's client library hands it over: one buffer holding the row key
 * (the first keyLength bytes) and then the bytes of each column family, at familyOffsets, with the
 * family ids in cfIds. A deleted row has no families.
 */
public class MapRResult {

  public int keyLength;
  /** The time of the row's write, in milliseconds. */
  public long rowTs;
  public boolean isDelete;
  public int[] familyOffsets;
  public int[] cfIds;
  /** The time of the row's delete, in milliseconds. */
  public long deleteTs;
  public int bufSize;
  public byte[] bufBytes;

  public boolean getIsDelete() {
    return isDelete;
  }

  /** The row key. */
  public ByteBuffer getKey() {
    return ByteBuffer.wrap(bufBytes, 0, keyLength).slice();
  }

  /** The bytes of each family by family id, in the row's family order. */
  public Map<Integer, ByteBuffer> getJsonByteBufs() throws IOException {
    if (familyOffsets == null) {
      throw new IOException("A deleted row has no families");
    }
    Map<Integer, ByteBuffer> families = new LinkedHashMap<>();
    for (int f = 0; f < familyOffsets.length; f++) {
      int end = f + 1 < familyOffsets.length ? familyOffsets[f + 1] : bufSize;
      families.put(cfIds[f], ByteBuffer.wrap(bufBytes, familyOffsets[f], end - familyOffsets[f])
          .slice());
    }
    return families;
  }
}
