package com.galvitor.db.rowcol;

import com.galvitor.db.impl.IdCodec;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;

import org.apache.hadoop.io.RawComparator;
import org.apache.hadoop.io.WritableComparator;
import org.apache.hadoop.io.WritableUtils;
import org.ojai.Value;

/**
 * Stand-in: orders serialized ids (a length, then the row key) as the rows of a table are
 * ordered, for sorting the keys of a job by row.
 */
public class IdValueComparator implements RawComparator<Value> {

  @Override
  public int compare(byte[] b1, int s1, int l1, byte[] b2, int s2, int l2) {
    try {
      int n1 = WritableUtils.decodeVIntSize(b1[s1]);
      int n2 = WritableUtils.decodeVIntSize(b2[s2]);
      return ByteBuffer.wrap(b1, s1 + n1, (int) WritableComparator.readVLong(b1, s1))
          .compareTo(ByteBuffer.wrap(b2, s2 + n2, (int) WritableComparator.readVLong(b2, s2)));
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  @Override
  public int compare(Value id1, Value id2) {
    return IdCodec.encode(id1).compareTo(IdCodec.encode(id2));
  }
}
