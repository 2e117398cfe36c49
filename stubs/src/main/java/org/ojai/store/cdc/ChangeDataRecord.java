package org.ojai.store.cdc;

import org.ojai.FieldPath;
import org.ojai.KeyValue;
import org.ojai.Value;

/**
 * Stand-in of the OJAI API: one change of one row, read either as the changed field paths with
 * their nodes (iterator) or as a stream of nodes (getReader).
 */
public interface ChangeDataRecord extends Iterable<KeyValue<FieldPath, ChangeNode>> {

  Value getId();

  ChangeDataRecordType getType();

  long getOpTimestamp();

  long getServerTimestamp();

  ChangeDataReader getReader();
}
