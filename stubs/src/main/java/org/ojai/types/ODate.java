package org.ojai.types;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

/** Stand-in of the OJAI API: a date without a time of day, in the local time zone. */
public final class ODate {

  private final LocalDate date;

  public ODate(int year, int month, int dayOfMonth) {
    this(LocalDate.of(year, month, dayOfMonth));
  }

  /** The local date of the given instant, in milliseconds since the epoch. */
  public ODate(long millisSinceEpoch) {
    this(Instant.ofEpochMilli(millisSinceEpoch).atZone(ZoneId.systemDefault()).toLocalDate());
  }

  private ODate(LocalDate date) {
    this.date = date;
  }

  /** Parses "yyyy-MM-dd". */
  public static ODate parse(String dateStr) {
    return new ODate(LocalDate.parse(dateStr));
  }

  /** Days since 1970-01-01. */
  public int toDaysSinceEpoch() {
    return (int) date.toEpochDay();
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ODate && ((ODate) o).date.equals(date);
  }

  @Override
  public int hashCode() {
    return date.hashCode();
  }

  @Override
  public String toString() {
    return date.toString();
  }
}
