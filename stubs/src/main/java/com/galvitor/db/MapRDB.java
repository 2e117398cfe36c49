/*
 * Static factories delegating to MapRDBImpl; newCondition casts the result to Condition.
 */
package com.galvitor.db;

import com.galvitor.db.impl.MapRDBImpl;

import org.ojai.Document;
import org.ojai.store.DocumentMutation;

/** Stand-in: the public factory of the platform's database objects (see MapRDBImpl). */
public final class MapRDB {

  private MapRDB() {
  }

  public static Condition newCondition() {
    return (Condition) MapRDBImpl.newCondition();
  }

  public static DocumentMutation newMutation() {
    return MapRDBImpl.newMutation();
  }

  public static Admin newAdmin() {
    return MapRDBImpl.newAdmin();
  }

  public static Document newDocument() {
    return MapRDBImpl.newDocument();
  }

  public static Document newDocument(String json) {
    return MapRDBImpl.newDocument(json);
  }
}
