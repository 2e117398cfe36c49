package com.galvitor.db.rowcol;

import java.math.BigDecimal;
import java.nio.ByteBuffer;

import org.ojai.Document;
import org.ojai.Value;
import org.ojai.json.impl.JsonValueBuilder;
import org.ojai.types.ODate;
import org.ojai.types.OInterval;
import org.ojai.types.OTime;
import org.ojai.types.OTimestamp;

/** Stand-in: the builder of the platform's values. */
public final class DBValueBuilderImpl {

  private DBValueBuilderImpl() {
  }

  /** Builds KeyValues from Java values, and the platform's documents from documents. */
  public static final class KeyValueBuilder {

    private KeyValueBuilder() {
    }

    private static KeyValue of(Object value) {
      return KeyValue.of(JsonValueBuilder.initFromObject(value), InsertContext.OpType.NONE);
    }

    public static Value initFrom(String value) {
      return of(value);
    }

    public static Value initFrom(boolean value) {
      return of(value);
    }

    public static Value initFrom(byte value) {
      return of(value);
    }

    public static Value initFrom(short value) {
      return of(value);
    }

    public static Value initFrom(int value) {
      return of(value);
    }

    public static Value initFrom(long value) {
      return of(value);
    }

    public static Value initFrom(float value) {
      return of(value);
    }

    public static Value initFrom(double value) {
      return of(value);
    }

    public static Value initFrom(BigDecimal value) {
      return of(value);
    }

    public static Value initFrom(ODate value) {
      return of(value);
    }

    public static Value initFrom(OTime value) {
      return of(value);
    }

    public static Value initFrom(OTimestamp value) {
      return of(value);
    }

    public static Value initFrom(OInterval value) {
      return of(value);
    }

    /** A binary value of the remaining bytes. */
    public static Value initFrom(ByteBuffer value) {
      return of(value);
    }

    public static Value initFromNull() {
      return of(null);
    }

    public static Value initFrom(Document doc) {
      return DBDocumentImpl.copyOf(doc);
    }
  }
}
