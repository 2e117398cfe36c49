/*
 * A type and an object are kept together without checks. Most getters cast the object and fail
 * with ClassCastException on a mismatch, while the numeric getters convert any Number. write
 * serves asJsonString and toString. It picks a tag from the type and, with tags on, wraps the
 * value in a one-field map using the tags that JsonDocumentStream.tagged reads. BINARY values
 * compare and hash by their bytes.
 */
package org.ojai.json.impl;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.StreamReadConstraints;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.ojai.Value;
import org.ojai.json.JsonOptions;
import org.ojai.types.ODate;
import org.ojai.types.OInterval;
import org.ojai.types.OTime;
import org.ojai.types.OTimestamp;

/**
 * Stand-in of the OJAI API: a scalar value of a document (maps are JsonDocument, arrays JsonList).
 * The object is a Boolean, String, Byte, Short, Integer, Long, Float, Double, BigDecimal, ODate,
 * OTime, OTimestamp, OInterval or byte[], as the type says, or null.
 */
public class JsonValue implements Value {

  /** Reads strings of any length: a stored row may hold one of tens of megabytes. */
  static final JsonFactory JSON = JsonFactory.builder().streamReadConstraints(
      StreamReadConstraints.builder().maxStringLength(Integer.MAX_VALUE).build()).build();

  protected final Type type;
  protected final Object value;

  protected JsonValue(Type type, Object value) {
    this.type = type;
    this.value = value;
  }

  @Override
  public Type getType() {
    return type;
  }

  private Number number() {
    return (Number) value;
  }

  @Override
  public byte getByte() {
    return number().byteValue();
  }

  @Override
  public short getShort() {
    return number().shortValue();
  }

  @Override
  public int getInt() {
    return number().intValue();
  }

  @Override
  public long getLong() {
    return number().longValue();
  }

  @Override
  public float getFloat() {
    return number().floatValue();
  }

  @Override
  public double getDouble() {
    return number().doubleValue();
  }

  @Override
  public BigDecimal getDecimal() {
    return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
  }

  @Override
  public boolean getBoolean() {
    return (Boolean) value;
  }

  @Override
  public String getString() {
    return (String) value;
  }

  @Override
  public ODate getDate() {
    return (ODate) value;
  }

  @Override
  public int getDateAsInt() {
    return getDate().toDaysSinceEpoch();
  }

  @Override
  public OTime getTime() {
    return (OTime) value;
  }

  @Override
  public int getTimeAsInt() {
    return getTime().toTimeInMillis();
  }

  @Override
  public OTimestamp getTimestamp() {
    return (OTimestamp) value;
  }

  @Override
  public long getTimestampAsLong() {
    return getTimestamp().getMillis();
  }

  @Override
  public OInterval getInterval() {
    return (OInterval) value;
  }

  @Override
  public long getIntervalAsLong() {
    return getInterval().getTimeInMillis();
  }

  /** The bytes themselves, from offset 0. */
  @Override
  public ByteBuffer getBinary() {
    return ByteBuffer.wrap((byte[]) value);
  }

  @Override
  @SuppressWarnings("unchecked")
  public Map<String, Object> getMap() {
    return (Map<String, Object>) getObject();
  }

  @Override
  @SuppressWarnings("unchecked")
  public List<Object> getList() {
    return (List<Object>) getObject();
  }

  /** The value as a plain Java object: maps and lists hold plain objects too. */
  @Override
  public Object getObject() {
    return type == Type.BINARY ? getBinary() : value;
  }

  @Override
  public String asJsonString() {
    return asJsonString(new JsonOptions());
  }

  @Override
  public String asJsonString(JsonOptions options) {
    StringWriter out = new StringWriter();
    try (JsonGenerator gen = JSON.createGenerator(out)) {
      if (options.isPretty()) {
        gen.useDefaultPrettyPrinter();
      }
      write(gen, options.isWithTags());
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return out.toString();
  }

  /** Writes the value as JSON; with tags, the types that JSON lacks are written as tagged maps. */
  protected void write(JsonGenerator gen, boolean withTags) throws IOException {
    String tag = null;
    switch (type) {
      case BYTE: tag = "$numberByte"; break;
      case SHORT: tag = "$numberShort"; break;
      case INT: tag = "$numberInt"; break;
      case LONG: tag = "$numberLong"; break;
      case FLOAT: tag = "$numberFloat"; break;
      case DECIMAL: tag = "$decimal"; break;
      case DATE: tag = "$dateDay"; break;
      case TIME: tag = "$time"; break;
      case TIMESTAMP: tag = "$date"; break;
      case INTERVAL: tag = "$interval"; break;
      case BINARY: tag = "$binary"; break;
      default: break;
    }
    if (withTags && tag != null) {
      gen.writeStartObject();
      gen.writeFieldName(tag);
    }
    switch (type) {
      case NULL: gen.writeNull(); break;
      case BOOLEAN: gen.writeBoolean(getBoolean()); break;
      case STRING: gen.writeString(getString()); break;
      case BYTE: case SHORT: case INT: gen.writeNumber(getInt()); break;
      case LONG: gen.writeNumber(getLong()); break;
      case FLOAT: gen.writeNumber(getFloat()); break;
      case DOUBLE: gen.writeNumber(getDouble()); break;
      case DECIMAL:
        if (withTags) {
          gen.writeString(getDecimal().toPlainString());
        } else {
          gen.writeNumber(getDecimal());
        }
        break;
      case INTERVAL: gen.writeNumber(getIntervalAsLong()); break;
      case BINARY: gen.writeString(Base64.getEncoder().encodeToString((byte[]) value)); break;
      default: gen.writeString(value.toString()); break;
    }
    if (withTags && tag != null) {
      gen.writeEndObject();
    }
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof JsonValue) || ((JsonValue) o).type != type) {
      return false;
    }
    Object other = ((JsonValue) o).value;
    return type == Type.BINARY ? Arrays.equals((byte[]) value, (byte[]) other)
        : Objects.equals(value, other);
  }

  @Override
  public int hashCode() {
    return type == Type.BINARY ? Arrays.hashCode((byte[]) value) : Objects.hashCode(value);
  }

  @Override
  public String toString() {
    return asJsonString();
  }
}
