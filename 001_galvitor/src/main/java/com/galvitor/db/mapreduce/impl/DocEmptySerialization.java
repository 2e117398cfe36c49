/*
 * Lets Hadoop treat any Value subtype as serializable without moving any bytes. accept matches
 * every class assignable to Value. The serializer ignores its stream and each value it is given.
 * The deserializer returns the object passed in unchanged, so a null argument yields null and
 * nothing is read from the input.
 */
package com.galvitor.db.mapreduce.impl;

import java.io.InputStream;
import java.io.OutputStream;

import org.apache.hadoop.io.serializer.Deserializer;
import org.apache.hadoop.io.serializer.Serialization;
import org.apache.hadoop.io.serializer.Serializer;
import org.ojai.Value;

/**
 * The serialization of documents and values in map-only jobs, where they never leave the task: it
 * accepts them and writes nothing.
 */
public class DocEmptySerialization implements Serialization<Value> {

  @Override
  public boolean accept(Class<?> c) {
    return Value.class.isAssignableFrom(c);
  }

  @Override
  public Serializer<Value> getSerializer(Class<Value> c) {
    return new Serializer<Value>() {
      @Override
      public void open(OutputStream out) {
      }

      @Override
      public void serialize(Value v) {
      }

      @Override
      public void close() {
      }
    };
  }

  @Override
  public Deserializer<Value> getDeserializer(Class<Value> c) {
    return new Deserializer<Value>() {
      @Override
      public void open(InputStream in) {
      }

      @Override
      public Value deserialize(Value v) {
        return v;
      }

      @Override
      public void close() {
      }
    };
  }
}
