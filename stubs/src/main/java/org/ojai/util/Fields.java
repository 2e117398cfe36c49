package org.ojai.util;

import org.ojai.FieldPath;

/** Stand-in of the OJAI API: helpers on field paths. */
public final class Fields {

  private Fields() {
  }

  public static String[] toFieldPathStringArray(FieldPath... fieldPaths) {
    String[] paths = new String[fieldPaths.length];
    for (int i = 0; i < fieldPaths.length; i++) {
      paths[i] = fieldPaths[i].asPathString();
    }
    return paths;
  }
}
