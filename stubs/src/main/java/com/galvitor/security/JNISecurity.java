package com.galvitor.security;

/** Stand-in: the platform's security settings; the stand-in host runs without security. */
public final class JNISecurity {

  private JNISecurity() {
  }

  public static boolean IsSecurityEnabled(String cluster) {
    return false;
  }
}
