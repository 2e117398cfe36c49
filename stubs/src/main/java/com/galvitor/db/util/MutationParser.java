package com.galvitor.db.util;

import com.galvitor.db.rowcol.MutationImpl;

import org.ojai.store.DocumentMutation;

/** Stand-in: reads a mutation in the platform's JSON mutation syntax (see MutationImpl). */
public class MutationParser {

  public DocumentMutation parseMutation(String json) {
    return MutationImpl.parse(json);
  }
}
