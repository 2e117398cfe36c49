/*
 * Wraps a table query stream as a cursor with one document of lookahead, so a caller can peek at
 * the next document and then take it or drop it. The constructor opens the table and sets its
 * private options: timestamps are kept and decoded, and delete markers and embedded-family
 * exclusion follow the arguments. It then runs find with the key condition, projected on the
 * fields when they are given.
 */
package com.galvitor.db.mapreduce.tools.impl;

import com.galvitor.db.impl.BaseJsonTable;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.impl.MapRDBTableImpl;
import com.galvitor.db.rowcol.DBDocumentImpl;

import java.io.IOException;
import java.util.Iterator;

import org.ojai.Document;
import org.ojai.DocumentStream;
import org.ojai.store.QueryCondition;

public class DocScanner {

  DocumentStream s;

  Iterator<Document> iter;

  DBDocumentImpl lastDocument;

  MapRDBTableImpl table;

  boolean preserveTimestamp = true;

  boolean decodeTimestamp = true;

  boolean getDeletes = true;

  public DocScanner(String tablePath, QueryCondition c, String[] fields, boolean excludedEmbeddedFamily, boolean getDeletes) throws IOException {
    table = (MapRDBTableImpl) MapRDBImpl.getTable(tablePath);
    table.setPrivateOption(BaseJsonTable.TablePrivateOption.PRESERVE_TIMESTAMP, preserveTimestamp);
    table.setPrivateOption(BaseJsonTable.TablePrivateOption.GET_DELETES, getDeletes);
    table.setPrivateOption(BaseJsonTable.TablePrivateOption.DECODE_TIMESTAMP, decodeTimestamp);
    table.setPrivateOption(BaseJsonTable.TablePrivateOption.EXCLUDE_EMBEDDEDFAMILY, excludedEmbeddedFamily);
    if (fields != null) {
      s = table.find(c, fields);
    } else {
      s = table.find(c);
    }
    iter = s.iterator();
  }

  /**
   * A buffered peeked document is returned and cleared first; otherwise the stream is read, and
   * null means it is exhausted.
   */
  public DBDocumentImpl getNext() {
    if (lastDocument != null) {
      DBDocumentImpl d = lastDocument;
      lastDocument = null;
      return d;
    } else {
      if (iter.hasNext()) {
        return (DBDocumentImpl) iter.next();
      } else {
        return null;
      }
    }
  }

  /**
   * Repeated calls return the same document until getNext or consume clears it.
   */
  public DBDocumentImpl peekNext() {
    if (lastDocument != null) {
      return lastDocument;
    } else {
      if (iter.hasNext()) {
        lastDocument = (DBDocumentImpl) iter.next();
      }
      return lastDocument;
    }
  }

  /**
   * Checks only the stream; after peekNext has buffered the last document this is false, yet
   * getNext still returns that document.
   */
  public boolean hasNext() {
    return iter.hasNext();
  }

  /**
   * Drops the peeked document so the next read comes from the stream.
   */
  public void consume() {
    lastDocument = null;
  }

  public void close() throws IOException {
    table.close();
  }
}
