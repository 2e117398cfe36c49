package com.galvitor.db.rowcol;

import java.nio.ByteBuffer;

/** Stand-in: one column family of an encoded row (see RowcolCodec). */
public class SerializedFamilyInfo {

  private final int familyId;
  private final SerializationAction action;
  private final ByteBuffer bytes;

  public SerializedFamilyInfo(int familyId, SerializationAction action, ByteBuffer bytes) {
    this.familyId = familyId;
    this.action = action;
    this.bytes = bytes;
  }

  public int getFamilyId() {
    return familyId;
  }

  public SerializationAction getAction() {
    return action;
  }

  public ByteBuffer getByteBuffer() {
    return bytes.duplicate();
  }
}
