/*
 * Jackson tokens become JsonDocument, JsonList and JsonValue trees through the recursive read.
 * When a map's first field is a known tag and no field follows it, read returns the tagged value
 * instead of the map. The iterator reads one top-level value ahead in hasNext and throws
 * DecodingException when that value is not an object. next hands that value over and clears it, so
 * both calls share the one parser, which close releases.
 */
package org.ojai.json.impl;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Base64;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.ojai.Document;
import org.ojai.DocumentStream;
import org.ojai.Value.Type;
import org.ojai.exceptions.DecodingException;
import org.ojai.types.ODate;
import org.ojai.types.OInterval;
import org.ojai.types.OTime;
import org.ojai.types.OTimestamp;

/**
 * Stand-in of the OJAI API: the documents of a JSON text, one per top-level object (concatenated
 * or one per line). Type tags such as {"$numberLong": 5} become typed values; a number without a
 * tag is a double.
 */
public class JsonDocumentStream implements DocumentStream {

  private final JsonParser parser;

  public JsonDocumentStream(InputStream in) {
    try {
      parser = JsonValue.JSON.createParser(in);
    } catch (IOException e) {
      throw new DecodingException("Cannot read JSON", e);
    }
  }

  /** The one document of a JSON text. */
  public static JsonDocument parse(String json) {
    try (JsonParser p = JsonValue.JSON.createParser(json)) {
      return document(p, p.nextToken());
    } catch (IOException e) {
      throw new DecodingException("Invalid JSON document: " + json, e);
    }
  }

  private static JsonDocument document(JsonParser p, JsonToken token) throws IOException {
    JsonValue value = token == null ? null : read(p);
    if (!(value instanceof JsonDocument)) {
      throw new DecodingException("A JSON document must be an object: " + value, null);
    }
    return (JsonDocument) value;
  }

  /** Reads the value that starts at the parser's current token. */
  public static JsonValue read(JsonParser p) throws IOException {
    switch (p.currentToken()) {
      case START_OBJECT: {
        JsonDocument doc = new JsonDocument();
        while (p.nextToken() == JsonToken.FIELD_NAME) {
          String name = p.getCurrentName();
          p.nextToken();
          JsonValue tagged = doc.fields.isEmpty() ? tagged(name, p) : null;
          if (tagged != null) {
            if (p.nextToken() != JsonToken.END_OBJECT) {
              throw new DecodingException("A " + name + " value must stand alone in its map", null);
            }
            return tagged;
          }
          doc.fields.put(name, read(p));
        }
        return doc;
      }
      case START_ARRAY: {
        JsonList list = new JsonList();
        while (p.nextToken() != JsonToken.END_ARRAY) {
          list.items.add(read(p));
        }
        return list;
      }
      case VALUE_STRING:
        return new JsonValue(Type.STRING, p.getText());
      case VALUE_NUMBER_INT:
      case VALUE_NUMBER_FLOAT:
        return new JsonValue(Type.DOUBLE, p.getDoubleValue());
      case VALUE_TRUE:
      case VALUE_FALSE:
        return new JsonValue(Type.BOOLEAN, p.getBooleanValue());
      case VALUE_NULL:
        return new JsonValue(Type.NULL, null);
      default:
        throw new DecodingException("Unexpected JSON token " + p.currentToken(), null);
    }
  }

  /** The typed value of a type tag, or null when the name is not a tag. */
  private static JsonValue tagged(String tag, JsonParser p) throws IOException {
    String text = p.getText();
    switch (tag) {
      case "$numberByte": return new JsonValue(Type.BYTE, new BigDecimal(text).byteValue());
      case "$numberShort": return new JsonValue(Type.SHORT, new BigDecimal(text).shortValue());
      case "$numberInt": return new JsonValue(Type.INT, new BigDecimal(text).intValue());
      case "$numberLong": return new JsonValue(Type.LONG, new BigDecimal(text).longValue());
      case "$numberFloat": return new JsonValue(Type.FLOAT, new BigDecimal(text).floatValue());
      case "$decimal": return new JsonValue(Type.DECIMAL, new BigDecimal(text));
      case "$dateDay": return new JsonValue(Type.DATE, ODate.parse(text));
      case "$time": return new JsonValue(Type.TIME, OTime.parse(text));
      case "$date":
        return new JsonValue(Type.TIMESTAMP, p.currentToken() == JsonToken.VALUE_STRING
            ? OTimestamp.parse(text) : new OTimestamp(p.getLongValue()));
      case "$interval": return new JsonValue(Type.INTERVAL, new OInterval(p.getLongValue()));
      case "$binary": return new JsonValue(Type.BINARY, Base64.getDecoder().decode(text));
      default: return null;
    }
  }

  @Override
  public Iterator<Document> iterator() {
    return new Iterator<Document>() {
      private JsonDocument next;

      @Override
      public boolean hasNext() {
        if (next == null) {
          try {
            JsonToken token = parser.nextToken();
            next = token == null ? null : document(parser, token);
          } catch (IOException e) {
            throw new DecodingException("Cannot read JSON", e);
          }
        }
        return next != null;
      }

      @Override
      public Document next() {
        if (!hasNext()) {
          throw new NoSuchElementException();
        }
        Document doc = next;
        next = null;
        return doc;
      }
    };
  }

  @Override
  public void close() {
    try {
      parser.close();
    } catch (IOException e) {
      throw new DecodingException("Cannot close the JSON stream", e);
    }
  }
}
