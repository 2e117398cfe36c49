package com.galvitor.db.ojai;

import com.galvitor.db.ControlInfo;
import com.galvitor.db.rowcol.TimeAndUniq;

import org.ojai.DocumentReader;
import org.ojai.Value;

/** Stand-in: the base of the platform's document readers, with what they add to OJAI's. */
public abstract class DBDocumentReaderBase implements DocumentReader {

  /** The time of the current array item. */
  public abstract TimeAndUniq getArrayIndexTime();

  public abstract ControlInfo getControlInfo();

  /** The id of the document read. */
  public abstract Value getId();

  /** Whether the document has the create, update and delete times of its root. */
  public abstract boolean hasRootTS();
}
