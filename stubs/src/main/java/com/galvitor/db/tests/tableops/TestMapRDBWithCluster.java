package com.galvitor.db.tests.tableops;

import com.galvitor.db.impl.MapRDBImpl;

import java.util.Arrays;

import org.ojai.Document;
import org.ojai.types.ODate;

/** Stand-in: the platform's table test data. */
public final class TestMapRDBWithCluster {

  private TestMapRDBWithCluster() {
  }

  /** A record of medium size with fields of several types, nested maps and an array. */
  public static Document getMedRecord() {
    return MapRDBImpl.newDocument()
        .set("name", "medium record")
        .set("count", 42)
        .set("ratio", 0.75)
        .set("active", true)
        .set("created", ODate.parse("2015-08-15"))
        .set("address.street", "100 Example Street")
        .set("address.city", "Springfield")
        .set("address.zip", 12345)
        .set("tags", Arrays.asList("alpha", "beta", "gamma"))
        .set("scores.math", 91)
        .set("scores.art", 78);
  }
}
