package org.ojai;

/** Stand-in of the OJAI API: names every document shares. */
public final class DocumentConstants {

  public static final String ID_FIELD = "_id";

  private DocumentConstants() {
  }
}
