package org.ojai.store.cdc;

/** Stand-in of the OJAI API: the kind of change a change-data record carries. */
public enum ChangeDataRecordType {
  RECORD_INSERT, RECORD_UPDATE, RECORD_DELETE
}
