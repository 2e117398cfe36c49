package org.ojai.types;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Stand-in of the OJAI API: an instant with milliseconds. The field constructor and a text without
 * a zone use the local time zone; the text form is UTC.
 */
public final class OTimestamp {

  private static final DateTimeFormatter FORMAT =
      DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneId.of("UTC"));

  private final long millis;

  public OTimestamp(int year, int monthOfYear, int dayOfMonth, int hourOfDay, int minuteOfHour,
      int secondOfMinute, int millisOfSecond) {
    this(LocalDateTime.of(year, monthOfYear, dayOfMonth, hourOfDay, minuteOfHour, secondOfMinute,
        millisOfSecond * 1_000_000).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
  }

  public OTimestamp(long millisSinceEpoch) {
    this.millis = millisSinceEpoch;
  }

  /** Parses an ISO date-time such as "2002-02-11T02:13:00" (local) or "...T08:02:03.004Z". */
  public static OTimestamp parse(String dateTimeStr) {
    Instant instant;
    try {
      instant = ZonedDateTime.parse(dateTimeStr).toInstant();
    } catch (RuntimeException noZone) {
      instant = LocalDateTime.parse(dateTimeStr).atZone(ZoneId.systemDefault()).toInstant();
    }
    return new OTimestamp(instant.toEpochMilli());
  }

  public long getMillis() {
    return millis;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof OTimestamp && ((OTimestamp) o).millis == millis;
  }

  @Override
  public int hashCode() {
    return Long.hashCode(millis);
  }

  @Override
  public String toString() {
    return FORMAT.format(Instant.ofEpochMilli(millis));
  }
}
