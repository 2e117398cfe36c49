package com.galvitor.db.tests.tableops;

import com.galvitor.db.impl.MapRDBImpl;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.ojai.Document;
import org.ojai.types.ODate;
import org.ojai.types.OTime;

/** Stand-in: the platform's table test data. */
public final class TestMapRDBWithCluster {

  private TestMapRDBWithCluster() {
  }

  /**
   * A record of medium size: a field of each common type, arrays (one holding another) and a map of
   * the same types; the fields of each map in ascending order of their names.
   */
  public static Document getMedRecord() {
    return MapRDBImpl.newDocument()
        .set("Date", new ODate(2015, 8, 15))
        .set("Friends", Arrays.asList("Anna", "Ravi", "Lena"))
        .set("NAME", "MEDIUM RECORD")
        .setNull("NULL")
        .set("Scores", Arrays.asList(91, 78, 85))
        .set("Time", new OTime(10, 30, 15, 250))
        .set("binary3", ByteBuffer.wrap(new byte[] {1, 2, 3}))
        .set("boolean", true)
        .set("byte", (byte) 100)
        .set("map.Array2", Arrays.asList(12, "twelve", 12.5))
        .set("map.LIST", Arrays.asList("a", "b", "c"))
        .set("map.LIST2", Arrays.asList(1, 2, 3, Arrays.asList("x", "y", "z", "w")))
        .set("map.boolarray", Arrays.asList(true, false, true))
        .set("map.boolean", false)
        .set("map.byte", (byte) 10)
        .set("map.double", 12345.678)
        .set("map.float", 1.5f)
        .set("map.int", 123456)
        .set("map.long", 1234567890123L)
        .set("map.short", (short) 1234)
        .set("map.string", "a string in a map")
        .set("string", "medium record");
  }
}
