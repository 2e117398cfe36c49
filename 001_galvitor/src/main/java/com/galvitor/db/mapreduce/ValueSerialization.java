/*
 * Lets Hadoop write and read row ids, for instance as map output keys. The serializer turns each
 * id into its row key bytes with IdCodec and writes their count as a variable-length int, followed
 * by the bytes. The deserializer reads the count and the bytes back and decodes them with IdCodec
 * into a new Value. Each side wraps the stream it is opened on, and its close closes that stream.
 */
package com.galvitor.db.mapreduce;

import com.galvitor.db.impl.IdCodec;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import org.apache.hadoop.io.WritableUtils;
import org.apache.hadoop.io.serializer.Deserializer;
import org.apache.hadoop.io.serializer.Serialization;
import org.apache.hadoop.io.serializer.Serializer;
import org.ojai.Value;

/**
 * Hadoop serialization of the values that key rows (ids): a length, then the row key (IdCodec), as
 * IdValueComparator compares them.
 */
public class ValueSerialization implements Serialization<Value> {

  @Override
  public boolean accept(Class<?> c) {
    // Accepts Value and any of its subtypes.
    return Value.class.isAssignableFrom(c);
  }

  @Override
  public Serializer<Value> getSerializer(Class<Value> c) {
    return new Serializer<Value>() {
      private DataOutputStream out;

      @Override
      public void open(OutputStream out) {
        this.out = new DataOutputStream(out);
      }

      @Override
      public void serialize(Value id) throws IOException {
        ByteBuffer key = IdCodec.encode(id);
        WritableUtils.writeVInt(out, key.remaining());
        // Copies only the remaining key bytes, starting from the buffer's position.
        out.write(key.array(), key.position(), key.remaining());
      }

      @Override
      public void close() throws IOException {
        out.close();
      }
    };
  }

  @Override
  public Deserializer<Value> getDeserializer(Class<Value> c) {
    return new Deserializer<Value>() {
      private DataInputStream in;

      @Override
      public void open(InputStream in) {
        this.in = new DataInputStream(in);
      }

      @Override
      public Value deserialize(Value v) throws IOException {
        // The prefixed length sets the array size, and readFully fails with EOFException if fewer
        // bytes follow.
        byte[] key = new byte[WritableUtils.readVInt(in)];
        in.readFully(key);
        // The value passed in is ignored; each call returns a newly decoded id.
        return IdCodec.decode(key);
      }

      @Override
      public void close() throws IOException {
        in.close();
      }
    };
  }
}
