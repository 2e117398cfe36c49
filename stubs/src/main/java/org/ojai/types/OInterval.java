package org.ojai.types;

/** Stand-in of the OJAI API: a duration in milliseconds. */
public final class OInterval {

  private static final long MILLIS_PER_DAY = 24L * 60 * 60 * 1000;

  private final long millis;

  public OInterval(long milliseconds) {
    this.millis = milliseconds;
  }

  public int getDays() {
    return (int) (millis / MILLIS_PER_DAY);
  }

  public long getTimeInMillis() {
    return millis;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof OInterval && ((OInterval) o).millis == millis;
  }

  @Override
  public int hashCode() {
    return Long.hashCode(millis);
  }

  @Override
  public String toString() {
    return Long.toString(millis);
  }
}
