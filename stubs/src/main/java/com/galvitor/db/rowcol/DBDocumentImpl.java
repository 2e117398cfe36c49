package com.galvitor.db.rowcol;

import org.ojai.json.impl.JsonDocument;

/** Stand-in: the platform's document, as the database stores and returns it. */
public class DBDocumentImpl extends JsonDocument {
}
