package com.galvitor.db.rowcol;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.zip.Checksum;

import org.ojai.FieldPath;
import org.ojai.Value;
import org.ojai.json.JsonOptions;

/** Stand-in: compares the platform's values together with their times. */
public final class KeyValueWithTS {

  private KeyValueWithTS() {
  }

  /** The times given, or else the row (root) times of a platform document, or null. */
  private static TimeDescriptor timesOf(Value value, TimeDescriptor given) {
    if (given != null || !(value instanceof DBDocumentImpl)) {
      return given;
    }
    return ((DBDocumentImpl) value).getTimes().get(FieldPath.parseFrom(""));
  }

  /**
   * Whether the values are equal (when compareValues) and were last updated at the same time
   * (when compareTimes). The times are those given, else a document's row times.
   */
  public static boolean equals(Value kv1, Value kv2, boolean compareValues, boolean compareTimes,
      TimeDescriptor times1, TimeDescriptor times2) {
    if (compareValues && !Objects.equals(kv1, kv2)) {
      return false;
    }
    if (compareTimes) {
      TimeDescriptor t1 = timesOf(kv1, times1);
      TimeDescriptor t2 = timesOf(kv2, times2);
      return t1 == null ? t2 == null : t2 != null && TimeAndUniq.equals(t1.updateTime, t2.updateTime);
    }
    return true;
  }

  /**
   * Adds the value (its JSON with type tags) to the checksum, and with withTimes its update time
   * (the times given, else a document's row times). A null value adds nothing.
   */
  public static void updateChecksumKeyValue(Checksum checksum, Value value, boolean withTimes,
      TimeDescriptor times) {
    if (value == null) {
      return;
    }
    byte[] json = value.asJsonString(JsonOptions.WITH_TAGS).getBytes(StandardCharsets.UTF_8);
    checksum.update(json, 0, json.length);
    TimeDescriptor t = timesOf(value, times);
    if (withTimes && t != null) {
      byte[] time = ByteBuffer.allocate(12).putLong(t.updateTime.time()).putInt(t.updateTime.uniq())
          .array();
      checksum.update(time, 0, time.length);
    }
  }
}
