/*
 * Holds its own byte array: it copies bytes in from a buffer, writes them as a variable-length
 * count followed by the bytes, and reads them back into a fresh array. Ordering, equality and
 * hashing all go through ByteBuffer views of that array, so two instances are equal exactly when
 * their bytes are.
 */
package com.galvitor.db.mapreduce.impl;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.io.WritableUtils;

/**
 * Bytes as a Hadoop key or value: row keys, encoded documents. Ordered as ByteBuffers are, which
 * is the order of the rows in a table.
 */
public class ByteBufWritableComparable implements WritableComparable<ByteBufWritableComparable> {

  /**
   * Starts empty, so an instance made with no arguments before readFields writes a zero length.
   */
  private byte[] bytes = new byte[0];

  public ByteBufWritableComparable() {
  }

  public ByteBufWritableComparable(ByteBuffer buf) {
    bytes = new byte[buf.remaining()];
    // Copying through duplicate() leaves the caller's buffer position unchanged.
    buf.duplicate().get(bytes);
  }

  public ByteBuffer getByteBuf() {
    // Each call wraps the same array, so changes made through the returned buffer show in this
    // object.
    return ByteBuffer.wrap(bytes);
  }

  public byte[] getBytes() {
    return bytes;
  }

  @Override
  public void write(DataOutput out) throws IOException {
    WritableUtils.writeVInt(out, bytes.length);
    out.write(bytes);
  }

  @Override
  public void readFields(DataInput in) throws IOException {
    bytes = new byte[WritableUtils.readVInt(in)];
    in.readFully(bytes);
  }

  @Override
  public int compareTo(ByteBufWritableComparable other) {
    // ByteBuffer.compareTo compares the bytes in turn as signed values, so 0x80 sorts before 0x00;
    // when one array is a prefix of the other, the shorter one sorts first.
    return getByteBuf().compareTo(other.getByteBuf());
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ByteBufWritableComparable && compareTo((ByteBufWritableComparable) o) == 0;
  }

  @Override
  public int hashCode() {
    return getByteBuf().hashCode();
  }

  @Override
  public String toString() {
    return Bytes.toStringBinary(bytes);
  }
}
