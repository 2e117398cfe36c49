package org.ojai.json;

import java.io.InputStream;

import org.ojai.Document;
import org.ojai.DocumentStream;
import org.ojai.json.impl.JsonDocumentStream;

/** Stand-in of the OJAI API: documents from JSON text. */
public final class Json {

  private Json() {
  }

  public static Document newDocument(String jsonString) {
    return JsonDocumentStream.parse(jsonString);
  }

  /** The documents of the stream, concatenated or one per line; closing it closes the input. */
  public static DocumentStream newDocumentStream(InputStream in) {
    return new JsonDocumentStream(in);
  }
}
