package com.galvitor.db;

import org.ojai.Document;

/** Stand-in: a document of the platform's database. */
public interface DBDocument extends Document {
}
