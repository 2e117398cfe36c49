package com.galvitor.db.rowcol;

import org.ojai.Document;
import org.ojai.Value;
import org.ojai.json.impl.JsonValueBuilder;

/** Stand-in: the builder of the platform's values. */
public final class DBValueBuilderImpl {

  private DBValueBuilderImpl() {
  }

  /** Builds KeyValues from Java values, and the platform's documents from documents. */
  public static final class KeyValueBuilder {

    private KeyValueBuilder() {
    }

    public static Value initFrom(String value) {
      return KeyValue.of(JsonValueBuilder.initFromObject(value), InsertContext.OpType.NONE);
    }

    public static Value initFrom(Document doc) {
      return DBDocumentImpl.copyOf(doc);
    }
  }
}
