package org.ojai.types;

import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/** Stand-in of the OJAI API: a time of day with milliseconds, in the local time zone. */
public final class OTime {

  private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("HH:mm:ss.SSS");

  private final LocalTime time;

  public OTime(int hourOfDay, int minutes, int seconds, int millis) {
    this(LocalTime.of(hourOfDay, minutes, seconds, millis * 1_000_000));
  }

  /** The local time of day of the given instant, in milliseconds since the epoch. */
  public OTime(long millisSinceEpoch) {
    this(Instant.ofEpochMilli(millisSinceEpoch).atZone(ZoneId.systemDefault()).toLocalTime());
  }

  private OTime(LocalTime time) {
    this.time = time;
  }

  /** Parses "HH:mm:ss[.SSS]". */
  public static OTime parse(String timeStr) {
    return new OTime(LocalTime.parse(timeStr));
  }

  /** Milliseconds since midnight. */
  public int toTimeInMillis() {
    return (int) (time.toNanoOfDay() / 1_000_000);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof OTime && ((OTime) o).time.equals(time);
  }

  @Override
  public int hashCode() {
    return time.hashCode();
  }

  @Override
  public String toString() {
    return FORMAT.format(time);
  }
}
