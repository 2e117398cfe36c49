/*
 * Lets Hadoop write and read documents, for instance as map output values or sequence file
 * records. The serializer encodes each document with SequenceFileRowColCodec and writes the byte
 * count as a variable-length int before the bytes. The deserializer reads that count, then exactly
 * that many bytes, and decodes them into a document. Each side wraps the stream Hadoop opens it
 * on, and its close closes that stream.
 */
package com.galvitor.db.mapreduce;

import com.galvitor.db.rowcol.SequenceFileRowColCodec;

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
import org.ojai.Document;

/**
 * Hadoop serialization of documents, as the exported rows are encoded (with times and families):
 * a length, then the encoded row.
 */
public class DocumentSerialization implements Serialization<Document> {

  @Override
  public boolean accept(Class<?> c) {
    // Accepts Document and any of its subtypes.
    return Document.class.isAssignableFrom(c);
  }

  @Override
  public Serializer<Document> getSerializer(Class<Document> c) {
    return new Serializer<Document>() {
      private DataOutputStream out;

      @Override
      public void open(OutputStream out) {
        this.out = new DataOutputStream(out);
      }

      @Override
      public void serialize(Document doc) throws IOException {
        ByteBuffer bytes = SequenceFileRowColCodec.encode(doc);
        // The length prefix is what tells deserialize where this document's bytes end in the
        // stream.
        WritableUtils.writeVInt(out, bytes.remaining());
        // Copies only the remaining bytes, starting at the buffer's position rather than at index
        // 0.
        out.write(bytes.array(), bytes.position(), bytes.remaining());
      }

      @Override
      public void close() throws IOException {
        out.close();
      }
    };
  }

  @Override
  public Deserializer<Document> getDeserializer(Class<Document> c) {
    return new Deserializer<Document>() {
      private DataInputStream in;

      @Override
      public void open(InputStream in) {
        this.in = new DataInputStream(in);
      }

      @Override
      public Document deserialize(Document doc) throws IOException {
        // Allocates exactly the prefixed length; readFully throws EOFException if the stream ends
        // before that many bytes arrive.
        byte[] bytes = new byte[WritableUtils.readVInt(in)];
        in.readFully(bytes);
        // The document passed in is not reused; each call returns a newly decoded one.
        return SequenceFileRowColCodec.decode(ByteBuffer.wrap(bytes));
      }

      @Override
      public void close() throws IOException {
        in.close();
      }
    };
  }
}
