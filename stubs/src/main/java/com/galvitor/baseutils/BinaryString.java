package com.galvitor.baseutils;

/** Stand-in: the platform's printing of bytes as text. */
public final class BinaryString {

  private static final String PRINTABLE = " `~!@#$%^&*()-_=+[]{}|;:'\",.<>/?";

  private BinaryString() {
  }

  /** Letters, digits and common punctuation as they are; any other byte as \xHH. */
  public static String toStringBinary(byte[] bytes) {
    StringBuilder sb = new StringBuilder();
    for (byte b : bytes) {
      char c = (char) (b & 0xff);
      if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')
          || PRINTABLE.indexOf(c) >= 0) {
        sb.append(c);
      } else {
        sb.append(String.format("\\x%02X", (int) c));
      }
    }
    return sb.toString();
  }
}
