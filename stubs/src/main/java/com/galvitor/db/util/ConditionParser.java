/*
 * Parses JSON into a QueryCondition; with the id flag set, a first token pass refuses any _id
 * field anywhere, and IOException becomes DecodingException.
 */
package com.galvitor.db.util;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.galvitor.db.impl.ConditionImpl;

import java.io.IOException;

import org.ojai.DocumentConstants;
import org.ojai.exceptions.DecodingException;
import org.ojai.json.impl.JsonDocumentStream;
import org.ojai.store.QueryCondition;

/**
 * Stand-in: reads a condition in the platform's JSON condition syntax (see ConditionImpl). When the
 * id is already given on the command line, a condition on _id is refused.
 */
public class ConditionParser {

  private static final JsonFactory JSON = new JsonFactory();

  private boolean idInCmdLine;

  public void setIdInCmdLine(boolean idInCmdLine) {
    this.idInCmdLine = idInCmdLine;
  }

  public QueryCondition parseCondition(String json) {
    try {
      if (idInCmdLine) {
        try (JsonParser p = JSON.createParser(json)) {
          for (JsonToken token = p.nextToken(); token != null; token = p.nextToken()) {
            if (token == JsonToken.FIELD_NAME
                && p.getCurrentName().equals(DocumentConstants.ID_FIELD)) {
              throw new IllegalArgumentException(
                  "ID field can not be in condition if already present in command line");
            }
          }
        }
      }
      try (JsonParser p = JSON.createParser(json)) {
        p.nextToken();
        return ConditionImpl.parse(JsonDocumentStream.read(p));
      }
    } catch (IOException e) {
      throw new DecodingException("Invalid condition: " + json, e);
    }
  }
}
