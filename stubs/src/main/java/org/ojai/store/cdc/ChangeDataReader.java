package org.ojai.store.cdc;

import org.ojai.Value;

/** Stand-in of the OJAI API: reads the nodes of a change-data record one by one. */
public interface ChangeDataReader {

  /** The type of the current node's value. */
  Value.Type getType();
}
