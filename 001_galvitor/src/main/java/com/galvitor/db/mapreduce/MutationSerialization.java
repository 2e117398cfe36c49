/*
 * Lets Hadoop's pluggable serialization carry document mutations, such as map-reduce keys or
 * values. Only MutationImpl and its subclasses are accepted. The serializer writes each mutation
 * as a length-prefixed frame, and the deserializer reads the same frame back and rebuilds the
 * mutation through RowcolCodec. Each side needs open before use, and close closes the stream it
 * holds.
 */
package com.galvitor.db.mapreduce;

import com.galvitor.db.rowcol.MutationImpl;
import com.galvitor.db.rowcol.RowcolCodec;
import com.galvitor.db.util.ByteBufs;
import org.apache.hadoop.hbase.util.Bytes;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.io.serializer.Deserializer;
import org.apache.hadoop.io.serializer.Serialization;
import org.apache.hadoop.io.serializer.Serializer;
import org.ojai.store.DocumentMutation;

public class MutationSerialization extends Configured implements Serialization<DocumentMutation> {

  @Override
  public boolean accept(Class<?> c) {
    return MutationImpl.class.isAssignableFrom(c);
  }

  @Override
  public Deserializer<DocumentMutation> getDeserializer(Class<DocumentMutation> c) {
    return new RecordMutationDeserializer();
  }

  @Override
  public Serializer<DocumentMutation> getSerializer(Class<DocumentMutation> c) {
    return new RecordMutationSerializer();
  }

  private static class RecordMutationDeserializer implements Deserializer<DocumentMutation> {

    DataInputStream dataInputStream;

    @Override
    public void close() throws IOException {
      dataInputStream.close();
    }

    @Override
    public DocumentMutation deserialize(DocumentMutation md) throws IOException {
      byte[] recSize = new byte[Bytes.SIZEOF_INT];
      // The 4-byte length is decoded with Bytes.toInt, which pairs with the Bytes.toBytes(int)
      // encoding used by serialize.
      dataInputStream.readFully(recSize, 0, Bytes.SIZEOF_INT);
      final int recordSize = Bytes.toInt(recSize);
      // A negative length is rejected before any array is allocated from it.
      if (recordSize < 0) {
        throw new IllegalArgumentException("Invalid record size " + recordSize);
      }
      // Only a byte value of 1 yields true; any other value yields false.
      boolean flagValue = dataInputStream.readByte() == 1;
      byte[] serializedRec = new byte[recordSize];

      dataInputStream.readFully(serializedRec, 0, recordSize);
      ByteBuffer buffer = ByteBufs.wrap(serializedRec);
      // The md argument is ignored, so every call returns a newly decoded mutation.
      return RowcolCodec.decodeMutation(buffer, flagValue);
    }

    @Override
    public void open(InputStream in) throws IOException {
      dataInputStream = new DataInputStream(in);
    }
  }

  private static class RecordMutationSerializer implements Serializer<DocumentMutation> {

    OutputStream out;

    @Override
    public void close() throws IOException {
      out.close();
    }

    @Override
    public void open(OutputStream out) throws IOException {
      this.out = out;
    }

    // Layout: 4-byte record length, 1-byte read-on-server flag, then the serialized record.
    @Override
    public void serialize(DocumentMutation m) throws IOException {
      MutationImpl mutationImpl = (MutationImpl) m;
      ByteBuffer outBuffer = mutationImpl.rowcolSerialize();
      // The length counts the bytes from the buffer's position to its limit, which is exactly what
      // the loop below copies.
      out.write(Bytes.toBytes(outBuffer.remaining()));
      // write(int) emits only the low-order byte, so this is exactly one byte.
      out.write(mutationImpl.needsReadOnServer() ? 1 : 0);
      int maxRead = 128;
      byte[] buffer = new byte[maxRead];
      int remaining;
      // For example, a 300-byte record is copied in chunks of 128, 128 and 44. An empty record
      // writes only the 5 header bytes.
      while ((remaining = Math.min(outBuffer.remaining(), maxRead)) > 0) {
        outBuffer.get(buffer, 0, remaining);
        out.write(buffer, 0, remaining);
      }
    }

  }

}
