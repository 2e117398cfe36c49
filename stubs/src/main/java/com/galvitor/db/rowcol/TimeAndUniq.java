package com.galvitor.db.rowcol;

/**
 * Stand-in: the platform's write time: milliseconds since the epoch and a number that keeps apart
 * the writes of one millisecond. A time of 0 means "not set".
 */
public class TimeAndUniq {

  private long time;
  private int uniq;

  public TimeAndUniq() {
  }

  public TimeAndUniq(TimeAndUniq other) {
    setTime(other);
  }

  public TimeAndUniq(long time, int uniq) {
    this.time = time;
    this.uniq = uniq;
  }

  public long time() {
    return time;
  }

  public int uniq() {
    return uniq;
  }

  public void setTime(long time) {
    this.time = time;
  }

  public void setTime(TimeAndUniq other) {
    this.time = other.time;
    this.uniq = other.uniq;
  }

  public void setUniq(int uniq) {
    this.uniq = uniq;
  }

  /** Orders by time, then uniq. */
  public static int cmp(TimeAndUniq a, TimeAndUniq b) {
    int cmp = Long.compare(a.time, b.time);
    return cmp != 0 ? cmp : Integer.compare(a.uniq, b.uniq);
  }

  public static boolean equals(TimeAndUniq a, TimeAndUniq b) {
    return cmp(a, b) == 0;
  }

  @Override
  public String toString() {
    return time + "." + uniq;
  }
}
