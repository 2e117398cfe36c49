package org.ojai.annotation;

import java.lang.annotation.Documented;

/** Stand-in of the OJAI API: marks how public an API is. */
public final class API {

  private API() {
  }

  /** Meant for the platform's own use. */
  @Documented
  public @interface Internal {
  }
}
