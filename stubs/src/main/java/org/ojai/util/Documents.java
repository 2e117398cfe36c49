package org.ojai.util;

import org.ojai.Document;

/** Stand-in of the OJAI API: helpers on documents. */
public final class Documents {

  private Documents() {
  }

  /** The string at the field, or the default when the field is missing. */
  public static String getString(Document document, String fieldPath, String defaultValue) {
    String value = document.getString(fieldPath);
    return value == null ? defaultValue : value;
  }
}
