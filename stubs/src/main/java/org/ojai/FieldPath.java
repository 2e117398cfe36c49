package org.ojai;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in of the OJAI API: the path of a field in a document, such as "a.b[2].c" or "x[1][2]". A
 * name that holds '.', '[', ']' or '`' is written between backquotes. The empty path "" names the
 * whole document.
 */
public final class FieldPath implements Comparable<FieldPath> {

  /** Each segment is a field name (String) or an array index (Integer). */
  private final List<Object> segments;

  private FieldPath(List<Object> segments) {
    this.segments = Collections.unmodifiableList(segments);
  }

  public static FieldPath parseFrom(String path) {
    List<Object> segments = new ArrayList<>();
    int i = 0;
    int n = path.length();
    while (i < n) {
      char c = path.charAt(i);
      if (c == '[') {
        int end = path.indexOf(']', i);
        if (end < 0) {
          throw new IllegalArgumentException("Unclosed '[' in field path: " + path);
        }
        segments.add(Integer.valueOf(path.substring(i + 1, end).trim()));
        i = end + 1;
      } else if (c == '.') {
        i++;
      } else if (c == '`') {
        int end = path.indexOf('`', i + 1);
        if (end < 0) {
          throw new IllegalArgumentException("Unclosed '`' in field path: " + path);
        }
        segments.add(path.substring(i + 1, end));
        i = end + 1;
      } else {
        int end = i;
        while (end < n && path.charAt(end) != '.' && path.charAt(end) != '[') {
          end++;
        }
        segments.add(path.substring(i, end));
        i = end;
      }
    }
    return new FieldPath(segments);
  }

  /** The segments: a String for each field name, an Integer for each array index. */
  public List<Object> getSegments() {
    return segments;
  }

  public String asPathString() {
    StringBuilder sb = new StringBuilder();
    for (Object segment : segments) {
      if (segment instanceof Integer) {
        sb.append('[').append(segment).append(']');
      } else {
        String name = (String) segment;
        if (sb.length() > 0) {
          sb.append('.');
        }
        boolean quote = name.chars().anyMatch(ch -> ch == '.' || ch == '[' || ch == ']' || ch == '`');
        sb.append(quote ? "`" + name + "`" : name);
      }
    }
    return sb.toString();
  }

  @Override
  public int compareTo(FieldPath other) {
    int n = Math.min(segments.size(), other.segments.size());
    for (int i = 0; i < n; i++) {
      Object a = segments.get(i);
      Object b = other.segments.get(i);
      int cmp;
      if (a instanceof Integer && b instanceof Integer) {
        cmp = ((Integer) a).compareTo((Integer) b);
      } else if (a instanceof String && b instanceof String) {
        cmp = ((String) a).compareTo((String) b);
      } else {
        cmp = a instanceof Integer ? -1 : 1;
      }
      if (cmp != 0) {
        return cmp;
      }
    }
    return Integer.compare(segments.size(), other.segments.size());
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof FieldPath && ((FieldPath) o).segments.equals(segments);
  }

  @Override
  public int hashCode() {
    return segments.hashCode();
  }

  @Override
  public String toString() {
    return asPathString();
  }
}
